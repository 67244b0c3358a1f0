/*
 * Runs an external web view program as a child process and drives it through text commands. The
 * command line is built in activate, which also registers for screen saver, remote login and
 * logout, internet configuration and language events. Navigation, geometry, zoom, visibility and
 * bookmark calls each set a parameter on a shared static action and enqueue it on the action
 * queue, which writes to the process. Bookmarks are read from BOOKMARKn configuration children,
 * cached, written to a file for the web view, and resent when the language changes. deactivate
 * unregisters the event handler, sends quit and, on Linux, force-kills the web view when it does
 * not exit within the timeout.
 */
package com.zennotec.cp.app.impl.browser;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.browser.BrowserControlService;
import com.zennotec.cp.app.browser.BrowserDpListener;
import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.browser.InternetService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class BrowserControlServiceImpl extends ApplicationService implements BrowserControlService , EventHandler {
                                                                                                                   	 	
	/**
	 * Acts only on a true switch value: a Boolean true, or a Number whose int value is non-zero.
	 * Null, other types, false and 0 are dropped. Ids 0 to 19 open bookmarks 1 to 20, so dpId 0
	 * opens bookmark 1. Id 20 reloads, but only while the window is shown; other ids are ignored.
	 */
	public void handleRequest(int dpId, Object newValue) {
		if(Logger.isDebugOn())
			Logger.debug("handle request: " + dpId + " : " + newValue);
		
		boolean bval = false;
		if(newValue instanceof Boolean) {
			bval = ((Boolean)newValue).booleanValue();
		} else if(newValue instanceof Number) {
			bval = (((Number)newValue).intValue() != 0);
		}
		if(!bval) {
			return; // ignore false switch values.
		}
		
		if(dpId >= 0 && dpId < 20) {
			if(dpListener != null) {
				dpListener.openBookmark(dpId + 1);
			}
		} else if(dpId == 20) {
			if(isVisible()) {
				reload();
			}
		}
	}

	public StateNode getState() {
		return null;
	}


/**
 * The root config is cached here and refreshed in configurationInitted. The initial remote cursor
 * state comes from a system property named like the login event topic. Because WD_NICE_PRIO is
 * static, a value that does not parse as an int is reset to "20" for every instance, before any
 * launch passes it to nice.
 */
protected BrowserControlServiceImpl(String appType,  int appInstId, ApplicationFactory appFactory) {
	super(appType,appInstId, appFactory);
	this.root = getConfig();
	
	
	vncConnected = Boolean.getBoolean("com/zennotec/vnc/login");
	actionQueue = new BrowserActionQueue(this);
	
	try {
		Integer.parseInt(WD_NICE_PRIO);
	} catch(Exception e) {
		WD_NICE_PRIO = "20";
	}
		
}

/**
 * Config key for a weblink's thumbnail frame size. readBookmarks reads it within 1 to 3 and stores
 * it plus one.
 */
final static String   FRAME_SIZE = "FRAME_SIZE";     // byte
final static byte DEF_FRAME_SIZE = 1; // global default
	
// web link
final static String WEBLINK_TYPE = "WEBLINK_TYPE"; 
final static byte   WEBLINK_TYPE_TEXT  = 1; 
final static byte   WEBLINK_TYPE_IMAGE = 2; 
	
/**
 * Executable name or path used after nice on Linux. It can be overridden with a system property.
 */
public final static String WEBVIEW_PATH = System.getProperty("bje.cp.browser.path", "j9-webview");

public static String WD_NICE_PRIO = System.getProperty("bje.cp.browser.nice.prio", "20");

/**
 * Fallback used by deactivate on Linux when the web view ignores quit.
 */
public final static String[] CMD_KILL_WEBVIEW = { "killall", "-9", "j9-webview" };

public final static String BROWSER_DEBUGGER_PROP = "bje.cp.browser.debugger"; 

/**
 * Passed to the web view as --kill-limit and --watchdog. They are kept as strings and are not
 * checked here.
 */
public final static String   KILL_LIMIT = System.getProperty("bje.cp.browser.kill_limit", "150000");
public final static String   WD_INTERVAL = System.getProperty("bje.cp.browser.wd.interval", "200");
public final static String   VERBOSITY = System.getProperty("bje.cp.browsercore.verbose", "0"); 

private static final String SCREEN_SAVER_STARTED = "bje/cp/screensaver/started";
private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Mobile; U; Profile/MIDP-2.0 Configuration/CLDC-1.1 ) AppleWebKit/413 (KHTML, like Gecko) Safari/413";

