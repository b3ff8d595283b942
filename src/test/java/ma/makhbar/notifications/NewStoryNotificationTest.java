/*
 * Tests the background check for new stories. A receiver starts MakhbarBackgroundService, which
 * compares the first source's page with what the home screen loaded and posts a notification that
 * reopens the home screen. The setup leaves one story, b, unseen.
 */
package ma.makhbar.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.List;

import ma.makhbar.HomeActivity;
import ma.makhbar.TestSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NewStoryNotificationTest {
	TestSite site;
	Application app = RuntimeEnvironment.getApplication();

	/** The first source is loaded by the home screen, then one story is added to its page. */
	@Before
	public void loadThenAddAStory() throws Exception {
		site = new TestSite();
		site.frontPage("a");
		Robolectric.buildActivity(HomeActivity.class).setup();
		TestSite.finishTasks();
		site.frontPage("a", "b");
	}

	@After
	public void stop() {
		site.stop();
	}

	/**
	 * notifs is the master switch and src_hespress the first source's box; commit writes both
	 * before the receiver runs.
	 */
	void settings(boolean notifs, boolean source) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifs", notifs)
				.putBoolean("src_hespress", source).commit();
	}

	/** Lets the receiver start the service, and returns the notifications once its run is over. */
	List<Notification> receive(BroadcastReceiver receiver) throws InterruptedException {
		// The receiver is called directly with an empty intent, and the test then starts by hand
		// the service the receiver asked for.
		receiver.onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<MakhbarBackgroundService> service = Robolectric
				.buildService(MakhbarBackgroundService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		// The service is stopped only by its own call, so this polls every 50 ms for up to 20 s
		// until it has stopped itself, which marks the end of its run.
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void theAlarmNotifiesTheNewStoriesOfACheckedSource() throws Exception {
		settings(true, true);
		List<Notification> notifications = receive(new MakhbarAlarmReceiver());

		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Nouveaux articles", shadowOf(notification).getContentTitle());
		// One unseen story gives the count 1 in the text.
		assertEquals("1 nouveaux articles sur Hespress", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("FORCE_RELOAD", false));

		// Opened within ten minutes of the last load, the home screen still scrapes again.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		TestSite.finishTasks();
		// Two stories plus the list's two extra rows.
		assertEquals(4, ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void nothingIsCheckedWithNotifsOrTheSourceOff() throws Exception {
		settings(true, false);
		// BootReceiver leads to the same service run, and with the source unchecked nothing is
		// posted.
		assertTrue(receive(new BootReceiver()).isEmpty());
		settings(false, true);
		// With notifs off nothing is posted either, even though the source is checked.
		assertTrue(receive(new BootReceiver()).isEmpty());
	}
}
