/*
 * Shows a memory hit at once, and otherwise starts an ImageLoadingUtils task that shares this
 * loader's two caches.
 */
package ma.makhbar.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import ma.makhbar.utils.ImageLoadingUtils;

/**
 * Shows pictures by URL: from memory when they are there, else fetched off the main thread (from
 * the file cache or the network) and set on the view on the main thread.
 */
public class ImageLoader {

	private MemoryCache memoryCache = new MemoryCache();
	private FileCache fileCache;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * A thumbnail (fullSize false) is decoded down to thumbnail size. A recycled view shows only
	 * the picture it was last asked for.
	 */
	public void DisplayImage(final String url, final ImageView imageView, boolean fullSize) {
		// The tag is set first so that a later call for the same view replaces it, and the check
		// in onPostExecute then drops this older result.
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.getBitmap(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		// Runs on the thread pool, so pictures load in parallel; TestSite.finishTasks, which waits
		// only on the serial executor, does not wait for them.
		new ImageLoadingUtils(memoryCache, fileCache) {
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fullSize);
	}
}
