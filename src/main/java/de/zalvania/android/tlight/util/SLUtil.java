/*
 * Holds the app's shared static settings and helpers for a camera flash light: the rating URL for
 * the target market, billing SKUs, ad and notification IDs, Morse timing, and runtime flags such
 * as cameraLightOn and level that several screens read and write. changeLight turns the flash on
 * or off to match cameraLightOn and can post a status notification through notify, and
 * removeNotifications clears it again. initCamera opens or reconnects the camera and binds it to a
 * preview surface; the Camera it returns is what changeLight expects. MorseCode maps characters to
 * dot and dash sequences, getLocation returns the best last-known fix the granted permissions
 * allow, and checkAdview lazily creates one shared banner.
 */
package de.zalvania.android.tlight.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.zalvania.android.tlight.R;

import java.util.HashMap;
import java.util.Map;

public class SLUtil {
	public static String GOOGLEMARKET = "GOOGLE";
	public static String AMAZONMARKET = "AMAZONMARKET";
	
	/**
	 * Adjust version for market that is build
	 */
	public static String BUILD4MARKET = GOOGLEMARKET;
	
	/** THIS MUST CHANGED FOR THE CURRENT APP */
	public static final String ADMOBBANNERID = "YOUR_ADMOB_BANNER_ID";
	
	/**
	 * Fixed ID passed on every notify call, so each new light-status notification replaces the
	 * previous one instead of stacking.
	 */
	public static int NOTIFICATIONID = 10145;
	public static String AMAZONAPPID = "YOUR_AMAZON_APP_ID";
	
	public static String AMAZONRATEURL= "http://www.amazon.com/gp/mas/dl/android?p=de.zalvania.android.tlight";  
	public static String GOOGLEPLAYRATEURL= "market://details?id=de.zalvania.android.tlight";
	
	/**
	 * Set once by the static block below, and stays null if BUILD4MARKET matches neither market
	 * constant.
	 */
	public static String RATEURL;

	// Pick the rating URL of the market this build is for
	static {
		// Compares with equals, so any BUILD4MARKET holding the same text as a constant also
		// matches. BUILD4MARKET is only read here at class load, so reassigning it later does not
		// change RATEURL.
		if (BUILD4MARKET.equals(GOOGLEMARKET)) {
			RATEURL = GOOGLEPLAYRATEURL;
		} else if (BUILD4MARKET.equals(AMAZONMARKET)) {
			RATEURL = AMAZONRATEURL;
		}
	}

	public final static int RC_REQUEST = 562187;
	public final static String PREFS_NAME = "LEDLightPrefFile";
	
	// Premium Support
	
	// The SKU of the premium item in the inventory.
	public static final String SKU_ADVERTISING_FREE = "advertising_free";
	
	// The SKU of the premium item in the inventory.
	public static final String SKU_PREMIUM = "premium_upgrade";
	
	// Google Maps Support
	// The SKU of the premium item in the inventory.
	public static final String SKU_GOOGLE_MAPS = "google_maps_support";	

	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * Single shared banner created by checkAdview. Because it is static, it outlives the activity
	 * it was built with.
	 */
	public static AdView adView;
	
	public static boolean inPreview = false;
	
	public static String PACKAGE_NAME = null;
	
	public static boolean playSound = true;
	/**
	 * notify posts nothing while this is false. removeNotifications ignores it.
	 */
	public static boolean notifications = true;
	
	/**
	 *  Switch Light on on start of activitiy
	 */
	public static boolean ledOnStart = false; 
	
	/**
	 *  Display Compass possible on this device
	 */
	public static boolean isCompassSupported = true;
	
	
	public static int SMAATOPUBLISHERID = 0;
	public static int SMAATOBANNERID = 0;
	
	/**
	 * Morse unit length; DAH is three of these.
	 */
	public static int DIT = 60;
	/**
	 * Evaluated once at class load (3 * 60 = 180), so changing DIT afterwards leaves DAH at 180.
	 */
	public static int DAH = 3 * DIT;

	/**
	 * Desired flash state that changeLight applies. Callers set it before calling changeLight.
	 */
	public static boolean cameraLightOn = false;
	public static int level = 0;
	public static int temperature = 0;

