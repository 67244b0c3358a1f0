/*
 * Receives browser engine callbacks and forwards them to the shared ViewManager on the GUI event
 * thread. Each forwarding method calls the manager directly when already on the event dispatch
 * thread; otherwise it queues a Runnable with invokeLater. On both paths the static
 * ViewManager.isDisposed flag is checked right before the call, so callbacks that arrive after
 * disposal are dropped. loadingStarted and loadingFinished reuse loadingStatus and then call the
 * manager on the current thread.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.browser.BrowserService;
import com.zennotec.cp.sys.browser.BrowserWrapper;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zalnoren.mgui.PGUIUtilities;

public class BrowserServiceImpl implements BrowserService {
    /**
     * Returned as the configuration source for the browser engine.
     */
    private final KApplication browser;
    /**
     * Taken from the singleton at construction; every callback goes to this instance.
     */
    private final ViewManager manager;
    
    public BrowserServiceImpl(KApplication browser) {
        this.browser = browser;
        this.manager = ViewManager.getManager();
    }
    
    public void loadingStatus(final int toPercent) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.loadingStatus(toPercent);
        } else {
            // The disposed check is repeated inside the Runnable because the view can be disposed
            // between queueing and running.
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.loadingStatus(toPercent);
                }
            });
        }
    }
    
    /**
     * Title changes follow the same thread and disposal handling as loadingStatus.
     */
    public void pageTitleChanged(final String newTitle) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.pageTitleChanged(newTitle);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.pageTitleChanged(newTitle);
                }
            });
        }
    }
    
    /**
     * Back-button enablement uses the same direct or queued forwarding.
     */
    public void backwardEnabled(final boolean enabled) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.backwardEnabled(enabled);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.backwardEnabled(enabled);
                }
            });
        }
    }
    
    public void forwardEnabled(final boolean enabled) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.forwardEnabled(enabled);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.forwardEnabled(enabled);
                }
            });
        }
    }
    
    /**
     * Height and scroll position updates are forwarded unchanged to the manager.
     */
    public void pageSizeChanged(final int height) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.pageSizeChanged(height);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.pageSizeChanged(height);
                }
            });
        }
    }
    
    public void pagePositionChanged(final int yPos) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.pagePositionChanged(yPos);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.pagePositionChanged(yPos);
                }
            });
        }
    }
    
    /**
     * A double click is forwarded with no argument, on the same thread and disposal rules.
     */
    public void handleDoubleClick() {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.handleDoubleClick();
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                manager.handleDoubleClick();
            }
            });
        }
    }
    
    /**
     * The error text is passed through unchanged.
     */
    public void browserError(final String errorMessage) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            if (ViewManager.isDisposed) { 
                return;
            }
            manager.browserError(errorMessage);
        } else {
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (ViewManager.isDisposed) { 
                        return;
                    }
                    manager.browserError(errorMessage);
                }
            });
        }
    }
    
    /**
     * When called off the GUI thread, the queued reset to 0 can reach the manager after
     * loadingStarted, which here runs immediately and skips the disposed check.
     */
    public void loadingStarted() {
            loadingStatus(0);
        manager.loadingStarted();
    }
    
    /**
     * Same ordering as loadingStarted: progress 100 may arrive after loadingFinished when called
     * off the GUI thread.
     */
    public void loadingFinished(boolean status) {
        loadingStatus(100);
        manager.loadingFinished(status);
    }
    
    public CPConfigurable getApplicationConfiguration() {
        return browser;
    }
    
    public void setBrowserWrapper(BrowserWrapper browser) {
        manager.setBrowserWrapper(browser);
    }

    /**
     * Browsing properties are answered from the manager's bookmark properties.
     */
    public Object getBrowsingProperty(String key) {
        return manager.getBookmarksProperty(key);
    }
}
