/*
 * Persists feeds in a hierarchical DB where each feed lives under its config index: the feed link
 * at [index, "link"] and each item's fields at [index, itemId, field]. currentCount tracks stored
 * items against a total CAPACITY of 200; init seeds it from config indexes 1 through 10, and
 * saves, removals and clear adjust it. Before writing, saveFeed has removeFromDB trim feeds that
 * exceed FEED_CAPACITY, then writes as many items as still fit. updateFeed replaces a feed by
 * removeFeed followed by saveFeed. init, clear, readFeed, removeFeed, updateFeed and setRead
 * return at once while db is null, so setDB has to come first.
 */
package com.zennotec.cp.app.rss.impl;

import com.zalnoren.mbs.services.db.DB;

public class RSSDatabase {

    /**
     * Field names used as the last path segment. LINK also names the feed-level link entry, which
     * is how readFeed and removeFeed tell it apart from item ids.
     */
    private String LINK = "link";
    private String TITLE = "title";
    private String SUMMARY = "summary";
    private String READ = "read";
    private String TIME = "time";

    private static final int CAPACITY = 200;
    private static final int FEED_CAPACITY = 20;
    /**
     * Item entries counted as stored across all feeds; raised once per item written in saveFeed
     * and lowered once per successful removeItem.
     */
    private int currentCount;
    private boolean inited;
    DB db;
    RSSControl control;

    public RSSDatabase(RSSControl control) {
        this.control = control;
        currentCount = 0;
        inited = false;
    }

    public void destroy() {
        control = null;
        db = null;
    }

    public void setDB(DB db) {
        this.db = db;
    }

    public void init() {
        if (db == null || inited) {
            return;
        }
        // Reads config indexes 1 to 10 only to count their items, then discards the feeds. The
        // inited flag makes later calls no-ops.
        for (int k = 1; k < 11; k++) {
            RSSFeed feed = readFeed(k);
            if (feed != null) {
                currentCount += feed.getItemsCount();
            }
        }
        inited = true;
    }

    /**
     * Deletes everything under the empty root path and resets currentCount to match the empty
     * store.
     */
    public void clear() {
        if (db == null) {
            return;
        }
        try {
            db.delete(new String[0]);
            currentCount = 0;
        } catch (Exception e) {
            Logger.error("Failed to delete", e);
        }
    }

    public synchronized void saveFeed(RSSFeed feed) {
        int itemsCount = feed.getItemsCount();
        int toRemove = 0;
        // Example: currentCount 190 plus a 30-item feed exceeds 200, and because 30 is over
        // FEED_CAPACITY only room for 20 is sought: toRemove = 20 + 190 - 200 = 10. A 15-item feed
        // asks for 15 + 190 - 200 = 5.
        if (itemsCount + currentCount > CAPACITY) {
            if (itemsCount > FEED_CAPACITY) {
                toRemove = FEED_CAPACITY + currentCount - CAPACITY;
            } else {
                toRemove = itemsCount + currentCount - CAPACITY;
            }
        }
        if (toRemove > 0) {
            removeFromDB(toRemove);
        }
        // removeFromDB may free fewer items than asked, because it only trims feeds above
        // FEED_CAPACITY, so the store can still be full here.
        if (currentCount >= CAPACITY) {
            Logger.error("Can not save feed " + feed.getConfigIndex());
            return;
        }
        // The write below stops after maxSize slots, for example 200 - 195 = 5.
        int maxSize = CAPACITY - currentCount;
        saveFeed(feed, feed.getAllItems(), maxSize);
    }

    /**
     * Walks feeds in order and drops items from the end of each feed's list while that feed holds
     * more than FEED_CAPACITY items, stopping once number items have been removed. The loop
     * keeps a local count of the feed's items, lowered on each successful removal.
     */
    private void removeFromDB(int number) {
        int toRemove = number;
        RSSFeed[] feeds = control.getFeeds();
        for (int k = 0; k < feeds.length; k++) {
            // getAllItems returns index order, so trimming from the end drops the items that were
            // added last first.
            RSSItem[] items = feeds[k].getAllItems();
            boolean update = false;
            // feedCount is a local copy; the in-memory feed keeps all its items and its own count.
            int feedCount = feeds[k].getItemsCount();
            for (int i = items.length - 1; i >= 0 && feedCount > FEED_CAPACITY; i--) {
                // An item absent from the DB returns false and is not counted, and the loop moves
                // on to the next one.
                if (removeItem(feeds[k].getConfigIndex(), items[i].getId())) {
                    update = true;
                    feedCount--;
                    toRemove--;
                    currentCount--;
                    // break leaves only the inner loop; the check after the view update then
                    // returns from the method.
                    if (toRemove == 0) {
                        break;
                    }
                }
            }
            if (update) {
                // The view is refreshed once for each feed that lost items, after its loop ends.
                control.updateFeedInView(feeds[k].getConfigIndex(), feeds[k].getId(), -1L);
            }
            if (toRemove == 0) {
                return;
            }
        }
    }

