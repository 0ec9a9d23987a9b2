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
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.contactModel;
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
	private contactModel phoneContact;

	@After
	public void forgetThePhoneContact() {
		databank.CONTACTSCACHE.remove(phoneContact);
	}

	/** The intent the host builds for a number link, sent to whichever activity the manifest names. */
	private Activity openLink(String uri) throws Exception {
		Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		ComponentName handler = link.resolveActivity(app.getPackageManager());
		assertEquals(ActionHandler.class.getName(), handler.getClassName());
		return AppTestSupport.launch(link.setComponent(handler));
	}

	@Test
	public void extrasOpenThatContactOnTheMainScreen() throws Exception {
		OmtContactsDatabase omtcd = new OmtContactsDatabase(app);
		omtcd.init();
		omtcd.addContact("639185550101", "639185550101", "Carla", "Diaz", "", "", "", "true", "REG", "8101", "", "", "1", "C", "2", "");

		Activity handler = AppTestSupport.launch(new Intent(app, ActionHandler.class).putExtra("CONTACTID", "8101").putExtra("TYPE", "REG"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsTabsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("RECOVERFAILED", next.getStringExtra("MODE"));
		assertEquals("8101", databank.getInstance().getCurrentContact().getID());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void aKnownNumberLinkOpensThatContactsChat() throws Exception {
		phoneContact = new contactModel("0918 555 0202", "", "Dino", "Ramos", "", "", "", "true", "LOCAL", "8202", "", "", "1", "1", "", "D", "5");
		databank.CONTACTSCACHE.add(phoneContact);

		Activity handler = openLink("smsto:+63 918 555 0202");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(chatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Dino Ramos", databank.getInstance().getCurrentContact().getName());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void aNumberNoContactHasClosesWithoutOpeningAnything() throws Exception {
		Activity handler = openLink("tel:09185550303");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(handler.isFinishing());
	}
}
