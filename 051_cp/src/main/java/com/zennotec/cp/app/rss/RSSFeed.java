/*
 * Holds one RSS feed's metadata and its items, keyed by item id in a Hashtable, plus a separate
 * list of the items that are read. addRSSItem is the single path that indexes items; setItems and
 * readers such as RSSDatabase.readFeed add items through it, so each item's index follows
 * insertion order. getAllItems rebuilds an index-ordered array from the map, and equals and
 * newItems compare two feeds item by item.
 */
package com.zennotec.cp.app.rss;

import com.zennotec.cp.app.rss.impl.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class RSSFeed {

    private String title;
    private String link;
    /**
     * Stays -1 until setId is called.
     */
    private int id;
    private int configIndex;
    private Hashtable items;
    private ArrayList readItems;
    private boolean isTop;
    private boolean isFullscreen;
    /**
     * Set only through setUnreadItemsCount; nothing here recomputes it from readItems.
     */
    private int unreadCount;
    private byte refreshInterval;

    /**
     * -1 means not set: getPublishTime then falls back to defaultTime, while toString prints the
     * raw value.
     */
    private long publishTime;
    private long defaultTime;

    public RSSFeed(long time) {
        items = new Hashtable();
        publishTime = -1;
        readItems = new ArrayList();
        id = -1;
        defaultTime = time;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public int getUnreadItemsCount() {
        return unreadCount;
    }

    public boolean isTop() {
        return isTop;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    public byte getRefreshInterval() {
        return refreshInterval;
    }

    public long getPublishTime() {
        if (publishTime != -1) {
            return publishTime;
        }
        return defaultTime;
    }

    public long getDefaultTime() {
        return defaultTime;
    }

    public void setDefaultTime(long time) {
        defaultTime = time;
    }

    public RSSItem[] getAllItems() {
        RSSItem[] rss;
        // Locking the map keeps addRSSItem from inserting between sizing the array and filling it.
        synchronized (items) {
            rss = new RSSItem[items.size()];
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                RSSItem item = (RSSItem)e.nextElement();
                // Slots come from getIndex(); addRSSItem passes the map size at insertion to
                // setIntex, so three added items get 0, 1 and 2 and the array comes back in
                // insertion order.
                rss[item.getIndex()] = item;
            }
        }
        return rss;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public RSSItem[] getReadItems() {
        return (RSSItem[])readItems.toArray(new RSSItem[readItems.size()]);
    }

    public RSSItem getItem(String id) {
        return (RSSItem)items.get(id);
    }

    /**
     * A null array keeps the current items. Otherwise the map and readItems are both emptied
     * first, so indexes restart at 0. Each item is pointed back at this feed before addRSSItem,
     * which drops duplicate or id-less items.
     */
    public void setItems(RSSItem[] rssItems) {
        if (rssItems == null) {
            return;
        }
        readItems.clear();
        items.clear();
        for (int k = 0; k < rssItems.length; k++) {
            rssItems[k].setFeed(this);
            addRSSItem(rssItems[k]);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUnreadItemsCount(int count) {
        this.unreadCount = count;
    }

    public void setIsTop(boolean fl) {
        isTop = fl;
    }


    public void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
    }

    public void setRefreshInterval(byte interval) {
        this.refreshInterval = interval;
    }

    public void addRSSItem(RSSItem item) {
        synchronized (items) {
            // Items without an id cannot be keyed and are dropped without a log entry.
            if (item == null || item.getId() == null) {
                return;
            }
            // On a repeated id the first item stays and the newcomer is only logged, so the
            // newcomer never gets an index.
            Object o = items.get(item.getId());
            if (o != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Dublicate item Id in feed:" + getId() + " itemId:" + item.getId());
                }
                return;
            }
            // The index is taken before put, so it equals the item's position: the first item gets
            // 0, the second 1.
            item.setIntex(items.size());
            items.put(item.getId(), item);
            if (item.isRead()) {
                readItems.add(item);
            }
        }
    }

    /**
     * Only appends to readItems; the item map and the unread count are left as they are.
     */
    public void setRead(RSSItem item) {
        readItems.add(item);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPublishTime(long time) {
        this.publishTime = time;
    }

    public int getItemsCount() {
        return items.size();
    }

    public Enumeration getItemsIds() {
        return items.keys();
    }

    public int getConfigIndex() {
        return configIndex;
    }

    public void setConfigIndex(int configIndex) {
        this.configIndex = configIndex;
    }

    public boolean equals(Object obj) {
        if (obj instanceof RSSFeed) {
            RSSFeed feed = (RSSFeed)obj;
            // Titles are compared null-safely, and the cheap field checks run before the per-item
            // loop.
            if (feed.getId() == getId() &&
                 (feed.getTitle() == null ? getTitle() == null : feed.getTitle().equals(getTitle())) &&
                 feed.getDefaultTime() == getDefaultTime() &&
                 feed.getItemsCount() == getItemsCount()) {
                Enumeration ids = getItemsIds();
                while (ids.hasMoreElements()) {
                    String id = (String)ids.nextElement();
                    if (!getItem(id).equals(feed.getItem(id))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the given feed holds any id this feed lacks, or an item unequal to this
     * feed's item with that id; ids present only here are ignored. Example: this {a,b} and other
     * {b,c} gives true because of c; other {a} with an equal item gives false. A non-feed argument
     * gives false.
     */
    public boolean newItems(Object obj) {
        if (obj instanceof RSSFeed) {
            RSSFeed feed = (RSSFeed)obj;
            Enumeration ids = feed.getItemsIds();
            while (ids.hasMoreElements()) {
                String id = (String)ids.nextElement();
                RSSItem item = getItem(id);
                if (item == null || !feed.getItem(id).equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("title:" + title);
        sb.append("\nlink:" + link);
        sb.append("\ntime:" + publishTime);
        sb.append("\nitems:" + items.size());
        Enumeration e = items.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            sb.append("\n item[ " + key + "]" + items.get(key));
        }
        return sb.toString();
    }
}
