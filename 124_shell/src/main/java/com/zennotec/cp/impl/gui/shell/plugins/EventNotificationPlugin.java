/*
 * Status-bar plugin that shows one button per pending event notification in a panel, each button
 * paired with a Flag dialog. addEventNotification builds the button on the Qt thread and stores
 * the pair in a map keyed by the interaction and in an ordered list. It then schedules a layout
 * that may open the flag. The panel width sets how many button slots fit. repositionPlugins lays
 * out the first that many buttons in list order and records how many it showed. Clicking a button
 * opens its flag and hides the one opened before. Removing a notification hides its flag, lays the
 * buttons out again, and deactivates the interaction one second later.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.flag.Flag;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPropertyChangeEvent;
import com.zennotec.cp.app.gui.basic.KPropertyChangeListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.EventInteractionGUI;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.Logger;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventNotificationPlugin implements KStatusBarPlugin,
        KActionListener {
    /**
     * The button width also serves as the slot width when counting how many buttons fit.
     */
    static final QSize BUTTON_SIZE = GUIConstants.getStatusbarButtonSize()
            .toSize();
    KPanel pluginPanel;
    /**
     * Keyed by EventInteractionGUI and used for removal and click matching. The list below keeps
     * insertion order for layout.
     */
    private Map eventInteractions = new HashMap(8);
    List eventNotifications = new LinkedList();
    private Flag currentOpenedFlag;
    /**
     * Number of buttons that fit in the panel width, set by the two space handlers.
     */
    int totalAvailableSpace;
    /**
     * Number of buttons placed by the last repositionPlugins run; compared with the list size to
     * tell if any are hidden.
     */
    int shownNotifications;

    public EventNotificationPlugin() {
        pluginPanel = new KPanel("event notification panel", true); //$NON-NLS-1$
        pluginPanel.setSize(GUIConstants.getStartButtonSize());
        // Any property change the panel reports makes the plugin recompute its slot count.
        pluginPanel.addPropertyChangeListener(new KPropertyChangeListener() {
            public void propertyChange(KPropertyChangeEvent evt) {
                sizeChanged();
            }
        }, 16);
    }

    /**
     * Removes the pairs in list order, destroying each flag and button. The nulled map then makes
     * later removeEventNotification calls return early.
     */
    public void destroy() {
        if (eventInteractions != null) {
            eventInteractions.clear();
            eventInteractions = null;
        }
        if (eventNotifications != null) {
            while (eventNotifications.size() > 0) {
                NotificationItems notification = (NotificationItems) eventNotifications
                        .remove(0);
                notification.flag.destroy();
                notification.flag = null;
                notification.button.destroy();
                notification.button = null;
            }
            eventNotifications = null;
        }
        if (pluginPanel != null) {
            pluginPanel.destroy();
            pluginPanel = null;
        }
    }

    private void sizeChanged() {
        int width = (int) pluginPanel.getWidth();
        // Integer division: a width of 130 with 40-pixel buttons gives 3 slots. An unchanged count
        // triggers no work.
        int newTotalSpace = width / BUTTON_SIZE.width();
        if (newTotalSpace < totalAvailableSpace) {
            notificationsSpaceDecreased(newTotalSpace);
        } else if (newTotalSpace > totalAvailableSpace) {
            notificationsSpaceIncreased(newTotalSpace);
        }

    }

    private void notificationsSpaceIncreased(int newSpace) {
        totalAvailableSpace = newSpace;
        // If every notification is already shown, more room changes nothing.
        if (shownNotifications == eventNotifications.size()) {
            return;
        }
        repositionPlugins();
    }

    private void notificationsSpaceDecreased(int newSpace) {
        totalAvailableSpace = newSpace;
        // A new layout is needed only if some buttons were hidden or too many are shown. Example:
        // 4 shown and the slots drop to 3, so the layout keeps the first 3.
        if (shownNotifications == eventNotifications.size()
                && shownNotifications <= totalAvailableSpace) {
            return;
        }
        repositionPlugins();
    }

    final void repositionPlugins() {
        // Blocks the caller until the Qt thread has emptied and refilled the panel.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                pluginPanel.removeAll();
                NotificationItems notification;
                for (int i = 0; i < eventNotifications.size()
                        && i < totalAvailableSpace; i++) {
                    notification = (NotificationItems) eventNotifications
                            .get(i);
                    // Button i goes at x = i * width, so the third 40-pixel button sits at 80.
                    notification.button.setX(i * BUTTON_SIZE.width());
                    pluginPanel.add(notification.button);
                    // Each flag is re-parented to its button on every layout pass.
                    notification.flag.setParent(notification.button);
                }
                shownNotifications = Math.min(eventNotifications.size(),
                        totalAvailableSpace);
            }
        });
    }

    public int getStatusbarPosition() {
        return 12;
    }

    public KComponent createStatusComponent() {
        return pluginPanel;
    }

    final void showFlag(final Flag flag) {
        Activator.execute(new Runnable() {
            public void run() {
                // At most one flag is tracked as open. Showing another hides the previous one
                // first.
                if (currentOpenedFlag != null) {
                    currentOpenedFlag.hideDialog();
                }
                flag.showDialog(true, false);
                currentOpenedFlag = flag;
            }
        }, "show flag"); //$NON-NLS-1$
    }

    private void hideFlag(Flag flag) {
        flag.hideDialog();
        // The tracking is cleared only when the hidden flag is the one recorded as open.
        if (flag == currentOpenedFlag) {
            currentOpenedFlag = null;
        }
    }

    public synchronized void addEventNotification(
            EventInteractionGUI eventInteractionGUI, final Flag flag) {
        if (Logger.isDebugOn()) {
            Logger.debug("show event notification: " + eventInteractionGUI); //$NON-NLS-1$
        }
        // A one-element array lets the runnable hand back the button. invokeAndWait makes sure it
        // is set before the code below uses it.
        final KPushButton[] button = new KPushButton[1];
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                button[0] = new KPushButton(
                        KSkinManager.getImage("01",//$NON-NLS-1$
                                "078").getFrame(1), true); //$NON-NLS-1$
                button[0].setBounds(0d, 0d, BUTTON_SIZE.width(),
                        BUTTON_SIZE.height());
                button[0].addKActionListener(EventNotificationPlugin.this);
            }
        });

        NotificationItems notificationItems = new NotificationItems(button[0],
                flag);
        eventInteractions.put(eventInteractionGUI, notificationItems);
        eventNotifications.add(notificationItems);
        // The layout is queued, so by the time it runs the list may include later additions or
        // removals.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                repositionPlugins();
                // show the flag only if all notifications are shown
                if (shownNotifications == eventNotifications.size()) {
                    showFlag(flag);
                }
            }
        });
    }

    public synchronized void removeEventNotification(
            final EventInteractionGUI eventInteractionGUI) {
        if (Logger.isDebugOn()) {
            Logger.debug("remove event notification: " + eventInteractionGUI); //$NON-NLS-1$
        }
        if (eventInteractions == null) {
            return;
        }
        NotificationItems notificationItems = (NotificationItems) eventInteractions
                .remove(eventInteractionGUI);
        // An unknown or already removed interaction is ignored, so a repeated removal does
        // nothing.
        if (notificationItems == null) {
            return;
        }
        eventNotifications.remove(notificationItems);
        hideFlag(notificationItems.flag);
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                repositionPlugins();
                // Deactivation waits 1000 ms after the new layout.
                QCoreApplication.invokeLater(1000, new QTRunnable() {
                    public void safeRun() {
                        eventInteractionGUI.deactivate();
                    }
                });
            }
        });
    }

    public void onLanguageChanged() {
    }

    public void risingEdge(KAction evt) {
    }

    public void longPress(KAction evt) {
    }

    public void releasedLong(KAction evt) {
        // A long release is handled the same as a short one.
        releasedShort(evt);
    }

    public void releasedShort(KAction evt) {
        KComponent source = evt.getSource();
        // Searches the stored pairs linearly for the clicked button and opens the first matching
        // flag.
        Iterator iterator = eventInteractions.values().iterator();
        while (iterator.hasNext()) {
            NotificationItems items = (NotificationItems) iterator.next();
            if (source == items.button) {
                showFlag(items.flag);
                break;
            }
        }
    }

    /**
     * Pairs a status-bar button with its flag. destroy nulls both fields.
     */
    static class NotificationItems {
        KPushButton button;
        Flag flag;

        public NotificationItems(KPushButton button, Flag flag) {
            this.button = button;
            this.flag = flag;
        }
    }

}
