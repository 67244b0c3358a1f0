package com.zennotec.cp.app.rss.impl;

/**
 * RSSFullScreenView update, Invoked when the event needs to be processed
 */
public class RSSGUIUpdateEvent implements Runnable {

  /** View to be updated */
  private RSSFullScreenView view;

  /** All feeds to be updated */
  private RSSFeed[] allFeeds;

  /** Feed to be updated */
  private RSSFeed feed;

  /**
   * @param view view to be updated
   * @param feed feed to be updated
   */
  public RSSGUIUpdateEvent(RSSFullScreenView view, RSSFeed feed) {
    this.view = view;
    this.feed = feed;
    this.allFeeds = null;
  }

  /**
   * @param view view to be updated
   * @param allFeeds all feeds to be updated
   */
  public RSSGUIUpdateEvent(RSSFullScreenView view, RSSFeed[] allFeeds) {
    this.view = view;
    this.feed = null;
    this.allFeeds = allFeeds;
  }

  /**
   * Runs on the event dispatch thread through invokeLater. Each event carries either a single feed
   * or an array of feeds, and the array wins when both are set.
   */
  public void run() {
    Thread th = Thread.currentThread();
    String oldName = th.getName();
    // The thread name is tagged during the update and restored afterwards. It is not restored if
    // the update throws.
    th.setName(oldName + " RSSGUIUpdateEvent");

    if (allFeeds != null) {
      view.setFeedsFromEDT(allFeeds);
    }
    else if (feed != null) {
      view.setFeedFromEDT(feed);
    }
    th.setName(oldName);
  }

}