/**
 * Each action is a single shared object. Callers overwrite its first parameter just before
 * enqueuing, so the value sent is whatever was set last.
 */
private static final BrowserAction URL_ACTION = new BrowserAction(new String[] { "url" });
private static final BrowserAction BACK_ACTION = new BrowserAction(new String[] { "back" });
private static final BrowserAction FOWD_ACTION = new BrowserAction(new String[] { "forward" });
private static final BrowserAction RELOAD_ACTION =  new BrowserAction(new String[] { "reload" });
private static final BrowserAction STOP_ACTION = new BrowserAction(new String[] { "stop" });
private static final BrowserAction RESIZE_ACTION =  new BrowserAction(new String[] { "geometry" });
private static final BrowserAction YPOS_ACTION =  new BrowserAction(new String[] { "set-ypos" });
private static final BrowserAction SHOW_ACTION = new BrowserAction(new String[] { "show" });
private static final BrowserAction HIDE_ACTION = new BrowserAction(new String[] { "hide" });
private static final BrowserAction IMAGE_ACTION = new BrowserAction(new String[] { "image" });
private static final BrowserAction ZOOM_ACTION = new BrowserAction(new String[] { "zoom" });
private static final BrowserAction USERAGENT_ACTION = new BrowserAction(new String[] { "user-agent" });
private static final BrowserAction QUIT_ACTION = new BrowserAction(new String[] { "quit" });
private static final BrowserAction BOOKMARKS_ACTION = new BrowserAction(new String[] { "bookmarks" });

/**
 * Registration of this event handler, made at launch and removed in deactivated.
 */
private ServiceRegistration eventReg;

/**
 * Timeout in ms for the quit wait and the cursor command reply. READ_DELAY is handed to the
 * process wrapper.
 */
private static final long RESPONSE_TIMEOUT = 1000;
private static final long READ_DELAY = 50;

/**
 * Current web view process. It is null until the first successful launch and is reused while
 * isRunning is true.
 */
private TerminalMonitoredProcess process;
private boolean vncConnected;
/**
 * Tracks whether a show or hide command was last issued. It is read and changed under the instance
 * lock in the show and hide methods.
 */
private boolean visible = false;

private BrowserActionQueue actionQueue;
private InternetService internetService;
private boolean enable_scrolling = false;

/**
 * Bookmark cache filled by readBookmarks. stopApp clears it so that getBookmarks reloads it.
 */
private BookmarkInfo[] bookmarkInfo;

/**
 * Listener asked to open a bookmark when a datapoint requests it.
 */    
private BrowserDpListener dpListener;

/**
 * Opens the given location, or the homepage when location is null. Passing index -1 means no
 * bookmark takes precedence.
 */
public void activate(BrowserListener listener,  String location, String size, boolean isRTL) {
	activate(listener, -1, location, size, isRTL);
}

public void activate(BrowserListener listener, int bookmarkIndex, String size, boolean isRTL) {
	activate(listener, bookmarkIndex, null, size, isRTL);
}

/**
 * Picks the start URL by priority: bookmark index above 0 with a URL property, then a non-null
 * location, then the internet service homepage, then an empty string. If a process is already
 * running, it only navigates and returns without relaunching or registering again. Otherwise it
 * builds the command line, starts the process and registers for events.
 */
