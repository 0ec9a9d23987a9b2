package com.quadelia.groups;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.quadelia.AppTestSupport;
import com.quadelia.app.AddToGroupActivity;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.GroupProfileActivity;
import com.quadelia.app.GroupSettingsActivity;
import com.quadelia.app.R;
import com.quadelia.app.ViewMembersActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.GroupEndpoints;
import com.quadelia.backend.ResourceEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.GroupsDatabase;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.RoundedAvatarDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Groups, from the main screen: create, members, profile, groups others made, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	private Application app;
	private State state;
	private State.User me;
	private State.User ben;
	private State.User cara;

	@Before
	public void signedInWithTwoContacts() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		// A fixed prefix plus seven random digits gives each test its own twelve-digit number.
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
			cara = state.addUser("63919" + state.digits(7), "secret", "Cara", "Lim");
		}
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, ben.usercode);
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, cara.usercode);
		AppTestSupport.mainScreenListing("Ben Reyes", "Cara Lim");
	}

	/** A group I make on the main screen with the contacts of these names. */
	private GroupEndpoints.Group mine(String... members) throws Exception {
		// The random four-letter suffix keeps group names from different tests apart, because
		// groups are looked up by name.
		return AppTestSupport.newGroup("Hikers " + state.letters(4), members);
	}

	/** Ben, from his phone, posts this call with his own session and these parameters. */
	private void asBen(String call, String... params) throws Exception {
		// Ben gets a fresh session for every call.
		RequestParams rp = new RequestParams();
		rp.add("sessionid", state.addSession(ben, null));
		// Params alternate name and value. An odd count throws on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			rp.add(params[i], params[i + 1]);
		}
		// The synchronous client returns only after the post is done, so callers can check the
		// backend right away. The response itself is discarded.
		new SyncHttpClient().post(AppTestSupport.backend().baseUrl() + call, rp, new BlackholeHttpResponseHandler());
	}

	private ContactsTabsActivity mainScreenOnGroups() {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		main.findViewById(R.id.tabgroups).performClick();
		return main;
	}

	/** Taps the group's row on the main screen and opens the screen it starts. */
	private ActivityController<GroupSettingsActivity> openGroup(String name) {
		ContactsTabsActivity main = mainScreenOnGroups();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		// Every row whose item equals the name is clicked. If none matches, nothing is started and
		// the next line fails on a null intent.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		// EDIT is the mode for an existing group. A new group comes from the menu instead.
		assertEquals("EDIT", next.getStringExtra("MODE"));
		return Robolectric.buildActivity(GroupSettingsActivity.class, next).setup();
	}

	private Activity next(Activity from) throws Exception {
		return AppTestSupport.launch(shadowOf(from).getNextStartedActivity());
	}

	/** The row of a list whose first line reads text, or null. */
	private View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row for each position, so the text read is
			// the one the adapter would show.
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private void longPress(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
				// The long-click listener is called directly with the built row and its position.
				list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
			}
		}
	}

	/** Picks the entry at position in the list dialog that is showing. */
	private void pick(int position) {
		// The list dialogs lay out their entries in a list with this id.
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	@Test
	public void creatingAGroupWithTwoMembersShowsThemBeforeSavingThenStoresAndListsIt() throws Exception {
		// Clears any group a test opened earlier, which would otherwise carry over into the new
		// group's screen.
		databank.getInstance().currentGroup = null; // no group opened since the app started
		ContactsTabsActivity main = mainScreenOnGroups();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.newgroup));
		GroupSettingsActivity settings = (GroupSettingsActivity) next(main);
		settings.findViewById(R.id.imageView2).performClick();
		AddToGroupActivity add = (AddToGroupActivity) next(settings);
		ListView contacts = (ListView) add.findViewById(R.id.listView1);
		row(contacts, "Ben Reyes").performClick();
		row(contacts, "Cara Lim").performClick();
		add.findViewById(R.id.button1).performClick();
		assertTrue(add.isFinishing());
		settings.findViewById(R.id.textView4).performClick();
		ListView picked = (ListView) next(settings).findViewById(R.id.listView1);
		// Only the two picked contacts are listed, not me.
		assertEquals(2, picked.getAdapter().getCount());
		assertTrue(row(picked, "Ben Reyes") != null && row(picked, "Cara Lim") != null);
		String name = "Hill Walkers";
		((EditText) settings.findViewById(R.id.editText1)).setText(name);
		settings.findViewById(R.id.button1).performClick();
		waitFor(settings::isFinishing);

		GroupEndpoints.Group created = AppTestSupport.group(name);
		assertNotNull(created);
		assertTrue(created.isAdmin(me.usercode));
		// Three members: me, Ben and Cara.
		assertEquals(3, created.members.size());
		assertTrue(created.members.containsKey(ben.usercode) && created.members.containsKey(cara.usercode));
		ListView groups = (ListView) mainScreenOnGroups().findViewById(R.id.listView1);
		// The new group is the first row on the main screen.
		assertEquals(name, groups.getAdapter().getItem(0));
		assertEquals(created.code, new GroupsDatabase(app).getGroup(created.code).getGroupId());
	}

	@Test
	public void membersPickedForANewGroupOfferNoRemovalFromTheGroupOpenedBefore() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes");
		openGroup(group.name); // I am its admin
		ContactsTabsActivity main = mainScreenOnGroups();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.newgroup));
		GroupSettingsActivity settings = (GroupSettingsActivity) next(main);
		settings.findViewById(R.id.imageView2).performClick();
		AddToGroupActivity add = (AddToGroupActivity) next(settings);
		row((ListView) add.findViewById(R.id.listView1), "Ben Reyes").performClick();
		add.findViewById(R.id.button1).performClick();
		settings.findViewById(R.id.textView4).performClick();
		ListView picked = (ListView) next(settings).findViewById(R.id.listView1);

		// With the group opened earlier still current, a long press here must not raise a dialog.
		// The latest dialog stays the same object, and Ben stays in that earlier group.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		longPress(picked, "Ben Reyes");
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(group.members.containsKey(ben.usercode));
	}

	@Test
	public void aGroupAnotherUserMadeIsListedAndCanBeLeftAndOneHeDeletesIsDropped() throws Exception {
		// Ben creates both groups with me as a member. The main screen shows them only after its
		// load completes.
		asBen("creategroupwithmembers.php", "groupname", "Weekend Hikers", "usercode", me.usercode);
		asBen("creategroupwithmembers.php", "groupname", "Book Club", "usercode", me.usercode);
		GroupEndpoints.Group hikers = AppTestSupport.group("Weekend Hikers");
		ActivityController<ContactsTabsActivity> main = Robolectric.buildActivity(ContactsTabsActivity.class).setup();
		main.get().findViewById(R.id.tabgroups).performClick();
		ListView groups = (ListView) main.get().findViewById(R.id.listView1);
		waitFor(() -> groups.getAdapter().getCount() == 2);

		GroupSettingsActivity settings = openGroup("Weekend Hikers").get();
		settings.findViewById(R.id.textView4).performClick();
		ListView members = (ListView) next(settings).findViewById(R.id.listView1);
		// Two members: Ben, who made the group, and me.
		waitFor(() -> members.getAdapter().getCount() == 2);
		assertEquals("Leave Group", ((TextView) settings.findViewById(R.id.leaveGroup)).getText().toString());
		settings.findViewById(R.id.leaveGroup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(settings::isFinishing);
		// Leaving removes me from the group on the server.
		assertFalse(hikers.members.containsKey(me.usercode));

		asBen("deletegroup.php", "groupcode", AppTestSupport.group("Book Club").code);
		// Pausing and resuming makes the main screen reload its groups, which drops the deleted
		// one.
		main.pause().resume();
		waitFor(() -> groups.getAdapter().getCount() == 0);
	}

	@Test
	public void aMemberAddedAndOneRemovedShowInTheMembersList() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes");
		GroupSettingsActivity settings = openGroup(group.name).get();
		settings.findViewById(R.id.imageView2).performClick();
		AddToGroupActivity add = (AddToGroupActivity) next(settings);
		row((ListView) add.findViewById(R.id.listView1), "Cara Lim").performClick();
		add.findViewById(R.id.button1).performClick();
		waitFor(add::isFinishing);
		assertTrue(group.members.containsKey(cara.usercode));

		settings.findViewById(R.id.textView4).performClick();
		ViewMembersActivity members = (ViewMembersActivity) next(settings);
		final ListView list = (ListView) members.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertNotNull(row(list, "Cara Lim"));
		longPress(list, "Ben Reyes");
		// Entry 0 of the long-press dialog removes the member.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertNull(row(list, "Ben Reyes"));
		assertFalse(group.members.containsKey(ben.usercode));
	}

	@Test
	public void aRenamedGroupShowsItsNewNameOnTheMainScreenAndWhenReopened() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes", "Cara Lim");
		ListView groups = (ListView) mainScreenOnGroups().findViewById(R.id.listView1);
		ActivityController<GroupSettingsActivity> controller = openGroup(group.name);
		((EditText) controller.get().findViewById(R.id.editText1)).setText("Hill Walkers Club");
		controller.get().findViewById(R.id.androidback).performClick();
		// The rename is sent when the screen closes, so the full lifecycle is run before checking.
		controller.pause().stop().destroy();

		waitFor(() -> "Hill Walkers Club".equals(groups.getAdapter().getItem(0)));
		GroupSettingsActivity reopened = openGroup("Hill Walkers Club").get();
		assertEquals("Hill Walkers Club", ((EditText) reopened.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void anAdminsNewNameAndNotificationAreSavedWhenTheScreenCloses() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes");
		ActivityController<GroupSettingsActivity> controller = openGroup(group.name);
		GroupSettingsActivity settings = controller.get();
		((EditText) settings.findViewById(R.id.editText1)).setText("Renamed " + group.name);
		settings.findViewById(R.id.textView3).performClick();
		// Entry 1 turns notification off. It is stored as "N" locally and on the server.
		pick(1);
		assertEquals("Off", ((TextView) settings.findViewById(R.id.textView3)).getText().toString());
		settings.findViewById(R.id.androidback).performClick();
		controller.pause().stop().destroy();

		waitFor(() -> databank.getInstance().currentGroup.getGroupName().startsWith("Renamed "));
		assertEquals("N", databank.getInstance().currentGroup.getNotification());
		// The server's group carries the same new name as the local copy.
		assertEquals(databank.getInstance().currentGroup.getGroupName(), group.name);
		assertEquals("N", group.members.get(me.usercode).notification);
	}

	@Test
	public void aNewGroupPhotoIsUploadedAndNamedInTheProfile() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes");
		// A 400 x 300 JPEG in the cache directory stands as the picture chosen from the gallery.
		File jpeg = new File(app.getCacheDir(), "group" + group.code + ".jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ActivityController<GroupSettingsActivity> controller = openGroup(group.name);
		GroupSettingsActivity settings = controller.get();
		settings.findViewById(R.id.displayPhoto2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectgallery).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The picked file comes back as the result of the gallery intent.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		controller.pause().stop().destroy();

		waitFor(() -> group.avatar.length() > 0);
		ResourceEndpoints.Picture picture = state.area(ResourceEndpoints.Pictures.class).get(group.avatar);
		// The uploaded picture belongs to me, the uploader.
		assertEquals(me.usercode, picture.owner);
		assertEquals(group.avatar, app.getSharedPreferences("settings", 0).getString("avatar" + group.code, ""));
		AppTestSupport.downloaded(group.avatar);
		// The local group row takes the avatar only after it has been downloaded.
		waitFor(() -> group.avatar.equals(new GroupsDatabase(app).getGroup(group.code).avatar));
		GroupSettingsActivity reopened = openGroup(group.name).get();
		assertTrue(((ImageView) reopened.findViewById(R.id.displayPhoto2)).getDrawable() instanceof RoundedAvatarDrawable);
	}

	@Test
	public void theGroupProfileSavesItsSettingsOnBackAndShowsTheMembers() throws Exception {
		GroupEndpoints.Group group = mine("Ben Reyes");
		GroupSettingsActivity settings = openGroup(group.name).get();
		settings.findViewById(R.id.groupprofile).performClick();
		GroupProfileActivity profile = (GroupProfileActivity) next(settings);
		profile.findViewById(R.id.privacy).performClick();
		// Positions 2, 1 and 1 are stored as privacy "S", wall status "M" and member list
		// visibility "F".
		pick(2);
		profile.findViewById(R.id.wallstatus).performClick();
		pick(1);
		profile.findViewById(R.id.visibility).performClick();
		pick(1);
		profile.onBackPressed();
		// The settings go to the server only on back, so they are polled for.
		waitFor(() -> "S".equals(group.privacylevel) && "M".equals(group.wallstatus) && "F".equals(group.memberlistvisibility));

		profile.findViewById(R.id.button1).performClick();
		ViewMembersActivity members = (ViewMembersActivity) next(profile);
		final ListView list = (ListView) members.findViewById(R.id.listView1);
		// Two members: me and Ben.
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void creatingWithAnExpiredSessionGetsANewOne() throws Exception {
		ContactsTabsActivity main = mainScreenOnGroups();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.newgroup));
		final GroupSettingsActivity settings = (GroupSettingsActivity) next(main);
		final SharedPreferences prefs = app.getSharedPreferences("settings", 0);
		synchronized (state) {
			// Removing my session on the server makes the next call fail as an expired session.
			state.sessions.remove(prefs.getString("sessionid", "")); // the server lets the session lapse
		}
		((EditText) settings.findViewById(R.id.editText1)).setText("Late " + state.letters(4));
		settings.findViewById(R.id.button1).performClick();

		// The app signs in again and stores a session that maps to me. The screen stays open,
		// since the create itself did not complete.
		waitFor(() -> me.usercode.equals(state.sessions.get(prefs.getString("sessionid", ""))));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void editingWithNoGroupLoadedGoesBackToTheMainScreen() throws Exception {
		databank.getInstance().currentGroup = null;
		Intent intent = new Intent(app, GroupSettingsActivity.class).putExtra("MODE", "EDIT");
		ActivityController<GroupSettingsActivity> controller = Robolectric.buildActivity(GroupSettingsActivity.class, intent).create();
		// In EDIT mode with no current group, the screen finishes during create and starts the
		// main screen.
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		Intent home = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ContactsTabsActivity.class.getName(), home.getComponent().getClassName());
	}
}
