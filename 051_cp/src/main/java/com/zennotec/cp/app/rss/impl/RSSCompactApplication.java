package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.KCompactApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

/**
 * Compact view of the RSS feeds that cycles through the items of "top" feeds on a timer, one item
 * at a time; the GUI, timer and feed index are guarded by the shared lock passed to the
 * constructor.
 */
public class RSSCompactApplication extends KCompactApplication implements ActionListener {

    /**
     * Read once per instance; a non-numeric property value makes the constructor throw
     * NumberFormatException, and the default gives a 5000 ms step between items.
     */
    private final int INTERVAL = Integer.parseInt(
            System.getProperty("bje.cp.rss.showtime", "5000")); // in MS, read once at creation.

    // GUI
    private RSSCompactGUI gui;

    private KShell shell;
    private String linkType;
    private int linkID;

    // feeds
    private RSSFeed[] feeds;
    /**
     * Index into feeds, or -1 when no top feed is selected; -1 also forces the next step to search
     * from the first feed.
     */
    private int currentFeed;
    /**
     * Index into the current feed's items, moved forward by one on each timer tick while the feed
     * stays top.
     */
    private int currentItem;
    private RSSItem currentItemObject;

    // timer
    private Timer showTimer;

    private RSSFullScreenView rssView;

    // Lock object for synchronisation
    private Object lock;
    // Condition for dispose. If true, don't change GUI and logic, e.g:
    // - if(isDisposed) return; at the begin in Methods with GUI
    // - SYNCHRONIZE methods which can cause dispose right before actions in those methods
    private boolean isDisposed;

    /**
     * Creates a new instance of RSSCompactApplication
     */
    public RSSCompactApplication(String type, int id, String linkType,
                                 int linkID, KShell shell,
                                 RSSFullScreenView rssView, Object lock) {
        super(type, id);

        this.linkType = linkType;
        this.linkID = linkID;
        this.shell = shell;
        this.rssView = rssView;
        setResourceProvider(rssView.getResourceProvider());

        // Builds the GUI before lock is assigned; nothing in init may reach a synchronized method
        // yet.
        init();

        this.lock = lock;
        isDisposed = false;
    } // end constructor

    /**
     * Returns the name of the full screen view.
     */
    public String getName() {
        return rssView.getName();
    }

    /**
     * Returns the compact GUI.
     */
    public PComponent getUI() {
        return gui;
    } // end getUI

    /**
     * Creates the compact GUI.
     */
    public void init() {
        this.gui = new RSSCompactGUI(this);
    } // end init

    /**
     * Stops the timer and releases the GUI and references.
     */
    public void dispose() {

        if (Logger.isDebugOn())
            Logger.debug("DISPOSING COMPACT APP");

        // Atomic operations
        synchronized (lock) {

            // A second dispose returns here, so super.dispose and gui.dispose run at most once.
            if (isDisposed)
                return;
            isDisposed = true;

            // dispose the app model interface
            super.dispose();

            // The timer is stopped under the lock so that a tick cannot reach showNextItem after
            // gui is set to null; that method checks isDisposed first.
            if (showTimer != null) {
                showTimer.stop();
                showTimer = null;
            }

            if (gui != null) {
                gui.dispose();
                gui = null;
            }

            shell = null;
            currentItemObject = null;
            rssView = null;
        }

    } // end dispose

    public void activate() {

    } // end activate

    public void deactivate() {

    }

    /**
     * Ignore dps.
     *
     * @param dpId the dp id
     * @param newValue the new incoming datapoint value
     */
    public void handleRequest(int dpId, Object newValue) {

    } // end handleRequest

    /**
     * {@inheritDoc}
     *
     * @return null
     */
    public StateNode getState() {
        return null;
    }// end getState

    /**
     * Called by the open button so the full screen view will be shown with the current news.
     */
    public void openPerformed() {
        // Copied to a local because dispose may clear the field between the check and the call.
        KShell currentShell = shell;
        if (currentShell != null) {
            currentShell.showScreen(linkType, linkID);
        }
    }

    /**
     * Called by the read button so the browser will be shown with the current news's link value.
     */
    public void readPerformed() {
        final RSSFullScreenView fullscreenView = rssView;
        RSSItem item = currentItemObject;
        if (fullscreenView != null && item != null) {
            // the link should be checked also in the full screen view.
            boolean browserShown = fullscreenView.showBrowser(item);
            // shell is read again here without a local copy, so a dispose between the check and
            // the call leaves it null.
            if (browserShown) {
                // the pin list dialog should be removed if any
                shell.removePinOnTop();
            }
        }
    }

    /**
     * Both branches set the GUI and the field, only in a different order; a null item disables the
     * read button and clears the text.
     */
    private void setItem(RSSItem item) {
        if (item == null) {
            gui.setItem(item);
            currentItemObject = item;
        } else {
            currentItemObject = item;
            gui.setItem(item);
        }
    }

