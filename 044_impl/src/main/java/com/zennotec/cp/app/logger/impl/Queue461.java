/*
 * Keeps a logger channel's values in two fixed-length doubly linked lists of Inner nodes: a
 * 461-node display list and, when store5000 is set, a 5000-node export list. Each list reuses its
 * tail node as the new head, so neither list grows. addValue widens min and max, writes each value
 * with a time stamp into the export list under synch5000, and keeps only the newest value in
 * lastValue under synch. Each timer tick copies lastValue into the display list, recomputes the
 * range from the visible nodes, scales them into buff and passes buff to the view. setTimer with a
 * non-null timer must come first, because it builds the lists that addValue and timer walk.
 */
package com.zennotec.cp.app.logger.impl;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Queue of logged values for one data logger channel.
 * <p/>
 * The 461 queue holds the values shown in the view, one per timer tick.
 * When enabled, every added value is also kept with its time stamp in the 5000 queue for export.
 */
public class Queue461 implements TimerListener {
    private static final boolean DEBUG_GRAPHIC = Boolean.getBoolean("cp.logger.debug");
    /**
     * This formatter is shared by every instance; round resets its fraction settings just before
     * each format call.
     */
    private static DecimalFormat format = new DecimalFormat(
            "#.#############################################################################################");
    /**
     * Marks a node that holds no value yet: calculateIn211Basis maps it to -1, and the range scan
     * in timer skips it.
     */
    private static float INIT_VALUE = Float.MIN_VALUE;
    private static int MAX_INNERS = 461;                  // max number of visible showed elements
    private static int MAX_VALUES = 5000;                 // max number of all elements for export
    /**
     * clear resets min and max to these values; setMin and setMax overwrite them.
     */
    private float DEF_MAX = Float.MAX_VALUE;    // default min and max value
    private float DEF_MIN = Float.MIN_VALUE;
    private boolean isValueAdded = false;
    private Timer timer;
    private float lastValue = INIT_VALUE; // last value that was added, copied into the display queue on each tick
    private boolean overriden = false;
    private Inner first;        // queue for displaying
    private Inner last;
    private Object synch = new Object();
    private Inner first5000;   // queue for exporting
    private Inner last5000;
    /**
     * Counts additions since the last reset; reaching MAX_VALUES triggers autoexport and sets it
     * back to 0.
     */
    private int count5000 = 0;
    private Object synch5000 = new Object();
    private float max = DEF_MAX;     // current min and max
    private float min = DEF_MIN;
    private byte decimalPlaces = 0;
    /**
     * One scaled entry per display node, newest first, with -1 for an empty node.
     */
    private short[] buff = new short[MAX_INNERS];
    private LoggerFullScreenView app;
    private LoggerWrapper wrapper;
    private boolean store5000 = false;   // should we store all values for future export or not
    private int id;
    private boolean created = false;
    /**
     * Sets both the tick period in setTimer and how many nodes each tick shifts in timer.
     */
    private long timeWindowInSeconds = MAX_INNERS;

    Queue461(LoggerWrapper wrapper, boolean store5000, int id) {
        this.id = id;
        this.wrapper = wrapper;
        this.store5000 = store5000;
        this.isValueAdded = false;
    }

    void dispose() {
        if (timer != null) {
            timer.removeListener(this, 0);
            timer.removeListener(this, 1);
        }
        destroy();
    }

    void setMin(float min) {
        DEF_MIN = min;
        this.min = min;
    }

    void setMax(float max) {
        DEF_MAX = max;
        this.max = max;
    }