	/**
	 * Resets only the light flag and level; temperature and the other flags keep their values.
	 */
	public static void destroy() {
		cameraLightOn = false;
		level = 0;
	}

	/**
	 * Scales by the screen density and rounds to the nearest pixel. For example, 10 dp at density
	 * 1.5 gives 15 px, and 3 dp at 1.5 gives Math.round(4.5) = 5.
	 */
	public static int pxFromDp(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Applies cameraLightOn to the flash: FLASH_MODE_OFF when false, FLASH_MODE_TORCH when true,
	 * reading and writing back the full parameter set. A null camera makes it a no-op, with no
	 * notification either. With doNotify set, the light_on or light_off text goes to notify, which
	 * also picks the icon from that text.
	 */
	public static void changeLight(Activity activity, Camera cam,
			boolean doNotify) {

		if (cam != null) {
			if (!cameraLightOn) {
				Camera.Parameters p = cam.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				cam.setParameters(p);
				if (doNotify) {
					String notText = activity.getString(R.string.light_off);
					notify(activity, notText);
				}
			} else {
				Camera.Parameters p = cam.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cam.setParameters(p);
				if (doNotify) {
					String notText = activity.getString(R.string.light_on);
					notify(activity, notText);
				}
			}
		}
	}

	/**
	 * Same as the three-argument form, but posts no notification.
	 */
	public static void changeLight(Activity activity, Camera cam) {
		changeLight(activity, cam, false);
	}
	
	/**
	 * Builds a notification titled with app_name and shows messageText as both ticker and body.
	 * The small icon is chosen by comparing messageText with the light_on string, so any other
	 * text gets the off icon.
	 */
	private static void notify(Activity activity, String messageText) {
		if (SLUtil.notifications) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity)
				.setSmallIcon((messageText.equals(activity.getString(R.string.light_on)) ? R.drawable.light_on_symbol : R.drawable.light_off_symbol))
				.setContentTitle(activity.getString(R.string.app_name))
				.setTicker(messageText)
				.setContentText(messageText);
			
			NotificationManager mNotifyMgr = (NotificationManager)activity.getSystemService(Activity.NOTIFICATION_SERVICE);
			// Reusing NOTIFICATIONID makes this replace any earlier notification from this helper.
			mNotifyMgr.notify(SLUtil.NOTIFICATIONID, mBuilder.build());
		}
	}
	
	/**
	 * Cancels all of this app's notifications, not just NOTIFICATIONID, whatever the notifications
	 * flag says.
	 */
	public static void removeNotifications(Activity activity) {
		NotificationManager nMgr = (NotificationManager)activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}
	
	/**
	 * Dot and dash symbols. getStringValue yields "." or "-" for building a printable code.
	 */
	public static enum MorseCode {
		DIT("."), DAH("-");

		private final String text;

		private MorseCode(final String text) {
			this.text = text;
		}

		public String getStringValue() {
			return text;
		}

		/**
		 * Builds a fresh HashMap on every call, so callers that want reuse should keep the result.
		 * Keys are uppercase Latin letters, digits, some punctuation and a few accented uppercase
		 * letters. Lowercase or unlisted characters, including space, return null from get, so
		 * callers must uppercase the text and handle missing entries. For example, 'S' gives DIT,
		 * DIT, DIT, printed as "...".
		 */
		public static Map<Character, MorseCode[]> getMap() {
			Map<Character, MorseCode[]> map = new HashMap<Character, MorseCode[]>();

			map.put(Character.valueOf('A'), new MorseCode[] { SLUtil.MorseCode.DIT,SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('B'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('C'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('D'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('E'), new MorseCode[] { SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('F'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('G'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('H'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('I'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('J'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('K'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('L'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('M'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('N'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('O'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('P'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('Q'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('R'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('S'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('T'), new MorseCode[] { SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('U'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('V'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('W'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('X'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Y'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Z'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('0'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('1'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('2'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('3'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('4'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('5'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('6'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('7'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('8'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('9'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('.'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf(','), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf(':'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('?'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('\''), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('"'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('-'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('/'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('+'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('='), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('('), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT });
			map.put(Character.valueOf(')'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('@'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			// Á, Â, À and Å share one sequence, so for these the table cannot be inverted back to
			// a single character.
			map.put(Character.valueOf('Á'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Â'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('À'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Å'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Ä'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH });
			map.put(Character.valueOf('Ö'), new MorseCode[] { SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT });
			map.put(Character.valueOf('Ü'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DAH });
			// At seven symbols this is the longest entry; all the others have one to six.
			map.put(Character.valueOf('ß'), new MorseCode[] { SLUtil.MorseCode.DIT, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT, SLUtil.MorseCode.DAH,
					SLUtil.MorseCode.DAH, SLUtil.MorseCode.DIT,
					SLUtil.MorseCode.DIT });

			return map;
		}
	}

	/**
	 * Creates the shared banner only on the first call, using the smart banner size, ADMOBBANNERID
	 * and a default request, and starts loading it. Later calls, even from other activities, reuse
	 * that banner and send no new request. Placing the view in a layout is left to the caller.
	 */
	public static void checkAdview(Activity activity) {
		if (adView == null) {
			adView = new AdView(activity);
			// Size and unit ID are set before loadAd, because the AdView needs both before a
			// request.
			adView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdUnitId(ADMOBBANNERID);
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Returns a cached last-known fix without requesting new updates. It returns null when neither
	 * location permission is granted, when there is no LocationManager, or when every provider it
	 * may query is disabled or has no fix.
	 */
	public static Location getLocation(Context context) {
        int fine = context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );
        int coarse = context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION );
        
        // Returns only when both permissions are denied; one granted permission is enough to
        // continue.
        if ((fine != PackageManager.PERMISSION_GRANTED) && (coarse != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }

        // Get Location Manager
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
        	return null;
        }
        Location location = null;
        boolean enabled;

        // With fine access the order is GPS first. Network and then passive are tried only if
        // coarse is also granted and the network provider is enabled.
        if (fine == PackageManager.PERMISSION_GRANTED) {
        	enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
	            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            if (location != null) {
	            	return location;
	            }
            
	            if (coarse == PackageManager.PERMISSION_GRANTED) {
	            	enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	                if (enabled) {
	    	            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	            if (location != null) {
	    	            	return location;
	    	            }
	                	enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
	                    if (enabled) {
	        	            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	        	            if (location != null) {
	        	            	return location;
	        	            }
	                    }
	                }
	            }
            }
        }
        
        // Reached when the fine branch found nothing or did not run. For example, with only coarse
        // granted this is the first and only provider tried. After a failed network attempt in the
        // branch above, it queries the network provider again.
        if (coarse == PackageManager.PERMISSION_GRANTED) {
        	enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (enabled) {
	            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	            if (location != null) {
	            	return location;
	            }
            }
        }
        
        // Passive is tried last with fine access. This covers cases the nested block skipped, such
        // as a disabled network provider or denied coarse access.
        if (fine == PackageManager.PERMISSION_GRANTED) {
        	enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            if (enabled) {
	            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	            if (location != null) {
	            	return location;
	            }
            }        	
        }        

        return null;
	}
	
	/**
	 * Opens the default camera when none is passed, otherwise reconnects the given one. It then
	 * registers callBack on the preview surface and binds the camera's preview to it. The result
	 * is the camera to keep using; starting the preview is left to the caller.
	 */
	public static Camera initCamera(Camera mCamera, SurfaceView mPreview, SurfaceHolder.Callback callBack) {
		try {
			if ( mCamera == null ) {	
				mCamera = Camera.open();		
			}else{
				mCamera.reconnect();
			}
			SurfaceHolder mHolder = mPreview.getHolder();				
			mHolder.addCallback(callBack);
			mCamera.setPreviewDisplay(mHolder);	
		} catch(Exception e) {
			// Any failure is only logged. If open threw, the result is null; if a later step
			// threw, the camera comes back without a bound preview. Callers must therefore check
			// for null.
			Log.v("cameraTest", "SLUtil initCamera() " + e.getMessage());
		}
		return mCamera;
	}	
}
