package com.quadelia.account;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.MainActivity;
import com.quadelia.app.R;
import com.quadelia.app.ReferralActivity;
import com.quadelia.app.SplashActivity;
import com.quadelia.app.VerificationWebViewActivity;
import com.quadelia.app.registrationActivity;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;
import com.quadelia.services.NotificationService;
import com.quadelia.services.VerificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Sign-up of a signed-out user from the app's start (MainActivity → registrationActivity), the
 * code check and login through VerificationService and the verification screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private State state;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		state = AppTestSupport.backend().state();
		prefs = app.getSharedPreferences("settings", 0);
	}

	private String newLogin() {
		return "63917" + state.digits(7);
	}

	private Intent nextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		return next[0];
	}

	private registrationActivity openSignUp() throws Exception {
		return openSignUp(new Intent(app, MainActivity.class));
	}

	/** The app's start for a signed-out user, up to the sign-up screen with its device registered. */
	private registrationActivity openSignUp(Intent start) throws Exception {
		AppTestSupport.launch(start);
		Intent next = nextActivity();
		assertEquals(registrationActivity.class.getName(), next.getComponent().getClassName());
		registrationActivity signup = (registrationActivity) AppTestSupport.launch(next);
		waitFor(() -> prefs.getString("devicecode", "").length() > 0);
		return signup;
	}

	private void submitNumber(registrationActivity signup, String login) {
		((EditText) signup.findViewById(R.id.email)).setText(login);
		((EditText) signup.findViewById(R.id.firstname)).setText("Ana");
		((EditText) signup.findViewById(R.id.lastname)).setText("Cruz");
		signup.findViewById(R.id.button2).performClick();
	}

	/** Registers the number; returns the verification screen that opens, with the service it started running. */
	private Activity register(registrationActivity signup, String login) throws Exception {
		submitNumber(signup, login);
		final Intent[] service = new Intent[1];
		waitFor(() -> (service[0] = shadowApp.getNextStartedService()) != null);
		assertEquals(VerificationService.class.getName(), service[0].getComponent().getClassName());
		Robolectric.buildService(VerificationService.class, service[0]).create().startCommand(0, 1);
		Intent screen = nextActivity();
		assertEquals(VerificationWebViewActivity.class.getName(), screen.getComponent().getClassName());
		return AppTestSupport.launch(screen);
	}

	private void submitCode(Activity verification, String code) {
		((EditText) verification.findViewById(R.id.token)).setText(code);
		verification.findViewById(R.id.submittoken).performClick();
	}

	@Test
	public void signUpWithTheIssuedCodeSignsInAndReachesTheMainScreen() throws Exception {
		registrationActivity signup = openSignUp();
		String login = newLogin();
		Activity verification = register(signup, login);
		assertTrue(prefs.getString("verificationstart", "").length() > 0);

		submitCode(verification, state.pendingCode(login));
		Intent main = nextActivity();

		assertEquals(ContactsTabsActivity.class.getName(), main.getComponent().getClassName());
		State.User user = state.userByLogin(login);
		assertTrue(user.confirmed);
		assertEquals(user.usercode, prefs.getString("usercode", ""));
		assertEquals(user.usercode, state.sessions.get(prefs.getString("sessionid", "")));
		assertEquals(login, prefs.getString("userlogin", ""));
		assertTrue(new LoginManager(app).isSignedIn());
		assertNotEquals(user.password, new LoginManager(app).getPassword()); // no password text in the login store
		assertEquals(NotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertFalse(AppTestSupport.launch(main).isFinishing());
	}

	@Test
	public void aUserWhoSignedOutSignsUpAgainAndReachesTheMainScreen() throws Exception {
		AppTestSupport.signedIn(newLogin(), "Ben", "Reyes");
		ContactsTabsActivity tabs = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.signout));
		shadowApp.clearStartedServices();
		String login = newLogin();
		Activity verification = register(openSignUp(shadowOf(tabs).getNextStartedActivity()), login);

		submitCode(verification, state.pendingCode(login));
		assertEquals(ContactsTabsActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(state.userByLogin(login).usercode, prefs.getString("usercode", ""));
	}

	@Test
	public void afterARestartShareAndTheInviteCodeScreenShowTheUsersOwnCode() throws Exception {
		String login = newLogin();
		submitCode(register(openSignUp(), login), state.pendingCode(login));
		nextActivity();
		String code = state.userByLogin(login).referralCode;

		Robolectric.buildActivity(SplashActivity.class).setup();
		ContactsTabsActivity main = (ContactsTabsActivity) AppTestSupport.launch(nextActivity());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Activity share = AppTestSupport.launch(nextActivity());
		assertEquals(code, ((TextView) share.findViewById(R.id.sharecode)).getText().toString());
		share.findViewById(R.id.share).performClick();
		Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.referral));
		Activity referral = AppTestSupport.launch(nextActivity());
		assertEquals(ReferralActivity.class, referral.getClass());
		assertEquals(code, ((TextView) referral.findViewById(R.id.textView17)).getText().toString());
		referral.findViewById(R.id.continuebutton).performClick();
		send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("invite code na\n" + code));
	}

	@Test
	public void theResendButtonBeforeTheWaitHasBegunDoesNothing() throws Exception {
		submitNumber(openSignUp(), newLogin());
		// the screen opens before the host has run the service's start, which begins the wait
		Activity verification = AppTestSupport.launch(nextActivity());

		verification.findViewById(R.id.resend).performClick();

		assertFalse(verification.isFinishing());
	}

	@Test
	public void theOnboardingPagesFinishCalledFromThePageSendsTheLoginOn() throws Exception {
		Activity verification = register(openSignUp(), newLogin());
		Object page = shadowOf((WebView) verification.findViewById(R.id.externalslide)).getJavascriptInterface("TxtxtInterface");
		Method finished = page.getClass().getMethod("finished");
		finished.setAccessible(true);

		// the WebView calls the page's bridge on a thread of its own
		Thread bridge = new Thread(() -> {
			try {
				finished.invoke(page);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();

		assertEquals("true", prefs.getString("hasoriented", ""));
		boolean sent = false;
		for (Intent broadcast : shadowApp.getBroadcastIntents()) {
			sent = sent || "OMT.SUBMIT.TRYENTER".equals(broadcast.getAction());
		}
		assertTrue(sent);
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
		String login = newLogin();
		Activity verification = register(openSignUp(), login);

		submitCode(verification, state.pendingCode(login) + "1");
		waitFor(() -> "Invalid confirmation code.".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(state.userByLogin(login).confirmed);
		assertFalse(new LoginManager(app).isSignedIn());
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void anEmptyNumberIsRefusedBeforeAnyCall() throws Exception {
		registrationActivity signup = openSignUp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		int users = state.users.size();
		int dialogs = ShadowDialog.getShownDialogs().size();

		signup.findViewById(R.id.button2).performClick();
		AppTestSupport.idleFor(300);

		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Required fields left empty.", shadowOf(dialog).getMessage().toString());
		assertEquals(users, state.users.size());
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void leavingTheNumberFieldNormalizesIt() throws Exception {
		EditText email = (EditText) openSignUp().findViewById(R.id.email);
		email.setText("0917 555 0101");
		email.getOnFocusChangeListener().onFocusChange(email, false);
		waitFor(() -> "639175550101".equals(email.getText().toString()));
	}

	@Test
	public void anInviteCodeIsRecordedAndTheSignUpGoesOn() throws Exception {
		State.User friend = state.addUser(newLogin(), "pw", "Ben", "Reyes");
		registrationActivity signup = openSignUp();
		((EditText) signup.findViewById(R.id.promocode)).setText(friend.referralCode);
		String login = newLogin();

		register(signup, login);

		assertEquals(login, state.referrals.get(state.referrals.size() - 1).mobilenumber);
		assertEquals(friend.usercode, state.referrals.get(state.referrals.size() - 1).referrerUsercode);
		assertNotNull(state.userByLogin(login));
	}

	@Test
	public void aRegisteredNumberIsVerifiedAgainAndLogsInWithTheNewPassword() throws Exception {
		String login = newLogin();
		State.User user = state.addUser(login, "oldpassword", "Ana", "Cruz");
		user.confirmed = true;
		user.confirmationToken = null;

		Activity verification = register(openSignUp(), login);
		submitCode(verification, state.pendingCode(login));

		assertEquals(ContactsTabsActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(prefs.getString("password", ""), user.password);
		assertEquals(user.usercode, prefs.getString("usercode", ""));
	}

	@Test
	public void aLoginTheServerRefusesShowsVerificationFailed() throws Exception {
		String login = newLogin();
		registrationActivity signup = openSignUp();
		register(signup, login);

		Intent tryenter = new Intent("OMT.SUBMIT.TRYENTER");
		tryenter.setPackage(app.getPackageName());
		app.sendBroadcast(tryenter);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Verification failed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		assertFalse(new LoginManager(app).isSignedIn());
	}

	@Test
	public void aPushedCodeFillsTheCodeField() throws Exception {
		Activity verification = register(openSignUp(), newLogin());

		Intent push = new Intent("com.quadelia.app.herotoken");
		push.setPackage(app.getPackageName());
		push.putExtra("TOKEN", "482913");
		app.sendBroadcast(push);

		waitFor(() -> "482913".equals(((EditText) verification.findViewById(R.id.token)).getText().toString()));
	}

	@Test
	public void theServiceSaysWhenTheWaitForTheCodeRunsOut() throws Exception {
		register(openSignUp(), newLogin());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

		boolean timedOut = false;
		for (Intent sent : shadowApp.getBroadcastIntents()) {
			timedOut = timedOut || "OMT.AUTOSMS.TIMEDOUT".equals(sent.getAction());
		}
		assertTrue(timedOut);
	}
}
