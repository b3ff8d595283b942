/*
 * IntentService that checks enabled sources for stories not seen before and posts a notification
 * for each source that has some. On each request it first reads the "notifs" preference and stops
 * if it is off. Next it gathers the source ids from stored "src_" keys and needs an active
 * connection. It takes the source list from SharedClass if loaded, else from the parsed config
 * file. Every source is scraped with jsoup, and its item links are checked against
 * SharedClass.doesStoryExist.
 */
package ma.makhbar.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ma.makhbar.HomeActivity;
import ma.makhbar.R;
import ma.makhbar.beans.Source;
import ma.makhbar.utils.ContentCache;
import ma.makhbar.utils.ExtractionUtils;
import ma.makhbar.utils.SharedClass;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MakhbarBackgroundService extends IntentService {
	private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21";
	/**
	 * Milliseconds, so each page fetch gives up after 6 seconds.
	 */
	private static final int TIMEOUT = 6000;
	ContentCache contentCache;

	public MakhbarBackgroundService(String name) {
		super(name);
	}

	/**
	 * Android creates services through a public no-argument constructor, and this one gives the
	 * worker an empty name.
	 */
	public MakhbarBackgroundService() {
		super("");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Built before super.onStart queues the intent, so it is already there when onHandleIntent
		// runs on the worker thread.
		contentCache = new ContentCache(this);
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("notifs", true)) {
			Log.i("background", "Background service invoked, "
					+ "checking for new stories (will notify if present)");
		} else {
			Log.i("background",
					"notifications have been turned off. not checking!");
			return;
		}

		List<String> sourcesToUpdate = new ArrayList<String>();

		// Determine which sources should be updated

		Map<String, ?> allPrefs = prefs.getAll();

		// Only keys already saved in preferences are seen here, so a source whose "src_" key was
		// never stored is not checked, despite the true default below.
		for (String s : allPrefs.keySet()) {
			if (s.contains("src_")) {
				if (prefs.getBoolean(s, true)) {
					sourcesToUpdate.add(s.replace("src_", ""));
				}
			}
		}

		if (isInternetWorking()) {
			// Prefers the list already held by SharedClass and parses the config file only when
			// that is null.
			List<Source> sources = SharedClass.sources != null
					? SharedClass.sources : ExtractionUtils
					.parseConfigFile(this);

			for (Source source : sources) {
				if (source.isActive()
						&& sourcesToUpdate.contains(source.getId())) {
					Log.i("background", "checking " + source.getId() + "...");

					int numberNewStories = 0;

					try {
						Document document = Jsoup.connect(source.getMainUrl())
								.userAgent(USER_AGENT).timeout(TIMEOUT).get();
						Elements items = document.select(source
								.getMainSelector());

						for (int i = 0; i < items.size(); ++i) {
							Element item = items.get(i);
							Elements urls = item
									.select(source.getLinkSelector());
							// An item with no matching link gives "", which is still passed to
							// doesStoryExist like a real URL.
							String storyUrl = urls.first() == null ? "" : urls
									.first().attr("href");

							// Each item whose link is unknown for this source adds one to the
							// count.
							if (!SharedClass.doesStoryExist(source.getId(),
									storyUrl)) {
								numberNewStories++;
							}
						}

						// Notifies from inside the try, so a fetch or parse error for this source
						// drops its count silently and the loop goes on to the next source.
						if (numberNewStories > 0) {
							Log.i("background", "new shit. notifying...");
							notifyNewStories(this, source.getTitle(),
									numberNewStories);
						}
					} catch (Exception e) {
						// Skip this source on failure
					}
				} else {
					Log.i("background", "skipping " + source.getId());
				}
			}

			// Holds the worker thread for 5 seconds after all sources are done, only when the
			// network was up.
			SystemClock.sleep(5000);
		}
	}

	private void notifyNewStories(Context context, String source, int number) {
		Intent notificationIntent = new Intent(context, HomeActivity.class);

		// Sets the FORCE_RELOAD extra to true on the intent that opens HomeActivity.
		notificationIntent.putExtra("FORCE_RELOAD", true);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.notificon,
				"Makhbar", System.currentTimeMillis());
		// Removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, "Nouveaux articles",
				number + " nouveaux articles sur " + source, contentIntent);

		// Uses notification id 0 every time, so when two sources have new stories only the last
		// one's notification stays shown.
		notificationMgr.notify(0, notification);
	}

	/**
	 * Returns true only when an active network exists and is both available and connected, and
	 * logs otherwise.
	 */
	public boolean isInternetWorking() {
		boolean success = false;
		ConnectivityManager connect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (connect.getActiveNetworkInfo() != null
				&& connect.getActiveNetworkInfo().isAvailable()
				&& connect.getActiveNetworkInfo().isConnected()) {
			success = true;
		} else {
			Log.v("", "Internet Connection Not Present");
			success = false;
		}

		return success;
	}
}
