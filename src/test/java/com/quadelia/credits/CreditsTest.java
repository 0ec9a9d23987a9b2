package com.quadelia.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.PayPalTopUpActivity;
import com.quadelia.app.PaypalLandingActivity;
import com.quadelia.app.PasaTxtConfirmActivity;
import com.quadelia.app.PasaTxtResultActivity;
import com.quadelia.app.R;
import com.quadelia.app.SKUWebViewActivity;
import com.quadelia.app.SplashActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.CreditEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	private Application app;
	private SharedPreferences prefs;
	private State state;
	private CreditEndpoints.CreditData credits;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		state = AppTestSupport.backend().state();
		credits = state.area(CreditEndpoints.CreditData.class);
	}

	/** A new user signed in by the app's own start (SplashActivity); returns the main screen it opens. */
	private Activity signIn(String login) throws Exception {
		State.User user = state.addUser(login, "pw" + login, "Test", "User");
		user.confirmed = true;
		prefs.edit().putString("userlogin", login).putString("userpassword", "pw" + login).putString("login", login)
				.putString("hassuggested", "true").putString("devicecode", state.addDevice().devicecode).commit();
		new LoginManager(app).init();
		Robolectric.buildActivity(SplashActivity.class).setup();
		return AppTestSupport.launch(nextStarted());
	}

	private Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		AppTestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private Activity menu(Activity main, int item) throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(item));
		return AppTestSupport.launch(nextStarted());
	}

	/** Send Credits: pick "10 txt", Next → the recipient screen. */
	private Activity recipientScreen(Activity main) throws Exception {
		Activity sku = menu(main, R.id.sendcredits);
		sku.findViewById(R.id.txt10).performClick();
		sku.findViewById(R.id.next).performClick();
		return AppTestSupport.launch(nextStarted());
	}

	private AlertDialog latestDialog(final int withView) throws Exception {
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& (withView == 0 || ShadowAlertDialog.getLatestAlertDialog().findViewById(withView) != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog latestDialog(final String positiveButton) throws Exception {
		AppTestSupport.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null
					&& positiveButton.equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The browser/link intent, sent to the activity the manifest names for it. */
	private Activity follow(Intent link, Class<?> expected) throws Exception {
		link.setComponent(link.resolveActivity(app.getPackageManager()));
		assertEquals(expected.getName(), link.getComponent().getClassName());
		return AppTestSupport.launch(link);
	}

	@Test
	public void buyingADenominationLeavesItPendingUntilPaid() throws Exception {
		Activity main = signIn("639175550101");
		final Activity buy = menu(main, R.id.buycredits);
		final ViewGroup list = (ViewGroup) buy.findViewById(R.id.denominationlist);
		AppTestSupport.waitFor(() -> text(buy, R.id.textView2).endsWith(" 0 OMT Credits") && list.getChildCount() == 4);

		list.getChildAt(0).findViewById(R.id.button1).performClick();
		Activity topUp = AppTestSupport.launch(nextStarted());
		((ViewGroup) topUp.findViewById(R.id.denominationlist)).getChildAt(0).findViewById(R.id.button1).performClick();
		final Activity confirm = AppTestSupport.launch(nextStarted());
		confirm.findViewById(R.id.editText1).performClick();
		ListView currencies = (ListView) latestDialog(R.id.listView1).findViewById(R.id.listView1);
		currencies.performItemClick(null, 0, 0);
		AppTestSupport.waitFor(() -> text(confirm, R.id.textView2).equals("You will be charged PHP 50.00 via PayPal."));
		confirm.findViewById(R.id.button1).performClick();
		latestDialog("Confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent browser = nextStarted();
		String ref = prefs.getString("paypalreferenceno", "");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("quadelia://paypal/return/" + ref, browser.getDataString());
		CreditEndpoints.Transaction t = credits.transaction(ref);
		assertEquals("P", t.status);
		assertEquals("TXT100", t.skucode);
		assertEquals("PHP 50.00", t.amount);

		final Activity landing = follow(browser, PaypalLandingActivity.class);
		AppTestSupport.waitFor(() -> text(landing, R.id.textView1).startsWith("Your payment status is pending."));
		credits.markPaid(ref);
		final Activity paid = follow(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getDataString())), PaypalLandingActivity.class);
		AppTestSupport.waitFor(() -> text(paid, R.id.textView1).startsWith("Thank you for your payment. You now have 100"));
		assertEquals(100, credits.balance(state.userByLogin("639175550101").usercode));
	}

	@Test
	public void buyingByCountryGoesFromTheSkuPageThroughPayPal() throws Exception {
		Activity main = signIn("639175550102");
		AppTestSupport.waitFor(() -> prefs.getString("countries", "").contains("PHL"));

		Activity buy = menu(main, R.id.buynewcredits);
		Intent sku = nextStarted();
		assertEquals(SKUWebViewActivity.class.getName(), sku.getComponent().getClassName());
		assertTrue(buy.isFinishing());
		Activity page = AppTestSupport.launch(sku);
		String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("quadelia://topup/skucode/[^\"]+").matcher(html);
		assertTrue(link.find());

		follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())), PayPalTopUpActivity.class);
		latestDialog("Continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent browser = nextStarted();
		CreditEndpoints.Transaction t = credits.transaction(prefs.getString("paypalreferenceno", ""));
		assertEquals("quadelia://paypal/return/" + t.referenceNo, browser.getDataString());
		assertEquals("P", t.status);
		assertEquals("payp", t.topupcode);
		assertEquals("PHP 50.00", t.amount);
	}

	@Test
	public void withTwoCountriesThePickedDenominationChecksOutThroughPayPal() throws Exception {
		State.MobileNetwork usa = new State.MobileNetwork();
		usa.countryCode = "USA";
		usa.prefixes.add("1");
		usa.mtSmsCost = "10";
		synchronized (state) {
			state.networks.add(usa);
		}
		try {
			Activity main = signIn("639175550103");
			AppTestSupport.waitFor(() -> prefs.getString("countries", "").contains("USA"));

			final Activity buy = menu(main, R.id.buynewcredits);
			ListView countries = (ListView) latestDialog(R.id.listView1).findViewById(R.id.listView1);
			assertEquals(2, countries.getAdapter().getCount());
			countries.performItemClick(null, 0, 0);
			ViewGroup list = (ViewGroup) buy.findViewById(R.id.denominationlist);
			AppTestSupport.waitFor(() -> list.getChildCount() > 0);
			ViewGroup row = (ViewGroup) list.getChildAt(0);
			assertEquals("10 Messages", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
			assertEquals("PHP 50.00", ((TextView) row.findViewById(R.id.cost)).getText().toString());
			row.findViewById(R.id.chipbutton).performClick();

			Activity topUp = AppTestSupport.launch(nextStarted());
			assertEquals("10 Messages", text(topUp, R.id.skuname));
			topUp.findViewById(R.id.imageView2).performClick();
			latestDialog("Continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			Intent browser = nextStarted();
			CreditEndpoints.Transaction t = credits.transaction(prefs.getString("paypalreferenceno", ""));
			assertEquals("quadelia://paypal/return/" + t.referenceNo, browser.getDataString());
			assertEquals("TXT100", t.skucode);
			assertEquals("payp", t.topupcode);
			assertEquals("PHP 50.00", t.amount);
		} finally {
			synchronized (state) {
				state.networks.remove(usa);
			}
		}
	}

	@Test
	public void aPickedCountryPricesTheDenominationsAndChargesInItsOwnCurrency() throws Exception {
		State.MobileNetwork usa = new State.MobileNetwork();
		usa.countryCode = "USA";
		usa.prefixes.add("1");
		synchronized (state) {
			state.networks.add(usa);
		}
		try {
			Activity main = signIn("639175550108");
			AppTestSupport.waitFor(() -> prefs.getString("countries", "").contains("USA"));

			Activity buy = menu(main, R.id.buynewcredits);
			((ListView) latestDialog(R.id.listView1).findViewById(R.id.listView1)).performItemClick(null, 1, 1);
			ViewGroup list = (ViewGroup) buy.findViewById(R.id.denominationlist);
			AppTestSupport.waitFor(() -> list.getChildCount() > 0);
			ViewGroup row = (ViewGroup) list.getChildAt(0);
			assertEquals("USD 1.00", ((TextView) row.findViewById(R.id.cost)).getText().toString());
			row.findViewById(R.id.chipbutton).performClick();

			// the flag on the top-up screen picks the Philippines instead
			Activity topUp = AppTestSupport.launch(nextStarted());
			topUp.findViewById(R.id.flag).performClick();
			((ListView) latestDialog(R.id.listView1).findViewById(R.id.listView1)).performItemClick(null, 0, 0);
			topUp.findViewById(R.id.imageView2).performClick();
			latestDialog("Continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			nextStarted();
			assertEquals("PHP 50.00", credits.transaction(prefs.getString("paypalreferenceno", "")).amount);
		} finally {
			synchronized (state) {
				state.networks.remove(usa);
			}
		}
	}

	@Test
	public void sendingCreditsToAContactMovesThemAndShowsTheResult() throws Exception {
		signIn("639175550104");
		State.User sender = state.userByLogin("639175550104");
		State.User friend = state.addUser("639175550105", "pw", "Faye", "Lim");
		credits.setBalance(sender.usercode, 500);
		state.area(ContactEndpoints.Contacts.class).link(sender.usercode, friend.usercode);
		// the main screen opened again: its contact sync stores Faye
		Activity main = AppTestSupport.launch(new Intent(app, ContactsTabsActivity.class));
		AppTestSupport.waitFor(() -> AppTestSupport.contactsTab(main).contains("Faye Lim"));

		Activity to = recipientScreen(main);
		to.findViewById(R.id.contact).performClick();
		Activity contacts = AppTestSupport.launch(nextStarted());
		ListView list = (ListView) contacts.findViewById(R.id.listView1);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView username = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView2);
			position = username.getText().toString().equals(friend.username) ? i : position;
		}
		list.performItemClick(null, position, 0);
		Activity confirm = AppTestSupport.launch(nextStarted());
		confirm.findViewById(R.id.next).performClick();

		Intent next = nextStarted();
		assertEquals(PasaTxtResultActivity.class.getName(), next.getComponent().getClassName());
		Activity result = AppTestSupport.launch(next);
		assertEquals("10 txt", text(result, R.id.sku));
		assertEquals("+" + friend.username, text(result, R.id.accountname));
		assertEquals(400, credits.balance(sender.usercode));
		assertEquals(100, credits.balance(friend.usercode));
	}

	@Test
	public void aTransferAboveTheBalanceIsRefusedWithTheServersMessage() throws Exception {
		signIn("639175550106");
		State.User sender = state.userByLogin("639175550106");
		State.User friend = state.addUser("639175550107", "pw", "Gino", "Tan");
		credits.setBalance(sender.usercode, 50);

		Activity confirm = AppTestSupport.launch(new Intent(app, PasaTxtConfirmActivity.class).putExtra("CREDITS", "10")
				.putExtra("NAME", "Gino Tan").putExtra("USERCODE", friend.usercode).putExtra("USERNAME", friend.username));
		confirm.findViewById(R.id.next).performClick();

		AppTestSupport.waitFor(() -> "Insufficient credits. Your balance is 50 OMT Credits.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(50, credits.balance(sender.usercode));
		assertEquals(0, credits.balance(friend.usercode));
	}
}
