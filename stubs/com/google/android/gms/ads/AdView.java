/*
 * Stand-in for the ad service's banner view: an ad network is not rebuilt here. It is a plain,
 * empty View that holds the banner's place in the screens' layouts and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** No ad is fetched: there is no ad server to ask. */
	public void loadAd(AdRequest request) {
	}
}
