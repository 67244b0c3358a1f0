/*
 * Loads up to ten feed channels from configuration, keeps one feed object per configured channel,
 * fetches each feed over HTTP, parses it as RSS or Atom, stores it in the cache and pushes it to
 * the view. `init` runs on the activator's executor under `synchObject`. It rebuilds the `feeds`
 * array, starts the per-feed timers and, once configuration is ready, updates all feeds. Timer
 * ticks, configuration events and explicit requests all go through `updateFeed`, which runs a
 * reusable `UpdateThread` per feed. That thread fetches with `readFeed`, falls back to the cached
 * copy on failure, and hands changed data to `updateFeedInView`. Failures are mapped by `error` to
 * message keys shown through the activator. Nothing updates or starts timers before `inited` is
 * set, and the feed id minus one is the index into `feeds`, `timers` and `threads`.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Feed ids are assigned 1, 2, 3... in the order of the channels that exist, while configIndex
 * keeps the CHANNELn number (1 to 10) used for cache entries and configuration keys.
 */
public class RSSControl implements RSSActions, EventHandler {
    
    /**
     * A refresh interval of this value means no timer is registered for the feed. It is also the
     * fallback when REFRESH_INTVL is missing or out of range.
     */
    public static final byte MANUALLY_REFRESH = 0;
    
    /**
     * Number of bytes peeked at the start of a response to detect its format; the pushback streams
     * are sized to match so those bytes can be put back.
     */
    private static final int BUFFER_SIZE = 1024;
    
    /**
     * Message keys passed to activator.showErrorDialog together with the feed URL.
     */
    public static final String SERVER_NOT_RESPONDING = "RSS.Message.SERVER_NOT_RESPONDING";
    public static final String NO_NETWORK_ACCESS = "RSS.Message.NO_NETWORK_ACCESS";
    public static final String UNSUPPORTED_CHARACTER_SET = "RSS.Message.UNSUPPORTED_CHARACTER_SET";
    public static final String INCORRECT_SERVER_REPLY = "RSS.Message.INCORRECT_SERVER_REPLY";
    
    /**
     * Boolean.getBoolean is true only for the value "true"; the static block then makes an unset
     * property mean true, so only an explicitly set non-"true" value selects the mode that holds
     * the cache lock during the whole fetch.
     */
    private static boolean ASYNCH_MODE = Boolean
            .getBoolean("bje.cp.rss.mode");
    static {
        if (System.getProperty("bje.cp.rss.mode") == null) {
            ASYNCH_MODE = true;
        }
    }
    
    /**
     * Replaced as a whole by init; the entry at position id-1 is the feed with that id.
     */
    private RSSFeed[] feeds;
    /**
     * Parallel to feeds; entries stay null for manually refreshed feeds.
     */
    private UpdateTimer[] timers;
    /**
     * UpdateThread runnables indexed by feed id minus one, created lazily in updateFeed and reused
     * for later updates of the same slot.
     */
    private Runnable[] threads;
    private AtomParser atomParser;
    private RSSParser rssParser;
    private RSSFullScreenView screenView;
    private ApplicationWrapper appWrapper;
    private Timer timer;
    /**
     * True while timer listeners are registered; prevents double registration and makes stopTimers
     * do nothing otherwise.
     */
    private boolean startTimers;
    /**
     * Set once the init runnable has built the feeds array; updates, timers and early view pushes
     * all wait for it.
     */
    private boolean inited;
    /**
     * Serializes the body of the init runnable, so two reconfigurations cannot rebuild the arrays
     * at the same time.
     */
    private Object synchObject = new Object();
    /**
     * True while a batch started by updateAllFeeds is in progress; it limits repeated no-network
     * dialogs and stops showErrorDialog from rewriting the message.
     */
    private boolean updateAllFeeds;
    /**
     * Countdown of the current batch, decremented in showNoNetworkAccess on each socket failure.
     */
    private byte feedsToUpdate;
    
    RSSDatabase cache;
    ConfigNode node;
    Activator activator;
    
    /**
     * Starts with an empty feeds array so getFeeds and setView work before init has finished; the
     * cache receives this controller.
     */
    public RSSControl(Activator activator) {
        this.activator = activator;
        feeds = new RSSFeed[0];
        cache = new RSSDatabase(this);
        startTimers = false;
        inited = false;
        updateAllFeeds = false;
    }

