/*
 * Drives the story screen under Robolectric against the local TestSite, serving stories a, b and
 * c. Each test opens a story by tapping its row on the home list. The tests check the story's
 * text, that the text is kept for a later opening, the text-size menu, a cancelled Facebook share
 * and a picture that arrives after the text.
 */
package ma.makhbar;

import static ma.makhbar.TestSite.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Settings;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ma.makhbar.utils.ContentCache;
import ma.makhbar.utils.ContentLoadingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
	TestSite site;

	@Before
	public void serve() throws Exception {
		site = new TestSite();
		site.frontPage("a", "b", "c");
		// Nothing is sent to Facebook from the tests.
		Settings.setExecutor(command -> { });
	}

	@After
	public void stop() {
		site.stop();
	}

	/** Taps the given story of the first tab's list and opens the screen that the tap starts. */
	static ContentActivity open(int story) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits for the front-page scrape so that the list has its rows before the tap.
		finishTasks();
		ListView list = HomeActivityTest.list(home);
		// Row 0 is the list's header, so story n sits at position n + 1.
		int position = story + 1;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent started = shadowOf(home).getNextStartedActivity();
		ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
		// Second wait: the story text loads in the background after the screen starts.
		finishTasks();
		return activity;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedStoryShowsItsTextAndKeepsItForTheNextOpening() {
		ContentActivity activity = open(1);
		assertEquals("Titre b", text(activity, R.id.content_headline));
		// Each matched paragraph is followed by a blank line, so the page's two paragraphs give
		// "Texte b\n\nSuite b\n\n".
		assertEquals("Texte b\n\nSuite b\n\n", text(activity, R.id.content_text));
		assertEquals("Source: " + site.url + "/story/b", text(activity, R.id.source));

		// Without the page the server answers 404, so the second opening can only show the text
		// kept by the first.
		site.pages.remove("/story/b");
		assertEquals("Texte b\n\nSuite b\n\n", text(open(1), R.id.content_text));
	}

	@Test
	public void theMenuMakesTheTextTwoSpBiggerOrSmaller() {
		ContentActivity activity = open(0);
		TextView content = (TextView) activity.findViewById(R.id.content_text);
		float size = content.getTextSize();
		float twoSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2,
				activity.getResources().getDisplayMetrics());

		shadowOf(activity).clickMenuItem(R.id.size_plus);
		assertEquals(size + twoSp, content.getTextSize(), 0.01);
		// Reading the size on a newly opened screen shows that the change outlives the screen it
		// was made on.
		assertEquals(size + twoSp, ((TextView) open(2).findViewById(R.id.content_text)).getTextSize(), 0.01);
		shadowOf(activity).clickMenuItem(R.id.size_minus);
		assertEquals(size, content.getTextSize(), 0.01);
	}

	@Test
	public void sharingOpensTheFacebookLoginAndACancelledLoginPostsNothing() {
		ContentActivity activity = open(0);
		activity.findViewById(R.id.share_facebook).performClick();

		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A cancelled login must leave the screen open and show no publish confirmation; if no
		// toast was shown at all, getTextOfLatestToast is null and the check still holds.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);

		assertFalse(activity.isFinishing());
		assertNotEquals(activity.getString(R.string.fb_publish_confirmed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoryPictureShowsWhenItArrivesWithoutHoldingUpTheText() throws Exception {
		ContentActivity activity = open(0);
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notificon.png"));
		CountDownLatch textShown = new CountDownLatch(1);
		// This more specific context wins over TestSite's "/" for this path, and its handler holds
		// the reply until the latch opens, for at most 10 s.
		site.server.createContext("/late.png", exchange -> {
			try {
				textShown.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		TextView text = new TextView(activity);
		ImageView picture = new ImageView(activity);
		// The task takes the picture URL and its view as parameters, next to the page and selector
		// it reads the text from.
		new ContentLoadingUtils(activity, ".article-content p", site.url + "/story/c", text,
				new ContentCache(activity)).execute(site.url + "/late.png", picture);
		finishTasks();
		assertEquals("Texte c\n\nSuite c\n\n", text.getText().toString());
		// The text is already set while the picture reply is still held back, which shows that the
		// text does not wait for the picture.
		assertNull(picture.getDrawable());

		textShown.countDown();
		finishTasks();
		assertNotNull(picture.getDrawable());
	}
}