    /**
     * setting the rss feeds to be shown.
     *
     * @param feeds the feeds to be shown
     */
    public void setFeeds(RSSFeed[] feeds) {
        synchronized (lock) {
            if (isDisposed)
                return;
            // stop
            if (showTimer != null){
                showTimer.stop();
            }

            // initialize
            this.feeds = feeds;

            // Resetting both indexes to -1 restarts the walk at the first top feed of the new
            // array.
            currentFeed = -1;
            currentItem = -1;
            showNextItem();

            if (showTimer == null) {
                // The timer is created once and reused by later setFeeds calls; only dispose drops
                // it.
                showTimer = new Timer(INTERVAL, this);
            }
            // start
            showTimer.start();
        }

    } // end setFeeds

    private void showNextItem() {
        synchronized (lock) {
            if (isDisposed)
                return;
            // Passes the starting feed so the recursion can tell when it has wrapped all the way
            // round to it.
            showNextItem0(currentFeed);
        }
    } // end showNextItem

    /**
     * Steps to the next item. When the current feed has run out, it moves to the next top feed. It
     * stops with no item when every top feed is empty, or when the walk comes back to
     * lastCurrentFeed. Must be called with the lock held.
     */
    private void showNextItem0(int lastCurrentFeed) {

        setCurrentFeedCurrentItem();

        if (currentFeed == -1) {// no feed at top level.
            setItem(null);
            return;
        }
        RSSFeed topFeed = feeds[currentFeed];
        RSSItem[] items = topFeed.getAllItems();

        // Reached when the feed has no items or the index ran past its last item.
        if (currentItem >= items.length) {// exceed end
            if (items.length == 0 && isAllFeedsEmpty()) {
                setItem(null);
                return;
            }
            // From the last feed it falls back to -1, so the next step searches again from feed 0.
            if ((currentFeed + 1) == feeds.length) {
                currentFeed = -1;
            } else {
                currentFeed++;
                currentItem = -1;
            }

            // Prevents endless recursion when the walk returns to the feed it started from without
            // finding an item.
            if (lastCurrentFeed == currentFeed) {
                setItem(null);
                return;
            }
            // recursive call to show next item
            showNextItem0(lastCurrentFeed);
        } else {
            setItem(items[currentItem]);
        }
    }

    /**
     * Chooses the next position. From -1 it takes the first top feed. If the current feed is no
     * longer top, it searches forward, then wraps to the start, and ends at -1 if none is found.
     * Otherwise it only advances the item index.
     */
    private void setCurrentFeedCurrentItem() {
        int feedNubmers = feeds.length;
        if (currentFeed == -1) {
            // search first item
            for (int i = 0; i < feedNubmers; i++) {
                if (feeds[i].isTop()) {
                    currentFeed = i;
                    currentItem = 0;
                    return;
                }
            }
            return;
        } else if (!feeds[currentFeed].isTop()) {
            // search next item
            for (int i = currentFeed + 1; i < feedNubmers; i++) {
                if (feeds[i].isTop()) {
                    currentFeed = i;
                    currentItem = 0;
                    return;
                }
            }
            for (int i = 0; i < currentFeed; i++) {
                if (feeds[i].isTop()) {
                    currentFeed = i;
                    currentItem = 0;
                    return;
                }
            }
            currentFeed = -1;
            return;
        } else {
            // May go past items.length; showNextItem0 catches that and moves on.
            ++currentItem;
        }
    }

    private boolean isAllFeedsEmpty() {
        for (int i = 0; i < feeds.length; i++) {
            if (feeds[i].isTop() && !(feeds[i].isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the current feed.
     *
     * @return the index of the feed currently shown, or -1 if none.
     */
    public int getCurrentFeed() {
        return currentFeed;
    }

    /**
     * Called by the timer to show the next item.
     */
    public void actionPerformed(ActionEvent e) {
        showNextItem();
    } // end actionPerformed

    /**
     * This method is called when a RSSFeed is updated. Shows the next item if
     * the feed became relevant or the shown feed is no longer top.
     *
     * @param feed the updated feed
     */
    public void checkOnTop(RSSFeed feed) {
        synchronized (lock) {
            if (isDisposed)
                return;
            // nothing shown and the feed is top, or
            // the shown feed is the updated one and is no longer top.
            if (((currentFeed == -1) && feed.isTop())
                    || ((currentFeed > -1) && (feeds[currentFeed] == feed))
                    && !feed.isTop()) {
                showNextItem();
            }
        }
    }

    /**
     * sets the updated feed.
     *
     * @param feed the updated feed
     * @param index the index of the feed
     */
    public void updateFeed(RSSFeed feed, int index) {
        synchronized (lock) {
            if (isDisposed)
                return;
            // Only replaces the entry; the shown position is not recalculated until the next tick
            // or checkOnTop.
            feeds[index] = feed;
        }
    } // end updateFeed

    /**
     * Throws NullPointerException after dispose, since rssView is then null.
     */
    public boolean hasBrowser() {
        return rssView.hasBrowser();
    }
}
