/*
 * Keeps RSS feeds in a hierarchical DB, with one node per feed config index. That node holds the
 * feed link and one child per item id, which stores the title, link, summary, read flag and time.
 * currentCount tracks how many item nodes are stored so that saveFeed can keep the total within
 * CAPACITY. init seeds the count, the save path raises it, and removeFromDB, removeFeed and clear
 * lower it. updateFeed combines these steps: it copies stored read flags into the fresh feed,
 * wipes the feed's node and writes the feed back within the limits.
 */
package com.zennotec.cp.impl.app.rss;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.impl.Logger;
import com.zalnoren.mbs.services.db.DB;

/** 
 * Database
 */
public class RSSDatabase {
	
	//db Tags.
	private String LINK = "link";
	/**
	 * These names form the last path element of an item field, such as {configIndex, itemId,
	 * TITLE}. LINK also names the feed-level link node directly under the config index, so
	 * readFeed and removeFeed treat that child apart from item ids.
	 */
	private String TITLE = "title";
	private String SUMMARY = "summary";
	private String READ = "read";
	private String TIME = "time";

	//capacity;
	private static final int CAPACITY = 200;
	
	//feed capacity
	private static final int FEED_CAPACITY = 20;
	
	/**
	 * Running total of item nodes written to db; saveFeed compares it with CAPACITY before
	 * anything is written.
	 */
	private int currentCount;

	/**
	 * Set once init has counted the stored items, so a second init does not add them to
	 * currentCount again.
	 */
	private boolean inited;
	
	//data base
	DB db;
	
	//rss application
	RSSApplication rssApplication;
	
	public RSSDatabase(RSSApplication rssApplication) {
		this.rssApplication = rssApplication;
		currentCount = 0;
		inited = false;
	}
	
	public void destroy(){
		rssApplication = null;
		db = null;
	}
	
	public void setDB(DB db){
		this.db = db;
	}
	
	/**
	 * Counts only stored feeds with config indexes 1 through 10. It does nothing while no db is
	 * set, so it must run after setDB to have any effect.
	 */
	public void init(){
		if (db != null && !inited) {
			for (int k = 1; k < 11; ++k) {
				RSSFeed feed = readFeed(k);
				if (feed != null) {
					currentCount += feed.getItemsCount();
				}
			}
			inited = true;
		}
	}
	
	public void clear(){
		if (db == null) {
			return;
		}
		try {
			// An empty path is passed so that the whole database is deleted; currentCount is then
			// reset.
			db.delete(new String[] {});
			currentCount = 0;
		} catch (Exception e) {
			Logger.error("Failed to delete", e);
		}
	}
	
	/**
	 * Save the feed in database.
	 * @param feed
	 */
	public synchronized void saveFeed(RSSFeed feed) { 
		// Only the part of the new feed that can be stored counts toward the overflow, which is at
		// most FEED_CAPACITY items. With currentCount 190 and 15 items, toRemove is 5. With
		// currentCount 195 and 30 items, toRemove is 20 + 195 - 200 = 15.
		int itemsCount = feed.getItemsCount();
		int toRemove = 0;
		if (itemsCount + currentCount > CAPACITY) {
			//need to delete entries
			if (itemsCount > FEED_CAPACITY) {
				toRemove = FEED_CAPACITY + currentCount - CAPACITY;
			} else {
				toRemove = itemsCount + currentCount - CAPACITY;
			}
		}
		if (toRemove > 0) {
			//remove entries
			removeFromDB(toRemove);
		}
		
		// removeFromDB only trims feeds holding more than FEED_CAPACITY items, so it may free
		// fewer entries than asked. This check stops the write when no room is left.
		if (currentCount >= CAPACITY) {
			//can not save items;
			Logger.error(new StringBuffer().append("Can not save feed ").append(feed.getConfigIndex()).toString());
			return;
		}
		
		// maxSize is the room left, so the private overload cannot push currentCount over
		// CAPACITY.
		int maxSize = CAPACITY - currentCount;
		//save feed and update the current count
		saveFeed(feed, feed.getAllItems(), maxSize);
	}
	
