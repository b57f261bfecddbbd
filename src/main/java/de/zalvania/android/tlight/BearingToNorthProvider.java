/*
 * Reports the phone's bearing to true north, in degrees from 0 up to 360, to one listener, and
 * tells a second listener when the GPS provider is switched off or on. start seeds the magnetic
 * declination from a known location. It then registers for accelerometer and magnetometer events
 * at game rate and asks for GPS fixes every 1000 ms. Each sensor event stores that sensor's three
 * readings. Once both sensors have reported, the rotation matrix gives the magnetic azimuth, and
 * the declination at the latest fix, if there is one, turns it into a true bearing. start and stop
 * do nothing when the provider is already in that state.
 */
package de.zalvania.android.tlight;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.zalvania.android.tlight.util.SLUtil;

/**
 * Bearing to true north: the magnetic azimuth from accelerometer and magnetometer, corrected by
 * the magnetic declination at the latest GPS fix. Also tells when GPS is switched off or on.
 */
public class BearingToNorthProvider implements SensorEventListener, LocationListener {

	/**
	 * Receives each bearing, measured clockwise from true north once a fix is known and from
	 * magnetic north before that.
	 */
	public interface ChangeEventListener {
		void onBearingChanged(double bearing);
	}

	public interface ChangeGPSStatusListener {
		void onGPSStatusChanged(boolean isActive);
	}

	private final SensorManager mSensorManager;
	private final LocationManager mLocationManager;
	private final Sensor mAccelerometer;
	private final Sensor mMagnetometer;
	private final Context mContext;
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	/**
	 * Both flags must be true before any bearing is computed, so a lone accelerometer event never
	 * produces one.
	 */
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;
	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	/**
	 * Stays null until the first location arrives, and while it is null bearings stay magnetic;
	 * stop does not clear it.
	 */
	private GeomagneticField mGeomagneticField = null;
	private boolean started = false;
	private ChangeEventListener mChangeEventListener;
	private ChangeGPSStatusListener mChangeGPSStatusListener;

	public BearingToNorthProvider(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void setChangeEventListener(ChangeEventListener listener) {
		mChangeEventListener = listener;
	}

	public void setChangeGPSStatusListener(ChangeGPSStatusListener listener) {
		mChangeGPSStatusListener = listener;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		// Cleared on each start, so readings left over from an earlier run are not paired with new
		// ones.
		mLastAccelerometerSet = false;
		mLastMagnetometerSet = false;
		// Seeds the declination from the location that SLUtil.getLocation gives, so the first
		// bearings can already be true ones before a new fix comes in.
		Location location = SLUtil.getLocation(mContext);
		if (location != null) {
			onLocationChanged(location);
		}
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		mSensorManager.unregisterListener(this);
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == mAccelerometer) {
			System.arraycopy(event.values, 0, mLastAccelerometer, 0, 3);
			mLastAccelerometerSet = true;
		} else if (event.sensor == mMagnetometer) {
			System.arraycopy(event.values, 0, mLastMagnetometer, 0, 3);
			mLastMagnetometerSet = true;
		}
		// getRotationMatrix returns false when the two vectors give no usable matrix, and then
		// nothing is reported for this event.
		if (mLastAccelerometerSet && mLastMagnetometerSet
				&& SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer)) {
			SensorManager.getOrientation(mR, mOrientation);
			// The azimuth is in radians from -pi to pi, so the bearing starts between -180 and 180
			// degrees.
			double bearing = Math.toDegrees(mOrientation[0]);
			if (mGeomagneticField != null) {
				bearing += mGeomagneticField.getDeclination();
			}
			if (mChangeEventListener != null) {
				// Adding 360 before the remainder keeps the result non-negative: an azimuth of -90
				// with a declination of 15 gives -75, which is reported as 285.
				mChangeEventListener.onBearingChanged((bearing + 360) % 360);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// The field is built from the fix's own time, because declination depends on both the
		// place and the time.
		mGeomagneticField = new GeomagneticField((float) location.getLatitude(),
				(float) location.getLongitude(), (float) location.getAltitude(),
				location.getTime());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsStatusChanged(provider, true);
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsStatusChanged(provider, false);
	}

	private void gpsStatusChanged(String provider, boolean isActive) {
		// Only the GPS provider counts here; changes to any other provider are ignored.
		if (LocationManager.GPS_PROVIDER.equals(provider) && mChangeGPSStatusListener != null) {
			mChangeGPSStatusListener.onGPSStatusChanged(isActive);
		}
	}
}
