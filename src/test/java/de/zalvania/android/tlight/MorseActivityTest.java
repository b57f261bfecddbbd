/*
 * Exercises MorseActivity, opened from the torch screen's menu: the morse key, SOS, translating
 * text to dots and dashes, and sending text as flashes. Sending and SOS run on the worker held in
 * the field morseThread, so the tests join that thread and then idle the main looper to apply the
 * UI updates it posted. During a send, a blue highlight moves through the text and the result;
 * awaitBlue polls for it. Flash lengths and switch times come from PhoneCamera and are compared
 * within 50 ms.
 */
package de.zalvania.android.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zalvania.android.tlight.util.SLUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class MorseActivityTest {
	private MorseActivity morse;

	@Before
	public void openMorse() throws Exception {
		Phone.setUp();
		morse = Phone.open(R.id.morse, MorseActivity.class).get();
		// Clears the flashes recorded while the torch screen was open, so each test counts only
		// its own.
		PhoneCamera.reset();
	}

	private EditText field(int id) {
		return (EditText) morse.findViewById(id);
	}

	private String translate(String text) {
		field(R.id.morseText).setText(text);
		morse.findViewById(R.id.button_translate).performClick();
		return field(R.id.result).getText().toString();
	}

	private Thread run() {
		return (Thread) Phone.field(morse, "morseThread");
	}

	private void finish() throws InterruptedException {
		run().join(10000);
		// Joining alone is not enough, because the worker's last UI changes wait on the main
		// looper.
		ShadowLooper.idleMainLooper();
	}

	/** Where the blue highlight of a field stands, or -1 without one. */
	private static int blue(EditText field) {
		Spanned text = field.getText();
		for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
			if (span.getBackgroundColor() == android.graphics.Color.BLUE) {
				return text.getSpanStart(span);
			}
		}
		return -1;
	}

	private void awaitBlue(int inText, int inResult) throws InterruptedException {
		// Polls for up to about two seconds (400 rounds of 5 ms) and runs the main looper each
		// round, because the worker posts its highlight changes there.
		for (int wait = 0; wait < 400; wait++) {
			ShadowLooper.idleMainLooper();
			if (blue(field(R.id.morseText)) == inText && blue(field(R.id.result)) == inResult) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no highlight at " + inText + " and " + inResult);
	}

	private static void assertFlashes(long... expected) {
		Object[] flashes = PhoneCamera.flashes().toArray();
		// The count is compared first, so that a missing or extra flash fails with the whole list
		// shown.
		assertEquals(Arrays.toString(flashes), expected.length, flashes.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(Arrays.toString(flashes), expected[i], (Long) flashes[i], 50);
		}
	}

	@Test
	public void morseKeyLightsWhileHeld() {
		View key = morse.findViewById(R.id.morseButton);
		Phone.touch(key, MotionEvent.ACTION_DOWN);
		assertEquals("torch", PhoneCamera.light());
		assertEquals(R.drawable.morse_icon_on, Phone.image(key));
		Phone.touch(key, MotionEvent.ACTION_UP);
		assertEquals("off", PhoneCamera.light());
		assertEquals(R.drawable.morse_icon_off, Phone.image(key));
	}

	@Test
	public void sosFlashesOnAWorkerWithoutFillingTheFields() throws Exception {
		morse.findViewById(R.id.sosMorseButton).performClick();
		// Still alive right after the click, so the signal is flashed off the UI thread.
		assertTrue(run().isAlive());
		finish();
		long dit = SLUtil.DIT, dah = SLUtil.DAH;
		assertFlashes(dit, dit, dit, dah, dah, dah, dit, dit, dit);
		// one DIT between the elements of a letter, three between letters
		assertEquals(dit, PhoneCamera.times.get(2) - PhoneCamera.times.get(1), 50);
		assertEquals(3 * dit, PhoneCamera.times.get(6) - PhoneCamera.times.get(5), 50);
		assertEquals("off", PhoneCamera.light());
		assertEquals("", field(R.id.morseText).getText().toString());
		assertEquals("", field(R.id.result).getText().toString());
	}

	@Test
	public void translateGivesDotsAndDashes() {
		assertEquals("...---...", translate("sos"));
		// Letters are joined with no separator, so H (....) and I (..) give six dots, and the
		// space in the text is kept.
		assertEquals("...... ..---", translate("Hi 2"));
		// One unsupported character replaces the whole result with this message.
		assertEquals("unsupported symbol", translate("so#s"));
	}

	@Test
	public void sendFlashesTheTextAndHighlightsWhatIsSent() throws Exception {
		field(R.id.morseText).setText("ET");
		morse.findViewById(R.id.button_send).performClick();
		awaitBlue(0, 0);
		// The full translation is shown as soon as sending starts, before any flash ends.
		assertEquals(".-", field(R.id.result).getText().toString());
		awaitBlue(1, 1);
		finish();
		assertEquals(-1, blue(field(R.id.morseText)));
		assertEquals(-1, blue(field(R.id.result)));
		assertFlashes(SLUtil.DIT, SLUtil.DAH);
		long gap = PhoneCamera.times.get(2) - PhoneCamera.times.get(1);
		// The gap between E and T is three DITs, the gap between letters.
		assertEquals(3 * SLUtil.DIT, gap, 50);
	}

	@Test
	public void sendWithAnUnsupportedSymbolFlashesNothing() throws Exception {
		field(R.id.morseText).setText("E#");
		morse.findViewById(R.id.button_send).performClick();
		finish();
		assertEquals("unsupported symbol", field(R.id.result).getText().toString());
		// No light switch was recorded at all, not even a short one.
		assertTrue(PhoneCamera.modes.isEmpty());
	}

	@Test
	public void cancelAndBackStopARunThenBackCloses() throws Exception {
		field(R.id.morseText).setText("EEEEEE");
		morse.findViewById(R.id.button_send).performClick();
		awaitBlue(0, 0);
		Thread sending = run();
		morse.findViewById(R.id.sosMorseButton).performClick();
		morse.findViewById(R.id.button_send).performClick();
		// While a run is going, SOS and send start no new worker.
		assertSame(sending, run());
		morse.findViewById(R.id.button_cancel).performClick();
		finish();
		// Cancel ends the run after the first E, so only one DIT was flashed.
		assertFlashes(SLUtil.DIT);

		field(R.id.morseText).setText("EEEEEE");
		morse.findViewById(R.id.button_send).performClick();
		awaitBlue(0, 0);
		morse.onBackPressed();
		// The first back stops the run but keeps the screen open.
		assertFalse(morse.isFinishing());
		finish();
		// Two in total: one from the cancelled run and one from this run, because the recorder is
		// not cleared between them.
		assertEquals(2, PhoneCamera.flashes().size());
		morse.onBackPressed();
		assertTrue(morse.isFinishing());
	}

	@Test
	public void menuSoundBatteryRateAndUp() {
		Phone.select(morse, R.id.sound_item);
		assertFalse(SLUtil.playSound);
		assertFalse(Phone.menu(morse).findItem(R.id.sound_item).isChecked());
		assertFalse(morse.getSharedPreferences(SLUtil.PREFS_NAME, 0).getBoolean("playSound", true));

		// At level 10 the icon is the small-screen critical one.
		Phone.battery(10, 100, 301);
		morse.onCreateOptionsMenu(Phone.menu(morse));
		assertEquals("10%", ((TextView) morse.findViewById(R.id.status)).getText().toString());
		assertEquals(R.drawable.battery_critical, Phone.drawn(morse.findViewById(R.id.status)));
		assertEquals("Battery 10%", Phone.menu(morse).findItem(R.id.battery_status).getTitle());

		Phone.rateAndUp(morse);
	}
}
