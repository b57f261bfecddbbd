/*
 * Drives the camera light as a Morse signal in three ways: held while the key button is pressed,
 * as an "SOS" run, or as a run of typed text. Text is checked against the MorseCode map and turned
 * into a dot/dash string shown in the result field. A MorseDevice worker thread switches the light
 * through SLUtil.cameraLightOn and SLUtil.changeLight and times each element with sleeps. While it
 * runs, it posts highlighting runnables to the UI thread. The camera is opened in
 * onCreate/onResume and released in onPause/onDestroy, and a battery receiver started from
 * onCreateOptionsMenu fills in the battery views.
 */
package de.zalvania.android.tlight;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zalvania.android.tlight.util.SLUtil;
import de.zalvania.android.tlight.util.SLUtil.MorseCode;

import java.util.Locale;
import java.util.Map;

public class MorseActivity extends SL implements SurfaceHolder.Callback {
	private Camera camera = null;
	private RelativeLayout morse_content = null;
	private ImageButton morseButton = null;
	private ImageButton sosButton = null;
	private AudioManager audioManager = null;
	private EditText morseText = null;
	private EditText result = null;
	private ImageButton send = null;
	private ImageButton translate = null;
	private ImageButton cancel = null;
	/**
	 * Character-to-code table used by the translate path; MorseDevice holds its own reference from
	 * the same getMap call.
	 */
	private Map<Character, MorseCode[]> map = null;
	/**
	 * The worker of the current or last run. A new run starts only when this one has ended, so
	 * cancel and back always reach the worker that is sending.
	 */
	private MorseDevice morseThread = null;
	/**
	 * Looping tone, started and paused per element so it sounds exactly while the light is on.
	 */
	private MediaPlayer mpMorse = null;
	private SurfaceView preview = null;
	private SurfaceHolder mHolder = null;
	private TextView batterLevel;
	private BroadcastReceiver batteryLevelReceiver = null;
	private Menu menu = null;

