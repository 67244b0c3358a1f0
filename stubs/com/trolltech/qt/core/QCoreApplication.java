// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QCoreApplication (draws nothing): one GUI thread runs the event loop, posted runnables and timers.
package com.trolltech.qt.core;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public class QCoreApplication extends QObject {
    private static final Object LOCK = new Object();
    private static final PriorityQueue<Task> QUEUE = new PriorityQueue<Task>();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static volatile QCoreApplication instance;
    private static volatile Thread guiThread;
    private static Thread loopThread;
    private static boolean quitRequested;
    private static int exitCode;

    static final class Task implements Comparable<Task> {
        final long due;
        final long seq = SEQUENCE.incrementAndGet();
        final Runnable runnable;
        volatile boolean cancelled;

        Task(long due, Runnable runnable) {
            this.due = due;
            this.runnable = runnable;
        }

        public int compareTo(Task o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }

    /**
     * Constructing leaves instance() null until setInstance is called; in Qt, constructing the
     * application makes it the instance.
     */
    protected QCoreApplication() {
        guiThread = Thread.currentThread();
    }

    protected static void setInstance(QCoreApplication app) {
        instance = app;
    }

    public static QCoreApplication instance() {
        return instance;
    }

    public Thread thread() {
        Thread t = guiThread;
        return t != null ? t : super.thread();
    }

    static Task post(Runnable runnable, long delayMillis) {
        Task task = new Task(System.nanoTime() / 1000000 + Math.max(0, delayMillis), runnable);
        synchronized (LOCK) {
            QUEUE.add(task);
            LOCK.notifyAll();
        }
        return task;
    }

    public static void invokeLater(Runnable runnable) {
        post(runnable, 0);
    }

    public static void invokeLater(int delayMillis, Runnable runnable) {
        post(runnable, delayMillis);
    }

    public static void invokeAndWait(Runnable runnable) {
        boolean direct;
        synchronized (LOCK) {
            direct = loopThread == null || loopThread == Thread.currentThread();
        }
        if (direct) {
            runnable.run();
            return;
        }
        FutureTask<Object> future = new FutureTask<Object>(runnable, null);
        post(future, 0);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public static boolean sendEvent(QObject receiver, QEvent event) {
        // Only the receiver's own event filters and event() run here; Qt's notify also runs event
        // filters installed on the application object.
        return receiver.deliver(event);
    }

    public static int exec() {
        synchronized (LOCK) {
            // A second concurrent exec throws here, while Qt prints a warning and returns -1. Any
            // thread may call exec here, and it then becomes the GUI thread, even with no
            // application instance; Qt returns -1 with a warning when exec is called outside the
            // main thread or without an instance.
            if (loopThread != null) {
                throw new IllegalStateException("The event loop already runs in " + loopThread.getName());
            }
            loopThread = Thread.currentThread();
            guiThread = loopThread;
            quitRequested = false;
            LOCK.notifyAll();
        }
        try {
            while (true) {
                Task task;
                synchronized (LOCK) {
                    while (true) {
                        if (quitRequested) {
                            return exitCode;
                        }
                        Task head = QUEUE.peek();
                        long wait = head == null ? 0 : head.due - System.nanoTime() / 1000000;
                        if (head != null && wait <= 0) {
                            task = QUEUE.poll();
                            break;
                        }
                        try {
                            LOCK.wait(Math.max(0, wait));
                        } catch (InterruptedException e) {
                            return exitCode;
                        }
                    }
                }
                if (!task.cancelled) {
                    try {
                        task.runnable.run();
                    } catch (Throwable t) {
                        System.err.println("[Qt] Exception in the event loop: " + t);
                        t.printStackTrace();
                        QMessageHandler.dispatchWarning("Exception in the event loop: " + t);
                    }
                }
            }
        } finally {
            synchronized (LOCK) {
                loopThread = null;
                LOCK.notifyAll();
            }
        }
    }

    public static void exit(int code) {
        synchronized (LOCK) {
            exitCode = code;
            quitRequested = true;
            LOCK.notifyAll();
        }
    }

    public static void exit() {
        exit(0);
    }

    public static void quit() {
        exit(0);
    }

    protected static boolean awaitLoop(long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() / 1000000 + timeoutMillis;
        synchronized (LOCK) {
            while (loopThread == null) {
                long wait = end - System.nanoTime() / 1000000;
                if (wait <= 0) {
                    return false;
                }
                LOCK.wait(wait);
            }
            return true;
        }
    }
}