private void activate(BrowserListener listener, int bookmarkIndex, 
                      String location, String size, boolean isRTL) {
	if(actionQueue != null){
		actionQueue.setBrowserListener(listener);
	}
	if(Logger.isInOutOn())
	    Logger.error("activate() from : ", new Throwable("Dumping Stack"));
	
	if(internetService == null && Activator.appManager != null) {
		internetService = (InternetService)Activator.appManager.getApplication("CP-INTERNET", -1);
	}		
	
	// Bookmarks are reread without deleting favicons, and the file path is passed to the new
	// process through --bookmarks.
	bookmarkInfo = readBookmarks(false);
	String bookmarksPath = Activator.saveBookmarksToFile(bookmarkInfo);
		
	String url = (internetService != null) ? internetService.getHomepage() : "";
	
	if(bookmarkIndex > 0) {
		ConfigNode cnode = root.getChild("BOOKMARK" + bookmarkIndex);
		if(cnode != null) {
			String tmp = (String)cnode.getProperty("URL");
			if(tmp != null) {
				url = tmp;
			}
		}
	} else if(location != null) {
		url = location;
	}
	
	if(process != null && process.isRunning()) {
		goToURL(url, bookmarkIndex);
		return;
	}
	
	if(Logger.isDebugOn()) {
		Logger.debug("Activation ...");
	}
	
	// A user agent is sent only when the mobile version is preferred. A custom BROWSER_ID then
	// replaces the mobile string, and if that ID is missing, no user-agent command is sent.
	String userAgent = null;
	Boolean preferMobile = (Boolean) getObject("PREFER_WEBSITE_MOBILE_VERSION", Boolean.FALSE);
	if (preferMobile != null && preferMobile.booleanValue()) {
		userAgent = MOBILE_USER_AGENT;
		Boolean useCustomID = (Boolean) getObject("USE_CUSTOM_BROWSER_ID", Boolean.FALSE);
		if (useCustomID != null && useCustomID.booleanValue()) {
			userAgent = (String) getObject("BROWSER_ID", null);
		}
	}
		
	// Linux is assumed when os.name is absent. The EJRE flag is true only on Linux with an
	// embedded or OpenJDK runtime name, and it changes both the JVM options and the classpath.
	boolean isLinux = System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1;
	boolean isEJRE = isLinux && ((System.getProperty("java.runtime.name", "").indexOf("Java(TM) SE Embedded Runtime Environment") != -1) || (System.getProperty("java.runtime.name", "").indexOf("OpenJDK") != -1)); 
	
	boolean proxyExclude = ((internetService != null) && internetService.isProxyEnabled() && (internetService.getProxyIgnoreList() != null));
	boolean debugger = Boolean.getBoolean(BROWSER_DEBUGGER_PROP);
	int i  = 0;
	String qtLibPath = System.getProperty("com.trolltech.qt.library-path-override");
	Vector arguments = new Vector(25);
	
	// On Linux the web view starts under /bin/nice with the configured priority. Elsewhere it
	// starts with javaw, and the JVM options that follow apply to both.
	if(isLinux) {
		arguments.addElement("/bin/nice");
		arguments.addElement("-n"); 
		arguments.addElement(WD_NICE_PRIO); 
		arguments.addElement(WEBVIEW_PATH);
		arguments.addElement("-noverify");
		if(!isEJRE) {
		    arguments.addElement("-Xgcpolicy:optavgpause"); // remove this for EJRE
		}
	} else {
		arguments.addElement("javaw");
	}
	arguments.addElement("-Dcom.trolltech.qt.verbose-loading=false");
	arguments.addElement("-Dcom.trolltech.qt.library-path-override=" + qtLibPath);		
	arguments.addElement("-Dbje.cp.skins.folder=" + System.getProperty("bje.cp.skins.folder"));
	arguments.addElement("-Dmbs.storage.root=" + System.getProperty("mbs.storage.root", "storage"));
	arguments.addElement("-Dconsole.encoding=UTF-8");
	arguments.addElement("-Dfile.encoding=UTF-8");
	arguments.addElement("-Dos.encoding=UTF-8");
	arguments.addElement("-Dbje.cp.browser.scroll=" + enable_scrolling);
	arguments.addElement("-Dcp.QPixmapCache.limit=" + System.getProperty("cp.QPixmapCache.limit", "10240"));
	
	if(debugger) {
		arguments.addElement("-Xdebug");
		arguments.addElement("-Xrunjdwp:transport=dt_socket,server=y,address=8008,suspend=n");
	}
	
	// The classpath property wins on every platform. Otherwise Linux uses colon-separated paths
	// and other systems use semicolons, all relative to the process working directory.
	arguments.addElement("-cp");
	
	// a classpath set for the web view (the program's own) takes the place of the panel's jars
	if(System.getProperty("bje.cp.browser.classpath") != null) {
		arguments.addElement(System.getProperty("bje.cp.browser.classpath"));
	} else if(isLinux) {
	    // j9http is left out on EJRE
	    arguments.addElement("../../../lib/browser/cp.gui.browserwidget.jar:" +
							 "../../../bundles/cp/cp.gui.browser.jar:" +
							 "../../../bundles/cp/cp.app.browser.jar:" +
							 "/static/qtjambi/qtjambi-4.7.2.jar:"+
	    					 "../../../bundles/cp/cp.gui.qtjactivator.jar:" +
	    					 "../../../bundles/cp/cp.gui.widgets.jar:" +
	    					 (isEJRE ? "" : "../../../bundles/cp/cp.sys.j9http.jar:") +
	    					 "../../../bundles/cp/cp.sys.pac.jar:" +
	    					 "../../../lib/framework/fwtime.jar:" +
	    					 (isEJRE ? "../../../lib/framework/serverjvm15.jar:../../../bundles/com.zalnoren.mbs.core.api.jar" : "../../../lib/framework/serverj9.jar") );
	    arguments.addElement("-Dcp.bje.webview=true");
	} else {
		arguments.addElement("../../../lib/browser/cp.gui.browserwidget.jar;" +
		                     "../../../bundles/cp/cp.gui.browser.jar;" +
		                     "../../../bundles/cp/cp.app.browser.jar;" +
							 "../../../lib/qtjambi/qtjambi-win32.jar;" +
							 "../../../bundles/cp/cp.gui.qtjactivator.jar;" +
							 "../../../bundles/cp/cp.gui.widgets.jar;" +
							 "../../../bundles/cp/cp.sys.pac.jar;" +
							 "../../../lib/framework/serverjvm13.jar" );		 
	}
	
	arguments.addElement("com.zennotec.cp.impl.gui.browser.widget.KWebViewMain");
	
	// Proxy options are added only when the proxy is enabled. The exclude list is added only when
	// it is also non-null.
	if(internetService != null && internetService.isProxyEnabled()) {
		arguments.addElement("--proxy-host=" + internetService.getProxyHost());
		arguments.addElement("--proxy-port=" + internetService.getProxyPort());
		if(proxyExclude) {
			arguments.addElement("--proxy-exclude=" + internetService.getProxyIgnoreList() + "");
		}
	}
	
	arguments.addElement("--watchdog=" + WD_INTERVAL);
	arguments.addElement("--kill-limit=" + KILL_LIMIT);
	if(vncConnected) {
		arguments.addElement("--cursor");
	}

	arguments.addElement("--size=" + size);	
		
	arguments.addElement("--bookmarks=" + bookmarksPath);
	
	arguments.addElement("--show-frame=true");
	
	arguments.addElement("--rtl=" + isRTL);
	
	if(listener != null) {
	    actionQueue.setBrowserListener(listener);	
	}
	
	// From here on the order matters: the process is created, then the queue is given that
	// process. The user agent is enqueued ahead of the first URL. Events are registered last, so
	// if the launch throws IOException, no handler is registered.
	String[] args = (String[]) arguments.toArray(new String[arguments.size()]);
	
	try {
		if(Logger.isDebugOn()) {
			String buf = "";
			for(int t = 0; t < args.length; t++) {
				buf += args[t] + ' ';
			}
			Logger.debug("Executing : " + buf);
		}
		process = new TerminalMonitoredProcess(args, READ_DELAY, false, actionQueue);
		actionQueue.setProcess(process);
		
		
		if(userAgent != null) {
			USERAGENT_ACTION.setParam(0, userAgent);
			actionQueue.enqueue(USERAGENT_ACTION);
		}
		
 		goToURL(url, bookmarkIndex);
				
 		String[] topics = new String[] {SCREEN_SAVER_STARTED, "com/zennotec/vnc/login", "com/zennotec/vnc/logout", "com/zennotec/config/CP-INTERNET", "com/zennotec/settings/USER_LANGUAGE"};
 		Hashtable props = new Hashtable();
 		props.put(EventConstants.EVENT_TOPIC, topics);
 		
 		eventReg = Activator.register(EventHandler.class.getName(), this, props);
 			
	} catch(IOException ex) {
		Logger.error("Error launching webview.", ex);
	}
	
}

