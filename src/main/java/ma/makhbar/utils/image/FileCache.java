/*
 * Gives a URL's file in Context.getCacheDir; ImageLoadingUtils reads it when non-empty and fills
 * it after a download.
 */
package ma.makhbar.utils.image;

import android.content.Context;

import java.io.File;

/**
 * Files in the app's cache folder, one per URL, named by the URL's hash code.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
	}

	/**
	 * Never null: the file may not exist yet.
	 */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
