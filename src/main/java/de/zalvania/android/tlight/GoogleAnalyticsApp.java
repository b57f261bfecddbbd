package de.zalvania.android.tlight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application that caches one analytics tracker per TrackerName.
 */
public class GoogleAnalyticsApp extends Application {
   private static final String PROPERTY_ID = "YOUR_TRACKING_ID";
   public static int GENERAL_TRACKER = 0;
   public enum TrackerName {
      APP_TRACKER, // Tracker used only in this app.
      GLOBAL_TRACKER, // Tracker shared across apps.
      ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
   }
   public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
   /**
    * This method is synchronized so two callers cannot each create a tracker for the same name.
    * Every name uses the same property id.
    */
   synchronized public Tracker getTracker(TrackerName appTracker) {
      if (!mTrackers.containsKey(appTracker)) {
         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
         Tracker t = analytics.newTracker(PROPERTY_ID);
         mTrackers.put(appTracker, t);
      }
      return mTrackers.get(appTracker);
   }

   @Override
   /**
    * Called when the application is started; sends an app view hit.
    */
   public void onCreate() {
      Tracker t = getTracker(TrackerName.APP_TRACKER);
      t.send(new HitBuilders.AppViewBuilder().build());
   }
}
