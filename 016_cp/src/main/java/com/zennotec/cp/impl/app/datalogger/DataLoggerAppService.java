/*
 * Runs the CP-LOG application and connects the application framework to the channels held by
 * ConfigurationHandler. Loading the configuration rebuilds all channels. handleRequest routes data
 * point writes: 0 resets all channels, 1 exports all, and any other number becomes a value for one
 * subchannel. The GUI-facing methods look channels up by id in the shared static array. Stop and
 * delete clear the channels, drop them from ConfigurationHandler and close LoggerExporter. The
 * DataLoggerDBManager created in the constructor is what the asynchronous DB load in
 * ConfigurationHandler fetches per subchannel.
 */
package com.zennotec.cp.impl.app.datalogger;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.datalogger.DataLoggerApp;
import com.zennotec.cp.app.datalogger.DataLoggerGUI;
import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.impl.app.datalogger.data.LogChannelImpl;
import com.zennotec.cp.impl.app.datalogger.data.LogSubChannelImpl;
import com.zennotec.cp.impl.app.datalogger.db.DataLoggerDBManager;
import com.zennotec.cp.sys.config.StateNode;

/**
 * Data Logger application class.
 */
public class DataLoggerAppService extends ApplicationService implements DataLoggerApp
{
    /**
     * Set by setGUIHandler; nothing in this class reads it.
     */
    public DataLoggerGUI guiHandler;
    private DataLoggerDBManager dataLoggerDBManager;
    
    public DataLoggerAppService(ApplicationFactory factory)
    {
        super("CP-LOG", -1, factory);
        this.dataLoggerDBManager = new DataLoggerDBManager();
    }

    
    /**
     * 
     * @see com.zennotec.cp.app.appmodel.ApplicationService#configurationInitted()
     */
    protected void configurationInitted()
    {
       super.configurationInitted();
       // Rebuilds every channel from this service's configuration, replacing any previous set.
       ConfigurationHandler.configurationInitted(this);
    }
    /**
     * Gets the data logger DB manager.
     * 
     * @return The data logger DB manager.
     */
    public DataLoggerDBManager getDataLoggerDBManager()
    {
        return dataLoggerDBManager;
    }

    
    /**
     * Stops the application and clears all channels.
     */
    public void stopApp()
    {
        // Each channel is cleared before the array is dropped, since after
        // ConfigurationHandler.clear() the channels can no longer be reached here.
        super.stopApp();

        LogChannel[] logChannels = ConfigurationHandler.getLogChannels();
        if(logChannels!=null)
        {
            for(int i = 0;i<logChannels.length;i++)
            {
                ((LogChannelImpl)logChannels[i]).clear();
            }
        }
        
        ConfigurationHandler.clear();
        LoggerExporter.close();

    }
    
    /**
     * Deletes the application, clearing and resetting all channels.
     */
    public void deleteApp()
    {
        // Same teardown as stopApp, plus reset(false) on each channel.
        super.deleteApp();

        LogChannel[] logChannels = ConfigurationHandler.getLogChannels();
        if(logChannels!=null)
        {
            for(int i = 0;i<logChannels.length;i++)
            {
                ((LogChannelImpl)logChannels[i]).clear();
                ((LogChannelImpl)logChannels[i]).reset(false);
            }
        }

        ConfigurationHandler.clear();
        LoggerExporter.close();
    }

    /**
     * Data point 0 resets, 1 exports, 2 and above carry log values.
     */
    public void handleRequest(int dpNumber, Object objValue)
    {
        if (dpNumber == 0)
        {
            Logger.debug("Reset Logging");
            resetLoggingAllFromDP();
        }
        else if (dpNumber == 1)
        {
            Logger.debug("Save Logs");
            
            LoggerExporter.exportAllChannels();
        }
        else
        {
            double entry = 0.0;

            if (objValue instanceof Number)
            {
                entry = ((Number) objValue).doubleValue();
                
                Logger.debug("Entry Number: " + entry);
            }
            else if (objValue instanceof Boolean)
            {
                // A Boolean logs as 1.0 for true and 0.0 for false.
                entry = (((Boolean) objValue).booleanValue()) ? 1 : 0.0;
                
                Logger.debug("Entry Boolean: " + entry);
            }
            else
            {
                // Other value types are logged as errors and dropped.
                Logger.error("Unsupported dp type for logging: " + objValue.getClass() + " received!");
                return;
            }
            
            addDataEntry(dpNumber, entry);
        }
    }

