/*
 * Filters input events before the GUI dispatches them and fires tick callbacks on a separate
 * thread. Non-input events always pass. An input event passes only if it is fresh, specially
 * stamped, or falls between a press and a release, and only if enableEvent also allows it. An
 * accepted event is dispatched with the tick played before or after it. playTick wakes the daemon
 * TickThread, which calls LogoActivator.tickListener.handleTick away from the dispatch thread.
 */
package com.zennotec.cp.logo;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Point;

public class FilteredEventQueue extends EventQueue {

    /**
     * Maximum age, in PGUIUtilities.getTickCount units, for a dispatched input event; read once at
     * class load from bje.events.delay, default 500.
     */
    private final static long EVENTS_DELAY;

    static {
        EVENTS_DELAY = Long.getLong("bje.events.delay", 500).longValue();
    }

    /**
     * When true, ticks fire on mouse release (id 502) instead of press (id 501).
     */
    public static boolean PLAY_TICK_ON_RELEASE = Boolean.valueOf(System.getProperty("bje.tick.onrelease", "false"))
            .booleanValue();
    /**
     * When true (the default), the tick is played before the event is dispatched, otherwise after
     * it.
     */
    public static boolean PLAY_TICK_BEFORE = Boolean.valueOf(System.getProperty("bje.tick.before", "true"))
            .booleanValue();

    private TickThread tick;
    /**
     * Set by a press and cleared by a release on a non-desktop source; while set, input events
     * skip the age check.
     */
    private boolean passEvent;

    public FilteredEventQueue() {
        super("[BJE Event Queue]");
        tick = new TickThread(this);
        tick.start();
        passEvent = false;
    }

