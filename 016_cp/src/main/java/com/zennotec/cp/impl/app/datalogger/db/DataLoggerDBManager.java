package com.zennotec.cp.impl.app.datalogger.db;

import java.io.File;

/**
 * Hands out the data logger DB files of the sub channels: one with every logged value (for the
 * export) and one with the values of the time window (for the graph). They lie in
 * &lt;mbs.storage.root&gt;/datalogger.
 */
public class DataLoggerDBManager
{
    private File dbFolder;

    public DataLoggerDBManager()
    {
        // Falls back to the relative folder "storage" when the property is unset, resolved against
        // the working directory.
        dbFolder = new File(System.getProperty("mbs.storage.root", "storage"), "datalogger");
        dbFolder.mkdirs();
    }

    /**
     * Gets the DB of all logged values of a sub channel.
     * 
     * @param channel The channel number, starting at 1.
     * @param subChannel The sub channel number, starting at 1.
     * 
     * @return The DB file.
     */
    public File getAllValuesDataLoggerDB(int channel, int subChannel)
    {
        // E.g. channel 2, sub channel 1 gives "CHANNEL2_GRAPH1_all.db".
        return new File(dbFolder, "CHANNEL" + channel + "_GRAPH" + subChannel + "_all.db");
    }

    /**
     * Gets the DB of the displayed values of a sub channel.
     * 
     * @param channel The channel number, starting at 1.
     * @param subChannel The sub channel number, starting at 1.
     * 
     * @return The DB file.
     */
    public File getDisplayValuesDataLoggerDB(int channel, int subChannel)
    {
        return new File(dbFolder, "CHANNEL" + channel + "_GRAPH" + subChannel + "_display.db");
    }
}
