/*
 * Static state shared across the app: the loaded source list with lookups by id and position, plus
 * a font, a placeholder bitmap, the selected page, and the pull-to-refresh and last-update values
 * set by the loading tasks.
 */
package ma.makhbar.utils;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import ma.makhbar.beans.Source;
import ma.makhbar.beans.Story;

public class SharedClass {
	public static List<Source> sources = new ArrayList<Source>();
	public static Typeface farsiFont;
	public static Bitmap placeholder;
	public static int selected_page = 0;
	public static boolean pullingToRefresh = false;
	public static long lastTimeUpdated = 0;

	public static Source getSourceById(String id) {
		for (Source s : sources) {
			if (id.equals(s.getId()))
				return s;
		}
		return null;
	}

	/**
	 * An unknown id gives 0, the same as the first source.
	 */
	public static int getSourcePositionById(String id) {
		for (Source s : sources) {
			if (id.equals(s.getId()))
				return sources.indexOf(s);
		}
		return 0;
	}

	public static Source getSourceByPosition(int position) {
		return sources.get(position);
	}

	/**
	 * Answers true when the source is unknown or has no stories; otherwise true only if a story
	 * URL contains url as a substring, e.g. a stored a/12 matches a/1.
	 */
	public static boolean doesStoryExist(String sourceId, String url) {
		if (sources != null) {
			Source s = getSourceById(sourceId);
			if (s != null) {
				if (s.getStories() == null || s.getStories().size() == 0)
					return true;
				else {
					for (Story s1 : s.getStories()) {
						if (s1.getUrl().contains(url))
							return true;
					}
					return false;
				}
			} else
				return true;
		}
		return true;
	}

}
