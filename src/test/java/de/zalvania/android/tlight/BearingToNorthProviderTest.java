/*
 * Checks BearingToNorthProvider against Robolectric's sensor and location managers, which
 * Phone.setUp prepares. Every bearing and every GPS status the provider reports goes into one
 * list, in order. The test reads that list, using the compass test's sensor poses and its Seattle
 * fix.
 */
package de.zalvania.android.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BearingToNorthProviderTest {
	/**
	 * Bearings arrive as Double and GPS states as Boolean, so the order of the list shows exactly
	 * what was reported.
	 */
	private final List<Object> heard = new ArrayList<Object>();
	private BearingToNorthProvider provider;

	@Before
	public void phone() {
		Phone.setUp();
		provider = new BearingToNorthProvider(Phone.app);
		provider.setChangeEventListener(bearing -> heard.add(bearing));
		provider.setChangeGPSStatusListener(active -> heard.add(active));
	}

	@Test
	public void stopBeforeStartIsHarmless() {
		provider.stop();
		provider.start();
		provider.stop();
		provider.stop();
		// This event is sent after the final stop, so an empty list also proves that stop
		// unregistered the sensor listeners.
		CompassActivityTest.hold(CompassActivityTest.FACING_EAST);
		assertTrue(heard.isEmpty());
	}

	@Test
	public void theLastKnownFixGivesTheDeclinationFromTheStart() {
		Location fix = CompassActivityTest.fix();
		shadowOf(CompassActivityTest.locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		provider.start();
		CompassActivityTest.hold(CompassActivityTest.FACING_EAST);
		// The fix is put in place as the last known GPS location before start, and the test
		// expects start to take the declination from it.
		assertEquals(90 + CompassActivityTest.declination(fix), (Double) heard.get(heard.size() - 1), 0.5);
	}

	@Test
	public void withoutAFixTheBearingIsMagnetic() {
		provider.start();
		CompassActivityTest.hold(CompassActivityTest.FACING_EAST);
		// FACING_EAST with the phone flat puts the field's horizontal part along the device's
		// negative x axis, so its top faces east at an azimuth of 90 degrees.
		assertEquals(90, (Double) heard.get(heard.size() - 1), 0.5);
	}

	@Test
	public void gpsSwitchedOffAndOnIsPassedOn() {
		provider.start();
		shadowOf(CompassActivityTest.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Provider changes reach the listener through the main looper, so it is idled after each
		// switch.
		ShadowLooper.idleMainLooper();
		shadowOf(CompassActivityTest.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		// The exact list also shows that no bearing was reported, because no sensor event was
		// sent.
		assertEquals(List.of(false, true), heard);
	}
}
