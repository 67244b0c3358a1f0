/*
 * A full-screen application that shows a web browser view through the shared ViewManager. It picks
 * the RSS-style view or the normal web view by checking whether the current call stack contains
 * the RSS feed browser or the web link button class. activate goes ahead only for such calls: it
 * reads the URL, fullscreen flag and link type from system properties, saves the current
 * pin-on-top state, asks the manager to show the page, and moves onto the GUI event thread when
 * needed. Pin-on-top is read and set by reflection on a status bar plugin found through the bundle
 * context.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.browser.impl.activator.Activator;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class BrowserApplication extends KFullScreenApplication 
implements EventHandler {
    //event topic
    private static final String SCREEN_SAVER_STARTED = "bje/cp/screensaver/started";
    
	/**
	 * Used only to show the error dialog when activate finds no network access.
	 */
	private BrowserAppWrapper wrapper;
	
	/**
	 * Non-null only between addScreenSaverListener and deactivate; the null check in
	 * addScreenSaverListener uses it to avoid registering twice.
	 */
	private ServiceRegistration eventListener;
	
	/**
	 * Set in init; getUI, activate and deactivate dereference it, so calling them before init
	 * throws NullPointerException.
	 */
	private ViewManager manager;
	private final BundleContext bc;
	/**
	 * Resolved lazily and cached; it stays null when no plugin matches, so each later access
	 * repeats the service lookup.
	 */
	private KStatusBarPlugin pinOnTopPlugin;
	/**
	 * Captured by initSettings before a page is shown and restored by returnPinOnTopToNormal; it
	 * stays false until initSettings gets a non-null application.
	 */
	private boolean oldPinOnTop;
	
	public BrowserApplication(BrowserAppWrapper wrapper, BundleContext bc) {
		super("CP-WEB");
		this.wrapper = wrapper;
		this.bc = bc;
	}
	
	public String getName() {
	    return "Browser";
	}
	
	public void init() {
	    manager = ViewManager.getManager();
	    manager.initBrowserView(this);
	}
	
	public void dispose() {
	    Activator.closeBrowserPane();
	}
	
	public PComponent getUI() {
		if (Logger.isDebugOn()) {
			Logger.debug("get ui called");
		}
		
		/* if browser was called from another appliction e.g. RSS or Link block
		 * show view for such browsing */
		
		if (isFromRSS() || isFromLink()) {
			// A match for either caller class anywhere in the current stack selects the RSS view.
			return manager.getRSSBrowserComponent();
		}
		
		return manager.getWebBrowserComponent();
	}
	
	/**
	 * Renders a new Throwable's stack trace to text and searches it for the class name, so any
	 * frame whose text contains the substring counts as a match.
	 */
	private boolean isFromRSS() {
		StringWriter sw = new StringWriter();
		new Throwable().printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		
		return stackTrace.indexOf("RSSFeedBrowser") != -1;	
	}
	
	private boolean isFromLink() {
		StringWriter sw = new StringWriter();
		new Throwable().printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		
		return stackTrace.indexOf("CFWebLinkButton") != -1;
	}

	public void activate() {
		// Calls that do not come from the RSS feed browser or a link button leave the view
		// unchanged.
		if (!(isFromRSS() || isFromLink())) {
		    return;
		}
		
		if (Activator.hasNetworkAccess()) {
            // The caller check above runs on the calling thread; once work is queued with
            // invokeLater, the stack would no longer show the original caller.
            boolean isEDT = PGUIUtilities.isEventDispatchThread();
		    if (isEDT) {
		        activateEvent();
		    } else {
		        PGUIUtilities.invokeLater(new Runnable() {
		            public void run() {
		                activateEvent();
		            }
		        });
		        
		    }
		} else {
			wrapper.showErrorDialog("Error.NoNet");
		}
	}
	
    private void activateEvent() {
    	// The URL is null when the property is unset, and activation then stops after logging.
    	String url = System.getProperty("kp.browser.home", null);
    	
    	boolean fullscreen = Boolean.getBoolean("kp.browser.fullscreen");
    	String applicationType = System.getProperty("kp.browser.link");
    	if (url == null) {
    		Logger.error("activate called with invalid URL: " +
    				url, null);
    		return;
    	}
    	
    	if(!url.startsWith("http://") && !url.startsWith("https://")) {
    		url = "http://" + url;
    	}
    	
    	// Saves the pin-on-top state of the application that was current before the page opens.
    	initSettings(Activator.getCurrentApplication());
    	
    	// The title is null when no application matches the link type.
    	manager.showPage(url, fullscreen,
    			getTitleForApplication(Activator.getApplication(applicationType, -1)));
    }
    
    /**
     * The state is true if the application is pinned or the plugin reports pin-on-top active; with
     * a null plugin, isPinOnTopPlugin logs the failure and counts as false.
     */
    void initSettings(KApplication application) {
        if (application != null) {
            if (pinOnTopPlugin == null) {
                pinOnTopPlugin = getPinOnTopPlugin();
            }
            oldPinOnTop = application.isPinnedOnTop() || isPinOnTopPlugin(pinOnTopPlugin); 
        }
    }
    
    private String getTitleForApplication(KApplication application) {
    	if (application != null) {
    		return application.getLocalizedProperty("TITLE");
    	}
    	
    	return null;
    }
    
    /**
     * Drops the screen saver handler before deactivating the manager, so no screen saver events
     * reach the manager afterwards.
     */
    public void deactivate() {
        if (eventListener != null) {
            eventListener.unregister();
            eventListener = null;
        }
        
        manager.deactivate();
    }
    
    public void handleRequest(int dpId, Object value) {
        // we don't accept data for this buffer
    }
    
    /** initialization method for the state of the screen */
    public StateNode getState() {
        StateNode rootNode;
        
        rootNode = new StateNode();
        rootNode.setName("CP-WEB");
        
        return rootNode;
    }
    
    /**
     * Joins items with single spaces and no trailing space: {"a","b"} gives "a b", a null array
     * gives "null", and an empty array gives "".
     */
    public static final String dumpStringList(String [] lst) {
        if (lst == null) {
            return "null";
        }

        StringBuffer sb = new StringBuffer(160); 
        for (int i = 0; i < lst.length; i++) {
            sb.append(lst[i]);
            if (i != lst.length -1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
    
    public void addScreenSaverListener() {
        if (eventListener != null) { 
            return;
        }
        
        String [] topics = {SCREEN_SAVER_STARTED};
        Hashtable props = new Hashtable();
        // The event.topics property filters delivery, so handleEvent receives only the screen
        // saver topic.
        props.put("event.topics", topics);

        eventListener = Activator.register(EventHandler.class.getName(),
                this, props);
    }
    
    public void handleEvent(Event ev) {
        if(ev.getTopic().equals(SCREEN_SAVER_STARTED) ){
        	// The property is cast to Boolean; a missing property passes null to the manager.
        	ViewManager.getManager().screenSaverActivated((Boolean)ev.getProperty("bje.cp.screensaver.started") );

        } 
    }    
    
    /**
     * Returns the first plugin whose status bar position is 5. It returns null when no plugins are
     * registered, none match, or the lookup throws InvalidSyntaxException, which is printed.
     */
    private KStatusBarPlugin getPinOnTopPlugin() {
        try {
            ServiceReference[] serviceReferences;
            serviceReferences = bc.getServiceReferences(KStatusBarPlugin.class.getName(), null);
            if (serviceReferences == null) {
                return null;
            }
            for (int i = 0; i < serviceReferences.length; i++) {
                KStatusBarPlugin plugin = (KStatusBarPlugin) bc.getService(serviceReferences[i]);
                if (plugin.getStatusbarPosition() == 5) {
                    return plugin;
                }
            }
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Looks up togglePinOnTop by reflection on the runtime class; any failure, including a null
     * plugin or a missing method, is logged and ignored.
     */
    private void setPinOnTopToPlugin(KStatusBarPlugin plugin, boolean isPinOnTop) {
        try {
            Method method = plugin.getClass().getMethod("togglePinOnTop", new Class[] { boolean.class });
            method.invoke(plugin, isPinOnTop ? Boolean.TRUE : Boolean.FALSE);
        } catch (Exception e) {
            Logger.error("", e);
        }
    }
    
    /**
     * Reads isActivatedPinOnTop by reflection and returns false after logging any failure,
     * including a null plugin.
     */
    private boolean isPinOnTopPlugin(KStatusBarPlugin plugin) {
        try {
            Method method = plugin.getClass().getMethod("isActivatedPinOnTop", new Class[] {});
            Boolean result = (Boolean) method.invoke(plugin, new Object[] {});
            return result.booleanValue();
        } catch (Exception e) {
            Logger.error("", e);
        }
        return false;
    }
    

    public void setPinOnTop(boolean isPinOnTop) {
        if (pinOnTopPlugin == null) {
            pinOnTopPlugin = getPinOnTopPlugin();
        }
        setPinOnTopToPlugin(pinOnTopPlugin, isPinOnTop);
    }

    public void returnPinOnTopToNormal() {
        if (pinOnTopPlugin == null) {
            pinOnTopPlugin = getPinOnTopPlugin();
        }
        // Restores the value saved by the last initSettings call.
        setPinOnTopToPlugin(pinOnTopPlugin, oldPinOnTop);
    }
}