/**
 * The event registration is removed first, even when no process is running. A live process has its
 * queue destroyed before the raw quit line is written with a 500 ms timeout.
 */
public void deactivate() {
	
	if(Logger.isInOutOn())
	    Logger.error("deactivate() from : ", new Throwable("Dumping Stack"));
	
	if(Logger.isDebugOn()) {
		Logger.debug("Deactivation ...");
	}

	deactivated();
	
	if(process == null || !process.isRunning()) {
		return;
	}
	
	try {
		actionQueue.destroy();
		process.write("quit\n", 500);
		
		// A status of Integer.MIN_VALUE is treated as the wait timing out after RESPONSE_TIMEOUT
		// (1000 ms). Only then, and only on Linux, is the kill command run and waited for.
		int status = process.waitFor(RESPONSE_TIMEOUT);
		if(Integer.MIN_VALUE == status) {			
			try {
				Logger.error("The webview process didn't respond to quit command on time. Killing  now ...");
				if(System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1) {
					TerminalMonitoredProcess kill = new TerminalMonitoredProcess(CMD_KILL_WEBVIEW, 50, false, null);
					kill.waitFor();
				}
			} catch(Exception ex) {
				Logger.error("Failed brutforce webview destruction. ", ex);
			}
		}
	} catch(Exception ex) {
		Logger.error("Error destorying webview", ex);
	}
	
}

