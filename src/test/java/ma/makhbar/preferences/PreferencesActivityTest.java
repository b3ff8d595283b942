/*
 * Tests the settings screen, reached from the home menu. One test checks that the notifs box
 * enables the settings that depend on it. The others check the repeating alarm that closing the
 * screen arms or removes.
 */
package ma.makhbar.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import java.util.List;

import ma.makhbar.HomeActivity;
import ma.makhbar.notifications.MakhbarAlarmReceiver;
import ma.makhbar.TestSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	TestSite site;
	ActivityController<PreferencesActivity> controller;
	PreferencesActivity activity;

	/** Opens the settings the way the app does, from the home screen's menu. */
	@Before
	public void open() throws Exception {
		site = new TestSite();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestSite.finishTasks();
		// Item 0 is the home screen's only menu item, and it starts PreferencesActivity.
		shadowOf(home).clickMenuItem(0);
		Intent started = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(PreferencesActivity.class, started).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		site.stop();
	}

	void clickNotifs() {
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Position 0 is the first preference, the notifs box, so each call toggles it.
		screen.onItemClick(null, null, 0, 0);
	}

	/**
	 * Alarms the shadow AlarmManager still holds; cancelled ones are no longer in this list.
	 */
	List<ScheduledAlarm> alarms() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	@Test
	public void notifsEnablesTheIntervalAndTheSourceBoxes() {
		// notifs starts checked, so the first click turns it off and disables the interval and
		// source settings.
		clickNotifs();
		assertFalse(activity.findPreference("interval").isEnabled());
		assertFalse(activity.findPreference("src_le360").isEnabled());
		clickNotifs();
		assertTrue(activity.findPreference("interval").isEnabled());
		assertTrue(activity.findPreference("src_le360").isEnabled());
	}

	@Test
	public void closingWithNotifsOnArmsTheAlarmEveryInterval() {
		((ListPreference) activity.findPreference("interval")).setValue("60");
		// The interval is in minutes: "60" gives a repeat of 60 × 60 × 1000 = 3,600,000 ms.
		controller.pause().stop().destroy();

		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(MakhbarAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void closingWithNotifsOffLeavesNoAlarm() {
		controller.pause().stop().destroy();
		// With default settings the first closing already arms one alarm.
		assertEquals(1, alarms().size());

		// A second screen, started directly, turns notifs off, and closing it must remove the
		// alarm armed before.
		Intent again = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class);
		controller = Robolectric.buildActivity(PreferencesActivity.class, again).setup();
		activity = controller.get();
		clickNotifs();
		controller.pause().stop().destroy();
		assertTrue(alarms().isEmpty());
	}
}
