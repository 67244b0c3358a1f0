/*
 * Keeps the datalogger configuration in static fields that every caller shares, with no
 * synchronization. configurationInitted calls readConfig, which reads the export settings and the
 * time window, then builds one LogChannelImpl per consecutive CHANNELn node, up to eight, with
 * their LogSubChannelImpl graphs. It publishes them in the static channels array and then loads
 * each subchannel's database files on a background task. The getters only return the last values
 * read, and clear() drops the channel array.
 */
package com.zennotec.cp.impl.app.datalogger;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.impl.app.datalogger.data.LogChannelImpl;
import com.zennotec.cp.impl.app.datalogger.data.LogSubChannelImpl;
import com.zennotec.cp.impl.app.datalogger.db.DataLoggerDBManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.LinkedList;
import java.util.List;

public class ConfigurationHandler
{
    /**
     * Nodes are read as CHANNEL1 to CHANNEL8; the loop stops at the first missing one.
     */
    public static final int MAX_CHANNELS = 8;
    
    private static boolean autoexport;
    private static String shareName;
    private static String fileNameExtention;
    private static String exportFileName;
    private static int timeWindowInSeconds;
    
    /**
     * Null before the first readConfig and after clear(); each reload replaces the whole array.
     */
    private static LogChannelImpl[] channels;

    /**
     * Gets whether the logger should automatically export.
     * 
     * @return <code>true</code> if autoexport is set, <code>false</code> if not.
     */
    public static final boolean  isAutoexport(){
        return autoexport;
    }

    /**
     * Gets the share name.
     * 
     * @return The share.
     */
    public static final String getShareName(){
        return shareName;
    }

    /**
     * The filename extension.
     * 
     * @return The filename extension.
     */
    public static final String getFilenameExtension()
    {
        return fileNameExtention;
    }

    /**
     * Gets the export filename prefix.
     * 
     * @return The export filename prefix.
     */
    public static final String getExportFileName()
    {
        return exportFileName;
    }

    /**
     * Gets the time window setting in seconds.
     * 
     * @return The time window in seconds.
     */
    public static final int getTimeWindowInSeconds()
    {
        return timeWindowInSeconds;
    }

    /**
     * Gets the logger channels.
     * 
     * @return The logger channels.
     */
    public static final LogChannel[] getLogChannels()
    {
        // Returns the internal array itself, so callers see later reloads only if they fetch it
        // again.
        return channels;
    }
    
    /**
     * Only the channels are dropped; the export settings and time window keep their last values.
     */
    public static final void clear()
    {
        channels = null;
    }
    
    /**
     * Called when the datalogger configuration has been loaded or modified.
     * 
     * @param service The application service.
     */
    public static final void configurationInitted(final DataLoggerAppService service){
        readConfig(service);
    }
    