    /**
     * Works in either order with init: if init is already done the current feeds are pushed now,
     * otherwise init pushes them when it finishes.
     */
    public void setView(RSSFullScreenView view) {
        debug("setView:" + view);
        this.screenView = view;
        if (screenView != null && inited) {
            debug("setView setFeeds:" + feeds.length);
            screenView.setFeeds(feeds);
        }
    }
    public void setAppWrapper(ApplicationWrapper appWrapper) {
        this.appWrapper = appWrapper;
    }
    /**
     * Timers start only if init has already finished; otherwise the startTimers call at the end of
     * init registers them.
     */
    public void setTimer(Timer timer) {
        this.timer = timer;
        startTimers();
    }
    public void setDB(DB db) {
        cache.setDB(db);
    }
    public RSSFeed[] getFeeds() {
        return feeds;
    }
    
    /**
     * Outside a batch, when the activator reports no connection, any other message is replaced by
     * NO_NETWORK_ACCESS, so a single-feed failure while disconnected reports the lost network
     * rather than the server.
     */
    private void showErrorDialog(String message, String configURL, boolean showDialog) {
        if (showDialog) {
            if (!NO_NETWORK_ACCESS.equals(message) && !updateAllFeeds && !activator.connected()){
                message = NO_NETWORK_ACCESS;
            }
            activator.showErrorDialog(message, new Object[]{configURL});
        }
    }
    /**
     * Reuses the cached feed for the channel only when its link equals the configured URL.
     * Otherwise it starts an empty feed and deletes the cache entry, so items fetched from an old
     * URL never show under a new one.
     */
    private RSSFeed initFeed(String title, String configURL, byte refreshInterval, boolean isOnTop,
            boolean isFullscreen, int id, int configIndex) {
        RSSFeed feed = cache.readFeed(configIndex);
        if (feed == null || configURL == null || !configURL.equals(feed.getLink())) {
            feed = new RSSFeed(0L);
            cache.removeFeed(configIndex);
        }
        
        feed.setId(id);
        feed.setRefreshInterval(refreshInterval);
        if (title != null) {
            feed.setTitle(title);
        }
        feed.setIsTop(isOnTop);
        feed.setFullscreen(isFullscreen);
        feed.setLink(configURL);
        feed.setConfigIndex(configIndex);
        
        return feed;
    }

    /**
     * Timers and update flags are stopped before the cache is destroyed and references are
     * dropped.
     */
    public void dispose() {
        stopTimers();
        stopUpdates();
        cache.destroy();
        cache = null;
        feeds = null;
        timers = null;
        threads = null;
        appWrapper = null;
        atomParser = null;
        rssParser = null;
        screenView = null;
        timer = null;;
    }
    
