/*
 * Keeps the values logged for one graph as time-stamped entries in two lists: one capped at
 * MAX_VALUES for the export, one capped at the window size and trimmed by age for display.
 * addValue adds to both lists, appends the entry to the all-values DB, rewrites the display DB and
 * then has the owning channel push fresh data to its listeners. The channel's timer drives
 * dropDisplayValues. Nothing is written to disk until setLoggerDBs sets the files, since each
 * write skips a null file.
 */
package com.zennotec.cp.impl.app.datalogger.data;

import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.app.datalogger.data.SubChannelData;
import com.zennotec.cp.impl.app.datalogger.Activator;
import com.zennotec.cp.impl.app.datalogger.ConfigurationHandler;
import com.zennotec.cp.impl.app.datalogger.DataLoggerAppService;
import com.zennotec.cp.impl.app.datalogger.Logger;
import com.zennotec.cp.impl.app.datalogger.LoggerExporter;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * One graph of a data logger channel: the values logged on its data point, each with its time
 * stamp. All values (at most MAX_VALUES) are kept for the export, the values of the time window
 * for the graph; both are stored in the sub channel's data logger DBs.
 */
public class LogSubChannelImpl implements LogSubChannel
{
    /**
     * Max number of values kept for the export; every MAX_VALUES values an auto export runs.
     */
    public static final int MAX_VALUES = 5000;

    private DataLoggerAppService service;
    private LogChannelImpl channel;
    private int id;
    private String graphColor;
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;
    private byte decimalPlaces;
    private boolean autoScaling = true;
    /**
     * Used as the range in getData only while autoScaling is false.
     */
    private double userDefinedMinValue;
    private double userDefinedMaxValue;
    /**
     * Maximum number of display entries; the channel sets it, and setWindowSize and addValue drop
     * the oldest entries beyond it.
     */
    private int windowSize = LogChannel.DEFAULT_WINDOW_SIZE_IN_SECONDS;
    /**
     * Values added since the last auto export or reset; reaching MAX_VALUES triggers an export and
     * restarts at 0, so the 5000th and 10000th value after a reset each trigger one.
     */
    private int count;

    /**
     * Both stay null until setLoggerDBs, so values logged before that live only in memory.
     */
    private File allValuesDB;
    private File displayValuesDB;

    /**
     * Entries are double[] { time stamp in ms, value }, oldest first.
     */
    private Vector allValues = new Vector();
    private Vector displayValues = new Vector();

    public LogSubChannelImpl(DataLoggerAppService service, LogChannelImpl channel, int id)
    {
        this.service = service;
        this.channel = channel;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        ConfigNode config = service.getConfig();
        // Ids are 0-based but config names 1-based: channel 0, sub channel 1 reads CHANNEL1 and
        // GRAPH_NAME2 and falls back to "<Graph2>".
        ConfigNode cfNode = config == null ? null : config.getChild("CHANNEL" + (channel.getId() + 1));
        Object name = cfNode == null ? null : cfNode.getProperty("GRAPH_NAME" + (id + 1));
        return name instanceof String ? (String)name : "<Graph" + (id + 1) + ">";
    }

    public String getGraphColor()
    {
        return graphColor;
    }

    public void setGraphColor(String graphColor)
    {
        this.graphColor = graphColor;
    }

    public void setMin(double min)
    {
        this.min = min;
    }

    public void setMax(double max)
    {
        this.max = max;
    }

    public void setDecimalPlaces(byte decimalPlaces)
    {
        this.decimalPlaces = decimalPlaces;
    }

    public byte getDecimalPlaces()
    {
        return decimalPlaces;
    }

    public void setAutoScaling(boolean autoScaling)
    {
        this.autoScaling = autoScaling;
    }

    public void setUserDefinedMinValue(double userDefinedMinValue)
    {
        this.userDefinedMinValue = userDefinedMinValue;
    }

    public void setUserDefinedMaxValue(double userDefinedMaxValue)
    {
        this.userDefinedMaxValue = userDefinedMaxValue;
    }

    synchronized void setWindowSize(int windowSize)
    {
        this.windowSize = windowSize;

        // Drops from the front, so the newest windowSize entries remain, e.g. 80 entries and size
        // 60 keep the last 60.
        while (displayValues.size() > windowSize)
        {
            displayValues.removeElementAt(0);
        }
    }

    /**
     * Sets the DBs and loads the values stored in them before the values logged since.
     */
    public synchronized void setLoggerDBs(File allValuesDB, File displayValuesDB)
    {
        this.allValuesDB = allValuesDB;
        this.displayValuesDB = displayValuesDB;

        // Inserting at 0 keeps the order oldest first: stored entries come before any logged in
        // memory before the DBs were set.
        allValues.addAll(0, read(allValuesDB));
        displayValues.addAll(0, read(displayValuesDB));

        while (allValues.size() > MAX_VALUES)
        {
            allValues.removeElementAt(0);
        }
        // Reapplies the current size to trim the merged display list; the display DB is not
        // rewritten here.
        setWindowSize(windowSize);
    }

