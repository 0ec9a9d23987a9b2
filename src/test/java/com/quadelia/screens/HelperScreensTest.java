package com.quadelia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.CleanActivity;
import com.quadelia.app.CropperActivity;
import com.quadelia.app.R;
import com.quadelia.app.ReferralActivity;
import com.quadelia.app.TesterActivity;
import com.quadelia.app.chatActivity;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** The screens that other screens (or whoever holds their extras) open: Referral, Clean, Cropper, Tester (ImageViewer: contacts/ContactsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void referralSharesTheInviteTextWithTheGivenCode() throws Exception {
		Activity referral = AppTestSupport.launch(new Intent(app, ReferralActivity.class).putExtra("CODE", "RFX42Q"));
		assertEquals("RFX42Q", ((TextView) referral.findViewById(R.id.textView17)).getText().toString());

		referral.findViewById(R.id.continuebutton).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("invite code na\nRFX42Q"));
	}

	@Test
	public void cleanShowsTheContactsHeaderThenGoesOnToTheChat() throws Exception {
		contactModel ben = new contactModel("+639181234567", "639181234567", "Ben", "Reyes", "", "", "nofile", "true",
				"REG", "7001", "+639181234567", "", "1", "1", "", "B", "4");
		databank.getInstance(app).setCurrentContact(ben);
		Activity clean = AppTestSupport.launch(new Intent(app, CleanActivity.class));
		assertEquals("Ben Reyes", ((TextView) clean.findViewById(R.id.textView1)).getText().toString());
		assertEquals("B", ((TextView) clean.findViewById(R.id.textView3)).getText().toString());
		assertEquals(View.VISIBLE, clean.findViewById(R.id.imageView2).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(chatActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(clean.isFinishing());
	}

	@Test
	public void cropperLoadsItsPageWithTheImageAndHandsBackTheBitmapThroughItsBridge() throws Exception {
		String dataUrl = "data:image/png;base64," + Base64.encodeToString(png(40, 30), Base64.NO_WRAP);
		// nothing in the app writes IMAGEDATA (README, "Not joined"), so the page's picture is stored here
		app.getSharedPreferences("passdata", 0).edit().putString("IMAGEDATA", dataUrl).commit();
		Activity cropper = AppTestSupport.launch(new Intent(app, CropperActivity.class).putExtra("MODE", "AVATAR"));
		WebView web = (WebView) cropper.findViewById(R.id.webView1);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/cropper/crop-a-round-image.html?data=data%3Aimage%2Fpng"));
		assertNull(databank.getInstance().BITMAP_CACHE);

		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		Method submit = bridge.getClass().getMethod("submitBase", String.class);
		submit.invoke(bridge, "data:image/png;base64," + Base64.encodeToString(png(30, 30), Base64.NO_WRAP));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, databank.getInstance().BITMAP_CACHE.getWidth());
		assertTrue(cropper.isFinishing());
	}

	@Test
	public void cropperCancelFromThePageClosesTheScreen() throws Exception {
		Activity cropper = AppTestSupport.launch(new Intent(app, CropperActivity.class).putExtra("MODE", "COVERPHOTO"));
		Object bridge = shadowOf((WebView) cropper.findViewById(R.id.webView1)).getJavascriptInterface("Android");
		Method close = bridge.getClass().getMethod("closeActivity", String.class);
		assertTrue("the page can call closeActivity", close.isAnnotationPresent(JavascriptInterface.class));
		close.invoke(bridge, "cancel");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cropper.isFinishing());
		assertNull(databank.getInstance().BITMAP_CACHE);
	}

	@Test
	public void testerShowsItsLayout() throws Exception {
		Activity tester = Robolectric.buildActivity(TesterActivity.class).setup().get();
		assertEquals(View.VISIBLE, tester.findViewById(R.id.chatscreen).getVisibility());
	}
}