    /**
     * The work runs on the activator's executor; the node field is overwritten again for each
     * channel inside the loop.
     */
    public void init(ConfigNode cNode) {
        this.node = cNode;

        Runnable thread = new Runnable() {

            public void run() {
                synchronized (synchObject) {
                    debug("RSS CONTROL READ");
                    // Pending updates and timers are stopped before the arrays are rebuilt, so
                    // nothing keeps acting on the old feed layout.
                    cache.init();

                    stopUpdates();
                    stopTimers();

                    ArrayList rssFeeds = new ArrayList();
                    int feedId = 1;
                    // Reads CHANNEL1 to CHANNEL10. Missing channels are skipped and ids stay
                    // consecutive: with CHANNEL2 absent, CHANNEL3 gets id 2 and configIndex 3.
                    for (int i = 1; i < 11; i++) {
                        node = null;
                        try {
                            // A failed lookup is logged and leaves node null, so the channel is
                            // treated as absent and its cache entry removed.
                            node = ((DefaultCPConfigurable) appWrapper).getConfig(
                                    new String[] {
                                            "CP-FEED",
                                            "CHANNEL" + i });
                        } catch (Exception e) {
                            debug(e.getMessage());
                        }
                        if (node != null) {
                            String configTitle = node.getName();
                            String configURL = getString(node, "URL",
                                    null);
                            // Accepts 0 to 120 minutes; any other value means manual refresh.
                            byte refreshRate = getByte(node,
                                    "REFRESH_INTVL", 0, 120,
                                    MANUALLY_REFRESH);
                            boolean isOnTop = getBoolean(node, "IS_TOP",
                                    false);
                            boolean isFullscreen = getBoolean(node,
                                    "SHOW_FULLSCREEN", false);

                            try {
                                RSSFeed feed = null;
                                // The existing feed object is kept when the same slot still points
                                // to the same URL. This keeps its items and read state; its
                                // configIndex follows the channel it is now configured in.
                                if (configURL != null
                                        && feeds != null
                                        && (feedId - 1) < feeds.length
                                        && feeds[feedId - 1] != null
                                        && configURL.equals(
                                                feeds[feedId - 1].getLink())) {
                                    feed = feeds[feedId - 1];
                                    feed.setId(feedId);
                                    feed.setConfigIndex(i);
                                    feed.setRefreshInterval(refreshRate);
                                    if (configTitle != null) {
                                        feed.setTitle(configTitle);
                                    }
                                    feed.setIsTop(isOnTop);
                                    feed.setFullscreen(isFullscreen);

                                    feedId++;
                                } else {
                                    feed = initFeed(configTitle, configURL,
                                            refreshRate, isOnTop, isFullscreen,
                                            feedId++, i);
                                }

                                rssFeeds.add(feed);
                            } catch (Exception e) {
                                Logger.error(e.getMessage(), e);
                            }
                        } else {
                            // remove from cache
                            cache.removeFeed(i);
                        }
                    }
                    // The new array replaces feeds in one assignment; code still holding the old
                    // array keeps seeing the old feeds.
                    feeds = (RSSFeed[]) rssFeeds.toArray(new RSSFeed[rssFeeds
                            .size()]);

                    // Must be set before startTimers, which returns early while inited is false.
                    inited = true;
                    startTimers();
                    debug("feeds:" + feeds.length);
                    if (screenView != null) {
                        screenView.setFeeds(feeds);
                    }
                }

                // init feeds
                if (activator.isConfigurated()) {
                    // Runs outside the lock. When configuration is not ready, handleEvent starts
                    // the first update after UPDATE_FINISHED arrives.
                    updateAllFeeds();
                } else {
                    debug("CP_WEB is not configured. Wait for event.");
                }
            }
        };
        activator.exec(thread, "Init RSS Feeds.");
    }
    
    /**
     * Only the com/zennotec/update topic with id UPDATE_FINISHED triggers a full update, and only
     * after init has built the feeds.
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (topic.equals("com/zennotec/update")){
            Integer eventType = (Integer) event
            .getProperty("id");
        if (eventType.equals(CPConfigManager.UPDATE_FINISHED) && inited) {
            debug("Configuration update finished - update feeds");
            updateAllFeeds();
        }
        }
    }

    /**
     * Only sets each thread's stop flag. A running fetch ends at its next stop check, and the
     * runnables are kept so setFeed can reuse them.
     */
    public void stopUpdates() {
        // stop threads
        for (int i = 0; threads != null && i < threads.length; i++) {
            if (threads[i] != null) {
                ((UpdateThread) threads[i]).stop();
            }
        }
    }
    
    /**
     * Unregisters every listener from the shared Timer and clears startTimers, so a later
     * startTimers can register again.
     */
    public void stopTimers() {
        // stop timer
        if (timers != null && startTimers) {
            for (int i = 0; i < timers.length; i++) {
                if (timers[i] != null) {
                    timers[i].stop();
                    timers[i] = null;
                }
            }
            startTimers = false;
        }
    }
    /**
     * Needs a timer, finished init and no active timers. The interval is in minutes: 15 becomes 15
     * * 60000 = 900000 ms. Listeners are bound to the feed id, not the feed object.
     */
    private void startTimers() {

        if (startTimers || feeds == null || timer == null || !inited)
            return;
        timers = new UpdateTimer[feeds.length];
        for (int i = 0; i < feeds.length; i++) {
            if (feeds[i].getRefreshInterval() == MANUALLY_REFRESH)
                continue;
            timers[i] = new UpdateTimer(feeds[i].getId());
            // refresh interval is in minutes
            timer.addNotifyListener(timers[i], 5, 1,
                    feeds[i].getRefreshInterval() * (60 * 1000), 0);
            debug("startTimer : " + feeds[i].getConfigIndex() + " , "
                    + feeds[i].getRefreshInterval() * (60 * 1000));
        }
        startTimers = true;
    }
    
    /**
     * Any property type is accepted through toString; a missing node or property gives the
     * default.
     */
    private String getString(ConfigNode node, String propertyName, String defaultValue) {

        if (node == null) {
            return defaultValue;
        }
        Object prop = node.getProperty(propertyName);

        if (prop == null) {
            return defaultValue;
        }
        return prop.toString();
    }

