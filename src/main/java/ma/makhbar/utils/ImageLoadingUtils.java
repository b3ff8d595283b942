/*
 * readBytes takes a picture's bytes from the file cache when a non-empty file exists, or else
 * downloads them and saves them there. doInBackground then decodes the bytes, downsampled unless
 * full size is asked for, and puts the result in the memory cache. ImageLoader subclasses this
 * task to set the result on a view.
 */
package ma.makhbar.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ma.makhbar.utils.image.FileCache;
import ma.makhbar.utils.image.MemoryCache;

/**
 * Background task that gives the Bitmap of a picture URL. Its parameters are the URL and whether
 * the picture is kept at full size; otherwise it is decoded down to thumbnail size. Either cache
 * may be null: the picture is then fetched and kept nowhere.
 */
public class ImageLoadingUtils extends AsyncTask<Object, Void, Bitmap> {

	private static final int TIMEOUT = 6000;
	private static final int THUMBNAIL_SIZE = 100;

	private MemoryCache memoryCache;
	private FileCache fileCache;

	public ImageLoadingUtils(MemoryCache memoryCache, FileCache fileCache) {
		super();
		this.memoryCache = memoryCache;
		this.fileCache = fileCache;
	}

	private byte[] readBytes(String url) throws IOException {
		File f = fileCache == null ? null : fileCache.getFile(url);
		InputStream in;
		// File.length is 0 for a missing file too, so both an absent and an empty cache file lead
		// to a download.
		if (f != null && f.length() > 0) {
			in = new FileInputStream(f);
		} else {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			in = connection.getInputStream();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Only downloaded bytes are written, and only after the whole body is read; an empty
		// download leaves an empty file, which counts as not cached next time.
		if (f != null && f.length() == 0) {
			try (FileOutputStream fos = new FileOutputStream(f)) {
				out.writeTo(fos);
			}
		}
		return out.toByteArray();
	}

	protected Bitmap doInBackground(Object... params) {
		String url = (String) params[0];
		boolean fullSize = (Boolean) params[1];
		try {
			byte[] data = readBytes(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (!fullSize) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inJustDecodeBounds = false;
				// Doubles the sample size while halving again keeps both sides at least 100 px: an
				// 800×600 picture goes 1, 2, 4 and stops, since 800/8 is 100 but 600/8 is 75, so
				// it decodes at 200×150.
				options.inSampleSize = 1;
				while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE
						&& options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
					options.inSampleSize *= 2;
				}
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Bytes that do not decode give null, which is not cached.
			if (memoryCache != null && bitmap != null) {
				memoryCache.put(url, bitmap);
			}
			return bitmap;
		} catch (IOException e) {
			Log.e("network", "Could not load the picture [" + url + "]", e);
			return null;
		}
	}
}
