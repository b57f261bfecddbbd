/*
 * Plain RelativeLayout subclass with only the one-argument context constructor.
 */
package de.zalvania.android.tlight.util;

import android.content.Context;
import android.widget.RelativeLayout;

public class ZalvaniaBannerAdView extends RelativeLayout {

	public ZalvaniaBannerAdView(Context context) {
		super(context);
	}		
}