    /**
     * Order matters: the time window is computed before the channels are built because each
     * channel's timer takes it; the channels are published before the asynchronous DB load reads
     * them.
     */
    private static void readConfig(final DataLoggerAppService service)
    {
        autoexport = ((DefaultCPConfigurable)service).getBoolean("AUTO_EXPORT",false);
        shareName  = ((DefaultCPConfigurable)service).getString("EXPORT_PATH","SHARE1");
        fileNameExtention = ((DefaultCPConfigurable)service).getString("FILENAME_EXTENSION",".csv");
        
        // Normalizes the extension, e.g. "csv" becomes ".csv" while ".csv" is unchanged.
        if(!fileNameExtention.startsWith("."))
        {
            fileNameExtention = "."+fileNameExtention;
        }
        
        exportFileName = ((DefaultCPConfigurable)service).getString("FILENAME","loggerData");

        ConfigNode config = ((DefaultCPConfigurable)service).getConfig();
        
        // The cast throws ClassCastException if the property is present but not a Number.
        Number tmp = (Number) config.getProperty("TIME_WINDOW_SIZE");

        if(tmp!=null)
        {
            timeWindowInSeconds = tmp.intValue();
            // Clamps to at least one second, e.g. 0 or -5 becomes 1.
            if (timeWindowInSeconds < 1)
            {
                timeWindowInSeconds = 1;
            }
        }else{
            // Without TIME_WINDOW_SIZE the window is 888 seconds.
            timeWindowInSeconds = LogChannel.DEFAULT_WINDOW_SIZE_IN_SECONDS;
        }
        
        tmp = (Number) config.getProperty("$TIME_WINDOW_DAYS");

        if(tmp!=null){
            // Days are added on top of the seconds, e.g. size 60 and 2 days gives 60 + 172800 =
            // 172860.
            timeWindowInSeconds +=  tmp.intValue() * 86400;
        }
        
        //Collecting the configured channels.
        List channelsList = new LinkedList();
        
        // i is zero-based: config nodes use i+1 (CHANNEL1) while data point keys use i ($DP0_...).
        for (int i = 0; i < MAX_CHANNELS; i++)
        {
            ConfigNode cfNode = config.getChild("CHANNEL" + (i + 1));
            
            if (cfNode == null)
            {
                // Only a missing first node is logged; a later gap ends the list silently, so
                // CHANNEL4 is ignored when CHANNEL3 is absent.
                if (i == 0)
                {
                    Logger.error("Configuration failure. No configured datalogger channels");
                }
                
                break;
            }
            
            // A per-channel $DP override wins; otherwise the data type limit from the
            // configuration is used.
            Number maxValueTmp = (Number)((DefaultCPConfigurable)service).getObject("$DP"+i+"_VALUE_MAX",null);
            
            if (maxValueTmp == null)
            {
                maxValueTmp = (Number) ApplicationService.getDataTypeMax(config,i,9);
            }
            
            final Number maxValue = maxValueTmp;
            
            Number minValueTmp = (Number)((DefaultCPConfigurable)service).getObject("$DP"+i+"_VALUE_MIN",null);

            if (minValueTmp == null)
            {
                minValueTmp = (Number) ApplicationService.getDataTypeMin(config,i,9);
            }
            
            final Number minValue = minValueTmp;
            
            // Decimal places default to 0 when not configured.
            final Number decimalPlaces = (Number)((DefaultCPConfigurable)service).getObject("$DP"+i+"_DEC_PLACES", new Byte((byte)0));
            final boolean autoScale;
            
            // SCALE_TYPE: absent means auto scaling; a Boolean true means fixed scaling; the
            // Number 1 means auto and any other number means fixed.
            Object tmpObj = cfNode.getProperty("SCALE_TYPE");
            
            if (tmpObj == null)
            {
                autoScale = true;
            }
            else
            {
                if (tmpObj instanceof Boolean)
                {
                    autoScale = !((Boolean)tmpObj).booleanValue();
                }
                else if(tmpObj instanceof Number)
                {
                    autoScale = ((Number)tmpObj).intValue() == 1 ? true : false;
                }
                else
                {
                    // unknown type, keep auto scaling
                    autoScale = true;
                }
            }
            
            //the user defined min and max values are there
            //even if autoscaling is on.

            double userDefinedMinValue;
            
            // Y-axis bounds fall back to the channel min and max; they are applied to subchannels
            // only when auto scaling is off.
            tmpObj = cfNode.getProperty("MIN_YAXIS_VAL");
            
            if (tmpObj instanceof Number)
            {
                userDefinedMinValue = ((Number) tmpObj).doubleValue();
            }
            else
            {
                userDefinedMinValue = (minValue.doubleValue());
            }
            
            double userDefinedMaxValue;
            
            tmpObj = cfNode.getProperty("MAX_YAXIS_VAL");
            
            if (tmpObj instanceof Number)
            {
                userDefinedMaxValue = ((Number) tmpObj).doubleValue();
            }
            else
            {
                userDefinedMaxValue = (maxValue.doubleValue());
            }

            // The channel is created first so each subchannel can be built with a reference to it.
            final LogChannelImpl logChannel= new LogChannelImpl(service,i);
            
            tmpObj = cfNode.getProperty("GRAPH_COUNT");
            int subChannelsCount = 1;

            // GRAPH_COUNT defaults to 1; 0 gives no subchannels, and a negative count throws
            // NegativeArraySizeException.
            if(tmpObj instanceof Number){
                subChannelsCount =  ((Number)tmpObj).intValue();
            }

            final LogSubChannelImpl[] subChannels = new LogSubChannelImpl[subChannelsCount];

            for (int j = 0; j < subChannels.length; j++)
            {
                subChannels[j] = new LogSubChannelImpl(service,logChannel,j);
            }
            
            logChannel.setSubChannels(subChannels);
            
            for (int j = 0; j < subChannels.length; j++)
            {
                if (maxValue != null)
                {
                    subChannels[j].setMax((maxValue).doubleValue());
                }

                if (minValue != null)
                {
                    subChannels[j].setMin((minValue).doubleValue());
                }
                
                // byteValue narrows the number, e.g. 2 stays 2.
                subChannels[j].setDecimalPlaces((decimalPlaces).byteValue());
                subChannels[j].setAutoScaling(autoScale);
                
                if(!autoScale){
                    subChannels[j].setUserDefinedMaxValue(userDefinedMaxValue);
                    subChannels[j].setUserDefinedMinValue(userDefinedMinValue);
                }
                
                // Colors are keyed 1-based, GRAPH_COLOR1 for j = 0; a non-String value leaves the
                // color unset here.
                tmpObj = cfNode.getProperty("GRAPH_COLOR"+(j+1));
                
                if(tmpObj instanceof String)
                {
                    subChannels[j].setGraphColor((String)tmpObj);
                }                
            }

            // Activator.getTimer() returns null until the Timer service has been tracked.
            logChannel.setTimer(Activator.getTimer(),timeWindowInSeconds);
            channelsList.add(logChannel);
        }
            
        channels = new LogChannelImpl[channelsList.size()];
        // The presized array is filled in list order, so channels[k] keeps configuration order.
        channels = (LogChannelImpl[]) channelsList.toArray(channels);        

        //Load the DB files.
        Activator.asyncExec(new Runnable(){public void run()
        {
            // Runs later at minimum priority and reads the static channels field at that moment,
            // not the array built above; DB ids are 1-based (i+1, j+1).
            DataLoggerDBManager dataLoggerDBManager = service.getDataLoggerDBManager();
            for(int i = 0;i<channels.length;i++)
            {
                LogSubChannel[] subChannels = channels[i].getSubChannels();
                for(int j = 0;j<subChannels.length;j++)
                {
                    ((LogSubChannelImpl)subChannels[j]).setLoggerDBs(
                    dataLoggerDBManager.getAllValuesDataLoggerDB(i+1,j+1),
                    dataLoggerDBManager.getDisplayValuesDataLoggerDB(i+1,j+1));
                }
            }
        }},"Load from data logger DB",Thread.MIN_PRIORITY);
    }

}
