/*
 * Drives the camera flash LED as a torch, a strobe, a hand-keyed morse signal and an SOS signal,
 * and shows the battery level and temperature. onCreate checks the hardware, opens the camera
 * through initCamera, wires the buttons and seek bar and starts the preview. Unsupported features
 * collect in errorMessages, and notSupportedFeatures shows them in a toast, finishing the activity
 * when the camera or flash is unusable. The light state is the static SLUtil.cameraLightOn, which
 * each path sets before calling SLUtil.changeLight, and changeContent redraws the screen from it.
 * A strobe worker and per-click SOS workers switch the LED off the UI thread, while onPause
 * releases the camera and onResume opens it again.
 */
package de.zalvania.android.tlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zalvania.android.tlight.util.SLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LEDLightActivity extends SL implements
        SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {

    /**
     * Battery text view; the battery receiver sets its percentage text and a background picked by
     * level, and changeContent flips its text colour with the light state.
     */
    private TextView batterLevel;
    /**
     * Names of unsupported features, filled by onCreate, initCamera and the compass menu item; the
     * same name can be added twice, so notSupportedFeatures removes duplicates before showing
     * them.
     */
    private List<String> errorMessages = new ArrayList<String>();
    /**
     * Set when the camera or flash is missing or the camera fails to open or preview; once true,
     * the next notSupportedFeatures call finishes the activity. Nothing here sets it back to
     * false.
     */
    private boolean finishAppAfterHardwareCheck = false;
    /**
     * Null while no camera is held; stopCamera releases it and sets null, and initCamera opens a
     * new one in that case.
     */
    private Camera camera = null;
    private ImageButton cameraLightButton = null;
    private ImageButton morseButton = null;
    private ImageButton sosButton = null;
    private RelativeLayout contentLayout = null;
    private SeekBar strobe = null;
    /**
     * Current seek bar progress, written on the UI thread and read by the strobe worker, hence
     * volatile; 0 means the worker does nothing.
     */
    private volatile int strobeCount = 0;
    private TextView strobeText = null;
    /**
     * Strobe worker, created once in initializeLayoutContent and started by the first positive
     * seek bar value.
     */
    private Thread thread = null;
    /**
     * Latest SOS worker; onDestroy interrupts and joins it before releasing the morse player.
     */
    private Thread sosThread = null;
    /**
     * True while the strobe worker should toggle the LED; cleared by the light button, by progress
     * 0 and by onPause.
     */
    private volatile boolean strobing = false;
    private SurfaceView preview = null;
    private SurfaceHolder mHolder = null;
    /**
     * Looping tone that is started and paused in step with the LED for morse and SOS.
     */
    private MediaPlayer mpMorse = null;
    private MediaPlayer mpClick = null;
    private AudioManager audioManager = null;
    /**
     * Kept from onCreateOptionsMenu so the battery receiver can retitle menu items; the receiver
     * is only registered after this is set.
     */
    private Menu menu = null;
    /**
     * Current battery receiver; batteryLevel replaces it, and onPause and onDestroy unregister it.
     */
    private BroadcastReceiver batteryLevelReceiver = null;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reloads the three switches from shared preferences each time the menu is prepared, with
        // sound and notifications on and LED-on-start off by default. The values go into static
        // SLUtil fields so other code sees them, and the check marks are set to match.
        SharedPreferences settings = getSharedPreferences(
                SLUtil.PREFS_NAME, Context.MODE_PRIVATE);
        SLUtil.playSound = settings.getBoolean("playSound", true);
        SLUtil.notifications = settings.getBoolean("notifications", true);
        SLUtil.ledOnStart = settings.getBoolean("ledOnStart", false);
        menu.findItem(R.id.sound_item).setChecked(SLUtil.playSound);
        menu.findItem(R.id.create_notfication_item).setChecked(
                SLUtil.notifications);
        menu.findItem(R.id.led_on_start_item).setChecked(SLUtil.ledOnStart);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu is stored before the battery reading starts, because the receiver writes into
        // two of its items.
        this.menu = menu;
        this.batteryLevel();
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent i;
        SharedPreferences settings = getSharedPreferences(
                SLUtil.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The three checkable items each flip their SLUtil flag, mirror it in the check mark and
        // commit it under the same key onPrepareOptionsMenu reads, so the choice survives a
        // restart.
        switch (item.getItemId()) {
            case R.id.compass:
                if (SLUtil.isCompassSupported) {
                    // Before opening another screen the light is marked off; the third argument to
                    // changeLight is true only when the light was on. The search and morse items
                    // repeat this step.
                    if (SLUtil.cameraLightOn) {
                        SLUtil.cameraLightOn = false;
                        SLUtil.changeLight(this, camera, true);
                    } else {
                        SLUtil.cameraLightOn = false;
                        SLUtil.changeLight(this, camera, false);
                    }
                    i = new Intent(this, CompassActivity.class);
                    startActivity(i);
                } else {
                    // Cleared first so the toast names only the compass and not the features
                    // reported at start-up.
                    errorMessages.clear();
                    errorMessages.add("COMPASS");
                    notSupportedFeatures();
                }
                handled = true;
                break;
            case R.id.led_on_start_item:
                if (SLUtil.ledOnStart) {
                    item.setChecked(false);
                    SLUtil.ledOnStart = false;
                } else {
                    item.setChecked(true);
                    SLUtil.ledOnStart = true;
                }
                editor.putBoolean("ledOnStart", SLUtil.ledOnStart);
                editor.commit();
                handled = true;
                break;
            case R.id.create_notfication_item:
                if (SLUtil.notifications) {
                    item.setChecked(false);
                    SLUtil.notifications = false;
                    // Turning notifications off also removes any already shown.
                    SLUtil.removeNotifications(this);
                } else {
                    item.setChecked(true);
                    SLUtil.notifications = true;
                }
                editor.putBoolean("notifications", SLUtil.notifications);
                editor.commit();
                handled = true;
                break;
            case R.id.sound_item:
                if (SLUtil.playSound) {
                    item.setChecked(false);
                    SLUtil.playSound = false;
                } else {
                    item.setChecked(true);
                    SLUtil.playSound = true;
                }
                editor.putBoolean("playSound", SLUtil.playSound);
                editor.commit();
                handled = true;
                break;
            case R.id.rate_app:
                // Opens the rating address from SLUtil in whatever activity handles a view intent
                // for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SLUtil.RATEURL));
                startActivity(browserIntent);
                handled = true;
                break;
            case R.id.search:
                if (SLUtil.cameraLightOn) {
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(this, camera, true);
                } else {
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(this, camera, false);
                }
                i = new Intent(this, SearchActivity.class);
                startActivity(i);
                handled = true;
                break;
            case R.id.morse:
                if (SLUtil.cameraLightOn) {
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(this, camera, true);
                } else {
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(this, camera, false);
                }
                i = new Intent(this, MorseActivity.class);
                startActivity(i);
                handled = true;
                break;
            default:
                // Items not listed here are left to the base class, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Stored in SLUtil for its own use by code outside this class.
        SLUtil.PACKAGE_NAME = getApplicationContext().getPackageName();
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        // Sends one screen view to the app-wide analytics tracker each time the activity is
        // created.
        Tracker t = ((GoogleAnalyticsApp) this.getApplication())
                .getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        t.setScreenName("LEDLightActivity");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Must run before handleButtons and handleSeekBar, which use the views and player this
        // finds.
        initializeLayoutContent();

        // check if camera, flashlight and compass are supported
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            finishAppAfterHardwareCheck = true;
            errorMessages.add("CAMERA");
        }
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            finishAppAfterHardwareCheck = true;
            errorMessages.add("FLASH");
        }

        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_COMPASS)) {
            errorMessages.add("COMPASS");
            SLUtil.isCompassSupported = false;
        }

        // On failure initCamera records CAMERA itself and may leave camera null.
        initCamera();

        handleButtons();

        handleSeekBar();

        // If Camera.open threw in initCamera, camera is still null here and CAMERA is added a
        // second time; notSupportedFeatures removes the duplicate, so the toast names CAMERA once.
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                finishAppAfterHardwareCheck = true;
                errorMessages.add("CAMERA");
            }
        } else {
            finishAppAfterHardwareCheck = true;
            errorMessages.add("CAMERA");
        }

        // changeContent runs before the LED is switched so the screen already shows the on state
        // with its strobe controls.
        if (SLUtil.ledOnStart) {
            SLUtil.cameraLightOn = true;
            changeContent();
            SLUtil.changeLight(this, camera, true);
        }

        // One toast for everything collected above; it may also finish the activity.
        if (errorMessages.size() > 0) {
            notSupportedFeatures();
        }
    }

    /**
     * Each call gives one fresh reading: an older receiver is dropped, and the new one unregisters
     * itself on its first delivery. Because the battery-changed broadcast is sticky, that delivery
     * comes right after registerReceiver.
     */
    private void batteryLevel() {
        try {
            // Unregistering a receiver that already removed itself throws; the exception is only
            // logged.
            if (batteryLevelReceiver != null) {
                unregisterReceiver(batteryLevelReceiver);
            }
        } catch (Exception e1) {
            Log.v("receiver", e1.getLocalizedMessage());
        }
        batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    context.unregisterReceiver(batteryLevelReceiver);
                } catch (Exception e) {
                    Log.v("receiver", e.getLocalizedMessage());
                }
                // The battery reports temperature in tenths of a degree Celsius; 0 is used when
                // the extra is absent.
                SLUtil.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is updated only when both extras are valid; otherwise SLUtil.level
                // keeps its previous value. For example, level 45 on scale 50 gives 4500 / 50 = 90
                // percent.
                if (rawlevel >= 0 && scale > 0) {
                    SLUtil.level = (rawlevel * 100) / scale;
                }
                batterLevel.setText(SLUtil.level + "%");
                // Bands: above 65 full, 16 to 65 medium, 6 to 15 critical, 5 and below empty; 90
                // percent shows the full icon.
                if (SLUtil.level > 65)
                    batterLevel.setBackgroundResource(R.drawable.battery_full);
                else if (SLUtil.level > 15)
                    batterLevel.setBackgroundResource(R.drawable.battery_medium);
                else if (SLUtil.level > 5)
                    batterLevel.setBackgroundResource(R.drawable.battery_critical);
                else
                    batterLevel.setBackgroundResource(R.drawable.battery_empty);

                MenuItem battery_status_Item = menu
                        .findItem(R.id.battery_status);
                MenuItem battery_temperature_Item = menu
                        .findItem(R.id.battery_temperature);
                battery_status_Item.setTitle(getString(R.string.battery_status)
                        + " " + SLUtil.level + "%");
                // Integer division drops the tenths, so a raw 287 is shown as 28 °C.
                battery_temperature_Item
                        .setTitle(getString(R.string.temperature)
                                + " "
                                + (SLUtil.temperature / 10)
                                + "\u00b0C");

            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);

    }

    /**
     * handles behaviour of the seekbar.
     */
    private void handleSeekBar() {
        // The strobe controls stay hidden until the light is on; changeContent shows them.
        strobe.setVisibility(View.INVISIBLE);
        strobeText.setVisibility(View.INVISIBLE);
        strobe.setBackgroundColor(Color.TRANSPARENT);
        strobe.setOnSeekBarChangeListener(this);
    }

    /**
     * handles behaviour of the buttons.
     */
    private void handleButtons() {

        sosButton.setBackgroundColor(Color.TRANSPARENT);
        // Sends S O S as three DIT flashes, three DAH flashes and three DIT flashes, with a gap of
        // one DIT between the flashes of a letter and three DITs between letters. The sleeps run
        // on a worker, so the screen stays responsive; the buttons that also switch the light
        // rest until the run ends.
        sosButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // These run on the UI thread before the worker starts, so a second click cannot
                // start a second run and the light and morse buttons cannot switch the LED in
                // between.
                sosButton.setImageResource(R.drawable.sos_icon_on);
                sosButton.setEnabled(false);
                cameraLightButton.setEnabled(false);
                morseButton.setEnabled(false);
                // A new worker per click; only the latest one is kept for onDestroy to stop.
                sosThread = new Thread(new Runnable() {
                    public void run() {
                try {
                    // short * 3
                    if (SLUtil.playSound)
                        mpMorse.start();

                    // One SOS lasts 18 DIT plus 3 DAH: each S is three DIT flashes with two DIT
                    // gaps, the O is three DAH flashes with two DIT gaps, and two three-DIT gaps
                    // separate the letters. No gap follows the last flash.
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    // An interrupt from onDestroy ends the current sleep with
                    // InterruptedException, which skips the rest of the sequence and lands in the
                    // catch and finally below.
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT * 3);

                    // long * 3
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DAH);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DAH);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DAH);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT * 3);

                    // short * 3
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                    Thread.sleep(SLUtil.DIT);
                    if (SLUtil.playSound)
                        mpMorse.start();
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    Thread.sleep(SLUtil.DIT);
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                } catch (Exception e) {
                    // Any failure, including an interrupt, is only logged; the finally block still
                    // restores the screen.
                    Log.v("tlight", e.getLocalizedMessage());
                } finally {
                    // Runs even if the sequence throws, so the looping morse sound never keeps
                    // playing and the icon and buttons always return.
                    if (mpMorse.isPlaying())
                        mpMorse.pause();
                    // The worker must not touch views, so restoring the icon and buttons is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sosButton.setImageResource(R.drawable.sos_icon_off);
                            sosButton.setEnabled(true);
                            cameraLightButton.setEnabled(true);
                            morseButton.setEnabled(true);
                        }
                    });
                }
                    }
                });
                sosThread.start();
            }
        });
        cameraLightButton.setBackgroundColor(Color.TRANSPARENT);
        // A click while strobing stops the strobe and turns the light off whatever phase the LED
        // is in; otherwise it toggles the light.
        cameraLightButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (SLUtil.playSound)
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
                if (strobing) {
                    strobing = false;
                    SLUtil.cameraLightOn = false;
                } else if (SLUtil.cameraLightOn) {
                    SLUtil.cameraLightOn = false;
                } else {
                    SLUtil.cameraLightOn = true;
                }
                // Zeroing the count makes the strobe worker idle. When the light goes on,
                // changeContent resets the seek bar to 0; if it held another value, that fires
                // onProgressChanged with 0, which also sets the light on.
                strobeCount = 0;
                changeContent();
                SLUtil.changeLight(LEDLightActivity.this, camera, true);
            }
        });
        morseButton.setBackgroundColor(Color.TRANSPARENT);
        // Returning true consumes the whole touch sequence, so the button receives the up and
        // cancel events that switch the light off.
        morseButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();

                // The LED and the sound follow the finger: on at ACTION_DOWN and off at ACTION_UP or
                // when the system cancels the touch. Other actions such as moves are ignored.
                if (action == MotionEvent.ACTION_DOWN) {
                    SLUtil.cameraLightOn = true;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    morseButton.setImageResource(R.drawable.morse_icon_on);
                    if (SLUtil.playSound)
                        mpMorse.start();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    SLUtil.cameraLightOn = false;
                    SLUtil.changeLight(LEDLightActivity.this, camera);
                    morseButton.setImageResource(R.drawable.morse_icon_off);
                    if (SLUtil.playSound)
                        mpMorse.pause();
                }
                // Calls performClick on every event so click listeners and accessibility services
                // see the touch, since this handler consumes it.
                v.performClick();
                return true;
            }
        });
    }

    /**
     * Redraws the screen from SLUtil.cameraLightOn. With the light on, the strobe controls appear
     * and the morse and SOS buttons are hidden, so they cannot be used while the torch is on.
     */
    private void changeContent() {
        if (SLUtil.cameraLightOn) {
            strobe.setVisibility(View.VISIBLE);
            // Each time the light turns on the strobe starts at 0, a steady light.
            strobe.setProgress(0);
            strobeText.setVisibility(View.VISIBLE);

            strobeText.setTextColor(Color.WHITE);
            morseButton.setVisibility(View.INVISIBLE);
            sosButton.setVisibility(View.INVISIBLE);
            cameraLightButton.setImageResource(R.drawable.button_on);
            contentLayout.setBackgroundResource(R.drawable.background_on);
            batterLevel.setTextColor(Color.BLACK);
        } else {
            strobe.setVisibility(View.INVISIBLE);
            strobeText.setVisibility(View.INVISIBLE);
            morseButton.setVisibility(View.VISIBLE);
            sosButton.setVisibility(View.VISIBLE);
            cameraLightButton.setImageResource(R.drawable.button_off);
            contentLayout.setBackgroundResource(R.drawable.background_off);
            batterLevel.setTextColor(Color.WHITE);
        }
    }

    /**
     * Looks up the views, creates the morse player and builds the strobe worker without starting
     * it; onProgressChanged starts it.
     */
    private void initializeLayoutContent() {
        strobeText = (TextView) findViewById(R.id.StrobeText);
        strobeText.setTextSize(25f);
        strobeText.setText(getString(R.string.strobe) + " " + strobeCount);

        cameraLightButton = (ImageButton) findViewById(R.id.torchONOFF);
        cameraLightButton.playSoundEffect(AudioManager.FX_KEY_CLICK);
        morseButton = (ImageButton) findViewById(R.id.morse);
        sosButton = (ImageButton) findViewById(R.id.sosButton);
        strobe = (SeekBar) findViewById(R.id.Strobe);
        batterLevel = (TextView) findViewById(R.id.status);
        mpMorse = MediaPlayer.create(this, R.raw.morse);
        // Looping, so a held morse key gives one continuous tone until it is paused.
        mpMorse.setLooping(true);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        /**
         * Thread to handle stroboscope.
         */
        thread = new Thread(new Runnable() {
            public void run() {
                // Runs until the activity is destroyed and only acts while strobing is set and
                // strobeCount is positive. Each pass toggles the LED once, so the light changes
                // state every 5000 / strobeCount ms; with strobeCount 10 that is every 500 ms.
                while (!isDestroyed()) {
                    if (strobing && strobeCount > 0) {
                        try {
                            // Integer division; strobeCount 3 gives a 1666 ms half period.
                            Thread.sleep(5000 / strobeCount);
                            // Checked again after the sleep so a strobe stopped during the wait
                            // makes no extra toggle.
                            if (!strobing || strobeCount == 0)
                                continue;
                            else {
                                if (SLUtil.cameraLightOn) {
                                    SLUtil.cameraLightOn = false;
                                    SLUtil.changeLight(LEDLightActivity.this, camera);
                                } else {
                                    SLUtil.cameraLightOn = true;
                                    SLUtil.changeLight(LEDLightActivity.this, camera);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });
    }

    /**
     * Shows a not supported toast.
     */
    private void notSupportedFeatures() {
        // Builds the hardware error text followed by each feature name once; for example CAMERA,
        // FLASH, CAMERA gives the text with CAMERA and FLASH appended, in HashSet order.
        int duration = Toast.LENGTH_LONG;
        String toastText = getString(R.string.harwareError);

        // remove duplicates
        removeDuplicatedEntries(errorMessages);

        for (String error : errorMessages) {
            toastText += " " + error;
        }

        Toast toast = Toast.makeText(this, toastText, duration);
        toast.show();
        // Only camera or flash problems close the activity; a missing compass shows the toast and
        // continues.
        if (finishAppAfterHardwareCheck) {
            finish();
        }
    }

    /**
     * Removes duplicated entries from a list.
     *
     * @param list
     *            the list that contains duplicates
     */
    private void removeDuplicatedEntries(List<String> list) {
        // Works in place through a HashSet, so duplicates go but the original order is not kept.
        Set<String> hs = new HashSet<String>();
        hs.addAll(list);
        list.clear();
        list.addAll(hs);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Blocks the UI thread until the SOS worker ends; the interrupt cuts its current sleep
        // short, so the wait is brief.
        super.onDestroy();
        // A running SOS is ended first, so it no longer uses the player released below.
        if (sosThread != null) {
            sosThread.interrupt();
            try {
                sosThread.join();
            } catch (InterruptedException e) {
                Log.v("tlight", e.getLocalizedMessage());
            }
        }
        // The players are released only after the SOS worker has stopped using mpMorse.
        if (mpMorse != null) {
            mpMorse.stop();
            mpMorse.release();
        }
        if (mpClick != null) {
            mpClick.stop();
            mpClick.release();
        }
        SLUtil.destroy();
        SLUtil.removeNotifications(LEDLightActivity.this);
        // Releases the camera if onPause has not already done so; stopCamera does nothing when
        // camera is null.
        stopCamera();
        try {
            // The receiver may already have removed itself after its reading, so a failure here is
            // only logged.
            unregisterReceiver(batteryLevelReceiver);
        } catch (Exception e1) {
            Log.v("receiver", e1.getLocalizedMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared ad view is removed here and added again in onResume, since a view can have
        // only one parent.
        RelativeLayout l = (RelativeLayout) findViewById(R.id.content);
        l.removeView(SLUtil.adView);
        // Asks for the options menu to be built again, which runs onCreateOptionsMenu and so takes
        // a fresh battery reading.
        invalidateOptionsMenu();
        // The strobe stops before the camera is released, so the worker's next pass finds strobing
        // false and leaves the LED alone.
        strobing = false;
        strobeCount = 0;
        changeContent();
        // The LED is switched off while the camera is still held; after stopCamera it could no
        // longer be reached.
        if (SLUtil.cameraLightOn) {
            SLUtil.cameraLightOn = false;
            SLUtil.changeLight(LEDLightActivity.this, camera, true);
        }
        stopCamera();
        try {
            unregisterReceiver(batteryLevelReceiver);
        } catch (Exception e1) {
            Log.v("receiver", e1.getLocalizedMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the camera was released, so it is opened again; straight after onCreate it
        // is still held and initCamera reconnects it instead.
        initCamera();
        changeContent();
        RelativeLayout l = (RelativeLayout) findViewById(R.id.content);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Inserted at index 0, so it is drawn beneath the layout's other children.
        l.addView(SLUtil.adView, 0, params);
    }

    /**
     * Controls the light when strobing.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Any positive value turns strobing on and starts the worker if it is not already running;
        // 0 turns strobing off and leaves the light steady on.
        strobeCount = progress;
        if (strobeCount > 0) {
            strobing = true;
            if (!thread.isAlive()) {
                thread.start();
            }
        } else {
            strobing = false;
            SLUtil.cameraLightOn = true;
            SLUtil.changeLight(this, camera);
        }
        // Shows toggles per minute from the half period: strobeCount 10 gives 5000 / 10 = 500 ms
        // and 60000 / 500 = 120; strobeCount 3 gives 60000 / 1666 = 36, with integer division
        // throughout.
        if (strobeCount > 0) {
            strobeText.setText(getString(R.string.strobe)
                    + " "
                    + (60000 / (5000 / strobeCount)));
        } else {
            strobeText.setText(getString(R.string.strobe) + " " + strobeCount);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    /**
     * needed for camera preview only.
     */
    public void surfaceCreated(SurfaceHolder holder) {

        // Rebinds the preview to the new surface, stopping it first. If the camera was released
        // and is null, the NullPointerException is caught and only logged.
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.v("cameraTest", "LED surfaceCreated " + e.getLocalizedMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Every failure in opening, reconnecting or starting the preview is logged and marked as a
     * fatal CAMERA error.
     */
    private void initCamera() {
        try {
            // open the camera, or reconnect the one still held from onCreate, and attach the
            // preview surface
            if (camera == null) {
                camera = Camera.open();
            } else {
                camera.reconnect();
            }
            preview = (SurfaceView) findViewById(R.id.preview);
            mHolder = preview.getHolder();
            // Registers this activity for surface events so surfaceCreated can rebind the preview.
            mHolder.addCallback(this);
            camera.setPreviewDisplay(mHolder);
            // A surface that outlived a pause reports no new surfaceCreated, so the preview of the
            // camera opened again on resume is started here.
            camera.startPreview();
        } catch (Exception e) {
            Log.v("cameraTest", "LEDActivity setPreviewDisplay " + e.getMessage());
            finishAppAfterHardwareCheck = true;
            errorMessages.add("CAMERA");
        }
    }

    /**
     * Stops the preview before releasing, and sets camera to null so a second call does nothing
     * and initCamera opens a new camera.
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
        // Ends the activity directly, which leads to onPause and onDestroy and so releases the
        // camera and players.
        finish();
    }

}
