/*
 * Every test builds one. The constructor starts the server and resets the static SharedClass
 * state, so that no test sees another's sources, selected tab or load time. Pages sit in a
 * path-to-bytes map that tests change while the app runs. finishTasks lets a test wait for the
 * app's queued background work.
 */
package ma.makhbar;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ma.makhbar.beans.Source;
import ma.makhbar.utils.ExtractionUtils;
import ma.makhbar.utils.SharedClass;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves the news pages of the tests from 127.0.0.1 and points the sources of parseConfig.json at
 * it, the way HomeActivity loads them.
 */
public class TestSite {
	final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	final HttpServer server;
	final String url;

	public TestSite() throws IOException {
		// Port 0 takes any free port; the real one is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
			// An unknown path, or a page stored as empty bytes, gives 404 with length -1, which
			// sends no body.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();

		SharedClass.sources.clear();
		SharedClass.sources.addAll(ExtractionUtils.parseConfigFile(RuntimeEnvironment.getApplication()));
		for (Source source : SharedClass.sources) {
			// The source with id hespress is served from url + "/hespress", the only front page
			// written here; the other sources get 404.
			source.setMainUrl(url + "/" + source.getId());
		}
		SharedClass.selected_page = 0;
		SharedClass.lastTimeUpdated = 0;
	}

	/** A front page in the markup the first source's selectors read. */
	public void frontPage(String... stories) {
		StringBuilder html = new StringBuilder("<html><body>");
		for (String story : stories) {
			html.append("<div class=\"card\"><a href=\"").append(url).append("/story/").append(story)
					.append("\"><img src=\"/img/").append(story).append(".png\"><h3 class=\"card-title\">Titre ")
					.append(story).append("</h3></a><p class=\"card-text\">Extrait ").append(story).append("</p></div>");
			page("/story/" + story, "<html><body><div class=\"article-content\"><p>Texte " + story
					+ "</p><p>Suite " + story + "</p></div></body></html>");
		}
		// Each call replaces the front page, while story pages from earlier calls stay in the map.
		page("/hespress", html.append("</body></html>").toString());
	}

	void page(String path, String html) {
		pages.put(path, html.getBytes(StandardCharsets.UTF_8));
	}

	public void stop() {
		server.stop(0);
	}

	/** Waits for the app's queued background tasks, then runs what they posted to the main thread. */
	public static void finishTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// every task queued before it; thread-pool tasks are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			// A timeout is not reported: after 20 s the method goes on as if the tasks were done.
			done.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
