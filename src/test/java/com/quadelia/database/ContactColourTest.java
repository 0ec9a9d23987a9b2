package com.quadelia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadelia.models.contactModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The tile colour of a contact request, kept in TagsDatabase by OmtContactsDatabase. */
@RunWith(RobolectricTestRunner.class)
public class ContactColourTest {

	@Test
	public void aRequestKeepsTheColourStoredForItAndANewOneGetsAColourThatStays() {
		Application app = RuntimeEnvironment.getApplication();
		OmtContactsDatabase omtcd = new OmtContactsDatabase(app);
		omtcd.init();
		omtcd.addContact("639181110001", "639181110001", "Ben", "Reyes", "", "", "", "false", "REG", "U1", "", "", "0", "B", "", "");
		omtcd.addContact("639181110002", "639181110002", "Cora", "Lim", "", "", "", "false", "REG", "U2", "", "", "0", "C", "", "");
		TagsDatabase tags = new TagsDatabase(app);
		tags.init();
		tags.add("U1", "REG", "color", "7");

		List<contactModel> requests = omtcd.getRequests();
		assertEquals("7", requests.get(0).getColor());
		String cora = requests.get(1).getColor();
		int index = Integer.parseInt(cora);
		assertTrue(index >= 0 && index < 20);

		assertEquals(cora, tags.getTagValue("U2", "REG", "color"));
		assertEquals(cora, omtcd.getRequests().get(1).getColor());
	}
}