	/**
	 * Walks the application's feeds in order and deletes db entries from the end of each feed's
	 * item array, only while that feed still counts more than FEED_CAPACITY items. It stops once
	 * number entries are gone. Only db entries and currentCount change, not the feed objects. A
	 * feed-updated event with -1L is fired for each feed that lost an entry.
	 */
	private void removeFromDB(int number){
		int toRemove = number;
		RSSFeed[] feeds = rssApplication.getFeeds();
		for (int k = 0; k < feeds.length; ++k) {
			RSSItem[] items = feeds[k].getAllItems();
			boolean update = false;
			int feedCount = feeds[k].getItemsCount();
			for (int i = items.length - 1; i >= 0; --i) {
				if (feedCount <= FEED_CAPACITY) {
					break;
				}
				if (removeItem(feeds[k].getConfigIndex(), items[i].getId())) {
					update = true;
					--feedCount;
					--toRemove;
					--currentCount;
					if (toRemove == 0) {
						break;
					}
				}
			}
			
			//inform for changes.
			if (update) {
				rssApplication.fireFeedUpdatedEvent(feeds[k].getConfigIndex(), 
						feeds[k].getId(), -1L);
			}

			if (toRemove == 0) {
				return;
			}
		}
	}
	
	/**
	 * Returns true only when the node existed and was deleted, so callers lower their counters
	 * only for real removals. Any db exception is logged and counts as not removed.
	 */
	private boolean removeItem(int configIndex, String itemId){
		try {
			if (db.isPresent(new String[] {configIndex + "", itemId})) {
				db.delete(new String[] {configIndex + "", itemId});
				return true;
			}
		} catch (Exception e) {
			Logger.error("Failed to delete", e);
		}
		return false;
	}
	
