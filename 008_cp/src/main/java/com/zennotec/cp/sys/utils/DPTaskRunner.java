/*
 * Queues (data point id, value) requests and passes them in arrival order, one at a time, to a
 * callback on a background thread. addDPTask appends to a bounded Vector and starts a worker
 * through the thread pool manager, or through a plain thread if there is none, but only when no
 * worker is running. run handles the head task, removes it and exits once the queue is empty. The
 * isRunning flag, changed under the tasks lock, keeps each runner to a single worker.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Vector;

public class DPTaskRunner implements Runnable {

    public interface DPTaskCallback {

        void handleRequestSync(int dpid, Object value);
    }

    private class DPTask {

        int dpId;
        Object value;

        public DPTask(int dpId, Object value) {
            this.dpId = dpId;
            this.value = value;
        }

        public String toString() {
            return new StringBuffer("DPTask: dpId=").append(dpId).append(", value=")
                    .append(value).toString();
        }
    }

    DPTaskCallback callback;
    Vector tasks;
    /**
     * Most tasks that can wait at once; requests that arrive when the queue is full are dropped
     * silently.
     */
    int maxSize;
    boolean isRunning = false;
    String name;

    public DPTaskRunner(DPTaskCallback callback, String name) {
        this(callback, 5, name);
    }

    public DPTaskRunner(final DPTaskCallback callback, int maxSize, String name) {
        this.callback = callback;
        this.maxSize = maxSize;
        this.name = new StringBuffer("DPTaskRunner-[").append(name).append("]").toString();
        // Initial capacity is capped at 3, e.g. maxSize 5 gives 3 and maxSize 2 gives 2; the
        // Vector grows as needed.
        this.tasks = new Vector(maxSize > 3 ? 3 : maxSize);
    }

    public void addDPTask(int dpid, Object value) {
        synchronized (tasks) {
            if (tasks.size() >= maxSize) {
                return;
            }
            tasks.addElement(new DPTask(dpid, value));
            // A worker is already draining the queue and will reach this task.
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        // The worker is started outside the lock, after isRunning has been claimed.
        ThreadPoolManager tpm = Activator.getThreadPoolManager();
        if (tpm != null) {
            tpm.execute(this, name);
        } else {
            Thread th = new Thread(this, name);
            th.start();
        }
    }

    public void run() {
        while (isRunning) {
            // The head is read but not removed, so the task still counts towards maxSize until the
            // callback returns.
            DPTask task = (DPTask) tasks.elementAt(0);

            try {
                callback.handleRequestSync(task.dpId, task.value);
            } catch (Exception ex) {
                SysLibLog.error("SYS_LIB", 9, new StringBuffer("Failed to execute DPTaskRunner name=").append(name).append(" task=").append(task).toString(), ex);
            }

            // Removing and checking for empty under the addDPTask lock means a task added now
            // either finds isRunning still true or starts a fresh worker.
            synchronized (tasks) {
                if (tasks.size() > 0) {
                    tasks.remove(0);
                }
                if (tasks.size() == 0) {
                    isRunning = false;
                    return;
                }
            }
        }
    }

    /**
     * Stops the worker after its current task and drops pending tasks; the callback is cleared
     * afterwards.
     */
    public void release() {
        isRunning = false;
        synchronized (tasks) {
            tasks.removeAllElements();
        }
        callback = null;
    }
}