/**
 * Clears the registration so that a second call, or a later deactivate, does not unregister twice.
 */
void deactivated() {
	if(eventReg != null) {
		eventReg.unregister();
		eventReg = null;
	}
}

/**
 * A bookmark index above 0 is sent instead of the URL. For example, (null, 3) sends "3", ("x", -1)
 * sends "x", and (null or "", -1) sends "about:blank".
 */
public void goToURL(final String url, final int bookmarkIndex ) {
	String params = null;
	if(bookmarkIndex > 0) {
		params = Integer.toString(bookmarkIndex);
	} else if(url != null && url.length() > 0) {
		params = url;
	} else {
		params = "about:blank";
	}
	URL_ACTION.setParam(0, params);
	actionQueue.enqueue(URL_ACTION);
}

public void goBackward() {	
	actionQueue.enqueue(BACK_ACTION);
}
	
public void goForward() {	
	actionQueue.enqueue(FOWD_ACTION);
}

public void reload() {	
	actionQueue.enqueue(RELOAD_ACTION);
}

public void stop() {
	actionQueue.enqueue(STOP_ACTION);
}
	
/**
 * Encodes the geometry as WIDTHxHEIGHT+X+Y. For example, x=10, y=20, width=800, height=600 gives
 * "800x600+10+20".
 */
public void resize(int x, int y, int width, int height) {
	RESIZE_ACTION.setParam(0, width + "x" + height + "+" + x + "+" + y);
	actionQueue.enqueue(RESIZE_ACTION);
}