    /**
     * Returns true only if the item path existed and its delete did not throw. A missing path or a
     * DB error gives false, so callers lower counts only for real removals.
     */
    private boolean removeItem(int configIndex, String itemId) {
        try {
            if (db.isPresent(new String[] {"" + configIndex, itemId})) {
                db.delete(new String[] {"" + configIndex, itemId});
            }
            else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("Failed to delete", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the feed link, then the item fields. Returns the slot limit as stretched by skipped
     * read items, or the loop position if the DB throws.
     */
    private int saveFeed(RSSFeed feed, RSSItem[] items, int maxSize) {
        int k = 0;
        try {
            String[] path = new String[2];
            path[0] = "" + feed.getConfigIndex();
            path[1] = LINK;
            db.setValue(path, feed.getLink(), (byte) 2);
            path = new String[3];
            path[0] = "" + feed.getConfigIndex();
            // size is the slot budget and readSize is how many read items may use it, leaving
            // getUnreadItemsCount() slots for unread ones. Example: maxSize 5 and unread 3 give
            // readSize 2.
            int size = Math.min(items.length, maxSize);
            int unread = feed.getUnreadItemsCount();
            int readSize = size - unread;
            for (k = 0; k < size && k < items.length; k++) {
                // A null slot is skipped but still uses up one of the size slots.
                if (items[k] == null) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Null item " + k + " in feed:"
                                + feed.getConfigIndex() + " url:" + feed.getLink());
                    }
                    continue;
                }
                if (items[k].isRead()) {
                    // A read item beyond the budget is skipped, and size grows by one so a later
                    // item can take its slot; k < items.length keeps the stretched loop inside the
                    // array. In the example above, the third read item is skipped and size becomes
                    // 6.
                    if (readSize <= 0) {
                        size++;
                        continue;
                    }
                    else {
                        readSize--;
                    }
                }
                // path is reused for every write; only its last two segments change per item and
                // field.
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
                // The read flag is written for every stored item, even when false, so readFeed
                // finds it for each one.
                db.setValue(path, new Boolean(items[k].isRead()), (byte) 10);
                path[2] = TIME;
                db.setValue(path, items[k].getTime());
                // Counted once per item written, after all of its fields.
                currentCount++;
            }
            return size;
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        return k;
    }

    public RSSFeed readFeed(int configIndex) {
        if (db == null) {
            return null;
        }
        try {
            // Each child of the feed node is either the link entry or an item id.
            String[] feedProps = db.list(new String[] {"" + configIndex}, (byte) 2);
            if (feedProps == null || feedProps.length <= 0) {
                return null;
            }
            // Read-back feeds get defaultTime 0, and setId and setConfigIndex are not called on
            // them.
            RSSFeed feed = new RSSFeed(0);
            for (int k = 0; k < feedProps.length; k++) {
                if (LINK.equals(feedProps[k])) {
                    feed.setLink((String)db.getValue(new String[] {"" + configIndex, LINK}));
                }
                else {
                    RSSItem item = new RSSItem(feed);
                    item.setId(feedProps[k]);
                    feed.addRSSItem(item);
                    item.setTitle((String)db.getValue(new String[] {"" + configIndex, feedProps[k], TITLE}));
                    item.setLink((String)db.getValue(new String[] {"" + configIndex, feedProps[k], LINK}));
                    item.setSummary((String)db.getValue(new String[] {"" + configIndex, feedProps[k], SUMMARY}));
                    // A missing read flag makes this unboxing throw; the catch logs it and the
                    // whole feed comes back null.
                    if ((Boolean)db.getValue(new String[] {"" + configIndex, feedProps[k], READ})) {
                        item.setRead();
                    }
                    item.setTime(db.getLongValue(new String[] {"" + configIndex, feedProps[k], TIME}));
                }
            }
            return feed;
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        return null;
    }

    public void removeFeed(int configIndex) {
        if (db == null) {
            return;
        }
        // Holding the db monitor lets updateFeed, which already holds it, call in reentrantly.
        synchronized (db) {
            try {
                if (db.isPresent(new String[] {"" + configIndex})) {
                    String[] feedProps = db.list(new String[] {"" + configIndex}, (byte) 2);
                    for (int k = 0; k < feedProps.length; k++) {
                        // Item entries go through removeItem so currentCount drops only for
                        // entries that existed; the link entry is deleted directly.
                        if (!LINK.equals(feedProps[k])) {
                            if (removeItem(configIndex, feedProps[k])) {
                                currentCount--;
                            }
                        }
                        else {
                            db.delete(new String[] {"" + configIndex, feedProps[k]});
                        }
                    }
                }
                // The feed node itself is deleted even when isPresent was false; a failure here is
                // only logged.
                db.delete(new String[] {"" + configIndex});
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
        }
    }

    public synchronized void updateFeed(RSSFeed feed) {
        if (db == null) {
            return;
        }
        synchronized (db) {
            try {
                // Both steps run holding this object's monitor and the db's, so no other
                // updateFeed or saveFeed call runs between the removal and the rewrite.
                removeFeed(feed.getConfigIndex());
                saveFeed(feed);
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
        }
    }

    public void setRead(RSSItem item) {
        if (db == null) {
            return;
        }
        try {
            // Only existing item entries are updated; an item that was never saved or has been
            // trimmed is not recreated.
            if (db.isPresent(new String[] {"" + item.getFeed().getConfigIndex(), item.getId()})) {
                db.setValue(new String[] {"" + item.getFeed().getConfigIndex(),
                        item.getId(), READ}, new Boolean(item.isRead()), (byte) 10);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
    }
}
