package com.quadelia.account;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.quadelia.AppTestSupport;
import com.quadelia.app.MainActivity;
import com.quadelia.app.MobileVerificationActivity;
import com.quadelia.app.R;
import com.quadelia.app.ResetPasswordActivity;
import com.quadelia.backend.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The password reset screens, opened from the sign-up screen a signed-out user gets. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

	private Intent nextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the sign-up screen from the app's start, taps the link and enters the text; returns the reset screen. */
	private Activity requestReset(int link, Class<?> screen, String text) throws Exception {
		AppTestSupport.launch(new Intent(app, MainActivity.class));
		Activity signup = AppTestSupport.launch(nextActivity());
		signup.findViewById(link).performClick();
		Intent next = nextActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		Activity reset = AppTestSupport.launch(next);
		((EditText) reset.findViewById(R.id.email)).setText(text);
		reset.findViewById(R.id.button1).performClick();
		return reset;
	}

	@Test
	public void aResetByEmailReachesTheBackend() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User user = state.addUser("63917" + state.digits(7), "pw", "Ana", "Cruz");
		user.email = "ana" + user.usercode + "@mail.example";

		requestReset(R.id.resetpasswordLink, ResetPasswordActivity.class, user.email);

		waitFor(() -> user.passwordResetAsked);
		waitFor(() -> ("Password reset instructions were sent to " + user.email + ".")
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void aReplyThatComesAfterTheUserWentBackShowsNothing() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User user = state.addUser("63917" + state.digits(7), "pw", "Ana", "Cruz");
		user.email = "ana" + user.usercode + "@mail.example";

		requestReset(R.id.resetpasswordLink, ResetPasswordActivity.class, user.email).onBackPressed();
		int shown = ShadowDialog.getShownDialogs().size();

		waitFor(() -> user.passwordResetAsked);
		AppTestSupport.idleFor(1000);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void anAddressThatIsNoEmailIsRefusedBeforeAnyCall() throws Exception {
		requestReset(R.id.resetpasswordLink, ResetPasswordActivity.class, "ana.mail.example");

		assertEquals("Invalid email address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aResetByMobileNumberReachesTheBackend() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User user = state.addUser("63917" + state.digits(7), "pw", "Ben", "Reyes");

		requestReset(R.id.mobileverificationLink, MobileVerificationActivity.class, user.login);

		waitFor(() -> user.passwordResetAsked);
	}
}