public void setViewedContentTopPos(int yPos) {
	YPOS_ACTION.setParam(0, "" + yPos);
	actionQueue.enqueue(YPOS_ACTION);
}

/**
 * Sends hide only when the window was visible, passing closing as "true" or "false". A wait above
 * 0 uses execute with that wait; otherwise the command is enqueued. When already hidden, pending
 * actions are discarded instead. Either way, visible ends false.
 */
public void hideBrowserWindow(boolean closing, long wait) {
	synchronized(this) {
		
		if(visible) {			
			HIDE_ACTION.setParam(0, Boolean.toString(closing));
			if(wait > 0) {
				actionQueue.execute(HIDE_ACTION, wait);
			} else{
				actionQueue.enqueue(HIDE_ACTION);
			}
			actionQueue.emptyErrorBufferedLines();
		} else {
			actionQueue.emptyQueue();
		}
		visible = false;
	}
}

public void showBrowserWindow() {
	showBrowserWindow(-1);
}

/**
 * Sends show only when not already visible. The parameter reflects the bje.cp.rtl.user system
 * property. A wait of -1 from the no-argument overload enqueues without waiting.
 */
public void showBrowserWindow(long wait) {
	synchronized(this) {
		if(!visible) {			
			SHOW_ACTION.setParam(0, (Boolean.getBoolean("bje.cp.rtl.user") ? "true" : "false"));
			if(wait > 0) {
				actionQueue.execute(SHOW_ACTION, wait);
			} else {
				actionQueue.enqueue(SHOW_ACTION);
			}
		}
		visible = true;
	}
}

/**
 * Accepts -1 to 100 and ignores anything else. -1 sends "auto" and other levels are sent as a
 * fraction: 50 gives "0.5", 100 gives "1.0", 0 gives "0.0".
 */
public void setZoomLevel(int level) {
	if(level < -1 || level > 100) {
		return; //improper value;
	} else {
		ZOOM_ACTION.setParam(0, (level == -1 ? "auto" : "" + (double)level/100.0));
		actionQueue.enqueue(ZOOM_ACTION);
	}
}

/**
 * Requests an image, then reads whatever is at the fixed snapshot path into memory in 4 KB chunks.
 * It returns null when the file is absent or empty. If reading fails part-way, the bytes already
 * read are still returned.
 */
public byte[] getSnapshot() {
	
	final long t0 = System.currentTimeMillis();
				
	actionQueue.enqueue(IMAGE_ACTION);
	
	// check existence of the snapshot file
 	File file = new File("/tmp/webview-image.jpg");
 	if(file.exists()) {
 		
 		// read the file contents into a byte buffer
 		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
 		FileInputStream in = null;
 		byte[] data = new byte[4*1024];
 		int read;
 		
 		try {
 			in = new FileInputStream(file);
 			for(read = in.read(data); read != -1; read = in.read(data)) {
 				bytes.write(data, 0, read);
 			}
 			in.close();
 		} catch(Throwable t) {
 			Logger.error("Failed reading snapshot", t);
 			if(in != null) {
 				try { in.close(); } catch(Throwable t_) {}
 			}
 		}
 		
		if(Logger.isDebugOn()) {
	 		Logger.debug("[getSnapshot] -> " + ((bytes.size() > 0) ? (bytes.size() + " bytes.") : " null") + " took " + (System.currentTimeMillis() - t0) + " ms.");
	 	}

		//return the bytes 
 		return ((bytes.size() > 0) ? bytes.toByteArray() : null); 		
 	}
 	
 	return null;
}

/**
 * A screen saver event hides the browser only when its started property is true. Remote login and
 * logout toggle the cursor only on a state change. Any topic under the config prefix shuts the web
 * view down. A language change rereads the localized bookmark names, keeps favicons and pushes the
 * file to the web view.
 */
