package com.quadelia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadelia.utilities.CircularLogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The screens' log (clm.log): it keeps the newest 50 lines. */
@RunWith(RobolectricTestRunner.class)
public class LogCapTest {

	@Test
	public void theFiftyFirstLinePushesTheOldestOut() {
		CircularLogManager clm = new CircularLogManager(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 51; i++) {
			clm.log(CircularLogManager.FILTER_INFO, "Sending message " + i, CircularLogManager.SENDMESSAGE_CODE, 0, i);
		}

		// A new instance reads what was stored, so the cap holds beyond memory.
		List<String> kept = new CircularLogManager(RuntimeEnvironment.getApplication()).getLines();
		assertEquals(50, kept.size());
		assertTrue(kept.get(0).endsWith(",100,9,0,2,Sending message 2"));
		assertTrue(kept.get(49).endsWith(",100,9,0,51,Sending message 51"));
	}
}