    public void dispatchEvent(Event e, PComponent modal) {
        long currentTime = PGUIUtilities.getTickCount();
        long when = e.getWhen();
        long eventDelay = currentTime - when;
        if (!(e instanceof InputEvent)) {
            super.dispatchEvent(e, modal);
        } else if ((when == 0 || when == -3877 || eventDelay < EVENTS_DELAY || passEvent) && enableEvent(e)) {
            // Only mouse events from sources other than the current desktop change passEvent.
            if ((e instanceof MouseEvent) && e.getSource() != Env.getShared().getCurrentDesktop()) {
                if (e.getID() == 501) {
                    passEvent = true;
                    if (Boolean.getBoolean("bje.events.debug")) { //$NON-NLS-1$
                        System.out.println("setting passEvent=" + passEvent + " for event: " + e); //$NON-NLS-1$//$NON-NLS-2$
                    }
                } else if (e.getID() == 502) {
                    passEvent = false;
                    if (Boolean.getBoolean("bje.events.debug")) { //$NON-NLS-1$
                        System.out.println("setting passEvent=" + passEvent + " for event: " + e); //$NON-NLS-1$//$NON-NLS-2$
                    }
                }
            }
            Thread th = Thread.currentThread();
            // The thread name carries the event text while the event is dispatched and is put back
            // afterwards.
            String oldName = th.getName();
            th.setName(oldName + " dispatch: " + eventToString(e)); //$NON-NLS-1$
            if (PLAY_TICK_BEFORE) {
                playTick(e);
            }
            super.dispatchEvent(e, modal);
            if (!PLAY_TICK_BEFORE) {
                playTick(e);
            }
            th.setName(oldName);
        } else {
            if (Boolean.getBoolean("bje.events.debug")) { //$NON-NLS-1$
                System.out.println("ignore events with delay " + eventDelay + ": " + e + ", currentTime: " //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                        + currentTime + ", eventTime: " + when); //$NON-NLS-1$
            }
        }
    }

    /**
     * checkTickEvent runs before the cast, so acceptTick only sees mouse events; a stamp of -3877
     * skips acceptTick; with no listener, nothing happens.
     */
    private void playTick(Event e) {
        if (LogoActivator.tickListener != null && checkTickEvent(e)
                && (e.getWhen() == -3877 || LogoActivator.tickListener.acceptTick((MouseEvent) e))) {
            tick.play();
        }
    }

    /**
     * Accepts only mouse events whose source is the current desktop, then picks press or release
     * per PLAY_TICK_ON_RELEASE; a release with modifier bit 0x100 is always refused.
     */
    private boolean checkTickEvent(Event e) {
        if (e.getSource() != Env.getShared().getCurrentDesktop()) {
            return false;
        }
        if (!(e instanceof MouseEvent)) {
            return false;
        }
        MouseEvent me = (MouseEvent) e;
        if ((e.getID() == 502) && (me.getModifiers() & 0x100) == 256) {
            // no tick on release when modifier 0x100 is set
            return false;
        }
        if (PLAY_TICK_ON_RELEASE) {
            return e.getID() == 502;
        }
        return e.getID() == 501;
    }

    /**
     * Until LogoActivator.isFwStarted is set, only mouse events with y below 352 pass, so y=351
     * passes and y=352 is dropped; all other input events are dropped.
     */
    private boolean enableEvent(Event e) {
        if (LogoActivator.isFwStarted) {
            // always enable events if framework is already running
            return true;
        }
        if (e instanceof MouseEvent) {
            // before framework start only mouse events above y=352 pass
            MouseEvent me = (MouseEvent) e;
            return me.getY() < 352;
        } else {
            return false;
        }
    }

    /**
     * Builds text like MOUSE_PRESSED (x,y); the point is converted to screen coordinates only when
     * a desktop exists and the source is an undisposed PComponent.
     */
    public String eventToString(Event e) {
        int id = e.getID();
        if (e instanceof MouseEvent) {
            String typeStr;
            switch (id) {
            case 500: {
                typeStr = "MOUSE_CLICKED"; //$NON-NLS-1$
                break;
            }
            case 506: {
                typeStr = "MOUSE_DRAGGED"; //$NON-NLS-1$
                break;
            }
            case 504: {
                typeStr = "MOUSE_ENTERED"; //$NON-NLS-1$
                break;
            }
            case 505: {
                typeStr = "MOUSE_EXITED"; //$NON-NLS-1$
                break;
            }
            case 503: {
                typeStr = "MOUSE_MOVED"; //$NON-NLS-1$
                break;
            }
            case 501: {
                typeStr = "MOUSE_PRESSED"; //$NON-NLS-1$
                break;
            }
            case 502: {
                typeStr = "MOUSE_RELEASED"; //$NON-NLS-1$
                break;
            }
            default: {
                typeStr = "unknown type"; //$NON-NLS-1$
            }
            }
            MouseEvent me = (MouseEvent) e;
            Point pos = me.getPoint();
            Desktop desktop = Env.getShared().getCurrentDesktop();
            Object source = e.getSource();
            if (desktop != null && (source instanceof PComponent)) {
                if (!((PComponent) source).isDisposed()) {
                    PGUIUtilities.convertPointToScreen(pos, (PComponent) source);
                }
            }
            return typeStr + " (" + pos.x + "," + pos.y + ")"; //$NON-NLS-1$//$NON-NLS-2$
        } else {
            return e.toString();
        }
    }

    /**
     * Daemon worker holding a non-null marker in play, which play() sets and run() clears after
     * each callback.
     */
    private static class TickThread extends Thread {

        private Object tmp;
        private Object play;
        private Object wait;

        private final FilteredEventQueue owner;

        public TickThread(FilteredEventQueue eq) {
            super("TickThread"); //$NON-NLS-1$
            this.owner = eq;
            tmp = new Object();
            play = null;
            wait = new Object();
            setDaemon(true);
        }

        public void play() {
            play = tmp;
            synchronized (wait) {
                wait.notify();
            }
        }

        /**
         * Runs one handleTick per marker it sees and catches any Throwable so the loop continues;
         * it waits on the lock when nothing is pending.
         */
        public void run() {
            while (true) {
                if (play != null) {
                    try {
                        LogoActivator.tickListener.handleTick();
                    } catch (Throwable t) {
                        if (Boolean.getBoolean("bje.events.debug")) { //$NON-NLS-1$
                            System.out.println("Problem when dispatching tick event."); //$NON-NLS-1$
                            t.printStackTrace();
                        }
                    }
                    play = null;
                } else {
                    synchronized (wait) {
                        try {
                            wait.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

    }

}
