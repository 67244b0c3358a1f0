// Stand-in for the maker's timer service (com.zalnoren.util.timer): notifies its listeners on one
// timer thread, once or repeatedly; the priority is not used.
package com.zalnoren.util.timer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimerImpl implements Timer {

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "Timer");
        t.setDaemon(true);
        return t;
    });

    private final Map<List<Object>, ScheduledFuture<?>> notifications = new HashMap<>();

    public synchronized void addNotifyListener(TimerListener listener, int priority, int type, long timeout, int event) {
        List<Object> key = List.of(listener, event);
        ScheduledFuture<?> old = notifications.remove(key);
        if (old != null) {
            old.cancel(false);
        }
        Runnable notify = () -> {
            if (type != 1) {
                synchronized (this) {
                    notifications.remove(key);
                }
            }
            try {
                listener.timer(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        long delay = Math.max(timeout, 1);
        notifications.put(key, type != 1 ? executor.schedule(notify, delay, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(notify, delay, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void removeListener(TimerListener listener, int event) {
        ScheduledFuture<?> future = notifications.remove(List.of(listener, event));
        if (future != null) {
            future.cancel(false);
        }
    }

    void close() {
        executor.shutdownNow();
    }
}
