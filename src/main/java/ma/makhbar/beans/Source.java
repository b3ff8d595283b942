/*
 * Serializable bean holding one news source's scraping settings: its id, title, page URL, the CSS
 * selector strings and two flags, plus an optional list of stories. MakhbarBackgroundService
 * fetches mainUrl with jsoup, selects story items with mainSelector and then the link in each item
 * with linkSelector. It skips the source unless active is true and its id matches an enabled
 * preference.
 */
package ma.makhbar.beans;

import java.io.Serializable;
import java.util.List;

public class Source implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false and neither constructor sets it, so a new Source is skipped by the
	 * background check until setActive(true) is called.
	 */
	boolean active;
	/**
	 * Null until setStories is called, because no constructor fills it.
	 */
	List<Story> stories;

	String title;

	/**
	 * Compared with preference keys after "src_" is removed, so id "abc" is checked only while the
	 * stored key "src_abc" is true.
	 */
	String id;

	String lastUpdate;

	String mainUrl;

	/**
	 * Passed to jsoup's select on the fetched page, and each match counts as one story item.
	 */
	String mainSelector;

	String titleSelector;

	String extractSelector;

	String thumbnailSelector;

	/**
	 * Applied inside each item, and the href of its first match is the story's identity for the
	 * new-story check.
	 */
	String linkSelector;

	boolean relativeThumbnail;

	boolean relativeUrl;

	String contentSelector;

	public Source() {
	}

	/**
	 * Sets only id, title, lastUpdate and mainUrl. The selectors stay null and the flags false, so
	 * they must be set before the source is scraped.
	 */
	public Source(String id, String title, String lastUpdate, String mainUrl) {
		this.title = title;
		this.id = id;
		this.lastUpdate = lastUpdate;
		this.mainUrl = mainUrl;
	}

	/**
	 * Argument order differs from field order: contentSelector comes before the two flags. Match
	 * positions carefully when calling.
	 */
	public Source(String id, String title, String lastUpdate, String mainUrl,
			String mainSelector, String titleSelector,
			String extractSelector, String thumbnailSelector,
			String linkSelector, String contentSelector,
			boolean relativeUrl, boolean relativeThumbnail) {
		this.id = id;
		this.title = title;
		this.lastUpdate = lastUpdate;
		this.mainUrl = mainUrl;
		this.mainSelector = mainSelector;
		this.titleSelector = titleSelector;
		this.extractSelector = extractSelector;
		this.thumbnailSelector = thumbnailSelector;
		this.linkSelector = linkSelector;
		this.relativeThumbnail = relativeThumbnail;
		this.relativeUrl = relativeUrl;
		this.contentSelector = contentSelector;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it changes this source's stories.
	 */
	public List<Story> getStories() {
		return stories;
	}

	public void setStories(List<Story> stories) {
		this.stories = stories;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public String getTitleSelector() {
		return titleSelector;
	}

	public void setTitleSelector(String titleSelector) {
		this.titleSelector = titleSelector;
	}

	public String getExtractSelector() {
		return extractSelector;
	}

	public void setExtractSelector(String extractSelector) {
		this.extractSelector = extractSelector;
	}

	public String getThumbnailSelector() {
		return thumbnailSelector;
	}

	public void setThumbnailSelector(String thumbnailSelector) {
		this.thumbnailSelector = thumbnailSelector;
	}

	public String getLinkSelector() {
		return linkSelector;
	}

	public void setLinkSelector(String linkSelector) {
		this.linkSelector = linkSelector;
	}

	public String getMainSelector() {
		return mainSelector;
	}

	public void setMainSelector(String mainSelector) {
		this.mainSelector = mainSelector;
	}

	public boolean isRelativeUrl() {
		return relativeUrl;
	}

	public void setRelativeUrl(boolean relativeUrl) {
		this.relativeUrl = relativeUrl;
	}

	public boolean isRelativeThumbnail() {
		return relativeThumbnail;
	}

	public void setRelativeThumbnail(boolean relativeThumbnail) {
		this.relativeThumbnail = relativeThumbnail;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getContentSelector() {
		return contentSelector;
	}

	public void setContentSelector(String contentSelector) {
		this.contentSelector = contentSelector;
	}

}
