package de.zalvania.android.tlight;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher does, on a phone with camera, flash and compass, and prints what
 * its screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Phone.battery(80, 100, 250);
		Activity screen = Phone.launch().get();
		System.out.println("Started: " + screen.getClass().getSimpleName()
				+ (screen.isFinishing() ? " (closed)" : ""));
		System.out.println("Title:   " + screen.getTitle());
		System.out.println("Battery: " + text(screen, R.id.status));
		System.out.println("Strobe:  " + text(screen, R.id.StrobeText) + " (shown: "
				+ (screen.findViewById(R.id.StrobeText).getVisibility() == View.VISIBLE) + ")");
		System.out.println("Toast:   " + ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
