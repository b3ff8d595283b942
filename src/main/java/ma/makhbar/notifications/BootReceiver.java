/*
 * On any broadcast it receives, starts MakhbarBackgroundService once without checking the intent's
 * action.
 */
package ma.makhbar.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startServiceIntent = new Intent(context, MakhbarBackgroundService.class);
		context.startService(startServiceIntent);
	}

}
