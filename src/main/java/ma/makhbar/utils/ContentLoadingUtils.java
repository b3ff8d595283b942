/*
 * Background task that fills a TextView with an article's text. doInBackground takes the text from
 * ContentCache when present, and otherwise scrapes contentUrl with Jsoup and stores the result.
 * onPreExecute shows a progress dialog and onPostExecute dismisses it before setting the text on
 * the view. When a picture URL and an ImageView were passed to execute, a second task then loads
 * the picture.
 */
package ma.makhbar.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentLoadingUtils extends AsyncTask<Object, String, String> {

	private ProgressDialog dialog;
	private String contentSelector;
	private String contentUrl;
	private TextView content;
	private String picUrl;
	private ImageView picView;
	private ContentCache cache;

	/**
	 * Connection timeout in milliseconds passed to Jsoup, so 6000 waits six seconds.
	 */
	private static final int TIMEOUT = 6000;
	private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21";
	
	public ContentLoadingUtils() {
		super();
	}

	public ContentLoadingUtils(Context context, String contentSelector,
			String contentUrl, TextView content, ContentCache cache) {
		super();
		this.contentSelector = contentSelector;
		this.contentUrl = contentUrl;
		this.content = content;
		this.cache = cache;
		this.dialog = new ProgressDialog(context);
	}

	/*
	 * method used to load story content if cache is empty
	 */
	private String loadContent() {
		String result = "";
		try {
			Log.i("network", "Connecting to " + contentUrl + "...");
			Long s = System.currentTimeMillis();
			Document document = Jsoup.connect(contentUrl).userAgent(USER_AGENT).timeout(TIMEOUT).get();
			Log.i("network", "Done extracting from [" + contentUrl + "]. Took "
					+ (System.currentTimeMillis() - s) / 1000 + " seconds");

			Elements items = document.select(contentSelector);
			for (int j = 0; j < items.size(); j++) {
				// ownText skips text inside child elements; when that is empty, the text of the
				// element and all its children is used. Each element ends with a blank line, e.g.
				// two matches A and B give A\n\nB\n\n.
				String extractedContent = items.get(j).ownText();
				if (extractedContent.equals("")) {
					extractedContent = items.get(j).text();
				}

				result += extractedContent;
				result += "\n\n";
			}
		} catch (IOException e) {
			Log.e("network", "Timeout occured while querying [" + contentUrl
					+ "]");
		}
		return result;
	}

	protected String doInBackground(Object... urls) {
		// Exactly two arguments are read as picture URL then ImageView; any other count leaves
		// both null and no picture is loaded.
		if (urls.length == 2) {
			this.picUrl = (String) urls[0];
			this.picView = (ImageView) urls[1];
		}
		// first try to get content from cache
		String content = this.cache.loadFromFile(this.contentUrl);
		// An empty string counts as a miss, so a page whose earlier fetch failed and was saved as
		// empty text is fetched again.
		if (content == null || content.equals("")) {
			content = this.loadContent();
			this.cache.saveToFile(this.contentUrl, content);
		}

		return content;
	}

	protected void onPreExecute() {
		this.dialog.setMessage("Chargement...");
		if (!this.dialog.isShowing()) {
			this.dialog.show();
		}
	}

	protected void onPostExecute(String result) {
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		
		AndroidReshape.setText(this.content, result);

		if (this.picUrl != null && this.picView != null) {
			// The picture is shown when its own task ends, so the screen is not held up meanwhile.
			new ImageLoadingUtils(null, null) {
				@Override
				protected void onPostExecute(Bitmap bm) {
					picView.setImageBitmap(bm);
				}
			}.execute(this.picUrl, false);
		}
	}

}
