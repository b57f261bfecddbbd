/*
 * Shows a compass needle over the live camera preview, with a light switch, a battery readout and
 * menu toggles saved in shared preferences. The needle is driven by one of two sources, chosen by
 * realNorth. One is accelerometer and magnetometer readings fused in onSensorChanged. The other is
 * bearings from BearingToNorthProvider delivered to onBearingChanged. Each path that changes
 * realNorth (the toggle, the GPS dialog, the settings result, GPS being switched off) stops one
 * source and starts the other. The camera is opened in initCamera and released in stopCamera on
 * pause and destroy, with the light switched off first.
 */
package de.zalvania.android.tlight;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import de.zalvania.android.tlight.util.SLUtil;

public class CompassActivity extends SL implements SensorEventListener,
		SurfaceHolder.Callback, OnMapReadyCallback,
		BearingToNorthProvider.ChangeEventListener,
		BearingToNorthProvider.ChangeGPSStatusListener {
	// Request code for the GPS settings activity
	private int REQUEST_CODE = 1;

	// select north or varied north
	private ToggleButton magnetic = null;
	/**
	 * True while BearingToNorthProvider drives the needle and the motion sensors are unregistered,
	 * false while the accelerometer and magnetometer drive it; it survives a pause, so onResume
	 * restarts the matching source.
	 */
	private boolean realNorth = false;
	/**
	 * Null until initCamera opens it and again after stopCamera releases it; initCamera uses this
	 * null check to choose between open and reconnect.
	 */
	private Camera camera = null;
	// Sensor
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	/**
	 * Latest reading of each sensor, kept so a new event from one sensor can be paired with the
	 * last event from the other.
	 */
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	/**
	 * Stay false until the first event of each sensor arrives, so no heading is computed from a
	 * buffer that was never filled.
	 */
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;
	/**
	 * 3×3 rotation matrix filled by getRotationMatrix, then read by getOrientation into azimuth,
	 * pitch and roll in radians.
	 */
	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	// Die Stellung bei der der Zeiger stand
	private float mCurrentDegree = 0f;
	// Das Surface, das das Bild der Kamera anzeigt
	private SurfaceView preview = null;
	// Der Schalter zum Aus-/Einschalten der Taschenlampe
	private ImageButton cameraLightButton;
	// der Kompasszeiger
	private ImageView mPointer;
	// Das Bild des Kompasses
	private RelativeLayout contentLayout = null;
	private ImageView compassBack = null;

	private AudioManager audioManager = null;

	// Bildinformation und Behandlung der Signale
	private SurfaceHolder mHolder = null;

	// BatterLevel Methoden
	private TextView batterLevel;
	/**
	 * Registered in batteryLevel and unregistered by itself on its first broadcast; null until the
	 * options menu is first created.
	 */
	private BroadcastReceiver batteryLevelReceiver = null;
	/**
	 * Kept from onCreateOptionsMenu because the battery receiver writes the level and temperature
	 * into its items.
	 */
	private Menu menu = null;
	private BearingToNorthProvider mBearingProvider;

	// Menuausgabe wenn Menu Taste tippt
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks are set from the SLUtil flags each time the menu is shown, so they match
		// the flags even if these changed after the menu was built.
		super.onPrepareOptionsMenu(menu);
		MenuItem sound = menu.findItem(R.id.sound_item);
		sound.setChecked(SLUtil.playSound);
		MenuItem notifications = menu.findItem(R.id.create_notfication_item);
		notifications.setChecked(SLUtil.notifications);
		return true;
	}

	/** Handelt wenn die Menu Taste getippt wurde */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.compass_menu, menu);
		// Stored before batteryLevel registers its receiver, because that receiver reads this menu
		// on its first broadcast.
		this.menu = menu;

		// Set Batterylevel to display
		batteryLevel();

		return true;
	}

	/** Handelt was passiert wenn ein Menu Eintrag geklickt wurde */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Neue Desiger Preferences
		SharedPreferences settings = getSharedPreferences(SLUtil.PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Handle item selection
		switch (item.getItemId()) {
		// Handle button activity
		case R.id.create_notfication_item:
			// Each case flips the shared SLUtil flag, mirrors it on the item and saves it under
			// the same key; turning notifications off also calls SLUtil.removeNotifications,
			// turning them on does nothing more.
			if (SLUtil.notifications) {
				item.setChecked(false);
				SLUtil.notifications = false;
				SLUtil.removeNotifications(this);
			} else {
				item.setChecked(true);
				SLUtil.notifications = true;
			}
			editor.putBoolean("notifications", SLUtil.notifications);
			// Commit the edits!
			editor.commit();
			return true;
		case R.id.sound_item:
			if (SLUtil.playSound) {
				item.setChecked(false);
				SLUtil.playSound = false;
			} else {
				item.setChecked(true);
				SLUtil.playSound = true;
			}
			editor.putBoolean("playSound", SLUtil.playSound);
			// Commit the edits!
			editor.commit();
			return true;
		case R.id.rate_app:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(SLUtil.RATEURL));
			startActivity(browserIntent);
			return true;
		case android.R.id.home:
			finish(); // Close current activity and returns to previous activity
						// in the stack
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.compass);

		// Provider für nordpolangabe bei eingeschaltenen GPS aufstellen
		mBearingProvider = new BearingToNorthProvider(this);
		// The activity receives both bearings and GPS status changes, but the provider itself only
		// runs once realNorth becomes true.
		mBearingProvider.setChangeEventListener(this);
		mBearingProvider.setChangeGPSStatusListener(this);
		Tracker t = ((GoogleAnalyticsApp) this.getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("CompassActivity");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// var zum verwalten der Kamera
		initCamera();

		// Varibale nord und Magnetic nord
		magnetic = (ToggleButton) findViewById(R.id.magnetic);

		// The ToggleButton has already flipped its checked state when onClick runs; with realNorth
		// true this returns to the motion sensors, otherwise isGPSEnabled switches to the provider
		// or shows the dialog that can uncheck it again.
		magnetic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (realNorth) { // only when GPS is enabled. Otherwise toggle
									// doesn't event.
					realNorth = false;
					mBearingProvider.stop();
					mSensorManager.registerListener(CompassActivity.this,
							mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
					mSensorManager.registerListener(CompassActivity.this,
							mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
				} else {
					isGPSEnabled(CompassActivity.this);
				}
			}
		});

		contentLayout = (RelativeLayout) findViewById(R.id.compass_content);
		compassBack = (ImageView) findViewById(R.id.compassBack);
		mPointer = (ImageView) findViewById(R.id.compassFront);
		cameraLightButton = (ImageButton) findViewById(R.id.torchONOFF_compass);

		// Den Text für das Battery Level
		batterLevel = (TextView) findViewById(R.id.status);
		// Shows the last level held in SLUtil until the battery receiver delivers a fresh one;
		// above 65 is full, 16 to 65 medium, 6 to 15 critical, 5 and below empty, so 15 gives the
		// critical image.
		batterLevel.setText(SLUtil.level + "%");
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Set Backgroundimage and Batterylevel on Create
		if (SLUtil.level > 65) {
			batterLevel.setBackgroundResource(R.drawable.battery_full_small);
		} else if (SLUtil.level > 15) {
			batterLevel.setBackgroundResource(R.drawable.battery_medium_small);
		} else if (SLUtil.level > 5) {
			batterLevel.setBackgroundResource(R.drawable.battery_critical_small);
		} else {
			batterLevel.setBackgroundResource(R.drawable.battery_empty_small);
		}

		// Any exception here is only logged with its message, and the layout setup below still
		// runs.
		try {
			// TODO Unterscheidung ob Kamera mit LED Blitz oder nicht!
			// Kamera erhalten und bild aus layout bestimmen
			camera = Camera.open();

			preview = (SurfaceView) findViewById(R.id.preview_compass);
			mHolder = preview.getHolder();
			mHolder.addCallback(this);
			camera.setPreviewDisplay(mHolder);
		} catch (Exception e){
			Log.v("cameraTest", e.getMessage());
		}

		// With the light off the compass images and battery text are white; with it on the plain
		// images and black text are used.
		if (SLUtil.cameraLightOn == false) {
			contentLayout.setBackgroundResource(R.drawable.background_off);
			compassBack.setImageResource(R.drawable.compass_back_white);
			mPointer.setImageResource(R.drawable.compass_front_white);
			cameraLightButton.setImageResource(R.drawable.button_off_small);
			batterLevel.setTextColor(Color.WHITE);
		} else {
			// Hintergrund auf An setzen
			contentLayout.setBackgroundResource(R.drawable.background_on);
			compassBack.setImageResource(R.drawable.compass_back);
			mPointer.setImageResource(R.drawable.compass_front);
			cameraLightButton.setImageResource(R.drawable.button_on_small);
			batterLevel.setTextColor(Color.BLACK);
		}

		cameraLightButton
				.setBackgroundColor(Color.TRANSPARENT);
		cameraLightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// damit wenn taste geklickt wird licht startet
				if (SLUtil.playSound)
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,
							1.0f);

				// The flag and the artwork change first, so SLUtil.changeLight is called with the
				// camera only after SLUtil.cameraLightOn holds the new value.
				if (SLUtil.cameraLightOn == true) {
					SLUtil.cameraLightOn = false;
					// Hintergrund auf AUs setzen
					contentLayout.setBackgroundResource(R.drawable.background_off);
					compassBack.setImageResource(R.drawable.compass_back_white);
					mPointer.setImageResource(R.drawable.compass_front_white);
					cameraLightButton
							.setImageResource(R.drawable.button_off_small);
					batterLevel.setTextColor(Color.WHITE);
				} else {
					SLUtil.cameraLightOn = true;
					// Hintergrund auf An setzen
					contentLayout.setBackgroundResource(R.drawable.background_on);
					compassBack.setImageResource(R.drawable.compass_back);
					mPointer.setImageResource(R.drawable.compass_front);
					cameraLightButton
							.setImageResource(R.drawable.button_on_small);
					batterLevel.setTextColor(Color.BLACK);
				}
				SLUtil.changeLight(CompassActivity.this, camera, true);
			}
		});

		// Compass sensor
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Fetched last in onCreate; both sensors are registered only later, in onResume or on a
		// switch back from realNorth.
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/*Wird aufgerufen wenn die Activity wieder in den Vordergrund kommt*/
	@Override
	protected void onResume() {
		super.onResume();
		//evtl. die Kamera neu initialisieren, falls im Hintergrund ein andere Kamera aufgerufen wuurde
		initCamera();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.compass_content);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner view is shared through SLUtil and inserted behind the other children at index
		// 0; onPause removes it because a view can have only one parent at a time.
		relativeLayout.addView(SLUtil.adView, 0,params);

		// onPause stopped both sources; only the one that realNorth selects starts again, which is
		// also the one that onActivityResult chose just before this.
		if (realNorth) {
			mBearingProvider.start();
		} else {
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, mMagnetometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override	protected void onPause() {
		super.onPause();
		// Switches the light off while the camera is still held, since stopCamera below releases
		// it and sets the field to null.
		if (SLUtil.cameraLightOn) {
			SLUtil.cameraLightOn = false;
			SLUtil.changeLight(this, camera, true);
		}
		stopCamera();
		// Add vor der activity nicht mehr anzeigen
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.compass_content);
		relativeLayout.removeView(SLUtil.adView);

		// Makes the menu rebuild before its next display, so onCreateOptionsMenu runs batteryLevel
		// again and refreshes the readings.
		invalidateOptionsMenu();
		mSensorManager.unregisterListener(this, mAccelerometer);
		mSensorManager.unregisterListener(this, mMagnetometer);
		mBearingProvider.stop();
		// The receiver may be null when no menu was created, or already unregistered after its
		// first broadcast; the resulting exception is only logged.
		try {
			unregisterReceiver(batteryLevelReceiver);
		} catch (Exception e) {
			Log.v("receiver",e.getLocalizedMessage());
		}
	}

	//Wird aufgerufen zum Beenden
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same order as onPause: light off before the camera is released; after a prior onPause
		// both steps find nothing left to do.
		if (SLUtil.cameraLightOn) {
			SLUtil.cameraLightOn = false;
			SLUtil.changeLight(this, camera, true);
		}
		stopCamera();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are told apart by comparing the sensor with the objects fetched in onCreate, and
		// the values are copied into the matching buffer.
		if (event.sensor == mAccelerometer) {
			System.arraycopy(event.values, 0, mLastAccelerometer, 0,
					event.values.length);
			mLastAccelerometerSet = true;
		} else if (event.sensor == mMagnetometer) {
			System.arraycopy(event.values, 0, mLastMagnetometer, 0,
					event.values.length);
			mLastMagnetometerSet = true;
		}
		// Once both buffers hold a reading, every later event from either sensor recomputes the
		// heading.
		if (mLastAccelerometerSet && mLastMagnetometerSet) {
			SensorManager.getRotationMatrix(mR, null, mLastAccelerometer,
					mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			float azimuthInRadians = mOrientation[0];
			// getOrientation gives azimuth in -π..π; adding 360 and taking the remainder maps it
			// to 0..360, e.g. -90° gives 270° and 30° stays 30°.
			float azimuthInDegress = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;

			// Create a rotation animation (reverse turn degree degrees)
			RotateAnimation ra = new RotateAnimation(mCurrentDegree,
					-azimuthInDegress, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// how long the animation will take place
			ra.setDuration(250);

			// set the animation after the end of the reservation status
			ra.setFillAfter(true);

			// Start the animation
			mPointer.startAnimation(ra);
			// The needle turns by the negative heading, so it points north as the device turns;
			// storing the end angle lets the next animation from either source start where this
			// one stopped.
			mCurrentDegree = -azimuthInDegress;

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/* Methode welche Batterylevel und Temperatur auswertet */
	private void batteryLevel() {
		// Drops a receiver left from an earlier call before creating a new one; if it had already
		// unregistered itself, the exception is only logged.
		try {
			if (batteryLevelReceiver != null) {
				unregisterReceiver(batteryLevelReceiver);
			}

		} catch (Exception e) {
			Log.v("receiver",e.getLocalizedMessage());
		}
		// Receiver
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Unregistering on first delivery makes each batteryLevel call a single
					// reading; ACTION_BATTERY_CHANGED is sticky, so that reading arrives right
					// after registration.
					context.unregisterReceiver(batteryLevelReceiver);
				} catch (Exception e) {
					Log.v("receiver",e.getLocalizedMessage());
				}
				SLUtil.temperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);
				int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Multiplying by 100 before dividing keeps integer precision, e.g. level 45 of
				// scale 50 gives 4500 / 50 = 90%; a missing extra (-1) or a zero scale keeps the
				// previous level.
				if (rawlevel >= 0 && scale > 0) {
					SLUtil.level = (rawlevel * 100) / scale;
				}
				batterLevel.setText(SLUtil.level + "%");
				// Set Background
				if (SLUtil.level > 65) {
					batterLevel.setBackgroundResource(R.drawable.battery_full_small);
				} else if (SLUtil.level > 15) {
					batterLevel.setBackgroundResource(R.drawable.battery_medium_small);
				} else if (SLUtil.level > 5) {
					batterLevel.setBackgroundResource(R.drawable.battery_critical_small);
				} else {
					batterLevel.setBackgroundResource(R.drawable.battery_empty_small);
				}
				// Muss überarbeitet werden
				MenuItem battery_status_Item = menu
						.findItem(R.id.battery_status);
				MenuItem battery_temperature_Item = menu
						.findItem(R.id.battery_temperature);
				battery_status_Item.setTitle(new StringBuilder(
						getString(R.string.battery_status)).append(" ")
						.append(SLUtil.level).append("%").toString());
				// The temperature arrives in tenths of a degree and integer division drops the
				// fraction, e.g. 312 shows as 31°C.
				battery_temperature_Item.setTitle(new StringBuilder(
						getString(R.string.temperature)).append(" ")
						.append(SLUtil.temperature / 10)
						.append("°C").toString());
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs once the preview surface exists; the preview is stopped and reattached to the new
		// holder, and with no camera open the call throws and is only logged.
		try {
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.v("cameraTest", "Compass surfaceCreated " + e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
	}

	/**
	 * Method initCamera opens the camera or reconnects with it.
	 */
	private void initCamera() {
		try {
			// After stopCamera the field is null, so a resume opens the camera afresh; reconnect
			// applies only while the same instance is still held.
			if (camera == null) {
				camera = Camera.open();
			} else {
				camera.reconnect();
			}

			preview = (SurfaceView) findViewById(R.id.preview_compass);
			mHolder = preview.getHolder();
			mHolder.addCallback(this);
			camera.setPreviewDisplay(mHolder);
			// A surface that outlived a pause reports no new surfaceCreated, so the preview of the
			// camera opened again on resume is started here.
			camera.startPreview();

		} catch (Exception e) {
			Log.v("cameraTest", "CompassActivity initCamera() " + e.getMessage());
		}
	}

	/**
	 * Method to release the camera as of other apps can use the hardware.
	 */
	public void stopCamera() {
		// Nulling the field makes repeated calls, such as onPause followed by onDestroy, do
		// nothing, and makes the next initCamera open a new camera.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBearingChanged(double bearing) {
		// only used with realNorth
		RotateAnimation ra = new RotateAnimation(mCurrentDegree,
				(float) -bearing, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// Same 250 ms animation as the sensor path, held at its end angle by setFillAfter.
		ra.setDuration(250);
		ra.setFillAfter(true);

		mPointer.startAnimation(ra);
		// Shares mCurrentDegree with onSensorChanged, so after a switch of source the needle
		// starts from its last angle; e.g. a bearing of 90 leaves it at -90.
		mCurrentDegree = (float) -bearing;
	}

	public void isGPSEnabled(Context mContext) {
		LocationManager locationManager = (LocationManager) getSystemService(
				LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS on, the motion sensors are unregistered before the provider starts, so the
		// needle has one source; with GPS off realNorth stays false and the dialog decides.
		if (isGPSEnabled) {
			realNorth = true;
			mSensorManager.unregisterListener(this, mAccelerometer);
			mSensorManager.unregisterListener(this, mMagnetometer);
			mBearingProvider.start();
		} else {
			showGPSDisabledAlertToUser();
		}
	}

	private void showGPSDisabledAlertToUser() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		// Not cancelable, so the user must pick a button; the positive one opens the location
		// settings, and the return is handled in onActivityResult.
		alertDialogBuilder
				.setMessage(getString(R.string.GPSDisabled))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.goToSettings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent callGPSSettingIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(callGPSSettingIntent,
										REQUEST_CODE);
							}
						});
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Restores the motion sensors and unchecks the toggle, which had already
						// switched on when it was clicked.
						realNorth = false;
						mBearingProvider.stop();
						mSensorManager.registerListener(CompassActivity.this,
								mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
						mSensorManager.registerListener(CompassActivity.this,
								mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
						magnetic.setChecked(false);
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen returns RESULT_CANCELED when the user goes back. GPS is then checked
		// again to choose the needle source.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Same switch as isGPSEnabled, but when GPS is still off the toggle is unchecked
			// instead of showing the dialog again; onResume then starts the same source once more.
			if (isGPSEnabled) {
				realNorth = true;
				mSensorManager.unregisterListener(this, mAccelerometer);
				mSensorManager.unregisterListener(this, mMagnetometer);
				mBearingProvider.start();
			} else {
				realNorth = false;
				mBearingProvider.stop();
				mSensorManager.registerListener(CompassActivity.this,
						mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(CompassActivity.this,
						mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
				magnetic.setChecked(false);
			}
		}
	}

	@Override
	public void onGPSStatusChanged(boolean isActive) {
		// gps has been turned off by user
		if (!isActive) {
			// Only the loss of GPS is handled here; when it returns, the toggle stays off until
			// the user selects it again.
			realNorth = false;
			mBearingProvider.stop();
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, mMagnetometer,
					SensorManager.SENSOR_DELAY_GAME);
			magnetic.setChecked(false);
		}
	}
}
