/*
 * Shows a live camera preview with a torch toggle, button and pinch zoom, tap-to-focus, still
 * capture to external storage and an animated enlargement of the last shot, plus battery level in
 * a status view and the options menu. onCreate opens the camera through initCamera, sets preview
 * parameters and wires the buttons, and the SurfaceHolder callbacks bind the preview to the
 * surface and set up the zoom controls. The camera's lifetime follows the activity: onResume
 * reopens or reconnects it, while onPause and onDestroy switch the light off through
 * SLUtil.changeLight and release it with stopCamera. Static state in SLUtil (playSound,
 * cameraLightOn, level, temperature, adView) is read and written here. Starting a capture clears
 * manuelFocus until onPictureTaken restarts the preview, so touch focus is skipped while a picture
 * is pending.
 */
package de.zalvania.android.tlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zalvania.android.tlight.util.SLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SearchActivity extends SL implements SurfaceHolder.Callback,
		AutoFocusCallback, ShutterCallback, PictureCallback {

	/**
	 * True while lifting a finger may start auto focus; the capture button clears it and the
	 * finally block of onPictureTaken sets it again.
	 */
	private boolean manuelFocus = true;
	/**
	 * Path of the last saved JPEG, read by zoomImageFromThumb; stays null until a capture has been
	 * written.
	 */
	private String lastPicture = null;
	/**
	 * The camera while held, or null; initCamera opens it and stopCamera sets it back to null
	 * after release.
	 */
	private Camera camera = null;
	PictureCallback jpegCallback = null;
	ShutterCallback shutterCallback = null;
	/**
	 * Kept from onCreateOptionsMenu so the battery receiver can retitle the status items.
	 */
	private Menu menu = null;
	/**
	 * Receiver registered by the latest batteryLevel call; a new call unregisters the previous one
	 * before replacing it.
	 */
	private BroadcastReceiver batteryLevelReceiver = null;
	private SurfaceView preview = null;
	private SurfaceHolder mHolder = null;
	private ImageButton cameraLightButton = null;
	private ImageButton takePicture = null;
	private ImageButton thumbnail = null;
	private AudioManager audioManager = null;
	private TextView batterLevel = null;
	/**
	 * Zoom step shared by the zoom buttons and pinch zoom; both keep it between 0 and the camera's
	 * maximum.
	 */
	public int currentZoomLevel = 0;
	public int maxZoomLevel = 0;
	/**
	 * Finger spacing at the last pointer-down or pinch move, compared with the new spacing in
	 * handleZoom.
	 */
	private float mDist = 0;
	private RotateAnimation anim = null;

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The check mark is refreshed from SLUtil.playSound each time the menu is prepared, so it
		// follows the flag whatever changed it.
		menu.findItem(R.id.sound_item).setChecked(SLUtil.playSound);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		this.menu = menu;

		// Called only once the menu exists, because the receiver's onReceive calls menu.findItem.
		batteryLevel();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		case R.id.sound_item: {
			// The flag and check mark flip together, then the flag is saved as "playSound" in the
			// private preferences named by SLUtil.PREFS_NAME; commit writes synchronously.
			if (SLUtil.playSound) {
				item.setChecked(false);
				SLUtil.playSound = false;

			} else {
				item.setChecked(true);
				SLUtil.playSound = true;
			}

			final SharedPreferences settings = getSharedPreferences(
					SLUtil.PREFS_NAME, Context.MODE_PRIVATE);
			final Editor editor = settings.edit();
			editor.putBoolean("playSound", SLUtil.playSound);
			editor.commit();
			break;
		}
		case R.id.rate_app: {
			// Opens SLUtil.RATEURL in whichever app handles ACTION_VIEW for it.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(SLUtil.RATEURL));
			startActivity(browserIntent);
			break;
		}
		default: {
			// Any id not handled above goes to the superclass, whose answer is returned.
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		}
		return returnValue;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.search);

		// Rotation from 0 to 350 degrees about the point (15, 15), linear, repeating without end,
		// 700 ms per turn.
		anim = new RotateAnimation(0f, 350f, 15f, 15f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);

		// One screen-view hit is sent per creation of this activity.
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("SearchActivity");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// A failure inside initCamera is only logged and leaves camera null, which the check below
		// turns into a toast and finish.
		initCamera();
		// Without a camera, for example while another app holds it, this screen cannot work: it
		// says so, as the torch screen does, and closes.
		if (camera == null) {
			Toast.makeText(this, getString(R.string.harwareError) + " CAMERA",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The preview asks for 20 frames a second and auto focus. A camera that lacks either
		// refuses the whole set and keeps its own settings.
		final Camera.Parameters param = camera.getParameters();
		param.setPreviewFrameRate(20);
		param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		try {
			camera.setParameters(param);
		} catch (final RuntimeException e) {
			Log.v("cameraTest", "SearchActivity setParameters " + e.getMessage());
		}
		camera.startPreview();

		batterLevel = (TextView) findViewById(R.id.status);
		// Shows the last known level from SLUtil until the battery receiver delivers a fresh one.
		batterLevel.setText(String.valueOf(SLUtil.level) + "%");

		audioManager = (AudioManager) getSystemService(SearchActivity.AUDIO_SERVICE);
		cameraLightButton = (ImageButton) findViewById(R.id.torchONOFF);
		cameraLightButton.playSoundEffect(SoundEffectConstants.CLICK);
		cameraLightButton.setBackgroundColor(Color.TRANSPARENT);

		cameraLightButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The click sound plays only when sound is on; the flag and button image flip
				// together, then SLUtil.changeLight applies the new flag to this camera.
				if (SLUtil.playSound) {
					audioManager.playSoundEffect(SoundEffectConstants.CLICK,
							1.0f);
				}
				if (SLUtil.cameraLightOn) {
					SLUtil.cameraLightOn = false;
					cameraLightButton.setImageResource(R.drawable.button_off_small);
				} else {
					SLUtil.cameraLightOn = true;
					cameraLightButton.setImageResource(R.drawable.button_on_small);
				}
				SLUtil.changeLight(SearchActivity.this, camera, true);
			}
		});

		takePicture = (ImageButton) findViewById(R.id.takePicture);
		takePicture.setBackgroundColor(Color.TRANSPARENT);
		takePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Touch focus is paused until the picture arrives; this activity serves as both
				// the shutter and the JPEG callback, with no raw callback.
				manuelFocus = false;
				camera.takePicture(SearchActivity.this, null,
						SearchActivity.this);
			}
		});

		thumbnail = (ImageButton) findViewById(R.id.thumbnail);
		thumbnail.setBackgroundColor(Color.TRANSPARENT);
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				zoomImageFromThumb(thumbnail);
			}
		});

		// System short animation time, used for both the zoom-in and zoom-out of the thumbnail.
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	/**
	 * Registers a one-shot receiver for ACTION_BATTERY_CHANGED; since that broadcast is sticky,
	 * the current battery state is delivered right after registering. Failures to unregister, such
	 * as an already unregistered receiver, are only logged.
	 */
	private void batteryLevel() {
		try {
			if (batteryLevelReceiver != null) {
				unregisterReceiver(batteryLevelReceiver);
			}
		} catch (final Exception e) {
			Log.v("receiver", e.getLocalizedMessage());
		}

		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				try {
					// The receiver unregisters itself on its first delivery, so each batteryLevel
					// call yields a single update.
					context.unregisterReceiver(batteryLevelReceiver);
				} catch (final Exception e) {
					Log.v("receiver", e.getLocalizedMessage());
				}

				// EXTRA_TEMPERATURE is in tenths of a degree Celsius; the integer division by ten
				// below drops the fraction, so 287 shows as 28°C.
				SLUtil.temperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);

				final int rawlevel = intent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, -1);
				final int scale = intent.getIntExtra(
						BatteryManager.EXTRA_SCALE, -1);
				// Level is a percentage of scale, e.g. raw 45 with scale 50 gives 90; a missing
				// extra (-1) or a zero scale keeps the previous level.
				if ((rawlevel >= 0) && (scale > 0)) {
					SLUtil.level = (rawlevel * 100) / scale;
				}

				batterLevel.setText(String.valueOf(SLUtil.level) + "%");

				// Bands: above 65 full, 16 to 65 medium, 6 to 15 critical, 5 and below empty.
				if (SLUtil.level > 65) {
					batterLevel.setBackgroundResource(R.drawable.battery_full_small);
				} else if (SLUtil.level > 15) {
					batterLevel.setBackgroundResource(R.drawable.battery_medium_small);
				} else if (SLUtil.level > 5) {
					batterLevel.setBackgroundResource(R.drawable.battery_critical_small);
				} else {
					batterLevel.setBackgroundResource(R.drawable.battery_empty_small);
				}

				final MenuItem battery_status_Item = menu
						.findItem(R.id.battery_status);
				final MenuItem battery_temperature_Item = menu
						.findItem(R.id.battery_temperature);

				battery_status_Item.setTitle(getString(R.string.battery_status)
						+ " " + SLUtil.level + "%");
				battery_temperature_Item
						.setTitle(getString(R.string.temperature) + " "
								+ SLUtil.temperature / 10 + "°C");
			}
		};

		final IntentFilter batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {

		// Restarts the preview on the changed surface; if the camera supports zoom, the buttons
		// step currentZoomLevel within 0 to getMaxZoom and one auto focus starts, otherwise the
		// controls are hidden.
		final ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);

		try {
			camera.stopPreview();
		} catch (final Exception e) {
			// Ignore: tried to stop a non-existent preview
		}

		try {
			camera.setPreviewDisplay(mHolder);
			camera.startPreview();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (camera.getParameters().isZoomSupported()) {
			// Both zoom listeners share this one Parameters object; when the light flag is on,
			// each click sets torch flash mode in it before applying the new zoom.
			final Camera.Parameters parameters = camera.getParameters();

			maxZoomLevel = parameters.getMaxZoom();

			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(true);

			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (currentZoomLevel < maxZoomLevel) {
						currentZoomLevel++;
						if (SLUtil.cameraLightOn)
							parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						parameters.setZoom(currentZoomLevel);
						camera.setParameters(parameters);
					}
				}
			});

			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (currentZoomLevel > 0) {
						currentZoomLevel--;
						if (SLUtil.cameraLightOn)
							parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						parameters.setZoom(currentZoomLevel);
						camera.setParameters(parameters);
					}
				}
			});

			handleFocus(parameters);

		} else {
			zoomControls.setVisibility(View.GONE);
		}

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Stops any running preview, binds the camera to the new holder and restarts it; errors
		// are only logged.
		try {
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (final Exception e) {
			Log.v("cameraTest", "Search surfaceCreated "
					+ e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// empty. Take care of releasing the Camera preview in your activity.
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// With two or more pointers, a pointer-down records the spacing and each move zooms by one
		// step after cancelling focus; with one pointer, lifting it starts auto focus unless a
		// capture is pending. The event is always consumed.
		final Camera.Parameters params = camera.getParameters();
		final int action = event.getActionMasked();

		if (event.getPointerCount() > 1) {
			// handle multi-touch events
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				mDist = getFingerSpacing(event);
			} else if (action == MotionEvent.ACTION_MOVE
					&& params.isZoomSupported()) {
				camera.cancelAutoFocus();
				handleZoom(event, params);
			}
		} else {
			// handle single touch events
			if (action == MotionEvent.ACTION_UP && manuelFocus) {
				handleFocus(params);
			}
		}
		return true;
	}

	private void handleZoom(final MotionEvent event,
			final Camera.Parameters params) {
		// The level is re-read from the camera and moves at most one step per move event, whatever
		// the distance: spacing 200 then 230 adds one step unless already at maxZoom. Equal
		// spacing leaves the level as it is, yet the parameters are still applied.
		final int maxZoom = params.getMaxZoom();
		currentZoomLevel = params.getZoom();
		final float newDist = getFingerSpacing(event);
		if (newDist > mDist) {
			// zoom in
			if (currentZoomLevel < maxZoom) {
				currentZoomLevel++;
			}
		} else if (newDist < mDist) {
			// zoom out
			if (currentZoomLevel > 0) {
				currentZoomLevel--;
			}
		}
		// Stored so the next move is compared with this spacing rather than the pointer-down one.
		mDist = newDist;
		params.setZoom(currentZoomLevel);
		camera.setParameters(params);
	}

	public void handleFocus(final Camera.Parameters params) {
		// Auto focus starts only when FOCUS_MODE_AUTO is listed; its result goes to onAutoFocus.
		final List<String> supportedFocusModes = params.getSupportedFocusModes();
		if (supportedFocusModes != null
				&& supportedFocusModes
						.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			camera.autoFocus(this);
		}
	}

	/**
	 * Determine the space between the first two fingers
	 */
	@SuppressLint("FloatMath")
	private float getFingerSpacing(final MotionEvent event) {
		// Euclidean distance between pointers 0 and 1, e.g. (100, 100) and (130, 140) give 50;
		// onTouchEvent calls it only with two or more pointers.
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opens the camera released in onPause, or reconnects one still held.
		initCamera();

		final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.search_content);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The shared SLUtil.adView is added at full width; onPause removes it again, balancing
		// this add.
		relativeLayout.addView(SLUtil.adView, params);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The light flag is cleared and applied before the camera is released, so the torch is
		// switched off while the camera is still held.
		SLUtil.cameraLightOn = false;
		SLUtil.changeLight(this, camera, true);
		stopCamera();

		final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.search_content);
		relativeLayout.removeView(SLUtil.adView);
		// Asks for the menu to be rebuilt; a rebuild runs onCreateOptionsMenu again, which calls
		// batteryLevel.
		invalidateOptionsMenu();

		try {
			// Usually logs, because the receiver unregisters itself after its first delivery.
			SearchActivity.this.unregisterReceiver(batteryLevelReceiver);
		} catch (final Exception e) {
			Log.v("receiver", e.getLocalizedMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SLUtil.cameraLightOn = false;
		// After onPause the camera is already null, so stopCamera here does nothing.
		SLUtil.changeLight(this, camera, true);
		stopCamera();
	}

	private void initCamera() {
		try {
			if (camera == null) {
				// Camera.open takes the first back-facing camera; a held camera is reconnected
				// instead of opened twice.
				camera = Camera.open();
			} else {
				camera.reconnect();
			}
			preview = (SurfaceView) findViewById(R.id.preview_search);
			mHolder = preview.getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			camera.setPreviewDisplay(mHolder);
			// A surface that outlived a pause reports no new surfaceCreated or surfaceChanged, so
			// the preview of the camera opened again on resume is started here.
			camera.startPreview();
		} catch (final Exception e) {
			Log.v("cameraTest", "SearchActivity initCamera() " + e.getMessage());
		}
	}

	public void stopCamera() {
		// Setting the field to null lets initCamera open a new camera and makes repeated calls do
		// nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onAutoFocus(final boolean success, final Camera camera) {
	}

	@Override
	public void onPictureTaken(final byte[] data, final Camera camera) {
		try {
			final File myFile = new File(
					Environment.getExternalStorageDirectory(),
					System.currentTimeMillis() + ".jpg");
			// The file name is the capture time in milliseconds. The stream is closed whether or
			// not the write succeeds.
			try (final FileOutputStream outStream = new FileOutputStream(myFile)) {
				outStream.write(data);
				outStream.flush();
			}
			lastPicture = myFile.getPath();
			galleryAddPic(lastPicture);

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			// The decoded bitmap keeps the picture's full resolution and is set straight on the
			// thumbnail button.
			final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
					data.length, options);
			new Canvas(bmp);
			thumbnail.setImageBitmap(bmp);
			Log.d("Log", "onPictureTaken - wrote bytes: " + data.length);

		} catch (final Exception e) {
			Log.v("takePicture", e.getMessage());
			// A picture that could not be saved is not reported as saved.
			return;
		} finally {
			camera.startPreview();
			manuelFocus = true;
		}
		Toast.makeText(getApplicationContext(), getString(R.string.pictureTaken),
				Toast.LENGTH_SHORT).show();
	}

	private void galleryAddPic(final String currentPhotoPath) {
		// Sends a media scan request with the file URI so gallery apps index the new picture.
		final Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		final File f = new File(currentPhotoPath);
		final Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onShutter() {
	}

	// End of image taking

	private Animator mCurrentAnimator;
	private int mShortAnimationDuration;

	/**
	 * Decodes the last picture into the expanded view and animates it from the thumbnail's bounds
	 * to the content area; both rectangles are first made relative to the content view's global
	 * offset.
	 */
	private void zoomImageFromThumb(final View thumbView) {
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}

		final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		final Bitmap bitmap = BitmapFactory.decodeFile(lastPicture, options);
		expandedImageView.setImageBitmap(bitmap);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		thumbView.getGlobalVisibleRect(startBounds);
		findViewById(R.id.search_content).getGlobalVisibleRect(finalBounds,
				globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		float startScale;
		// Start bounds are widened to the final aspect ratio. For final 1080x1920 and thumbnail
		// 200x200, 0.5625 is not above 1.0, so startScale = 200/1080 ≈ 0.185, startHeight ≈ 355.6
		// and deltaHeight ≈ 77.8; the Rect's int fields truncate it, moving top and bottom out by
		// 77.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			// Extend start bounds horizontally
			startScale = (float) startBounds.height() / finalBounds.height();
			final float startWidth = startScale * finalBounds.width();
			final float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			// Extend start bounds vertically
			startScale = (float) startBounds.width() / finalBounds.width();
			final float startHeight = startScale * finalBounds.height();
			final float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// The thumbnail is hidden while the enlarged copy covers it; with the pivot at the
		// top-left corner, scaling from startScale to 1 keeps that corner on the animated X and Y.
		thumbView.setAlpha(0f);
		expandedImageView.setVisibility(View.VISIBLE);

		expandedImageView.setPivotX(0f);
		expandedImageView.setPivotY(0f);

		final AnimatorSet set = new AnimatorSet();
		set.play(
				ObjectAnimator.ofFloat(expandedImageView, View.X,
						startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
						startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X,
						startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y,
						startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			// Zoom-in end or cancel only drops the reference; the enlarged view stays shown.
			@Override
			public void onAnimationEnd(final Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		mCurrentAnimator = set;

		final float startScaleFinal = startScale;
		// A tap on the enlarged image animates it back to the start bounds and scale; both end and
		// cancel restore the thumbnail and hide the enlarged view, so an interrupted close leaves
		// the same state as a finished one.
		expandedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}

				// Animate the four positioning/sizing properties in parallel,
				// back to their
				// original values.
				final AnimatorSet set = new AnimatorSet();
				set.play(
						ObjectAnimator.ofFloat(expandedImageView, View.X,
								startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageView,
								View.Y, startBounds.top))
						.with(ObjectAnimator.ofFloat(expandedImageView,
								View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator.ofFloat(expandedImageView,
								View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(final Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});
	}

}
