/*
 * Background task that gives a news source its story list and binds it to a list fragment.
 * doInBackground reads a serialized Source from a private file named after the source id when
 * there is no pull-to-refresh list or no network. Otherwise, or when that read fails, it scrapes
 * the source's main page with the selectors from its configuration, and a successful scrape is
 * written back to that file. onPostExecute puts the stories in a StoryAdapter and ends the
 * refresh. The static parseConfigFile builds Source objects from a JSON asset, and the task reads
 * and writes flags in SharedClass.
 */
package ma.makhbar.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.actionbarsherlock.app.SherlockListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ma.makhbar.StoryAdapter;
import ma.makhbar.beans.Source;
import ma.makhbar.beans.Story;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExtractionUtils extends AsyncTask<Object, Source, Source> {

	private ProgressDialog dialog;
	private SherlockListFragment fragment;
	private PullToRefreshListView list;
	private Source source;
	private boolean showDialog;
	private static final int TIMEOUT = 6000;
	private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21";
	private static final String CONFIG_FILE = "parseConfig.json";

	public ExtractionUtils() {
		super();
	}

	public ExtractionUtils(SherlockListFragment fragment, PullToRefreshListView list, Source source) {
		super();
		if (fragment != null)
			this.fragment = fragment;
		if(list != null)
			this.list = list;
		this.source = source;
		this.showDialog = false;
		// getSourcePositionById also returns 0 for an id it does not know, so such a source shows
		// the dialog as well.
		if (this.fragment != null) {
			this.dialog = new ProgressDialog(fragment.getActivity());
			// show dialog only for the first source and when not refreshing a list
			this.showDialog = (SharedClass.getSourcePositionById(source.getId()) == 0 && (list == null));
		}
	}

	/**
	 * On a network error the source comes back with an empty story list. It is not saved, and
	 * lastTimeUpdated is left unchanged. The list is handed to the source only once it is filled,
	 * as a tab may already show the source's list.
	 */
	private Source parseSource(Source source) {
		List<Story> stories = new ArrayList<Story>();
		try {
			Log.i("network", "Connecting to " + source.getMainUrl() + "...");

			Long s = System.currentTimeMillis();
			Document document = Jsoup.connect(source.getMainUrl()).userAgent(USER_AGENT).timeout(TIMEOUT).get();
			Log.i("network", "Done extracting from [" + source.getMainUrl() + "]. Took "
					+ (System.currentTimeMillis() - s) / 1000 + " seconds");

			Elements items = document.select(source.getMainSelector());

			for (int i = 0; i < items.size(); i++) {
				Element item = items.get(i);

				Element title = item.select(source.getTitleSelector()).first();
				Element extract = item.select(source.getExtractSelector()).first();
				Element url = item.select(source.getLinkSelector()).first();
				Element thumbnail = item.select(source.getThumbnailSelector()).first();

				// Missing parts become empty strings instead of dropping the item; the title takes
				// all nested text, the extract only its own text.
				String titleString = (title == null) ? "" : title.text();
				String extractString = (extract == null) ? "" : extract.ownText();
				String urlString = (url == null) ? "" : url.attr("href");
				String thumbnailUrl = (thumbnail == null) ? "" : thumbnail.attr("src");

				// Links are joined by plain concatenation, e.g. main URL M and href /a/1 give
				// M/a/1, with no check for a slash between them.
				if (source.isRelativeUrl()) {
					urlString = source.getMainUrl() + urlString;
				}

				// A thumbnail without http in it is also prefixed even when the source is not
				// marked relative, so a missing image becomes the main URL itself.
				if (source.isRelativeThumbnail() || !thumbnailUrl.contains("http")) {
					thumbnailUrl = source.getMainUrl() + thumbnailUrl;
				}

				Story story = new Story(source, titleString, extractString, "", urlString, thumbnailUrl, "");
				story.setSource(source);
				stories.add(story);
			}
		} catch (IOException e) {
			Log.e("network", "Timeout occured while querying [" + source.getMainUrl() + "]");
			source.setStories(stories);
			return source;
		}
		source.setStories(stories);

		saveListToDisc(source);
		SharedClass.lastTimeUpdated = System.currentTimeMillis();
		return source;
	}

	private void saveListToDisc(Source resultSource) {
		// The file name is the source id, the same name doInBackground reads back; any failure,
		// including a null fragment, is only logged.
		try (FileOutputStream fos = this.fragment.getActivity().openFileOutput(resultSource.getId(), Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(resultSource);
			oos.flush();
		} catch (Throwable t) {
			Log.e("", "", t);
		}
	}

	public static List<Source> parseConfigFile(Context context) {
		List<Source> sources = new ArrayList<Source>();
		AssetManager assetManager = context.getAssets();

		InputStream is = null;
		try {
			is = assetManager.open(CONFIG_FILE);
			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			String fileContent = new String(buffer);
			// The asset must be a JSON object whose sources array holds one object per source;
			// keys map to Source fields, e.g. name to title, href to link selector and image to
			// thumbnail selector.
			JSONArray jSources = new JSONObject(fileContent).getJSONArray("sources");

			int n = jSources.length();

			for (int i = 0; i < n; i++) {
				Source source = new Source();
				JSONObject jSrc = jSources.getJSONObject(i);
				Log.i("parse", "Parsing the entry: " + jSrc.getString("id"));
				source.setId(jSrc.getString("id"));
				source.setTitle(jSrc.getString("name"));
				source.setMainUrl(jSrc.getString("url"));
				source.setTitleSelector(jSrc.getString("title"));
				source.setLinkSelector(jSrc.getString("href"));
				source.setThumbnailSelector(jSrc.getString("image"));
				source.setExtractSelector(jSrc.getString("extract"));
				source.setMainSelector(jSrc.getString("main"));
				source.setRelativeUrl(jSrc.getBoolean("relativeUrl"));
				source.setContentSelector(jSrc.getString("content"));
				source.setRelativeThumbnail(jSrc.getBoolean("relativeThumbnail"));
				source.setActive(jSrc.getBoolean("active"));
				sources.add(source);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sources;
	}

	private boolean isInternetWorking() {
		boolean ret = false;
		ConnectivityManager conMgr = (ConnectivityManager) this.fragment.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			ret = true;
		} else {
			Log.v("", "Internet Connection Not Present");
		}
		return ret;
	}

	protected Source doInBackground(Object... params) {
        // Passing any argument to execute marks a pull-to-refresh run; the flag is cleared at the
        // end of this same call.
        if(params.length != 0){
            SharedClass.pullingToRefresh = true;
        }
        Source s = null;
        //first try load from disk if list is null or there is no internet
        if(list == null || !isInternetWorking()){
            try (FileInputStream fis = this.fragment.getActivity().openFileInput(this.source.getId());
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                s = (Source) ois.readObject();
            } catch (Throwable t) {
                Log.i("", "nothing in cache", t);
            }
        }

		// When offline with nothing on disk this still tries the network and yields the source
		// with an empty story list.
		if (s == null) {
			s = parseSource(this.source);
		}

        //set source
        for(Story st : s.getStories()){
            // Stories that come back without a source get the loaded Source as their owner.
            if(st.getSource() == null)
                st.setSource(s);
        }
        //set pulling to false
        if(params.length != 0){
            SharedClass.pullingToRefresh = false;
        }
		return s;
	}

	protected void onPreExecute() {
		if (this.showDialog) {
			this.dialog.setMessage("Chargement...");
			if (!this.dialog.isShowing()) {
				this.dialog.show();
			}
		}
	}

	protected void onPostExecute(Source result) {
        // The dialog and adapter exist only with a fragment; a new StoryAdapter replaces the
        // list's contents on each run.
        if(this.fragment != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            StoryAdapter ad = new StoryAdapter(this.fragment.getActivity(), result.getStories());
            this.fragment.setListAdapter(ad);
            ad.notifyDataSetChanged();
        }
		// Tells the pull-to-refresh list the refresh is done so it stops its indicator.
		if(this.list != null){
		    this.list.onRefreshComplete();
        }
	}
}
