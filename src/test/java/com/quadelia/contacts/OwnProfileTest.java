package com.quadelia.contacts;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.ProfileEditorActivity;
import com.quadelia.app.R;
import com.quadelia.app.addContactActivity;
import com.quadelia.app.editProfileActivity;
import com.quadelia.backend.ProfileEndpoints;
import com.quadelia.backend.Request;
import com.quadelia.backend.ResourceEndpoints;
import com.quadelia.backend.State;
import com.quadelia.singletons.databank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** The user's own profile: the profile editor on the main menu and the swipe-page editor. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

	private Application app;
	private State state;
	private State.User me;

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz" + state.letters(5));
	}

	private ProfileEditorActivity profileEditor() throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.editprofile));
		return (ProfileEditorActivity) AppTestSupport.launch(shadowOf(main).getNextStartedActivity());
	}

	/** The swipe-page editor's intent, as the add-contact screen's menu sends it. */
	private Intent pageEditorIntent() throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.addcontact));
		addContactActivity add = (addContactActivity) AppTestSupport.launch(shadowOf(main).getNextStartedActivity());
		add.onOptionsItemSelected(new RoboMenuItem(R.id.editprofile));
		return shadowOf(add).getNextStartedActivity();
	}

	private editProfileActivity pageEditor() throws Exception {
		return (editProfileActivity) AppTestSupport.launch(pageEditorIntent());
	}

	private static Button buttonReading(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = buttonReading(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	/** The swipe page at position pos. */
	private static View page(editProfileActivity editor, int pos) {
		for (Fragment page : editor.getSupportFragmentManager().getFragments()) {
			if (("" + pos).equals(page.getArguments().getString("POS"))) {
				return page.getView();
			}
		}
		return null;
	}

	/** A field of the swipe page at position pos. */
	private static EditText field(editProfileActivity editor, int pos, int id) {
		return page(editor, pos) == null ? null : (EditText) page(editor, pos).findViewById(id);
	}

	private ProfileEndpoints.Profile profile() {
		return state.area(ProfileEndpoints.Profiles.class).of(state, me);
	}

	private String salted(String password) {
		return Request.sha1(profile().salt + databank.getInstance().getSecret() + password);
	}

	@Test
	public void anOwnProfileUpdateReachesTheBackendAndComesBackOnReload() throws Exception {
		ProfileEditorActivity editor = profileEditor();
		waitFor(() -> me.firstname.equals(field(editor, R.id.editText1).getText().toString()));

		field(editor, R.id.editText1).setText("Anita");
		field(editor, R.id.editText3).setText("Lopez");
		buttonReading(editor.getWindow().getDecorView(), "Save").performClick();
		waitFor(() -> "Anita".equals(me.firstname) && "Lopez".equals(me.lastname));
		waitFor(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));

		ProfileEditorActivity reopened = profileEditor();
		waitFor(() -> "Anita Lopez".equals(((TextView) reopened.findViewById(R.id.TextView02)).getText().toString()));
		assertEquals("Lopez", field(reopened, R.id.editText3).getText().toString());
	}

	@Test
	public void aNewPasswordIsChangedOnlyWhenTypedTwiceAlike() throws Exception {
		ProfileEditorActivity editor = profileEditor();
		waitFor(() -> me.firstname.equals(field(editor, R.id.editText1).getText().toString()));
		String password = me.password;

		field(editor, R.id.editText5).setText("n3wsecret");
		field(editor, R.id.editText101).setText("n3wsecrte");
		buttonReading(editor.getWindow().getDecorView(), "Save").performClick();
		assertEquals("New passwords do not match.", ShadowToast.getTextOfLatestToast());
		AppTestSupport.idleFor(500);
		assertEquals(password, me.password);

		field(editor, R.id.editText101).setText("n3wsecret");
		buttonReading(editor.getWindow().getDecorView(), "Save").performClick();
		waitFor(() -> "n3wsecret".equals(app.getSharedPreferences("settings", 0).getString("userpassword", "")));
		waitFor(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("n3wsecret", me.password);
		assertEquals("", field(editor, R.id.editText5).getText().toString());
	}

	@Test
	public void theSwipePagesLoadTheProfileAndSaveItWithANewPassword() throws Exception {
		me.email = "ana" + state.letters(4) + "@mail.example";
		editProfileActivity editor = pageEditor();
		waitFor(() -> field(editor, 0, R.id.editText1) != null && me.firstname.equals(field(editor, 0, R.id.editText1).getText().toString()));
		assertEquals(me.email, ((TextView) editor.findViewById(R.id.email)).getText().toString());

		field(editor, 0, R.id.editText2).setText("Maria");
		field(editor, 0, R.id.editText4).setText("secret");
		field(editor, 0, R.id.editText5).setText("Fresh1");
		field(editor, 0, R.id.editText101).setText("Fresh1");
		field(editor, 1, R.id.editText1).setText("09171112222");
		editor.findViewById(R.id.button1).performClick();

		waitFor(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Maria", profile().middlename);
		assertEquals("09171112222", profile().sim1);
		assertEquals(salted("Fresh1"), profile().saltedPassword);
	}

	@Test
	public void theSwipePagesOpenWithTheProfileWhenTheHostMakesThemLate() throws Exception {
		// the first open since the app started: no page has made the fields (held in statics) yet
		Field firstname = editProfileActivity.class.getDeclaredField("firstname");
		firstname.setAccessible(true);
		firstname.set(null, null);
		ActivityController<editProfileActivity> controller = Robolectric.buildActivity(editProfileActivity.class, pageEditorIntent()).create();
		AppTestSupport.idleFor(1000);
		editProfileActivity editor = controller.start().postCreate(null).resume().visible().get();
		waitFor(() -> me.firstname.equals(field(editor, 0, R.id.editText1).getText().toString()));
	}

	@Test
	public void aPhotoPickedOnTheSwipePagesIsSavedAsTheAvatar() throws Exception {
		File jpeg = new File(app.getCacheDir(), "me" + me.usercode + ".jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		editProfileActivity editor = pageEditor();
		waitFor(() -> field(editor, 0, R.id.editText1) != null && field(editor, 0, R.id.editText1).getText().length() > 0);
		page(editor, 4).findViewById(R.id.button1).performClick();
		Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		editor.findViewById(R.id.button1).performClick();
		waitFor(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(me.usercode, state.area(ResourceEndpoints.Pictures.class).get(profile().avatar).owner);
		profileEditor();
		waitFor(() -> profile().avatar.equals(app.getSharedPreferences("settings", 0).getString("avatar", "")));
	}

	@Test
	public void theSwipePagesAnswerABadNumberOrAWrongPasswordAsTheCodeSays() throws Exception {
		editProfileActivity editor = pageEditor();
		waitFor(() -> field(editor, 1, R.id.editText1) != null && field(editor, 0, R.id.editText1).getText().length() > 0);

		field(editor, 1, R.id.editText1).setText("0917abc");
		editor.findViewById(R.id.button1).performClick();
		assertEquals("Invalid mobile number.", ShadowToast.getTextOfLatestToast());

		field(editor, 1, R.id.editText1).setText("");
		field(editor, 0, R.id.editText4).setText("wrong");
		field(editor, 0, R.id.editText5).setText("Fresh1");
		field(editor, 0, R.id.editText101).setText("fresh1");
		editor.findViewById(R.id.button1).performClick();
		assertEquals("New passwords do not match.", ShadowToast.getTextOfLatestToast());

		field(editor, 0, R.id.editText101).setText("Fresh1");
		editor.findViewById(R.id.button1).performClick();
		waitFor(() -> "Update failed. Check your password.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(profile().saltedPassword);

		// a second save with the numbers left empty is not refused
		field(editor, 0, R.id.editText5).setText("");
		field(editor, 0, R.id.editText101).setText("");
		editor.findViewById(R.id.button1).performClick();
		waitFor(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
		int toasts = ShadowToast.shownToastCount();
		editor.findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(!"Invalid mobile number. Please use the 09xxxxxxxxx format.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
