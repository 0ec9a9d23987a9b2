package com.quadelia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.AdHocSendingActivity;
import com.quadelia.app.R;
import com.quadelia.app.addContactActivity;
import com.quadelia.app.viewProfileActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.RoundedAvatarDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

/** What the screens rely on from the custom views: the clear icon, swipes, the chip box, round avatars. */
@RunWith(RobolectricTestRunner.class)
public class ScreenViewsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static MotionEvent touch(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	/**
	 * Down and up 50 ms apart at the same x, halfway down the view.
	 */
	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(touch(now, now + 50, MotionEvent.ACTION_UP, x, y));
	}

	/** A quick horizontal fling across the screen, handed to it as the window would. */
	private static void swipe(Activity screen, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Four moves 10 ms apart, followed by the up at 50 ms. For example, 280 to 20 gives a step
		// of -65 px.
		float step = (toX - fromX) / 4;
		// y stays at 200, so the motion is purely horizontal.
		screen.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, fromX, 200));
		for (int i = 1; i <= 4; i++) {
			screen.dispatchTouchEvent(touch(now, now + 10 * i, MotionEvent.ACTION_MOVE, fromX + step * i, 200));
		}
		screen.dispatchTouchEvent(touch(now, now + 50, MotionEvent.ACTION_UP, toX, 200));
	}

	@Test
	public void tappingTheSearchFieldsClearIconEmptiesItAndTheSearchIconDoesNot() {
		addContactActivity screen = Robolectric.buildActivity(addContactActivity.class).setup().get();
		EditText search = (EditText) screen.findViewById(R.id.editText1);
		search.setText("Ben");
		// The text change is handled before the taps.
		shadowOf(Looper.getMainLooper()).idle();

		// 2 px inside the left padding hits the search icon, which must leave the text alone.
		tap(search, search.getPaddingLeft() + 2);
		assertEquals("Ben", search.getText().toString());

		// 2 px inside the right padding hits the clear icon.
		tap(search, search.getWidth() - search.getPaddingRight() - 2);
		assertEquals("", search.getText().toString());
	}

	@Test
	public void aSwipeRightLeavesTheScreenASwipeLeftDoesNot() {
		addContactActivity screen = Robolectric.buildActivity(addContactActivity.class).setup().get();

		// Right to left must not finish the screen, while left to right must.
		swipe(screen, 280, 20);
		assertFalse(screen.isFinishing());

		swipe(screen, 20, 280);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chipsWrapOntoLinesAndTheChipBoxStopsGrowingAtItsMaximumHeight() {
		AdHocSendingActivity screen = Robolectric.buildActivity(AdHocSendingActivity.class).setup().get();
		screen.findViewById(R.id.group).performClick();
		ViewGroup box = (ViewGroup) screen.findViewById(R.id.groupbox);
		View scroll = screen.findViewById(R.id.groupboxscroll);

		addChip(screen, "09181230000");
		// With one chip the scroll view wraps the box exactly.
		assertEquals(box.getHeight(), scroll.getHeight());

		for (int i = 1; i < 12; i++) {
			// i % 10 makes up 11 more numbers, with 09181230000 and 09181230001 given twice. No
			// chip count is asserted.
			addChip(screen, "0918123000" + (i % 10));
		}
		// This is a 120 dp cap, for example 120 px at density 1.0 or 240 px at 2.0.
		int maxHeight = Math.round(120 * app.getResources().getDisplayMetrics().density);
		assertTrue(box.getHeight() > maxHeight);
		assertEquals(maxHeight, scroll.getHeight());
		View first = box.getChildAt(0);
		View last = box.getChildAt(box.getChildCount() - 1);
		// Different tops for the first and last chips show they wrapped onto more than one line.
		assertNotEquals(first.getTop(), last.getTop());
		for (int i = 0; i < box.getChildCount(); i++) {
			// No chip may run past the box's right edge.
			assertTrue(box.getChildAt(i).getRight() <= box.getWidth());
		}
	}

	private static void addChip(Activity screen, String number) {
		((EditText) screen.findViewById(R.id.search)).setText(number);
		screen.findViewById(R.id.pluschip).performClick();
		// 200 ms lets what the click posted run and the box lay out again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aContactsPhotoShowsRoundOnTheProfile() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		State.User ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
		// The photo is a solid colour with red 0x33 (51) and blue 0xcc (204). JPEG may shift these
		// a little, hence the ranges checked below.
		BufferedImage photo = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				photo.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(photo, "jpg", jpeg);
		String code = AppTestSupport.avatar(ben, jpeg.toByteArray());
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, ben.usercode);
		AppTestSupport.mainScreenListing("Ben Reyes");
		AppTestSupport.downloaded(code);
		// The profile screen shows the contact held as current in databank, so Ben is set first.
		databank.getInstance(app).setCurrentContact(new OmtContactsDatabase(app).getContactById(ben.usercode));
		Activity profile = Robolectric.buildActivity(viewProfileActivity.class, new Intent(app, viewProfileActivity.class)).setup().get();

		Drawable avatar = ((ImageView) profile.findViewById(R.id.displayPhoto2)).getDrawable();
		assertTrue(avatar instanceof RoundedAvatarDrawable);
		// ARGB_8888 keeps alpha, so the round clip can be seen in the pixels.
		Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		avatar.setBounds(0, 0, 64, 64);
		avatar.draw(new Canvas(drawn));
		// The corners must be transparent and the centre opaque, which the round avatar produces.
		assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
		assertEquals(0, Color.alpha(drawn.getPixel(62, 62)));
		assertEquals(255, Color.alpha(drawn.getPixel(32, 32)));
		assertTrue(Color.blue(drawn.getPixel(32, 32)) > 180 && Color.red(drawn.getPixel(32, 32)) < 90);
	}
}