	/**
	 * Reloads playSound from preferences, default true, each time the menu is shown so the
	 * checkmark matches the stored value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		SharedPreferences settings = getSharedPreferences(SLUtil.PREFS_NAME, Context.MODE_PRIVATE);
		SLUtil.playSound = settings.getBoolean("playSound", true);
		menu.findItem(R.id.sound_item).setChecked(SLUtil.playSound);

		return true;
	}

	/**
	 * Stores the menu before calling batteryLevel, because the receiver writes battery text into
	 * menu items and needs this field set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.morse_menu, menu);
		this.menu = menu;
		batteryLevel();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Flips the shared playSound flag and its checkmark together, then saves it with commit so
		// onPrepareOptionsMenu reads the new value back.
		case R.id.sound_item:
			if (SLUtil.playSound) {
				item.setChecked(false);
				SLUtil.playSound = false;
			} else {
				item.setChecked(true);
				SLUtil.playSound = true;
			}
			SharedPreferences settings = getSharedPreferences(SLUtil.PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("playSound", SLUtil.playSound);
			editor.commit();
			break;
		case R.id.rate_app:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(SLUtil.RATEURL));
			startActivity(browserIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.morse);
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("MorseActivity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		initCamera();

		morse_content = (RelativeLayout) findViewById(R.id.morse_content);
		morse_content.setBackgroundResource(R.drawable.background_off);

		morseButton = (ImageButton) findViewById(R.id.morseButton);
		morseButton.setBackgroundColor(Color.TRANSPARENT);

		sosButton = (ImageButton) findViewById(R.id.sosMorseButton);
		sosButton.setBackgroundColor(Color.TRANSPARENT);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		morseText = (EditText) findViewById(R.id.morseText);
		morseText.setBackgroundColor(Color.WHITE);
		morseText.setTextColor(Color.BLACK);

		result = (EditText) findViewById(R.id.result);
		result.setBackgroundColor(Color.GRAY);
		result.setTextColor(Color.BLACK);

		send = (ImageButton) findViewById(R.id.button_send);
		send.setBackgroundColor(Color.TRANSPARENT);

		translate = (ImageButton) findViewById(R.id.button_translate);
		translate.setBackgroundColor(Color.TRANSPARENT);

		cancel = (ImageButton) findViewById(R.id.button_cancel);
		cancel.setBackgroundColor(Color.TRANSPARENT);

		// Looping is set so a long key press keeps sounding; pause rather than stop keeps the
		// player ready for the next start.
		mpMorse = MediaPlayer.create(this, R.raw.morse);
		mpMorse.setLooping(true);

		map = MorseCode.getMap();

		morseButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN and UP (or a cancelled touch) change the light; MOVE and other actions
				// fall through unchanged. Returning true consumes the stream so the matching UP
				// reaches this listener.
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					SLUtil.cameraLightOn = true;
					SLUtil.changeLight(MorseActivity.this, camera);
					morseButton.setImageResource(R.drawable.morse_icon_on);
					if (SLUtil.playSound) {
						mpMorse.start();
					}
				} else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					SLUtil.cameraLightOn = false;
					SLUtil.changeLight(MorseActivity.this, camera);
					morseButton.setImageResource(R.drawable.morse_icon_off);
					if (SLUtil.playSound) {
						mpMorse.pause();
					}
				}
				v.performClick();
				return true;
			}
		});

		sosButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new thread per click; while a run is in progress the click is ignored, so two
				// workers never switch the light at once.
				if (morseThread != null && morseThread.isAlive()) {
					return;
				}
				morseThread = new MorseDevice();
				morseThread.setMessage("SOS");
				// With the ticker off the run neither fills nor highlights the text fields, so
				// "SOS" is never shown as typed text.
				morseThread.setWithTicker(false);
				morseThread.start();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SLUtil.playSound) {
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,
							1.0F);
				}
				if (morseThread != null) {
					morseThread.stopMorse();
				}
			}
		});

		translate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SLUtil.playSound) {
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,
							1.0F);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(morseText.getWindowToken(), 0);
				// Trimmed so leading or trailing blanks add no spaces to the translation.
				setResultText(morseText.getText().toString().trim());
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SLUtil.playSound) {
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,
							1.0F);
				}
				// As with SOS, a click while a run is in progress is ignored. The message keeps
				// its blanks, so the positions that the run highlights match the typed text and
				// its translation; each blank is sent as a word pause.
				if (morseThread != null && morseThread.isAlive()) {
					return;
				}
				if (morseText.getText().toString().length() > 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(morseText.getWindowToken(), 0);
					if (morseText.getText().toString().length() > 0) {
						morseThread = new MorseDevice();
						morseThread.setMessage(morseText.getText().toString());
						morseThread.start();
					}
				}
			}
		});

		batterLevel = (TextView) findViewById(R.id.status);
		batterLevel.setText(SLUtil.level + "%");
		batterLevel.setTextColor(Color.WHITE);

		// Picks the small battery icon from the last stored level: above 65 full, above 15 medium,
		// above 5 critical, otherwise empty; for example 20 gives medium.
		if (SLUtil.level > 65) {
			batterLevel.setBackgroundResource(R.drawable.battery_full_small);
		} else if (SLUtil.level > 15) {
			batterLevel.setBackgroundResource(R.drawable.battery_medium_small);
		} else if (SLUtil.level > 5) {
			batterLevel.setBackgroundResource(R.drawable.battery_critical_small);
		} else {
			batterLevel.setBackgroundResource(R.drawable.battery_empty_small);
		}
	}

	/**
	 * Same translation as setResultText, wrapped in a Runnable so the worker thread can post it;
	 * the result view is only touched on the UI thread.
	 */
	private Runnable setResultTextRun(final String text) {
		return new Runnable() {

			@Override
			public void run() {
				String morseTextString = text.toUpperCase(Locale.getDefault());
				String resultString = "";

				// First pass checks every non-space character against the map; one unknown
				// character replaces the whole output with the literal "unsupported symbol".
				for (int i = 0; i < morseTextString.length(); i++) {
					if (morseTextString.charAt(i) != ' ') {
						if (!map.containsKey(morseTextString.charAt(i))) {
							resultString = "unsupported symbol";
						}
					}
				}
				if (!resultString.equals("unsupported symbol")) {
					for (int i = 0; i < morseTextString.length(); i++) {
						char character = morseTextString.charAt(i);
						if (character == ' ') {
							resultString = resultString + " ";
							continue;
						}
						MorseCode[] code = map.get(character);
						if (code.length > 0) {
							for (MorseCode morseCode : code) {
								resultString = resultString
										+ morseCode.getStringValue();
							}
						}
					}
				}
				result.setText(resultString);
			}
		};
	}

