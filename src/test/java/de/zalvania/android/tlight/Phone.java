package de.zalvania.android.tlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import de.zalvania.android.tlight.util.SLUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone's part under Robolectric: camera, flash and compass present, the location
 * permissions granted as an install grants them, sensors, a battery, and the length of
 * res/raw/morse for the media player. Also starts the app as its launcher would.
 */
final class Phone {
	static Application app;

	private Phone() {
	}

	static void setUp(boolean camera, boolean flash, boolean compass) {
		app = RuntimeEnvironment.getApplication();
		// The app's static state lives as long as the test JVM; a new phone starts afresh.
		SLUtil.adView = null;
		SLUtil.cameraLightOn = false;
		SLUtil.isCompassSupported = true;
		SLUtil.level = 0;
		PhoneCamera.reset();
		PhoneCamera.held = 0;
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION,
				permission.ACCESS_COARSE_LOCATION, permission.CAMERA);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	static void setUp() {
		setUp(true, true, true);
	}

	static void battery(int level, int scale, int temperature) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		app.sendStickyBroadcast(battery);
	}

	/** The options menu that the screen created (it keeps it in its field "menu"). */
	static Menu menu(Activity screen) {
		return (Menu) field(screen, "menu");
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the manifest's launcher entry names. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launch).setup();
	}

	/** Opens a screen from the torch screen's menu item, as the system would. */
	static <T extends Activity> ActivityController<T> open(int item, Class<T> screen)
			throws ClassNotFoundException {
		ActivityController<? extends Activity> torch = launch();
		select(torch.get(), item);
		Intent next = shadowOf(torch.get()).getNextStartedActivity();
		if (!next.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError(screen.getName() + " not started, but " + next);
		}
		torch.pause().stop();
		return Robolectric.buildActivity(screen, next).setup();
	}

	static int drawn(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static String notice() {
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TEXT);
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static void select(Activity activity, int id) {
		activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	/** Rate app opens the market address, and up (home) closes the screen. */
	static void rateAndUp(Activity screen) {
		select(screen, R.id.rate_app);
		Intent rate = shadowOf(screen).getNextStartedActivity();
		Assert.assertEquals(Intent.ACTION_VIEW, rate.getAction());
		Assert.assertEquals(Uri.parse(SLUtil.RATEURL), rate.getData());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Assert.assertTrue(screen.isFinishing());
	}
}
