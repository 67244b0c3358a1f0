/*
 * Holds global constants for logging, networking, SQI framing, caching, GUI timing and dialog ids.
 * A few volatile RTI fields can be overwritten by init from a properties file. init must run
 * before the RTI values are read, or the overrides have no effect. A missing file or an unreadable
 * value is only logged, and the defaults, or the values already set by then, are kept.
 */
package com.zennotec.cp.app.energy.core.config;

import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.io.FileInputStream;
import java.util.Properties;

public class Settings {

	
	public final static int LOG_LEVEL = 2;
	public final static int LOGGER_FIST_COLUMN_SIZE = 30;
	public final static int LOGGER_SECOND_COLUMN_SIZE = 12;

	public final static boolean IS_DEBUG_USE_STATIC_LOCALHOST_IP = false;
	public final static String DEBUG_STATIC_IP = "192.168.0.106";
	
	public final static boolean GUI_ASYNCHRONOUS_MODE = true;
	public final static boolean ALL_VALUES_INVALID = false;
	public final static boolean DISABLE_GUI_ON_DATA_FETCH = true;
	public final static boolean DUMP_SQI_RAW_DATA = true;
	/**
	 * Volatile because init may write these while other threads read them.
	 */
	public volatile static boolean RTI_ACTIVE = false; 
	public volatile static String RTI_REMOTE_IP = "203.0.113.20";
	public volatile static int RTI_REMOTE_PORT = 5050;
	public final static String RTI_SEPARATOR = ":";
	public final static String RTI_INVALID_MARKER = "INVALID";
	
	public static final boolean FETCH_GRAPH_VALUES = true;
	public static final boolean SHOW_FAKE_GRAPH_VALUES = false;
	
	public final static int MUC_TIME_SEND_INTERVAL = 55; // default send interval (SQI) to MUC
	public final static int MUC_TIME_REORDER_INTERVAL = 55; // default reorder interval (SQI) to MUC
	public final static int MUC_TIME_DISCONNECTED_INTERVAL = 90; // default disconnected interval (SQI) to MUC
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
	public static final String TIMEZONE = "UTC";
	public static final boolean CLEAR_CACHE_ON_MUC_CONNECT = true;
	public static final boolean CACHE_INVALID_VALUES = true;
	
	public static final int DATA_CACHE_SIZE = 20;
	public static final int DATA_CACHE_CHECK_INTERVAL = 1;
	public static final int ENERGYAPP_SERVER_PORT = 7654;
	/**
	 * Inband receive capacity in SQISender. Longer inband messages are discarded whole.
	 */
	public static final int INBAND_CONNECTION_RECEIVE_BUF_SIZE = 1024;
	public static final int SQI_RECEIVE_TIMEOUT = 60000;
	public static final int IP_DISCOVERY_SLEEP_TIME = 60000;
	
	/**
	 * The level-one delimiter ":" is the same character that ends the DATA, ERR and TIME
	 * preambles, and the same value as RTI_SEPARATOR.
	 */
	public static final String SQI_LEVEL_1_DELIMITER = ":";
	public static final String SQI_LEVEL_2_DELIMITER = ";";
	public static final String SQI_LEVEL_3_DELIMITER = ",";
	public static final String SQI_VERSION_ID = "1";
	public static final String DATA_FRAME_PREAMBLE = "DATA:";
	public static final String ERROR_FRAME_PREAMBLE = "ERR:";
	public static final String TIMER_PREAMBLE = "TIME:";
	
	public static final String NO_SCALER = "-";
	public static final String NO_UNIT = "-";
	public static final String TYPE_DATA = "data";
	public static final String TYPE_SINT64 = "sint64";
	
	public static final int NUMBER_OF_ELECTRICITY_RATES = 9;
	public static final int NUMBER_OF_ENERGY_TYPES = 8;
	public static final int NUMBER_OF_PERIODS = 4;
	
	/**
	 * Dialog numbers repeat across the error, warning and info groups (2 and 3 each appear twice),
	 * so a number alone does not identify a dialog. SQISender pairs INFO_DIALOG_NO_CONNECTION with
	 * showInfoMessageDialog.
	 */
	public static final int ERROR_DIALOG_NO_CONNECTION = 1;
	public static final int ERROR_DIALOG_WRONG_METER_ID = 2;
	public static final int ERROR_DIALOG_GENERAL_FAILURE = 3;
	public static final int ERROR_DIALOG_TIME_DEVIATION = 5;
	
	public static final int WARNING_DIALOG_NO_CONNECTION = 3;
	public static final int INFO_DIALOG_NO_CONNECTION = 2;
	
	public static final int DATA_FETCHER_THREAD_SLEEP_TIME = 50;
	public static final int GUI_UPDATE_INTERVAL = 10;
	public static final int DATA_PROCESSOR_WATCHDOG_TIMEOUT = 120000;
	public static final int START_SLEEP_TIME = 10;
	/**
	 * Passed to Socket.connect in SQISender, so a connect attempt gives up after five seconds.
	 */
	public static final int MUC_CONNECT_TIMEOUT = 5000; // in milliseconds
	
	public static byte[] HISTORY_FILE_START_SEQUENCE = {10, 11, 11, 1};
	public static String TARIFF_HISTORY_EXPORT_FILENAME = "tariff_history_man.dat";
	 
	public static void init() {
		try {
			Properties props = new Properties();
			// Read from an absolute path at the file system root, not from the working directory.
			FileInputStream in = new FileInputStream("/bje.properties");
			props.load(in);
			in.close();
			// Each key is optional and is applied in order: address, then port, then active flag.
			if( props.containsKey("RTI_REMOTE_IP") ) {
				Settings.RTI_REMOTE_IP = props.getProperty("RTI_REMOTE_IP");
				MyLogger.getInstance().info("Settings", "Setting RTI_REMOTE_IP to " + Settings.RTI_REMOTE_IP);
			}
			if( props.containsKey("RTI_REMOTE_PORT") ) {
				// A value that is not a number, such as "50a", throws NumberFormatException. The
				// catch below then leaves RTI_ACTIVE unread, while the address may already be set.
				Settings.RTI_REMOTE_PORT = Integer.valueOf(props.getProperty("RTI_REMOTE_PORT"));
				MyLogger.getInstance().info("Settings", "Setting RTI_REMOTE_PORT to " + Settings.RTI_REMOTE_PORT);
			}
			if( props.containsKey("RTI_ACTIVE") ) {
				// Boolean.valueOf gives true only for "true" in any letter case, so a value such
				// as "yes" turns RTI off.
				Settings.RTI_ACTIVE = Boolean.valueOf(props.getProperty("RTI_ACTIVE"));
				MyLogger.getInstance().info("Settings", "Setting RTI_ACTIVE to " + Settings.RTI_ACTIVE);
			}
		} catch(Exception e) {
			// The failure is only logged at info level and not rethrown, so startup continues with
			// the current values.
			MyLogger.getInstance().info("Settings", "Error reading properties file.");
		}
	}
}
