/*
 * Shows a dialog through the DialogManager singleton, which must be a DialogManager50Dialogs, and
 * can hold back the thread that asked for it. Instances come only from getShowEvent, which copies
 * the dialog info and the two flags. In blocking mode, safeRun passes the event itself to
 * showDialogEDT. The requesting thread parks in blockCurrentThread until unblockCurrentThread is
 * called on that same event. If unblock runs first, isBlocking is already false and
 * blockCurrentThread returns at once, so either order of the two calls works.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Shows a dialog when run; the requesting thread can optionally
 * block until it is unblocked.
 */
class DialogShowEvent
    extends QTRunnable {
    /**
     * Private monitor shared by blockCurrentThread and unblockCurrentThread. It is used instead of
     * the event itself so that outside code cannot lock or notify it.
     */
    private Object               threadLock = new Object();
    private DialogInfo           info;
    private boolean              isBlocking;
    private boolean              addToHistory;

    private DialogShowEvent() {
        // nothing to do
    }

    public static DialogShowEvent getShowEvent(
            DialogInfo info,
            boolean    isBlocking,
            boolean    addToHistory) {
        DialogShowEvent event = new DialogShowEvent();
        event.info = info;
        event.isBlocking = isBlocking;
        event.addToHistory = addToHistory;
        return event;
    }

    @Override
    public void safeRun() {
        Thread th      = Thread.currentThread();
        String oldName = th.getName();
        // The thread's name carries the dialog info for the duration of the show call and is
        // restored afterwards. The restore is skipped if showDialogEDT throws.
        th.setName(oldName + " DialogShowEvent " + info);
        // A blocking show always passes true for the history flag and hands over this event so it
        // can be unblocked later. A non-blocking show passes no event and uses addToHistory.
        if(isBlocking) {
            ((DialogManager50Dialogs) DialogManager.getInstance()).showDialogEDT(this.info, this, true);
        } else {
            ((DialogManager50Dialogs) DialogManager.getInstance()).showDialogEDT(this.info, null, this.addToHistory);
        }
        th.setName(oldName);
    }

    public void initCycle() {
    }

    public void recycle() {
        // Only the info is dropped; the flags and the lock remain as they were.
        this.info = null;
    }

    public boolean disableRecycle() {
        return false;
    }

    /**
     * Waits only while isBlocking is set, and checks it under the lock. An interrupt is logged and
     * the method returns without being unblocked.
     */
    public void blockCurrentThread() {
        try {
            synchronized(this.threadLock) {
                if(this.isBlocking) {
                    this.threadLock.wait();
                }
            }
        } catch(InterruptedException ex) {
            Logger.error("The current thread is not blocked", ex);
        }
    }

    public void unblockCurrentThread() {
        synchronized(this.threadLock) {
            // Clearing the flag under the lock is what lets a later blockCurrentThread call skip
            // the wait entirely.
            this.isBlocking = false;
            this.threadLock.notifyAll();
        }
    }
}
