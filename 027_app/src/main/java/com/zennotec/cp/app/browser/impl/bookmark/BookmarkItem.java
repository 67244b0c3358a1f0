package com.zennotec.cp.app.browser.impl.bookmark;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.browser.impl.BookmarksApplication;
import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.app.browser.impl.activator.Activator;
import com.zennotec.cp.app.browser.impl.bookmark.task.GetBookmarkIconTask;
import com.zennotec.cp.app.browser.impl.task.NetworkSubtask;
import com.zennotec.cp.app.browser.impl.task.Observer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

/**
 * 
 * Bookmark item.
 *
 */
public class BookmarkItem implements Observer {

    /**
     * URL and index are final because equals and hashCode are built from them.
     */
    private final String itemURL;
    private Image itemImage;
    private final String itemTitle;
    private boolean isFullscreen;
    private boolean isAutofit;
    private final BookmarksApplication application;
    
    private final int bookmarkIndex;
    
    private final boolean isCreatedFromConfig;
    
    private String iconLocation;
    
    private Observer observer;
    
    /**
     * Creates a new bookmark item with some default values. Use this constructor only for for browsing a link
     * from HomeScreen
     * @param itemURL - bookmark URL
     * @param isFullscreen - shows whether this item visits another webpage in fullscreen mode
     */
    public BookmarkItem(String itemURL, boolean isFullscreen) {
    	// Home-screen item: it has no application, its index is -1 and its observer is null. The
    	// setters therefore skip saving to config, and updateIcon does nothing.
    	this.application = null;
        this.bookmarkIndex = -1;
        this.itemURL = itemURL;
        this.itemTitle = "";
        this.isFullscreen = isFullscreen;
        this.isAutofit = true;
        this.isCreatedFromConfig = false;
        this.iconLocation = null;
        itemImage = null;
    }
    
    /**
     * Creates a new bookmark item described in config.xml.
     * @param application - this bookmark's application
     * @param bookmarkIndex - this bookmakr's index
     * @param observer - bookmark custom observer
     */
    public BookmarkItem(BookmarksApplication application, int bookmarkIndex, Observer observer) {
        // application and bookmarkIndex must be set before the config reads below. Those reads
        // throw IllegalArgumentException when there is no BOOKMARK<index> node, so construction
        // fails for an unknown index.
        this.application = application;
        this.observer = observer;
        this.bookmarkIndex = bookmarkIndex;
        this.itemURL = getBookmarkURL();
        this.itemTitle = getBookmarkTitle();
        this.isFullscreen = isBookmarkFullscreen();
        this.isAutofit = isBookmarkAutofit();
        this.isCreatedFromConfig = true;
        // Only the cache is consulted here, never the network. On a miss the image stays null
        // until taskFinished, and the download task is queued through the task manager, so the
        // bundle must be started.
        this.iconLocation = getIconLocation(itemURL, this.bookmarkIndex);
        if (iconLocation != null) {
        	if (Logger.isDebugOn()) {
        		Logger.debug("create image from location: " + iconLocation);
        	}
            this.itemImage = Env.getShared().createImage(iconLocation);
        } else {
        	if (Logger.isDebugOn()) {
        		Logger.debug("no icon so add a download task for bookmark");
        	}
            Activator.getTaskManager().addNetworkTask(new GetBookmarkIconTask(this));
        }
    }
    
    /**
     * Gets this bookmark image
     * @return this bookmark image
     */
    public Image getIconImage() {
        return itemImage;
    }
    
    /**
     * Gets this bookmark title
     * @return this bookmark title
     */
    public String getTitle() {
        return itemTitle;
    }
    
    /**
     * Gets this bookmark URL
     * @return this bookmark URL
     */
    public String getURL() {
        return itemURL;
    }

    /**
     * Gets the bookmark observer.
     * @return observer instance.
     */
	public Observer getObserver() {
		return observer;
	}

	/**
	 * Checks whether bookmark attributes are created from configuration.
	 * @return true, if bookmark data is set according to the configuration file, false otherwise.
	 */
	public boolean isCreatedFromConfig() {
		return isCreatedFromConfig;
	}

    /**
     * Checks whether this bookmark is marked with zoom and pan feature
     * @return <code>true</code> if this bookmark is marked with zoom and pan feature; <code>false</code><br>
     * otherwise
     */
	public boolean isAutofit() {
		return isAutofit;
	}

	/**
	 * Marks this bookmark with zoom and pan feature, or not
	 * @param isAutofit - <code>true</code> to mark this bookmark with zoom and pan feature; <code>false</code><br>
     * otherwise
	 */
    public void setAutofit(boolean isAutofit) {
        // Persisted only for items built from config. Home-screen items keep the change in memory
        // only.
        this.isAutofit  = isAutofit;
        if (application != null) {
        	updateConfig("AUTOFIT", isAutofit);
        }
    }

    /**
     * Checks if this bookmark is on fullscreen. Items created from Home screen has by default fullscreen 
     * attribute true
     * @return <code>true</code> if this bookmark is marked as full screen; <code>false</code><br>
     * otherwise
     */
    public boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * Marks this bookmark for full screen view (or unmarks it)
     * @param isFullscreen - <code>true</code> if this bookmark is marked as full screen;<br>
     * <code>false</code> otherwise
     */
    public void setFullscreen(boolean isFullscreen) {
        this.isFullscreen  = isFullscreen;
        if (application != null) {
        	updateConfig("FULLSCREEN", isFullscreen);
        }
    }
    
