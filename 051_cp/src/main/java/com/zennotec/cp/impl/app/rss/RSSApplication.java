package com.zennotec.cp.impl.app.rss;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSListener;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.app.rss.impl.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class RSSApplication  extends ApplicationService 
    implements RSSReader, TimerListener, EventHandler {
    
    private final static byte MANUALLY_REFRESH = 0;
    private final static String SERVER_NOT_RESPONDING = "RSS.Message.SERVER_NOT_RESPONDING"; 
    private final static String NO_NETWORK_ACCESS = "RSS.Message.NO_NETWORK_ACCESS"; 
    private final static String UNSUPPORTED_CHARACTER_SET = "RSS.Message.UNSUPPORTED_CHARACTER_SET"; 
    private final static String INCORRECT_SERVER_REPLY = "RSS.Message.INCORRECT_SERVER_REPLY"; 
    private final static String[] EVENTS_TOPICS = {
        "com/zennotec/fwh/lan-up",
        "com/zennotec/fwh/wlan-up",
    };
    
    private RSSFeed[] feeds;
    private RSSUpdateThread updateThread;
    private Timer timer;

    private boolean startTimers;
    private boolean inited;
    private Object synchObject = new Object();

    
    // True when the latest update request was for all feeds
    private boolean updateAllFeeds;    
    private byte feedsToUpdate;        
    
    RSSDatabase cache;
    
    private List listeners;
    private ServiceRegistration eventHandlerReg;
    
    /**
     * @param type is the unique application type
     * @param id is the unique application id
     * @param factory is the applications factory
     */
    public RSSApplication(String type, int id, ApplicationFactory factory) {
        super(type, id, factory);
        feeds = new RSSFeed[0];
        
        cache = new RSSDatabase(this);
        
        startTimers = false;
        inited = false;
        updateAllFeeds = false;
        
        Hashtable props= new Hashtable();
        props.put(EventConstants.EVENT_TOPIC, EVENTS_TOPICS);
        this.eventHandlerReg=((RSSApplicationFactory)factory).
            getBundleContext().registerService(
                    EventHandler.class.getName(), this, props);
    }
    
    /* ---------------------- RSSReader implementation -------------------- */
    
    /**
     * Adds an RSS listener to the application
     * @param l the listener interface
     * @param initEvent flag that tells if configuration updated event should be fired
     */
    public void addRSSListener(RSSListener l, boolean initEvent) {
        debug("addRSSListener:" + l);
        if(l != null) {
            if(listeners == null) {
                listeners = new ArrayList(1); 
            }
            
            if(!listeners.contains(l)) {
                listeners.add(l);
                // The initial event is sent only if the feeds have been initialised. Before that,
                // the listener gets the full list later through fireFeedsUpdatedEvent.
                if(initEvent && inited) {
                    l.feedsUpdated(feeds);
                }
            }
        }
    }
    
    /**
     * Removes the RSS listener from the application
     * @param l the listener interface
     */
    public void removeRSSListener(RSSListener l) {
        debug("removeRSSListener:" + l);
        if(listeners != null) {
            listeners.remove(l);
        }
    }
    
    /**
     * Sets the timer
     * @param timer the timer service
     */
    void setTimer(Timer timer) {
        this.timer = timer;
        startTimers();
    }
    
    /**
     * Sets the database synchronizer and reads the contents
     * @param db the database interface
     */
    void setDB(DB db) {
        cache.setDB(db);
    }
    
    /**
     * Returns the contained feeds
     * @return the array of feeds
     */
    public RSSFeed[] getFeeds() {
        return feeds;
    }
    
    /**
     * Posts an error notification
     * @param error a localization string error message
     * @param feedIndex is the RSS Channel config index
     */
    private void postNotification(String error, int feedIndex, boolean showDialog) {
        if(showDialog) {
            try {
                SystemNotifications sysNotifications = ((RSSApplicationFactory)factory).getSystemNotifications();
                if(sysNotifications != null) {
                    
                    // For a single-feed update, any error seen while the desktop is offline is
                    // reported as no network access. The update is not blamed on the feed.
                    if(!NO_NETWORK_ACCESS.equals(error) && !updateAllFeeds) {
                        if(!((RSSApplicationFactory)factory).isConnected()) {
                            error = NO_NETWORK_ACCESS;
                        }
                    }
                    
                    // This is a reference comparison, which also holds for the value assigned just
                    // above, since both are the same constant. Only the no-network message has no
                    // feed title argument.
                    Object args[] = error == NO_NETWORK_ACCESS ?  
                            null : 
                                new Object[] {getFeedTitle(feedIndex)};
                    sysNotifications.postInfo(getType(), error, args
                                , System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the title of the feed or 'Channel#' 
     * if title is missing
     * @param index the feed's config index
     * @return the RSS Channel title
     */
    private String getFeedTitle(int index) {
        String[] defParams = new String[]
         { String.valueOf(index) };
        return getLocalizer().getLocalizedConfigProperty(
            "CHANNEL" + index + ".NAME", 
            defParams, "<Channel" + index + ">");
    }
    
    /**
     * Creates a feed based on the configuration data, title can be set later
     * @param title is the feed's title
     * @param configURL is the config feed's URL
     * @param refreshInterval is the feed's refresh interval
     * @param isTop is the feed's is on top flag
     * @param id is the feed's ID
     * @param index is the feed's configuration index
     * @return an RSSFeed instance
     */
    private RSSFeed initFeed(String title, String configURL, byte refreshInterval, 
            boolean isTop, int id, int index) {
        RSSFeed rssFeed = cache.readFeed(index);
        // A cached feed is dropped when its stored link no longer matches the configured URL, or
        // when the URL is now null. In that case the feed starts empty and its cache entry is
        // removed.
        if(rssFeed == null || 
                (configURL == null ? 
                        rssFeed != null : (!configURL.equals(rssFeed.getLink())))) {
            rssFeed = new RSSFeed(0L);
            cache.removeFeed(index);
        }
        
        rssFeed.setId(id);
        rssFeed.setRefreshInterval(refreshInterval);
        if(title != null) {
            rssFeed.setTitle(title);
        }
        rssFeed.setIsTop(isTop);
        rssFeed.setLink(configURL);
        rssFeed.setConfigIndex(index);
                
        return rssFeed;
    }    

    /**
     * Stops the application
     */
    public void stopApp() {
        
        super.stopApp();
        ((RSSApplicationFactory)factory).appServiceStopped(this);
        // The event handler is unregistered before timers and updates stop, so a network event
        // cannot start a new update after shutdown.
        if(eventHandlerReg!=null){
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
        stopTimers();
        stopUpdates();
        cache.destroy();

        // After stop, feeds is null, so calls that index it without checking, such as handleEvent
        // and getState, must not run until configuration is processed again.
        feeds = null;
        timer = null;
        inited = false;
    }
    
    /**
     * Deletes the contained application data
     */
    public void deleteApp() {
        super.deleteApp();

        if(Logger.isDebugOn()) {
            Logger.debug("Delete DB");
        }
        cache.clear();

    }

    /**
     * Processes the configuration update
     */
    protected void configurationInitted() {
        super.configurationInitted();
        
        Runnable thread = new Runnable() {
            
            // The configuration is captured when the runnable is created. Later changes to it do
            // not affect this pass.
            private final ConfigNode root = getConfig();
            
            public void run() {
                // The feed list is rebuilt under synchObject so that two configuration passes
                // cannot interleave. Updates and timers are stopped first because timer keys and
                // update requests refer to positions in the old array.
                synchronized (synchObject) {
                    debug("Configuration updated");

                    // The cache is initialised before it is read, because initFeed reads and
                    // removes cached entries.
                    cache.init();
                    stopUpdates();

                    stopTimers();
                    
                    int id = 1;
                    ArrayList rssFeeds = new ArrayList();
                    // Only CHANNEL1 to CHANNEL10 are read. Ids are handed out densely from 1 in
                    // the order channels are found, so feeds[id - 1] holds the feed with that id.
                    // The config index i can be larger than the id when some channels are missing.
                    for (int i = 1; i < 11; i++) {
                        ConfigNode child = null;
                        try {
                            child = root.getChild("CHANNEL" + i);
                        } catch (Exception e) {
                            debug(e.getMessage());
                        }
                        
                        if(child != null) {
                            String title = child.getName();
                            String url = getString(child, "URL", null);
                            // A value of 0, the same as MANUALLY_REFRESH, means no timer: the feed
                            // is refreshed only on request.
                            byte refreshInterval = getByte(child, "REFRESH_INTVL", 0, 120, MANUALLY_REFRESH);
                            boolean isTop = getBoolean(child, "IS_TOP", false);
                            
                            try {
                                
                                RSSFeed rssFeed;
                                // A feed whose URL matches the one at the same position in the
                                // previous array is reused in place, so its loaded items and
                                // unread count survive a configuration change. Only the settings
                                // from the new configuration are copied onto it.
                                if(url != null && feeds != null && id - 1 < feeds.length &&
                                        feeds[id - 1] != null &&
                                        url.equals(feeds[id - 1].getLink())) {
                                    
                                    rssFeed = feeds[id - 1];
                                    rssFeed.setId(id);
                                    rssFeed.setRefreshInterval(refreshInterval);
                                    if(title != null) {
                                        rssFeed.setTitle(title);
                                    }
                                    rssFeed.setIsTop(isTop);
                                    rssFeed.setConfigIndex(i);
                                    id++;
                                    
                                } else {        
                                        
                                    rssFeed = initFeed(title, url, refreshInterval, isTop, id++, i);
                                }
                                rssFeeds.add(rssFeed);
                            }  catch (Exception e) {
                                Logger.error(e.getMessage(), e);
                            }
                        } else {
                            cache.removeFeed(i);
                        }
                        
                    }
                    feeds = (RSSFeed[]) rssFeeds.toArray(new RSSFeed[rssFeeds.size()]);
                    inited = true;
                    startTimers();
                    debug("Number of feeds:" + String.valueOf(feeds.length));
                    fireFeedsUpdatedEvent(feeds);
                }
                
                // This runs outside the lock. For every feed that still has unread items, two
                // requests are sent: one for its config index and one for index 11. After that, a
                // full refresh is requested.
                for (int i = 0; i < feeds.length; i++) {
                    if(feeds[i].getUnreadItemsCount() > 0) {
                        sendRequest(feeds[i].getConfigIndex(), Boolean.TRUE);
                        sendRequest(11, Boolean.TRUE);
                    }
                }
                updateAllFeeds();
            }
        };
        
        ((RSSApplicationFactory)factory).exec(thread, "Init RSS Feeds.");
    }
    
    /**
     * Stops currently running feed update
     */
    private void stopUpdates() {
        if(updateThread != null) {
            updateThread.stopUpdates();
            updateThread = null;
        }
    }

    /**
     * Stops the update timers
     */
    private void stopTimers() {
        // Timer listeners are keyed by array position k, so they must be removed while feeds still
        // has the same layout it had when startTimers added them. Feeds with interval 0 never had
        // a timer.
        if((timer != null) && (feeds != null) && (startTimers)) {
            for(int k = 0; k < feeds.length; k++) {
                if(feeds[k].getRefreshInterval() != 0) {
                    
                    timer.removeListener(this, k);
                }
            }
            startTimers = false;
        }
    }
    
    /**
     * Starts the update timers
     */
    private void startTimers() {
        // Timers start only once feeds are initialised and a timer service exists. The call from
        // setTimer and the one at the end of configuration processing cover both arrival orders.
        if(!startTimers && feeds != null && timer != null && inited) {
            for(int k = 0; k < feeds.length; k++) {
                if(feeds[k].getRefreshInterval() != 0) {
                    timer.addNotifyListener(this, 5, 
                        1, feeds[k].getRefreshInterval() * 60000 /*count of milliseconds*/, k);
                    debug("startTimer : " + feeds[k].getConfigIndex() + 
                            ", " + feeds[k].getRefreshInterval() * 60000);
                }
            }
            startTimers = true;
        }
    }
        
    /**
     * Updates the selected feed as top feed
     * @param feed is the updated RSS feed
     * @param isOnTop is the new top feed
     */
    public void setOnTop(RSSFeed feed, boolean isOnTop) {
        synchronized (feed) {
            if(feed.isTop() != isOnTop) {
                saveConfigProperty(new String[] { "CP-FEED", "CHANNEL" + feed.getConfigIndex() }, 
                    "IS_TOP", isOnTop ? Boolean.TRUE : Boolean.FALSE);             
                feed.setIsTop(isOnTop);
            }
        }
        fireFeedUpdatedEvent(feed);
    }

    boolean isConnected(){
        
        return ((RSSApplicationFactory)factory).isConnected();
    }
    

    /**
     * Starts update of all feeds plus updates thread's state
     */
    public void updateAllFeeds() {
        debug("updateAllFeeds...");
        if(!inited) {
            debug("updateAllFeeds: Will return as not initialized");
            return;
        }
        if(!isConnected()) {
            debug("updateAllFeeds: Will return as not connected");
            postNotification(NO_NETWORK_ACCESS, 0, true);
            return;
        }
        // The cast to byte limits this count. That is enough for the ten channels read from the
        // configuration.
        feedsToUpdate = (byte) feeds.length;
        for (int i = 0; i < feeds.length; i++) {
            updateFeed(feeds[i], true);
        }
    }
    
    /**
     * Fires an update request for the corresponding feed's parsing
     * @param feed the feed structure
     */
    public void updateFeed(RSSFeed feed) {
        updateFeed(feed, false);
    }

    /**
     * Fires an update request for the corresponding feed's parsing
     * @param feed the feed structure
     */
    private void updateFeed(RSSFeed feed, boolean allFeeds) {
        if(!inited) {
            return;
        }
        // The worker thread is created lazily on the first update and runs at minimum priority.
        // stopUpdates clears it, so the next update creates a new one.
        if(updateThread == null) {
            debug("RSS update thread will be started");    
            updateThread = new RSSUpdateThread(this);
            Thread t = new Thread(updateThread, "RSS Update Thread");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        // The flag reflects only the latest request. A single-feed request made during an
        // all-feeds pass switches error reporting back to per-feed mode.
        updateAllFeeds = allFeeds;
        debug("updateFeed: " + feed.getId() + ", " + feed.getLink());
        updateThread.addFeedForUpdate(feed);
    }
    
    /**
     * Informs the application for parsed items, assuming that 
     * update was successful
     * @param configIndex is the feed config index
     * @param feedId channel id to notify
     */
    void fireFeedUpdatedEvent(int configIndex, int feedId, long defaultTime) {
        RSSFeed newFeed = cache.readFeed(configIndex);
        if(newFeed == null) {
            return;
        }
        
        // This relies on the dense id rule: feedId 1 is feeds[0]. If the feeds array was rebuilt
        // with fewer entries since the update started, this index can go out of range.
        RSSFeed rssFeed = feeds[feedId - 1];
        boolean sendRequest = rssFeed.newItems(newFeed);
        rssFeed.setItems(newFeed.getAllItems());
        
        if(defaultTime > 0) {
            rssFeed.setDefaultTime(defaultTime);
        }
        
        feeds[rssFeed.getId() - 1] = rssFeed;
        fireFeedUpdatedEvent(rssFeed);
        if(sendRequest) {
           sendRequest(rssFeed.getConfigIndex(), Boolean.TRUE);
           sendRequest(11, Boolean.TRUE);
        }
    }


    /**
     * Informs the listeners about an updated feed
     * @param feed the updated feed
     */
    private void fireFeedUpdatedEvent(RSSFeed feed) {
        if(listeners == null) {
            return;
        }
        
        // Listeners are copied first, so a callback can add or remove listeners without disturbing
        // this loop. An exception from one listener is logged and does not stop the others.
        RSSListener[] list = (RSSListener[]) listeners.toArray(new RSSListener[listeners.size()]);
        for (int i = 0; i < list.length; i++) {
            try {
                list[i].feedUpdated(feed);
            } catch (Exception e) {
                Logger.error("Unexpected error in RSSListener callback method", e);
            }
        }
    }

    /**
     * Informs the listeners about the whole set of feeds
     * @param feeds all the rss feeds
     */
    private void fireFeedsUpdatedEvent(RSSFeed[] feeds) {
        if(listeners == null) {
            return;
        }
        
        RSSListener[] list = (RSSListener[]) listeners.toArray(new RSSListener[listeners.size()]);
        for (int i = 0; i < list.length; i++) {
            try {
                list[i].feedsUpdated(feeds);
            } catch (Exception e) {
                Logger.error("Unexpected error in RSSListener callback method", e);
            }
        }
    }
    
    /**
     * Marks the desired item as read and un-registers it from the unread feed items
     * @param item is the desired item
     */
    public void setRead(RSSItem item) {
        if(!item.isRead()) {
            item.setRead();
            // The feed is looked up by id in the current array, so the counter that changes
            // belongs to the live feed object.
            RSSFeed feed = feeds[item.getFeed().getId() - 1];
            feed.setUnreadItemsCount(feed.getUnreadItemsCount() - 1);
            feed.setRead(item);
            cache.setRead(item);
        }
    }
    
    void debug(String msg) {
        if(Logger.isDebugOn()) {
            Logger.debug(msg);
        }
    }
    
    /**
     * Tells if we should show error message or not
     * @return true if error message should be displayed
     */
    private synchronized boolean showNoNetworkAccess() {
        if(!updateAllFeeds) {
            return true;
        }
        
        // In an all-feeds update, feedsToUpdate starts at feeds.length and drops by one per
        // network error. The method returns true only on the first error, when the count is
        // feeds.length - 1. For example, with 3 feeds, only the error that brings the count from 3
        // to 2 shows the dialog, so one network loss gives one message, not three.
        feedsToUpdate--;
        // The all-feeds mode is turned off once the count reaches 1. Errors after that are
        // reported one by one again.
        if(feedsToUpdate == 1) {
            updateAllFeeds = false;
        }
        return feedsToUpdate == feeds.length - 1;
    }
    
    /**
     * Handles all occurring errors for all occurring cases
     * @param e the occurred error
     * @param feedIndex is the feed config index that initiated the update
     * @param showDialog flag that indicates if error dailog should be displayed as well
     */
    void error(Throwable e, int feedIndex, boolean showDialog) {
        if(e != null) {
            Logger.error(e.getMessage(), e);
        }
        // Timeouts, unknown hosts and unreachable routes count as the server not responding. Any
        // other socket error, or a null error, is treated as a network loss and goes through the
        // all-feeds suppression.
        if ((e instanceof ConnectException &&
                (e.getMessage() != null && (e.getMessage().indexOf("timed out") != -1 ||
                        e.getMessage().indexOf("No route to host") != -1))) || e instanceof UnknownHostException ||
                            e instanceof NoRouteToHostException) {

            postNotification(SERVER_NOT_RESPONDING, feedIndex, showDialog);
        } else if(e == null || e instanceof SocketException) {

            if(showNoNetworkAccess()) {
                postNotification(NO_NETWORK_ACCESS, feedIndex, showDialog);
            } else {
                debug("  showNoNetworkAccess : FALSE ! " + feedIndex);
            }
        } else if (e instanceof UnsupportedEncodingException) {
            
            postNotification(UNSUPPORTED_CHARACTER_SET, feedIndex, showDialog);
        } else {

            postNotification(INCORRECT_SERVER_REPLY, feedIndex, showDialog);
        }
    }
    
    /**
     * Forwards the parsed feed to the database update
     * @param newFeed is the parsed feed
     * @param id is the feed's index
     */
    void feedUpdated(RSSFeed newFeed, int id) {
        cache.updateFeed(newFeed);
        fireFeedUpdatedEvent(newFeed.getConfigIndex(), id, newFeed.getDefaultTime());
    }
    
    /**
     * Forces feed update on DP0 writing
     * @param dpId is config independent
     * @param value true for feed update
     */
    public void handleRequest(int dpId, Object value) {
        if (dpId == MANUALLY_REFRESH) {
            if (value instanceof Boolean) {
                if (((Boolean)value).booleanValue()) {
                    updateAllFeeds();
                }
            }
        }
    }
    
    public StateNode getState() {
        StateNode rootNode = new StateNode();
        rootNode.setName(getType());

        Date date = new Date();

        for (int channelNumber = 0; channelNumber < feeds.length; channelNumber++) {
            RSSFeed feed = feeds[channelNumber];

            StateNode channel = new StateNode();
            rootNode.addChild(channel);
            channel.setName("CHANNEL" + (channelNumber + 1));
            channel.setProperty("@DS_IS_TOP", (feed.isTop() ? Boolean.TRUE : Boolean.FALSE));
            RSSItem[] rssItems = feed.getAllItems();
            channel.setProperty("@DS_NEWS_COUNT", new Integer(rssItems.length));
            for (int itemNumber = 0; itemNumber < rssItems.length; itemNumber++) {
                date.setTime(rssItems[itemNumber].getTime());
                String contents = rssItems[itemNumber].getSummary();
                String prefix = "@DS_NEWS" + (itemNumber + 1) + "_";
                channel.setProperty(prefix + "TITLE", rssItems[itemNumber].getTitle());
                channel.setProperty(prefix + "TIME", DateUtils.getTimeOnlyStamp(date, false));
                channel.setProperty(prefix + "DATE", DateUtils.localizeDate(date, false, 0));
                channel.setProperty(prefix + "CONTENTS", contents == null ? "" : contents);
                channel.setProperty(prefix + "URL", rssItems[itemNumber].getLink());
            }
        }

        StateNode dataPointsNode = new StateNode();
        dataPointsNode.setName("DATA_POINTS");
        // Data points 0..11 are exported. Index 11 is the one used above for the request sent
        // together with each feed's config index.
        for (int i = 0; i < 12; i++) {
            byte[] value = getDataPointRawValue(i);
            dataPointsNode.setProperty("@DS_VALUE" + i, value);
        }
        rootNode.addChild(dataPointsNode);

        return rootNode;
    }

    /**
     * Processes the update timer's state/events
     * @param index the feed's position in the feeds array
     */
    public void timer(int index) {
        updateFeed(feeds[index]);
    }

    /**
     * Updates the RSS feeds after LAN or WLAN connection status change
     * if they were not updated, because desktop was not connected
     * @param e is the event fired
     */
    public void handleEvent(Event e){
        // A network-up event refreshes everything only when no update thread exists yet, meaning
        // no update has started since initialisation or since the last stop.
        if (updateThread == null && feeds.length>0 && this.isConnected()){
            this.updateAllFeeds();
        }
    }

 
}
