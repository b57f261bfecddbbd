package de.zalvania.android.tlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.zalvania.android.tlight.util.SLUtil;

/**
 * Base activity of all screens: loads the stored settings into SLUtil before a screen reads them,
 * and creates the shared ad banner that each screen places in its layout on resume.
 */
public class SL extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences(SLUtil.PREFS_NAME, MODE_PRIVATE);
		SLUtil.playSound = settings.getBoolean("playSound", true);
		SLUtil.notifications = settings.getBoolean("notifications", true);
		SLUtil.ledOnStart = settings.getBoolean("ledOnStart", false);
		SLUtil.checkAdview(this);
	}
}
