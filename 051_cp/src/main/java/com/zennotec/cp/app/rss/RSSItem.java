package com.zennotec.cp.app.rss;

import com.zennotec.cp.app.rss.impl.Logger;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.HTMLUtils;

import java.util.StringTokenizer;

/**
 * A feed entry. The id, time and summary are derived lazily or cleaned on input, so read them
 * through the getters rather than the fields.
 */
public class RSSItem {
	private String id;
	private String title = "";
	private String link = "";
	private String summary = "";
	private long time;
	private long readTime;
	private RSSFeed feed;
	private boolean isRead;
	private int index;
	private boolean isTitleBidi = false;
	private boolean isSummaryBidi = false;

	public RSSItem(RSSFeed feed) {
		this.feed = feed;
		this.isRead = false;
		// -1 means no explicit time has been set yet; getTime() resolves it on first call.
		this.time = -1;
		// This overrides the "" initialiser: an item with no non-empty description keeps a null
		// summary.
		this.summary = null;
		// Construction time is the last fallback for getTime() when neither the item nor the feed
		// carries a date.
		this.readTime = System.currentTimeMillis();
	}
	
	/**
	 * Get title of the item
	 * @return title
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Gets whether the title string is bidirectional (bidi).
	 * @return true if the title string is bidi and false otherwize.
	 */
	public boolean isTitleBidi() {
		return this.isTitleBidi;
	}
	
	/**
	 * Get feed which contains this item
	 * @return feed
	 */
	public RSSFeed getFeed() {
		return feed;
	}
	
	/**
	 * Get id of the item
	 * @return id
	 */
	public String getId() {
		// The id is fixed on first call. A later setLink() does not change it; only setId() does.
		if (id == null) {
			if (link != null) {
				id = link;
			} else {
				// This is reached only if setLink(null) was called. The value is not stable, so
				// two such items created at different moments get different ids.
				id = "" + System.currentTimeMillis();
			}
		}
		return id;
	}
	
	/**
	 * Gets the index of this item in the RSS feed
	 * @return the index in the feed of this item
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Get link of the item
	 * @return link
	 */
	public String getLink() {
		return link;
	}
	
	/**
	 * Get summary of the item
	 * @return summary
	 */
	public String getSummary() {
		return summary;
	}
	
	/**
	 * Gets whether the summary string is bidirectional (bidi).
	 * @return true if the summary string is bidi and false otherwize.
	 */
	public boolean isSummaryBidi() {
		return this.isSummaryBidi;
	}
	
	/**
	 * Gets the time at which the Item must be displayed
	 * 
	 * @return the time in milliseconds
	 */
	public long getTime() {
		if (time != -1) {
			return time;
		}
		
		// The resolved value is cached in time. A feed publish time set after the first call is
		// therefore never seen.
		time = getFeed().getPublishTime();
		// A feed time of 0 or below counts as absent, not as the epoch.
		if (time > 0) {
			return time;
		}
		
		time = this.readTime;
		return time;
	}
	
	/**
	 * Is item read?
	 * @return true if the item has been read
	 */
	public boolean isRead() {
		return isRead;
	}
	
	public void setRead() {
		isRead = true;
	}
	
	/**
	 * Set feed for item
	 * @param feed 
	 */
	public void setFeed(RSSFeed feed) {
		this.feed = feed;
	}
	
	/**
	 * Set title of the item
	 * @param title 
	 */
	public void setTitle(String title) {
		this.title = title;
		this.isTitleBidi = ConfigUtils.isBidiText(title);
	}
	
	/**
	 * Set link of the item
	 * @param link 
	 */
	public void setLink(String link) {
		this.link = link;
	}
	
	/**
	 * Set summary of the item
	 * @param text 
	 */
	public void setSummary(String text) {
		try {
			// Null or empty text leaves the previous summary untouched, including the initial
			// null.
			if (text != null && text.length() > 0) {
				String str =  HTMLUtils.parse(text);
				this.summary = escapeHTML(str);
				this.isSummaryBidi = ConfigUtils.isBidiText(summary);
			} 
		} catch (Exception e) {
			Logger.error("Error escaping html content", e);
		}
	}
	
	/**
	 * Set id of the item
	 * @param id 
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Set index of the item in RSS list
	 * @param index 
	 */
	public void setIntex(int index) {
		this.index = index;
	}
	
	/**
	 * Set time of item
	 * @param time 
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * Is items equals
	 * @param obj
	 * @return true if id, title, link and summary are equal
	 */
	public boolean equals(Object obj) {
		if (obj instanceof RSSItem) {
			RSSItem item = (RSSItem) obj;
			// getId() may assign the id as a side effect, so comparing can fix the id of both
			// items.
			if ( 
					equals(getId(),		item.getId())		&& 
					equals(getTitle(),	item.getTitle())	&&
					equals(getLink(),	item.getLink())		&&
					equals(getSummary(),item.getSummary()) 
			)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Are strings equals
	 * @param str1
	 * @param str2
	 * @return true if both are null or equal
	 */
	private boolean equals(String str1, String str2) {
		if (str1 == null) {
			return str2 == null;
		} else {
			return str1.equals(str2);
		}
	}
	
	/**
	 * Returns string representation of the object
	 * @return string representation
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\ntitle:").append(getTitle());
		sb.append("\nid:").append(getId());
		sb.append("\nlink:").append(getLink());
		sb.append("\nsummary:").append(getSummary());
		sb.append("\nisRead:").append(isRead());
		sb.append("\ntime:").append(getTime());
		return sb.toString();
	}

	/**
	 * Strips markup tags from the text, keeping only the text found outside
	 * of '<' ... '>' pairs, joined by single spaces.
	 * @param str
	 * @return the text without tags
	 */
	private String escapeHTML(String str) {
		if (str == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		// Delimiters are returned as tokens so that each text piece can be judged by the token
		// before it.
		StringTokenizer st = new StringTokenizer(str, "<>", true);
		String lastToken = null;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (!token.equals("<") && !token.equals(">")) {
				// Only text at the start or right after a '>' is kept. For example, "a <b>bold</b>
				// text" gives "a bold text": the tag names "b" and "/b" follow '<' and are
				// dropped.
				if (lastToken == null || ">".equals(lastToken)) {
					sb.append((sb.length() > 0 ? " " : "")).append(token);
				}
			}
			lastToken = token;
		}		
		
		return sb.toString();
	}
}