    /**
     * Gets internal index of the bookmark.
     * @return the index of this bookmark
     */
    public int getBookmarkIndex() {
        return bookmarkIndex;
    }
    
    /**
     * Updates an icon of this bookmark and saves the result to local storage.
     * @param downloadNewIcon if true, the old cached icon is removed before the download task is added
     * 
     */
    private void updateIcon(boolean downloadNewIcon) {
    	if (application == null) return;
    	
    	if (Logger.isDebugOn()) {
    		Logger.debug("update icon for " + this);
    	}
    	if (downloadNewIcon) {
            // Deleting the cached file first makes the next cache lookup miss, so the stale icon
            // is not picked up again.
            IconManager.removeOldIcon(bookmarkIndex);
    	}
        Activator.getTaskManager().addNetworkTask(new GetBookmarkIconTask(this));
    }
    
    public void updateIcon() {
    	updateIcon(true);
    }

	public String toString() {
		return "Bookmark " + bookmarkIndex + " (title = " + itemTitle + "; url = " + itemURL +
				"; fullscreen = " + isFullscreen + ")";
	}
	
	private void updateConfig(String propertyName, boolean value) {
		// Writes to CP-BOOKMARKS/BOOKMARK<index>, for example "BOOKMARK3" for index 3, which is
		// the node the getters read.
		application.saveConfigProperty(new String[] {"CP-BOOKMARKS", "BOOKMARK" + bookmarkIndex}, propertyName, 
				value ? Boolean.TRUE : Boolean.FALSE);
	}
	
	private String getBookmarkURL() {
		ConfigNode node = ((DefaultCPConfigurable)application).
			getConfig().getChild("BOOKMARK" + bookmarkIndex);
		if (node != null) {
			String ret = (String)node.getProperty("URL");
	        // A missing URL becomes "" rather than null, so getURL().equals(...) in
	        // BookmarkManager cannot throw.
	        return (ret != null ? ret : "");
		}
		throw new IllegalArgumentException("No such bookmark in config");
	}
	
	private String getBookmarkTitle() {
        // Fallback title when no localized NAME exists, for example "<Bookmark2>" for index 2.
        String ret = "<Bookmark" + bookmarkIndex + ">";
        return ((KApplication)application).getLocalizedConfigProperty("BOOKMARK" + bookmarkIndex + 
    			".NAME", "Default", new Object[] {new Integer(bookmarkIndex)}, ret);
	}
	
	private boolean isBookmarkFullscreen() {
		ConfigNode node = ((DefaultCPConfigurable)application).
			getConfig().getChild("BOOKMARK" + bookmarkIndex);
		if (node != null) {
			Object obj = node.getProperty("FULLSCREEN");
	        // A missing FULLSCREEN defaults to false. A stored value that is not a Boolean throws
	        // ClassCastException.
	        return (obj != null ? ((Boolean)obj).booleanValue() : false);
		}
		throw new IllegalArgumentException("No such bookmark in config");
	}
	
	private boolean isBookmarkAutofit() {
		ConfigNode node = ((DefaultCPConfigurable)application).
			getConfig().getChild("BOOKMARK" + bookmarkIndex);
		if (node != null) {
			Object obj = node.getProperty("AUTOFIT");
	        // A missing AUTOFIT defaults to true, unlike FULLSCREEN.
	        return (obj != null ? ((Boolean)obj).booleanValue() : true);
		}
		throw new IllegalArgumentException("No such bookmark in config");
	}
	
    /**
     * Gets location of icon (downloaded using only the bookmark URL).
     * @param url the url from which the location is obtained
     * @param bookmarkIndex the index of the bookmark for which the location is obtained
     * @return the icon file if such found in the external storage root; <code>null</code> otherwise
     */
    public static String getIconLocation(String url, int bookmarkIndex) {
    	return IconManager.getIconLocation(url, bookmarkIndex, false);
    }
    
    /**
     * On success the cache is read again and the image replaced. On failure the old image stays.
     * The custom observer is notified in both cases.
     */
    public void taskFinished(NetworkSubtask task, boolean taskState) {
    	if (taskState) {
    		if (Logger.isDebugOn()) {
    			Logger.debug("task finished for " + this);
    		}
    		this.iconLocation = getIconLocation(itemURL, bookmarkIndex);
			if (iconLocation != null) {
	        	if (Logger.isDebugOn()) {
	        		Logger.debug("create image from location: " + iconLocation);
	        	}
				itemImage = Env.getShared().createImage(iconLocation);
			}
		}
		if (observer != null) {
			observer.taskFinished(task, taskState);
		}
    }

	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
	    // Uses only the index and URL, matching equals. For example, index 2 with URL hash h gives
	    // 31*(31+2)+h = 1023+h.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + bookmarkIndex;
	    result = prime * result + ((itemURL == null) ? 0 : itemURL.hashCode());
	    return result;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    if (getClass() != obj.getClass())
		    return false;
	    BookmarkItem other = (BookmarkItem) obj;
	    if (bookmarkIndex != other.bookmarkIndex)
		    return false;
	    if (itemURL == null) {
		    if (other.itemURL != null)
			    return false;
	    } else if (!itemURL.equals(other.itemURL))
		    return false;
	    return true;
	}

}
