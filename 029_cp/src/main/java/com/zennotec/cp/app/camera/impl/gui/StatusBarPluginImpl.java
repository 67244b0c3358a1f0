package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.camera.impl.BabyMinder;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Represents control panel in status bar.
 */
public class StatusBarPluginImpl implements KStatusBarPlugin, KActionListener,
        ActionListener {

    /**
     * Resource that contains text for server settings menu item.
     */
    private static final String RESOURCE_SERVER_SETTINGS = "MenuItem.Server.Settings";
    /**
     * Resource that contains text for start server menu item.
     */
    private static final String RESOURCE_SERVER_START = "MenuItem.Server.Start";
    /**
     * Resource that contains text for stop server menu item.
     */
    private static final String RESOURCE_SERVER_STOP = "MenuItem.Server.Stop";
    /**
     * Resource that contains text for start monitoring menu item.
     */
    private static final String RESOURCE_MONITORING_START = "MenuItem.Client.Monitoring.Start";
    /**
     * Resource that contains text for stop monitoring menu item.
     */
    private static final String RESOURCE_MONITORING_STOP = "MenuItem.Client.Monitoring.Stop";
    /**
     * Resource that contains text for show video menu item.
     */
    private static final String RESOURCE_SHOW_VIDEO = "MenuItem.Client.Show.Video";
    private KApplication resourceProvider;
    private BabyMinder logic;
    private ServiceRegistration statusbarPluginService;
    private Image babyIcon;
    private KPushButton statusButton;
    private KMenu menu;
    private KMenuItem serverMenuItem;
    private KMenuItem startServerItem;
    private KMenuItem startMonitoringItem;
    private String startServerText;
    private String stopServerText;
    private String startMonitoringText;
    private String stopMonitoringText;
    private Timer blinkTimer;
    /**
     * Camera names in menu order: servers[i] matches menu item i, and the three fixed items always
     * follow them.
     */
    private Vector servers;
    /**
     * Cameras that reported a failure and have not yet been opened from the menu; blinking stops
     * when this becomes empty.
     */
    private Vector blinkServers;
    /**
     * Shared with the GUI; each public entry point checks isDisposed under it because calls may
     * arrive after dispose.
     */
    private Object lock;
    private boolean isDisposed;

    /**
     * Constructor.
     *
     * @param bc The bundle context.
     * @param app The application.
     * @param logic Application logic.
     * @param lockGUI Lock object.
     */
    public StatusBarPluginImpl(BundleContext bc, KApplication app,
            BabyMinder logic, Object lockGUI) {
        this.resourceProvider = app;
        this.logic = logic;
        this.lock = lockGUI;
        isDisposed = false;
        babyIcon = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44",
                "CP_SB_baby");
        statusButton = new KPushButton(babyIcon);
        statusButton.addKActionListener(this);
        serverMenuItem = new KMenuItem(
                app.getLocalizedProperty(RESOURCE_SERVER_SETTINGS));
        startServerText = app.getLocalizedProperty(RESOURCE_SERVER_START);
        stopServerText = app.getLocalizedProperty(RESOURCE_SERVER_STOP);
        startMonitoringText = app.getLocalizedProperty(RESOURCE_MONITORING_START);
        stopMonitoringText = app.getLocalizedProperty(RESOURCE_MONITORING_STOP);
        startServerItem = new KMenuItem(
                logic.isServerStarted() ? stopServerText : startServerText);
        startMonitoringItem = new KMenuItem(
                logic.isClientStarted() ? stopMonitoringText : startMonitoringText);

        // The fixed items must stay as the last three in this order; releasedShort and addServer
        // find them by counting from the end.
        menu = new KMenu();
        menu.addMenu(startMonitoringItem);
        menu.addMenu(startServerItem);
        menu.addMenu(serverMenuItem);
        menu.addActionListener(this);
        // register status bar service
        statusbarPluginService =
                bc.registerService(KStatusBarPlugin.class.getName(), this, null);
        blinkTimer = null;
        servers = new Vector(1);
        // blinkTimer is created on the first blink request, not here.
        blinkServers = new Vector(2);
    }

    /**
     * Gets status bar component.
     *
     * @return <code>KComponent</code> instance which will be added
     * to the status bar.
     */
    public PComponent getStatusComponent() {
        return statusButton;
    }

    /**
     * Gets status bar position.
     *
     * @return Status bar position.
     */
    public int getStatusbarPosition() {
        return 10;
    }

    /**
     * Disposes the status bar leaves into a consistent state.
     */
    public void dispose() {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            isDisposed = true;
            if (statusbarPluginService != null) {
                // unregister status bar service
                statusbarPluginService.unregister();
                statusbarPluginService = null;
            }
            logic = null;
            if (statusButton != null && !statusButton.isDisposed()) {
                statusButton.dispose();
            }
            statusButton = null;
            // Disposes only the camera items ahead of the three fixed items, which are disposed
            // separately below.
            for (int i = menu.getMenuCount() - 3; i-- > 0;) {
                menu.getMenuAt(i).dispose();
            }
            menu.dispose();
            menu = null;
            serverMenuItem.dispose();
            serverMenuItem = null;
            startServerItem.dispose();
            startServerItem = null;
            startMonitoringItem.dispose();
            startMonitoringItem = null;
            if (blinkTimer != null) {
                blinkTimer.stop();
                blinkTimer = null;
            }
            // blinkServers is left in place; it is not used once isDisposed is set.
            servers.removeAllElements();
            servers = null;
            resourceProvider = null;
        }
    }

    /**
     * Shows given menu above the given button.
     *
     * @param button Button above which show the menu.
     * @param menu Menu to show.
     */
    private void showMenu(KPushButton button, KMenu menu) {
        menu.setSelectedIndex(-1);
        PComponent desktop = Env.getShared().getCurrentDesktop();
        Dimension menuDim = ((PComponent) menu).getMinimumSize();
        // Places the menu so its bottom edge meets the top of the button, in desktop coordinates.
        Point p = PGUIUtilities.convertPoint(button, 0, 0 - menuDim.height,
                desktop);
        Dimension size = ((PComponent) button).getMinimumSize();
        // In right-to-left layout the menu is aligned to the right edge of the button instead of
        // the left.
        menu.initLocation(((PComponent) menu).isRightToLeft() ?
            p.x + button.getWidth() - menuDim.width : p.x, p.y);
        // Pressing the button again hides a menu that is already shown.
        menu.setVisible(!((PComponent) menu).isVisible());
        // The sizes and point come from shared pools and are returned once the menu is placed.
        Dimension.recycle(menuDim);
        Dimension.recycle(size);
        Point.recycle(p);
    }

    /**
     * Invoked when {@link KMenuItem} is changed.
     *
     * @param action The action for pressed menu item and for pressed top menu
     * button.
     */
    public void risingEdge(KAction action) {
    }

    /**
     * Invoked when {@link KMenuItem} is changed.
     *
     * @param action The action for pressed menu item and for pressed top menu
     * button.
     */
    public void longPress(KAction action) {
    }

    /**
     * Invoked when {@link KMenuItem} is changed.
     *
     * @param action The action for pressed menu item and for pressed top menu
     * button.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * Invoked when {@link KMenuItem} is selected to start, stop or change.
     *
     * @param action The action for pressed menu item and for pressed top menu
     * button.
     */
    public void releasedShort(KAction action) {
        PComponent source = action.getSource();
        boolean toShowServer = false;
        boolean isServerAction = false;
        boolean isClientAction = false;
        boolean isStartServer = false;
        String camera = null;
        // Copied before the lock because dispose sets the field to null; the chosen action then
        // runs outside the lock so logic callbacks can reach this class again without deadlock.
        BabyMinder logic = this.logic;
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            // is it status button
            if (source == statusButton) {
                showMenu(statusButton, menu);
            } else if (source == menu &&
                    action.getActionType() == 9) { // select item from menu

                int selected = menu.getSelectedIndex();
                int n = menu.getMenuCount();
                // Indexes are measured from the end: the last item opens server settings, the one
                // before toggles the server, the third from the end toggles monitoring, and any
                // lower index is a camera.
                if (selected == n - 1) {
                    toShowServer = true;
                } else if (selected == n - 2) {
                    isServerAction = true;
                    // Here isStartServer is the new wanted state, true when not currently running;
                    // for the client branch it holds the client state.
                    isStartServer = !logic.isServerStarted();
                } else if (selected == n - 3) {
                    isClientAction = true;
                    isStartServer = !logic.isClientStarted();
                } else {
                    camera = (String) servers.elementAt(selected);
                    // Opening a camera clears its blink, and the icon stops blinking only when no
                    // failed camera is left.
                    if ((blinkServers.removeElement(camera)) &&
                            (blinkServers.size() == 0)) {

                        blink(false, null);
                    }
                }
            }
        }
        if (toShowServer) {
            logic.showServerSettings();
        } else if (isServerAction) {
            logic.startServer(isStartServer);
        } else if (isClientAction) {
            logic.startClient(isStartServer);
        } else if (camera != null) {
            logic.showCamera(camera);
        }
    }

    /**
     * Blink status bar button when camera broken.
     *
     * @param isStart Whether start or stop blinking.
     * @param camera Camera name which is broken.
     */
    public void blink(boolean isStart, String camera) {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            if (isStart) {
                if (blinkTimer == null) {
                    // Fires every 1000 ms; the arguments after the period are passed to the
                    // platform timer as they stand.
                    blinkTimer = new Timer(1000, 0, true, this, -1);
                }
                if (!blinkTimer.isRunning()) {
                    blinkTimer.start();
                }
                // A camera is kept only once even if it fails repeatedly.
                if (blinkServers.indexOf(camera) == -1) {
                    blinkServers.addElement(camera);
                }
            } else {
                // Assumes the timer exists, which holds when this is reached through releasedShort
                // after a start.
                blinkTimer.stop();
                // Restores the icon, because the timer may have stopped while it was hidden.
                statusButton.setIcon(babyIcon);
            }
        }
    }

    /**
     * Is invoked when an action occurs.
     *
     * @param e The event that occurred.
     */
    public void actionPerformed(ActionEvent e) {
        synchronized (lock) {
            // Drops timer ticks that arrive after stop or dispose so the icon cannot be hidden
            // again.
            if (isDisposed || !blinkTimer.isRunning()) {
                return;
            }
            // Switching between the icon and no icon makes the button blink once per tick.
            if (((AbstractButton) statusButton).getIcon() == null) {
                ((AbstractButton) statusButton).setIcon(babyIcon);
            } else {
                ((AbstractButton) statusButton).setIcon(null);
            }
        }
    }

    /**
     * Adjust names of menu items after start/stop server.
     *
     * @param isStart Whether server was started.
     */
    public void startServer(boolean isStart) {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            ((KLabel) startServerItem).setText(isStart ? stopServerText : startServerText);
        }
    }

    /**
     * Adjust names of menu items after start/stop client.
     *
     * @param isStart Whether client was started.
     */
    public void startClient(boolean isStart) {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            ((KLabel) startMonitoringItem).setText(isStart ? stopMonitoringText
                    : startMonitoringText);
        }
    }

    /**
     * Adds new server to the list of servers.
     *
     * @param server Server to add.
     */
    public void addServer(String server) {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            // Duplicate names are ignored, keeping servers and the camera items one to one.
            if (servers.contains(server)) {
                return;
            }
            // New cameras go just ahead of the three fixed items, so menu index equals the index
            // in servers.
            int index = menu.getMenuCount() - 3;
            menu.insertMenu(
                    new KMenuItem(resourceProvider.getLocalizedProperty(
                    RESOURCE_SHOW_VIDEO, new String[]{server})), index);
            servers.addElement(server);
        }
    }

    /**
     * Removes server from the list of servers.
     *
     * @param server Server to remove.
     */
    public void removeServer(String server) {
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            int index = servers.indexOf(server);
            if (index != -1) {
                servers.removeElementAt(index);
                if ((blinkServers.removeElement(server)) &&
                        (blinkServers.size() == 0)) {
                    blink(false, null);
                }
                // Same index in both lists by the rule kept in addServer; the item is disposed
                // once it is off the menu.
                KMenuItem item = menu.getMenuAt(index);
                menu.removeMenuAt(index);
                item.dispose();
            }
        }
    }
}