	/**
	 * Input is uppercased with the default locale before lookup. Each space is kept as one space,
	 * and each character becomes the concatenated string values of its codes. A character with an
	 * empty code array adds nothing.
	 */
	private void setResultText(String text) {
		String morseTextString = text.toUpperCase(Locale.getDefault());
		String resultString = "";

		for (int i = 0; i < morseTextString.length(); i++) {
			if (morseTextString.charAt(i) != ' ') {
				if (!map.containsKey(morseTextString.charAt(i))) {
					resultString = "unsupported symbol";
				}
			}
		}
		if (!resultString.equals("unsupported symbol")) {
			for (int i = 0; i < morseTextString.length(); i++) {
				char character = morseTextString.charAt(i);
				if (character == ' ') {
					resultString = resultString + " ";
					continue;
				}
				MorseCode[] code = map.get(character);
				if (code.length > 0) {
					for (MorseCode morseCode : code) {
						resultString = resultString + morseCode.getStringValue();
					}
				}
			}
		}
		result.setText(resultString);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The light is switched off while the camera is still open, since changeLight is handed
		// the camera that stopCamera then releases.
		SLUtil.cameraLightOn = false;
		SLUtil.changeLight(this, camera);
		stopCamera();

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.morse_content);
		// The shared ad view is detached here because onResume adds it again; a view that still
		// has a parent cannot be added to another one.
		relativeLayout.removeView(SLUtil.adView);
		invalidateOptionsMenu();
		// The receiver may already have unregistered itself or never been registered, so the
		// resulting exception is only logged.
		try {
			unregisterReceiver(batteryLevelReceiver);
		} catch (Exception e) {
			Log.v("receiver", e.getLocalizedMessage());
		}
	}

	/**
	 * Rebuilds the result text with all background spans removed, then marks everything before pos
	 * green and the single symbol at pos blue. pos must be below the text length, since setSpan
	 * rejects an end past it. For pos 3 on "...---" the dots are green and the first dash is blue.
	 */
	private Runnable changeResultTextColor(final int pos) {
		return new Runnable() {

			@Override
			public void run() {
				Spannable raw = new SpannableString(result.getText());
				BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(),
						BackgroundColorSpan.class);
				for (BackgroundColorSpan span : spans) {
					raw.removeSpan(span);
				}
				if (pos >= 0) {
					raw.setSpan(new BackgroundColorSpan(Color.GREEN), 0, pos,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					raw.setSpan(new BackgroundColorSpan(Color.BLUE), pos,
							pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				result.setText(raw);
			}
		};
	}

	/**
	 * Same highlighting as changeResultTextColor but on the typed text, where pos is the index of
	 * the character being sent.
	 */
	private Runnable changeTextColor(final int pos) {
		return new Runnable() {

			@Override
			public void run() {
				Spannable raw = new SpannableString(morseText.getText());
				BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(),
						BackgroundColorSpan.class);
				for (BackgroundColorSpan span : spans) {
					raw.removeSpan(span);
				}
				if (pos >= 0) {
					raw.setSpan(new BackgroundColorSpan(Color.GREEN), 0, pos,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					raw.setSpan(new BackgroundColorSpan(Color.BLUE), pos,
							pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				morseText.setText(raw);
			}
		};
	}

	/**
	 * Strips every background span so the typed text looks plain after a run ends or is cancelled.
	 */
	private Runnable resetTextColor() {
		return new Runnable() {

			@Override
			public void run() {
				Spannable raw = new SpannableString(morseText.getText());
				BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(),
						BackgroundColorSpan.class);
				for (BackgroundColorSpan span : spans) {
					raw.removeSpan(span);
				}
				morseText.setText(raw);
			}
		};
	}

	/**
	 * Strips every background span from the result field after a run.
	 */
	private Runnable resetResultTextColor() {
		return new Runnable() {

			@Override
			public void run() {
				Spannable raw = new SpannableString(result.getText());
				BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(),
						BackgroundColorSpan.class);
				for (BackgroundColorSpan span : spans) {
					raw.removeSpan(span);
				}
				result.setText(raw);
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A run still in progress is cancelled and waited for, so it neither switches the light
		// on again nor uses the player released below.
		if (morseThread != null) {
			morseThread.stopMorse();
			morseThread.interrupt();
			try {
				morseThread.join();
			} catch (InterruptedException e) {
				Log.v("tlight", e.getLocalizedMessage());
			}
		}
		SLUtil.cameraLightOn = false;
		SLUtil.changeLight(this, camera);
		stopCamera();
		mpMorse.release();
	}

	@Override
	protected void onResume() {
		// Reopens or reconnects the camera released in onPause before the ad view is put back at
		// the bottom of the child order.
		super.onResume();
		initCamera();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.morse_content);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout.addView(SLUtil.adView, 0, params);
	}

	/**
	 * Any earlier receiver is unregistered first so repeated menu creation does not leave several
	 * registered.
	 */
	private void batteryLevel() {
		try {
			if (batteryLevelReceiver != null) {
				unregisterReceiver(batteryLevelReceiver);
			}
		} catch (Exception e) {
			Log.v("receiver", e.getLocalizedMessage());
		}
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Unregisters on its first delivery, so each call to batteryLevel yields one
					// reading; battery-changed is a sticky broadcast, so that reading arrives
					// right after registration.
					context.unregisterReceiver(batteryLevelReceiver);
				} catch (Exception e) {
					Log.v("receiver", e.getLocalizedMessage());
				}
				SLUtil.temperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);
				int rawlevel = intent
						.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Level becomes a percentage only when both extras are present; for rawlevel 45
				// and scale 50 it is 4500 / 50 = 90. Otherwise the previous SLUtil.level stays.
				if (rawlevel >= 0 && scale > 0) {
					SLUtil.level = (rawlevel * 100) / scale;
				}
				batterLevel.setText(SLUtil.level + "%");
				// The same thresholds as in onCreate, so a level of 20 shows medium in both.
				if (SLUtil.level > 65) {
					batterLevel.setBackgroundResource(R.drawable.battery_full);
				} else if (SLUtil.level > 15) {
					batterLevel
							.setBackgroundResource(R.drawable.battery_medium);
				} else if (SLUtil.level > 5) {
					batterLevel
							.setBackgroundResource(R.drawable.battery_critical);
				} else {
					batterLevel.setBackgroundResource(R.drawable.battery_empty);
				}

				MenuItem battery_status_Item = menu
						.findItem(R.id.battery_status);
				MenuItem battery_temperature_Item = menu
						.findItem(R.id.battery_temperature);
				battery_status_Item.setTitle(getString(R.string.battery_status)
						+ " " + SLUtil.level + "%");
				// The temperature extra is in tenths of a degree Celsius; integer division turns
				// 312 into 31.
				battery_temperature_Item.setTitle(getString(R.string.temperature)
						+ " " + (SLUtil.temperature / 10) + "\u00b0C");
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// ignore
	}

	/**
	 * Moves the preview onto the surface once it exists, since the earlier setPreviewDisplay in
	 * initCamera may run before the surface is ready; any failure is only logged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.v("cameraTest", "Morse surfaceCreated " + e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// ignore
	}

	/**
	 * Opens the camera when none is held, otherwise reconnects the one kept. The class registers
	 * itself as surface callback so surfaceCreated fires. Failures, including a failed open, are
	 * logged and can leave camera null.
	 */
	private void initCamera() {
		try {
			if (camera == null) {
				camera = Camera.open();
			} else {
				camera.reconnect();
			}
			preview = (SurfaceView) findViewById(R.id.preview_morse);
			mHolder = preview.getHolder();
			mHolder.addCallback(this);
			camera.setPreviewDisplay(mHolder);
			// A surface that outlived a pause reports no new surfaceCreated, so the preview of the
			// camera opened again on resume is started here.
			camera.startPreview();
		} catch (Exception e) {
			Log.v("cameraTest",
					"MorseActivity initCamera() " + e.getMessage());
		}
	}

	/**
	 * Nulling the field after release makes the next initCamera open a fresh camera rather than
	 * reconnect a released one.
	 */
	public void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBackPressed() {
		// While a run is active the first back press only cancels it; a later press finishes the
		// activity.
		if (morseThread != null && morseThread.isAlive()) {
			morseThread.stopMorse();
		} else {
			finish();
		}
	}

	/**
	 * Plays one message as light and optional sound: setMessage must be called before start, and
	 * setWithTicker controls the on-screen highlighting.
	 */
	public class MorseDevice extends Thread {

		private String message;
		private boolean withTicker = true;
		/**
		 * Set from the UI thread by stopMorse and read by the run loop before each character;
		 * volatile so that the worker sees the change.
		 */
		private volatile boolean cancel = false;
		private Map<Character, MorseCode[]> map = MorseCode.getMap();

		public void stopMorse() {
			cancel = true;
		}

		public void setMessage(String message) {
			this.message = message.toUpperCase(Locale.getDefault());
		}

		public void setWithTicker(boolean withTicker) {
			this.withTicker = withTicker;
		}

		@Override
		public void run() {
			if (withTicker) {
				runOnUiThread(setResultTextRun(morseText.getText().toString()));
			}
			boolean passt = true;
			// Validates the whole message first; any non-space character missing from the map
			// skips playback entirely.
			for (int i = 0; i < message.length(); i++) {
				if (message.charAt(i) != ' ') {
					if (!map.containsKey(message.charAt(i))) {
						passt = false;
					}
				}
			}
			if (passt) {
				// j tracks the position in the result string: one step per code and one per space.
				// It matches the translated text only if each code's string value is one
				// character. For "A B" with two codes for A, j covers 0 and 1, then 2 for the
				// space, then 3 onward for B.
				int j = 0;
				for (int i = 0; i < message.length(); i++) {
					// After cancel the remaining characters are skipped without sending, but the
					// loop and the closing word pause still run.
					if (cancel) {
						continue;
					}
					char character = message.charAt(i);
					if (character == ' ') {
						j++;
						// A space waits seven DIT units and adds no light.
						wordpause();
						continue;
					}
					MorseCode[] code = map.get(character);
					if (code.length > 0) {
						if (withTicker) {
							runOnUiThread(changeTextColor(i));
						}
						for (int k = 0; k < code.length; k++) {
							MorseCode morseCode = code[k];
							if (withTicker) {
								runOnUiThread(changeResultTextColor(j));
							}
							j++;
							if (SLUtil.playSound) {
								mpMorse.start();
							}
							SLUtil.cameraLightOn = true;
							SLUtil.changeLight(MorseActivity.this, camera);
							// Keeps the light on for one DIT or DAH duration, then switches it off
							// before the gap.
							delay(morseCode);
							SLUtil.cameraLightOn = false;
							SLUtil.changeLight(MorseActivity.this, camera);
							if (SLUtil.playSound) {
								mpMorse.pause();
							}
							// One DIT unit of darkness separates the elements of a character, and
							// three follow its last element.
							if (k < code.length - 1) {
								delay(SLUtil.DIT);
							} else {
								letterpause();
							}
						}
					}
				}
				// A trailing word gap ends every completed run before highlighting is cleared.
				wordpause();
			}
			if (withTicker) {
				runOnUiThread(resetTextColor());
				runOnUiThread(resetResultTextColor());
			}
		}

		private void wordpause() {
			delay(SLUtil.DIT * 7);
		}

		private void letterpause() {
			delay(SLUtil.DIT * 3);
		}

		/**
		 * DIT selects the DIT duration; every other code value uses DAH.
		 */
		private void delay(MorseCode mc) {
			if (MorseCode.DIT.equals(mc)) {
				delay(SLUtil.DIT);
			} else {
				delay(SLUtil.DAH);
			}
		}

		/**
		 * An interrupted sleep ends that wait early and only prints the message, so timing then
		 * continues with the next step.
		 */
		private void delay(int milliseconds) {
			try {
				Thread.sleep(milliseconds);
			} catch (Exception ie) {
				System.out.println(ie.getMessage());
			}
		}
	}
}
