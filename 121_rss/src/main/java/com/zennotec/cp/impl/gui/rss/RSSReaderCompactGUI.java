/*
 * Shows one RSS item at a time in a compact panel and rotates through the items of top feeds on a
 * repeating timer. The listener callbacks replace the feed list or restart a feed, and each step
 * is posted to the Qt event thread. On that thread, showNextItem0 advances the shared currentFeed
 * and currentItem indexes and hands the chosen item to the panel. The shown position is saved as
 * context attributes and read back in init, so a new instance resumes from it.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSListener;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

public class RSSReaderCompactGUI implements ApplicationGUI, KSections,
        KColors, KFonts, RSSListener, TimerListener {

    /**
     * Delay passed to TimerRef between rotation steps, read once from a system property with a
     * default of 5000; a non-numeric value makes Integer.parseInt throw during class
     * initialization.
     */
    private static final int INTERVAL = Integer.parseInt(System.getProperty(
            "bje.cp.rss.showtime", "5000"));

    private static final String ATTR_CA_CURRENT_FEED = "compactApplication.currentFeed";
    private static final String ATTR_CA_CURRENT_ITEM = "compactApplication.currentItem";

    protected ApplicationContext appContext;
    protected ApplicationService appService;
    protected RSSReaderGUIFactory factory;

    private RSSCompactPanel rssCompactPanel;

    private RSSFeed[] feeds;
    private int currentFeed;
    /**
     * Item index within feeds[currentFeed], advanced before each display; -1 means the feed
     * restarts at its first item.
     */
    private int currentItem;

    public RSSReaderCompactGUI(ApplicationContext appContext,
            RSSReaderGUIFactory factory) {
        this.appContext = appContext;
        this.appService = appContext.getApplicationService();
        this.factory = factory;
        init();
    }

    private final void init() {
        rssCompactPanel = new RSSCompactPanel(this);
        RSSReader rssReader = (RSSReader) appService;
        currentFeed = getIntAttr(ATTR_CA_CURRENT_FEED, -1);
        // The saved index is the item that was on screen, and subtracting one cancels the later
        // increment: a saved 3 becomes 2 here, so item 3 is shown again first.
        currentItem = getIntAttr(ATTR_CA_CURRENT_ITEM, 0) - 1;
        rssReader.addRSSListener(this, true);
    }

    private int getIntAttr(String attr, int defValue) {
        Object obj = appContext.getAttribute(attr);
        return obj != null ? ((Integer) obj).intValue() : defValue;
    }

    @Override
    public final String getType() {
        return ((DefaultCPConfigurable) appService).getType();
    }

    @Override
    public final int getInstanceId() {
        return ((DefaultCPConfigurable) appService).getInstanceId();
    }

    @Override
    public KComponent getUI() {
        return rssCompactPanel;
    }

    @Override
    public ApplicationGUI[] getChildren() {
        return null;
    }

    @Override
    public void deactivate() {
        // The timer listener is removed first so no tick reschedules, and nulling the panel makes
        // queued showNextItem0 calls return early.
        TimerRef.removeListener(this, 0);
        ((RSSReader) appService).removeRSSListener(this);
        if (rssCompactPanel != null) {
            rssCompactPanel.destroy();
            rssCompactPanel = null;
        }
    }

    @Override
    public void accessLevelChanged(int newLevel) {
        if (rssCompactPanel != null) {
            rssCompactPanel.repaint();
        }
    }

    @Override
    public void showApplicationGUI(Dictionary props) {
    }

    @Override
    public void feedUpdated(RSSFeed feed) {
        if (currentFeed == -1 && feed.isTop() && !feed.isEmpty()) {
            showNextItem();
        } else if (currentFeed == feed.getId() - 1) {
            // restart the updated feed from its first item
            currentItem = -1;
            showNextItem();
        }
    }

    @Override
    public void feedsUpdated(RSSFeed[] feeds) {
        // The timer is cancelled while the array is swapped and restarted after the fresh display;
        // an index past the new end is reset to -1 so the search restarts at the first top feed.
        TimerRef.removeListener(this, 0);
        this.feeds = feeds;
        if (currentFeed >= feeds.length) {
            currentFeed = -1;
        }
        showNextItem();
        TimerRef.notifyAfter(this, INTERVAL, 0);
    }

    @Override
    public void timer(int event) {
        showNextItem();
        if (rssCompactPanel != null) {
            TimerRef.notifyAfter(this, INTERVAL, 0);
        }
    }

    private void showNextItem() {
        // Runs the step on the Qt event thread rather than on the calling thread.
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                showNextItem0();
            }
        });
    }

    final void showNextItem0() {
        showNextItem0(currentFeed);
    }

    /**
     * Recursion moves to the next feed each time one is exhausted and stops on returning to
     * lastCurrentFeed. Example: with top feeds A (2 items) and B (1 item) and A's item 1 shown,
     * the index becomes 2, so currentFeed moves to 1 with item -1, and the recursive call advances
     * to 0 and shows B's first item.
     */
    private void showNextItem0(int lastCurrentFeed) {
        // Reads the field once so the check and later calls use the same panel even if deactivate
        // clears the field meanwhile.
        final RSSCompactPanel rssCompactPanel = this.rssCompactPanel;
        if (rssCompactPanel == null || rssCompactPanel.isDisposed()) {
            return;
        }
        setCurrentFeedCurrentItem();
        if (currentFeed == -1) {
            removeContextAttributes();
            rssCompactPanel.setRSSItem(null);
            return;
        }
        RSSFeed topFeed = feeds[currentFeed];
        RSSItem[] items = topFeed.getAllItems();
        if (currentItem >= items.length) {
            if (items.length == 0 && isAllFeedsEmpty()) {
                removeContextAttributes();
                rssCompactPanel.setRSSItem(null);
                return;
            }
            // Wrapping to -1 makes the next setCurrentFeedCurrentItem pick the first top feed at
            // item 0.
            if (currentFeed + 1 == feeds.length) {
                currentFeed = -1;
            } else {
                currentFeed++;
                currentItem = -1;
            }
            if (lastCurrentFeed == currentFeed) {
                // went all the way round without finding an item to show
                removeContextAttributes();
                rssCompactPanel.setRSSItem(null);
                return;
            }
            showNextItem0(lastCurrentFeed);
            return;
        }
        if (currentItem == -1) {
            removeContextAttributes();
            rssCompactPanel.setRSSItem(null);
        } else {
            updateContextAttributes();
            RSSItem item = items[currentItem];
            rssCompactPanel.setRSSItem(item);
        }
    }

    private void removeContextAttributes() {
        appContext.removeAttribute(ATTR_CA_CURRENT_FEED);
        appContext.removeAttribute(ATTR_CA_CURRENT_ITEM);
    }

    private void updateContextAttributes() {
        appContext.setAttribute(ATTR_CA_CURRENT_FEED, new Integer(currentFeed));
        appContext.setAttribute(ATTR_CA_CURRENT_ITEM, new Integer(currentItem));
    }

    /**
     * If the current feed is no longer top, it searches forward and then from the start for
     * another top feed at item 0, falling back to -1.
     */
    private void setCurrentFeedCurrentItem() {
        int feedsCount = feeds.length;
        if (currentFeed == -1) {
            for (int i = 0; i < feedsCount; i++) {
                if (feeds[i].isTop()) {
                    currentFeed = i;
                    currentItem = 0;
                    return;
                }
            }
        } else if (!feeds[currentFeed].isTop()) {
            for (int i = currentFeed + 1; i < feedsCount; i++) {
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
        } else {
            currentItem++;
        }
    }

    /**
     * Only top feeds count, so a list with no top feeds counts as all empty.
     */
    private boolean isAllFeedsEmpty() {
        for (int i = 0; i < feeds.length; i++) {
            if (feeds[i].isTop() && !feeds[i].isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public StateNode getState() {
        return null;
    }
}
