/*
 * Writes each log channel's recorded values as comma-separated text lines to a USB stick, an SD
 * card or a configured network share, each mounted under the "CP-LOG" name. exportChannel finds
 * the channel by id and builds a file name from the configured export name, the channel name and
 * the current date and time. getExportStream then releases the previous stream and mount, mounts
 * the target, can delete older files of the same channel, and opens the output. The static stream
 * and mount fields are shared by getExportStream, exportChannel and close(). exportAllChannels
 * runs exportChannel for every channel on a background task.
 */
package com.zennotec.cp.impl.app.datalogger;

import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.impl.app.datalogger.data.LogSubChannelImpl;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class LoggerExporter {

	/**
	 * Holds the stream from the latest getExportStream call; exportChannel closes it when it
	 * finishes, and the next getExportStream or close() closes it again.
	 */
	static OutputStream os;
	/**
	 * Stays mounted after an export finishes and is only unmounted by the next getExportStream
	 * call or by close().
	 */
	static FSMount mount;

	/**
	 * Closes any stream and mount left by a previous call, ignoring failures, before mounting
	 * again, so only one export mount is held at a time. "USB" and "SD" are matched
	 * case-insensitively; any other name is treated as a file-browser share, whose path, user and
	 * password properties are read.
	 */
	static OutputStream getExportStream(String shareName, String fileName, 
			String prefix, boolean deleteOld) throws IOException {
		
		if (os != null) try {
			os.close();
		} catch (Exception e) { }
		
		if (mount != null) try {
			mount.unmount();
			mount = null;
		} catch (Exception e) { }
		
		FSMountManager fsmm = Activator.getMountManager();
		if (fsmm == null) 
			throw new IOException("Mount manager not available!");

		if (shareName.equalsIgnoreCase("USB")) {
			mount = fsmm.mountUSBStorage("CP-LOG");
		}
		else if (shareName.equalsIgnoreCase("SD")) {
			mount = fsmm.mountSDCardStorage("CP-LOG");
		}
		else {

			String shareFullName = Activator.getFileBrowserProperty(shareName,
			"NET_SHARE_PATH");

			String userName = Activator.getFileBrowserProperty(shareName,
			"NET_SHARE_USER");

			String password = Activator.getFileBrowserProperty(shareName,
			"NET_SHARE_PWD");

			mount = fsmm.mountNetShare(shareFullName, userName, password,
					"CP-LOG");
		}
		
		// Deletion runs before the new file is opened, so only earlier exports are removed. With
		// prefix "Exp_Temp_", the file "Exp_Temp_2_..." is kept if a channel "Temp_2" exists,
		// because it starts with that channel's longer prefix.
		if (deleteOld) {
			File lp = mount.getLocalPath();
			File exportFile = new File(lp, fileName);
			File parent = exportFile.getParentFile();
			if (parent.isDirectory()) {
				File[] files = parent.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].getName().startsWith(
							prefix) && !matchesLongerChannelPrefix(files[i].getName(), prefix)) {
						files[i].delete();
					}
				}
			}
		}
		
		os = mount.openOutput(fileName);
		return os;
	}

	public static void close() {
		if (os != null) try {
			os.close();
		} catch (IOException ex) { }
		
		if (mount != null) try {
			mount.unmount();
			mount = null;
		} catch (IOException ex1) { 
			Logger.error("Error unmounting export drive!", ex1);
		}
	}

	/**
	 * The export runs off the caller's thread so datapoint handling does not block on file I/O.
	 */
	public static void exportAllChannels() {
		// Every channel is exported in turn on one background task with isAuto true, so failures
		// are only logged and no dialog is shown.
		Activator.asyncExec(new Runnable() {
			public void run() {
				LogChannel[] channels = ConfigurationHandler.getLogChannels();
				for(int i=0; channels != null && i<channels.length; i++) {
					exportChannel(channels[i].getId(), true);
				}
			}
		}, "Data Logger Exporter for all chanels via KNX");
	}

	/**
	 * Synchronized on the class, so concurrent exports take turns over the shared stream and
	 * mount. An unknown id returns without writing anything, and if ids repeat, the last matching
	 * channel is used.
	 */
	public static synchronized void exportChannel(int id, boolean isAuto) {
		LogChannel[] channels = ConfigurationHandler.getLogChannels();
		LogChannel channel = null;
		for(int i=0; channels != null && i<channels.length; i++) {
			if(channels[i].getId() == id) {
				channel = channels[i];
			}
		}
		if(channel == null) {
			return;
		}
	    Logger.debug("Exporting channel: " + channel.getName());
	    BufferedWriter writer = null;
	    try {
	    		// fileName and prefix start out equal. The prefix is the part shared by every
	    		// export of this channel and is used to find its older files.
	    		String fileName = ConfigurationHandler.getExportFileName() + '_' + channel.getName() + '_';
	    		String prefix = ConfigurationHandler.getExportFileName() + '_' + channel.getName() + '_';
	    		prefix = encodeFileName(prefix);
	    		String dateTimeMark = DateUtils.localizeDate(new Date(), false, 3) + "_" + DateUtils.getCurrentTime(true);
	    		// Separators become dashes before encodeFileName runs, since it would otherwise
	    		// delete ':' and the apostrophe: "12:30:05" becomes "12-30-05" rather than
	    		// "123005".
	    		dateTimeMark = dateTimeMark.replace(':', '-');
	    		dateTimeMark = dateTimeMark.replace('\'', '-');
	    		dateTimeMark = dateTimeMark.replace(' ', '_');
    			fileName = fileName + dateTimeMark + ConfigurationHandler.getFilenameExtension();
    			fileName = encodeFileName(fileName);
	    		// True only when the system property is set to "true", ignoring case; missing or
	    		// any other value keeps old files.
	    		boolean deleteOldFiles = Boolean.getBoolean("bje.cp.datalogger.delete");
	    		OutputStream os = getExportStream(ConfigurationHandler.getShareName(), fileName, prefix, deleteOldFiles);
	    		writer = new BufferedWriter(new OutputStreamWriter(os));

			LogSubChannel[] subChannels = channel.getSubChannels();
			for(int j=0; j<subChannels.length; j++) {
	    		// All subchannels go into the same file, each with its own header line and row
	    		// numbering that restarts at 1.
	    		writer.write(channel.getName() + " " + subChannels[j].getName() + ", Time Stamp, Value\n");
	    		// Each row holds a timestamp in milliseconds at [0] and the value at [1]. The cast
	    		// requires every subchannel to be a LogSubChannelImpl.
	    		double[][] res = ((LogSubChannelImpl)subChannels[j]).getExportValues();

			String lastLocalizedDate = null;
            //Mark the last value day, month and year, so that consecutive entries of the same day
            //do not call the localization again
            int day = -1, month = -1, year = -1;
            Calendar tempCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

	        for(int i=0; i< res.length; i++) {
	            Date stamp = new Date((long)res[i][0]);

                //put the current date or time in the temp calendar, so we get the day,
                //the month and the year.
                tempCalendar.setTime(stamp);
                int tempDay = tempCalendar.get(Calendar.DAY_OF_MONTH);
                int tempMonth = tempCalendar.get(Calendar.MONTH);
                int tempYear = tempCalendar.get(Calendar.YEAR);

			    String dateString;
                // The date is localized again only when the calendar day changes: 1000 rows spread
                // over two days call localizeDate twice.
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
	            double value = res[i][1];
	            // Produces lines such as "3, <date> <time>, 21.5", where the first field is the
	            // row number within this subchannel.
	            writer.write(String.valueOf(i+1));
	            writer.write(", ");
	            writer.write(dateString);
	            writer.write(" ");
	            writer.write(timeString);
	            writer.write(", ");
	            writer.write(String.valueOf(value));
	            writer.write("\n");
	        }
			}
	        writer.flush();
	    }
	    catch(Exception ex) {
	        Logger.error("Cannot export in file channel: " + channel.getName(), ex);
            // Only manually started exports show the share error dialog; automatic ones only log.
            if(!isAuto) {
                Activator.showShareErrorDialog();
            }
	    }
	    
	    //close the stream
	    try {
	        // Closing the writer also closes the stream it wraps. The local os from the try block
	        // is out of scope here, so the second close acts on the static field.
	        if( writer != null) writer.close();
		    if(os != null) os.close();
	    }
	    catch(Exception ex){
	        //close failures are ignored
	    }
	}

    /**
     * Tells whether fileName belongs to another channel whose prefix extends this one, so that
     * deleting old files of "Temp" spares files of "Temp_2". A prefix equal in length to this one
     * never counts.
     */
    private static boolean matchesLongerChannelPrefix(String fileName, String prefix) {
        LogChannel[] channels = ConfigurationHandler.getLogChannels();
        for (int i = 0; channels != null && i < channels.length; i++) {
            String other = encodeFileName(ConfigurationHandler.getExportFileName() + '_' + channels[i].getName() + '_');
            if (other.length() > prefix.length() && other.startsWith(prefix) && fileName.startsWith(other)) {
                return true;
            }
        }
        return false;
    }

    private static String encodeFileName(String name) {
        // Every listed character is dropped, so "a:b/c" becomes "abc", and a name made only of
        // these characters becomes empty.
        StringTokenizer tokenizer = new StringTokenizer(name , ":',\\/*?|<>" , false);
        String result ="";
        while(tokenizer.hasMoreTokens()) {
            result = result + tokenizer.nextToken();
        }
        return result;
    }
}
