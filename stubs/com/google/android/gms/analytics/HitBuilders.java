/*
 * Stand-in for the analytics service's hit builders (see GoogleAnalytics): a hit is a map that
 * names its type.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	static final String HIT_TYPE = "hitType";

	private static Map<String, String> hit(String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put(HIT_TYPE, type);
		return hit;
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			return hit("appview");
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return hit("screenview");
		}
	}
}
