/*
 * Puts a baby-monitor button on the shell status bar, registered as an OSGi KStatusBarPlugin
 * service, whose pop-up menu lists one "show video" entry per camera followed by three fixed
 * entries: start/stop monitoring, start/stop server and server settings. Pressing the button
 * rebuilds and shows the menu, and a timer from the Timer service refreshes it later with a fresh
 * server list. Choosing an entry is mapped back by its position to a call on BabyMinderAppWrapper,
 * while startServer, startClient and setEnabled keep texts, icon and enabled state in step. State
 * changes and menu rebuilds synchronize on the wrapper object and become no-ops after dispose.
 */
package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.babyminder.impl.BabyMinderAppWrapper;
import com.zennotec.cp.app.babyminder.impl.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StatusBarPluginImpl implements KStatusBarPlugin,
                                            KActionListener {

    private static final String RESOURCE_SERVER_SETTINGS = "MenuItem.Server.Settings"; //NOT18N
    private static final String RESOURCE_SERVER_START = "MenuItem.Server.Start"; //NOT18N
    private static final String RESOURCE_SERVER_STOP = "MenuItem.Server.Stop"; //NOT18N
    private static final String RESOURCE_MONITORING_START = "MenuItem.Client.Monitoring.Start"; //NOT18N
    private static final String RESOURCE_MONITORING_STOP = "MenuItem.Client.Monitoring.Stop"; //NOT18N
    private static final String RESOURCE_SHOW_VIDEO = "MenuItem.Client.Show.Video"; //NOT18N
    
    private BabyMinderAppWrapper logic;

    private ServiceRegistration statusbarPluginService;
    private KPushButton statusButton;
    private KMenu menu;
    private KMenuItem serverMenuItem;
    private KMenuItem startServerItem;
    private KMenuItem startMonitoringItem;
    private Image startedImage;
    private Image stoppedImage;
    private String startServerText, stopServerText,
            startMonitoringText, stopMonitoringText;
    /**
     * Parallel to the camera entries at the head of the menu: element i is the camera shown by
     * menu item i, so the two must always be cleared and filled together.
     */
    private Vector servers;
    private boolean isEnabled;
    
    /**
     * Set to the wrapper object itself, so this plugin and anything else synchronizing on the
     * wrapper exclude each other.
     */
    private Object lock;
    private boolean isDisposed;
    
    public StatusBarPluginImpl(BundleContext bc, BabyMinderAppWrapper logic) {
        this.logic = logic;
        this.lock = logic;
        isDisposed = false;
        boolean isServerStarted = logic.isServerStarted();
        
        startedImage = ImageManager.getImage("01a_statusbar-CP_SB",
                "CP_SB_44",
                "CP_SB_baby");
        stoppedImage = ImageManager.getImage("01a_statusbar-CP_SB",
                (new StringBuffer())
                .append("CP_SB_44")
                .append("_")
                .append("dis")
                .toString(),
                (new StringBuffer())
                .append("CP_SB_baby")
                .append("_")
                .append("inactive")
                .toString());
        
        // Icon, item texts and enabled state are taken from the wrapper's current state so the
        // first display is correct before any start or stop notification arrives.
        statusButton = new KPushButton(isServerStarted ? startedImage : stoppedImage);
        statusButton.addKActionListener(this);
        
        serverMenuItem = new KMenuItem(((KApplication) logic).getLocalizedProperty(
                RESOURCE_SERVER_SETTINGS));
        startServerText = ((KApplication) logic).getLocalizedProperty(
                RESOURCE_SERVER_START);
        stopServerText = ((KApplication) logic).getLocalizedProperty(
                RESOURCE_SERVER_STOP);
        startMonitoringText = ((KApplication) logic).getLocalizedProperty(
                RESOURCE_MONITORING_START);
        stopMonitoringText = ((KApplication) logic).getLocalizedProperty(
                RESOURCE_MONITORING_STOP);
        startServerItem = new KMenuItem(isServerStarted
                ? stopServerText
                : startServerText);
        startMonitoringItem = new KMenuItem(logic.isClientStarted()
                ? stopMonitoringText
                : startMonitoringText);
        // The fixed items are added in this order and always stay last; releasedShort relies on
        // them being at count-3, count-2 and count-1.
        menu = new KMenu();
        menu.addMenu(startMonitoringItem);
        menu.addMenu(startServerItem);
        menu.addMenu(serverMenuItem);
        menu.addActionListener(this);
        // Runs before servers is created, which is fine because setEnabled only touches the three
        // fixed items.
        setEnabled(logic.hasNetwork());
        
        statusbarPluginService = bc.registerService(KStatusBarPlugin.class.getName(),            
            this, null);
        
        this.servers = new Vector(1);
    }
    
    public PComponent getStatusComponent() {
        return statusButton;
    }
    
    public int getStatusbarPosition() {
        return 10;
    }
    
    /**
     * Guarded by isDisposed, so repeated calls unregister and dispose only once.
     */
    public void dispose() {
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }
            isDisposed = true;
                    
            if (statusbarPluginService != null) {
                statusbarPluginService.unregister();
                statusbarPluginService = null;
            }
            logic = null;

            if (statusButton != null && !statusButton.isDisposed()) {
                statusButton.dispose();
            }
            statusButton = null;            
            // Disposes only the camera entries ahead of the fixed three, indices count-4 down to
            // 0; with five items, i=2 disposes index 1 and i=1 disposes index 0.
            for (int i = menu.getMenuCount() - 3; i > 0; --i) {
                menu.getMenuAt(i - 1).dispose();
            }
            menu.dispose();
            menu = null;
            serverMenuItem.dispose();
            serverMenuItem = null;
            startServerItem.dispose();
            startServerItem = null;
            startMonitoringItem.dispose();
            startMonitoringItem = null;
            servers.removeAllElements();
            servers = null;
        }
    }
    
    /**
     * Places the menu directly above the button by converting the button's origin shifted up by
     * the menu height into desktop coordinates; in right-to-left layout its right edge is aligned
     * with the button's right edge instead.
     */
    private void showMenu(KPushButton button, KMenu menu,
            boolean onlyUpdate) {
        menu.setSelectedIndex(-1);
        
        PComponent desktop = Env.getShared().getCurrentDesktop();
        Dimension menuDim = menu.getMinimumSize();
        Point p = PGUIUtilities.convertPoint(button,
                0, 0 - menuDim.height, desktop);
        Dimension size = ((PComponent) button).getMinimumSize();
        menu.initLocation(
                ((PComponent) menu).isRightToLeft()
                        ? p.x + button.getWidth() - menuDim.width
                        : p.x,
                p.y);
        // A full show toggles visibility, so a second press hides the menu; an update only resizes
        // a menu that is already visible and never opens a closed one.
        if (!onlyUpdate) {
            menu.setVisible(!((PComponent) menu).isVisible());
        } else if (((PComponent) menu).isVisible()) {
            ((PComponent) menu).setPreferredSize(((PComponent) menu).getMinimumSize());
            ((PComponent) menu).setBounds(p.x, p.y,
                    ((PComponent) menu).getMinimumSize().width,
                    ((PComponent) menu).getMinimumSize().height);
        }
        // The size and point objects are handed back with recycle after their last use here and
        // must not be touched afterwards.
        com.zalnoren.mgui.gfx.Dimension.recycle(menuDim);
        com.zalnoren.mgui.gfx.Dimension.recycle(size);
        com.zalnoren.mgui.gfx.Point.recycle(p);
    }
    
    public void risingEdge(KAction action) {
    }
    
    public void longPress(KAction action) {
    }
    
    /**
     * Long and short releases are handled the same way.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }
    
    /**
     * Decides what to do while holding the lock, then calls into the wrapper and rebuilds the menu
     * after releasing it.
     */
    public void releasedShort(KAction action) {
        PComponent source = action.getSource();
        
        boolean toShowMenu = false;
        boolean toShowServer = false;
        boolean isServerAction = false;
        boolean isClientAction = false;
        boolean toStart = false;
        RemoteCP camera = null;
        
        // Copied before locking because dispose nulls logic; the timer callback below also uses
        // this copy.
        final BabyMinderAppWrapper wrapper = logic;
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }            
            
            if (source == statusButton) {
                int level = ((KApplication) wrapper).getAccessLevel();
                for (int i = 0, n = menu.getMenuCount(); i < n; ++i) {
                    menu.getMenuAt(i).setAccessLevel(level);
                }
                toShowMenu = true;
            } else if (source == menu &&
                    action.getActionType() == 9) {
                // Positions are counted from the end because camera entries come first; with two
                // cameras n is 5, so 4 is settings, 3 server, 2 monitoring and 0 or 1 picks
                // servers.elementAt(selected).
                int selected = menu.getSelectedIndex();
                int n = menu.getMenuCount();
                
                if (selected == n - 1) {
                    toShowServer = true;
                } else if (selected == n - 2) {
                    isServerAction = true;
                    toStart = !wrapper.isServerStarted();
                } else if (selected == n - 3) {                    
                    isClientAction = true;
                    toStart = !wrapper.isClientStarted();
                } else {
                    camera = (RemoteCP) servers.elementAt(selected);
                }
            }
        }        

        if (toShowMenu) {
            // When disabled no servers are queried, and the menu then shows only the fixed
            // entries.
            final RemoteCP[] servers = isEnabled
                    ? wrapper.getServersForStatusBar(true)
                    : null;
            prepareAndShowMenu(servers, false);
            
            // The refresh queries the server list with false and only updates the menu in place,
            // so it will not reopen a menu the user has closed.
            TimerListener timerListener = new TimerListener() {
                public void timer(int event) {
                    RemoteCP[] servers = isEnabled
                            ? wrapper.getServersForStatusBar(false)
                            : null;
                    prepareAndShowMenu(servers, true);
                }
            };
            long notifyAfter = 1000L;
            Timer timer = (Timer) wrapper.getService(Timer.class);
            // Without a Timer service the menu is shown once and never refreshed.
            if (timer != null) {
                Logger.debug((new StringBuffer())
                        .append("Starting timer [")
                        .append("Refresh Servers in Statusbar Flyout")
                        .append("] in ")
                        .append(notifyAfter)
                        .append(" ms.")
                        .toString());
                timer.addNotifyListener(timerListener, 5,
                        0, notifyAfter, 1);
            }
        } else if (toShowServer) {
            wrapper.showServerSettings();
        } else { // Start or stop monitoring or server, or show a camera
            if (isServerAction) {
                wrapper.startServer(toStart);
            } else if (isClientAction) {
                wrapper.startClient(toStart);
            } else if (camera != null) {
                wrapper.showCamera(camera);
            }
        }
    }
    
    /**
     * Rebuilds the camera entries from scratch: the old ones are always removed from index 0 and
     * disposed, then the new ones are inserted at indices 0 to size-1 so the three fixed entries
     * stay last.
     */
    private void prepareAndShowMenu(RemoteCP[] servers,
            boolean onlyUpdate) {
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }

            int n = menu.getMenuCount() - 3;
            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    KMenuItem item = menu.getMenuAt(0);
                    menu.removeMenuAt(0);
                    item.dispose();
                }
                this.servers.removeAllElements();
            }

            if (isEnabled) {
                // Each camera's item is added to the menu and servers together, keeping their
                // indices aligned for releasedShort.
                if( servers != null ) {
                    int size = servers.length;
                    for (int i = 0; i < size; ++i) {
                        RemoteCP cp = servers[i];
                        KMenuItem item = new KMenuItem(
                                ((KApplication) logic).getLocalizedProperty(
                                RESOURCE_SHOW_VIDEO,
                                new String[] {
                                    cp.getFriendlyName()
                                }));
                        item.setAccessLevel(((KApplication) logic).getAccessLevel());
                        menu.insertMenu(item, i);
                        this.servers.addElement(cp);
                    }
                }
            }
   
            showMenu(statusButton, menu, onlyUpdate);
        }
    }
    
    /**
     * Switches the server item between its start and stop texts and the status icon between its
     * started and stopped images.
     */
    public void startServer(boolean isStarted) {
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }
            
            startServerItem.setText(isStarted
                    ? stopServerText
                    : startServerText);
            statusButton.setIcon(isStarted ? startedImage : stoppedImage);
        }
    }

    /**
     * Only the monitoring item's text changes; the status icon reflects the server alone.
     */
    public void startClient(boolean isStarted) {
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }
            
            startMonitoringItem.setText(isStarted
                    ? stopMonitoringText
                    : startMonitoringText);
        }
    }
    
    /**
     * Also controls whether the next menu opening asks the wrapper for servers; a disabled plugin
     * shows no camera entries.
     */
    public void setEnabled(boolean isEnabled) {
        synchronized(lock) {
            if (isDisposed) {
                return; // Escape!
            }
            
            this.isEnabled = isEnabled;
            startMonitoringItem.setEnabled(isEnabled);
            startServerItem.setEnabled(isEnabled);
            serverMenuItem.setEnabled(isEnabled);
        }
    }
}
