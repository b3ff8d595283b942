/*
 * Holds the scraped fields of one front-page story along with the Source it came from.
 */
package ma.makhbar.beans;

import java.io.Serializable;

/**
 * One story of a source's front page. Serializable, since it is written to disk inside its Source.
 */
public class Story implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning Source, which holds its stories; Java serialization writes this
	 * cycle once and restores it by reference.
	 */
	Source source;

	String title;

	String extract;

	String content;

	String url;

	String thumbnail;

	String date;

	public Story(Source source, String title, String extract, String content,
			String url, String thumbnail, String date) {
		this.source = source;
		this.title = title;
		this.extract = extract;
		this.content = content;
		this.url = url;
		this.thumbnail = thumbnail;
		this.date = date;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public String getExtract() {
		return extract;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * An absolute picture URL, for example the test site's /hespress/img/b.png.
	 */
	public String getThumbnail() {
		return thumbnail;
	}
}
