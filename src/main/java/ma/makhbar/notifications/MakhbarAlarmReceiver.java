/*
 * Logs each broadcast it gets, such as the repeating alarm PreferencesActivity schedules, and
 * starts MakhbarBackgroundService for one new-story check.
 */
package ma.makhbar.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MakhbarAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("background","Orders have arrived. The Background service shall start.");
		context.startService(new Intent(context, MakhbarBackgroundService.class));
	}

}