    /**
     * The property must be a Byte. Another type, such as an Integer 30, throws on the cast, is
     * logged and yields the default. An out-of-range Byte such as -5 is also logged and replaced
     * by the default.
     */
    public byte getByte(ConfigNode node, String propertyName, int minValue, int maxValue, byte defaultValue) {
        
        if (node == null) {
            return defaultValue;
        }
        Object prop = node.getProperty(propertyName);
        if (prop == null) {
            return defaultValue;
        }
        byte value;
        try {
            value = (byte) ((Byte) prop).byteValue();
        } catch (Exception ex) {
            Logger.error(ex.getMessage(), ex);
            value = defaultValue;
        }
        if (value < minValue || value > maxValue) {
            Logger.error(null, new Exception("Bad property value " + propertyName + "=" + value + ", range["
                    + minValue + "," + maxValue + "]"));
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * The property must be a Boolean instance; anything else is logged and the default is used.
     */
    private boolean getBoolean(ConfigNode node, String propertyName, boolean defaultValue) {
        
        if (node == null) {
            return defaultValue;
        }
        Object prop = node.getProperty(propertyName);
        if (prop == null) {
            return defaultValue;
        }
        boolean value;
        try {
            value = ((Boolean) prop).booleanValue();
        } catch (Exception ex) {
            Logger.error(ex.getMessage(), ex);
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * Updates the in-memory feed and persists the flag under CHANNEL plus configIndex, so the next
     * init reads it back.
     */
    public void setOnTop(RSSFeed feed, boolean isOnTop) {
        feed.setIsTop(isOnTop);
        appWrapper.saveConfigProperty(
                new String[] { "CP-FEED",
                        "CHANNEL" + feed.getConfigIndex() },
                "IS_TOP", isOnTop ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public void setFullscreen(RSSFeed feed, boolean isFullscreen) {
        feed.setFullscreen(isFullscreen);
        appWrapper.saveConfigProperty(
                new String[] { "CP-FEED",
                        "CHANNEL" + feed.getConfigIndex() },
                "SHOW_FULLSCREEN", isFullscreen ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
     * When disconnected, shows one dialog and starts no fetch. Otherwise it arms the batch counter
     * with the feed count (at most ten, so the byte cast holds) and starts every feed.
     */
    public void updateAllFeeds() {
        debug("\nupdateAllFeeds");
        if (!inited) {
            return;
        }
        if (!activator.connected()) {
            showErrorDialog(NO_NETWORK_ACCESS, null, true);
            return;
        }
        feedsToUpdate = (byte)feeds.length;;
        for (int i = 0; i < feeds.length; i++) {
            updateFeed(feeds[i], true);
        }
    }
    public void updateFeed(RSSFeed feed) {
        updateFeed(feed, false);
    }
    /**
     * Grows threads when reconfiguration added feeds and keeps the existing runnables. If the
     * slot's thread is still running, no second run starts; a stopped one is only flagged to run
     * again from its finally block. Each started update sets batch mode from the caller, so a
     * single-feed update ends batch mode.
     */
    private void updateFeed(RSSFeed feed, boolean allFeeds) {
        if (!inited) {
            return;
        }
        if (threads == null) {
            // init
            threads = new UpdateThread[feeds.length];
        } else if (threads.length < feeds.length) {
            // more feeds
            Runnable[] ts = new UpdateThread[feeds.length];
            for (int i = 0; i < threads.length; i++) {
                ts[i] = threads[i];
            }
            threads = ts;
        }
        int idx = feed.getId() - 1;
        if (threads[idx] != null && ((UpdateThread)threads[idx]).isRunning()) {
            if (((UpdateThread)threads[idx]).isUpdateInterrupted()) {
                ((UpdateThread)threads[idx]).update();
            }
            return;
        }
        
        updateAllFeeds = allFeeds;
        
        debug("updateFeed " + feed.getId() + " " + feed.getLink());
        // Reusing the runnable through setFeed also clears its stop flag.
        if (threads[idx] == null) {
            threads[idx] = new UpdateThread(feed);
        } else {
            ((UpdateThread) threads[idx]).setFeed(feed);
        }
        activator.exec(threads[idx], "Update RSS Feeds " + feed.getId());
    }
    
    /**
     * Reads the just-written feed back from the cache by configIndex and copies its items into the
     * object already in feeds, so the view keeps the same instance. newItems, called before the
     * copy, decides whether requests are sent to the application.
     */
    public void updateFeedInView(int configIndex, int feedId, long defaultTime) {
        RSSFeed feed = cache.readFeed(configIndex);
        if (feed == null) {
            return;
        }

        RSSFeed listboxFeed = feeds[feedId - 1];
        boolean sendRequest = listboxFeed.newItems(feed);
        listboxFeed.setItems(feed.getAllItems());
        if (defaultTime > 0) {
            listboxFeed.setDefaultTime(defaultTime);
        }
        feeds[listboxFeed.getId() - 1] = listboxFeed;

        if (screenView != null) {
            screenView.setFeed(listboxFeed);
        }
        if (sendRequest) {
            ((KApplication) appWrapper)
                    .sendRequest(listboxFeed.getConfigIndex(), Boolean.TRUE);
            ((KApplication) appWrapper).sendRequest(11, Boolean.TRUE);
        }
    }
    
    /**
     * The item's own feed may be a different object from the one in feeds, so the unread count is
     * adjusted on the feeds entry before the item is persisted.
     */
    public void setRead(RSSItem item) {
        // update item status
        item.setRead();

        RSSFeed listboxFeed = feeds[item.getFeed().getId() - 1];
        listboxFeed.setUnreadItemsCount(listboxFeed.getUnreadItemsCount() - 1);
        listboxFeed.setRead(item);

        // write to database
        cache.setRead(item);
    }

    public void debug(String message) {
        if (Logger.isDebugOn()) {
            Logger.debug(message);
        }
    }
    
    /**
     * Synchronized because update threads reach it concurrently. Outside a batch it returns true.
     * With four feeds in a batch, the first socket failure takes the counter from 4 to 3 and
     * returns true, the second takes it to 2 and returns false, and reaching 1 ends batch mode.
     */
    private synchronized boolean showNoNetworkAccess() {
        if (!updateAllFeeds) {
            return true;
        }
        feedsToUpdate--;
        if (feedsToUpdate == 1) {
            updateAllFeeds = false;
        }
        return feedsToUpdate == (feeds.length - 1);
    }
    
    /**
     * Timeouts, unreachable routes and unknown hosts map to SERVER_NOT_RESPONDING. Other socket
     * exceptions, including a refused ConnectException, map to NO_NETWORK_ACCESS subject to batch
     * limits. Encoding errors map to UNSUPPORTED_CHARACTER_SET. Anything else, such as invalid
     * content, maps to INCORRECT_SERVER_REPLY.
     */
    public void error(Throwable ex, String configURL, boolean showDialog) {
            Logger.error(ex.getMessage(), ex);
            if (ex instanceof ConnectException && ((ex.getMessage() != null) && (
                    (ex.getMessage().indexOf("timed out") != -1) ||
                    (ex.getMessage().indexOf("No route to host")!= -1)))
                    || ex instanceof UnknownHostException) {
                // URL is not valid
                // connect exception: timeout
                showErrorDialog(SERVER_NOT_RESPONDING, configURL, showDialog);
            } else if (ex instanceof SocketException) {
                if (showNoNetworkAccess()) {
                    // no response
                    showErrorDialog(NO_NETWORK_ACCESS, configURL, showDialog);
                } else {
                    debug("  showNoNetworkAccess : FALSE ! " + configURL);
                }
            } else if (ex instanceof UnsupportedEncodingException) {
                showErrorDialog(UNSUPPORTED_CHARACTER_SET, configURL, showDialog);
            } else {
                showErrorDialog(INCORRECT_SERVER_REPLY, configURL, showDialog);
            }
    }
    /**
     * On each tick, looks up the current feeds entry for its id instead of holding a feed, so it
     * follows the objects replaced by init.
     */
    class UpdateTimer implements TimerListener {

        int feedId;

        public UpdateTimer(int feedId) {
            this.feedId = feedId;
        }

        public void timer(int scheduleID) {
            updateFeed(feeds[feedId - 1]);
        }

        /**
         * Removes this listener from the shared timer, if one is still set.
         */
        public void stop() {
            if (timer != null) {
                timer.removeListener(this, 0);
            }
        }
    }

    /**
     * A reusable update runnable for one feed slot: running marks an active run, stop makes the
     * run discard its result at the next check, and mustUpdate asks for another run once the
     * current one ends.
     */
    class UpdateThread implements Runnable {

        private RSSFeed feed;
        private boolean running;
        private boolean stop;
        private boolean mustUpdate;

        public UpdateThread(RSSFeed feed) {
            this.feed = feed;
            running = false;
            stop = false;
        }

        public void stop() {
            this.stop = true;
        }
        public void update(){
            this.mustUpdate = true;
        }
        public void setFeed(RSSFeed feed) {
            this.feed = feed;
            stop = false;
        }

        /**
         * The stop flag is checked before and after the fetch, so a stopped run writes nothing.
         * Cache and view are updated only when the fetched feed is not equal to the current one.
         * In synchronous mode the cache lock covers the whole fetch, so fetches run one at a time.
         */
        public void run() {
            try {
                // Cleared at the start, so only requests arriving during this run cause a rerun.
                mustUpdate = false;
                running = true;
                if (stop) {
                    return;
                }
                try {
                    if (ASYNCH_MODE) {
                        RSSFeed newFeed = readFeed(feed.getTitle(), feed
                                .getLink(), feed.getRefreshInterval(), feed
                                .isTop(), feed.isFullscreen(), feed.getId(), feed
                                .getConfigIndex(), feed.getDefaultTime());
                        if (stop) {
                            return;
                        }
                        if (newFeed != null && !feed.equals(newFeed)) {
                            cache.updateFeed(newFeed);
                            updateFeedInView(newFeed.getConfigIndex(), feed.getId(), newFeed
                                    .getDefaultTime());
                        }
                    } else {
                        synchronized (cache) {

                            RSSFeed newFeed = readFeed(feed.getTitle(), feed
                                    .getLink(), feed.getRefreshInterval(), feed
                                    .isTop(), feed.isFullscreen(), feed.getId(), feed
                                    .getConfigIndex(), feed.getDefaultTime());
                            if (stop) {
                                return;
                            }
                            if (newFeed != null && !feed.equals(newFeed)) {
                                cache.updateFeed(newFeed);
                                updateFeedInView(newFeed.getConfigIndex(), feed.getId(), newFeed
                                        .getDefaultTime());
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                }
            } finally {
                // Runs even on the early returns, so the runnable is always reusable. A rerun uses
                // the current feeds entry for the id, which may be a new object after init.
                running = false;
                stop = false;
                if (mustUpdate){
                	updateFeed(feeds[feed.getId()-1]);
                }
            }

        }
        
        /**
         * Returns null when the URL is missing, the content is unchanged or the run was stopped.
         * Otherwise it returns the parsed feed or, on failure, the cached copy or an empty feed,
         * with the configured values applied in both cases.
         */
        public RSSFeed readFeed(String title, String configURL, byte refreshInterval, boolean isOnTop,
                boolean isFullscreen, int feedId, int configIndex, long modifiedSince) throws Exception {
            if (configURL == null) {
                return null;
            }
            
            PushbackInputStream stream = null;
            InputStream is = null;
            RSSFeed feed = null;
            try {
                String url = configURL;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                URL connection = new URL(url);
                HttpURLConnection httpConnection = (HttpURLConnection)connection.openConnection();
                // The time stored from the last fetch makes this a conditional request.
                if (modifiedSince > 0) {
                     httpConnection.setIfModifiedSince(modifiedSince);
                }
                
                
                is = httpConnection.getInputStream();
                
                int status = httpConnection.getResponseCode();
                String statusMessage = httpConnection.getResponseMessage();
                debug("URL:" + configURL +" response: "+status+" = "+statusMessage);
                if (status == 304){
                	debug("Feed '" + configURL + "' is not modified!");
                	return null;
                }
                // Uses the Last-Modified header and falls back to the Date header, with 0 meaning
                // neither is usable.
                long lastModified = 0;
                try {
                	lastModified = httpConnection.getLastModified();
                } catch (Exception e){
                }
                if (lastModified == 0){
                	lastModified = httpConnection.getDate();
                }
                debug("URL:" + configURL + " date:"+ lastModified + " lastModified:"+modifiedSince);
                
                // Also catches servers that ignore If-Modified-Since: a stored time of 1000 and a
                // reported time of 1000 count as not modified.
                if (modifiedSince > 0 && lastModified > 0 && modifiedSince >= lastModified){
                	debug("Feed '" + configURL + "' is not modified!");
                	return null;
                }
                
                // Unless the system property handler.http.gzip.support is "true", gzip
                // Content-Encoding is unwrapped here.
                if (!Boolean.getBoolean("handler.http.gzip.support")) {

                    String contentEncoding = httpConnection.getContentEncoding();
                    if (contentEncoding != null && contentEncoding.equals("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                }
                // The pushback capacity equals the peek size, so readString can return all peeked
                // bytes and the parser reads the body from its start.
                stream = new PushbackInputStream(is, 1024);
               
//               try to read 1st time
                String firstBytes = readString(stream, configURL);
              
                // When neither an XML declaration nor a known root tag appears, the body is
                // assumed to be gzip-compressed and is unwrapped once. A null or non-XML result
                // after that fails later on as invalid content.
                if((firstBytes == null) || (firstBytes.indexOf("<?xml") == -1
                        && firstBytes.indexOf("<rss ") == -1
                        && firstBytes.indexOf("<feed ") == -1)) {
                    // try to read - RFC 1952: GZIP file format specification
                    is = new GZIPInputStream(stream);
                    stream = new PushbackInputStream(is, BUFFER_SIZE);

                    firstBytes = readString(stream, configURL);
                }

                // Parsing runs under the cache lock and assigns the shared parser fields.
                synchronized (cache) {
                   
                    // The format is detected from the root tag within the first 1024 bytes. The
                    // parser is created for each fetch, so it gets the lastModified value of that
                    // fetch.
                    if (firstBytes.indexOf("<rss ") != -1) {
                        debug("RSS Parser");
                        rssParser = new RSSParser(lastModified);
                        feed = rssParser.parse(stream);
                    } else if (firstBytes.indexOf("<feed ") != -1) {
                        debug("Atom Parser");
                        atomParser = new AtomParser(lastModified);
                        feed = atomParser.parse(stream);
                    }
                }
                // A body with neither root tag reaches here and is reported by error as
                // INCORRECT_SERVER_REPLY.
                if (feed == null) {
                    throw new IllegalArgumentException("Invalid XML content of " + configURL);
                }
            } catch (Throwable ex) {
                // No dialog is shown when the run has been stopped.
                error(ex, configURL, !isUpdateInterrupted());
            } finally {
                // Both the outer stream and the raw stream are closed, and errors while closing
                // are ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable e) {
                    }
                }
            }
            
            // A stopped run returns nothing, so run skips cache and view.
            if (isUpdateInterrupted()) {
                return null;
            }
            // A failed fetch falls back to the cache, using the same URL check as initFeed: if
            // nothing is cached for the channel, or the entry is for another URL, the result is an
            // empty feed.
            if (feed == null) {
                // read from database
                feed = cache.readFeed(configIndex);
                if (feed == null || !configURL.equals(feed.getLink())) {
                    feed = new RSSFeed(0L);
                    cache.removeFeed(configIndex);
                }
            } else {
                // update items count
                feed.setUnreadItemsCount(feed.getItemsCount());
            }
            feed.setId(feedId);
            feed.setRefreshInterval(refreshInterval);
            if (title != null) {
                feed.setTitle(title);
            }
            feed.setIsTop(isOnTop);
            feed.setFullscreen(isFullscreen);
            feed.setLink(configURL);
            feed.setConfigIndex(configIndex);
            // if no network access - we will have only cache
            return feed;

        }
        
        /**
         * Fills up to 1024 bytes in a loop, because a read may return fewer, and stops at end of
         * stream. An empty body throws at once. The bytes are decoded with the platform charset
         * only to search for tags, then all of them are pushed back.
         */
        private String readString(PushbackInputStream stream, String configURL) throws Exception {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = stream.read(buffer, 0, BUFFER_SIZE);
            int availLen = n;
            if (n < 0) {
                throw new IllegalArgumentException("Invalid URL '" + configURL + "'");
            }
            while (n > 0 && availLen < BUFFER_SIZE) {
                n = stream.read(buffer, availLen, BUFFER_SIZE - availLen);
                if (n > 0) {
                    availLen += n;
                }
            }
            // read start string
            String firstBytes = new String(buffer, 0, availLen);
            stream.unread(buffer, 0, availLen);
            debug("Read stream. size:" + availLen);
            
            return firstBytes;
        }
       
        /**
         * Reports the stop flag, which readFeed uses to suppress dialogs and results.
         */
        public boolean isUpdateInterrupted() {
            return stop;
        }
        public boolean isRunning(){
        	return running;
        }
    }
}
