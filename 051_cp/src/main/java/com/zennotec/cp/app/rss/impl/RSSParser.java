/*
 * Reads an RSS document from a stream and builds a feed by acting as the tag callback for an XML
 * reader. parse hands the stream to XMLReader.parseXML, which passes tags to useTag. useTag builds
 * a feed only when it meets the rss root tag. It fills the channel title, link and publish date,
 * and adds one RSSItem per item element. The feed field is the state the two methods share: parse
 * reads it after parsing and throws if it is still null.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSParser implements TagListener {
	public static final String RSS_ROOT_TAG = "rss";
	public static final String CHANNEL_TAG = "channel";
	public static final String PUB_DATE = "pubDate";
	public static final String LINK_TAG = "link";
	public static final String TITLE_TAG = "title";
	public static final String ITEM_TAG = "item";
	public static final String TITLE_ITEM_TAG = "title";
	public static final String LINK_ITEM_TAG = "link";
	public static final String DESCRIPTION_ITEM_TAG = "description";
	public static final String PUB_DATE_ITEM_TAG ="pubDate";

        public static final String GUID_ITEM_TAG = "guid";
	
	/**
	 * Assigned only in useTag, and only for an rss root tag. If it stays null, parse treats the
	 * input as invalid.
	 */
	RSSFeed feed;
	/** the default date in case no date is currently specified in the rss item **/
	private long defaultDate;
	
	
	/**
	 * Creates a RSS Feed Parser, with a default date that will be used if there is no 
	 * date attribute in the parsed feed items.
	 * @param defDate
	 */
	public RSSParser(long defDate) {
		// Handed to each RSSFeed that useTag creates.
		this.defaultDate = defDate;
	}
	
	/**
	 * Parse RSS feed
	 * @param stream
	 * @return the parsed feed
	 * @throws Exception
	 */
	public RSSFeed parse(InputStream stream) throws Exception {
		// useTag receives the parsed tags through this call, so feed is checked only after it
		// returns.
		XMLReader.parseXML(stream, this, -1, true);
		if (feed == null) {
			throw new IllegalArgumentException("XML: 'rss' Root NOT found !");
		}
		return feed;
	}

	
	/**
	 * Callback method for parsing XML
	 * @see com.zalnoren.util.xml.TagListener#useTag(com.zalnoren.util.xml.TagClass)
	 */
	public void useTag(TagClass tag) throws IllegalArgumentException {
		// Only the root name is compared ignoring case; channel and child tag names must match
		// exactly.
		if (RSS_ROOT_TAG.equalsIgnoreCase(tag.getName())) {
			// Each rss tag starts a fresh feed, replacing any earlier one.
			feed = new RSSFeed(this.defaultDate);
			for (int i=0; i < tag.size();i++) {
				TagClass t = tag.getTagAt(i);
				if (CHANNEL_TAG.equals(t.getName())) {
					int size = t.size();
					for (int k=0; k<size; k++) {
						TagClass tag2 = t.getTagAt(k);
						if (TITLE_TAG.equals(tag2.getName())) {
							feed.setTitle(XMLUtil.getDecoded(tag2.getContent()));
						} else if (LINK_TAG.equals(tag2.getName())) {
							feed.setLink(XMLUtil.getDecoded(tag2.getContent()));
						} else if (PUB_DATE.equals(tag2.getName())) {
							try {
								String time = tag2.getContent();
								Date date = null;
								// try the default locale first, then fall back to English
								try {
									// The default locale is tried first. If its day and month
									// names do not match the text, parsing throws and the English
									// formatter retries. A failure there reaches the outer catch.
									SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
									date = formatter.parse(time);
								} catch (Throwable e) {
									SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",Locale.ENGLISH);
									date = formatter.parse(time);
								}
								long milis = date.getTime();
								feed.setPublishTime(milis);
							} catch( Exception e) {
								// On a bad or missing date the publish time stays unset, and the
								// error is logged only in debug mode.
								if ( Logger.isDebugOn()) {
									Logger.error(e.getMessage(), e);
								}
							}
						} else if (ITEM_TAG.equals(tag2.getName())) {
							RSSItem item = new RSSItem(feed);
							int itemSize = tag2.size();
							for (int j=0;j<itemSize; j++) {
								TagClass itemTag = tag2.getTagAt(j); 
								if (TITLE_ITEM_TAG.equals(itemTag.getName())) {
									String content = itemTag.getContent(); 
									String contDecoded = XMLUtil.getDecoded(content);
									item.setTitle(contDecoded);
								} else if (LINK_ITEM_TAG.equals(itemTag.getName())) {
									item.setLink(XMLUtil.getDecoded(itemTag.getContent()));
								} else if (DESCRIPTION_ITEM_TAG.equals(itemTag.getName())) {
									// Unlike title and link, the description is passed raw,
									// because setSummary parses and strips markup itself.
									item.setSummary(itemTag.getContent());
								} else if (PUB_DATE_ITEM_TAG.equals(itemTag.getName())) {
									try {
										String time = itemTag.getContent();
										Date date = null;
										try {
											SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
											date = formatter.parse(time);
										} catch (Throwable e) {
											SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",Locale.ENGLISH);
											date = formatter.parse(time);
										}
										long milis = date.getTime();
										// Setting the time here stops getTime from falling back to
										// the feed publish time or the item's read time.
										item.setTime(milis);
									} catch( Exception e) {
										if ( Logger.isDebugOn()) {
											Logger.error(e.getMessage(), e);
										}
									}
                                                                } else if (GUID_ITEM_TAG.equals(itemTag.getName())) {
                                                                    // Without a guid, getId later falls back to the
                                                                    // link.
                                                                    item.setId(XMLUtil.getDecoded(itemTag.getContent()));
                                                                }
							}	
							// Title and link start as empty strings in RSSItem, so an item is
							// dropped only if both were set to null and no summary was stored.
							if (item.getLink() != null || item.getTitle() != null || item.getSummary() != null) {
								feed.addRSSItem(item);
							}
						}
					}
				}
			}
		}
		
	}
	
}