	/**
	 * Save feeds in database.
	 * @param feed
	 * @param items
	 * @param maxSize Maximum saved items
	 * @return the number of processed items
	 */
	private int saveFeed(RSSFeed feed, RSSItem[] items, int maxSize) {
		int k = 0;
		try {
			String[] path = new String[] { feed.getConfigIndex() + "", LINK }; 
			db.setValue(path, feed.getLink(), (byte) 2);		
			// path is reused for every item: slot 1 takes the item id, and slot 2 takes each field
			// name in turn.
			path = new String[] { feed.getConfigIndex() + "", null, null };
			//number of saved items 
			int size = Math.min(items.length, maxSize);
			int unread = feed.getUnreadItemsCount();
			// readSize is the quota for read items, which leaves room for all unread ones.
			// Example: size 5 with 4 unread gives readSize 1. The first read item is saved, and
			// each later read item is skipped while size grows by one, so the loop reaches further
			// into items, still bounded by items.length.
			int readSize = size - unread;
			for (k = 0; k < size && k < items.length; ++k) {
				// A null item uses up a slot without being stored and without raising size.
				if (items[k] == null) {
					if (Logger.isDebugOn()) {
						Logger.debug(new StringBuffer().append("Null item ").append(k)
								.append(" in feed:")
								.append(feed.getConfigIndex())
								.append(" url:").append(feed.getLink()).toString());
					}
					continue;
				}
				
				if (items[k].isRead()) {
					if (readSize <= 0) {
						++size;
						//take the next unread item
						continue;
					} else {
						--readSize;
					}
				}

				path[1] = items[k].getId();
				if (items[k].getTitle() != null) {
					path[2] = TITLE;
					db.setValue(path, items[k].getTitle(), (byte) 2);
				}
				if (items[k].getLink() != null) {
					path[2] = LINK;	
					db.setValue(path, items[k].getLink(), (byte) 2);
				}
				if (items[k].getSummary() != null) {
					path[2] = SUMMARY;
					db.setValue(path, items[k].getSummary(), (byte) 2);
				}
				
				path[2] = READ;
				db.setValue(path, items[k].isRead() ? Boolean.TRUE : Boolean.FALSE, (byte) 10);
				
				path[2] = TIME; 
				db.setValue(path, items[k].getTime());
				// Counted per saved item, so currentCount matches the entries written even if an
				// exception ends the loop early.
				++currentCount;
			}
			return size;
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		return k;
	}
	
	/**
	 * Read feed from database, items and link.
	 * @param configIndex feed index
	 * @return feed
	 */
	public RSSFeed readFeed(int configIndex) {
		if (db == null) {
			return null;
		}
		try {
			// The children of the config index node are the LINK node and one node per item id.
			// The feed is rebuilt with 0L as its date.
			String[] feedProps = db.list(new String[] { configIndex + "" }, (byte) 2);
			if (feedProps != null && feedProps.length > 0) {
				RSSFeed feed = new RSSFeed(0L);
				//set items
				for (int k = 0; k < feedProps.length; ++k) {
					if (LINK.equals(feedProps[k])) {
						feed.setLink((String)db.getValue(new String[] {configIndex + "", LINK}));
					} else {
						RSSItem item = new RSSItem(feed);
						item.setId(feedProps[k]);
						item.setTitle((String)db.getValue(new String[] 
					    		{configIndex + "", feedProps[k], TITLE}));
						item.setLink((String)db.getValue(new String[] 
					    		{configIndex + "", feedProps[k], LINK}));
						item.setSummary((String)db.getValue(new String[] 
					    		{configIndex + "", feedProps[k], SUMMARY}));
						if (((Boolean)db.getValue(new String[] 
					    		{configIndex + "", feedProps[k], READ})).booleanValue()) {
							item.setRead();
						}
						item.setTime(db.getLongValue(new String[] 
					    		{configIndex + "", feedProps[k], TIME}));
						feed.addRSSItem(item);		
					}					
				}
				return feed;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		// Reached when db has no node for the index or when any read throws.
		return null;
	}
	
	/**
	 * Remove the feed config from db;
	 * 
	 * @param configIndex feed index
	 */
	public void removeFeed(int configIndex) {
		if (db == null) {
			return;
		}
		// Holds the db lock while deleting item by item; updateFeed already holds the same lock
		// when it calls this, which Java's reentrant monitors allow.
		synchronized (db) {
			try {
				if (db.isPresent(new String[] { configIndex + "" })) {				
					String[] feedProps = db.list(new String[] { configIndex + "" }, (byte) 2);
					for (int k = 0; k < feedProps.length; ++k) {
						if (!LINK.equals(feedProps[k])) {
							// Items go through removeItem so currentCount drops only for nodes
							// that existed; the LINK node is deleted directly and is not counted.
							if (removeItem(configIndex, feedProps[k])) {
								--currentCount;
							}
						} else {
							db.delete(new String[] { configIndex + "", feedProps[k] });
						}
					}
				}
				// The index node itself is deleted even when isPresent was false.
				db.delete(new String[] { configIndex + "" });
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Update the feed.
	 * @param feed
	 */
	public synchronized void updateFeed(RSSFeed feed) {
		if (db == null) {
			return;
		}
		synchronized (db) {
			try {
				// Order matters: read flags stored in db are copied into the new feed before
				// removeFeed wipes them, then saveFeed rewrites the feed with those flags and
				// rechecks capacity.
				updateReadItems(feed);
				removeFeed(feed.getConfigIndex());
				saveFeed(feed);
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * For each stored item id also present in the new feed, an item unread in memory but read in
	 * db is marked read. The feed's unread count is then lowered by one, so the read quota in
	 * saveFeed sees the merged state.
	 */
	private void updateReadItems(RSSFeed feed){
		String configIndex = String.valueOf(feed.getConfigIndex());
		try {
			String[] feedProps = db.list(new String[] { configIndex }, (byte) 2);
			if (feedProps != null && feedProps.length > 0) {
				for (int k = 0; k < feedProps.length; ++k) {
					if (!LINK.equals(feedProps[k])) {
						String itemId = feedProps[k];
						RSSItem item = feed.getItem(itemId);
						if (item != null && !item.isRead() && ((Boolean)db.getValue(new String[] 
						      		{configIndex , feedProps[k], READ})).booleanValue()) {
							item.setRead();
							feed.setUnreadItemsCount(feed.getUnreadItemsCount() - 1);
							feed.setRead(item);
						}
					}
				}
			}							
		} catch (Exception e){
			Logger.error(e.getMessage(), e);
		}
	}
	
	public void setRead(RSSItem item){
		if (db == null) {
			return;
		}
		try {
			// Only an item already stored gets its flag written, so an item dropped for capacity
			// is not recreated as a bare READ node.
			if (db.isPresent(new String[] { item.getFeed().getConfigIndex() + "", item.getId()})) {
				db.setValue(new String[] { item.getFeed().getConfigIndex() + "", item.getId(), READ}, 
						Boolean.TRUE, (byte) 10);	
			} 							
		} catch (Exception e){
			Logger.error(e.getMessage(), e);
		}	}
}
