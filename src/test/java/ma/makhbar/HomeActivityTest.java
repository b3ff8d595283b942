/*
 * Checks the home screen against TestSite. The tests cover its tabs and story rows after start,
 * pull-to-refresh, the ten-minute rule for scraping again on resume, and the saved copy shown with
 * no network. In these asserts the adapter count is the number of stories plus two: three stories
 * give 5, and two give 4.
 */
package ma.makhbar;

import static ma.makhbar.TestSite.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import ma.makhbar.beans.Story;
import ma.makhbar.utils.SharedClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	TestSite site;

	@Before
	public void serve() throws Exception {
		site = new TestSite();
	}

	@After
	public void stop() {
		site.stop();
	}

	static ListView list(HomeActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The stories that the first tab's list shows, after its header row. */
	static Story row(HomeActivity activity, int position) {
		return (Story) list(activity).getAdapter().getItem(position + 1);
	}

	static HomeActivity start() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		finishTasks();
		return activity;
	}

	@Test
	public void startsWithOneTabPerSourceAndListsTheFirstSourceStories() throws Exception {
		site.frontPage("a", "b", "c");
		site.pages.put("/hespress/img/b.png", Files.readAllBytes(Paths.get("src/main/res/drawable/notificon.png")));
		HomeActivity activity = start();
		assertEquals(5, list(activity).getAdapter().getCount());

		ActionBar bar = activity.getSupportActionBar();
		// The tabs and their order come from parseConfig.json, and tab 0 is selected because
		// TestSite resets selected_page.
		assertEquals(2, bar.getTabCount());
		assertEquals("Hespress", bar.getTabAt(0).getText());
		assertEquals("Le360", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());

		Story story = row(activity, 1);
		assertEquals("Titre b", story.getTitle());
		assertEquals("Extrait b", story.getExtract());
		assertEquals(site.url + "/story/b", story.getUrl());
		// The markup's src is /img/b.png, and the story reports it under the source's main URL,
		// which TestSite set to /hespress.
		assertEquals(site.url + "/hespress/img/b.png", story.getThumbnail());
		// Position 2 is story b: the header is at 0 and a is at 1.
		View row = list(activity).getAdapter().getView(2, null, list(activity));
		assertEquals("Titre b", ((TextView) row.findViewById(R.id.storyTitle)).getText().toString());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.storyThumbnail);
		// Thumbnails load on the thread pool, which finishTasks does not wait for, so this polls
		// for up to 10 s (200 × 50 ms), idling the main looper each time so that the result gets
		// set.
		for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 48 px is under twice the 100 px thumbnail size, so the sample size stays 1 and the width
		// is kept.
		assertEquals(48, thumbnail.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void pullToRefreshAndComingBackAfterTenMinutesScrapeAgain() {
		site.frontPage("a");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = controller.get();
		finishTasks();
		site.frontPage("a", "b");

		PullToRefreshListView pullToRefresh = (PullToRefreshListView) activity.findViewById(R.id.mainlist);
		long now = SystemClock.uptimeMillis();
		// A press at y 10, dragged down to 300 and released: a long enough pull to start a
		// refresh.
		for (float[] touch : new float[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
				{MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) touch[0], 100, touch[1], 0));
		}
		finishTasks();
		assertEquals(4, list(activity).getAdapter().getCount());
		assertEquals("Titre b", row(activity, 1).getTitle());

		site.frontPage("a", "b", "c");
		// Resumed within ten minutes of the last load, the screen keeps its list, so the new story
		// c does not show.
		controller.pause().resume();
		finishTasks();
		assertEquals(4, list(activity).getAdapter().getCount());

		// 601,000 ms is ten minutes and one second ago, just past the window, so the next resume
		// scrapes again.
		SharedClass.lastTimeUpdated = System.currentTimeMillis() - 601000;
		controller.pause().resume();
		finishTasks();
		assertEquals(5, list(activity).getAdapter().getCount());
	}

	@Test
	public void withoutNetworkTheSavedCopyIsShown() {
		site.frontPage("a", "b");
		start();
		site.frontPage("a", "b", "c");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app falls back to its saved copy, the two stories from the
		// first start, and shows a toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// Forces a scrape attempt on start, so only the missing network keeps c out of the list.
		SharedClass.lastTimeUpdated = 0;
		HomeActivity activity = start();
		assertEquals(4, list(activity).getAdapter().getCount());
		assertEquals("Titre a", row(activity, 0).getTitle());
		assertEquals("Aucun accès internet.", ShadowToast.getTextOfLatestToast());
	}
}
