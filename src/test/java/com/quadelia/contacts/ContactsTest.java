package com.quadelia.contacts;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.ImageViewerActivity;
import com.quadelia.app.InviteListActivity;
import com.quadelia.app.R;
import com.quadelia.app.addContactActivity;
import com.quadelia.app.viewProfileActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.UploadedNumbers;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.tasks.ContactReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Finding and adding contacts, their profiles, the phone's address book and invites, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private Application app;
	private State state;
	private ContactEndpoints.Contacts server;
	private State.User me;
	private State.User ben;

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz" + state.letters(5));
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes" + state.letters(5));
			ben.confirmed = true;
			server = state.area(ContactEndpoints.Contacts.class);
		}
		databank.CONTACTSCACHE.clear();
	}

	/** The phone-book cache is static: it would outlive this test's address book. */
	@After
	public void forgetThePhoneBook() {
		databank.CONTACTSCACHE.clear();
	}

	private Activity fromMainMenu(int item) throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(item));
		return AppTestSupport.launch(shadowOf(main).getNextStartedActivity());
	}

	private List<String> contactsTabRows() {
		return AppTestSupport.contactsTab(Robolectric.buildActivity(ContactsTabsActivity.class).setup().get());
	}

	/** The main screen once its contact sync has listed Ben on the Contacts tab. */
	private ActivityController<ContactsTabsActivity> mainScreenListingBen() throws Exception {
		ActivityController<ContactsTabsActivity> main = Robolectric.buildActivity(ContactsTabsActivity.class).setup();
		waitFor(() -> AppTestSupport.contactsTab(main.get()).contains("Ben " + ben.lastname));
		return main;
	}

	/** The screen that tapping Ben's row on the Contacts tab opens. */
	private Activity tapBen(ContactsTabsActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.listView1);
		int row = AppTestSupport.contactsTab(main).indexOf("Ben " + ben.lastname);
		shadowOf(list).performItemClick(row);
		return AppTestSupport.launch(shadowOf(main).getNextStartedActivity());
	}

	private void search(addContactActivity screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.editText1);
		box.requestFocus();
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private int rowOf(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (id.equals(((contactModel) list.getAdapter().getItem(i)).getID())) {
				return i;
			}
		}
		return -1;
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Ben as the main screen's contact sync stored him. */
	private contactModel benSynced() throws Exception {
		mainScreenListingBen();
		return new OmtContactsDatabase(app).getContactById(ben.usercode);
	}

	/** The profile as the chat's header and the main screen's rows open it: the contact made current first. */
	private ActivityController<viewProfileActivity> profileOf(contactModel contact) {
		databank.getInstance(app).setCurrentContact(contact);
		return Robolectric.buildActivity(viewProfileActivity.class, new Intent(app, viewProfileActivity.class)).setup();
	}

	private AsyncTask<?, ?, ?> readAddressBook() {
		return new ContactReader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app);
	}

	@Test
	public void aSearchFindsAUserAndARequestToThemIsStored() throws Exception {
		new AddressBook().person(9, "Ben", "+" + ben.login).install(app);
		readAddressBook();
		waitFor(() -> new ContactsDatabase(app).getCount() == 1);
		addContactActivity screen = (addContactActivity) fromMainMenu(R.id.addcontact);
		assertFalse(screen.isFinishing());

		search(screen, ben.lastname);
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		waitFor(() -> rowOf(list, ben.usercode) >= 0);
		assertEquals(1, list.getAdapter().getCount());
		int row = rowOf(list, ben.usercode);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		press(DialogInterface.BUTTON_POSITIVE);

		waitFor(() -> server.requested(me.usercode, ben.usercode));
		waitFor(() -> "Contact request sent.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> rowOf(list, ben.usercode) >= 0); // the search run again after the request
		// Ben's number is in the phone's contacts, so the search also uploaded it.
		UploadedNumbers un = new UploadedNumbers(app);
		un.init();
		waitFor(() -> un.isUploaded(ben.login));
		assertTrue(server.deviceContactsOf(me.usercode).containsKey(ben.login));
	}

	@Test
	public void aShortSearchOrOneWithoutMatchesIsAnsweredAsTheCodeSays() throws Exception {
		addContactActivity screen = (addContactActivity) fromMainMenu(R.id.addcontact);
		ListView list = (ListView) screen.findViewById(R.id.listView1);

		search(screen, "ab");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Search key must be at least 3 characters.", ((contactModel) list.getAdapter().getItem(0)).getUserName());

		search(screen, "nobody" + state.letters(6));
		waitFor(() -> "No results found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theMainScreenStoresTheServersContactsWithTheirOnlineStateEachTimeItShows() throws Exception {
		server.link(me.usercode, ben.usercode);
		String session = state.addSession(ben, null);
		ActivityController<ContactsTabsActivity> main = mainScreenListingBen();
		assertEquals("true", new OmtContactsDatabase(app).getOnlineStatusById(ben.usercode));

		synchronized (state) {
			state.sessions.remove(session);
		}
		main.pause().resume();
		waitFor(() -> "false".equals(new OmtContactsDatabase(app).getOnlineStatusById(ben.usercode)));
	}

	@Test
	public void cancellingAnOutgoingRequestWithdrawsIt() throws Exception {
		server.request(me.usercode, ben.usercode);
		viewProfileActivity profile = (viewProfileActivity) tapBen(mainScreenListingBen().get());
		TextView button = (TextView) profile.findViewById(R.id.button1);
		assertEquals("Cancel Request", button.getText().toString());

		button.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(profile::isFinishing);
		assertFalse(server.requested(me.usercode, ben.usercode));
	}

	@Test
	public void aRequestOpenedFromTheContactsTabIsApprovedAndThenListedAsAContact() throws Exception {
		server.request(ben.usercode, me.usercode);
		ActivityController<ContactsTabsActivity> main = mainScreenListingBen();
		viewProfileActivity profile = (viewProfileActivity) tapBen(main.get());
		TextView approve = (TextView) profile.findViewById(R.id.button2);
		assertEquals(View.VISIBLE, approve.getVisibility());

		approve.performClick();
		waitFor(profile::isFinishing);
		assertTrue(server.areContacts(me.usercode, ben.usercode));
		assertTrue(server.areContacts(ben.usercode, me.usercode));
		assertFalse(server.requested(ben.usercode, me.usercode));
		main.pause().resume();
		waitFor(() -> new OmtContactsDatabase(app).getContactById(ben.usercode) != null);
	}

	@Test
	public void answeringARequestThatIsGoneShowsTheServersMessage() throws Exception {
		server.request(ben.usercode, me.usercode);
		viewProfileActivity profile = (viewProfileActivity) tapBen(mainScreenListingBen().get());
		synchronized (state) {
			server.requests.get(ben.usercode).remove(me.usercode); // Ben withdraws it
		}
		profile.findViewById(R.id.button1).performClick();
		waitFor(() -> "There is no contact request from this user.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(profile.isFinishing());
		assertFalse(server.areContacts(me.usercode, ben.usercode));
	}

	@Test
	public void aNicknameShowsOnTheProfileAndInTheLists() throws Exception {
		server.link(me.usercode, ben.usercode);
		ActivityController<viewProfileActivity> profile = profileOf(benSynced());
		waitFor(() -> app.getSharedPreferences("profiles", 0).contains(ben.usercode + "_firstname")); // the profile has loaded
		((EditText) profile.get().findViewById(R.id.textView2)).setText("Benny");
		profile.pause().stop().destroy();

		waitFor(() -> "Benny".equals(server.nickname(me.usercode, ben.usercode)));
		OmtContactsDatabase omtcd = new OmtContactsDatabase(app);
		waitFor(() -> "Benny".equals(omtcd.getFirstNameById(ben.usercode)));
		viewProfileActivity again = profileOf(omtcd.getContactById(ben.usercode)).get();
		assertEquals("Benny", ((EditText) again.findViewById(R.id.textView2)).getText().toString());
		assertTrue(contactsTabRows().contains("Benny " + ben.lastname));
	}

	@Test
	public void deletingAContactRemovesItOnBothSidesAndLocally() throws Exception {
		server.link(me.usercode, ben.usercode);
		viewProfileActivity profile = profileOf(benSynced()).get();
		profile.findViewById(R.id.button1).performClick();
		press(DialogInterface.BUTTON_POSITIVE);

		waitFor(profile::isFinishing);
		assertFalse(server.areContacts(ben.usercode, me.usercode));
		assertNull(new OmtContactsDatabase(app).getContactById(ben.usercode));
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(ContactsTabsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("contactsdelete", next.getStringExtra("MODE"));
	}

	@Test
	public void aPhoneContactIsDeletedFromItsProfileAfterOneConfirmation() throws Exception {
		new AddressBook().person(5, "Nora Diaz", "0917 333 4455").install(app);
		readAddressBook();
		waitFor(() -> new ContactsDatabase(app).getCount() == 1);
		assertTrue(contactsTabRows().contains("Nora Diaz"));
		viewProfileActivity profile = profileOf(new ContactsDatabase(app).getContacts().get(0)).get();
		profile.findViewById(R.id.button1).performClick();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		press(DialogInterface.BUTTON_POSITIVE);

		waitFor(profile::isFinishing);
		assertEquals("Deleted", new ContactsDatabase(app).getContactByIdCodeX("5").getFirstName());
		// the phone book without her, once its provider has applied the removal
		new AddressBook().install(app);
		assertFalse(contactsTabRows().contains("Nora Diaz"));
	}

	@Test
	public void aContactsNumberOnTheProfileCallsIt() throws Exception {
		server.link(me.usercode, ben.usercode);
		viewProfileActivity profile = profileOf(benSynced()).get();
		TextView number = (TextView) profile.findViewById(R.id.buttonsim1);
		assertEquals(ben.login, number.getText().toString());

		number.performClick();
		Intent call = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ben.login, call.getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tappingAContactsAvatarOpensThePicture() throws Exception {
		String avatar = AppTestSupport.avatar(ben, AppTestSupport.jpeg(300, 300));
		server.link(me.usercode, ben.usercode);
		contactModel synced = benSynced();
		// the sync queued his avatar: ResourceDownloader saves it as <resource code>.jpg
		AppTestSupport.downloaded(avatar);
		viewProfileActivity profile = profileOf(synced).get();

		profile.findViewById(R.id.displayPhoto2).performClick();
		Intent open = shadowOf(profile).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), open.getComponent().getClassName());
		ImageViewerActivity viewer = (ImageViewerActivity) AppTestSupport.launch(open);
		assertEquals(300, ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void deviceContactsAreReadUploadedAndListed() throws Exception {
		new AddressBook().person(1, "Lita Santos", "0917 222 3344").person(2, "Zed Abroad", "+1 415 555 0100").install(app);
		readAddressBook();

		waitFor(() -> server.deviceContactsOf(me.usercode).containsKey("639172223344"));
		assertEquals(1, server.deviceContactsOf(me.usercode).size());
		assertEquals("Lita Santos", server.deviceContactsOf(me.usercode).get("639172223344").firstName);
		waitFor(() -> new ContactsDatabase(app).getUnuploaded().isEmpty());
		assertEquals("true", app.getSharedPreferences("hidden", 0).getString("+14155550100", ""));
		assertTrue(contactsTabRows().contains("Lita Santos"));
	}

	@Test
	public void contactsAReadCannotUploadStayQueuedForTheNextRead() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("settings", 0);
		synchronized (state) {
			state.sessions.remove(settings.getString("sessionid", "")); // the server lets the session lapse
		}
		new AddressBook().person(1, "Lita Santos", "0917 222 3344").install(app);
		readAddressBook();
		waitFor(() -> new ContactsDatabase(app).getCount() == 1);
		AppTestSupport.idleFor(1000);
		assertEquals(1, new ContactsDatabase(app).getUnuploaded().size());

		// a search meets the lapsed session, and the app signs in again (validateSession)
		search((addContactActivity) fromMainMenu(R.id.addcontact), "Lita");
		waitFor(() -> state.userBySession(settings.getString("sessionid", "")) != null);
		readAddressBook();
		waitFor(() -> server.deviceContactsOf(me.usercode).containsKey("639172223344"));
	}

	@Test
	public void aContactGoneFromTheAddressBookIsWithdrawnFromTheServer() throws Exception {
		new AddressBook().person(1, "Lita Santos", "0917 222 3344").person(3, "Mara Cruz", "0918 555 6677").install(app);
		readAddressBook();
		waitFor(() -> server.deviceContactsOf(me.usercode).size() == 2 && new ContactsDatabase(app).getUnuploaded().isEmpty());

		new AddressBook().person(3, "Mara Cruz", "0918 555 6677").install(app);
		readAddressBook();
		waitFor(() -> !server.deviceContactsOf(me.usercode).containsKey("639172223344"));
		assertTrue(server.deviceContactsOf(me.usercode).containsKey("639185556677"));
		assertEquals("Deleted", new ContactsDatabase(app).getContactById("1").getFirstName());
	}

	@Test
	public void aReadThatBreaksOffWithdrawsNoContact() throws Exception {
		new AddressBook().person(1, "Lita Santos", "0917 222 3344").person(3, "Mara Cruz", "0918 555 6677").install(app);
		readAddressBook();
		waitFor(() -> server.deviceContactsOf(me.usercode).size() == 2 && new ContactsDatabase(app).getUnuploaded().isEmpty());

		// a number saved with no name comes first in the address book and stops the read there
		new AddressBook().person(0, null, "0919 444 5566").person(1, "Lita Santos", "0917 222 3344")
				.person(3, "Mara Cruz", "0918 555 6677").install(app);
		AsyncTask<?, ?, ?> read = readAddressBook();
		waitFor(() -> read.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals(2, new ContactsDatabase(app).getCount());
		AppTestSupport.idleFor(500);
		assertEquals(2, server.deviceContactsOf(me.usercode).size());
	}

	@Test
	public void inviteAllSendsOnlyTheRealNumbers() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		new AddressBook().person(1, "Lita Santos", "0917 222 3344").person(3, "Mara Cruz", "0918 555 6677").install(app);
		InviteListActivity invite = (InviteListActivity) fromMainMenu(R.id.invite);
		final ListView list = (ListView) invite.findViewById(R.id.invitelist);
		waitFor(() -> list.getAdapter().getCount() == 4);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		invite.findViewById(R.id.sharebutton).performClick();
		final Intent[] share = new Intent[1];
		waitFor(() -> (share[0] = shadowOf(invite).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
		List<String> invited = state.invites.get(me.usercode);
		assertEquals(2, invited.size());
		assertTrue(invited.contains("+639172223344") && invited.contains("+639185556677"));
	}
}
