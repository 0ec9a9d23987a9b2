package com.quadelia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.models.contactModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The tile colour of a contact request, kept in TagsDatabase by OmtContactsDatabase. */
@RunWith(RobolectricTestRunner.class)
public class ContactColourTest {

	/**
	 * A colour is a palette index from 0 to 19, stored as text in TagsDatabase under the user
	 * code, "REG" and "color".
	 */
	@Test
	public void aRequestKeepsTheColourStoredForItAndANewOneGetsAColourThatStays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		State state = AppTestSupport.backend().state();
		State.User me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		State.User ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
		State.User cora = state.addUser("63919" + state.digits(7), "secret", "Cora", "Lim");
		ContactEndpoints.Contacts server = state.area(ContactEndpoints.Contacts.class);
		server.request(ben.usercode, me.usercode);
		// the Contacts tab draws Ben's request: his colour is stored
		AppTestSupport.mainScreenListing("Ben Reyes");
		OmtContactsDatabase omtcd = new OmtContactsDatabase(app);
		String stored = omtcd.getRequests().get(0).getColor();

		server.request(cora.usercode, me.usercode);
		AppTestSupport.mainScreenListing("Ben Reyes", "Cora Lim");
		List<contactModel> requests = omtcd.getRequests();
		// Ben stays first in the list, and a second sync keeps his stored colour.
		assertEquals(stored, requests.get(0).getColor());
		String colour = requests.get(1).getColor();
		int index = Integer.parseInt(colour);
		assertTrue(index >= 0 && index < 20);

		TagsDatabase tags = new TagsDatabase(app);
		// Cora's new colour is persisted, so reading the requests again gives the same value.
		assertEquals(colour, tags.getTagValue(cora.usercode, "REG", "color"));
		assertEquals(colour, omtcd.getRequests().get(1).getColor());
	}
}
