/*
 * Holds app-wide state in static fields: one SharedPreferences file opened in onCreate, the
 * current theme index and light/dark choice, and a cached string list. Activities call applyTheme
 * or applyAltTheme before setupToolbar, because the toolbar choice and its color read the fields
 * those methods set. It also wraps typed preference reads and writes and keeps capped search and
 * tag histories. It schedules and cancels a broadcast alarm to ReceiverNotifyWrite at a time of
 * day, and builds ad-request extras from the consent status. Every static accessor depends on
 * onCreate having run first.
 */
package in.fenridex.diarybook.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.service.ReceiverNotifyWrite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LApplication extends Application {
	
	/**
	 * Keeps the very list reference passed to setCachedItems, and is null until that is called.
	 */
	private static ArrayList<String> cachedItems;
	/**
	 * Written only by applyTheme and applyAltTheme, and read later by setupToolbar and getThemeId.
	 */
	private static int themeId;
	/**
	 * 1 means light mode and any other value means dark; it stays 0 until a theme has been
	 * applied.
	 */
	private static int lightDark;
	
	private static SharedPreferences prefs;
	private static LApplication instance;
	
	/**
	 * Read by createAdRequestBundle at call time, so a change here affects only later ad requests.
	 */
	public static ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
	
	public LApplication() {
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// getAppContext, getColorRes and getDrawableRes dereference this, so they work only after
		// this assignment.
		instance = this;
		
		prefs = getSharedPreferences("com.skydot.privatenotepad.withlock", Context.MODE_PRIVATE);
		
		// The builder has no detections enabled, so this replaces any existing VM policy with one
		// that checks nothing.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        
        MobileAds.initialize(this);	
	}
	
	public static int applyTheme(androidx.appcompat.app.AppCompatActivity activity) {
		// With nothing stored, theme index 9 and light mode are used; the index goes straight into
		// AppTheme.themes, so a stored id must be within that list's range.
		themeId = prefs.getInt("theme_id", 9);
        lightDark = prefs.getInt("light_dark", 1);   //default light mode
        activity.setTheme(1 == lightDark ? AppTheme.themes.get(themeId).lightThemeRes : AppTheme.themes.get(themeId).darkThemeRes);

        return lightDark;		
	}
	
	public static int applyAltTheme(androidx.appcompat.app.AppCompatActivity activity) {
		themeId = prefs.getInt("theme_id", 9);
        lightDark = prefs.getInt("light_dark", 1);   //default light mode
        // Same lookup as applyTheme, but it picks the NoContextual variants of the theme.
        activity.setTheme(1 == lightDark ? AppTheme.themes.get(themeId).lightNoContextualRes : AppTheme.themes.get(themeId).darkNoContextualRes);

        return lightDark;		
	}
	
	public static int getColorRes(int id) {
		return ContextCompat.getColor(getAppContext(), id);	
	}
	
	public static Drawable getDrawableRes(int id) {
		return ContextCompat.getDrawable(getAppContext(), id);	
	} 
	
	public static Context getAppContext() {
     	return instance.getApplicationContext();
	}
	
	public static Toolbar setupToolbar(androidx.appcompat.app.AppCompatActivity activity, boolean displayBack) {
        Toolbar toolbar;
                
        // Uses the mode cached by the last applyTheme call; the layout must contain both
        // app_bar_main and app_bar_main_dark, and the unused one is removed so only one stays on
        // screen.
        if (1 == lightDark) {
            toolbar = activity.findViewById(R.id.app_bar_main);
            ((ViewGroup) toolbar.getParent()).removeView(activity.findViewById(R.id.app_bar_main_dark));
        } else {
            toolbar = activity.findViewById(R.id.app_bar_main_dark);
            ((ViewGroup) toolbar.getParent()).removeView(activity.findViewById(R.id.app_bar_main));
        }
                    
        // The background comes from lightColor in both light and dark mode.
        toolbar.setBackgroundColor(AppTheme.themes.get(themeId).lightColor);
        
        activity.setSupportActionBar(toolbar);
        
        if (displayBack) { 
        	// getSupportActionBar is non-null here because setSupportActionBar has just installed
        	// the toolbar.
        	activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        	activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        }
        
       
        return toolbar;
	}
	
	/**
	 * Removes up to limit elements in the set's own iteration order, changing the set in place; a
	 * limit larger than the set just empties it.
	 */
	private static void trimSet(int limit, Set<String> set) {
		Iterator<String> it = set.iterator();
		
		int i = limit;
		
		while(it.hasNext() && i > 0) {
			
			it.next();
			it.remove();
			
			i--;
		}
	}
	
	public static void cancelAlarm(Context context, int requestCode) {
	    Intent intent = new Intent(context, ReceiverNotifyWrite.class);
	    // Uses the same target class and requestCode as setAlarm, so the PendingIntent matches the
	    // scheduled one and cancel removes it; a different requestCode cancels nothing.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    alarmManager.cancel(pendingIntent);

	    AppLog.logInfo("ContentValues", "cancelAlarm ");
	}
	
	public static void setAlarm(Context context, int iHour, int iMin, int requestCode) {
	    Calendar cal = Calendar.getInstance();
	    long currTime = cal.getTimeInMillis();

	    // Keeps today's date and replaces the time with iHour:iMin:00.000.
	    cal.set(Calendar.HOUR_OF_DAY, iHour);
	    cal.set(Calendar.MINUTE, iMin);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);

	    long fixTime = cal.getTimeInMillis();

	    /* Broadcast to ReceiverNotifyWrite at the given time */
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		 
	    Intent intent = new Intent(context, ReceiverNotifyWrite.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
	    
	    // Example: at 21:00 a request for 20:30 becomes 20:30 tomorrow, after adding 86,400,000
	    // ms; an exactly equal time is not moved.
	    if (currTime > fixTime) {
	        // time already passed today
	        fixTime = fixTime + (1000 * 3600 * 24); //one more day
	    }
	    
	    // On API 23 and up it fires exactly even while idle, on 19 to 22 it fires exactly, and
	    // below 19 nothing is scheduled; each call sets a single alarm that does not repeat.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			  
		  if (alarmManager != null) {
			 alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fixTime, pendingIntent);
		  }
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		  if (alarmManager != null) {
			  alarmManager.setExact(AlarmManager.RTC_WAKEUP, fixTime, pendingIntent);
		  }
	    }

	    AppLog.logInfo("ContentValues", "setAlarm hour : " + iHour + ", min : " + iMin);
	}
	
	public static int getPrefInt(String key, int defaultVal) {
		
		return prefs.getInt(key, defaultVal);
	}
	
	public static long getPrefLong(String key, long defaultVal) {
		return prefs.getLong(key, defaultVal);
	}
	
	public static void saveInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public static void saveLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	public static String getPrefString(String key, String defaultVal) {
		
		return prefs.getString(key, defaultVal);
	}	
	
	public static void saveString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public static boolean getPrefBoolean(String key, boolean defaultVal) {
		
		return prefs.getBoolean(key, defaultVal);
	}	
	
	public static void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}		
	
	public static int getThemeId() {
		return themeId;
	}
	
	public static void setCachedItems(ArrayList<String> items) {
		cachedItems = items;
	}
	
	public static Set<String> getSearchHistory() {
		
		return prefs.getStringSet("search_history", new HashSet<>());
	}	
	
	public static void saveSearchHistory(Set<String> stringSet) {
		
		// copy, the set returned by SharedPreferences must not be modified
		Set<String> currentSet = new HashSet<>(getSearchHistory());
		
		// Trims the caller's own set in place down to 10 entries before merging.
		if (stringSet.size() > 10) {
			
			int diff = stringSet.size() - 10;
		
			trimSet(diff, stringSet);
		}
		
		// Example: 8 stored and 5 new gives diff = 8 - (10 - 5) = 3, so three stored entries are
		// dropped and at most 10 remain after the merge, fewer where entries overlap; with exactly
		// 10 new entries every stored one is dropped.
		if (currentSet.size() + stringSet.size() > 10) {
			
			int diff = currentSet.size() - (10 - stringSet.size());
			
			if (diff > 0) {
				
				trimSet(diff, currentSet);
			}
		}		
		
		currentSet.addAll(stringSet);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("search_history", currentSet);
		editor.apply();		
	}
	
	public static void clearSearchHistory() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("search_history", new HashSet<String>());
		editor.apply();		
	}	
	
	public static Set<String> getTagHistory() {
		
		return prefs.getStringSet("tag_history", new HashSet<>());
	}	
	
	public static void saveTagHistory(Set<String> stringSet) {
		
		// copy, the set returned by SharedPreferences must not be modified
		Set<String> currentSet = new HashSet<>(getTagHistory());
		
		// Same trimming and merging as saveSearchHistory, with a cap of 30.
		if (stringSet.size() > 30) {
			
			int diff = stringSet.size() - 30;
		
			trimSet(diff, stringSet);
		}
		
		if (currentSet.size() + stringSet.size() > 30) {
			
			int diff = currentSet.size() - (30 - stringSet.size());
			
			if (diff > 0) {
				
				trimSet(diff, currentSet);
			}
		}		
		
		currentSet.addAll(stringSet);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("tag_history", currentSet);
		editor.apply();		
	}
	
	public static void clearTagHistory() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("tag_history", new HashSet<String>());
		editor.apply();		
	}	
	
	public static ArrayList<String> getCachedItems() {
		return cachedItems;
	}

	public static int getLightDark() {
		return lightDark;
	}	
	
	public static Bundle createAdRequestBundle() {
		Bundle extras = new Bundle();
		// Adds npa=1 only for non-personalized consent; in every other case the bundle is empty.
		if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
			extras.putString("npa", "1");
		}
		
		return extras;
	}

}
