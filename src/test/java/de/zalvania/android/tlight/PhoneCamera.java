package de.zalvania.android.tlight;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera: Robolectric's, which also records each change of the flash mode with its
 * time, hands over {@link #picture} when a picture is taken, and, as a real camera, serves one
 * opener at a time until it is released.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	/** Flash modes as they changed, with their times in ms. */
	static final List<String> modes = new ArrayList<String>();
	static final List<Long> times = new ArrayList<Long>();
	static byte[] picture = new byte[0];
	/** Cameras opened and not yet released. */
	static int held;

	@RealObject
	private Camera camera;

	static synchronized void reset() {
		modes.clear();
		times.clear();
		picture = new byte[0];
	}

	@Implementation
	protected static synchronized Camera open() {
		if (held > 0) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		held++;
		return ShadowCamera.open();
	}

	@Implementation
	@Override
	protected void release() {
		super.release();
		synchronized (PhoneCamera.class) {
			held--;
		}
	}

	/** The flash mode that was set last, or null. */
	static synchronized String light() {
		return modes.isEmpty() ? null : modes.get(modes.size() - 1);
	}

	/** How long the light stayed on each time, in ms. */
	static synchronized List<Long> flashes() {
		List<Long> flashes = new ArrayList<Long>();
		for (int i = 0; i + 1 < modes.size(); i++) {
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(modes.get(i))) {
				flashes.add(times.get(i + 1) - times.get(i));
			}
		}
		return flashes;
	}

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters parameters) {
		super.setParameters(parameters);
		String mode = parameters.getFlashMode();
		synchronized (PhoneCamera.class) {
			if (mode != null && !mode.equals(light())) {
				modes.add(mode);
				times.add(System.nanoTime() / 1000000);
			}
		}
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, camera);
		}
	}
}
