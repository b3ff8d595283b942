/*
 * Settings screen built from R.xml.preferences, where the "notifs" checkbox turns the "interval"
 * setting and every stored "src_" source setting on or off. That enabled state is set once in
 * onCreate and again on each click of the checkbox. When the screen is destroyed it cancels the
 * repeating alarm aimed at MakhbarAlarmReceiver. It then schedules that alarm again from the
 * current preferences if notifications are on.
 */
package ma.makhbar.preferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.Map;

import ma.makhbar.R;
import ma.makhbar.notifications.MakhbarAlarmReceiver;

public class PreferencesActivity extends SherlockPreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		final Preference notifs = findPreference("notifs");
		final Preference interval = findPreference("interval");
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// A snapshot of the stored keys taken once and reused by the click listener, so only
		// sources already saved when the screen opened are toggled.
		final Map<String, ?> allPrefs = prefs.getAll();
		
		// The cast needs "notifs" to be a CheckBoxPreference in the preferences XML.
		if (((CheckBoxPreference)notifs).isChecked()) {
			for (String s: allPrefs.keySet()) {
				if (s.contains("src_")) {
					findPreference(s).setEnabled(true);
				}
			}
			interval.setEnabled(true);
		} else {
			for (String s: allPrefs.keySet()) {
				if (s.contains("src_")) {
					findPreference(s).setEnabled(false);
				}
			}
			interval.setEnabled(false);
		}
		
		// Preference.performClick toggles the checkbox before calling this listener, so isChecked
		// already shows the new state.
		notifs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference notifsCheck = (CheckBoxPreference) preference;
				Preference interval = findPreference("interval");
				
				if (notifsCheck.isChecked()) {
					for (String s: allPrefs.keySet()) {
						if (s.contains("src_")) {
							findPreference(s).setEnabled(true);
						}
					}
					interval.setEnabled(true);
				} else {
					for (String s: allPrefs.keySet()) {
						if (s.contains("src_")) {
							findPreference(s).setEnabled(false);
						}
					}
					interval.setEnabled(false);
				}
				// Returning true marks the click as handled.
				return true;
			} 
		});
	}
	
	// Reset alarm for notifications in the background
	
	@Override
	protected void onDestroy() {
		// Runs whenever the screen closes, changed or not, so the alarm is reset on every exit.
		super.onDestroy();
		
		Log.w("background","prefs changed, reconfiguring background serice");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Same receiver intent and request code 0 as earlier schedules, so alarmMgr.cancel matches
		// and removes the previous alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
		        new Intent(this, MakhbarAlarmReceiver.class),
		        PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Minutes to milliseconds: the default 30 gives 1,800,000 ms. The product is worked out in
		// int before widening, so it holds only up to 35791 minutes.
		long interval = prefs.getInt("interval", 30) * 60 * 1000;
		
		// Cancel previous alarm
		
		alarmMgr.cancel(pendingIntent);

		// Only start if enabled
		
		if (prefs.getBoolean("notifs", true)) {
			// Restart alarm after 15 seconds when preferences change
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			       SystemClock.elapsedRealtime() + 15 * 1000, interval, pendingIntent);
		}
		
	}
}