    void setDecimalPlaces(byte decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    String getMin() {
        return round(min);
    }

    String getMax() {
        return round(max);
    }

    /**
     * With decimalPlaces 2, 3.14159 formats as "3.14"; the '.' is at index 1, plus 3 gives 4, the
     * full length, so "3.14" is returned. With 0 places no separator is shown and the whole string
     * is returned. The same happens if the locale's separator is not '.'.
     */
    private String round(float value) {
        format.setDecimalSeparatorAlwaysShown(decimalPlaces > 0);
        format.setMinimumFractionDigits(decimalPlaces);
        format.setMaximumFractionDigits(decimalPlaces);
        String formattedString = format.format(value);
        int index = formattedString.indexOf('.');
        if (index != -1 && decimalPlaces > 0) {
            index += decimalPlaces + 1;
            if (index > formattedString.length()) {
                index = formattedString.length();
            }
        }
        return formattedString.substring(0, index != -1 ? index : formattedString.length());
    }

    /**
     * Sets the timer that drives the display queue
     *
     * @param t                   - timer, or null to stop
     * @param timeWindowInSeconds - time span shown in the view
     */
    void setTimer(Timer t, long timeWindowInSeconds) {
        this.timeWindowInSeconds = timeWindowInSeconds;
        // Unregisters listener ids 0 and 1 from any previous timer, ignoring failures, before the
        // new timer is handled.
        if (this.timer != null) {
            try {
                timer.removeListener(this, 0);
                timer.removeListener(this, 1);
            } catch (Exception ex) {
            }
        }
        if (t != null) {
            // The created flag makes the node lists get built only once; later calls just register
            // the listener again.
            if (!created) {
                synchronized (this.synch) {
                    create461Inners();
                }
                synchronized (this.synch5000) {
                    if (store5000) {
                        create5000Inners();
                    }
                }
                created = true;
            }
            timer = t;
            // Removing before adding keeps a repeated setTimer call on the same timer from
            // registering this listener twice.
            timer.removeListener(this, 0);
            timer.removeListener(this, 1);
            // Windows under 461 seconds tick every second and timer shifts several nodes per tick.
            // Longer windows spread 461 nodes over the window: 922 s gives 1000*922/461 = 2000 ms
            // per tick.
            if (timeWindowInSeconds < 461) {
                timer.addNotifyListener(this, 5, 1, 1000L, 0);
            } else {
                long frequency = (1000 * timeWindowInSeconds) / MAX_INNERS;
                timer.addNotifyListener(this, 5, 1, frequency, 0);
            }
        } else {
            timer = null;
        }
    }

    void setApplication(LoggerFullScreenView app) {
        this.app = app;
        if (app != null) {
            // Shows an empty buffer with "_" in place of the range, then calls timer(1) so the
            // view is drawn at once.
            app.setArray(buff, "_", "_", true, this.id);
            timer(1);
        }
    }

    void removeApplication() {
        app = null;
    }

    void addValue(final float value) {
        // The first value after construction or clear sets both min and max, whatever their
        // defaults are.
        if ((!this.isValueAdded || value > max)) {
            max = value;
        }
        if (!this.isValueAdded || value < min) {
            min = value;
        }
        isValueAdded = true;
        if (store5000) {
            synchronized (this.synch5000) {
                // The tail node, which is the oldest, gets the new value and time stamp and then
                // becomes the head. first5000 is therefore always the newest value, and once 5000
                // values are stored the oldest is overwritten.
                this.last5000.val = value;
                this.last5000.timeStamp = new Date();
                if (DEBUG_GRAPHIC) System.out.println("Queue[" + id + "].add(" + value + ") on " + this.last5000.timeStamp);
                Inner swap = this.first5000;
                this.first5000 = this.last5000;
                this.last5000 = this.last5000.prev;
                this.last5000.next = null;
                this.first5000.prev = null;
                swap.prev = this.first5000;
                this.first5000.next = swap;
                count5000++;
                // Fires once every 5000 additions; the counter is reset even when autoexport is
                // off.
                if (count5000 == MAX_VALUES) {
                    if (wrapper.isAutoexportEnabled()) {
                        ThreadPoolManager tpm = wrapper.getThreadPoolManager();
                        Runnable thread = new Runnable() {
                            public void run() {
                                // The export runs on another thread and copies the list under
                                // synch5000, so addValue cannot rotate it during the copy.
                                wrapper.export(id, getExportValues(), true);
                            }
                        };
                        if (tpm != null) {
                            tpm.execute(thread, "Data Logger Exporter " + this.id);
                        } else {
                            Logger.error("Thread pool manager is not available for autoexport!!!");
                            // fall back to a plain thread
                            new Thread(thread, "Data Logger Exporter " + this.id).start();
                        }
                    }
                    count5000 = 0;
                }
            }
        }

        // Only the latest value between two ticks reaches the display list; the earlier ones go
        // only to the export list.
        synchronized (this.synch) {
            // only the latest value is kept until the next timer tick
            if (DEBUG_GRAPHIC) System.out.println("Logger channel[" + id + "].add " + value + ", min:" + min + ", max:" + max + ", prev=" + lastValue);
            if (overriden) {
                lastValue = value;
            } else {
                lastValue = value;
            }
        }
    }

    /**
     * Copies under synch5000 into a new Vector of new pairs, so later rotation in addValue does
     * not alter the result.
     */
    public Vector getExportValues() {
        Vector vector;
        synchronized (this.synch5000) {
            vector = get5000Array();
        }
        return vector;
    }

    private Vector get5000Array() {
        Vector res = new Vector();
        Inner temp = this.first5000;
        // Walks from the newest node and stops at the first node without a time stamp, which was
        // never filled or was cleared. Inserting at index 0 gives oldest-first order: after 10, 20
        // and 30 the walk sees 30, 20, 10 and returns [10, 20, 30].
        for (int i = 0; i < MAX_VALUES && temp != null && temp.timeStamp != null; i++) {
            res.add(0, new DateValuePair(temp.val, temp.timeStamp));
            temp = temp.next;
        }
        return res;
    }

    /**
     * List node used by both lists; timeStamp is set only in the export list.
     */
    class Inner {
        Inner prev = null;
        Inner next = null;
        Date timeStamp; // date of adding in array
        float val = INIT_VALUE;
    }

    /**
     * dispose calls this after detaching from the timer.
     */
    public void destroy() {
        first = null;
        last = null;
        first5000 = null;
        last5000 = null;
    }

    /**
     * Resets the range to DEF_MIN and DEF_MAX, marks every node empty, fills buff with -1 and
     * pushes the blank view. The loops count a fixed MAX_INNERS or MAX_VALUES nodes because each
     * list is built at exactly that length.
     */
    public void clear() {
        max = DEF_MAX;
        min = DEF_MIN;
        lastValue = INIT_VALUE;
        isValueAdded = false;
        synchronized (this.synch) {
            Inner temp = first;
            if (temp != null) {
                for (int i = 0; i < MAX_INNERS; i++) {
                    temp.val = INIT_VALUE;
                    temp = temp.next;
                }
            }
        }
        // The export list exists only when store5000 was set and a timer was given.
        if (first5000 != null) {
            synchronized (this.synch5000) {
                Inner temp = first5000;
                if (temp != null) {
                    for (int i = 0; i < MAX_VALUES; i++) {
                        temp.val = INIT_VALUE;
                        temp.timeStamp = null;
                        temp = temp.next;
                    }
                }
                count5000 = 0;
            }
        }
        for (int i = 0; i < buff.length; i++) {
            buff[i] = -1;
        }
        if (app != null) {
            app.setArray(buff, round(min), round(max), true, this.id);
        }
    }

    // on each tick shifts the last value into the display queue and refreshes the view
    public void timer(int arg) {
        // The thread is renamed for the duration of the tick and given back its old name at the
        // end.
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        th.setName(oldName + " DataLogger tick");
        if (arg == 0) {
            if (Boolean.getBoolean("bje.cp.datalogger.random")) {
            }
        }
        synchronized (this.synch) {
            // Shifts per tick: a 60 s window gives 461/60 = 7 nodes per one-second tick, each
            // holding the same lastValue. Windows of 461 s or more give 0, which is raised to 1.
            int cycles = (int) (MAX_INNERS / timeWindowInSeconds);
            cycles = (cycles == 0) ? 1 : cycles;
            overriden = false;
            for (int i = 0; i < cycles; i++) {
                // The tail takes the newest value and is moved to the head, so first is always the
                // newest node.
                last.val = lastValue;
                Inner swap = this.first;
                this.first = this.last;
                this.last = this.last.prev;
                this.last.next = null;
                this.first.prev = null;
                swap.prev = this.first;
                this.first.next = swap;
            }

            // When a view is attached, min and max are recomputed from the visible nodes only,
            // replacing the running range from addValue. If every node is empty the old range is
            // kept.
            if (app != null) {
                Inner temp = first;
                float tmin = Float.MAX_VALUE;
                float tmax = -Float.MAX_VALUE;
                try {
                    for (int i = 0; i < MAX_INNERS; i++) {
                        if (temp.val != INIT_VALUE) {
                            if (tmin > temp.val) {
                                tmin = temp.val;
                            }
                            if (tmax < temp.val) {
                                tmax = temp.val;
                            }
                        }
                        temp = temp.next;
                    }
                    if (tmin != Float.MAX_VALUE) {
                        min = tmin;
                    }
                    if (tmax != -Float.MAX_VALUE) {
                        max = tmax;
                    }
                    temp = first;
                    if (DEBUG_GRAPHIC) System.out.println("channel[" + id + "] last value: " + lastValue + " currentRange[" + min + " .. " + max + "]");
                    // buff is filled from the head, so buff[0] is the newest value.
                    for (int i = 0; i < MAX_INNERS; i++) {
                        buff[i] = calculateIn211Basis(temp.val);
                        if (DEBUG_GRAPHIC && i < 5) System.out.print("[" + i + "]=" + temp.val + "->" + buff[i] + "   ");
                        temp = temp.next;
                    }
                    if (DEBUG_GRAPHIC) System.out.println("---");
                    app.setArray(buff, round(min), round(max), timeWindowInSeconds < MAX_INNERS, this.id);
                } catch (Exception ex) {
                    Logger.error("Error", ex);
                }
            }
        }
        th.setName(oldName);
    }

    /**
     * Maps v linearly from min..max onto 0..197: with min 10, max 20 and v 15, (7.5-5)/(10-5) =
     * 0.5, and 0.5*197 = 98.5 truncates to 98. Halving each term leaves the ratio unchanged but
     * keeps max-min finite for extreme floats. Equal min and max give 98, and an empty node gives
     * -1.
     */
    private short calculateIn211Basis(float v) {
        float tempMin = min / 2;
        float tempMax = max / 2;
        if (v == INIT_VALUE) {
            return -1;
        }
        if (min == max) {
            return 98;
        }
        return (short) (((float) (((v / 2) - tempMin) / (tempMax - tempMin))) * 197F);
    }

    /**
     * Links 461 new nodes both ways; first is node 0 and last is the final node.
     */
    private void create461Inners() {
        Inner temp = null;
        for (int i = 0; i < MAX_INNERS; i++) {
            if (i == 0) {
                first = new Inner();
                temp = first;
            } else {
                last = new Inner();
                temp.next = last;
                last.prev = temp;
                temp = last;
            }
        }
    }

    /**
     * Same as create461Inners, but builds 5000 nodes for first5000 and last5000.
     */
    private void create5000Inners() {
        Inner temp = null;
        for (int i = 0; i < MAX_VALUES; i++) {
            if (i == 0) {
                first5000 = new Inner();
                temp = first5000;
            } else {
                last5000 = new Inner();
                temp.next = last5000;
                last5000.prev = temp;
                temp = last5000;
            }
        }
    }
}
