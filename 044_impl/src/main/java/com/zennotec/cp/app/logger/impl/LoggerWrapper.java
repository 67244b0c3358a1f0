/*
 * Buffers datapoint values for up to eight logger channels in per-channel queues and writes a
 * channel's buffered values to a comma-separated export file. configurationInitted reads the
 * export settings and the time window, then walks the CHANNEL1, CHANNEL2... config children until
 * the first missing one, naming each channel, giving its queue the timer service and setting its
 * value range and decimal places. The first configured channel becomes the selected one, whose
 * queue feeds the full-screen view. handleRequest routes incoming datapoint ids: 0 to 7 add a
 * value to that channel's queue, 8 clears all queues and 9 exports every named channel on a
 * background thread.
 */
package com.zennotec.cp.app.logger.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class LoggerWrapper extends ApplicationWrapper {
		
	/**
	 * Used as the window when TIME_WINDOW_SIZE is absent, and as the divisor of the ratio logged
	 * after configuration.
	 */
	public final static int DEFAULT_WINDOW_SIZE_IN_SECONDS = 461;
	
	/**
	 * The arrays below are sized from this value when an instance is created, and every
	 * per-channel loop runs up to it.
	 */
	public static int MAX_CHANNELS = 8;
	
	/** All defined channel names */
	private String[] CHANNELS = new String[MAX_CHANNELS]; 
	
	/**
	 * Parallel to CHANNELS: slot i holds the unit of config node CHANNEL(i+1), null if that
	 * channel is not configured.
	 */
	private String[] UNITS = new String[MAX_CHANNELS];

	/** Current selected channel */
	private int selectedChannel = -1;
	
	/** Channels count */
	private int channelsCount = 0;
	
	private boolean autoexport = false;
	private String shareName = null;
	private String exportFileName;
	/**
	 * Replaced during configuration by FILENAME_EXTENSION, whose own default is ".csv".
	 */
	private String fileNameExtention = ".dat";
	
	/** Channel data queues */
	private Queue461[] queues = new Queue461[MAX_CHANNELS];

	/** Window filter size in seconds */
	private long timeWindowInSeconds = DEFAULT_WINDOW_SIZE_IN_SECONDS;

	/** Logger exporter object */
	private LoggerExporter exporter;
	
	private Activator activator;
	
	/**
	 * A queue is created for every slot, configured or not, so later loops can index queues
	 * without null checks until dispose.
	 */
	public LoggerWrapper(String pid, int refNum , Activator activator) {
		super(pid, refNum, activator);
		this.activator = activator;
		exporter = new LoggerExporter(activator, this);
		for(int i=0; i<MAX_CHANNELS; i++) {
			queues[i] = new Queue461(this, true, i);
		}
	}
	 
	/**
	 * A null timer detaches every queue; a non-null one is attached only to queues of named
	 * channels, using the current window size.
	 */
	public void setTimer(Timer timer) {
        if(timer == null ) {
    		for(int i=0; i<MAX_CHANNELS; i++)
    			if( queues[i] != null) {
    				queues[i].setTimer( null,  0 );
    			}
        }
        else {
    		for(int i=0; i<MAX_CHANNELS; i++) {
    			if( CHANNELS[i] != null && queues[i] != null) {
    				queues[i].setTimer( timer,  timeWindowInSeconds );
    			}
    		}
        }
    }
	
	protected void configurationInitted() {
		super.configurationInitted();
		Logger.debug("Logger Wrapper initializing . . . . . . . . . .");
		autoexport = ((KApplication)this).getBoolean("AUTO_EXPORT", false);
		shareName = ((KApplication)this).getString("EXPORT_PATH", "SHARE1");
		fileNameExtention = ((KApplication)this).getString("FILENAME_EXTENSION", ".csv");
		// The extension is made to begin with a dot, e.g. "csv" becomes ".csv".
		if(!fileNameExtention.startsWith(".")) {
			fileNameExtention = ".".concat(fileNameExtention);
		}
		exportFileName = ((KApplication)this).getString("FILENAME", "loggerData");
		
        // Values below 1 are clamped, e.g. 0 becomes a one-second window.
        Number tmp = (Number) root.getProperty("TIME_WINDOW_SIZE");
        if(tmp != null){
        		timeWindowInSeconds = tmp.intValue();
        		if(timeWindowInSeconds < 1 ) {
        			timeWindowInSeconds = 1;
        		}
        }
        else {
        		timeWindowInSeconds = DEFAULT_WINDOW_SIZE_IN_SECONDS;
        }
        
        //Adding the configured days
        tmp = (Number) root.getProperty("$TIME_WINDOW_DAYS");
        if(tmp != null){
        	// Days are added on top of the seconds, e.g. 461 seconds plus 2 days gives 461 +
        	// 172800 = 173261 seconds.
        	timeWindowInSeconds += tmp.intValue() * 24 * 60 * 60;
        }
        
        // The ratio is the window over the default, e.g. 922 seconds logs 2.0.
        Logger.debug("Time Window Size in Sec: " + timeWindowInSeconds + "! Queficient: " + (timeWindowInSeconds/(float)DEFAULT_WINDOW_SIZE_IN_SECONDS));
		
		// The scan stops at the first missing CHANNELn child, so channelsCount counts only the
		// leading run; a CHANNEL3 without a CHANNEL2 is never read.
		for(int i=0; i<MAX_CHANNELS; i++) {
			ConfigNode cfNode = root.getChild("CHANNEL" + (i+1));
			if(cfNode != null) {
				channelsCount++;
				CHANNELS[i] = (String) ((KApplication)this).getLocalizedConfigProperty("CHANNEL" + (i+1) + ".CH_NAME" 
						, new Integer[] { new Integer(i+1) }, "<Channel" + (i+1) + ">" );;
				UNITS[i] = (String) ((KApplication)this).getLocalizedConfigProperty("CHANNEL" + (i+1) + ".CH_UNIT" , "CHANNEL" + (i+1) + ".CH_UNIT", "?" );;
				Logger.debug("Starting logger for channel: " + CHANNELS[i]);
				queues[i].setTimer( activator.getTimerService(), timeWindowInSeconds );
				// Only the first configured channel is selected, which attaches the view to its
				// queue.
				if(selectedChannel == -1) {
					Logger.debug("Setting first channel available as selected channel: " + i);
					setChannelIndexAndGetName(i);
				}
				// Datapoint properties use the zero-based index i while the channel node uses i+1;
				// without a configured maximum the data type's maximum is used.
				Number maxValue = (Number)((KApplication)this).getObject("$DP" + i + "_VALUE_MAX", null);
				if(maxValue == null) {
					maxValue = (Number)KApplication.getDataTypeMax(((KApplication)this).currentNode , i , 9); 
				}
				if(maxValue != null) queues[i].setMax(maxValue.floatValue());
				
				Number minValue = (Number)((KApplication)this).getObject("$DP" + i + "_VALUE_MIN", null);
				if(minValue == null) {
					minValue = (Number)((KApplication)this).getDataTypeMin(((KApplication)this).currentNode , i , 9); 
				}
				if(minValue != null) queues[i].setMin(minValue.floatValue());
				
				// Decimal places default to 0 when the property is absent.
				Number decimalPlaces =(Number)((KApplication)this).getObject("$DP" + i + "_DEC_PLACES", new Byte((byte)0));
				queues[i].setDecimalPlaces(decimalPlaces.byteValue());
			}
			else {
				// An error is logged only when not even CHANNEL1 exists; a later gap just ends the
				// scan.
				if(i == 0) {
					Logger.error("Configuration failure. No configured datalogger channels");
				}
				break;
			}
		}
		
	}

	public void activate() {
		Logger.debug("Wrapper.activate()");
		super.activate();
	}
	
	public void deactivate() {
		Logger.debug("Wrapper.deactivate()");
		super.deactivate();
		// The view is detached from every queue, not only the selected one.
		for(int i=0; i<MAX_CHANNELS; i++) {
			queues[i].removeApplication();
		}
	}
	
	public void dispose() {
		for(int i=0; i<MAX_CHANNELS; i++) {
			// Each queue is disposed and its slot nulled, so queues are not reused after dispose.
			queues[i].dispose();
			queues[i] = null;
		}
		super.dispose();
	}
	
	/**
	 * 
	 * @param dpId	-	Datapoint Id
	 * @param	value 	-	Value to be handled for logging
	 */
	public void handleRequest(int dpId, Object value) {
		// Ids 0 to 7 index the queues directly.
		if(dpId >=0 && dpId <= 7) {
			float entry = 0;
			if(value instanceof Number) {
				entry = ((Number)value).floatValue();
				Logger.debug("Entry Number: " + entry);
			}
			else
				if(value instanceof Boolean) {
					// Booleans are logged as 1 or 0, e.g. true stores 1.0; types other than Number
					// and Boolean are reported and dropped.
					entry = ((Boolean)value).booleanValue() ? 1 : 0;
					Logger.debug("Entry Boolean: " + entry);
				}
				else {
					Logger.error("Unsupported dp type for logging: " + value.getClass() + " received!");
					return;
				}
	
			addDataEntry(dpId , entry);
		}
		else
		if(dpId == 8) {
			// The boolean is only logged; any value on id 8 clears all channels.
			Boolean val = (Boolean)value;
			Logger.debug("Reset Logging: " + val.booleanValue());
			resetLoggingAllFromDP();
		}
		else
		if(dpId == 9) {
			// As with id 8, any value on id 9 triggers the export of all channels.
			Boolean val = (Boolean)value;
			Logger.debug("Save Log File: " + val.booleanValue());
			exportAllChannels();
		}
	}
	

	private void addDataEntry(int dpId, float entry) {
		if( queues[dpId] != null ) queues[dpId].addValue(entry);
	}
	
	/**
	 * An out-of-range index returns null and leaves the selection unchanged; otherwise the view is
	 * moved from the previous queue to the new one, so only one queue feeds it at a time.
	 */
	public String setChannelIndexAndGetName( int index ) {
		if(index < 0  || index >= MAX_CHANNELS) return null;
		if( selectedChannel >= 0 && selectedChannel < MAX_CHANNELS)
			queues[selectedChannel].setApplication( null );
		queues[index].setApplication( (LoggerFullScreenView)realApp );
		selectedChannel = index;
		return CHANNELS[index];
	}
	
	public String getUnit() {
		if( selectedChannel >= 0 && selectedChannel < MAX_CHANNELS)
			return UNITS[selectedChannel];
		// "?" is returned while no channel is selected.
		return "?";
	}
	
	public int getSelectedChannel() {
		return selectedChannel;
	}
	
	/**
	 * Returns the field's array itself, with null slots for channels that are not configured.
	 */
	public String[] getSelectedChannelsList() {
		return CHANNELS;	
	}

	public int getChannelsCount() {
		return channelsCount;	
	}
	
	public void resetLogging() {
		if( selectedChannel >= 0 && queues[selectedChannel] != null) {
			Logger.debug("Reseting channel: " + CHANNELS[selectedChannel]) ;
			queues[selectedChannel].clear();
		}
	}
	
	/**
	 * Clears every slot, including unconfigured ones, whose log line shows a null name.
	 */
	public void resetLoggingAllFromDP() {
		for(int i=0; i<MAX_CHANNELS; i++) {
			Logger.debug("Reseting channel: " + CHANNELS[i]) ;
			queues[i].clear();
		}
	}
	
	void exportChannel() {
		// Manual export of the selected channel; auto is false so a failure shows a dialog.
		exportChannel(selectedChannel, false);
	}
	
	void exportChannel(int channelId, boolean auto) {
		// A negative id, such as -1 when nothing is selected, exports nothing.
		if(channelId >=0 && queues[channelId] != null) {
			Vector res = queues[channelId].getExportValues();
			export(channelId, res, auto);
		}
	}
	
	
	/**
	 * Runs off the calling thread, on the pool when available and on a new plain thread otherwise;
	 * exports pass auto true so failures show no dialog.
	 */
	private void exportAllChannels() {
		ThreadPoolManager tpm = getThreadPoolManager();
        Runnable thread =  new Runnable() {
			public void run() {
				for(int i=0; i<CHANNELS.length; i++) {
					if( CHANNELS[i]  != null ) {  
						exportChannel(i , true);
					}
				}
			}
		};
		if(tpm != null) 
			tpm.execute( thread, "Data Logger Exporter for all chanels via KNX" + id );
		else {
			Logger.error("Thread pool manager is not available for export from KNX of all channels!!!");
            (new Thread(thread, "Data Logger Exporter " + id)).start();
		}
	}

	public boolean isAutoexportEnabled() {
		return autoexport;
	}
	
	/**
	 * Synchronized so an export started from the datapoint thread and one started by the user do
	 * not run at once on this instance.
	 */
	public synchronized void export(int id, Vector res, boolean isAuto) {
	    Logger.debug("Exporting channel: " + CHANNELS[id] + " Values: " + res.size() );
	    OutputStream os = null;
	    BufferedWriter writer = null;
	    try {
	    		String fileName = exportFileName + '_' + CHANNELS[id] + '_';
	    		// The prefix is the sanitized name without the timestamp, passed to the exporter
	    		// alongside the full file name.
	    		String prefix = exportFileName + '_' + CHANNELS[id] + '_';
	    		prefix = encodeFileName(prefix);
	    		String dateTimeMark = DateUtils.localizeDate(new Date(), false, 3) + "_" + DateUtils.getCurrentTime(true);
	    		// Colons, apostrophes and spaces in the timestamp become dashes or underscores,
	    		// e.g. "12:30" becomes "12-30".
	    		dateTimeMark = dateTimeMark.replace(':', '-');
	    		dateTimeMark = dateTimeMark.replace('\'', '-');
	    		dateTimeMark = dateTimeMark.replace(' ', '_');
    			fileName = fileName + dateTimeMark + fileNameExtention;
    			fileName = encodeFileName(fileName);
	    		// Boolean.getBoolean reads a system property and is true only when it is set to
	    		// "true".
	    		boolean deleteOldFiles = Boolean.getBoolean("bje.cp.datalogger.delete");
	    		os = exporter.getExportStream(shareName, fileName, prefix, deleteOldFiles);
	    		writer = new BufferedWriter(new OutputStreamWriter(os));
	    		// Header row; each data row then holds a running number, date and time, and the
	    		// value.
	    		writer.write(CHANNELS[id] + ", Time Stamp, Value\n");

			String lastLocalizedDate = null;
            //Mark the last value day, month and year, so that consecutive entries of the same day
            //do not call the localization again
            int day = -1, month = -1, year = -1;
            // Uses the default zone and locale so the day comparison below splits days as the
            // local clock does.
            Calendar tempCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

	        for(int i=0; i< res.size(); i++) {
	            DateValuePair pair = (DateValuePair)res.elementAt(i);
	            Date stamp = pair.timeStamp;

                //put the current date or time in the temp calendar, so we get the day,
                //the month and the year.
                tempCalendar.setTime(stamp);
                int tempDay = tempCalendar.get(Calendar.DAY_OF_MONTH);
                int tempMonth = tempCalendar.get(Calendar.MONTH);
                int tempYear = tempCalendar.get(Calendar.YEAR);

			    String dateString;
                // The date is localized only when day, month or year changes; consecutive entries
                // of the same day reuse the last string.
                if(lastLocalizedDate != null && day == tempDay &&  month == tempMonth && year == tempYear) { 
                    dateString = lastLocalizedDate;
                 }
                 else 
                 {
                    dateString = DateUtils.localizeDate(stamp, true, 3, false);
                    lastLocalizedDate = dateString;
                    day = tempDay;
                    month = tempMonth;
                    year = tempYear;
                 }

                String timeString = DateUtils.getTimeOnlyStamp(stamp, true);
	            float value = pair.value;
	            // Rows are numbered from 1, e.g. "1, <date> <time>, 23.5".
	            writer.write(String.valueOf(i+1));
	            writer.write(", ");
	            writer.write(dateString);
	            writer.write(" ");
	            writer.write(timeString);
	            writer.write(", ");
	            writer.write(String.valueOf(value));
	            writer.write("\n");
	        }
	        writer.flush();
	    }
	    catch(Exception ex) {
	        // Failures are always logged, but the dialog appears only for manual exports.
	        Logger.error("Cannot export in file channel: " + CHANNELS[id], ex);
            if(!isAuto) {
                showShareErrorDialog();
            }
	    }
	    
	    //close the stream
	    try {
	        // Reached after both success and failure, so streams are closed either way; close
	        // errors are dropped.
	        if( writer != null) writer.close();
		    if(os != null) os.close();
	    }
	    catch(Exception ex){
	        //close failures are ignored
	    }
	}
	
    /**
     * Looks the property up under CP-FILE and the share name in the file browser's config; null
     * when the browser or the node is missing.
     */
    public String getPropertyFromFileBrowser(String shareName , String property ) {
        KApplication fileBrowserApp = activator.getFileBrowser();
        if(fileBrowserApp != null) {
            ConfigNode cfNode = ((DefaultCPConfigurable) fileBrowserApp).getConfig(new String[]{"CP-FILE", shareName});
            if(cfNode != null) {
                return (String) cfNode.getProperty(property);
            }
        }
        return null;
    }
    
    private void showShareErrorDialog() {
        // Names starting with "share" in any case, such as the default "SHARE1", get the network
        // share message; others get the storage message.
        if(shareName != null && shareName.toLowerCase().startsWith("share") )  {
            showErrorDialog("Message.MOUNT_NET_SHARE_FAILED" , 2);
        }
        else {
            showErrorDialog("Message.MOUNT_STORAGE_FAILED" , 2);
        }
    }
    
    private void showErrorDialog( String messageKey , int warningType) {
        Logger.debug("Showing Error Dialog: " + messageKey);
        try {
            KShell shell = activator.getShell();
    		if( shell != null ) {
                shell.showSystemMessage(warningType, messageKey, new Object[] {} );
            }
        }
        catch(Throwable ex) {
            Logger.error("Cannot show error dialog: "  + messageKey , ex);
        }
    }

	public ThreadPoolManager getThreadPoolManager() {
        return activator.getThreadPoolManager();
    }

	public long getTimeWindowInSeconds() {
        return timeWindowInSeconds;
    }

    private String encodeFileName(String name) {
        // Delimiters are not returned as tokens, so every listed character is removed, e.g.
        // "a:b/c" becomes "abc".
        StringTokenizer tokenizer = new StringTokenizer(name , ":',\\/*?|<>" , false);
        String result ="";
        while(tokenizer.hasMoreTokens()) {
            result = result + tokenizer.nextToken();
        }
        return result;
    }
}
