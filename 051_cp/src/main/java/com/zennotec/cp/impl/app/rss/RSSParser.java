/*
 * Turns an RSS document read from a stream into an RSSFeed with its items. parse hands the stream
 * to XMLReader with this object as the listener, and XMLReader calls useTag with the parsed tags.
 * useTag builds the feed when it sees the rss root, reading the channel's title, link, publish
 * date and items. parse throws IllegalArgumentException if no feed was set.
 */
package com.zennotec.cp.impl.app.rss;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.impl.Logger;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSParser implements TagListener {

	//rss parameters. 
	public static final String RSS_ROOT_TAG = "rss";
	public static final String CHANNEL_TAG = "channel" ;
	public static final String PUB_DATE = "pubDate";
	public static final String LINK_TAG = "link";
	public static final String TITLE_TAG = "title";
	public static final String ITEM_TAG = "item";
	
	//item parameters
	public static final String TITLE_ITEM_TAG = "title";
	public static final String LINK_ITEM_TAG = "link";
	public static final String DESCRIPTION_ITEM_TAG = "description";
	public static final String PUB_DATE_ITEM_TAG = "pubDate";
	public static final String GUID_ITEM_TAG = "guid";
	
	/**
	 * Filled in by useTag, which runs inside XMLReader.parseXML, and read back by parse
	 * afterwards.
	 */
	RSSFeed feed;
	private long defaultDate;
	
	/**
	 * defDate is passed to every RSSFeed this parser creates.
	 */
	public RSSParser(long defDate) {
		defaultDate = defDate;
	}
	
	public RSSFeed parse(InputStream stream) throws Exception {
		XMLReader.parseXML(stream, this, -1, true);
		if (feed == null) {
			throw new IllegalArgumentException("XML: 'rss' Root NOT found !");  
		}
		return feed;
	}
	
	public void useTag(TagClass tag) throws IllegalArgumentException {
		// The root name is matched ignoring case, but channel and child names must match exactly.
		// A new feed is created for each rss tag and replaces any earlier one.
		if (RSS_ROOT_TAG.equalsIgnoreCase(tag.getName())) {
			feed = new RSSFeed(defaultDate);
			
			for (int i = 0; i < tag.size(); i++) {
				TagClass t = tag.getTagAt(i);
				
			    if (CHANNEL_TAG.equals(t.getName())) {
			    	int size = t.size();
			      for (int k = 0; k < size; k++) {
			        TagClass propertyTag = t.getTagAt(k);
			        //title
			        if (TITLE_TAG.equals(propertyTag.getName())) {
			        	// The channel title and link are run through XMLUtil.getDecoded before
			        	// being stored.
			        	feed.setTitle(XMLUtil.getDecoded(propertyTag.getContent()));
			        } else
			          //link
			          if (LINK_TAG.equals(propertyTag.getName())) {
			        	  feed.setLink(XMLUtil.getDecoded(propertyTag.getContent()));
			          } else
			            //time
			            if (PUB_DATE.equals(propertyTag.getName())) {
			              try {
			                //date
			                String time = propertyTag.getContent();
			                Date date;
			                try {
			                  // The pattern is tried with the default locale first and then with
			                  // Locale.ENGLISH, because RFC 822 dates in RSS use English day and
			                  // month names, which may not parse under another default locale.
			                  SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
			                  date = formatter.parse(time);
			                } catch (Throwable e) {
			                  SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			                  date = formatter.parse(time);
			                }
			                feed.setPublishTime(date.getTime());
			              } catch (Exception e) {
			                // A date that fails both patterns leaves the publish time unset here,
			                // and the error is logged only when debug is on.
			                if (Logger.isDebugOn()) {
			                    Logger.error(e.getMessage(), e);
			                  }
			              }
			            } else
			              //item
			              if (ITEM_TAG.equals(propertyTag.getName())) {
			                //new item
			                RSSItem item = new RSSItem(feed);
			                // Each item child is handled by name: unknown children are ignored,
			                // and a repeated child overwrites the earlier value.
			                int itemSize = propertyTag.size();
			                for (int j = 0; j < itemSize; j++) {
			                  TagClass itemTag = propertyTag.getTagAt(j);
			                  //title
			                  if (TITLE_ITEM_TAG.equals(itemTag.getName())) {
			                    String content = itemTag.getContent();
			                    String encoded = XMLUtil.getDecoded(content);
			                    item.setTitle(encoded);
			                  } else
			                    //link
			                    if (LINK_ITEM_TAG.equals(itemTag.getName())) {
			                      item.setLink(XMLUtil.getDecoded(itemTag.getContent()));
			                    } else
			                      //description
			                      if (DESCRIPTION_ITEM_TAG.equals(itemTag.getName())) {
			                        // Unlike the other text fields, the description is stored
			                        // without XMLUtil.getDecoded.
			                        item.setSummary(itemTag.getContent());
			                      } else
			                        //time
			                        if (PUB_DATE_ITEM_TAG.equals(itemTag.getName())) {
			                          try {
			                            //date
			                            String time = itemTag.getContent();
			                            Date date;
			                            try {
			                              SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
			                              date = formatter.parse(time);
			                            } catch (Throwable e) {
			                              SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			                              date = formatter.parse(time);
			                            }
			                            // Item dates use the same two-locale parsing as the
			                            // channel date; on failure the item time is not set.
			                            item.setTime(date.getTime());
			                            
			                          } catch (Exception e) {
			                        	if (Logger.isDebugOn()) {
			                          		Logger.error(e.getMessage(), e);
			                        	}
			                          }
			                        } else 
			                          //guid
			                          if (GUID_ITEM_TAG.equals(itemTag.getName())) {
			                            // guid becomes the item id, which RSSDatabase uses as the
			                            // item's node name.
			                            item.setId(XMLUtil.getDecoded(itemTag.getContent()));
			                          }                   
			                }
			                // An item is kept only if it has a link, title or summary, so one with
			                // only a guid or a date is dropped.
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