    /**
     * Adds a logged value, stores it and updates the channel's listeners.
     * 
     * @param value The value.
     */
    public void addValue(double value)
    {
        // The time stamp is taken before the lock, so it is the call time even if another thread
        // holds the lock; the same array goes into both lists.
        double[] entry = new double[] { System.currentTimeMillis(), value };
        boolean export = false;

        synchronized (this)
        {
            allValues.addElement(entry);

            if (allValues.size() > MAX_VALUES)
            {
                // The list is at most one over the cap after adding one entry, so a single removal
                // keeps it at MAX_VALUES.
                allValues.removeElementAt(0);
            }

            displayValues.addElement(entry);

            if (displayValues.size() > windowSize)
            {
                displayValues.removeElementAt(0);
            }

            // The all-values DB only grows by one line, while the display DB is rewritten whole
            // because entries leave it at the front.
            append(allValuesDB, entry);
            write(displayValuesDB, displayValues);

            if (++count == MAX_VALUES)
            {
                count = 0;
                export = true;
            }
        }

        // The export starts after the lock is released and is handed to Activator.asyncExec, only
        // when auto export is configured; the count restarts either way.
        if (export && ConfigurationHandler.isAutoexport())
        {
            final int channelId = channel.getId();

            Activator.asyncExec(new Runnable(){public void run()
            {
                LoggerExporter.exportChannel(channelId, true);
            }},"Data Logger Exporter " + channelId);
        }

        // Called with this lock released, because the channel collects data from every sub
        // channel, locking each, and then calls its listeners.
        channel.updateSubChannels(false);
    }

    /**
     * Drops the displayed values older than the given time.
     */
    synchronized void dropDisplayValues(long olderThan)
    {
        int size = displayValues.size();

        // Entries are oldest first, so dropping stops at the first one inside the window; e.g. now
        // 100000 ms and a 60 s window give olderThan 40000, dropping an entry at 30000 and keeping
        // one at 45000.
        while (!displayValues.isEmpty() && ((double[])displayValues.firstElement())[0] < olderThan)
        {
            displayValues.removeElementAt(0);
        }

        // Skips the file rewrite on timer ticks that dropped nothing.
        if (size != displayValues.size())
        {
            write(displayValuesDB, displayValues);
        }
    }

    /**
     * Gets the displayed values with their range: that of the values when auto scaling, else the
     * user defined one.
     */
    public synchronized SubChannelData getData()
    {
        if (displayValues.isEmpty())
        {
            // With no display values only the channel and sub channel ids are passed.
            return new SubChannelData(channel.getId(), id);
        }

        double[] values = new double[displayValues.size()];
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;

        for (int i = 0; i < values.length; i++)
        {
            values[i] = ((double[])displayValues.elementAt(i))[1];
            minValue = Math.min(minValue, values[i]);
            maxValue = Math.max(maxValue, values[i]);
        }

        // Without auto scaling the computed range is replaced, e.g. values 2, 5, 3 give 2 and 5,
        // but user defined 0 and 10 are returned instead.
        if (!autoScaling)
        {
            minValue = userDefinedMinValue;
            maxValue = userDefinedMaxValue;
        }

        return new SubChannelData(channel.getId(), id, values, minValue, maxValue);
    }

    /**
     * Gets all kept values for the export.
     * 
     * @return The entries { time stamp in ms, value }, oldest first.
     */
    public synchronized double[][] getExportValues()
    {
        double[][] result = new double[allValues.size()][];
        // The rows are the entry arrays themselves, not copies, since copyInto copies references.
        allValues.copyInto(result);
        return result;
    }

    /**
     * Drops the values in memory, the DBs stay.
     */
    public synchronized void clear()
    {
        allValues.clear();
        displayValues.clear();
    }

    /**
     * Drops all values and deletes them from the DBs.
     */
    public synchronized void reset()
    {
        clear();
        // Restarting the count makes the next auto export come MAX_VALUES values after the reset.
        count = 0;

        if (allValuesDB != null)
        {
            allValuesDB.delete();
        }

        if (displayValuesDB != null)
        {
            displayValuesDB.delete();
        }
    }

    private static Vector read(File db)
    {
        Vector result = new Vector();

        if (db == null || !db.exists())
        {
            return result;
        }

        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(db));

            try
            {
                String line;

                while ((line = reader.readLine()) != null)
                {
                    int index = line.indexOf(';');

                    // Lines need a ';' after at least one character, others are skipped; e.g.
                    // "123456;21.5" gives time 123456 and value 21.5.
                    if (index > 0)
                    {
                        result.addElement(new double[] { Long.parseLong(line.substring(0, index)),
                                Double.parseDouble(line.substring(index + 1)) });
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (Exception e)
        {
            // A parse or read error ends the reading, but the entries read before it are still
            // returned.
            Logger.error("Cannot read data logger DB " + db, e);
        }

        return result;
    }

    private static void append(File db, double[] entry)
    {
        if (db == null)
        {
            return;
        }

        try
        {
            // Opened in append mode, one line per call, in the format read() parses.
            Writer writer = new FileWriter(db, true);

            try
            {
                writer.write((long)entry[0] + ";" + entry[1] + "\n");
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            Logger.error("Cannot write data logger DB " + db, e);
        }
    }

    private static void write(File db, Vector entries)
    {
        if (db == null)
        {
            return;
        }

        try
        {
            // Opened without append, so the file is truncated and then holds exactly the given
            // entries.
            Writer writer = new FileWriter(db);

            try
            {
                for (int i = 0; i < entries.size(); i++)
                {
                    double[] entry = (double[])entries.elementAt(i);
                    writer.write((long)entry[0] + ";" + entry[1] + "\n");
                }
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            Logger.error("Cannot write data logger DB " + db, e);
        }
    }
}
