/*
 * Turns an Atom XML stream into an RSSFeed. parse hands the stream to XMLReader with this object
 * as listener, and useTag builds the feed once the root "feed" tag arrives, turning each entry
 * into an RSSItem. Date strings go through parseDate, which adds a date part from getDate to a
 * time-of-day part from getTime. The date formats are static, so every AtomParser instance shares
 * them.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AtomParser implements TagListener
{
	public static final String FEED_ROOT_TAG = "feed", UPDATED_TAG = "updated", LINK_TAG = "link", TITLE_TAG = "title";
	public static final String ENTRY_TAG = "entry",  TITLE_ENTRY_TAG = "title", LINK_ENTRY_TAG = "link", SUMMARY_ENTRY_TAG = "summary", 
							   CONTENT_ENTRY_TAG = "content", UPDATED_ENTRY_TAG = "updated", ID_ENTRY_TAG = "id";

	RSSFeed feed;
	private long defaultDate;

	public AtomParser(long defDate){
		this.defaultDate = defDate; 
	}
	
	/**
	 * Throws IllegalArgumentException when the listener never saw a "feed" root, leaving feed
	 * null.
	 */
	public RSSFeed parse(InputStream stream) throws Exception
	{
		XMLReader.parseXML(stream, this, -1, true);
		
		if (feed == null)
			throw new IllegalArgumentException("XML: 'feed' Root NOT found !");

		return feed;
	}
	
	/**
	 * Only the root tag name is lower-cased, so child tag names must match exactly. Unparseable
	 * dates are logged and leave the publish time unset instead of aborting the parse.
	 */
	public void useTag(TagClass tag) throws IllegalArgumentException
	{
		String tagName = tag.getName();
		tagName = (tagName != null) ? tagName.toLowerCase() : null;
		
		if (FEED_ROOT_TAG.equals(tagName))
		{
			feed = new RSSFeed(defaultDate);
			
			for (int i = 0; i < tag.size(); i++)
			{
				TagClass t = tag.getTagAt(i);
				if (TITLE_TAG.equals(t.getName()))
				{
					feed.setTitle(XMLUtil.getDecoded(t.getContent()));
				}		
				else if (UPDATED_TAG.equals(t.getName()))
				{
					String date = XMLUtil.getDecoded(t.getContent());
					try {
						feed.setPublishTime(parseDate(date));
					} catch (Exception e) {
						Logger.error(e.getMessage(), e); 
					}
				}	
				else if (LINK_TAG.equals(t.getName()))
				{
					// Only a link with rel="self" is taken as the feed link.
					if ("self".equals(t.getAttribute("rel")))
						feed.setLink(t.getAttribute("href"));
				}
				else if (ENTRY_TAG.equals(t.getName()))
				{
					// A link whose rel is missing or "alternate" sets the item link, and a later
					// one overwrites an earlier one. A content src fills the link only if none is
					// set yet. The summary is stored without decoding.
					RSSItem item = new RSSItem(feed);
					int entrySize = t.size();
					for (int j = 0; j < entrySize; j++)
					{
						TagClass entryTag = t.getTagAt(j);
						
						if (TITLE_ENTRY_TAG.equals(entryTag.getName()))
						{
							item.setTitle(XMLUtil.getDecoded(entryTag.getContent()));
						}
						else if (LINK_ENTRY_TAG.equals(entryTag.getName()))
						{
							if ((entryTag.getAttribute("rel") == null) || ("alternate".equals(entryTag.getAttribute("rel"))))
								item.setLink(entryTag.getAttribute("href"));
							
						}
						else if (SUMMARY_ENTRY_TAG.equals(entryTag.getName()))
						{
							item.setSummary(entryTag.getContent());
						}
						else if (ID_ENTRY_TAG.equals(entryTag.getName()))
						{
							item.setId(XMLUtil.getDecoded(entryTag.getContent()));
						}
						else if (UPDATED_ENTRY_TAG.equals(entryTag.getName()))
						{
							String date = XMLUtil.getDecoded(entryTag.getContent());
							try {
								item.setTime(parseDate(date));
							} catch (Exception e) {
								Logger.error(e.getMessage(), e);
							}
								
						}
						else if (CONTENT_ENTRY_TAG.equals(entryTag.getName()))
						{
							String src = entryTag.getAttribute("src");
							if (src != null && src.trim().length() > 0 && item.getLink() == null)
								item.setLink(src);		
						}		
					}
					
					// A missing title, id or link throws out of useTag, which ends the whole parse
					// and not just this entry.
					if (item.getTitle() == null)
						throw new IllegalArgumentException("Expecting title");
					
					if (item.getId() == null)
						throw new IllegalArgumentException("Expecting id");
					
					if (item.getLink() == null)
						throw new IllegalArgumentException("link MUST contain at least one atom:link element with a rel attribute value of \"alternate\".");	
					
					// keep only the newest item per id
					if (item.getId() != null && item.getTitle() != null)
					{
						// For a repeated id, the new item is added only when the stored one is not
						// newer. For example, a stored time of 100 and a new time of 100 still
						// adds the new item.
						RSSItem addedItem = feed.getItem(item.getId());
						if (addedItem == null || addedItem.getTime() <= item.getTime())
							feed.addRSSItem(item);	
					}
				}
			}
		}
	}
	
	/**
	 * Converts a "+hh:mm", "-hh:mm" or "+hh" suffix to milliseconds. For example, "-05:30" gives
	 * -(5·3,600,000 + 30·60,000) = -19,800,000. A missing suffix, or one without a sign such as
	 * "Z", gives 0.
	 */
	private int toZoneOffset(String timezone) {
		if (timezone == null || timezone.length() == 0)
			return 0;

		char ch = timezone.charAt(0);
		if (ch != '+' && ch != '-')
			return 0;

		int h, m = 0;
		int index = timezone.indexOf(':');
		if (index > -1) {
			h = Integer.parseInt(timezone.substring(1, index));
			m = Integer.parseInt(timezone.substring(index + 1));
		} else
			h = Integer.parseInt(timezone.substring(1));

		return (h * 60 * 60 * 1000 + m * 60 * 1000) * (ch == '+' ? 1 : -1);
	}
	
	/**
	 * The date part is parsed from the start of the input, with trailing text ignored. Text after
	 * "T" is parsed as the time, and both are summed as milliseconds. For example,
	 * "2005-07-31T12:29:29+02:00" parses "2005-07-31" as the date, "12:29:29" as the time, and an
	 * offset of 7,200,000. The Calendar then clears its zone and DST offsets before the value is
	 * read back.
	 */
	public long parseDate(String input) throws ParseException {
		long date = getDate(input);
		int index = input.indexOf("T");
		long time = 0;
		if (index != -1) {
			time = getTime(input.substring(index + 1, input.length()));
		}
		Calendar c = Calendar.getInstance(); 
		c.setTime(new java.util.Date(date + time));
		c.set(Calendar.ZONE_OFFSET, 0);
		c.set(Calendar.DST_OFFSET, 0); 
		return c.getTime().getTime();
	}
	  
	/**
	 * These formats carry no explicit time zone, so parsing uses the JVM's default zone.
	 */
	private static SimpleDateFormat shortDF = new SimpleDateFormat("yyyy");
	private static SimpleDateFormat shortDF_1 = new SimpleDateFormat("yyyy-MM");
	private static SimpleDateFormat shortDF_2 = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat mediumDF = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat longDF = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat fullDF = new SimpleDateFormat("HH:mm:ss.s");
	  
	/**
	 * Tries "yyyy-MM-dd", then "yyyy-MM", then "yyyy". If all fail, it throws an unchecked
	 * IllegalArgumentException, which the callers in useTag catch.
	 */
	private long getDate(String time) {
		Date date = null;

		try {
			date = shortDF_2.parse(time);
		} catch (ParseException pe) {
			try {
				date = shortDF_1.parse(time);
			} catch (ParseException pee) {
				try {
					date = shortDF.parse(time);
				} catch(ParseException peee) {
					throw new IllegalArgumentException(peee.getMessage());
				}
			}
		}
		return date.getTime();
	}
	 
	/**
	 * The zone starts at the first '+' or '-' after position 0. For "12:29:29+02:00", the index is
	 * 8, the time text is "12:29:29" and the offset is 7,200,000. Time formats are tried from the
	 * most detailed to "HH:mm", and the offset is stored in the DST field.
	 */
	private long getTime(String time) {
		int index1 = time.indexOf("+");
		int index2 = time.indexOf("-");
		
		int index = index2;
		
		if(index1 > 0) {
			index = (index2 > 0)? Math.min(index1, index2): index1;
		}

		Calendar c = Calendar.getInstance();
		String str = time;
		int offset = 0;
		if(index > 0) {
			str = time.substring(0, index);
			offset = toZoneOffset(time.substring(index, time.length()));
		}
		Date date;
		try {
			date = fullDF.parse(str);
		} catch (ParseException e) {
			try {
				date = longDF.parse(str);
			} catch (ParseException ee) {
				try {
					date = mediumDF.parse(str);
				} catch (ParseException eee) {
					throw new IllegalArgumentException(eee.getMessage());
				}
			}
		}
		c.setTime(date);
		c.set(Calendar.DST_OFFSET, offset);
		c.set(Calendar.ZONE_OFFSET, 0);
		
		return c.getTime().getTime();
	}
}
