package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KCompactApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KTextBox;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;

import java.util.Date;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Page is built around two views:<br>
 *  1. Feed list view<br>
 *  2. Items (news) list view<br>
 * <br>
 * First view can be seen after opening the application. It shows:<br>
 *  - feed list<br>
 *  - titles of the highlighted feed's first news<br>
 * <br>
 * Users can modify feeds by changing checkboxes values.<br>
 * There are two buttons:<br>
 *  - "Update" - forces update of all feeds.<br>
 *  - "Open feed" - opens second view for selected feed.<br>
 * <br>
 * Second view shows items (news) of selected feed.<br>
 * <br>
 * Second view has:<br>
 *  - Item date and time columns.<br>
 *  - Selected item summary.<br>
 * <br>
 *  There are 3 buttons:<br>
 *  - "Update" - forces feed update.<br>
 *  - "Read" - opens browser for news pages of selected item<br>
 *  - "Overview" - opens first view<br>
 */
public class RSSFullScreenView extends KFullScreenApplication
                               implements KListActionListener,
                                          KActionListener {

  /** Panel witdth */
  public static final int PANEL_WIDTH = 788;

  /** Panel height */
  public static final int PANEL_HEIGHT = 319;


  /** List X coords on the panel */
  private static final int LIST_X = 0;

  /** List Y coords on the panel */
  private static final int LIST_Y = 0;


  /** Button width */
  private static final int BUTTON_WIDTH = 191;

  /** Button height */
  private static final int BUTTON_HEIGHT = 49;

  /** X coord of the first button  */
  private static final int BUTTON_X_1 = 398;

  /** X coord of the second button  */
  public static final int BUTTON_X_2 = 597;

  /** Y coord of the first button  */
  private static final int BUTTON_Y_1 = 216;

  /** Y coord of the second button  */
  public static final int BUTTON_Y_2 = 270;


  /** Text width */
  private static final int TEXT_WIDTH = 390;

  /** Text height */
  private static final int TEXT_HEIGHT = 211;


  /** Description label height */
  private static final int DESCRIPTION_LABEL_HEIGHT = 49;

  /** Description label width */
  private static final int DESCRIPTION_LABEL_WIDTH = 390;

  /** Description label X coords on the panel */
  private static final int DESCRIPTION_LABEL_X = 398;

  /** Description label Y coords on the panel */
  private static final int[] DESCRIPTION_LABEL_Y = {0, 54, 108};


  private static Integer STATE_0 = new Integer(0);

  private static Integer STATE_1 = new Integer(1);

  private static Integer STATE_2 = new Integer(2);


  /** Reference to RSS business logic object */
  private RSSActions rssActions;


  private KPageTitle pageTitle;

  private KPanel applicationPanel;

  /** Feeds view */
  private KPanel feedsPanel;

  /** Items view */
  private KPanel itemsPanel;

  /** Feed browser which opens for news pages of selected item */
  private RSSFeedBrowser feedBrowser;


  /** Feed list */
  private KSelectionList feedsList;

  /** Item list */
  private KSelectionList itemsList;


  /** Button to cause update of all feeds */
  private KPushButton updateFeedsButton;

  /** Button to cause update of items feed */
  private KPushButton updateItemsButton;


  /** Button to cause opening of second view */
  private KPushButton openFeedButton;

  /** Button to cause opening of feed browser */
  private KPushButton readItemButton;


  /** Display feed news in first view */
  private KLabel[] descriptionLabel;

  /** Button to cause opening of first view */
  private KPushButton overviewButton;

  /** Display current item summary in second view */
  private KTextBox summary;


  /** True for first view, false for second view */
  private boolean isFeedsView;

  /** List of feeds */
  private Vector feeds;

  /** List of items */
  private RSSItem[] items;

  /** Feed the items belong to */
  private RSSFeed itemFeed;

  /** Current item's ID */
  private String selectedItem;


  /** Reusable date object for item list */
  private Date date;

  /** Reusable time object for item list */
  private Date time;


  /** Application tittle */
  private String title;


  /** Synch object */
  private Object lock;

  /** Disposed flag  */
  private boolean isDisposed;


  /** Reference to feed's compact app */
  private RSSCompactApplication compactFeed;


  /** Reference to shell */
  private KShell shell;

  /** Bundle context, which is passed to the browser */
  private final BundleContext bc;

  /** Whether screen saver is suppressed or not */
  private boolean isScreenSaverSuppressed;


  /**
   * Create new RSSFullScreenView.
   *
   * @param rssActions reference to business logic object
   * @param bc the bundle context, that will be passed to the browser
   */
  public RSSFullScreenView(RSSActions rssActions, BundleContext bc) {
    super("CP-FEED");
    this.rssActions = rssActions;
    this.bc = bc;
  }

  /** Init feeds view */
  private void initFeedsView() {

    String fullscreen = "<Text>";
    try {
      ApplicationWrapper webApplication = (ApplicationWrapper)((ApplicationManager)shell).getApplication("CP-WEB", -1);
      if (webApplication != null) {
        fullscreen = ((KApplication)webApplication).getLocalizedProperty("Table.Fullscreen", (String) null);
        if (fullscreen == null) {
          fullscreen = "Fullscreen";
        }
      }
    }
    catch (Exception e) {}

    // feed list
    feedsList = new KSelectionList(6);
    feedsList.setHeaders(new String[] {getLocalizedProperty("List.Feeds"),
                                       getLocalizedProperty("List.On.Top"),
                                        fullscreen
                        });
    feedsList.setKListActionListener(this);
    feedsList.setLocation(LIST_X, LIST_Y);

    // buttons
    updateFeedsButton = createButton("Button.Update", BUTTON_X_1, BUTTON_Y_2, false);
    openFeedButton = createButton("Button.Open", BUTTON_X_2, BUTTON_Y_2, true);

    // combine everything into feeds panel
    feedsPanel = new KPanel(null, "FeedsPanel");
    feedsPanel.add(feedsList);

    // description labels
    descriptionLabel = new KLabel[3];
    Font metainformationFont = LookAndFeel.getLFFont("Metainformation", "Font");
    Color metainformationColor = LookAndFeel.getLFColor("Metainformation", "Text Color");
    for (int i = 0; i < descriptionLabel.length; i++) {
      descriptionLabel[i] = new KLabel();
      descriptionLabel[i].setBounds(DESCRIPTION_LABEL_X, DESCRIPTION_LABEL_Y[i], DESCRIPTION_LABEL_WIDTH, DESCRIPTION_LABEL_HEIGHT);
      descriptionLabel[i].setHorizontalAlignment(2);
      descriptionLabel[i].setVerticalAlignment(1);
      descriptionLabel[i].setWordwrap(true);
      descriptionLabel[i].setFont(metainformationFont);
      descriptionLabel[i].setForeground(metainformationColor);
      feedsPanel.add(descriptionLabel[i]);
    }

    feedsPanel.add(updateFeedsButton);
    feedsPanel.add(openFeedButton);

    // by default it's invisible
    feedsPanel.setVisible(false);
  }

  /** Init items view */
  private void initItemsView() {

    // item list
    itemsList = new KSelectionList(7);
    itemsList.setHeaders(new String[] {
      getLocalizedProperty("List.Items"),
      getLocalizedProperty("List.Date"),
      getLocalizedProperty("List.Time")
    });
    itemsList.setLocation(LIST_X, LIST_Y);


    // buttons
    updateItemsButton = createButton("Button.Update", BUTTON_X_1, BUTTON_Y_2, false);
    readItemButton = createButton("Button.Read", BUTTON_X_2, BUTTON_Y_2, true);
    overviewButton = createButton("Button.Overview", BUTTON_X_2, BUTTON_Y_1, true);

    // item summary
    summary = new KTextBox();
    summary.setBounds(DESCRIPTION_LABEL_X, 0, TEXT_WIDTH, TEXT_HEIGHT);
    Font font = LookAndFeel.getLFFont("Metainformation", "Font");
    Color color = LookAndFeel.getLFColor("Metainformation", "Text Color");
    summary.setFont(font, font);
    summary.setColor(color, color);

    itemsPanel = new KPanel(null, "ItemsPanel");
    itemsPanel.add(itemsList);
    itemsPanel.add(updateItemsButton);
    itemsPanel.add(readItemButton);
    itemsPanel.add(overviewButton);
    itemsPanel.add(summary);

    // by default it's invisible
    itemsPanel.setVisible(false);
  }

  /**
   * Create new button (KPushButton)
   *
   * @param text button's label
   * @param x button's x coord
   * @param y button's y coord
   * @param isLinkButton indicates if the button is a link button
   * @return new button
   */
  public KPushButton createButton(String text, int x, int y, boolean isLinkButton) {
    KPushButton button = new KPushButton(getLocalizedProperty(text), false, true);
    if (isLinkButton) {
      button.setLinkButton();
    }
    button.setHorizontalAlignment(0);
    button.setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
    button.addKActionListener(this);
    return button;
  }

  /** Init application panel */
  private void initApplicationPanel() {

    pageTitle = new KPageTitle(getName());
    pageTitle.setLocation(0, 0);

    int titleHeight = pageTitle.getHeight();

    feedsPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
    itemsPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);

    applicationPanel = new KPanel(null, "RSS - ApplicationPanel");
    applicationPanel.add(pageTitle);
    applicationPanel.add(feedsPanel);
    applicationPanel.add(itemsPanel);
  }

  public PComponent getUI() {
    return applicationPanel;
  }

  /**
   * Switch view
   *
   * @param isFeedsView if true show first view, otherwise show second view
   * @param toHideBrowser if true hide browser
   */
  private void setView(boolean isFeedsView, boolean toHideBrowser) {
    this.isFeedsView = isFeedsView;
    feedsPanel.setVisible(isFeedsView);
    itemsPanel.setVisible(!isFeedsView);

    // hide browser
    if (toHideBrowser) {
      hideBrowser();
    }

    // refresh the list highlighter
    if (isFeedsView) {
      feedsList.revalidate();
    } else {
      itemsList.revalidate();
    }
  }


  public boolean hasBrowser() {
    return true;
  }

  public boolean showBrowser(RSSItem item) {
    RSSFeedBrowser localFeedBrowser = feedBrowser;
    KShell localShell = shell;

    if (localFeedBrowser != null && localShell != null) {
      synchronized (lock) {
        localFeedBrowser.showBrowser(this, localShell, item, bc);
      }
      return true;
    } else {
      return false;
    }
  }

  void hideBrowser() {
    if (feedBrowser != null) {
      feedBrowser.hideBrowser();
    }
  }

  /**
   * Get feed title.<br>
   *
   * Title is looked up in the localized configuration, with "&lt;ChannelN&gt;"
   * as fallback.
   *
   * @param feed selected feed
   * @param index index of the feed
   * @return feed title
   */
  private String getFeedTitle(RSSFeed feed, int index) {
    String feedTitle = feed.getTitle();
    String[] defParams = new String[] {String.valueOf(index + 1)};
    return getLocalizedConfigProperty(feedTitle + ".NAME",
                                defParams,
                                "<Channel" + String.valueOf(index + 1) + ">");

  }

  /**
   * Set feeds
   *
   * @param allFeeds the feeds
   */
  public void setFeeds(RSSFeed[] allFeeds) {
    if (PGUIUtilities.isEventDispatchThread()) {
      setFeedsFromEDT(allFeeds);
    }
    else {
      PGUIUtilities.invokeLater(new RSSGUIUpdateEvent(this, allFeeds));
    }
  }

  /**
   * Set single feed
   */
  public void setFeed(RSSFeed feed) {
    if (PGUIUtilities.isEventDispatchThread()) {
      setFeedFromEDT(feed);
    }
    else {
      PGUIUtilities.invokeLater(new RSSGUIUpdateEvent(this, feed));
    }
  }

  /**
   * Set single feed. Must be called from Event Dispatch Thread.<br>
   *
   * The feed's row in the feeds list is refreshed.<br>
   *
   * If we were in item's view and destination feed was updated, the items list
   * will be refreshed. We will be in items view and same (as before update)
   * item will be highlighted.
   *
   * @param feed the feed
   */
  public void setFeedFromEDT(RSSFeed feed) {
    int id = feed.getId();

    // get the other feeds and find this one
    int index = -1;
    synchronized (lock) {
      if (isDisposed) {
        return;
      }
      // Walks backwards so the scan can stop at the first match; feed ids are assumed unique, so
      // only one row is replaced. If no row has this id, index stays -1 and nothing else is
      // updated.
      for (int i = feeds.size(); i-- > 0; ) {
        if (id == ((RSSFeed)feeds.elementAt(i)).getId()) {
          index = i;
          feeds.setElementAt(feed, i);

          // set local copy of feed updated
          compactFeed.updateFeed(feed, index);
          break;
        }
      }

      // if index == -1 updated feed was not found
      if (index != -1) {
        // set feed
        String feedTitle = getFeedTitle(feed, index);
        Object[] data = new Object[] {
          feedTitle,
          (feed.isTop()) ? (Object)Boolean.TRUE : Boolean.FALSE,
          (feed.isFullscreen()) ? (Object)Boolean.TRUE : Boolean.FALSE,
        };

        feedsList.updateRow(data, index);

        // update if second view
        if (!isFeedsView && itemFeed.getId() == id) {
          // The old feed title is popped before showItems appends the new one. Without this, every
          // update of the open feed would add another segment to the page title.
          pageTitle.removeLastTitle();
          // Passes false so that a feed update arriving while the browser is open leaves the
          // browser showing.
          showItems(feed, feedTitle, false);
        }

        // update description if this feed is highlighted
        if (feedsList.getHighlightedRow() == index) {
          updateDescriptionLabel(index);
        }
      }
    }
  }

  /**
   * Set feeds. Must be called from Event Dispatch Thread
   *
   * @param allFeeds the feeds
   */
  public void setFeedsFromEDT(RSSFeed[] allFeeds) {
    synchronized (lock) {
      if (isDisposed) {
        return;
      }
      // store selected item
      int index = feedsList.getHighlightedRow();
      feedsList.removeAllData();
      feeds.removeAllElements();

      for (int i = 0; i < allFeeds.length; i++) {
        // add channel to the feeds vector
        feeds.addElement(allFeeds[i]);

        // put channel in the list
        String feedTitle = getFeedTitle(allFeeds[i], i);
        feedsList.addRow(new Object[] {
          feedTitle,
          (allFeeds[i].isTop()) ? (Object)Boolean.TRUE : Boolean.FALSE,
          (allFeeds[i].isFullscreen()) ? (Object)Boolean.TRUE : Boolean.FALSE,
        });
      }

      // set selection on old or first item
      index = (index != -1 && index < feedsList.size()) ? index : 0;
      feedsList.setHighlightedRow(index);

      // set feed in compact application.
      compactFeed.setFeeds(allFeeds);
    }
  }

  /**
   * Show items
   *
   * @param feed items' feed
   * @param feedTitle feed title to be appended to the title page locator
   * @param toHideBrowser if true hide browser
   */
  private void showItems(RSSFeed feed, String feedTitle, boolean toHideBrowser) {
    pageTitle.appendTitle(feedTitle);

    // store new feed
    itemFeed = feed;

    // Read before the list is rebuilt so the previously selected item can be highlighted again. It
    // is matched by id, because row positions may differ after a refresh.
    String oldSelectedItem = selectedItem;

    itemsList.removeAllData();

    // do not notify list listener
    itemsList.setKListActionListener(null);
    itemsList.clearSort();

    // fill the list with news
    items = feed.getAllItems();

    int lastSelectedIndex = 0;
    for (int i = 0; i < items.length; i++) {
      long timeL = items[i].getTime();
      // The shared date and time objects are reset for every row instead of being allocated per
      // item. This relies on all callers holding lock.
      date.setTime(timeL);
      time.setTime(timeL);
      String dateText = DateUtils.localizeDate(date, false, 0);
      String timeText = DateUtils.getTimeOnlyStamp(time, false);
      itemsList.addRow(new String[] {items[i].getTitle(), dateText, timeText});

      // If several items share an id, the last one wins. If none matches, row 0 is used.
      if (items[i].getId().equals(oldSelectedItem)) {
        lastSelectedIndex = i;
      }
    }

    // notify list listener
    itemsList.setKListActionListener(this);

    // The view is switched before setting the highlight, so the highlight change is reported while
    // the items panel is showing.
    setView(false, toHideBrowser);

    // set highlighted item
    if (items.length > 0) {
      itemsList.setHighlightedRow(lastSelectedIndex);
    }
  }

  public boolean isFeedsView() {
    return isFeedsView;
  }


  public void highlightChanged(KSelectionList source, int row) {
    synchronized (lock) {
      if (isDisposed) {
        return;
      }
      if (source == itemsList) {
        // Row -1 means nothing is highlighted. The summary is cleared and selectedItem is dropped,
        // so a later refresh does not reselect a stale item.
        if (row != -1) {
          summary.setData(items[row].getTitle(), 
                          items[row].getSummary(),
                          items[row].isTitleBidi(),
                          items[row].isSummaryBidi());
          selectedItem = items[row].getId();

          // set news item read
          rssActions.setRead(items[row]);
        } else {
          summary.setData("", "", false, false);
          selectedItem = null;
        }

        // The read button needs both a highlighted item and a browser. hasBrowser always returns
        // true, so only the highlight matters here.
        updateButtonItems(row != -1);
      } else if (source == feedsList) {
        updateButtonFeeds(row != -1);
        updateDescriptionLabel(row);
      }
    }
  }

  /**
   * Enable/disable read button
   *
   * @param hasHighlighted whether an item is highlighted or not
   */
  private void updateButtonItems(boolean hasHighlighted) {
    readItemButton.setEnabled(hasHighlighted && hasBrowser());
  }

  /**
   * Enable/disable open feed button
   *
   * @param isEnabled whether we can open second view or not
   */
  private void updateButtonFeeds(boolean isEnabled) {
    openFeedButton.setEnabled(isEnabled);
  }

  /**
   * Update description in first view for selected row
   *
   * @param row index of selected row
   */
  private void updateDescriptionLabel(int row) {

    int k = 0;

    if (row != -1) {
      // The local array shadows the items field. The field holds the open feed's items, while this
      // one belongs to the highlighted feed.
      RSSItem[] items = ((RSSFeed)feeds.elementAt(row)).getAllItems();
      if (items != null) {
        // At most 3 titles are shown, one per label. A feed with 1 item fills label 0, and labels
        // 1 and 2 are cleared below.
        for (; k < 3 && k < items.length; k++) {
          descriptionLabel[k].setRightToLeft(items[k].isTitleBidi());
          descriptionLabel[k].setText(items[k].getTitle());         
        }
      }
    }

    // clear unused labels
    for (; k < 3; k++) {
      descriptionLabel[k].setText("");
    }
  }


  public void selectionChanged(KSelectionList source, int row, int column, boolean value) {
    synchronized (lock) {
      if (isDisposed) {
        return;
      }
      // Column 0 is the title and takes no checkbox. Column 1 is "on top" and column 2 is
      // fullscreen, matching the header order in initFeedsView.
      RSSFeed feed = (RSSFeed)feeds.elementAt(row);

      // update rollout and fullscreen values
      if (column == 1) {
        // ON TOP
        rssActions.setOnTop(feed, value);
        // After "on top" changes, the compact application is told so its view can follow.
        compactFeed.checkOnTop(feed);
      } else if (column == 2) {
        // FULLSCREEN
        rssActions.setFullscreen(feed, value);
      }
    }
  }

  /**
   * The event handler
   *
   * @param button button that triggered the event
   */
  private void actionPerformed(Object button) {

    if (button == openFeedButton) {
      synchronized (lock) {
        if (isDisposed) {
          return;
        }
        // open second view
        int row = feedsList.getHighlightedRow();
        // The title is taken from the list row rather than recomputed, so it matches the text
        // shown.
        Object[] data = feedsList.getRow(row);
        showItems((RSSFeed)feeds.elementAt(row), (String)data[0], true);
      }
    } else if (button == overviewButton) {
      synchronized (lock) {
        if (isDisposed) {
          return;
        }
        setView(true, true);
        pageTitle.removeLastTitle();
      }
    } else if (button == updateFeedsButton) {
      // force update
      RSSActions rssActions = this.rssActions;
      if (rssActions != null) {
        rssActions.updateAllFeeds();
      }
    } else if (button == updateItemsButton) {
      // force update of single feed
      RSSFeed itemFeed;
      synchronized (lock) {
        if (isDisposed) {
          return;
        }
        // The feed is read under the lock, but the update is requested outside it, so a slow
        // update does not hold the lock.
        itemFeed = this.itemFeed;
      }
      RSSActions rssActions = this.rssActions;
      if (rssActions != null) {
        rssActions.updateFeed(itemFeed);
      }
    } else if (button == readItemButton) {
      // open browser
      RSSItem item;
      synchronized (lock) {
        if (isDisposed) {
          return;
        }
        // The highlighted row indexes the items array directly. The read button is only enabled
        // while a row is highlighted.
        item = items[itemsList.getHighlightedRow()];
      }
      // Called outside the lock; showBrowser takes lock itself around the browser call.
      showBrowser(item);
    } else {
      // Any other source, such as a button of the browser, closes the browser.
      synchronized (lock) {
        if (isDisposed) {
          return;
        }
        // hide browser
        hideBrowser();
      }
    }
  }

  public void risingEdge(KAction je) {
  }

  public void longPress(KAction je) {
  }

  /**
   * Long and short releases trigger the same action, so holding a button never needs different
   * handling.
   */
  public void releasedLong(KAction je) {
    actionPerformed(je.getSource());
  }

  public void releasedShort(KAction je) {
    actionPerformed(je.getSource());
  }


  public void activate() {
  }

  public void deactivate() {
  }

  public String getName() {
    // The localized title is looked up once and cached. pageTitle and getFeedTitle callers reuse
    // it.
    if (title == null) {
      title = getLocalizedProperty("TITLE");
    }
    return title;
  }

  public void init() {
    // The lock is created first because the browser and compact application built below share it
    // with this view.
    lock = new Object();
    isDisposed = false;
    initFeedsView();
    initItemsView();
    feedBrowser = new RSSFeedBrowser(lock);
    initApplicationPanel();
    // feeds is created after the panels, but before anything can call setFeeds through
    // rssActions.setView below.
    feeds = new Vector();
    items = null;
    selectedItem = null;

    // dummy objects for further use in ShowItems
    date = new Date(1L);
    time = new Date(1L);

    // disable buttons
    updateButtonFeeds(false);
    updateButtonItems(false);

    // Needs shell, so setShell must run before init for the compact application to reach the
    // shell.
    compactFeed = new RSSCompactApplication("CP-FEED", -1, "CP-FEED", -1, shell, this, lock);

    // The view is registered with rssActions under the lock, so an update cannot run before the
    // first view is set up.
    synchronized (lock) {
      rssActions.setView(this);
      setView(true, true);
    }

    if (Logger.isDebugOn()) {
      Logger.debug("RSS created");
    }
  }

  public void dispose() {
    synchronized (lock) {
      // Set first, under the lock. Every handler checks this flag and returns, so no callback
      // touches the components released below.
      isDisposed = true;
      if (Logger.isDebugOn()) {
        Logger.debug("RSS disposed");
      }

      if (feedBrowser != null) {
        feedBrowser.dispose();
        feedBrowser = null;
      }

      super.dispose();

      // The view is detached from rssActions so later feed updates are no longer delivered here.
      rssActions.setView(null);

      compactFeed.dispose();
      compactFeed = null;

      shell = null;

      feedsPanel.dispose();
      feedsPanel = null;

      if (applicationPanel != null) {
        applicationPanel.dispose();
        applicationPanel = null;
      }

      if (feedsPanel != null) {
        feedsPanel.dispose();
        feedsPanel = null;
      }

      if (itemsPanel != null) {
        itemsPanel.dispose();
        itemsPanel = null;
      }

      if (feedsList != null) {
        feedsList.dispose();
        feedsList = null;
      }

      if (itemsList != null) {
        itemsList.dispose();
        itemsList = null;
      }

      updateFeedsButton = null;
      updateItemsButton = null;
      descriptionLabel = null;
      openFeedButton = null;
      readItemButton = null;
      overviewButton = null;
      summary = null;

      // clear feeds vector
      feeds.removeAllElements();
      selectedItem = null;
    }
  }

  public void handleRequest(int dpId, Object value) {
  }

  public KCompactApplication getCompactApplication() {
    return compactFeed;
  }

  public void setShell(KShell shell) {
    this.shell = shell;
  }

  public StateNode getState() {
    StateNode rssNode = new StateNode();
    rssNode.setName("CP-FEED");

    synchronized (lock) {
      if (isDisposed) {
        // STATE_0 means disposed or not showing, STATE_1 means the compact view is showing, and
        // STATE_2 means full screen.
        rssNode.setProperty("@DS_STATE", STATE_0);
        return rssNode;
      }

      if (compactFeed.getUI().isShowing()) {
        rssNode.setProperty("@DS_STATE", STATE_1);
        // Indices are stored 1-based. For example, compact feed 0 is stored as 1.
        rssNode.setProperty("@DS_COMPACT_CURRENT_CHANNEL", new Integer(compactFeed.getCurrentFeed() + 1));
      } else if (applicationPanel.isShowing()) {
        rssNode.setProperty("@DS_STATE", STATE_2);
        rssNode.setProperty("@DS_SELECTED_CHANNEL", new Integer(feedsList.getHighlightedRow() + 1));
        // 0 means the overview is shown. Otherwise the highlighted item is stored 1-based, so a
        // value of 0 can also mean no highlight, since row -1 + 1 gives 0.
        rssNode.setProperty("@DS_SELECTED_NEWS", new Integer(isFeedsView ? 0 : itemsList.getHighlightedRow() + 1));
      } else {
        rssNode.setProperty("@DS_STATE", STATE_0);
      }

      for (int channelNumber = 0; channelNumber < feeds.size(); channelNumber++) {
        RSSFeed feed = (RSSFeed)feeds.elementAt(channelNumber);
        StateNode feedNode = new StateNode();
        rssNode.addChild(feedNode);
        // Channel and news nodes are numbered from 1: CHANNEL1 and @DS_NEWS1_ hold the first feed
        // and item.
        feedNode.setName("CHANNEL" + (channelNumber + 1));
        feedNode.setProperty("@DS_IS_TOP", (feed.isTop()) ? (Object)Boolean.TRUE : Boolean.FALSE);
  
        RSSItem[] items = feed.getAllItems();
        feedNode.setProperty("@DS_NEWS_COUNT", new Integer(items.length));
  
        for (int itemNumber = 0; itemNumber < items.length; itemNumber++) {
          long timeL = items[itemNumber].getTime();
          date.setTime(timeL);
          time.setTime(timeL);
          String dateText = DateUtils.localizeDate(date, false, 0);
          String timeText = DateUtils.getTimeOnlyStamp(time, false);
          String summary = items[itemNumber].getSummary();
          // A missing summary is stored as an empty string, so CONTENTS is always set.
          summary = (summary == null) ? "" : summary;
          String prefix = "@DS_NEWS" + (itemNumber + 1) + "_";
          feedNode.setProperty(prefix + "TITLE", items[itemNumber].getTitle());
          feedNode.setProperty(prefix + "TIME", timeText);
          feedNode.setProperty(prefix + "DATE", dateText);
          feedNode.setProperty(prefix + "CONTENTS", summary);
          feedNode.setProperty(prefix + "URL", items[itemNumber].getLink());
        }
      }

      StateNode dp = new StateNode();
      dp.setName("DATA_POINTS");
      // Data points 0 to 11 are exported under @DS_VALUE0 to @DS_VALUE11.
      for (int i = 0; i < 12; i++) {
        byte[] dpValue = getDataPointRawValue(i);
        dp.setProperty("@DS_VALUE" + String.valueOf(i), dpValue);
      }
      rssNode.addChild(dp);
    
      return rssNode;
    }
  }

  public void setScreenSaverSuppressed(boolean isScreenSaverSuppressed) {
    this.isScreenSaverSuppressed = isScreenSaverSuppressed;
  }

  public boolean isScreenSaverSuppressed() {
    return isScreenSaverSuppressed;
  }

}
