/*
 * Holds the flashlight permission name as a string constant.
 */
package de.zalvania.android.tlight;

public final class Manifest {
	public final static class permission {
		public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
	}
}
