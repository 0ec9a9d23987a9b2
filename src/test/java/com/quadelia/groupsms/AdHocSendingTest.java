package com.quadelia.groupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.AdHocSendingActivity;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.app.chatActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.ChipsDatabase;
import com.quadelia.database.DistributionListDatabase;
import com.quadelia.models.contactModel;
import com.quadelia.services.SMSBatchService;
import com.quadelia.singletons.databank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The new-message screen: one recipient handed on to the main screen's chat, or one SMS sent to
 * every chip of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHocSendingTest {

	private Application app;
	private State.User carla;

	@Before
	public void signedInWithOneContact() throws Exception {
		app = RuntimeEnvironment.getApplication();
		State state = AppTestSupport.backend().state();
		State.User me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		carla = state.addUser("63917" + state.digits(7), "secret", "Carla", "Diaz");
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, carla.usercode);
		AppTestSupport.mainScreenListing("Carla Diaz");
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs what the screen posts for later: the contact load after 500 ms, the chips after 100 ms. */
	private static void later() {
		// One second covers both delays: 500 ms for the contacts and 100 ms for the chips.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ActivityController<AdHocSendingActivity> fromMainMenu() throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.groupsms);
		ActivityController<AdHocSendingActivity> screen = Robolectric.buildActivity(AdHocSendingActivity.class, next()).setup();
		later();
		return screen;
	}

	private static void tapRow(Activity screen, int position) {
		shadowOf((ListView) screen.findViewById(R.id.listView1)).performItemClick(position);
	}

	private static void typeChip(Activity screen, String number) {
		((EditText) screen.findViewById(R.id.search)).setText(number);
		screen.findViewById(R.id.pluschip).performClick();
	}

	/** The radio reports the last text as sent; returns its number. */
	private static String radioSent() throws Exception {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Firing the sent intent with RESULT_OK is what tells the batch that this text went out.
		// Idling runs the receiver that sends the next one.
		sms.getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		return sms.getDestinationAddress() + ":" + sms.getText();
	}

	@Test
	public void groupSendToTwoChipsSendsTwoSmsStoresTheListAndLandsOnTheMainScreen() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		ActivityController<AdHocSendingActivity> controller = fromMainMenu();
		AdHocSendingActivity screen = controller.get();
		screen.findViewById(R.id.group).performClick();
		// In group mode, tapping a contact row adds it as a chip.
		tapRow(screen, 0);
		typeChip(screen, "09181234567");
		typeChip(screen, "09191234567");
		ViewGroup chipBox = (ViewGroup) screen.findViewById(R.id.groupbox);
		// Children are Carla, 09181234567, 09191234567 and then the search field, so child 2 drops
		// the second typed number.
		chipBox.getChildAt(2).findViewById(R.id.close).performClick();
		((TextView) screen.findViewById(R.id.text)).setText("Meeting moved to 7pm.");

		screen.findViewById(R.id.sendmain).performClick();
		// Robolectric only records started services, so the batch service is built and started
		// here with start id 1.
		Robolectric.buildService(SMSBatchService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		List<String> sent = new ArrayList<String>();
		sent.add(radioSent());
		// The second text must still go out after the screen pauses and resumes mid-batch.
		controller.pause().resume(); // the screen goes off and on again while sending
		sent.add(radioSent());

		// The batch sends in chip order. The removed chip gets nothing.
		assertEquals("[" + carla.login + ":Meeting moved to 7pm., 09181234567:Meeting moved to 7pm.]", sent.toString());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sent to Carla\nSent to 09181234567\nFinished sending to group.\n",
				shadowOf(progress).getMessage().toString());
		Intent landed = next();
		assertEquals(ContactsTabsActivity.class.getName(), landed.getComponent().getClassName());
		assertEquals("groupsendfinished", landed.getStringExtra("MODE"));

		DistributionListDatabase lists = new DistributionListDatabase(app);
		lists.init();
		contactModel list = lists.getItems().get(0);
		// The stored list is named after its chips' first names or numbers, joined with ", ".
		assertEquals("Carla, 09181234567", list.getFirstName());
		ChipsDatabase chips = new ChipsDatabase(app);
		chips.init();
		assertEquals(2, chips.getItems(list.getID()).size());

		Intent reopen = new Intent(app, AdHocSendingActivity.class).putExtra("groupid", list.getID());
		AdHocSendingActivity again = (AdHocSendingActivity) AppTestSupport.launch(reopen);
		later();
		// two chips and the search field after them
		assertEquals(3, ((ViewGroup) again.findViewById(R.id.groupbox)).getChildCount());
	}

	@Test
	public void groupSendWithNoChipsStartsAnEmptyBatch() throws Exception {
		AdHocSendingActivity screen = fromMainMenu().get();
		screen.findViewById(R.id.group).performClick();
		screen.findViewById(R.id.sendmain).performClick();

		AppTestSupport.startedService(SMSBatchService.class);
		// An empty group still starts the batch service, with no chips queued.
		assertEquals(0, databank.getInstance().batchChips.size());
	}

	@Test
	public void singlePickHandsTheSharedMessageToTheMainScreensChat() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app, AdHocSendingActivity.class)
				.putExtra(Intent.EXTRA_TEXT, "See you at 7.");
		AdHocSendingActivity screen = (AdHocSendingActivity) AppTestSupport.launch(share);
		later();
		((TextView) screen.findViewById(R.id.sendto)).setText("carla");
		tapRow(screen, 0);

		Intent main = next();
		assertEquals("ADHOC", main.getStringExtra("MODE"));
		AppTestSupport.launch(main);
		Intent chat = next();
		assertEquals(chatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("See you at 7.", chat.getStringExtra("MSG"));
	}

	@Test
	public void aTypedNumberIsRefusedOutsideTheSupportedPrefixesAndTakenWithin() throws Exception {
		AdHocSendingActivity screen = fromMainMenu().get();
		TextView to = (TextView) screen.findViewById(R.id.sendto);
		// A number outside the supported country prefixes gets a toast and opens nothing.
		to.setText("+4420712345678");
		to.onEditorAction(EditorInfo.IME_ACTION_DONE);

		assertEquals("SMS to this country is not yet supported.", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		to.setText("09171234567");
		to.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("ADHOC", next().getStringExtra("MODE"));
		// A typed number that matches no registered user becomes a LOCAL contact.
		assertEquals("LOCAL", databank.getInstance().getCurrentContact().getType());
	}
}
