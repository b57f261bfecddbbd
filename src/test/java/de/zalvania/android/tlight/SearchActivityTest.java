/*
 * Drives the search screen under Robolectric with PhoneCamera standing in for the camera, and
 * checks the preview, torch, pictures, zoom, focus and menu. Each test gets a screen freshly
 * opened by openSearch. Helpers read the camera from the screen's private "camera" field on every
 * call, so they always see the camera the screen holds at that moment. PhoneCamera lets only one
 * opener hold the camera until release. The screen opened here therefore keeps it for the whole
 * test. Results are read back from PhoneCamera's static records of flash modes and the picture
 * bytes.
 */
package de.zalvania.android.tlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalvania.android.tlight.util.SLUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class SearchActivityTest {
	private ActivityController<SearchActivity> controller;
	private SearchActivity search;

	@Before
	public void openSearch() throws Exception {
		Phone.setUp();
		// The controller is kept, not just the activity, so a test can pause and resume the screen
		// later.
		controller = Phone.open(R.id.search, SearchActivity.class);
		search = controller.get();
	}

	/**
	 * Reading the field anew each time matters after pause and resume, when the screen may hold a
	 * camera it opened again.
	 */
	private Camera camera() {
		return (Camera) Phone.field(search, "camera");
	}

	/** The display system's part: the preview surface is ready, on a camera with zoom or not. */
	private void surfaceReady(boolean zoom) {
		Camera.Parameters parameters = camera().getParameters();
		// Raw parameter keys make zoom support and a range of 0 to 10 visible to the screen.
		parameters.set("zoom-supported", String.valueOf(zoom));
		parameters.set("max-zoom", "10");
		// Starting at 5, the middle of the range, lets tests move both ways, e.g. a pinch goes 5
		// to 6 and back to 5.
		parameters.setZoom(5);
		// The parameters must reach the camera before surfaceChanged, which is when the screen
		// reads them.
		camera().setParameters(parameters);
		search.surfaceChanged(((SurfaceView) search.findViewById(R.id.preview_search)).getHolder(),
				0, 480, 640);
	}

	private int zoom() {
		return camera().getParameters().getZoom();
	}

	private void zoomButton(String name, int presses) {
		// The zoom buttons are found by their platform id names inside the zoom controls, since
		// those ids do not belong to the app's R class.
		int id = search.getResources().getIdentifier(name, "id", "android");
		for (int i = 0; i < presses; i++) {
			search.findViewById(R.id.zoomControls).findViewById(id).performClick();
		}
	}

	/**
	 * Two pointers at y 300 and x 100 and 100 + spacing, so the fingers are exactly spacing apart;
	 * e.g. spacing 110 puts them at 100 and 210.
	 */
	private static MotionEvent fingers(int action, float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + i * spacing;
			coords[i].y = 300;
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void pinch(float from, float to) {
		// The second finger landing (pointer index 1 shifted into the action) sets the starting
		// spacing, and the move then gives the new spacing.
		search.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
		search.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, to));
	}

	private byte[] takePicture() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 40 by 30 JPEG is encoded so the screen can decode a thumbnail, whose width of 40
		// the tests check.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		PhoneCamera.picture = jpeg.toByteArray();
		search.findViewById(R.id.takePicture).performClick();
		// These are the same bytes the camera handed to the screen's JPEG callback, so they can be
		// compared with the saved file.
		return PhoneCamera.picture;
	}

	@Test
	public void previewRunsAndTheTorchButtonSwitchesTheLight() {
		assertTrue(shadowOf(camera()).isPreviewing());
		View torch = search.findViewById(R.id.torchONOFF);
		torch.performClick();
		assertEquals("torch", PhoneCamera.light());
		assertEquals(R.drawable.button_on_small, Phone.image(torch));
		assertEquals("Light on", Phone.notice());
		torch.performClick();
		assertEquals("off", PhoneCamera.light());
		assertEquals(R.drawable.button_off_small, Phone.image(torch));
		assertEquals("Light off", Phone.notice());

		// the surface outlives a short pause, and the preview of the camera opened again runs
		controller.pause().resume();
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void withTheCameraHeldTheScreenSaysSoAndCloses() {
		// the open screen holds the camera, so a second one cannot have it
		SearchActivity second = Robolectric.buildActivity(SearchActivity.class).create().get();
		assertEquals("Not supported on this device: CAMERA", ShadowToast.getTextOfLatestToast());
		assertTrue(second.isFinishing());
	}

	@Test
	public void aPictureThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
		// With the storage directory gone, the picture cannot be written, so the test expects no
		// toast, no lastPicture and a running preview.
		assertTrue(Environment.getExternalStorageDirectory().delete());
		takePicture();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(Phone.field(search, "lastPicture"));
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void takePictureSavesScansAndShowsIt() throws Exception {
		long before = System.currentTimeMillis();
		byte[] jpeg = takePicture();
		File saved = new File((String) Phone.field(search, "lastPicture"));
		assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());
		// The file name is the save time in ms plus ".jpg", so it must fall between the times read
		// before and after.
		long time = Long.parseLong(saved.getName().replace(".jpg", ""));
		assertTrue(time >= before && time <= System.currentTimeMillis());
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));

		Intent scan = shadowOf(Phone.app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) search.findViewById(R.id.thumbnail)).getDrawable();
		assertEquals(40, thumbnail.getBitmap().getWidth());
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		assertTrue((Boolean) Phone.field(search, "manuelFocus"));
	}

	@Test
	public void thumbnailOpensThePictureEnlargedAndATapClosesIt() throws Exception {
		takePicture();
		View thumbnail = search.findViewById(R.id.thumbnail);
		ImageView expanded = (ImageView) search.findViewById(R.id.expanded_image);
		thumbnail.performClick();
		assertEquals(View.VISIBLE, expanded.getVisibility());
		assertEquals(0f, thumbnail.getAlpha(), 0f);
		assertEquals(40, ((BitmapDrawable) expanded.getDrawable()).getBitmap().getWidth());

		expanded.performClick();
		// Advancing the main looper by one second lets the closing animation finish before
		// visibility and alpha are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, expanded.getVisibility());
		assertEquals(1f, thumbnail.getAlpha(), 0f);
	}

	@Test
	public void zoomControlsStepWithinTheCameraRangeAndKeepTheTorch() {
		surfaceReady(true);
		search.findViewById(R.id.torchONOFF).performClick();
		zoomButton("zoomIn", 3);
		// Each press moves one step, and extra presses stop at the range ends: 20 more presses in
		// stop at 10, and 20 presses out stop at 0.
		assertEquals(3, zoom());
		assertEquals("torch", camera().getParameters().getFlashMode());
		zoomButton("zoomIn", 20);
		assertEquals(10, zoom());
		zoomButton("zoomOut", 20);
		assertEquals(0, zoom());
	}

	@Test
	public void withoutZoomTheControlsAreHidden() {
		surfaceReady(false);
		assertEquals(View.GONE, search.findViewById(R.id.zoomControls).getVisibility());
	}

	@Test
	public void pinchingApartZoomsInAndTogetherZoomsOut() {
		surfaceReady(true);
		pinch(100, 110);
		assertEquals(6, zoom());
		pinch(200, 150);
		assertEquals(5, zoom());
	}

	@Test
	public void aTapFocuses() {
		Camera.Parameters parameters = camera().getParameters();
		// Listing "auto" among the focus modes is what lets the tap at (100, 100) request
		// autofocus.
		parameters.set("focus-mode-values", "auto,fixed");
		camera().setParameters(parameters);
		search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void menuSoundBatteryRateAndUp() {
		Phone.select(search, R.id.sound_item);
		assertFalse(SLUtil.playSound);
		assertFalse(search.getSharedPreferences(SLUtil.PREFS_NAME, 0).getBoolean("playSound", true));

		// With these values the status is expected to read "3%" and the temperature 150 to read as
		// 15 °C.
		Phone.battery(3, 100, 150);
		search.onCreateOptionsMenu(Phone.menu(search));
		assertEquals("3%", ((TextView) search.findViewById(R.id.status)).getText().toString());
		assertEquals(R.drawable.battery_empty_small, Phone.drawn(search.findViewById(R.id.status)));
		assertEquals("Temperature 15\u00b0C", Phone.menu(search).findItem(R.id.battery_temperature).getTitle());

		Phone.rateAndUp(search);
	}
}
