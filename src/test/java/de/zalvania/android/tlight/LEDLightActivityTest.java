/*
 * Starts the app through its launcher entry and checks the torch screen. The tests cover the
 * light, the strobe and SOS threads, the morse key, the battery display, the stored settings, the
 * menu links, missing hardware, and the banner with the analytics hits. Light switches and the
 * length of each flash come from PhoneCamera. Phone resets the app's static state before every
 * test, so each launch starts from the defaults.
 */
package de.zalvania.android.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.zalvania.android.tlight.util.SLUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class LEDLightActivityTest {
	/**
	 * Values that PhoneCamera.light() reports for the light on and the light off.
	 */
	static final String TORCH = "torch";
	static final String OFF = "off";

	@Before
	public void phone() {
		Phone.setUp();
	}

	@Test
	public void startsFromTheLauncherEntry() throws Exception {
		Activity screen = Phone.launch().get();
		assertTrue(screen instanceof LEDLightActivity);
		assertFalse(screen.isFinishing());
		// No toast means that camera, flash and compass are all reported present.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void torchButtonSwitchesLightLookAndNotification() throws Exception {
		Activity screen = Phone.launch().get();
		screen.findViewById(R.id.torchONOFF).performClick();
		assertEquals(TORCH, PhoneCamera.light());
		assertEquals(R.drawable.background_on, Phone.drawn(screen.findViewById(R.id.content)));
		assertEquals(R.drawable.button_on, Phone.image(screen.findViewById(R.id.torchONOFF)));
		// While the light is on, only the strobe bar is shown; the morse key and the SOS button
		// are hidden until the light goes off.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Strobe).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.morse).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.sosButton).getVisibility());
		assertEquals("Light on", Phone.notice());

		screen.findViewById(R.id.torchONOFF).performClick();
		assertEquals(OFF, PhoneCamera.light());
		assertEquals(R.drawable.background_off, Phone.drawn(screen.findViewById(R.id.content)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sosButton).getVisibility());
		assertEquals("Light off", Phone.notice());
	}

	@Test
	public void noNotificationWhenNotificationsAreOff() throws Exception {
		Activity screen = Phone.launch().get();
		Phone.select(screen, R.id.create_notfication_item);
		screen.findViewById(R.id.torchONOFF).performClick();
		assertEquals(TORCH, PhoneCamera.light());
		assertNull(Phone.notice());
	}

	@Test
	public void strobeTogglesTheLightEvery5000ByNMs() throws Exception {
		ActivityController<? extends Activity> controller = Phone.launch();
		Activity screen = controller.get();
		screen.findViewById(R.id.torchONOFF).performClick();
		SeekBar strobe = (SeekBar) screen.findViewById(R.id.Strobe);
		// The test name gives 5000 ms divided by the progress, so at 10 the light toggles every
		// 500 ms.
		strobe.setProgress(10);
		assertEquals("Strobe 120", ((TextView) screen.findViewById(R.id.StrobeText)).getText());
		// The strobe runs on its own thread, so the test waits in real time.
		Thread.sleep(2300);
		List<Long> flashes = PhoneCamera.flashes();
		// on at the press, off after 500 ms, on again, off again
		assertTrue(flashes.toString(), flashes.size() >= 2);
		// flashes.get(1) is checked, not the first entry, because the first flash starts at the
		// button press rather than at a strobe tick.
		assertEquals(500, flashes.get(1), 100);

		strobe.setProgress(0);
		Thread.sleep(3000);
		// Progress 0 stops the strobe and leaves the light steadily on.
		assertEquals(TORCH, PhoneCamera.light());
		assertEquals("Strobe 0", ((TextView) screen.findViewById(R.id.StrobeText)).getText());

		int steady = PhoneCamera.flashes().size();
		strobe.setProgress(10);
		Thread.sleep(1200);
		assertTrue(PhoneCamera.flashes().size() > steady);
		screen.findViewById(R.id.torchONOFF).performClick();
		Thread.sleep(1200);
		assertEquals(OFF, PhoneCamera.light());
		// Switching the torch off also stops the strobe, and the shared light flag goes false.
		assertFalse(SLUtil.cameraLightOn);

		// The strobe thread is read before destroy, so the test can check that it ends along with
		// the screen.
		Thread strobeThread = (Thread) Phone.field(screen, "thread");
		controller.pause().stop().destroy();
		strobeThread.join(2000);
		assertFalse(strobeThread.isAlive());
	}

	@Test
	public void sosFlashesThreeShortThreeLongThreeShort() throws Exception {
		Activity screen = Phone.launch().get();
		// Clears whatever the launch recorded, so only the SOS flashes are counted.
		PhoneCamera.reset();
		screen.findViewById(R.id.sosButton).performClick();
		// the screen is free while the signal runs
		assertEquals(R.drawable.sos_icon_on, Phone.image(screen.findViewById(R.id.sosButton)));
		((Thread) Phone.field(screen, "sosThread")).join(10000);
		ShadowLooper.idleMainLooper();
		List<Long> flashes = PhoneCamera.flashes();
		assertEquals(flashes.toString(), 9, flashes.size());
		for (int i = 0; i < 9; i++) {
			// Flashes 3 to 5 are the O, three DAHs; the flashes on either side are the two S
			// letters, three DITs each.
			long expected = i >= 3 && i < 6 ? SLUtil.DAH : SLUtil.DIT;
			assertEquals(flashes.toString(), expected, flashes.get(i), 50);
		}
		// one DIT between the flashes of a letter, three between letters
		assertEquals(SLUtil.DIT, PhoneCamera.times.get(2) - PhoneCamera.times.get(1), 50);
		assertEquals(3 * SLUtil.DIT, PhoneCamera.times.get(6) - PhoneCamera.times.get(5), 50);
		assertEquals(OFF, PhoneCamera.light());
		assertEquals(R.drawable.sos_icon_off, Phone.image(screen.findViewById(R.id.sosButton)));
	}

	@Test
	public void morseKeyLightsWhileHeld() throws Exception {
		Activity screen = Phone.launch().get();
		View key = screen.findViewById(R.id.morse);
		Phone.touch(key, MotionEvent.ACTION_DOWN);
		assertEquals(TORCH, PhoneCamera.light());
		assertEquals(R.drawable.morse_icon_on, Phone.image(key));
		Phone.touch(key, MotionEvent.ACTION_UP);
		assertEquals(OFF, PhoneCamera.light());
		assertEquals(R.drawable.morse_icon_off, Phone.image(key));
	}

	@Test
	public void batteryShowsLevelIconAndMenuItems() throws Exception {
		Phone.battery(42, 100, 312);
		Activity screen = Phone.launch().get();
		TextView status = (TextView) screen.findViewById(R.id.status);
		assertEquals("42%", status.getText().toString());
		assertEquals(R.drawable.battery_medium, Phone.drawn(status));
		Menu menu = Phone.menu(screen);
		assertEquals("Battery 42%", menu.findItem(R.id.battery_status).getTitle());
		assertEquals("Temperature 31\u00b0C", menu.findItem(R.id.battery_temperature).getTitle());
	}

	@Test
	public void batteryIconFollowsTheLevel() throws Exception {
		// Levels on each side of the icon thresholds: 66 and above is full, 65 is medium, 6 to 15
		// are critical, and 5 is empty.
		int[] levels = { 66, 65, 15, 6, 5 };
		int[] icons = { R.drawable.battery_full, R.drawable.battery_medium,
				R.drawable.battery_critical, R.drawable.battery_critical, R.drawable.battery_empty };
		for (int i = 0; i < levels.length; i++) {
			Phone.battery(levels[i], 100, 300);
			// Each level needs a fresh launch, because the screen reads the sticky battery
			// broadcast when it starts.
			ActivityController<? extends Activity> screen = Phone.launch();
			assertEquals(levels[i] + "%", icons[i], Phone.drawn(screen.get().findViewById(R.id.status)));
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void settingsToggleAreStoredAndHoldAtTheNextStart() throws Exception {
		ActivityController<? extends Activity> first = Phone.launch();
		Activity screen = first.get();
		Menu menu = Phone.menu(screen);
		Phone.select(screen, R.id.sound_item);
		Phone.select(screen, R.id.led_on_start_item);
		assertFalse(SLUtil.playSound);
		assertFalse(menu.findItem(R.id.sound_item).isChecked());
		assertTrue(menu.findItem(R.id.led_on_start_item).isChecked());
		screen.findViewById(R.id.torchONOFF).performClick();
		assertEquals("Light on", Phone.notice());
		Phone.select(screen, R.id.create_notfication_item);
		// Switching notifications off while the light is on removes the notice that is already
		// shown.
		assertNull(Phone.notice());
		assertFalse(menu.findItem(R.id.create_notfication_item).isChecked());
		first.pause().stop().destroy();

		// The statics are set back to their defaults, so the values after the next launch can only
		// come from SharedPreferences, which SL.onCreate reads.
		SLUtil.playSound = true;
		SLUtil.notifications = true;
		SLUtil.ledOnStart = false;
		Activity again = Phone.launch().get();
		assertFalse(SLUtil.playSound);
		assertFalse(SLUtil.notifications);
		assertTrue(SLUtil.ledOnStart);
		// With LED on start stored as true, the new screen turns the light on by itself.
		assertTrue(SLUtil.cameraLightOn);
		assertEquals(TORCH, PhoneCamera.light());
		assertEquals(R.drawable.background_on, Phone.drawn(again.findViewById(R.id.content)));
	}

	@Test
	public void rateAppOpensTheMarket() throws Exception {
		Activity screen = Phone.launch().get();
		Phone.select(screen, R.id.rate_app);
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse(SLUtil.RATEURL), rate.getData());
	}

	@Test
	public void menuOpensTheOtherScreensWithTheLightOff() throws Exception {
		Activity screen = Phone.launch().get();
		for (int id : new int[] { R.id.compass, R.id.search, R.id.morse }) {
			// The light is switched on again on each pass, so every menu item is seen turning it
			// off before its screen starts.
			screen.findViewById(R.id.torchONOFF).performClick();
			assertEquals(TORCH, PhoneCamera.light());
			Phone.select(screen, id);
			assertEquals(OFF, PhoneCamera.light());
			assertFalse(SLUtil.cameraLightOn);
			String opened = shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
			assertEquals(id == R.id.compass ? CompassActivity.class.getName()
					: id == R.id.search ? SearchActivity.class.getName()
							: MorseActivity.class.getName(), opened);
		}
	}

	@Test
	public void withoutCameraOrFlashTheAppSaysSoAndCloses() throws Exception {
		// Camera and flash absent, compass present.
		Phone.setUp(false, false, true);
		Activity screen = Phone.launch().get();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Not supported on this device:"));
		assertTrue(toast, toast.contains("CAMERA") && toast.contains("FLASH"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutCompassTheAppStaysAndTheCompassItemOnlyTells() throws Exception {
		Phone.setUp(true, true, false);
		Activity screen = Phone.launch().get();
		assertEquals("Not supported on this device: COMPASS", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// Clears the startup toast, so the next assertion sees the toast from the menu item.
		ShadowToast.reset();
		Phone.select(screen, R.id.compass);
		assertEquals("Not supported on this device: COMPASS", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void bannerIsShownWhileResumedAndAnalyticsGetsTheViews() throws Exception {
		ActivityController<? extends Activity> controller = Phone.launch();
		View content = controller.get().findViewById(R.id.content);
		// The shared banner is attached to the content view while the screen is resumed, and pause
		// detaches it.
		assertTrue(SLUtil.adView.getParent() == content);
		controller.pause();
		assertNull(SLUtil.adView.getParent());
		controller.resume();
		assertTrue(SLUtil.adView.getParent() == content);
		List<String> hits = Arrays.asList(ShadowLog.getLogsForTag("Tracker").stream()
				.map(log -> log.msg).toArray(String[]::new));
		// The first Tracker log line is the app view, and a screen view for this screen follows
		// it.
		assertTrue(hits.toString(), hits.get(0).contains("appview"));
		assertTrue(hits.toString(), hits.contains("YOUR_TRACKING_ID screenview LEDLightActivity"));
	}
}