public void handleEvent(Event ev) {
	if(ev.getTopic().equals(SCREEN_SAVER_STARTED)) {
		if(((Boolean)ev.getProperty("bje.cp.screensaver.started")).booleanValue()) {
			Activator.fireHideEvent();
		}
	} else if(ev.getTopic().equals("com/zennotec/vnc/login")) {
		if(!vncConnected) {
			setMouseVisible(true);
			vncConnected = true;
		}
	} else if(ev.getTopic().equals("com/zennotec/vnc/logout")) {
		if(vncConnected) {
			setMouseVisible(false);
			vncConnected = false;
		}
	} else if(ev.getTopic().startsWith("com/zennotec/config")) {
		deactivate();
	} else if (ev.getTopic().equals("com/zennotec/settings/USER_LANGUAGE")) {
		bookmarkInfo = readBookmarks(false);
		updateBookmarks();
	}
}

/**
 * Uses a local copy of the process field so that a concurrent change cannot swap it mid-call. It
 * writes the cursor command and waits up to RESPONSE_TIMEOUT for a reply. Any reply not ending in
 * "OK", including null from a write failure, shuts the web view down through deactivate. With no
 * process, nothing happens.
 */
public void setMouseVisible(boolean state) {
	TerminalMonitoredProcess process = this.process;
	String response;
	if(process != null) {
		if(Logger.isDebugOn()) {
			Logger.debug("[setMouseVisible(" + state + ")] process.running=" + process.isRunning());
		}
		try {
			response = process.write("cursor " + state + "\n", RESPONSE_TIMEOUT);
		} catch(Throwable t) {
			Logger.error("Failed writing stdin. ", t);
			response = null;
		}
	
		if(response != null && response.endsWith("OK")) {
			return;
		} else { // cannot obtain valid response- kill the view
			Logger.error("[setMouseVisible(" + state + ")] Deactivating due to error response '" + response + "'");
			try {				
				deactivate();
			} catch(Exception e) {
				Logger.error("Failed deactivating browser", e);
			}
		}
	}
}

public void setBrowserListener(BrowserListener listener) {
	if(actionQueue != null){
		actionQueue.setBrowserListener(listener);
	}
}

public boolean isVisible() {
	return visible;
}

protected void setVisible(boolean visible) {
	this.visible = visible;
}

public void deleteApp() {
	deactivate();
}

/**
 * Besides shutting down, it drops the bookmark cache so that the next getBookmarks reloads it and
 * deletes old favicons.
 */
public void stopApp() {
	deactivate();
	
	bookmarkInfo = null;
}

/**
 * Returns the cached array when present. Otherwise it loads it once with favicon deletion and
 * caches the result.
 */
public BookmarkInfo[] getBookmarks() {
	// read cached info
	if(bookmarkInfo != null) {
		return bookmarkInfo;
	}
	
	// return loaded 
	bookmarkInfo = readBookmarks(true);
	return bookmarkInfo;
}

/**
 * NAVIGATION_MODE 2 enables scrolling, and any other value, including the default 1, disables it.
 * The flag reaches the web view only through the -D argument at the next launch.
 */
protected void configurationInitted() {
	
	this.root = getConfig();
	
	final byte nav_mode = getByte("NAVIGATION_MODE", (byte)1);
	enable_scrolling = nav_mode == 2;
	bookmarkInfo = readBookmarks(true);
	updateBookmarks();
	
}

/**
 * The bookmark file is always rewritten. The command is enqueued only once the queue has started,
 * so before launch the new file is picked up through --bookmarks instead.
 */
protected void updateBookmarks() {
	String path = Activator.saveBookmarksToFile(bookmarkInfo);
	BOOKMARKS_ACTION.setParam(0, path);
	if(actionQueue.isStarted()){
		actionQueue.enqueue(BOOKMARKS_ACTION);
	}
}

/**
 * Enqueues quit and then polls every 100 ms, at most 30 times, so it returns after about 3 seconds
 * even if the process is still running.
 */
