package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QIcon;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Main class for integrating WebView within a separate application on J9.
 *
 */
public class KWebViewMain {
    /** Window geometry used for the 9 inch display.  */
    private static final String DEFAULT_GEOMETRY = "800x480+0+0";

    /** Controls device-specific rendering (size).  */
    public static boolean is9Inch = true;

    /** Path for page thumbnails. */
    public static String tumbPath = null;
    
    // Event IDs
    /** Sent after application is started and ready. */
    public static final String EVENT_STARTED = "started";
    /**
     * Event name for closing the application.
     */
    public static final String EVENT_CLOSE = "close";
    
    /** Enable debug mode. */
    public static boolean debug = false;
    
    /** Determines if the view is shown and loads a page on its own. */
    protected static boolean standalone;
    
    /**
     * Created once on the first Linux start and reused by later starts.
     */
    private static Watchdog watchdog;
    
    /** watchdog interval.  */
    private static int wdInterval;
    
    /** watchdog kill limit.  */
    private static int wdLimit;
     
	/** Entry point for web viewer as a separate application on J9. */
	public static void main(String[] args) {
        // Expects arguments in the form --key=value; a bare --key maps to its own name.
        Map params = parseArgs(args);
        String geometry = DEFAULT_GEOMETRY;
        String size = (String)params.get("size");
        // Only size 12 switches to the 1280x800 layout; any other value, or none, keeps 800x480.
        if ("12".equals(size)) {
            is9Inch = false;
            geometry = "1280x800+0+0";
        }
        // System.setProperty throws NullPointerException on a null value, so size and rtl are
        // only set when passed.
        if (size != null) {
            System.setProperty("cp.display.size", size);
        }
        if (params.get("rtl") != null) {
            System.setProperty("bje.cp.rtl.user", (String)params.get("rtl"));
        }
        
        if (KUtils.isLinux()) {
            // On Linux, watchdog and kill-limit must be given as integers or startup fails.
            wdInterval = Integer.parseInt((String)params.get("watchdog"));
            wdLimit =  Integer.parseInt((String)params.get("kill-limit"));
        }
        
        // Make oom_adj 15 so this process is the first one the OOM killer picks
        if (KUtils.isLinux()) {
            FileOutputStream os;
            try {
                // Failure here is only logged; startup continues.
                os = new FileOutputStream("/proc/self/oom_adj");
                os.write("15".getBytes());
                os.flush();
                os.close();
            } catch (Exception e) {
                System.err.println("Failed to set oom_adj!");
                e.printStackTrace();
            }
        }
        String bookmarksPath = (String)params.get("bookmarks");
        // The Qt application must be initialised before the skin manager and any widget are
        // created.
        QApplication.initialize(new String[] { "-graphicssystem", "raster", "-geometry", geometry, "-style", "windows" } );
		KSkinManager.initialize(2);
		
		KWebView webView = new KWebView(is9Inch,new BrowserListenerImpl(), bookmarksPath);
		standalone = Boolean.valueOf((String)params.get("standalone")).booleanValue();
		String webviewTitle = "BJE WebView 3.0";
		webView.setWindowTitle(webviewTitle);
		webView.setWindowIcon(new QIcon(KSkinManager.getImage("02", "091").getFrame(1)));
		
		// Check if any proxy settings and if so then initialize them
		String proxyHost = (String)params.get("proxy-host");
		// An empty proxy-host is treated as no proxy; when a host is set, proxy-port must be an
		// integer.
		if (proxyHost != null && proxyHost.length() > 0) {
		    int proxyPort = Integer.parseInt((String)params.get("proxy-port"));
		    String exclusions = (String)params.get("proxy-exclude");
		    System.err.println("%%% webView.setProxy( "
		            + "host:'" + proxyHost 
		            + "', port:'" + proxyPort 
		            + "', exc:'" + exclusions + "')");
		    webView.setProxy(proxyHost, proxyPort, exclusions);
		    // ... as well as system-wide proxy settings (for http connections)
            System.setProperty("http.proxyHost", proxyHost);
            // Also configures java.net HTTP connections, which do not go through the web view.
            System.setProperty("http.proxyPort", "" + proxyPort);
            if (exclusions != null) {
                System.setProperty("http.nonProxyHosts", exclusions);
            }
		}
		
		// Start interpreter thread to serve commands
		CommandInterpreter cliIntrpreter = new CommandInterpreter(webView);
		// Introduce itself as started and ready
		sendEvent(EVENT_STARTED);
		Thread cliInterpreterThread = new Thread(cliIntrpreter, "CLI interpreter");
		// Daemon, so the interpreter does not keep the JVM alive after the Qt loop ends.
		cliInterpreterThread.setDaemon(true);
		cliInterpreterThread.start();

		webView.setFocusPolicy(Qt.FocusPolicy.StrongFocus);

		if (standalone) {
			// Centres the window on the desktop, for example (1280 - 800) / 2 = 240.
			int x = (QApplication.desktop().width() - webView.width()) / 2;
			int y = (QApplication.desktop().height() - webView.height()) / 2;

			webView.move(x, y);
			webView.show();
			
			webView.load("http://www.dnevnik.bg");
		}
		
		// Blocks until the Qt application quits.
		QApplication.exec();
	}
    
    /** Starts watchdog thread. */
    public static void startWatchdog() {
        if (KUtils.isLinux()) {
            if (watchdog == null) {
                watchdog = new Watchdog(wdInterval, wdLimit);
            }
            // Each call starts a new thread, even when one is already running with the shared
            // watchdog.
            Thread watchdogThread = new Thread(watchdog, "j9-webview-watchdog-thread");
            watchdogThread.setDaemon(true);
            watchdogThread.start();
        }
    }
    
    /** Stops running watch-dog thread. */
    public static void stopWatchdog() {
        if (watchdog != null) {
            watchdog.stop();
        }
    }

    /**
     * Events go to stdout prefixed with "#WV-", for example "#WV-started".
     */
    public static void sendEvent(String event) {
        out("#WV-" + event);
    }

    public static void sendResponse(String resp) {
        out(resp + " OK");
    }

    public static void sendError(String resp) {
        out(resp + " ERROR");
    }

    /**
     * Synchronized so lines from several threads do not interleave on stdout.
     */
    private static synchronized void out(String message) {
        System.out.println(message);
    }

    private static Map parseArgs(String[] args) {
        HashMap<String,String> map = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // Arguments without a leading "--" are ignored; a repeated key keeps its last value.
            if (args[i].startsWith("--")) {
                int end = args[i].indexOf("=");
                String key = null;
                String value = null;
                // end > 0 also sends "--=x" to the bare-key branch, which gives the key "=x".
                if (end > 0) {
                    key = args[i].substring(2, end);
                    value = args[i].substring(end + 1);
                } else {
                    key = args[i].substring(2);
                    value = key; // makes sense for "--standalone" case
                }
                map.put(key, value);
            }
        }
        return map;
    }

}
