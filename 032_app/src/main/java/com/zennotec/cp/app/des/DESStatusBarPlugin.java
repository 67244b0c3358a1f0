/*
 * Shows one status-bar icon at a time for door-station events (open door, level button, dismissed
 * call, line busy, blocked calls) and picks it by priority: a smaller state value wins, and
 * DEFAULT_STATE means nothing is shown. switchState is the entry point. A higher-priority state
 * replaces the shown one through doSwitchState, which parks a displaced action that is still
 * running in pendingActions, while a lower-priority request is queued with its own timer. Each
 * non-blocked state runs a one-shot Timer whose expiry reaches actionPerformed, which promotes the
 * best queued action or returns to DEFAULT_STATE and unregisters the plugin service; switchState
 * registers it again when leaving DEFAULT_STATE. The blocked state has no timer and also follows
 * configuration events through handleEvent. switchState, actionPerformed and isState are
 * synchronized on the plugin.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class DESStatusBarPlugin implements KStatusBarPlugin, ActionListener, EventHandler {
    // // constants ////////////////////////////////////////////////////////////////////////////////////////////
    // default positions of text and its dimension for state dismissed
    private static final int TEXT_X = 0;
    /**
     * TEXT_Y puts the countdown label over the lower part of the 45-pixel icon label; TEXT_X also
     * serves as the icon label's y position.
     */
    private static final int TEXT_Y = 22;
    private static final int TEXT_WIDTH = 46;
    private static final int TEXT_HEIGHT = 22;

    /**
     * State values double as priorities: a smaller value beats a larger one in switchState and
     * getNextAction.
     */
    public static final int OPEN_DOOR_STATE = 0;
    public static final int LEVELBUTTON_STATE = 1;
    public static final int DISMISSED_STATE = 2;
    public static final int LINE_BUSY_STATE = 3;
    public static final int BLOCKED_STATE = 4;

    /**
     * UNBLOCKED_STATE is only a command to switchState, which hands it to unblock; it is never
     * stored as the shown state.
     */
    public static final int UNBLOCKED_STATE = 5;

    /**
     * DEFAULT_STATE is the largest value, so any real state outranks it; in it no icon is shown
     * and the status-bar service is unregistered.
     */
    public static final int DEFAULT_STATE = 6;

    // // attributes ////////////////////////////////////////////////////////////////////////////////////////////
    private int state = DEFAULT_STATE;

    private KPanel panel;

    private KLabel label;

    private KLabel timerLabel; // time for dismissed incoming-session

    private Image openDoor;

    private Image levelButton; // level button

    private Image dismissed; // call dismissed

    private Image lineBusy; // line busy

    private Image blocked; // blocked for incoming calls

    private final BundleContext bc;

    private final KApplication application;

    /**
     * Registration as a KStatusBarPlugin service, held while a state other than DEFAULT_STATE is
     * shown.
     */
    private ServiceRegistration serviceReg;

    /**
     * Registration of the configuration-event handler, made by the constructor and removed in
     * dispose.
     */
    private ServiceRegistration eventHandlerService;

    /**
     * Expiry timer of the shown state; actionPerformed compares each event source with it to tell
     * the shown state's expiry from a queued action's.
     */
    private Timer timer;

    /**
     * Actions waiting to be shown, at most one per state because appendAction replaces a duplicate
     * in place.
     */
    private List pendingActions;

    /**
     * Action of the shown state; null in DEFAULT_STATE.
     */
    private Action action;

    // // constructors //////////////////////////////////////////////////////////////////////////////////////////
    public DESStatusBarPlugin(BundleContext bc, KApplication application) {
        this.bc = bc;
        this.application = application;

        // GUI elements
        panel = new KPanel(null, "Statusbar plugin");
        label = new KLabel();
        label.setBounds(TEXT_X, TEXT_X, TEXT_WIDTH, 45);
        label.setHorizontalAlignment(0);
        label.setVerticalAlignment(1);

        timerLabel = new KLabel("");
        timerLabel.setBounds(TEXT_X, TEXT_Y, TEXT_WIDTH, TEXT_HEIGHT);
        // Hidden until a dismissed call is shown, when doSwitchState or actionPerformed make it
        // visible.
        timerLabel.setVisible(false);
        Color foreground = LookAndFeel.getLFColor("StatusBar", "Text Color");
        timerLabel.setForeground(foreground);

        // initialize icons
        openDoor = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_Unlocked_dis");
        levelButton = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_doorbell_apart_dis");
        dismissed = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_Mute_dis");
        lineBusy = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_Busy_dis");
        blocked = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_Hold_dis");

        // build GUI
        panel.add(label);
        panel.add(timerLabel);

        // Created before registerEventHandler, so the list exists once handleEvent, and through it
        // isState, can be reached.
        pendingActions = new ArrayList(5);

        registerEventHandler();
    }

    // // private methods ///////////////////////////////////////////////////////////////////////////////////////
    private void registerEventHandler() {
        Hashtable configProps = new Hashtable();
        String[] configTopic = new String[]{"com/zennotec/config/CP-DES"};
        configProps.put(EventConstants.EVENT_TOPIC, configTopic);
        // The EVENT_TOPIC property limits delivery to the one configuration topic above; the
        // interface name comes from the cached loadClass lookup.
        eventHandlerService = bc.registerService((eventHandlerClass == null ? (eventHandlerClass = loadClass("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(), this, configProps);
    }

    /**
     * Returns a non-repeating timer whose action ID is the state, so actionPerformed can recognise
     * DISMISSED_STATE from the event; BLOCKED_STATE gets no timer and so stays until unblocked.
     */
    private Timer getTimer(int state) {
        if (state == BLOCKED_STATE) {
            return null;
        }

        Timer timer = new Timer(getTimeout(state), this);
        timer.setRepeats(false);
        timer.setActionID(state);

        return timer;
    }

    /**
     * Milliseconds a state stays shown: open door, level button and line busy use the
     * SHORT_RESET_TIMER setting in seconds times 1000 (a value of 3 gives 3000 ms), a dismissed
     * call 30000 ms, any other state -1.
     */
    private int getTimeout(int state) {
        switch (state) {
            case OPEN_DOOR_STATE:
            case LEVELBUTTON_STATE:
            case LINE_BUSY_STATE:
                return application.getInt("SHORT_RESET_TIMER", 1, 10, 3) * 1000;

            case DISMISSED_STATE:
                return 30000; // 30 seconds

            default:
                return -1;
        }
    }

    /**
     * Maps a state to the icon loaded in the constructor; any other value gives null, i.e. no
     * icon.
     */
    private Image getIcon(int state) {
        switch (state) {
            case OPEN_DOOR_STATE:
                return openDoor;
            case LEVELBUTTON_STATE:
                return levelButton;
            case DISMISSED_STATE:
                return dismissed;
            case LINE_BUSY_STATE:
                return lineBusy;
            case BLOCKED_STATE:
                return blocked;

            default:
                return null;
        }
    }

    /**
     * Compares the request with the shown state: UNBLOCKED_STATE goes to unblock, a smaller value
     * takes over the display, a larger one is queued, and an equal one restarts the shown timer.
     * Example: with LINE_BUSY_STATE shown, OPEN_DOOR_STATE replaces it and line busy is parked; a
     * later DISMISSED_STATE request then waits in the queue.
     */
    public synchronized void switchState(int state) {
        if (Logger.isDebugOn()) {
            Logger.debug("switch statusbar state to: " + state + ", current: " + this.state + ", time: " + System.currentTimeMillis());
        }

        if (state == UNBLOCKED_STATE) {
            unblock();

        } else if (this.state > state) {
            // Leaving DEFAULT_STATE is the only point where the plugin is registered as a
            // KStatusBarPlugin service.
            if (this.state == DEFAULT_STATE) {
                if (Logger.isDebugOn()) {
                    Logger.debug("add plugin");
                }
                serviceReg = bc.registerService((statusBarPluginClass == null ? (statusBarPluginClass = loadClass("com.zennotec.cp.app.shell.KStatusBarPlugin")) : statusBarPluginClass).getName(), this, null);
            }

            this.state = state;
            doSwitchState(state);

        } else if (this.state < state) {
            // The queued action's timer starts now, so its time runs down while it waits; if it
            // expires first, actionPerformed drops it without touching the display.
            Action action = new Action(state);
            appendAction(action);
            action.start();

        } else {
            // A repeated block request changes nothing, since the blocked state has no timer to
            // restart.
            if (state == BLOCKED_STATE) {
                // do nothing
            } else {
                // same state
                timer.restart();
                // Only a dismissed-call action has a repeatsTimer, so this puts its countdown back
                // to the full 30000 ms.
                if (action != null) {
                    if (action.repeatsTimer != null) {
                        action.remainingTime = getTimeout(DISMISSED_STATE);
                        action.repeatsTimer.restart();
                    }
                }
            }
        }
    }

    /**
     * When blocked is shown, clears its icon and returns to DEFAULT_STATE; otherwise removes any
     * queued BLOCKED_STATE action, walking backwards so removals do not shift entries not yet
     * visited.
     */
    private void unblock() {
        if (this.state == BLOCKED_STATE) {
            label.setIcon(null);

            state = DEFAULT_STATE;
            if (serviceReg != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("unregister plugin");
                }

                serviceReg.unregister();
                serviceReg = null;
            }
            action = null;

        } else {
            for (int i = pendingActions.size() - 1; i >= 0; i--) {
                Action action = (Action) pendingActions.get(i);
                if (action.state == BLOCKED_STATE) {
                    pendingActions.remove(i);
                }
            }
        }
    }

    /**
     * Stops the previous shown timer before replacing it; doSwitchState nulls the field first when
     * that timer belongs to a parked action, so a parked timer keeps running.
     */
    private void initTimer(int state) {
        if (timer != null) {
            timer.stop();
        }

        timer = getTimer(state);
    }

    private void doSwitchState(int state) {
        // The displaced action is parked when its timer still runs or it has none (the blocked
        // state); an expired one is dropped.
        if ((action != null) && (((action.timer != null) && action.timer.isRunning()) || (action.timer == null))) {
            // last action bigger
            appendAction(action);
            timer = null;
        }

        label.setIcon(getIcon(state));

        // Shows the full countdown at once, 30000 ms giving 00:30, before the first one-second
        // tick.
        if (state == DISMISSED_STATE) {
            timerLabel.setText(formatTime(getTimeout(state)));
        }

        timerLabel.setVisible(state == DISMISSED_STATE);

        initTimer(state);

        // The new action shares this.timer, which is how actionPerformed recognises the shown
        // state's expiry.
        action = new Action(state, timer);
        action.start();
    }

    /**
     * A queued action with the same state is replaced at its index and its timers are stopped, so
     * each state is queued at most once; otherwise the action goes to the end.
     */
    private synchronized void appendAction(Action action) {
        if (Logger.isDebugOn()) {
            Logger.debug("append action: " + action.state);
        }

        for (int i = 0; i < pendingActions.size(); i++) {
            if (((Action) pendingActions.get(i)).state == action.state) {
                Action removed = (Action) pendingActions.remove(i);
                if (removed.timer != null) {
                    removed.timer.stop();
                    removed.timer = null;
                }

                if (removed.repeatsTimer != null) {
                    removed.repeatsTimer.stop();
                    removed.repeatsTimer = null;
                }

                pendingActions.add(i, action);

                return;
            }
        }

        pendingActions.add(action);
    }

    // // interface ActionListener //////////////////////////////////////////////////////////////////////////////
    public synchronized void actionPerformed(ActionEvent e) {
        if (Logger.isDebugOn()) {
            Logger.debug("timer is finished: " + e.getSource() + ", for action: " + e.getActionID() + ", time: " + System.currentTimeMillis());
        }

        // A timer other than the shown one belongs to a queued action: that action is removed and,
        // for a dismissed call, the dismissed flag in ViewManager is cleared, leaving the display
        // as it is.
        if (e.getSource() != this.timer) {
            // for pending action
            action: for (int i = 0; i < pendingActions.size(); i++) {
                Action action = (Action) pendingActions.get(i);
                if (action.timer == e.getSource()) {
                    pendingActions.remove(i);
                    if (action.state == DISMISSED_STATE) {
                        ViewManager.getManager().setDismissed(false);
                    }

                    action.timer = null;
                    break action;
                }
            }
            return;
        }

        // The action ID is the state, set in getTimer.
        if (e.getActionID() == DISMISSED_STATE) {
            ViewManager.getManager().setDismissed(false);
        }

        // With nothing queued the display returns to DEFAULT_STATE and the service registration is
        // dropped.
        if (pendingActions.size() == 0) {
            state = DEFAULT_STATE;
            if (serviceReg != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("unregister plugin");
                }
                serviceReg.unregister();
                serviceReg = null;
            }
            action = null;

        } else {
            Action next = null;
            // Pops queued actions by priority until one with a running timer turns up, discarding
            // the others; if the queue empties first, the last popped action is shown anyway,
            // which is how a queued timer-less blocked action comes back.
            do {
                next = getNextAction();
            } while ((pendingActions.size() > 0) && ((next == null) || (next.timer == null) || !next.timer.isRunning()));

            if (next != null) {
                label.setIcon(getIcon(next.state));
                timerLabel.setVisible(next.state == DISMISSED_STATE);
                this.timer = next.timer;
                state = next.state;
                action = next;

                if (Logger.isDebugOn()) {
                    Logger.debug("set new state: " + next.state);
                }
            } else if (pendingActions.size() == 0) {
                state = DEFAULT_STATE;
                if (serviceReg != null) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("unregister plugin");
                    }
                    serviceReg.unregister();
                    serviceReg = null;
                }
                action = null;
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss with minutes wrapping at 60: 90000 gives 01:30, 30000 gives
     * 00:30.
     */
    private String formatTime(long time) {
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) (time / 1000 / 60) % 60;

        return asString(minutes) + ":" + asString(seconds);
    }

    private String asString(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Removes and returns the queued action with the smallest state value, the first one on a tie;
     * returns null when none is below DEFAULT_STATE.
     */
    private Action getNextAction() {
        int highestPriority = DEFAULT_STATE;
        int index = -1;

        for (int i = 0; i < pendingActions.size(); i++) {
            Action action = (Action) pendingActions.get(i);
            if (action.state < highestPriority) {
                highestPriority = action.state;
                index = i;
            }
        }

        if (index == -1) {
            return null;
        }

        return (Action) pendingActions.remove(index);
    }

    // // interface KStatusBarPlugin ////////////////////////////////////////////////////////////////////////////
    public int getStatusbarPosition() {
        return 7;
    }

    public PComponent getStatusComponent() {
        return panel;
    }

    /**
     * True when the state is shown or queued; handleEvent uses it to compare the blocked state
     * with the configuration.
     */
    public synchronized boolean isState(int state) {
        if (this.state == state) {
            return true;
        }

        for (int i = pendingActions.size() - 1; i >= 0; i--) {
            Action action = (Action) pendingActions.get(i);
            if (action.state == state) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unregisters both services, stops the timers of the shown and queued actions, disposes the
     * GUI and leaves the label and panel fields null.
     */
    public void dispose() {
        if (serviceReg != null) {
            serviceReg.unregister();
            serviceReg = null;
        }
        if (eventHandlerService != null) {
            eventHandlerService.unregister();
            eventHandlerService = null;
        }

        if (action != null) {
            if ((action.timer != null) && action.timer.isRunning()) {
                action.timer.stop();
                action.timer = null;
            }
            if ((action.repeatsTimer != null) && action.repeatsTimer.isRunning()) {
                action.repeatsTimer.stop();
                action.repeatsTimer = null;
            }
        }

        if (pendingActions != null) {
            while (pendingActions.size() > 0) {
                Action action = (Action) pendingActions.remove(0);
                if ((action.timer != null) && action.timer.isRunning()) {
                    action.timer.stop();
                    action.timer = null;
                }
                if ((action.repeatsTimer != null) && action.repeatsTimer.isRunning()) {
                    action.repeatsTimer.stop();
                    action.repeatsTimer = null;
                }
            }
        }

        if (label != null) {
            label.dispose();
            label = null;
        }

        if (timerLabel != null) {
            timerLabel.dispose();
            timerLabel = null;
        }

        if (panel != null) {
            panel.dispose();
            panel = null;
        }

        state = DEFAULT_STATE;
    }

    // // inner classes /////////////////////////////////////////////////////////////////////////////////////////
    private class Action {
        /**
         * One shown or queued state: timer ends it, repeatsTimer drives the one-second countdown
         * of a dismissed call, and remainingTime holds that countdown in milliseconds.
         */
        private final int state;

        private Timer timer;

        private Timer repeatsTimer;

        private int remainingTime;

        /**
         * A queued action gets a timer of its own from getTimer.
         */
        private Action(int state) {
            this.state = state;
            this.timer = getTimer(state);
        }

        /**
         * The shown action reuses the timer initTimer put into the plugin's timer field.
         */
        private Action(int state, Timer timer) {
            this.state = state;
            this.timer = timer;
        }

        private void start() {
            if (timer != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("start timer for state: " + state + " for timeout: " + timer.getDelay());
                }
                timer.start();
            }

            // Ticks every 1000 ms: from 30000 the first tick leaves 29000 and shows 00:29, and the
            // timer stops once 0 (00:00) is reached.
            if (state == DISMISSED_STATE) {
                remainingTime = getTimeout(state);

                repeatsTimer = new Timer(1000, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        remainingTime -= 1000;
                        if (remainingTime <= 0) {
                            repeatsTimer.stop();
                        }
                        timerLabel.setText(formatTime(remainingTime));
                    }
                });
                repeatsTimer.start();
            }
        }

    }

    // // interface EventHandler ////////////////////////////////////////////////////////////////////////////////
    public void handleEvent(org.osgi.service.event.Event e) {
        if (Logger.isDebugOn()) {
            Logger.debug("config changed event received: " + e);
        }

        // Switches only when the blocked setting differs from whether BLOCKED_STATE is shown or
        // queued, so repeated configuration events cause no change.
        boolean isBlocked = isState(BLOCKED_STATE);
        boolean isBlockedInConfig = isBlockedInConfig();
        if (isBlocked != isBlockedInConfig) {
            if (Logger.isDebugOn()) {
                Logger.debug("change state to " + (isBlockedInConfig ? "blocked" : "unblocked"));
            }
            switchState(isBlockedInConfig ? BLOCKED_STATE : UNBLOCKED_STATE);
        }
    }

    /**
     * Incoming calls count as blocked whenever the CP-DES application is not in standby.
     */
    private boolean isBlockedInConfig() {
        return !(ConfigurationUtils.isStandby(Activator.getApplication("CP-DES", -1)));
    }

    // // helper ////////////////////////////////////////////////////////////////////////////////////////////////
    static Class eventHandlerClass;
    static Class statusBarPluginClass;

    /**
     * Fills the static class caches above for the service registrations; a missing class becomes a
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
