package com.quadelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadelia.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would: SplashActivity under Robolectric, against the stand-in
 * backend. Prints each screen that opens with its visible text and writes a PNG of it into
 * target/screens. Not a test (its name keeps it out of the default run):
 * mvn test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		AppTestSupport.backend();
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At most 12 screens, so screens that keep opening one another cannot loop forever; stops
		// early once nothing new is started.
		for (int screen = 1; screen <= 12 && current != null; screen++) {
			// 1.5 s of looper time lets answers and delayed posts arrive before the screen is
			// captured.
			AppTestSupport.idleFor(1500);
			show(current, screen, dir);
			// This takes the intent off the queue; a second start from the same screen is picked
			// up on the next round.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				break;
			}
			current = AppTestSupport.launch(next);
		}
	}

	private static void show(Activity activity, int screen, File dir) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("SCREEN " + screen + ": " + activity.getClass().getSimpleName() + text);
		// A fixed 480x800 layout gives every picture the same size.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// E.g. 03-ContactsTabsActivity.png; the number keeps the files in opening order.
		File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png.getPath());
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is not visible is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