    /**
     * Maps data points to four slots per channel, e.g. dp 2 gives channel 0, slot 0; dp 7 gives id
     * 5, channel 1, slot 1; dp 13 gives id 11, channel 2, slot 3.
     */
    private void addDataEntry(int dpNo, double value)
    {
        // data points start at 2, each channel has 4 graph slots
        int id = dpNo - 2;
        int channelId = id / 4;
        int subChannelId = id % 4;

        LogChannel[] channels = ConfigurationHandler.getLogChannels();

        // Every channel and subchannel whose id matches gets the value; with no match, for example
        // a slot at or beyond GRAPH_COUNT, nothing is stored.
        for (int i = 0; i < channels.length; i++)
        {
            if (channelId == channels[i].getId())
            {
                LogSubChannel[] subChannels = channels[i].getSubChannels();

                for (int j = 0; j < subChannels.length; j++)
                {
                    if (subChannelId == subChannels[j].getId())
                    {
                        ((LogSubChannelImpl )subChannels[j]).addValue(value);
                    }
                }
            }
        }
    }


    /**
     * Calls the no-argument reset on every channel.
     */
    public void resetLoggingAllFromDP()
    {
        LogChannel[] logChannels = ConfigurationHandler.getLogChannels();
        
        for(int i = 0;i<logChannels.length;i++){
            Logger.debug("Reseting channel: "+logChannels[i].getName());

            ((LogChannelImpl)logChannels[i]).reset();
        }
    }

    public StateNode getState()
    {
        // No state node is provided for this application.
        return null;
    }


    public LogChannel[] getChannels()
    {
        return ConfigurationHandler.getLogChannels();
    }


    /**
     * Refreshes, via updateSubChannels(false), every channel whose id matches; an unknown id does
     * nothing.
     */
    public void updateChannel(int id)
    {
        LogChannel[] channels = ConfigurationHandler.getLogChannels();

        for (int i = 0; i < channels.length; i++)
        {
            if(channels[i].getId()==id){

                if (Logger.isDebugOn())
                {
                    Logger.debug("update channel: " + channels[i].getName());
                }

                ((LogChannelImpl)channels[i]).updateSubChannels(false);
            }
        }
    }



    /**
     * LoggerExporter is called only if some channel has this id, once per matching channel.
     */
    public void exportChannel(int id)
    {
        LogChannel[] channels = ConfigurationHandler.getLogChannels();

        for (int i = 0; i < channels.length; i++)
        {
            if(channels[i].getId()==id){

                if (Logger.isDebugOn())
                {
                    Logger.debug("exporting channel: " + channels[i].getName());
                } 

                LoggerExporter.exportChannel(id,false);
            }
        }
    }



    public void resetChannel(int id)
    {
        LogChannel[] channels = ConfigurationHandler.getLogChannels();

        for (int i = 0; i < channels.length; i++)
        {
            if(channels[i].getId()==id){

                if (Logger.isDebugOn())
                {
                    Logger.debug("Reseting channel: " + channels[i].getName());
                }

                ((LogChannelImpl)channels[i]).reset();
            }
        }
    }


    public int getTimeWindow()
    {
        return ConfigurationHandler.getTimeWindowInSeconds();
    }


    public void setGUIHandler(DataLoggerGUI handler)
    {
        guiHandler = handler;
    }

    /**
     * Applies the same size to every channel; the configured time window, and so getTimeWindow(),
     * is left unchanged.
     */
    public void setWindowSize(int size)
    {
        LogChannel[] channels = ConfigurationHandler.getLogChannels();
        
        for (int i = 0; i < channels.length; i++)
        {
            ((LogChannelImpl)channels[i]).setWindowSize(size);
        }
    }

}
