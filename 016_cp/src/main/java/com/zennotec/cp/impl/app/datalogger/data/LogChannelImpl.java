package com.zennotec.cp.impl.app.datalogger.data;

import com.zennotec.cp.app.datalogger.data.ChannelListener;
import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.app.datalogger.data.SubChannelData;
import com.zennotec.cp.impl.app.datalogger.DataLoggerAppService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * A data logger channel: its sub channels (graphs) and the listeners shown their values. A timer
 * ticks once per displayed value and drops the values that left the time window.
 */
public class LogChannelImpl implements LogChannel, TimerListener
{
    private DataLoggerAppService service;
    private int id;
    private LogSubChannelImpl[] subChannels = new LogSubChannelImpl[0];
    private Vector listeners = new Vector();
    private Timer timer;
    /**
     * Both start at the same default, so before setWindowSize the timer ticks once per second of
     * the window.
     */
    private int timeWindowInSeconds = DEFAULT_WINDOW_SIZE_IN_SECONDS;
    private int windowSize = DEFAULT_WINDOW_SIZE_IN_SECONDS;

    public LogChannelImpl(DataLoggerAppService service, int id)
    {
        this.service = service;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        // Config nodes count from 1: channel id 0 reads "CHANNEL1" and defaults to "<Channel1>".
        return getConfigString("CH_NAME", "<Channel" + (id + 1) + ">");
    }

    public String getUnit()
    {
        return getConfigString("CH_UNIT", "?");
    }

    private String getConfigString(String property, String defValue)
    {
        ConfigNode config = service.getConfig();
        ConfigNode cfNode = config == null ? null : config.getChild("CHANNEL" + (id + 1));
        Object value = cfNode == null ? null : cfNode.getProperty(property);
        // A missing config, a missing node and a non-string value all fall back to the default.
        return value instanceof String ? (String)value : defValue;
    }

    public LogSubChannel[] getSubChannels()
    {
        return subChannels;
    }

    public void setSubChannels(LogSubChannelImpl[] subChannels)
    {
        this.subChannels = subChannels;
    }

    public void addChannelListener(ChannelListener listener)
    {
        // Duplicates are ignored so each listener hears an update once.
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public void removeChannelListener(ChannelListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Sets the timer that ticks once per displayed value of the time window.
     * 
     * @param t The timer, or <code>null</code> to stop.
     * @param timeWindowInSeconds The time window shown.
     */
    public synchronized void setTimer(Timer t, int timeWindowInSeconds)
    {
        if (timer != null)
        {
            // The old registration under this id is removed first, so passing the same timer again
            // does not register it twice.
            timer.removeListener(this, id);
        }

        timer = t;
        this.timeWindowInSeconds = timeWindowInSeconds;

        if (timer != null)
        {
            // The period is the window divided by the displayed values, at least 1000 ms. 600 s
            // over 120 values gives 5000 ms; 60 s over 120 gives 500, which is raised to 1000.
            timer.addNotifyListener(this, 1, 1, Math.max(1000L, timeWindowInSeconds * 1000L / windowSize), id);
        }
    }

    /**
     * Sets the number of displayed values.
     */
    public void setWindowSize(int size)
    {
        // At least 1, which also keeps the period division in setTimer from dividing by zero.
        windowSize = Math.max(1, size);

        for (int i = 0; i < subChannels.length; i++)
        {
            subChannels[i].setWindowSize(windowSize);
        }

        // This re-registers the current timer so its period follows the new size. A stopped timer
        // (null) stays stopped.
        setTimer(timer, timeWindowInSeconds);
    }

    public void timer(int event)
    {
        updateSubChannels(true);
    }

    /**
     * Hands the sub channels' displayed values to the listeners.
     * 
     * @param tick <code>true</code> on a timer tick: values that left the time window are dropped
     *            first.
     */
    public void updateSubChannels(boolean tick)
    {
        if (tick)
        {
            // With a 300 s window, values older than now minus 300000 ms are dropped.
            long olderThan = System.currentTimeMillis() - timeWindowInSeconds * 1000L;

            for (int i = 0; i < subChannels.length; i++)
            {
                subChannels[i].dropDisplayValues(olderThan);
            }
        }

        SubChannelData[] data = new SubChannelData[subChannels.length];
        // Any real value replaces these starting values. If no sub channel holds values, minValue
        // stays above maxValue and both labels stay empty.
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;

        for (int i = 0; i < data.length; i++)
        {
            data[i] = subChannels[i].getData();

            if (data[i].values.length > 0)
            {
                minValue = Math.min(minValue, data[i].minValue);
                maxValue = Math.max(maxValue, data[i].maxValue);
            }
        }

        String displayMin = "";
        String displayMax = "";

        if (minValue <= maxValue)
        {
            DecimalFormat format = new DecimalFormat();
            format.setGroupingUsed(false);
            // The first sub channel's decimal places format the range for all of them; this is
            // reached only when some sub channel has values.
            format.setMinimumFractionDigits(subChannels[0].getDecimalPlaces());
            format.setMaximumFractionDigits(subChannels[0].getDecimalPlaces());
            displayMin = format.format(minValue);
            displayMax = format.format(maxValue);
        }

        // A snapshot lets listeners add or remove themselves while they are notified.
        Object[] current = listeners.toArray();

        for (int i = 0; i < current.length; i++)
        {
            ((ChannelListener)current[i]).channelValuesChanged(data, displayMin, displayMax);
        }
    }

    /**
     * Stops the timer and drops the values in memory.
     */
    public void clear()
    {
        // The current window is passed back unchanged; only the timer is removed.
        setTimer(null, timeWindowInSeconds);

        for (int i = 0; i < subChannels.length; i++)
        {
            subChannels[i].clear();
        }
    }

    /**
     * Drops all values, also from the DBs, and updates the listeners.
     */
    public void reset()
    {
        reset(true);
    }

    /**
     * Drops all values, also from the DBs.
     * 
     * @param update Whether the listeners are updated.
     */
    public void reset(boolean update)
    {
        for (int i = 0; i < subChannels.length; i++)
        {
            subChannels[i].reset();
        }

        if (update)
        {
            // false: nothing is dropped by age here; the listeners only get the emptied values.
            updateSubChannels(false);
        }
    }
}
