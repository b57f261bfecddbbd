/*
 * Drives CompassActivity, opened from the torch screen's menu, with simulated accelerometer,
 * magnetometer and GPS. Each test reads the needle from the activity's mCurrentDegree field. The
 * assertions expect the needle to hold minus the bearing, so facing east gives -90. A sensor
 * listener registered on the activity itself marks magnetic mode, and its absence marks true-north
 * mode through the GPS bearing provider. The tests also cover the GPS-disabled dialog, the round
 * trip to the location settings, the torch look and the menu.
 */
package de.zalvania.android.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.zalvania.android.tlight.util.SLUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class CompassActivityTest {
	/**
	 * Gravity only, along z: the phone lies flat and face up.
	 */
	static final float[] FLAT = { 0f, 0f, 9.81f };
	/**
	 * Horizontal part {0, 30} points to the top of the device, so the azimuth is 0; the -40 is the
	 * vertical part of the field.
	 */
	static final float[] FACING_NORTH = { 0f, 30f, -40f };
	/**
	 * Horizontal part {-30, 0} points to the device's left, so the top faces east and the azimuth
	 * is 90.
	 */
	static final float[] FACING_EAST = { -30f, 0f, -40f };

	private ActivityController<CompassActivity> controller;
	private CompassActivity compass;

	@Before
	public void openCompass() throws Exception {
		Phone.setUp();
		controller = Phone.open(R.id.compass, CompassActivity.class);
		compass = controller.get();
	}

	static SensorManager sensors() {
		return (SensorManager) Phone.app.getSystemService(Context.SENSOR_SERVICE);
	}

	static LocationManager locations() {
		return (LocationManager) Phone.app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Sends the accelerometer event first, so that the magnetometer event is the one that
	 * completes a pair and makes a bearing.
	 */
	static void hold(float[] magnetic) {
		SensorManager sensors = sensors();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(FLAT).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic)
				.build());
	}

	/** A GPS fix in Seattle, where the declination is about 15 degrees east. */
	static Location fix() {
		Location seattle = new Location(LocationManager.GPS_PROVIDER);
		seattle.setLatitude(47.6);
		seattle.setLongitude(-122.3);
		seattle.setTime(System.currentTimeMillis());
		return seattle;
	}

	static float declination(Location at) {
		return new GeomagneticField((float) at.getLatitude(), (float) at.getLongitude(),
				(float) at.getAltitude(), at.getTime()).getDeclination();
	}

	private float needle() {
		return (Float) Phone.field(compass, "mCurrentDegree");
	}

	private ToggleButton toggle() {
		return (ToggleButton) compass.findViewById(R.id.magnetic);
	}

	/**
	 * True while the activity itself listens to the sensors, which the tests read as magnetic
	 * mode.
	 */
	private boolean magnetic() {
		return shadowOf(sensors()).hasListener(compass);
	}

	@Test
	public void needleFollowsMagneticNorth() {
		hold(FACING_NORTH);
		assertEquals(0f, needle(), 0.5f);
		hold(FACING_EAST);
		assertEquals(-90f, needle(), 0.5f);
	}

	@Test
	public void trueNorthWithGpsAddsTheDeclinationAtTheFix() {
		toggle().performClick();
		// The pause and resume make the screen start again in true-north mode, after which it no
		// longer listens to the sensors itself.
		controller.pause().resume();
		assertFalse(magnetic());
		Location fix = fix();
		shadowOf(locations()).simulateLocation(fix);
		// The simulated fix reaches the bearing provider only once the main looper runs.
		ShadowLooper.idleMainLooper();
		hold(FACING_NORTH);
		float declination = declination(fix);
		// A declination above 10 degrees keeps the true and magnetic readings far apart, well
		// outside the 0.5 degree tolerance.
		assertTrue(declination > 10);
		assertEquals(-declination, needle(), 0.5f);
		hold(FACING_EAST);
		assertEquals(-(90 + declination), needle(), 0.5f);

		toggle().performClick();
		assertTrue(magnetic());
		hold(FACING_NORTH);
		assertEquals(0f, needle(), 0.5f);
	}

	@Test
	public void withGpsOffTheDialogCancelsToMagnetic() {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		toggle().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(compass.getString(R.string.GPSDisabled), shadowOf(dialog).getMessage());
		// The negative button cancels true north, which unchecks the toggle and brings back the
		// magnetic listener.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(toggle().isChecked());
		assertTrue(magnetic());
	}

	@Test
	public void withGpsOffTheDialogOpensSettingsAndTheReturnChecksGpsAgain() {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		toggle().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(compass).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// The return from the settings screen happens with GPS still off, so the toggle stays
		// unchecked and the compass stays magnetic.
		shadowOf(compass).receiveResult(settings, 0, null);
		assertFalse(toggle().isChecked());
		assertTrue(magnetic());

		toggle().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// As on a device, the screen is paused while the settings are shown, and the result
		// arrives before it resumes, this time with GPS enabled.
		controller.pause();
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(compass).receiveResult(shadowOf(compass).getNextStartedActivity(), 0, null);
		controller.resume();
		assertTrue(toggle().isChecked());
		assertFalse(magnetic());
	}

	@Test
	public void gpsSwitchedOffDuringTrueNorthFallsBackToMagnetic() {
		toggle().performClick();
		assertFalse(magnetic());
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The provider-disabled callback runs on the main looper, and it switches the screen back
		// to magnetic north.
		ShadowLooper.idleMainLooper();
		assertFalse(toggle().isChecked());
		assertTrue(magnetic());
		hold(FACING_EAST);
		assertEquals(-90f, needle(), 0.5f);
	}

	@Test
	public void torchButtonSwitchesLightLookAndNotification() {
		compass.findViewById(R.id.torchONOFF_compass).performClick();
		assertEquals("torch", PhoneCamera.light());
		assertEquals(R.drawable.background_on, Phone.drawn(compass.findViewById(R.id.compass_content)));
		assertEquals(R.drawable.compass_back, Phone.image(compass.findViewById(R.id.compassBack)));
		assertEquals(R.drawable.compass_front, Phone.image(compass.findViewById(R.id.compassFront)));
		assertEquals(R.drawable.button_on_small, Phone.image(compass.findViewById(R.id.torchONOFF_compass)));
		assertEquals("Light on", Phone.notice());

		compass.findViewById(R.id.torchONOFF_compass).performClick();
		assertEquals("off", PhoneCamera.light());
		assertEquals(R.drawable.background_off, Phone.drawn(compass.findViewById(R.id.compass_content)));
		assertEquals(R.drawable.compass_back_white, Phone.image(compass.findViewById(R.id.compassBack)));
		assertEquals(R.drawable.compass_front_white, Phone.image(compass.findViewById(R.id.compassFront)));
		assertEquals(R.drawable.button_off_small, Phone.image(compass.findViewById(R.id.torchONOFF_compass)));
		assertEquals("Light off", Phone.notice());
	}

	@Test
	public void menuSettingsBatteryRateAndUp() {
		// Both settings start as true, so one selection of each item switches it off and stores
		// the new value.
		Phone.select(compass, R.id.sound_item);
		Phone.select(compass, R.id.create_notfication_item);
		assertFalse(SLUtil.playSound);
		assertFalse(SLUtil.notifications);
		assertFalse(Phone.menu(compass).findItem(R.id.sound_item).isChecked());
		assertFalse(compass.getSharedPreferences(SLUtil.PREFS_NAME, 0).getBoolean("notifications", true));

		// Battery temperature comes in tenths of a degree, so 287 is 28.7 and is shown as 28.
		Phone.battery(90, 100, 287);
		// The menu is created again so that it reads the new sticky battery broadcast.
		compass.onCreateOptionsMenu(Phone.menu(compass));
		assertEquals("90%", ((TextView) compass.findViewById(R.id.status)).getText().toString());
		assertEquals(R.drawable.battery_full_small, Phone.drawn(compass.findViewById(R.id.status)));
		assertEquals("Temperature 28\u00b0C", Phone.menu(compass).findItem(R.id.battery_temperature).getTitle());

		Phone.rateAndUp(compass);
	}
}
