package com.quadelia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ActionHandler;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.chatActivity;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.contacts.AddressBook;
import com.quadelia.singletons.databank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ActionHandler as the host starts it: with a contact's extras, or with a number link its manifest filters take. */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The phone-book cache is static: it would outlive this test's address book. */
	@After
	public void forgetThePhoneBook() {
		// Cleared after each test so no contact from one test's address book is found in the next.
		databank.CONTACTSCACHE.clear();
	}

	/** The intent the host builds for a number link, sent to whichever activity the manifest names. */
	private Activity openLink(String uri) throws Exception {
		Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		// Resolving through the package manager checks that the manifest's filters accept this
		// scheme. The intent then goes to whatever activity they name.
		ComponentName handler = link.resolveActivity(app.getPackageManager());
		assertEquals(ActionHandler.class.getName(), handler.getClassName());
		return AppTestSupport.launch(link.setComponent(handler));
	}

	@Test
	public void extrasOpenThatContactOnTheMainScreen() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		State.User carla = state.addUser("63918" + state.digits(7), "secret", "Carla", "Diaz");
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, carla.usercode);
		AppTestSupport.mainScreenListing("Carla Diaz");

		Activity handler = AppTestSupport.launch(new Intent(app, ActionHandler.class).putExtra("CONTACTID", carla.usercode).putExtra("TYPE", "REG"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsTabsActivity.class.getName(), next.getComponent().getClassName());
		// A contact passed in extras reaches the main screen in RECOVERFAILED mode, with that
		// contact set as current.
		assertEquals("RECOVERFAILED", next.getStringExtra("MODE"));
		assertEquals(carla.usercode, databank.getInstance().getCurrentContact().getID());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void aKnownNumberLinkOpensThatContactsChat() throws Exception {
		// The contact stores a local number with spaces, while the link uses the +63 form. Both
		// must resolve to the same person.
		new AddressBook().person(8202, "Dino Ramos", "0918 555 0202").install(app);

		Activity handler = openLink("smsto:+63 918 555 0202");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(chatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Dino Ramos", databank.getInstance().getCurrentContact().getName().trim());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void aNumberNoContactHasClosesWithoutOpeningAnything() throws Exception {
		// No address book is installed, so the number matches no one. The handler only finishes.
		Activity handler = openLink("tel:09185550303");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(handler.isFinishing());
	}
}
