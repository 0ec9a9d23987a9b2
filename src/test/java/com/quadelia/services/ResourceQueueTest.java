package com.quadelia.services;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.ResourceEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.database.UploadDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The picture queues, worked off by ResourceUploader and ResourceDownloader once started. */
@RunWith(RobolectricTestRunner.class)
public class ResourceQueueTest {

	private Application app;
	private State state;
	private State.User me;
	private State.User ben;

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
		}
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The queue is looked at 4 s after the start command, then every 4 s. */
	private static void nextTick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	private List<ResourceEndpoints.Picture> picturesFrom(String owner) {
		List<ResourceEndpoints.Picture> found = new ArrayList<ResourceEndpoints.Picture>();
		synchronized (state) {
			for (ResourceEndpoints.Picture p : state.area(ResourceEndpoints.Pictures.class).byCode.values()) {
				if (p.owner.equals(owner)) {
					found.add(p);
				}
			}
		}
		return found;
	}

	@Test
	public void queuedUploadReachesTheServer() throws Exception {
		File photo = new File(app.getFilesDir(), "camera1.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(jpeg(800, 600));
		out.close();
		final UploadDatabase queue = new UploadDatabase(app);
		queue.init();
		queue.add(ben.usercode, photo.getAbsolutePath(), 1, "private");

		Robolectric.buildService(ResourceUploader.class).create().startCommand(0, 1);
		nextTick();

		waitFor(() -> picturesFrom(me.usercode).size() == 1 && queue.getItem() == null);
		ResourceEndpoints.Picture sent = picturesFrom(me.usercode).get(0);
		assertEquals(ben.usercode, sent.target);
		assertTrue(sent.data.length > 0);
		boolean done = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			done |= "OMT.UPLOAD.DONE".equals(i.getAction());
		}
		assertTrue(done);
	}

	@Test
	public void queuedDownloadLandsInItsFolder() throws Exception {
		String code;
		synchronized (state) {
			code = state.area(ResourceEndpoints.Pictures.class).add(state, ben.usercode, "", false, jpeg(400, 300)).code;
		}
		final DownloadDatabase queue = new DownloadDatabase(app);
		queue.init();
		queue.add(code, 1, "private");

		Robolectric.buildService(ResourceDownloader.class).create().startCommand(0, 1);
		nextTick();

		final File file = new File(app.getFilesDir(), code + ".jpg");
		waitFor(() -> file.exists() && queue.getItem() == null);
		assertTrue(file.length() > 0);
		boolean done = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			done |= "OMT.DOWNLOAD.DONE".equals(i.getAction());
		}
		assertTrue(done);
	}
}
