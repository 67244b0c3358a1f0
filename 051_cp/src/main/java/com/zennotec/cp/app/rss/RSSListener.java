package com.zennotec.cp.app.rss;

/**
 * Listener of the news feeds' updates.
 */
public interface RSSListener {

    /**
     * A feed has new contents or settings
     * @param feed the updated feed
     */
    public void feedUpdated(RSSFeed feed);

    /**
     * The whole set of feeds is read from the configuration
     * @param feeds all the rss feeds
     */
    public void feedsUpdated(RSSFeed[] feeds);
}