public void quit() {
	actionQueue.enqueue(QUIT_ACTION);
	int count = 0;
	while(process.isRunning() && count < 30) {
		try { Thread.sleep(100); }catch(InterruptedException ie) {}
		count++;
	}
}

/**
 * Returns an empty array when no config root is set. Optionally it deletes favicon files bookmark1
 * to bookmark20 in the storage images folder. It then reads BOOKMARK1 upward and stops at the
 * first missing node, so if BOOKMARK3 is absent, only bookmarks 1 and 2 are returned.
 */
private BookmarkInfo[] readBookmarks(boolean deleteOldFavIcons) {
	if(root == null) {
		return new BookmarkInfo[0];
	}
	
	final byte count = 20;	
	List bookmarksList = new ArrayList();
	BookmarkInfo info;
	BookmarkInfo[] result;
	
	if(deleteOldFavIcons) {
		try {
			File userImageFolder = new File(System.getProperty("mbs.storage.root", "storage") + File.separator +"resources" + File.separator + "images");
			File file;
			for(int i  = 0; i < count; i++) {
				file = new File(userImageFolder, "bookmark" + (i + 1) + "-favicon.png");
				if(file.isFile()) {
					file.delete();
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	ConfigNode cnode;
	
	for(int i = 0; i < count; i++) {
		
		final int bookmarkIndex = i + 1;
		final String cnodename = "BOOKMARK" + bookmarkIndex;	
		cnode = root.getChild(cnodename);

		if(cnode == null) {
			break; //stop at first null
		}
		// AUTOFIT defaults to true when the property is absent. The name and short name are
		// localized with the bookmark number as the argument.
		Boolean autofit = (Boolean)cnode.getProperty("AUTOFIT");
		if(autofit == null) {
			autofit = new Boolean(true);
		}
		
		ApplicationLocalizer localizer = getLocalizer();
		
		String name = localizer.getLocalizedConfigProperty(cnodename + ".NAME", "Default", new Object[]{new Integer(bookmarkIndex)}, null);
		String shortName = localizer.getLocalizedConfigProperty(cnodename + ".SHORTNAME", "Default", new Object[]{new Integer(bookmarkIndex)}, null);
		
		info = new BookmarkInfo(i+1, 
								cnode.getName(), 
								shortName, 
								name, 
								(String)cnode.getProperty("URL"), 
								autofit);
		bookmarksList.add(info);
	}
	
	result = new BookmarkInfo[bookmarksList.size()];
	bookmarksList.toArray(result);

	// apply thumbnail frame sizes from image weblinks
	ApplicationService[] weblinks = Activator.appManager.getApplications("CP-WEBLINK");
	
	if(weblinks != null && weblinks.length > 0) {
		byte type;
		byte index;
		byte size;
		for(int i = 0; i < weblinks.length; i++ ) {
			type = weblinks[i].getByte( WEBLINK_TYPE, 
			                            WEBLINK_TYPE_TEXT, 
			                            WEBLINK_TYPE_IMAGE, 
			                            (byte) 1);
			
			if(type == WEBLINK_TYPE_IMAGE) {
				//obtain the bookmark index and update frame info
				index =(byte)(weblinks[i].getByte("LINK", 
									              1, 
									              20, 
									              (byte) 1) - 1);				
                // The index is applied only when it falls inside the returned array. FRAME_SIZE is
                // read with bounds 1 to 3 and stored plus one, so a size of 2 is saved as 3.
                if(result.length > index) {
                	// lookup size 
                	 size = weblinks[i].getByte(FRAME_SIZE, 1, 3, DEF_FRAME_SIZE);
                	 result[index].setSaveThumbSize((byte)(size + 1));
                }
			}
		}
	}
	
	return result;
}

	/**
	 * The listener is used only by handleRequest. While it is null, bookmark requests are ignored.
	 */
	public void setDpListener(BrowserDpListener dpListener) {
		this.dpListener = dpListener;
	}
}
