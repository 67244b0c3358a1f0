// Stand-in for com.zalnoren.mbs.services.media.util.AbstractPlayer (maker's media service): base of the player
// plug-ins. It keeps the JSR-135 life cycle (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED) and calls the
// subclass's do... step for each move; it tells the player listeners of each event through sendEvent.
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.util.ref.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.osgi.framework.BundleContext;

public abstract class AbstractPlayer implements Player, LogPlugin {

    /** The context of the bundle offering the plug-in, set by its plug-in service. */
    public BundleContext bc;

    protected int state = UNREALIZED;

    private Log log;
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();

    public void setLog(Log log) {
        this.log = log;
    }

    /** The log of the offering bundle; a log of its own until that is given. */
    protected Log log() {
        if (log == null) {
            log = new Log(bc);
        }
        return log;
    }

    protected abstract void doRealize() throws MediaException;

    /** @return whether the player is prefetched */
    protected abstract boolean doPrefetch() throws MediaException;

    protected abstract void doStart() throws MediaException;

    protected abstract void doStop() throws MediaException;

    protected abstract void doDeallocate();

    protected abstract void doClose();

    protected abstract Control doGetControl(String type);

    protected abstract long doGetDuration();

    protected abstract long doGetMediaTime();

    protected abstract long doSetMediaTime(long now) throws MediaException;

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            doRealize();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED && doPrefetch()) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state != PREFETCHED) {
                return;
            }
            doStart();
            state = STARTED;
        }
        sendEvent(PlayerListener.STARTED, Long.valueOf(doGetMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkClosed();
            if (state != STARTED) {
                return;
            }
            doStop();
            state = PREFETCHED;
        }
        sendEvent(PlayerListener.STOPPED, Long.valueOf(doGetMediaTime()));
    }

    /**
     * A closed player is passed over here without error in this stub, whereas a JSR-135 Player
     * throws IllegalStateException from deallocate once closed.
     */
    public void deallocate() {
        synchronized (this) {
            if (state == STARTED) {
                try {
                    stop();
                } catch (MediaException e) {
                    log().error("stop on deallocate failed", e);
                }
            }
            if (state == PREFETCHED) {
                doDeallocate();
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            doClose();
            state = CLOSED;
        }
        sendEvent(PlayerListener.CLOSED, null);
    }

    public synchronized int getState() {
        return state;
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player unrealized or closed");
        }
        return doGetControl(type);
    }

    /**
     * No state is checked here or in getMediaTime and setMediaTime in this stub, whereas a JSR-135
     * Player throws IllegalStateException from them when closed.
     */
    public long getDuration() {
        return doGetDuration();
    }

    public long getMediaTime() {
        return doGetMediaTime();
    }

    public long setMediaTime(long now) throws MediaException {
        return doSetMediaTime(now);
    }

    /**
     * The count is ignored and a started player not refused in this stub, whereas a JSR-135 Player
     * keeps the count and throws IllegalStateException while started.
     */
    public void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
    }

    public void addPlayerListener(PlayerListener l) {
        if (l != null) {
            listeners.addIfAbsent(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.remove(l);
    }

    /** Tells the player listeners of an event. */
    public void sendEvent(String evt, Object data) {
        for (PlayerListener l : listeners) {
            try {
                l.playerUpdate(this, evt, data);
            } catch (Throwable t) {
                log().error("player listener failed on " + evt, t);
            }
        }
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }
}
