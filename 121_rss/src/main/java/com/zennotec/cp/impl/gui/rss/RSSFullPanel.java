/*
 * Shows an RSS reader screen with two lists that share the area below a breadcrumb header: the
 * feed list and the item list of one feed, with only one of them visible at a time. Highlighting a
 * feed runs a job that switches to its items on the Qt thread and appends a feed crumb to the
 * header; clicking the overview crumb switches back. Read and on-top changes are passed to the
 * RSSReader service. Update callbacks from the service are posted to the Qt thread and refresh
 * whichever list is showing. Header buttons ask the service to refresh all feeds or the shown one,
 * and release() drops listeners and references.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.BreadCrumb;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSListener;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Contains all user selected RSS channels and their settings (for example: show on top) in a list.
 *
 */
public class RSSFullPanel extends KControlPanel
        implements KListActionListener, RSSListener, KActionListener {

    // Resource names
    private static final String RES_HEADER_OVERVIEW = "List.Overview";
    /**
     * Resource keys for the localized column and breadcrumb titles, looked up through the
     * localizer.
     */
    private static final String RES_HEADER_FEEDS = "List.Feeds";
    private static final String RES_HEADER_NEW = "List.New";
    private static final String RES_HEADER_ON_TOP = "List.On.Top";
    private static final String RES_HEADER_ITEMS = "List.Items";
    private static final String RES_HEADER_TIME = "List.Time";
    
    /** The host UI */
    private RSSReaderFullGUI parent;
    /** The application service that provides the logic for this service */
    private RSSReader application;
    
    private ApplicationLocalizer localizer;
    
    private static final int FUNCTION_LINE_HEIGHT = 1;

    // Feeds
    KList feedsList;
    
    /** List of RSS items of the selected feed */
    private KList itemsList;
    
    /** The header menu */
    private BreadCrumb pathHeader;

    /** Breadcrum header item that contains the overview list */
    private RSSBreadCrumbItem overviewItem;
    
    /** Breadcrum header item that contains the list of RSS items for a selected feed */
    RSSBreadCrumbItem feedItem;
            
    private KPushButton refreshAllButton;
    private KPushButton refreshCurrentButton;
    
    /**
     * Creates a new instance.
     */
    public RSSFullPanel(RSSReaderFullGUI parent, QSizeF parentSize) {
        super("RSS Full Panel");

        this.parent = parent;
        // The cast throws ClassCastException if the parent's service is not an RSSReader; the
        // panel's other methods call this service without checking its type.
        this.application = (RSSReader) parent.appService;
        this.localizer = parent.appService.getLocalizer();
        
        // Create header
        this.overviewItem = new RSSBreadCrumbItem(localizer.getLocalizedProperty(RES_HEADER_OVERVIEW), null);
        // The feed crumb starts without a name; showItems names it after the chosen feed before
        // adding it to the header.
        this.feedItem = new RSSBreadCrumbItem(null, this.overviewItem);

        // The overview crumb's only sub item is the feed crumb.
        TreeNode subNodes[] = { this.feedItem };
        this.overviewItem.setSubItems(subNodes);

        // Initialise the panel look
        setFunctionLineColor(KSkinManager.getColor("Flyout", "Separator 2"));
        setFunctionLineHeight(FUNCTION_LINE_HEIGHT);

        this.pathHeader = new BreadCrumb();
        this.pathHeader.setLocation(0, 1);
        this.pathHeader.setWidth(parentSize.width());
        // Only a click on the overview crumb is handled; it returns to the feed list without
        // reloading, so the current feeds are only re-sorted and repainted.
        this.pathHeader.setKChangeListener(new KChangeListener() {
            public void stateChanged(KChangeEvent event) {
                if (RSSFullPanel.this.overviewItem == event.getSource())
                    showFeeds(false);
            }
        });
        // The header must exist before the lists are created, because both lists place themselves
        // below its height.
        this.pathHeader.appendPathElement(this.overviewItem);
        add(this.pathHeader);
        
        createFeedsList(parentSize);
        createItemsList(parentSize);
        
        // Starts on the feed list, filled from the service.
        showFeeds(true);
    }

    final void showFeeds(boolean reload) {
        this.itemsList.setVisible(false);
        // Resets the header path at the overview crumb so the feed list is shown under the
        // overview title.
        this.pathHeader.removeFrom(this.overviewItem, false);
        
        // With reload the feeds are fetched again and sorted on the unread column with direction
        // -1. Without reload the current sorted column is sorted again in its own direction,
        // because unread counts may have changed while items were read. Both sort calls are
        // skipped when the list is empty.
        if (reload) {
            this.feedsList.setElements(application.getFeeds());
            if (this.feedsList.getElementsCount() > 0)
                this.feedsList.setSortedColumn(1, -1);
        } else {
            if (this.feedsList.getElementsCount() > 0) {
                KListColumn column = this.feedsList.getSortedColumn();
                column.sort(column.getSortDirection());
            }
            this.feedsList.repaintElements();
        }
        this.feedsList.setVisible(true);
    }

    final void showItems(RSSFeed feed) {
        // The feed is stored even when the item list is already showing, so the refresh button and
        // feedUpdated refer to it.
        this.feedItem.setFeed(feed);
        // The crumb is appended only when switching from the feed list. A refresh from feedUpdated
        // while items are shown therefore does not add a second crumb.
        if (this.feedsList.isVisible()) {
            this.feedItem.setName(getFeedTitle(feed, localizer));
            this.pathHeader.appendPathElement(this.feedItem);
            this.feedsList.setVisible(false);
        }

        RSSItem[] items = feed.getAllItems();
        // Each item takes two consecutive rows: the item itself for title and time, and an
        // RSSSummaryItem wrapping it for the summary. For example, 3 items give 6 elements.
        Object[] elements = new Object[items.length*2];
        for (int i = 0, j = 0;i < items.length;i++, j+=2) {
            elements[j] = items[i];
            elements[j+1] = new RSSSummaryItem(items[i]);
        }
        
        this.itemsList.setElements(elements);
        // New items are sorted on the time column with direction -1 and scrolled back to the top.
        this.itemsList.setSortedColumn(1, -1);
        this.itemsList.scrollTo(0, 0);
        this.itemsList.setVisible(true);
    }
    
    /**
     * Creates the list of RSS items.
     * 
     * @param parentSize  Size of the parent container.
     */
    private void createItemsList(QSizeF parentSize) {
        // Create column headers
        KListColumn[] columns = new KListColumn[2];

        // The time column is one application button wide and the title column takes the rest. A
        // parent 800 wide with 100-wide buttons gives 700 and 100.
        int width0 = (int) GUIConstants.getApplicationButtonSize().width();
        int width1 = (int) parentSize.width() - width0;

        columns[0] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_ITEMS), width1);
        columns[0].setMinWidth(width1);
        columns[0].setHorizontalAlignment(ALIGNMENT_LEFT);
        
        columns[1] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_TIME), width0);
        columns[1].setMinWidth(width0);
        columns[1].setHorizontalAlignment(ALIGNMENT_LEFT);
        final KListColumn sort = columns[1];
        // Both rows of an item resolve to the same RSSItem, so rows sort by item time, then by
        // item index when times are equal. For the two rows of one item, the RSSItem row compares
        // lower than its summary when the column's direction is above zero, and higher otherwise.
        // The captured sort column is read at compare time, so the current direction is used.
        columns[1].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                RSSItem i1 = (o1 instanceof RSSItem) ? (RSSItem)o1 : ((RSSSummaryItem)o1).item;
                RSSItem i2 = (o2 instanceof RSSItem) ? (RSSItem)o2 : ((RSSSummaryItem)o2).item;
                long v1 = i1.getTime();
                long v2 = i2.getTime();

                return (v1 == v2) 
                        ? ((i1 == i2) 
                            ? ((sort.getSortDirection() > 0) 
                                ? ((o1 instanceof RSSItem) ? -1 : 1) 
                                : ((o1 instanceof RSSItem) ? 1 : -1)) 
                            : (i1.getIndex() < i2.getIndex()) ? -1 : 1)
                        : ((v1 < v2) ? -1 : 1);
            }
        });

        this.itemsList = new KList(columns, new RSSItemRenderer(this.application), true);
        // Placed one pixel plus the header height from the top and filling the remaining height,
        // the same bounds as the feed list.
        this.itemsList.setBounds(0, 1+this.pathHeader.getHeight(), parentSize.width(), parentSize.height()-(1+this.pathHeader.getHeight()));
        this.itemsList.addKListActionListener(this);
        
        // The icon-only refresh button in the item list header; releasedShort identifies it by
        // reference.
        this.refreshCurrentButton = new KPushButton((String) null, false);
        this.refreshCurrentButton.setIcon(KSkinManager.getImage("08", "050"));
        this.refreshCurrentButton.addKActionListener(this);
        this.itemsList.setHeaderButtons(new KPushButton[] { this.refreshCurrentButton });

        add(this.itemsList);
    }
    
    /**
     * Creates the list of channels.
     * 
     * @param parentSize  Size of the parent container.
     */
    private void createFeedsList(QSizeF parentSize) {
        RSSFeedRenderer renderer = new RSSFeedRenderer(localizer);

        // Create column headers
        KListColumn[] columns = new KListColumn[3];

        int width0 = (int) GUIConstants.getApplicationButtonSize().width();
        // The unread and on-top columns each take one button width, and the title gets the rest:
        // 800 minus 2 × 100 gives 600.
        int width1 = (int) parentSize.width() - (2 * width0);

        columns[0] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_FEEDS), width1);
        columns[0].setMinWidth(width1);
        columns[0].setHorizontalAlignment(ALIGNMENT_LEFT);
        // Orders feeds alphabetically by localized title, so feeds with no configured name fall
        // back to the "<ChannelN>" form.
        columns[0].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                String s1 = getFeedTitle((RSSFeed)o1, localizer);
                String s2 = getFeedTitle((RSSFeed)o2, localizer);

                return s1.compareTo(s2);
            }
        });

        columns[1] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_NEW), width0);
        columns[1].setMinWidth(width0);
        columns[1].setHorizontalAlignment(ALIGNMENT_HCENTER);
        columns[1].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                // Sort by count of unread items
                int v1 = ((RSSFeed) o1).getUnreadItemsCount();
                int v2 = ((RSSFeed) o2).getUnreadItemsCount();

                // Sort alphabetically otherwise
                if (v1 == v2) {
                    String s1 = getFeedTitle((RSSFeed) o1, localizer);
                    String s2 = getFeedTitle((RSSFeed) o2, localizer);
                    int result = s1.compareTo(s2);

                    // On equal unread counts the title comparison is inverted: "Alpha" against
                    // "Beta" returns 1 instead of -1.
                    return (result == 0) ? result : ((result < 0) ? 1 : -1); // ranking
                }

                // A feed with more unread items compares greater.
                return (v1 < v2) ? -1 : 1;
            }
        });

        // The on-top column has no sorter.
        columns[2] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_ON_TOP), width0);
        columns[2].setMinWidth(width0);
        columns[2].setHorizontalAlignment(ALIGNMENT_HCENTER);
        
        this.feedsList = new KList(columns, renderer, true);
        // Same bounds as the item list, so the two lists overlay each other and showFeeds and
        // showItems toggle their visibility.
        this.feedsList.setBounds(0, 1+this.pathHeader.getHeight(), parentSize.width(), parentSize.height()-(1+this.pathHeader.getHeight()));
        this.feedsList.addKListActionListener(this);
        
        this.refreshAllButton = new KPushButton((String) null, false);
        this.refreshAllButton.setIcon(KSkinManager.getImage("08", "050"));
        this.refreshAllButton.addKActionListener(this);
        this.feedsList.setHeaderButtons(new KPushButton[] { this.refreshAllButton });

        add(this.feedsList);
    }

    /**
     * Handles a highlighted row in either list, telling them apart by the source reference.
     */
    public void highlightChanged(KList source, int row, Object element) {
        if (source == this.feedsList) {
            final RSSFeed feed = (RSSFeed) element;
            // The job runs showItems on the Qt thread through invokeAndWait, so the job does not
            // finish until the switch is done. Its interrupt does nothing, so the switch cannot be
            // cancelled.
            final InterruptableJob job = new InterruptableJob() {
                public void run() {
                    QCoreApplication.invokeAndWait(new QTRunnable() {
                        public void safeRun() {
                            showItems(feed);
                        }
                    });
                }
                
                public void interrupt() {
                }
            };

            parent.appContext.jobWaitDialog(job, 0, "Show feed " + getFeedTitle(feed, localizer), null, this.feedsList);
        } else if (source == this.itemsList) {
            // Either row of an item resolves to the same RSSItem.
            RSSItem item = (element instanceof RSSItem) ? (RSSItem)element : ((RSSSummaryItem)element).item;

            // Only unread items are reported to the service.
            if (!item.isRead())
                this.application.setRead(item);

            // Hashtable throws NullPointerException for a null value, so the link and the parent
            // type must not be null here. The back-app and feed entries let the browser
            // application identify the screen it was opened from.
            Dictionary props = new Hashtable(1, 1);
            props.put("URL", item.getLink());
            props.put("BACK_APP_TYPE", this.parent.getType());
            props.put("BACK_APP_ID", new Integer(this.parent.getInstanceId()));
            props.put("FEED", new Integer(item.getFeed().getId()));
            this.parent.appContext.showApplicationGUI("CP-BROWSER", -1, props);
        }
    }

    /**
     * Every toggle is stored as the on-top flag of the row's feed; neither the column nor the
     * source list is checked.
     */
    public void selectionChanged(KList source, int row, int column, Object element, boolean value) {
        this.application.setOnTop((RSSFeed) element, value);
    }

    /**
     * Work is posted with invokeLater so the lists are only touched on the Qt thread. The null
     * checks skip the update if release() has already run.
     */
    public void feedUpdated(final RSSFeed feed) {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                int feedId = feed.getId();
                
                if ((feedsList != null) && feedsList.isVisible()) {
                    // Feeds are matched by id rather than by reference, and each match is replaced
                    // with the updated instance.
                    Object[] elements = feedsList.getElements();
                    for (int i = 0;i<elements.length;i++)
                        if (((RSSFeed)elements[i]).getId() == feedId)
                            feedsList.updateElement(elements[i], feed);
                } else {
                    // When the item list is showing this feed, its rows are rebuilt from the new
                    // items.
                    if ((feedItem != null) && (feedItem.getFeed().getId() == feedId))
                        showItems(feed);
                }
            }
        });
    }

    /**
     * Only a visible feed list is reloaded. A shown item list keeps its rows until its own feed is
     * updated.
     */
    public void feedsUpdated(RSSFeed[] feeds) {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if ((feedsList != null) && feedsList.isVisible())
                    showFeeds(true);
            }
        });
    }
    
    /**
     * Static so the sorters and jobs can use it with any localizer. For feed id 3, the key is
     * "CHANNEL3.NAME" with "3" as parameter and "<Channel3>" as the default.
     */
    public static String getFeedTitle(RSSFeed feed, ApplicationLocalizer localizer) {
        int index = feed.getId(); 

        String[] defParams = { String.valueOf(index) };
        return localizer.getLocalizedConfigProperty("CHANNEL" + index + ".NAME", defParams, "<Channel" + index + ">");
    }

    //--------------------------------------------------------------------------

    protected void release() {
		super.release();
		
		// Clearing the lists and the feed crumb makes the runnables posted by feedUpdated and
		// feedsUpdated skip their work after release.
		this.feedsList = null;
        this.itemsList = null;
        this.pathHeader = null;
        if (this.overviewItem != null) this.overviewItem.release();
        if (this.feedItem != null) {
            this.feedItem.release();
            this.feedItem = null;
        }
        if (this.refreshAllButton != null) {
            // Listeners are removed before the buttons are dropped, so a late click no longer
            // reaches this panel.
            this.refreshAllButton.removeKActionListener(this);
            this.refreshAllButton = null;
        }
        if (this.refreshCurrentButton != null) {
            this.refreshCurrentButton.removeKActionListener(this);
            this.refreshCurrentButton = null;
        }
		this.parent = null;
        this.application = null;
        this.localizer = null;
	}
    
    //--------------------------------------------------------------------------
    
    public void risingEdge(KAction action) {
    }

    public void longPress(KAction action) {
    }

    public void releasedLong(KAction action) {
        // A long press acts exactly like a short one.
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        Object source = action.getSource();
        
        if (source == this.refreshAllButton) {
            // Update all feeds
            try {
                // Errors from the service are logged, not rethrown, so a failed refresh leaves the
                // panel as it is.
                this.application.updateAllFeeds();
            } catch (Throwable e) {
                Logger.error("Error updating all feeds", e);
            }
        } else if (source == this.refreshCurrentButton) {
            // Update currently selected feed
            final RSSFeed feedForUpdate = (this.feedItem != null) ? this.feedItem.getFeed() : null;
            if (feedForUpdate != null)
                try {
                    this.application.updateFeed(feedForUpdate);
                } catch (Throwable e) {
                    Logger.error("Error updating feed: " + feedForUpdate.getId() + ", " + feedForUpdate.getLink(), e);
                }
        }
    }
}
