/*
 * The news feeds service: listeners are told of feed changes, feeds can be listed, pinned on top,
 * refreshed singly or all, and items marked read.
 */
package com.zennotec.cp.app.rss;

/**
 * The news feeds application (CP-FEED).
 */
public interface RSSReader {

    public void addRSSListener(RSSListener l, boolean initEvent);

    public void removeRSSListener(RSSListener l);

    public RSSFeed[] getFeeds();

    public void setOnTop(RSSFeed feed, boolean isOnTop);

    public void updateAllFeeds();

    public void updateFeed(RSSFeed feed);

    public void setRead(RSSItem item);
}
