package com.quadelia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/**
 * SMSBatchService sends one text to the chips AdHocSendingActivity leaves in databank, one after
 * another as the radio reports each sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSBatchServiceTest {

	private Application app;
	private ShadowSmsManager radio;

	@Before
	public void twoChips() {
		app = RuntimeEnvironment.getApplication();
		radio = shadowOf(SmsManager.getDefault());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		List<contactModel> chips = new ArrayList<contactModel>();
		chips.add(new contactModel("LOCAL09171234567", "", "Carla", "Diaz", "", "", "", "false", "LOCAL", "11", "09171234567", "", "", "1"));
		chips.add(new contactModel("OMT639181234567", "dan", "Dan", "Lim", "", "", "", "false", "REG", "100077", "639181234567", "", "", "1"));
		databank.getInstance().batchChips = chips;
	}

	/** The radio reports the send behind the PendingIntent as done. */
	private static void sent(PendingIntent sentIntent) throws Exception {
		sentIntent.send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> broadcasts(String action) {
		List<String> texts = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				texts.add(i.getStringExtra("index") + ":" + i.getStringExtra("text"));
			}
		}
		return texts;
	}

	@Test
	public void batchOfTwoIsSentOneAfterTheOther() throws Exception {
		databank.getInstance().batchMessage = "Meeting moved to 7pm.";

		Robolectric.buildService(SMSBatchService.class).create().startCommand(0, 1);

		ShadowSmsManager.TextSmsParams first = radio.getLastSentTextMessageParams();
		assertEquals("09171234567", first.getDestinationAddress());
		assertEquals("Meeting moved to 7pm.", first.getText());
		sent(first.getSentIntent());

		ShadowSmsManager.TextSmsParams second = radio.getLastSentTextMessageParams();
		assertEquals("639181234567", second.getDestinationAddress());
		assertEquals("Meeting moved to 7pm.", second.getText());
		sent(second.getSentIntent());

		assertEquals("[1:Sent to Carla, 2:Sent to Dan, 2:Finished sending to group.]", broadcasts("OMT.SMSGROUP.PROGRESS").toString());
		assertEquals("[2:]", broadcasts("OMT.SMSGROUP.FINISH").toString());
	}
}
