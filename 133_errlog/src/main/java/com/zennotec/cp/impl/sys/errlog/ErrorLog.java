/*
 * Keeps a persistent INI-format statistics log for the controller on the error-memory partition,
 * plus a rotating set of backups and a saved kernel log. At construction, loadFile reads the
 * stored log when the error memory is mounted and updates the boot, watchdog and temperature
 * entries. It then turns each stored total into a baseline, so that baseline plus the live kernel
 * or property counter gives the lifetime total. Next it saves the log and writes the /tmp/stat
 * mark. Timer callbacks registered through the OSGi Timer service drive timer(): hourly, it writes
 * every section and saves; every five minutes, it samples temperatures and watches network byte
 * counters for wrap-around. The static ERR_FILE and the section fields are shared state, and
 * readErrorLog must fill them before timer() writes to them.
 */
package com.zennotec.cp.impl.sys.errlog;

import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.lib.KNXRouterStat;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.ini.IniFile;
import com.zalnoren.util.ini.IniSection;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * This class maintains the error log files of the controller.
 */
public class ErrorLog implements ServiceListener, TimerListener {
    ///////////////// fault reason ///////////////////////////////
    // 3 - Generate OS restart
    // 4 - Generate OS clean restart
    private int faultReason = 0;

    /**
     * LDAP filter passed to addServiceListener, so serviceChanged only hears about services
     * registered under the Timer interface name.
     */
    private static final String FILTER =
	"(objectClass=" + Timer.class.getName() + ")";

    private BundleContext bc;

    /**
     * Event ids handed to the Timer with each listener and matched again in timer() and in the
     * removeListener calls; each schedule needs its own distinct id.
     */
    private static final int MAIN_EVENT_ID = 569023;
    private static final int TEMP_EVENT_ID = 569024;
    private static final int PINGX_EVENT_ID = 569025;
    private static final int READ_MEM_EVENT_ID = 569026;

    /**
     * This placeholder file can be seen only while the error memory is not mounted over its
     * folder, which is how isErrorMemMounted decides.
     */
    private static final File ERR_MEM_FLAG = new File(
	    rootPath("/mnt/errormem/.empty"));

    private static final File ERR_LOG = new File(rootPath("/mnt/errormem/stat/errlog.txt"));

    private static final File TOT_BOOTS = new File(rootPath("/dynamic/total-boots.txt"));
    /**
     * Created at the end of readErrorLog. If it already exists at load time, the framework was
     * restarted without an OS reboot, so the kernel counters still hold values that are already
     * included in the stored totals.
     */
    private static final File STAT_MARK = new File(rootPath("/tmp/stat"));
    private static final File IS_UPDATE = new File(rootPath("/tmp/system-update-mode"));
    private static final File UPDATE_FAILED = new File(rootPath("/tmp/system-update-failed"));

    /**
     * Each command array holds only the script path and is passed unchanged to the process
     * helpers.
     */
    private static final String[] EEPROM_READ = { rootPath("/static/bje/bin/net/eeprom_read.sh") };
    private static final String[] SET_WD = { rootPath("/static/bje/bin/net/setwd.sh") };
    private static final String[] UPDATE_OK = { rootPath("/usr/lib/actions/update-ok.sh") };
    private static final String[] PINGX_CMD = { "xset", "b", "off" };// doing a very simple and fast command to detect if the X server is hanging

    /**
     * The log is first saved under the .tmp name, and backups are this prefix plus an index
     * (errlog.0 is the newest), as produced by getBackupFile and rotated by atomicSave.
     */
    private static final String ERR_LOG_TMP = rootPath("/mnt/errormem/stat/errlog.tmp");
    private static final String ERR_LOG_BACKUP = rootPath("/mnt/errormem/stat/errlog.");


    /**
     * Both paths can be overridden by system properties; the flash stat file is parsed by
     * getCFReadWrite, and the CPU sensor file by getCPUTemp.
     */
    private static final String FLASH_STATS =
	System.getProperty("bje.cp.errlog.flashStats", rootPath("/sys/block/mmcblk0/stat"));
    private static final String CPU_TEMP =
	System.getProperty("bje.cp.errlog.cpuTemp", rootPath("/dev/sensors/temperature_bb"));
    private static final String EB_TEMP =
	System.getProperty("bje.cp.errlog.extTemp", rootPath("/dev/sensors/temperature_eb"));
    /**
     * Up to this many numbered backups are kept, so atomicSave works on at most MAX_LOG_BACKUP + 2
     * files including the temp file and the live log.
     */
    private static final int MAX_LOG_BACKUP = 10;

    private static final String DMESG_BASE = rootPath("/mnt/errormem/dmesg/dmesg");
    private static final File DMESG_LOG = new File(rootPath("/mnt/errormem/dmesg/dmesg.log"));
    private static final String[] DMESG_SAVE = { rootPath("/static/bje/bin/net/dmesg-log.sh") };
    /**
     * Byte-to-megabyte divisor for readNet, and also the size limit above which dmesg.log is moved
     * aside in saveDmesg.
     */
    private static final int BFACTOR = 1024 * 1024; // 1MB for snapshots

    /**
     * Single static in-memory copy of the log. Section fields point into it, setValue calls change
     * it, and atomicSave writes it to disk.
     */
    private static final IniFile ERR_FILE = new IniFile();

    /**
     * Path of a file of the panel's root file system inside the run folder (system property
     * cp.run.dir, default "run"), e.g. "/tmp/stat" gives "run/tmp/stat". The net scripts, run as
     * ../../net from the mBS folder on the panel, are in /static/bje/bin/net.
     */
    private static String rootPath(String path) {
	return new File(System.getProperty("cp.run.dir", "run"), path).getPath();
    }

    /**
     * Names of system properties through which other code publishes counters since start; the
     * hourly tick adds each of them to the matching baseline read from the file.
     */
    private static String ETH_SYS_PROP = "bje.cp.fw.ethcountacts";
    private static String IRDAU_SYS_PROP = "bje.cp.irda.unknown.counter";

    private static String USB_MOUNTS_PROP =  "bje.cp.fw.usbmounts";
    private static String USB_ERRMOUNTS_PROP =  "bje.cp.fw.usberrmounts";
    private static String SD_MOUNTS_PROP =  "bje.cp.fw.sdmounts";
    private static String SD_ERRMOUNTS_PROP =  "bje.cp.fw.sderrmounts";

    private static String IP_CHANGES_PROP =  "bje.cp.fw.ipchanges";

    private static String KNX_CONTACTS_PROP = "bje.cp.knx.contacts";
    private static String KNX_INVALID_EXT_PROP = "bje.cp.knx.invalid.ext";
    private static String KNX_INVALID_INT_PROP = "bje.cp.knx.invalid.int";
    private static String CP_OP_HOURS = "bje.cp.op.hours";

    private IniSection hwSection;
    private static final String HW_PARAMS = "HW Info";
    private static final String HW_SERIAL = "SerialNumber";
    private static final String HW_FIRMWARE = "Firmware";

    private IniSection genSection;
    private static final String GEN_PARAMS = "General Parameters";
    private static final String OP_HOURS = "OperatingHours[hours]";
    private static final String ATMEL_WD = "AtmelWDResets[num]";
    private static final String KERNEL_WD = "KernelWDResets[num]";
    private static final String MBSA_WD = "mBSAWDResets[num]";
    private static final String POWEROFF_WD = "PowerOffResets[num]";

    private static final String FAULT_MBS_RESTART = "Fault-MBSRestarts[num]";
    private static final String FAULT_OS_RESTART = "Fault-OSReboots[num]";

    private static final String TOO_MANY_PROC_RESTART = "TooManyProcesses-OSReboots[num]";
    private static final String CPU_HIGH_RESTART = "TooMuchCPU-OSReboots[num]";
    private static final String MEM_LOW_RESTART = "TooLowMEM-OSReboots[num]";

    private static final String MBS_TIMEOUT_RESTART = "MBSTimeouts-MBSRestarts[num]";


    /**
     * The _file value is the count loaded from the log; the _mem value counts hourly ticks since
     * start. Their sum is what gets written.
     */
    private long op_hours_file = 0;
    private long op_hours_mem  = 0;

    private IniSection supSection;
    private static final String STARTUP_PARAMS = "Start-up Counter";
    private static final String LAST1_STARTS = "Last1stStartUp[sec]";
    private static final String LAST2_STARTS = "Last2ndStartUp[sec]";
    private static final String OK_STARTS = "OKStartUps[num]";
    private static final String TOTAL_STARTS = "TotalBootUps[num]";

    /**
     * Baselines loaded from the Interfaces section; the hourly tick writes each baseline plus the
     * current in-memory counter.
     */
    private long eth_cont_file = 0;
    private long knx_totalfails_file = 0;
    private long ip_totalfails_file = 0;

    private long knx_cont_file = 0;
    private long knx_inv_ext_file = 0;
    private long knx_inv_int_file = 0;

    private long camera_cont_file = 0;

    private IniSection intSection;
    private static final String INTERFACES = "Interfaces";
    private static final String ETH_CONTACTS = "NetCableContacts[num]";
    private static final String KNX_CONTACTS = "KNX-USBContacts[num]";
    private static final String CAMERA_CONTACTS = "Camera-USBContacts[num]";
    private static final String KNX_FAILS = "KNXFailures[telegrams]";
    private static final String KNXIP_FAILS = "KNX-IPFailures[telegrams]";
    private static final String KNX_FAILS2WEEKS = "KNXFailures[2weeks_telegrams]";
    private static final String KNXIP_FAILS2WEEKS = "KNX-IPFailures[2weeks_telegrams]";
    private static final String KNX_DAYRATE = "KNXDayRate[telegrams]";
    private static final String KNXIP_DAYRATE = "KNX-IPDayRate[telegrams]";

    private static final String KNX_INVALID_EXT = "KNXInvalidExternal[telegrams]";
    private static final String KNX_INVALID_INT = "KNXInvalidInternal[telegrams]";

    /**
     * _file is the stored baseline and _mem the last value read from the demuxer statistics files;
     * getAtmelStat keeps the old _mem value when a read fails.
     */
    private long atmel_unknown_file = 0;
    private long atmel_unknown_mem  = 0;

    private long atmel_timeout_file = 0;
    private long atmel_timeout_mem  = 0;

    private long atmel_rtt_file = 0;
    private long atmel_rtt_mem  = 0;

    private IniSection atmelSection;
    private static final String ATMEL = "AtmelDemuxer";
    private static final String ATMEL_UNKNOWN = "UnknownPackets[num]";
    private static final String ATMEL_TIMEOUT = "PktSendTimeouts[num]";
    private static final String ATMEL_RTT = "PktSendMaxRoundTripTime[num]";

    private long unknownirda_file = 0;
    private long totalirda_file = 0;
    private long totalirda_mem = 0;

    private IniSection irdaSection;
    private static final String IRDA = "IrDA";
    private static final String UNKNOWN_IRDA = "UnknownEvents[num]";
    private static final String TOTAL_IRDA = "TotalEvents[num]";

    /**
     * The starting values 100 and 0 make the first real room-temperature reading replace both
     * bounds through Math.min and Math.max.
     */
    private double minRTC = 100;
    private double maxRTC = 0;
    private IniSection rtcSection;
    private static final String RTC = "TemperatureSensor";
    private static final String RTC_MIN_TEMP = "MinTemperature[Celsius]";
    private static final String RTC_MAX_TEMP = "MaxTemperature[Celsius]";

    /**
     * Running maximum and mean of the CPU sensor; the sample count behind the mean is cpuMeas,
     * which is kept in the ServiceData section.
     */
    private double maxCPUTemp = 0;
    private double avgCPUTemp = 0;
    private IniSection cpuSection;
    private static final String CPUTEMP = "CPUTemperatureSensor";
    private static final String MAX_CPUTEMP = "MaxTemperature[Celsius]";
    private static final String AVG_CPUTEMP = "AvgTemperature[Celsius]";



    private long cfwrite_file = 0;
    private long cfread_file = 0;
    /**
     * Filled by getCFReadWrite: index 0 holds completed reads and index 1 completed writes, as
     * read from the block device stat line.
     */
    private int[] cfoper_mem = new int[2];

    private IniSection cfSection;
    private static final String CF_CARD = "CFCard";
    private static final String WRITE_NUM = "NumberWrites[num]";
    private static final String READ_NUM = "NumberReads[num]";

    /**
     * 4096 MB equals 2^32 bytes; it is added to a byte total each time a snapshot shows the kernel
     * byte counter went down.
     */
    private static final double NET_OVERFLOW_MB = 4096.0;
    /**
     * Last megabyte readings of the interface byte counters. -1 means no snapshot yet, so the
     * first comparison in the update methods never counts as a wrap.
     */
    private double mem_eth_rx = -1, mem_eth_tx = -1, mem_wlan_tx = -1, mem_wlan_rx = -1;
    /**
     * Counts five-minute ticks so that the network byte counters are refreshed only on odd ticks.
     */
    private int short_ticks = 0;

    private double ethrx_packs = 0;
    private double ethrx_mb    = 0;
    private double ethtx_packs = 0;
    private double ethtx_mb    = 0;
    private long ethtx_errors = 0;
    private long ethrx_errors = 0;

    private double wlanrx_packs = 0;
    private double wlanrx_mb    = 0;
    private double wlantx_packs = 0;
    private double wlantx_mb    = 0;
    private long wlantx_errors = 0;
    private long wlanrx_errors = 0;

    private long ipChanges = 0;

    private IniSection netSection;
    private static final String NETWORK = "Network";
    private static final String ETH_RX_PACKS = "ETH-RxPacks[num X 1000]";
    private static final String ETH_RX_MB = "ETH-RxMB[MB]";
    private static final String ETH_TX_PACKS = "ETH-TxPacks[num X 1000]";
    private static final String ETH_TX_MB = "ETH-TxMB[MB]";
    private static final String ETH_TX_ERRORS = "ETH-TxErrors[num]";
    private static final String ETH_RX_ERRORS = "ETH-RxErrors[num]";

    private static final String WLAN_RX_PACKS = "WLAN-RxPacks[num X 1000]";
    private static final String WLAN_RX_MB = "WLAN-RxMB[MB]";
    private static final String WLAN_TX_PACKS = "WLAN-TxPacks[num X 1000]";
    private static final String WLAN_TX_MB = "WLAN-TxMB[MB]";
    private static final String WLAN_TX_ERRORS = "WLAN-TXErrors[num]";
    private static final String WLAN_RX_ERRORS = "WLAN-RXErrors[num]";

    private static final String IP_CHANGES = "IPChanges[num]";


    private long usbMounts_file = 0;
    private long usbErrMounts_file = 0;
    private long sdMounts_file = 0;
    private long sdErrMounts_file = 0;
    private IniSection massSection;
    private static final String MASS_STOR = "MassStorage";
    private static final String USB_MOUNTS = "USBMounts[num]";
    private static final String USB_ERRORMOUNTS = "USBErrMounts[num]";
    private static final String SD_MOUNTS = "SDMounts[num]";
    private static final String SD_ERRORMOUNTS = "SDErrMounts[num]";

    /**
     * ipFails and knxFails hold one slot per day and ipSent and knxSent one slot per hour, with
     * slot 0 always the newest; shiftArrayRight ages them and sumArray gives the two-week and
     * daily totals.
     */
    private int[] ipFails  = new int[14]; // (2weeks)
    private int[] knxFails = new int[14]; // (2weeks)
    private int[] ipSent  = new int[24]; // (day)
    private int[] knxSent = new int[24]; // (day)
    /**
     * Time in milliseconds of the last day rollover; once more than dayMillis has passed since it,
     * handle1DayChange shifts the daily slots.
     */
    private long dayStamp = 0;

    private static final int dayMillis = 24*60*60*1000;

    ////////// system private section////////////
    private long cpuMeas = 0;
    /**
     * Holds the raw arrays, the day stamp and the CPU sample count. When it is new, it is added to
     * ERR_FILE only just before the first save.
     */
    private IniSection sysSection;
    private static final String SYS_SECTION = "ServiceData";
    private static final String SYS_2W_IP_FAILS = "LAST_2WEEKS_IP_FAILS";
    private static final String SYS_2W_KNX_FAILS = "LAST_2WEEKS_KNX_FAILS";
    private static final String SYS_DAY_IP = "LASTDAY_IP_RATE";
    private static final String SYS_DAY_KNX = "LASTDAY_KNX_RATE";
    private static final String SYS_DAY_STAMP = "DAY_AGO_STAMP";
    private static final String SYS_CPU_NUM = "CPU_MEASUREMENTS";

    /**
     * Number of READ_MEM_EVENT_ID ticks so far; once it reaches MAX_READ_OUTS (20 unless the
     * property says otherwise), the retry listener is removed.
     */
    private int mem_read_outs = 0;
    private static final int MAX_READ_OUTS = Integer.getInteger("bje.cp.errmem.max.retries", 20);

    /**
     * Cache for checkSystemState, so the bundle scan and the faultReason it sets happen once even
     * though the check is called from both loadFile and readErrorLog.
     */
    private boolean isChecked = false;
    private boolean  isStateOK = true;

    /**
     * Constructor.
     * 
     * @param bc
     *            the bundle context of the class.
     */
    public ErrorLog(BundleContext bc) {
	// The listener is registered before loading so that a Timer registered later still reaches
	// addingService. loadFile runs before any schedule exists, so the sections are in place before
	// the first timer() call.
	this.bc = bc;

	// create listener form time scheduler here.
	try {
	    // An InvalidSyntaxException can only come from a bad filter; FILTER is a constant, and the
	    // exception is ignored.
	    bc.addServiceListener(this, ErrorLog.FILTER);
	} catch (InvalidSyntaxException e) {
	}
	
	// don't schedule timers here!
	loadFile();
	
	// just simulate "adding service"
	ServiceReference refs = bc
		.getServiceReference(Timer.class.getName());
	// A Timer that is already registered produces no REGISTERED event, so the callback is called
	// directly here.
	if (refs != null) {
	    addingService(refs);
	}

    }

    /**
     * Remove all the schedules.
     */
    public synchronized void cleanup() {
	// Synchronized like timer(), so the schedules cannot be removed while a callback on this
	// object is running.
	ServiceReference refs = bc
		.getServiceReference(Timer.class.getName());
	if (refs != null) {
	    removedService(refs);
	}
    }

    /**
     * Called if there is any change in the registered services.
     * 
     * @param event
     *            Event caused by a change in the registered services.
     */
    public void serviceChanged(ServiceEvent event) {
	ServiceReference ref = event.getServiceReference();

	// Only REGISTERED and UNREGISTERING matter; any other event type is ignored.
	switch (event.getType()) {
	case ServiceEvent.REGISTERED:
	    addingService(ref);
	    break;
	case ServiceEvent.UNREGISTERING:
	    removedService(ref);
	    break;
	}
    }

    /**
     * Add all the listeners to the counters and all the schedules of the
     * updates.
     * 
     * @param ref
     *            the referrence to the checked service.
     */
    private void addingService(ServiceReference ref) {

	// Reads the two periods in milliseconds from system properties (defaults 3600000 and 300000),
	// then registers the hourly and five-minute callbacks.
	Timer tim = (Timer) bc.getService(ref);

	int main_timeout = Integer.getInteger("bje.cp.sys.errlog.mainTimeout", 3600000);
	int short_timeout = Integer.getInteger("bje.cp.sys.errlog.shortTimeout", 300000);
	
	if (Logger.isDebugOn()) {
	    Logger.debug("Using timeouts for mainTimer: "+main_timeout+", shortTimer: "+short_timeout);
	}
	
	// timer criteria depend on system properties
	tim.addNotifyListener(this, 1, 1, main_timeout, ErrorLog.MAIN_EVENT_ID); // 1 hour by default
	tim.addNotifyListener(this, 1, 1, short_timeout, ErrorLog.TEMP_EVENT_ID); // 5 minutes by default
	
	// if the error memory does not exist, scheduler another read after 30 seconds
	if (!isErrorMemMounted()) {
	    // Retries reading the error log every 30 seconds while the error memory is not mounted;
	    // timer() counts the attempts and removes this listener itself.
	    tim.addNotifyListener(this, 1, 1, 30000L, READ_MEM_EVENT_ID);
	    Logger.info("ERR_MEM does not exist. Schedule another read of error log in 30 seconds.");
	}
	
	// Only the listener registrations are kept; the service object is released straight away.
	bc.ungetService(ref);
    }

    /**
     * Remove all the listeners from the counters and all the schedulers of the
     * updates.
     * 
     * @param ref
     *            the referrence to the checked service.
     */
    private void removedService(ServiceReference ref) {
	// Removes all three listeners, including READ_MEM_EVENT_ID even when it was never added or has
	// already been removed.
	Timer tim = (Timer) bc.getService(ref);

	tim.removeListener(this, ErrorLog.MAIN_EVENT_ID);
	tim.removeListener(this, ErrorLog.TEMP_EVENT_ID);
	tim.removeListener(this, READ_MEM_EVENT_ID);

	bc.ungetService(ref);
    }

    /**
     * Read the file with the error log. If it does not exist create it. Add the
     * previous stats, these are up to the last write of the file. Increase:
     * startups, ok startups, total startups, other.
     */
    private void loadFile() {
	
	// Must be read before readErrorLog, because readErrorLog creates STAT_MARK at its end; true
	// means this is the first start after an OS boot.
	boolean dmesgBackup = !STAT_MARK.exists();
	
	if (isErrorMemMounted()) {
	    Logger.info("ERR_MEM exists on boot. Will be read out.");
	    readErrorLog();
	}
	
	// On the first start after boot, the previous dmesg.log is moved aside before the new kernel
	// log is saved.
	saveDmesg(dmesgBackup);
	
	// execute setwd.sh (this should write to eeprom the new error level)
	try {
	    // Runs after readErrorLog has read the watchdog counters from the EEPROM. A failure or
	    // timeout is only logged and does not stop loading.
	    TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(SET_WD, 1000, false, null);
	    tmp.waitFor();
	} catch (Exception ex) {
	    Logger.error("Could not execute setwd script.", ex);
	}
	
	// The marker file for update mode is checked here and decides how a failed bundle check is
	// reported and whether update-ok.sh runs.
	boolean isUpdateMode = IS_UPDATE.exists();

	// Check whether the GUI components started. If any of them has not
	// started, generate Firmware Fault.
	if (!checkSystemState()) {
	    // In update mode the fault reason is always 4, whatever checkSystemState stored; otherwise
	    // faultReason from that check (3 or 4) is used. Either way the method returns without
	    // running the success steps.
	    if (isUpdateMode) {
		Logger.error("Update mode not successful. One of the core bundles did not start. System will reboot in other partition.");
		FaultManager fm = getFaultManager();
		if (fm != null)
		    fm.fault(4,
			"Update mode not successful. One of the core bundles did not start. System will reboot in other partition.");
		return;
	    } else {
		FaultManager fm = getFaultManager();
		if (fm != null)
		    fm.fault(faultReason, "One of the core bundles did not start");
		return;
	    }
	} else {
	    // When all bundles are up, update mode is confirmed with the script and a system property.
	    // Otherwise a leftover update-failed marker is turned into a property and deleted, so it
	    // is reported only once.
	    if (isUpdateMode) {
		// execute update-ok.sh
		try {
		    TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(UPDATE_OK, 1000, false, null);
		    tmp.waitFor();
		} catch (Exception ex) {
		    Logger.error("Could not execute update-ok script.", ex);
		}
		//set an mBS property that update mode has finished successfully
		System.setProperty("com/zennotec/system/updateok", "true");
	    }else if(UPDATE_FAILED.exists()){
		//setting an mBS property that the update has failed
		System.setProperty("com/zennotec/system/updatefail", "true");
		// Deleting the marker stops the failure property from being set again at the next start.
		UPDATE_FAILED.delete();
	    }
	}
    }
    
    /**
     * Fills ERR_FILE and every section field from the stored log (each section is created when
     * missing) and merges in fresh hardware readings. On a framework restart it turns stored
     * totals into baselines, then saves and writes STAT_MARK. Called at load time, or later from
     * timer() once the error memory is mounted.
     */
    private void readErrorLog(){
	Logger.info("Reading our error log...");
	if (ERR_LOG.exists()) {
	    try {
		ERR_FILE.load(ERR_LOG);
	    } catch (IOException e) {
		Logger.error("Could not load file.", e);
	    }
	}

	// getSection with false returns null when the section is absent, hence the create-and-add
	// pattern used for every section.
	hwSection = ERR_FILE.getSection(HW_PARAMS, false);
	if (hwSection == null) {
	    hwSection = new IniSection(HW_PARAMS);
	    ERR_FILE.addSection(hwSection);
	}

	String serNum = System.getProperty("bje.cp.atmel.serial");
	String cpFwVer = System.getProperty("bje.cp.fwversion");

	// Serial number and firmware version are overwritten from system properties on every load, so
	// the log always shows the current values.
	hwSection.setValue(HW_SERIAL, serNum);
	hwSection.setValue(HW_FIRMWARE, cpFwVer);

	// getIntArray and getLong below read from this section, so it must exist even when it is not
	// yet part of ERR_FILE.
	sysSection = ERR_FILE.getSection(SYS_SECTION, false);
	if (sysSection == null) {
	    sysSection = new IniSection(SYS_SECTION);
	    // don't add, yet; it is added just before saving
	}

	genSection = ERR_FILE.getSection(GEN_PARAMS, false);
	if (genSection == null) {
	    genSection = new IniSection(GEN_PARAMS);
	    ERR_FILE.addSection(genSection);
	}

	// The stored operating hours are published as a property straight away; the hourly tick later
	// republishes them as stored plus elapsed hours.
	op_hours_file = getLong(genSection, OP_HOURS, 0);
	System.setProperty(CP_OP_HOURS, String.valueOf(op_hours_file));


	// The ten EEPROM counters replace the stored values outright rather than being added to them,
	// because the EEPROM already holds the totals.
	long[] ee = readEEPROM();
	genSection.setValue(ATMEL_WD, String.valueOf(ee[0]));
	genSection.setValue(KERNEL_WD, String.valueOf(ee[1]));
	genSection.setValue(MBSA_WD, String.valueOf(ee[2]));
	genSection.setValue(POWEROFF_WD, String.valueOf(ee[3]));
	genSection.setValue(FAULT_MBS_RESTART, String.valueOf(ee[4]));
	genSection.setValue(FAULT_OS_RESTART, String.valueOf(ee[5]));
	genSection.setValue(TOO_MANY_PROC_RESTART, String.valueOf(ee[6]));
	genSection.setValue(CPU_HIGH_RESTART, String.valueOf(ee[7]));
	genSection.setValue(MEM_LOW_RESTART, String.valueOf(ee[8]));
	genSection.setValue(MBS_TIMEOUT_RESTART, String.valueOf(ee[9]));

	supSection = ERR_FILE.getSection(STARTUP_PARAMS, false);
	if (supSection == null) {
	    supSection = new IniSection(STARTUP_PARAMS);
	    ERR_FILE.addSection(supSection);
	}

	// Only on the first start after boot: the previous uptime moves to the second slot and the
	// current uptime becomes the first. For example, Last1 "35.2" becomes Last2 and Last1 becomes
	// "33.9".
	if (!STAT_MARK.exists()) {
	    String last1 = getString(supSection, LAST1_STARTS, "0");
	    supSection.setValue(LAST2_STARTS, last1);
	    supSection.setValue(LAST1_STARTS, uptime());
	}

	// Every successful load increments the OK count, including loads after a framework restart,
	// whereas the total boots change only after an OS boot.
	boolean sysState = checkSystemState();

	if (sysState) {
	    int soks = getInt(supSection, OK_STARTS, 0) ;
	    soks++;
	    supSection.setValue(OK_STARTS, String.valueOf(soks));
	}

	// Adds the count from total-boots.txt, which getTotalBootsFromFile deletes after reading, or 1
	// when that file is absent. For example, 40 stored plus an absent file gives 41.
	if (!STAT_MARK.exists()) {
	    int totBoots = getInt(supSection, TOTAL_STARTS, 0);
	    int totBootsFromFile = getTotalBootsFromFile();
	    supSection.setValue(TOTAL_STARTS, String.valueOf(totBoots + totBootsFromFile));
	}

	intSection = ERR_FILE.getSection(INTERFACES, false);
	if (intSection == null) {
	    intSection = new IniSection(INTERFACES);
	    ERR_FILE.addSection(intSection);
	}
	
	eth_cont_file = getLong(intSection, ETH_CONTACTS, 0);
	knx_cont_file = getLong(intSection, KNX_CONTACTS, 0);
	camera_cont_file = getLong(intSection, CAMERA_CONTACTS, 0);

	knx_inv_ext_file = getLong(intSection, KNX_INVALID_EXT, 0);
	knx_inv_int_file = getLong(intSection, KNX_INVALID_INT, 0);

	knx_totalfails_file = getLong(intSection, KNX_FAILS, 0);
	ip_totalfails_file = getLong(intSection, KNXIP_FAILS, 0);


	// Restores the 14 daily and 24 hourly slots; when a key is missing, the array keeps its zeros.
	getIntArray(sysSection, SYS_2W_IP_FAILS, ipFails);
	getIntArray(sysSection, SYS_2W_KNX_FAILS, knxFails);
	getIntArray(sysSection, SYS_DAY_IP, ipSent);
	getIntArray(sysSection, SYS_DAY_KNX, knxSent);
	// With no stored stamp, the current time is used and stored, so a fresh log starts its first
	// day now.
	dayStamp = getLong(sysSection, SYS_DAY_STAMP,System.currentTimeMillis());
	sysSection.setValue(SYS_DAY_STAMP,String.valueOf(dayStamp));

	// Catches a day boundary that passed while the device was down, before the hourly tick first
	// runs.
	if(System.currentTimeMillis() - dayStamp > dayMillis){
	    handle1DayChange();
	}

	atmelSection = ERR_FILE.getSection(ATMEL, false);
	if (atmelSection == null) {
	    atmelSection = new IniSection(ATMEL);
	    ERR_FILE.addSection(atmelSection);
	}

	atmel_unknown_file = getLong(atmelSection, ATMEL_UNKNOWN, 0);
	atmel_timeout_file = getLong(atmelSection, ATMEL_TIMEOUT, 0);
	atmel_rtt_file     = getLong(atmelSection, ATMEL_RTT, 0);

	irdaSection = ERR_FILE.getSection(IRDA, false);
	if (irdaSection == null) {
	    irdaSection = new IniSection(IRDA);
	    ERR_FILE.addSection(irdaSection);
	}

	unknownirda_file = getLong(irdaSection, UNKNOWN_IRDA, 0);
	totalirda_file   = getLong(irdaSection, TOTAL_IRDA, 0);

	rtcSection = ERR_FILE.getSection(RTC, false);
	if (rtcSection == null) {
	    rtcSection = new IniSection(RTC);
	    ERR_FILE.addSection(rtcSection);
	}

	// Defaults 100 and 0 mirror the field initialisers, so a missing entry is replaced by the
	// first reading.
	minRTC = getDouble(rtcSection, RTC_MIN_TEMP, 100);
	maxRTC = getDouble(rtcSection, RTC_MAX_TEMP, 0);

	// Without the AtmelHandler service, the room-temperature bounds keep their stored values.
	AtmelHandler at = getAtmel();
	if (at != null) {
	    double extTemp = at.getRoomTemperature();
	    minRTC = Math.min(minRTC, extTemp);
	    maxRTC = Math.max(maxRTC, extTemp);
	}

	rtcSection.setValue(RTC_MIN_TEMP, String.valueOf(minRTC));
	rtcSection.setValue(RTC_MAX_TEMP, String.valueOf(maxRTC));

	cpuSection = ERR_FILE.getSection(CPUTEMP, false);
	if (cpuSection == null) {
	    cpuSection = new IniSection(CPUTEMP);
	    ERR_FILE.addSection(cpuSection);
	}

	maxCPUTemp = getDouble(cpuSection, MAX_CPUTEMP, 0);
	avgCPUTemp = getDouble(cpuSection, AVG_CPUTEMP, 0);

	// One CPU sample is taken at load and folded into the running mean: with cpuMeas 3, mean 40
	// and a reading of 44, the mean becomes (3*40+44)/4 = 41 and cpuMeas becomes 4.
	cpuMeas = getLong(sysSection, SYS_CPU_NUM, 0); // kept in the system private section
	double newTemp = getCPUTemp();
	maxCPUTemp = Math.max(maxCPUTemp, newTemp);
	avgCPUTemp = ((cpuMeas*avgCPUTemp) + newTemp) / (cpuMeas + 1);
	cpuMeas++;

	sysSection.setValue(SYS_CPU_NUM,String.valueOf(cpuMeas));
	cpuSection.setValue(MAX_CPUTEMP, String.valueOf(maxCPUTemp));
	cpuSection.setValue(AVG_CPUTEMP, String.valueOf(avgCPUTemp));


	cfSection = ERR_FILE.getSection(CF_CARD, false);
	if (cfSection == null) {
	    cfSection = new IniSection(CF_CARD);
	    ERR_FILE.addSection(cfSection);
	}
	cfread_file = getLong(cfSection, READ_NUM, 0);
	cfwrite_file = getLong(cfSection, WRITE_NUM, 0);

	netSection = ERR_FILE.getSection(NETWORK, false);
	if (netSection == null) {
	    netSection = new IniSection(NETWORK);
	    ERR_FILE.addSection(netSection);
	}

	ethrx_packs = getDouble(netSection, ETH_RX_PACKS, 0);
	ethrx_mb    = getDouble(netSection, ETH_RX_MB, 0);

	ethtx_packs = getDouble(netSection, ETH_TX_PACKS, 0);
	ethtx_mb    = getDouble(netSection, ETH_TX_MB, 0);

	ethtx_errors    = getLong(netSection, ETH_TX_ERRORS, 0);
	ethrx_errors    = getLong(netSection, ETH_RX_ERRORS, 0);


	wlanrx_packs = getDouble(netSection, WLAN_RX_PACKS, 0);
	wlanrx_mb    = getDouble(netSection, WLAN_RX_MB, 0);

	wlantx_packs = getDouble(netSection, WLAN_TX_PACKS, 0);
	wlantx_mb    = getDouble(netSection, WLAN_TX_MB, 0);

	wlanrx_errors    = getLong(netSection, WLAN_RX_ERRORS, 0);
	wlantx_errors    = getLong(netSection, WLAN_TX_ERRORS, 0);


	ipChanges   = getLong(netSection, IP_CHANGES,0);


	massSection = ERR_FILE.getSection(MASS_STOR, false);
	if (massSection == null) {
	    massSection = new IniSection(MASS_STOR);
	    ERR_FILE.addSection(massSection);
	}
	usbMounts_file=getLong(massSection,USB_MOUNTS,0);
	usbErrMounts_file=getLong(massSection,USB_ERRORMOUNTS,0);
	sdMounts_file=getLong(massSection,SD_MOUNTS,0);
	sdErrMounts_file=getLong(massSection,SD_ERRORMOUNTS,0);



	// After a framework restart the live counters already include what the log holds, so each
	// baseline becomes stored minus current. For example, 500 MB stored with 120 MB counted now
	// gives 380, and later writes of 380 plus the live value start again at 500. When current
	// exceeds stored, the helpers return current.
	if (STAT_MARK.exists()) {
	    // only at start; not scheduled!

	    atmel_unknown_file = safeSubLong("atmel_unknown_file",atmel_unknown_file,getAtmelStat("unknown", 0));
	    atmel_timeout_file = safeSubLong("atmel_timeout_file", atmel_timeout_file, getAtmelStat("timeout", 0));
	    totalirda_file = safeSubLong("totalirda_file", totalirda_file, getAtmelStat("ir",0));

	    // The flash counters follow the same baseline rule; cfoper_mem is reused by the hourly
	    // tick.
	    getCFReadWrite(cfoper_mem);
	    cfread_file    = safeSubLong("cfread_file",   cfread_file,    cfoper_mem[0]);
	    cfwrite_file   = safeSubLong("cfwrite_file",  cfwrite_file,   cfoper_mem[1]);

	    // read current stats
	    ethrx_mb = safeSubDouble("ethrx_mb",ethrx_mb, readNet("eth0","rx_bytes",BFACTOR));
	    // Byte counters are converted to MB and packet counters to thousands, matching the units
	    // written by the hourly tick.
	    ethtx_mb = safeSubDouble("ethtx_mb", ethtx_mb, readNet("eth0","tx_bytes",BFACTOR));
	    ethrx_packs = safeSubDouble("ethrx_packs", ethrx_packs, readNet("eth0","rx_packets",1000));
	    ethtx_packs = safeSubDouble("ethtx_packs", ethtx_packs, readNet("eth0","tx_packets",1000));

	    ethrx_errors = safeSubLong("ethrx_errors", ethrx_errors, readNet("eth0","rx_errors"));
	    ethtx_errors = safeSubLong("ethtx_errors", ethtx_errors, readNet("eth0","tx_errors"));

	    wlanrx_mb = safeSubDouble("wlanrx_mb", wlanrx_mb, readNet("wlan0","rx_bytes",BFACTOR));
	    wlantx_mb = safeSubDouble("wlantx_mb", wlantx_mb, readNet("wlan0","tx_bytes",BFACTOR));
	    wlanrx_packs = safeSubDouble("wlanrx_packs", wlanrx_packs, readNet("wlan0","rx_packets",1000));
	    wlantx_packs = safeSubDouble("wlantx_packs",wlantx_packs, readNet("wlan0","tx_packets",1000));

	    wlanrx_errors = safeSubLong("wlanrx_errors", wlanrx_errors, readNet("wlan0","rx_errors"));
	    wlantx_errors = safeSubLong("wlantx_errors", wlantx_errors, readNet("wlan0","tx_errors"));
	}

	// always read new values
	mem_eth_rx = readNet("eth0","rx_bytes",BFACTOR);
	// Together with mem_eth_rx, these snapshots are taken after every load and become the
	// reference for the wrap check in the update methods.
	mem_eth_tx = readNet("eth0","tx_bytes",BFACTOR);
	mem_wlan_rx = readNet("wlan0","rx_bytes",BFACTOR);
	mem_wlan_tx = readNet("wlan0","tx_bytes",BFACTOR);
	if (Logger.isDebugOn()) {
	    Logger.debug("[load] network bytes snapshot : mem_eth_rx="+mem_eth_rx+" mem_eth_tx="+mem_eth_tx+
		    " mem_wlan_rx="+mem_wlan_rx+" mem_wlan_tx="+mem_wlan_tx);
	}

	// A new ServiceData section is added here, so it is written with the first save.
	if (ERR_FILE.getSection(SYS_SECTION, false) == null) {
	    ERR_FILE.addSection(sysSection);
	}

	if(!ERR_LOG.getParentFile().exists()){
	    ERR_LOG.getParentFile().mkdirs();
	}

	// Saved with backup rotation, so the log from before this boot becomes errlog.0.
	if (!atomicSave(true)) {
	    Logger.error("Could not save file.");
	}

	// An empty STAT_MARK file is enough; only its existence is tested, and it marks the current OS
	// boot as already counted.
	try {
	    STAT_MARK.getParentFile().mkdirs();
	    FileOutputStream fos = new FileOutputStream(STAT_MARK);
	    fos.close();
	} catch (IOException e) {
	    Logger.error("Could not make state mark.", e);
	}
    }

    /**
     * Called with true only on the first start after boot and with false from the hourly tick.
     * When dmesg-log.sh exits with a non-zero code or fails, the method returns before the size
     * check.
     */
    private void saveDmesg(boolean doBackup) {

	if (Logger.isDebugOn()) {
	    Logger.debug("saveDmesg(" + doBackup + ")");
	}

	// The unmounted case is only logged with a stack trace; the rename and delete below are still
	// attempted.
	if (doBackup) {
	    // make backup (only files in /mnt/errormem/dmesg folder)
	    // make sure we've got error memory still mounted!
	    if (!isErrorMemMounted()) {
		Logger.error("Error memory is not mounted! Failed to backup old "
			+ DMESG_LOG.getAbsolutePath(),
			new Throwable("stackDump"));
	    }
	    // Moves the previous boot's dmesg.log to dmesg.old, replacing nothing else; a failed
	    // rename is only reported in the debug log.
	    if (DMESG_LOG.exists()) {
		File backup = new File(rootPath("/mnt/errormem/dmesg/dmesg.old"));
		File f = new File(DMESG_LOG.getAbsolutePath());
		if (Logger.isDebugOn()) {
		    Logger.debug("Backuping old " + DMESG_LOG.getAbsolutePath());
		}
		boolean res = f.renameTo(backup);
		if (Logger.isDebugOn()) {
		    Logger.debug("[saveDmesg] backuped old dmesg to "
			    + backup.getAbsolutePath() + ", res=" + res);
		}
	    }
	    // dmesg.bak is removed on each first start after boot; no other use of it appears here.
	    File tmp = new File(rootPath("/mnt/errormem/dmesg/dmesg.bak"));
	    if (tmp.exists()) {
		// no exception expected
		tmp.delete();
	    }
	}

	try {
	    // The script gets 1000 as its timeout argument for TerminalMonitoredProcess; its exit code
	    // decides whether the size check runs.
	    TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(DMESG_SAVE, 1000, false, null);
	    int res = tmp.waitFor();
	    if (res != 0) {
		Logger.error("[saveDmesg] script "+DMESG_SAVE[0]+" failed with error: "+res);
		return;
	    }
	} catch (Exception ex) {
	    Logger.error("Could not execute "+DMESG_SAVE[0]+" script.", ex);
	    return;
	}

	// handle dmesg.log truncation
	long len = DMESG_LOG.length();
	// Above 1 MB, dmesg.log is moved to dmesg.old and restarted with a single marker line that
	// points to the old file.
	if (len > BFACTOR) {
	    if (Logger.isDebugOn()) {
		Logger.debug("[saveDmesg] Truncating " + DMESG_LOG.getAbsolutePath() + " size=" + len);
	    }
	    // rename to /mnt/errormem/dmesg/dmesg.old
	    File f = new File(DMESG_LOG.getAbsolutePath());
	    File backup = new File(rootPath("/mnt/errormem/dmesg/dmesg.old"));
	    f.renameTo(backup);
	    if (Logger.isDebugOn()) {
		Logger.debug("[saveDmesg] backuped old dmesg to " + backup.getAbsolutePath());
	    }
	    // The marker bytes use the platform default charset, since getBytes is called without one.
	    byte[] msg = new String("\n---- log was truncated (check " + backup.getAbsolutePath() + ") ---\n").getBytes();
	    try {
		FileOutputStream os = new FileOutputStream(DMESG_LOG);
		os.write(msg);
		os.close();
	    } catch (Exception e) {
		Logger.error("[saveDmesg] truncating failed!", e);
	    }
	}
    }

    /**
     * Starts a new day slot: it resets the stamp, shifts the two-week fail arrays so the oldest
     * day drops out, puts the router's current lost counts into slot 0, and rewrites the raw
     * arrays and their 14-day sums.
     */
    private void handle1DayChange(){
	dayStamp = System.currentTimeMillis();
	sysSection.setValue(SYS_DAY_STAMP, String.valueOf(dayStamp));

	// After the shift, slot 0 is 0, so a router that reports -1 or is missing leaves today at
	// zero.
	shiftArrayRight(ipFails);
	shiftArrayRight(knxFails);


	KNXRouterStat router = getRouterStat();
	if (router != null) {
	    int lostIP = router.getLostIP();
	    if (lostIP != -1) {
		ipFails[0] = lostIP;	    // set the new last FAILS
	    }
	    int lostKNX = router.getLostKNX();
	    if (lostKNX != -1) {
		knxFails[0] = lostKNX;
	    }
	}

	setIntArray(sysSection, SYS_2W_IP_FAILS, ipFails);
	setIntArray(sysSection, SYS_2W_KNX_FAILS, knxFails);

	// The two-week sums go to the public Interfaces section, and the raw arrays stay in
	// ServiceData.
	intSection.setValue(KNXIP_FAILS2WEEKS, String.valueOf(sumArray(ipFails)));
	intSection.setValue(KNX_FAILS2WEEKS, String.valueOf(sumArray(knxFails)));
    }

    /**
     * These getters never throw: a missing key or a value that cannot be parsed yields the given
     * default.
     */
    private String getString(IniSection section, String key, String def) {
	String res = section.getValue(key);
	if (res == null) {
	    res = def;
	}
	return res;
    }

    private int getInt(IniSection section, String key, int def) {
	int res = def;
	try {
	    res = Integer.parseInt(section.getValue(key));
	} catch (Exception e) {
	}
	return res;
    }

    private long getLong(IniSection section, String key, long def) {
	long res = def;
	try {
	    res = Long.parseLong(section.getValue(key));
	} catch (Exception e) {
	}
	return res;
    }

    private double getDouble(IniSection section, String key, double def) {
	double res = def;
	try {
	    res = Double.parseDouble(section.getValue(key));
	} catch (Exception e) {
	}
	return res;
    }

    /**
     * Parses a comma list into arr from index 0; a trailing comma gives no empty token, so
     * "5,0,3," fills three slots. The stored list must have no more entries than arr has slots.
     */
    private void getIntArray(IniSection section, String key, int[] arr){
	String val = section.getValue(key);
	if(val == null){
	    return;
	}
	StringTokenizer sTok = new StringTokenizer(val,",");
	int i=0;
	while(sTok.hasMoreTokens()){
	    String tok = sTok.nextToken();
	    arr[i] = Integer.parseInt(tok);
	    ++i;
	}
    }

    /**
     * Writes every slot followed by a comma, e.g. {5,0,3} becomes "5,0,3,", which getIntArray
     * reads back unchanged.
     */
    private void setIntArray(IniSection section, String key, int[] arr){
	StringBuffer sb = new StringBuffer(arr.length*4);
	for(int i=0;i<arr.length;++i){
	    sb.append(String.valueOf(arr[i])).append(',');
	}
	section.setValue(key,sb.toString());
    }

    private int sumArray(int[] arr){
	int res=0;
	for(int i=0;i<arr.length;++i){
	    res+=arr[i];
	}
	return res;
    }

    /**
     * Moves each slot one index up, dropping the last, and clears slot 0. For example, {4,7,9}
     * becomes {0,4,7}.
     */
    private void shiftArrayRight(int[] arr){
	for(int i=arr.length-1;i>0;--i){
	    arr[i]=arr[i-1];
	}
	arr[0]=0;
    }


    /**
     * Returns the first line of the file, or def on an IOException; the reader is closed on both
     * paths, and the failure is logged only when debug is on.
     */
    private String readLine(String file, String def) {
	BufferedReader read = null;
	try {
	    read = new BufferedReader(new InputStreamReader(
		    new FileInputStream(file)));
	    def = read.readLine();
	    read.close();
	} catch (IOException ex) {
	    if (read != null) {
		try {
		    read.close();
		} catch (Exception e) {
		}
	    }
	    if (Logger.isDebugOn()) {
		Logger.error("Could not read file: " + file, ex);
	    }
	}
	return def;
    }

    /**
     * Returns the first field of /proc/uptime, the seconds since boot, e.g. "1234.56 4000.12"
     * gives "1234.56". The path is used as given and does not go through rootPath.
     */
    private String uptime() {
	String line = readLine("/proc/uptime", "");

	if (line.indexOf(' ') > -1) {
	    line = line.substring(0, line.indexOf(' '));
	}

	return line;
    } // uptime

    /**
     * Reads one counter from the demuxer statistics folder under rootPath; when it cannot be read
     * or parsed, def is returned, so callers pass their previous value to keep it.
     */
    private long getAtmelStat(String file, long def) {
	String line = readLine(rootPath("/dev/atmel_demuxer/statistics/" + file), "");
	try {
	    def = Long.parseLong(line.trim());
	} catch (Exception e) {
	}
	return def;
    }

    /**
     * Returns 1 when the file is absent or unreadable. The file is deleted after reading, so its
     * count is added to the total only once.
     */
    private int getTotalBootsFromFile() {
	int res = 1;
	if (!TOT_BOOTS.exists()) {
	    return res;
	}
	String line = readLine(TOT_BOOTS.getAbsolutePath(), "");
	TOT_BOOTS.delete();
	try {
	    res = Integer.parseInt(line.trim());
	} catch (Exception e) {
	}
	return res;
    }

    /**
     * An unreadable or non-numeric sensor value yields 0, which can still lower the mean and is
     * fed into it like any sample.
     */
    private double getCPUTemp() {
	double def = 0;
	String line = readLine(CPU_TEMP, "");
	try {
	    def = Double.parseDouble(line);
	} catch (Exception e) {
	}
	return def;
    }

    private double getExtTemp() {
	double def = 0;
	String line = readLine(EB_TEMP, "");
	try {
	    def = Double.parseDouble(line);
	} catch (Exception e) {
	}
	return def;
    }

    /*
     * Fetch a line from a specific file (flashStats).
     */
    private void getCFReadWrite(int[] res) {
	// The first field of a Linux block stat line is completed reads, and the fifth is completed
	// writes. If any token is missing or not a number, both results are set to 0.
	String line = readLine(FLASH_STATS, "");
	StringTokenizer st = new StringTokenizer(line, " \t");
	try {
	    res[0] = Integer.parseInt(st.nextToken());
	    st.nextToken();
	    st.nextToken();
	    st.nextToken();
	    res[1] = Integer.parseInt(st.nextToken());
	} catch (Exception e) {
	    res[0] = 0;
	    res[1] = 0;
	}
    }

    /**
     * Raw counter from /sys/class/net/<iface>/statistics; a missing interface or file, or a bad
     * value, gives 0.
     */
    private long readNet(String iface, String file){
	long res = 0;
	if(!new File("/sys/class/net/"+iface+"/statistics/"+file).exists()){
	    return res;
	}
	String line = readLine("/sys/class/net/"+iface+"/statistics/"+file, "");
	try {
	    res = Long.parseLong(line.trim());
	} catch (Exception e) {
	    if (Logger.isDebugOn()) {
		Logger.error("Failed parsing '/sys/class/net/"+iface+"/statistics/"+file+"' -> "+line, e);
	    }
	}
	return res;
    }

    /**
     * Scaled variant: the counter is divided by factor and cut to three decimals, e.g. 3,145,728
     * bytes with BFACTOR gives 3.0 MB, and 12,345 packets with 1000 gives 12.345.
     */
    private double readNet(String iface, String file,float factor){
	double res = 0;
	if(!new File("/sys/class/net/"+iface+"/statistics/"+file).exists()){
	    return res;
	}
	String line = readLine("/sys/class/net/"+iface+"/statistics/"+file, "");
	try {
	    long v = Long.parseLong(line.trim());
	    // Masking clears the sign bit, so a counter read back as a negative long is treated as a
	    // large positive one before the division.
	    res = (v & 0x7FFFFFFFFFFFFFFFl)/factor; // see, kernel counter can become a negative integer
	    // rounding
	    long rnd = (long)(res*1000.0);
	    // Truncates rather than rounds: 1.23456 becomes 1.234.
	    res = rnd/1000.0;
	} catch (Exception e) {
	    if (Logger.isDebugOn()) {
		Logger.error("Failed parsing '/sys/class/net/"+iface+"/statistics/"+file+"' -> "+line, e);
	    }
	}
	return res;
    }

    /**
     * The script prints ten hexadecimal lines in the order the counters are stored in genSection,
     * e.g. "1a" gives 26. If reading or parsing fails partway, the values parsed so far are kept
     * and the rest stay 0.
     */
    private long[] readEEPROM() {
	long[] res = new long[10];
	try {
	    MonitoredProcess mp1 = new MonitoredProcess(ErrorLog.EEPROM_READ,
		    1500, false, null);
	    BufferedReader in = new BufferedReader(new InputStreamReader(mp1
		    .getInputStream()));
	    for (int i = 0; i < res.length; ++i) {
		String line = in.readLine();
		// Each line is parsed as base 16, not decimal.
		res[i] = Long.parseLong(line, 16);
	    }
	    mp1.waitFor();
	} catch (Exception ex) {
	    Logger.error("Exception while retrieving eeprom data : "
		    + EEPROM_READ[0], ex);
	}

	return res;
    }

    /**
     * Check whether all required bundles started.
     * If a needed bundle has not started the system should restart.
     * According to this result true or false is returned.
     * @return true if the required bundles are up and started.
     * In the other case false.
     */
    private boolean checkSystemState() {
	// Only the first call scans the bundles; later calls return the cached result, so faultReason
	// matches the state found the first time.
	if (isChecked) {
	    return isStateOK;
	}
	
	isChecked = true;
	isStateOK = true;

	// Only the widgets and shell bundles are checked; the scan stops at the first one that is not
	// ACTIVE, which sets faultReason to 3 or 4.
	Bundle[] bundles = bc.getBundles();
	for (int i = 0; i < bundles.length; ++i) {
	    String sn = bundles[i].getSymbolicName();

	    // check
	    if ("com.zennotec.cp.gui.widgets".equals(sn)) {
		if (bundles[i].getState() != Bundle.ACTIVE) {
		    isStateOK = false;
		    faultReason = 3; // OS restart
		    Logger.error("Generating OS restart. Bundle 'com.zennotec.cp.gui.widgets' is in state: "
			    + bundles[i].getState());
		    break;
		}
	    }
	    // check
	    else if ("com.zennotec.cp.gui.shell".equals(sn)) {
		if (bundles[i].getState() != Bundle.ACTIVE) {
		    isStateOK = false;
		    faultReason = 4; // OS clean restart
		    Logger.error("Generating OS clean restart. Bundle 'com.zennotec.cp.gui.shell' is in state: "
			    + bundles[i].getState());
		    break;
		}
	    }
	}

	if (Logger.isDebugOn()) {
	    System.out.println("Returning state: " + isStateOK);
	}

	return isStateOK;
    }

    /**
     * Each lookup helper returns null when no service of that type is registered. The service is
     * released before it is returned, and callers use it only within the current call.
     */
    private Timer getTimer() {
	    ServiceReference refs = bc.getServiceReference(Timer.class.getName());
	if (refs != null) {
	    Timer tim = (Timer) bc.getService(refs);
	    bc.ungetService(refs);
	    return tim;
	}
	return null;
    }

    private KNXRouterStat getRouterStat() {
	ServiceReference refs = bc
		.getServiceReference(KNXRouterStat.class.getName());
	if (refs != null) {
	    KNXRouterStat router = (KNXRouterStat) bc.getService(refs);
	    bc.ungetService(refs);
	    return router;
	}
	return null;
    }

    private AtmelHandler getAtmel() {
	ServiceReference refs = bc
		.getServiceReference(AtmelHandler.class.getName());
	if (refs != null) {
	    AtmelHandler at = (AtmelHandler) bc.getService(refs);
	    bc.ungetService(refs);
	    return at;
	}
	return null;
    }

    private FaultManager getFaultManager() {
	ServiceReference refs = bc
		.getServiceReference(FaultManager.class.getName());
	if (refs != null) {
	    FaultManager fm = (FaultManager) bc.getService(refs);
	    bc.ungetService(refs);
	    return fm;
	}
	return null;
    }

    private EventAdmin getEAdmin() {
	ServiceReference refs = bc
		.getServiceReference(EventAdmin.class.getName());
	if (refs != null) {
	    EventAdmin ea = (EventAdmin) bc.getService(refs);
	    bc.ungetService(refs);
	    return ea;
	}
	return null;
    }

    /*
     * Called by the Timer-s.
     */
    public synchronized void timer(int ev) {
	// Dispatches on the event id given at registration; an unknown id does nothing. Synchronized,
	// so ticks and cleanup on this object never run at the same time.
	switch (ev) {
	// ********** hour update
	case MAIN_EVENT_ID: {
	    // One tick is counted as one operating hour, assuming the main period stays at its 3600000
	    // ms default.
	    op_hours_mem++;
	    genSection.setValue(OP_HOURS, String.valueOf(op_hours_file + op_hours_mem));
	    System.setProperty(ErrorLog.CP_OP_HOURS, String.valueOf(op_hours_file + op_hours_mem));


	    // These properties count only since start, so each is added to the baseline from the file;
	    // when a property is absent, "0" is used.
	    int eth_cont_mem = Integer.parseInt(System.getProperty(ETH_SYS_PROP, "0"));
	    int knx_cont_mem = Integer.parseInt(System.getProperty(KNX_CONTACTS_PROP, "0"));

	    int knx_inv_ext_mem = Integer.parseInt(System.getProperty(KNX_INVALID_EXT_PROP, "0"));
	    int knx_inv_int_mem = Integer.parseInt(System.getProperty(KNX_INVALID_INT_PROP, "0"));

	    intSection.setValue(ETH_CONTACTS, String.valueOf(eth_cont_file + eth_cont_mem));
	    intSection.setValue(KNX_CONTACTS, String.valueOf(knx_cont_file + knx_cont_mem));

	    intSection.setValue(KNX_INVALID_EXT, String.valueOf(knx_inv_ext_file + knx_inv_ext_mem));
	    intSection.setValue(KNX_INVALID_INT, String.valueOf(knx_inv_int_file + knx_inv_int_mem));

	    // The camera count is always written as -1, and camera_cont_file is not used for it.
	    intSection.setValue(CAMERA_CONTACTS, "-1");


	    KNXRouterStat router = getRouterStat();

	    // Each hour the 24 hourly send slots shift, so their sum covers about the last 24 hours.
	    shiftArrayRight(ipSent);
	    shiftArrayRight(knxSent);

	    // On a day boundary, slot 0 receives the router's lost counts through handle1DayChange and
	    // the totals grow by that slot. Otherwise the lost counts are added both to today's slot
	    // and to the lifetime totals.
	    if(System.currentTimeMillis() - dayStamp > dayMillis){
		handle1DayChange();
		// just fix totals
		knx_totalfails_file += knxFails[0];
		ip_totalfails_file += ipFails[0];
	    }else{
		// -1 from the router means no value is available, and that counter is skipped.
		if(router!=null) {
		    int lostIP = router.getLostIP();
		    if(lostIP != -1){
			ipFails[0] += lostIP;
			ip_totalfails_file += lostIP;
			setIntArray(sysSection, SYS_2W_IP_FAILS, ipFails);
		    }

		    int lostKNX = router.getLostKNX();
		    if(lostKNX != -1){
			knxFails[0] += lostKNX;
			knx_totalfails_file += lostKNX;
			setIntArray(sysSection, SYS_2W_KNX_FAILS, knxFails);
		    }
		}
	    }

	    intSection.setValue(KNX_FAILS, String.valueOf(knx_totalfails_file));
	    intSection.setValue(KNXIP_FAILS, String.valueOf(ip_totalfails_file));


	    // Slot 0 of each hourly array is set to the router's send count, not added to it.
	    if(router != null) {
		int allIP = router.getTxToIP();
		int allKNX = router.getTxToKNX();
		if(allIP != -1){
		    ipSent[0] = allIP;
		}
		if(allKNX != -1){
		    knxSent[0] = allKNX;
		}

	    }

	    // The day rate is the sum of the 24 hourly slots.
	    intSection.setValue(KNX_DAYRATE, String.valueOf(sumArray(knxSent)));
	    intSection.setValue(KNXIP_DAYRATE, String.valueOf(sumArray(ipSent)));

	    setIntArray(sysSection, SYS_DAY_IP, ipSent);
	    setIntArray(sysSection, SYS_DAY_KNX, knxSent);

	    // When a read fails, getAtmelStat returns the previous _mem value, so a read failure does
	    // not reset the counters.
	    atmel_unknown_mem = getAtmelStat("unknown", atmel_unknown_mem);
	    atmel_timeout_mem = getAtmelStat("timeout", atmel_timeout_mem);
	    atmel_rtt_mem     = getAtmelStat("rtt_max", atmel_rtt_mem);

	    atmelSection.setValue(ATMEL_UNKNOWN,
		    String.valueOf(atmel_unknown_file + atmel_unknown_mem));
	    atmelSection.setValue(ATMEL_TIMEOUT,
		    String.valueOf(atmel_timeout_file + atmel_timeout_mem));

	    // The round-trip maximum is written only when the live maximum exceeds the stored one;
	    // otherwise the stored value stays.
	    if(atmel_rtt_mem > atmel_rtt_file){
		atmelSection.setValue(ATMEL_RTT,String.valueOf(atmel_rtt_mem));
	    }

	    int unknownirda = Integer.parseInt(System.getProperty(IRDAU_SYS_PROP,"0"));

	    irdaSection.setValue(UNKNOWN_IRDA, String.valueOf(unknownirda_file + unknownirda));
	    // Unknown events come from a system property, and total events from the demuxer's ir
	    // statistics file; both are added to their baselines.
	    totalirda_mem = getAtmelStat("ir", totalirda_mem);
	    irdaSection.setValue(TOTAL_IRDA, String.valueOf(totalirda_file + totalirda_mem));

	    // Temperature values collected by the five-minute ticks are written to the sections only
	    // here, once an hour.
	    rtcSection.setValue(RTC_MIN_TEMP, String.valueOf(minRTC));
	    rtcSection.setValue(RTC_MAX_TEMP, String.valueOf(maxRTC));

	    sysSection.setValue(SYS_CPU_NUM, String.valueOf(cpuMeas));
	    cpuSection.setValue(MAX_CPUTEMP, String.valueOf(maxCPUTemp));
	    cpuSection.setValue(AVG_CPUTEMP, String.valueOf(avgCPUTemp));


	    // cfoper_mem is refreshed and added to the baselines set at load time.
	    getCFReadWrite(cfoper_mem);
	    cfSection.setValue(READ_NUM, String.valueOf(cfread_file + cfoper_mem[0]));
	    cfSection.setValue(WRITE_NUM, String.valueOf(cfwrite_file + cfoper_mem[1]));

	    // Byte totals go through the wrap-checking update methods; packet and error totals below
	    // are simply baseline plus the live counter.
	    updateLanRxStats();
	    updateLanTxStats();

	    // Packet counts are in thousands and cut to three decimals by norm.
	    netSection.setValue(ETH_RX_PACKS, String.valueOf(norm(ethrx_packs + readNet("eth0","rx_packets",1000.0f))));
	    netSection.setValue(ETH_TX_PACKS, String.valueOf(norm(ethtx_packs + readNet("eth0","tx_packets",1000.0f))));
	    netSection.setValue(ETH_RX_ERRORS, String.valueOf(ethrx_errors + readNet("eth0","rx_errors")));
	    netSection.setValue(ETH_TX_ERRORS, String.valueOf(ethtx_errors + readNet("eth0","tx_errors")));
	    updateWlanRxStats();
	    updateWlanTxStats();

	    netSection.setValue(WLAN_RX_PACKS, String.valueOf(norm(wlanrx_packs + readNet("wlan0","rx_packets",1000.0f))));
	    netSection.setValue(WLAN_TX_PACKS, String.valueOf(norm(wlantx_packs + readNet("wlan0","tx_packets",1000.0f))));

	    netSection.setValue(WLAN_RX_ERRORS, String.valueOf(wlanrx_errors + readNet("wlan0","rx_errors")));
	    netSection.setValue(WLAN_TX_ERRORS, String.valueOf(wlantx_errors + readNet("wlan0","tx_errors")));

	    // IP changes, like the mount counts below, are baseline plus a property that counts since
	    // start.
	    int mem_changes = Integer.parseInt(System.getProperty(IP_CHANGES_PROP,"0"));
	    netSection.setValue(IP_CHANGES, String.valueOf(ipChanges + mem_changes));


	    int usbMounts = Integer.parseInt(System.getProperty(USB_MOUNTS_PROP, "0"));
	    massSection.setValue(USB_MOUNTS, String.valueOf(usbMounts_file + usbMounts));
	    int usbErrMounts = Integer.parseInt(System.getProperty(USB_ERRMOUNTS_PROP, "0"));
	    massSection.setValue(USB_ERRORMOUNTS, String.valueOf(usbErrMounts_file + usbErrMounts));
	    int sdMounts = Integer.parseInt(System.getProperty(SD_MOUNTS_PROP, "0"));
	    massSection.setValue(SD_MOUNTS, String.valueOf(sdMounts_file + sdMounts));
	    int sdErrMounts = Integer.parseInt(System.getProperty(SD_ERRMOUNTS_PROP, "0"));
	    massSection.setValue(SD_ERRORMOUNTS, String.valueOf(sdErrMounts_file + sdErrMounts));


	    // Every hourly save rotates the backups, so errlog.0 to errlog.9 hold the previous hourly
	    // states.
	    if (!atomicSave(true)) {
		Logger.error("Could not save file.");
	    }

	    // Checks the size of dmesg.log every hour, without the first-boot backup.
	    saveDmesg(false);

	}
	break;
	case PINGX_EVENT_ID:{

	    try {
		if (Logger.isDebugOn()) {
		    Logger.debug("PINGX_EVENT_ID: lanching pingx command: "+PINGX_CMD);
		}
		// Runs a short X command; when it does not finish in time, the X server is taken to be
		// hung.
		TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(PINGX_CMD, 50, false, null);
		int returnVal = -1;
		try {
		    // An InterruptedException leaves returnVal at -1, which is not treated as a timeout.
		    returnVal = tmp.waitFor(2000, 100, 1); // should get quite result within 2 seconds
		}catch (InterruptedException e) {
		    // got timeout
		}
		if (Logger.isDebugOn()) {
		    Logger.debug("PINGX_EVENT_ID: command completed. return value is: "+returnVal);
		}
		// A result of Integer.MIN_VALUE is handled as a timeout and raises fault 3, the OS-restart
		// reason.
		if (returnVal == Integer.MIN_VALUE) {
		    // timeout
		    Logger.error("ERROR! X-SERVER has hang-up. Generating OS fault - restart.");
		    FaultManager fm = getFaultManager();
		    if (fm != null)
			fm.fault(3, "ERROR! X-SERVER has hang-up. Generating OS fault - restart.");
		}
	    } catch (IOException ex) {
		Logger.error("Cannot execute pingx command: "+PINGX_CMD[0], ex);
	    }
	}
	break;
	case TEMP_EVENT_ID: {
	    // Temperatures are kept in memory only; the hourly tick writes them to the log.
	    AtmelHandler at = getAtmel();
	    double extTemp = at.getRoomTemperature();
	    minRTC = Math.min(minRTC, extTemp);
	    maxRTC = Math.max(maxRTC, extTemp);

	    // Same running mean as in readErrorLog: the new mean is (n*mean + sample) / (n + 1), and n
	    // then grows by one.
	    double newTemp = getCPUTemp();
	    maxCPUTemp = Math.max(maxCPUTemp, newTemp);
	    avgCPUTemp = ((cpuMeas*avgCPUTemp) + newTemp) / (cpuMeas + 1);
	    cpuMeas++;

	    // network byte counters are refreshed on every second tick
	    short_ticks++;
	    // Odd ticks are 1, 3, 5…, so with the default five-minute period the byte totals refresh
	    // every ten minutes, starting at the first tick.
	    if(short_ticks % 2 == 1){
		updateLanRxStats();
		updateLanTxStats();
		updateWlanRxStats();
		updateWlanTxStats();
	    }
	}
	break;

	///////////////// special events //////////////////////
	// try to read error memory, try for MAX_READ_OUTS times
	case READ_MEM_EVENT_ID: {
	    // Counts the attempt before the mount check, so the listener is removed at attempt
	    // MAX_READ_OUTS whether or not the memory is mounted by then.
	    mem_read_outs ++;
	    Timer tim = getTimer();
	    // On the last attempt, the listener is removed first, but the read below still happens if
	    // the memory is mounted.
	    if (mem_read_outs >= MAX_READ_OUTS) {
		// kill this
		if (tim != null) tim.removeListener(this, READ_MEM_EVENT_ID);
		Logger.info("Last attempt to read ERR_MEM.");
	    }

	    // While the memory is not mounted, this tick ends here and the next 30-second tick tries
	    // again.
	    if (!isErrorMemMounted()) {
		Logger.info("ERR_MEM still does not exist. attempt="+mem_read_outs);
		return;
	    }

	    Logger.info("ERR_MEM exists. Will read data.");
	    // A late read runs only readErrorLog; the dmesg save, the setwd.sh script and the update
	    // handling of loadFile are not repeated.
	    readErrorLog();

	    // event fired, remove listener
	    if (tim != null) {
		tim.removeListener(this, READ_MEM_EVENT_ID);
	    }

	} break;

	} // switch
    }

    /* do we have the error memory on the mBS file system! */
    private boolean isErrorMemMounted() {
	// Mounted simply means the flag file cannot be seen.
	boolean isMounted = false;
	// the flag file exists only while the error memory is not mounted
	isMounted = !ERR_MEM_FLAG.exists();
	return isMounted;
    }

    /**
     * Computes the Ethernet received-byte total in MB. A current reading below the last snapshot
     * counts as one 32-bit wrap and adds 4096 MB to the base before the section is written. For
     * example, snapshot 4090.5, current 3.2 and base 100 give a base of 4196 and a written value
     * of 4199.2.
     */
    private void updateLanRxStats() {
	// patch here rx and tx statistics
	double cur_rx_mb = readNet("eth0","rx_bytes",BFACTOR);
	// detect overflow!
	if (mem_eth_rx > cur_rx_mb) {
	    // hey, we definitely got an overflow!
	    if (Logger.isDebugOn()) {
		Logger.debug("[updateLanRxStats] Overflow detected! mem_eth_rx="+mem_eth_rx+" cur_rx_mb="+cur_rx_mb+" ethrx_mb="+ethrx_mb+" new ethrx_mb="+(ethrx_mb+NET_OVERFLOW_MB));
	    }
	    // The wrap is recorded in the base, so it survives the next snapshot update.
	    ethrx_mb += NET_OVERFLOW_MB;
	}
	// netSection is null until readErrorLog has run, e.g. while the error memory is not mounted;
	// the snapshot is still updated.
	if (netSection != null) {
	    netSection.setValue(ETH_RX_MB, String.valueOf(norm(ethrx_mb + cur_rx_mb)));
	}
	// The snapshot is stored after the check, so each reading is compared with the previous one.
	mem_eth_rx = cur_rx_mb;
    }

    /**
     * Same wrap handling as updateLanRxStats, applied to Ethernet transmitted bytes.
     */
    private void updateLanTxStats() {
	// patch here rx and tx statistics
	double cur_tx_mb = readNet("eth0","tx_bytes",BFACTOR);
	if (mem_eth_tx > cur_tx_mb) {
	    // hey, we definitely got an overflow!
	    if (Logger.isDebugOn()) {
		Logger.debug("[updateLanTxStats] Overflow detected! mem_eth_tx="+mem_eth_tx+" cur_tx_mb="+cur_tx_mb+" ethtx_mb="+ethtx_mb+" new ethtx_mb="+(ethtx_mb+NET_OVERFLOW_MB));
	    }
	    ethtx_mb += NET_OVERFLOW_MB;
	}
	if (netSection != null) {
	    netSection.setValue(ETH_TX_MB,  String.valueOf(norm(ethtx_mb + cur_tx_mb)));
	}
	mem_eth_tx = cur_tx_mb;
    }

    /**
     * Same wrap handling, applied to bytes received on wlan0.
     */
    private void updateWlanRxStats() {
	// patch here rx and tx statistics
	double cur_rx_mb = readNet("wlan0","rx_bytes",BFACTOR);
	if (mem_wlan_rx > cur_rx_mb) {
	    // hey, we definitely got an overflow!
	    if (Logger.isDebugOn()) {
		Logger.debug("[updateWlanRxStats] Overflow detected! mem_wlan_rx="+mem_wlan_rx+" cur_rx_mb="+cur_rx_mb+" wlanrx_mb="+wlanrx_mb+" new wlanrx_mb="+(wlanrx_mb + NET_OVERFLOW_MB));
	    }
	    wlanrx_mb += NET_OVERFLOW_MB;
	}
	if (netSection != null) {
	    netSection.setValue(WLAN_RX_MB, String.valueOf(norm(wlanrx_mb + cur_rx_mb)));
	}
	mem_wlan_rx = cur_rx_mb;
    }

    /**
     * Same wrap handling, applied to bytes sent on wlan0.
     */
    private void updateWlanTxStats() {
	// patch here rx and tx statistics
	double cur_tx_mb = readNet("wlan0","tx_bytes",BFACTOR);
	if (mem_wlan_tx > cur_tx_mb) {
	    // hey, we definitely got an overflow!
	    if (Logger.isDebugOn()) {
		Logger.debug("[updateWlanTxStats] Overflow detected! mem_wlan_tx="+mem_wlan_tx+" cur_tx_mb="+cur_tx_mb+" wlantx_mb="+wlantx_mb+" new wlantx_mb="+(wlantx_mb + NET_OVERFLOW_MB));
	    }
	    wlantx_mb += NET_OVERFLOW_MB;
	}
	if (netSection != null) {
	    netSection.setValue(WLAN_TX_MB,  String.valueOf(norm(wlantx_mb + cur_tx_mb)));
	}
	mem_wlan_tx = cur_tx_mb;
    }

    // normalise double
    private double norm(double d) {
	// Values above Integer.MAX_VALUE / 1000 (integer division, 2147483) are returned unchanged;
	// smaller ones, including negative values, are cut to three decimals.
	if (d > Integer.MAX_VALUE / 1000) {
	    // we don't need to normalise
	    return d;
	}
	if (d < 0) {
	    // we just print a warning that the value was changed
	    if (Logger.isDebugOn()) {
		Logger.error("Warning! normalizing negative value ("+d+")", new Throwable("norm("+d+")"));
	    }
	}
	// The cast truncates toward zero: 12.34567 gives 12.345 and -1.2345 gives -1.234.
	long l = (long)(d * 1000); // 3 decimal places
	return l/1000.0;
    }

    /**
     * Returns old minus cur as the new baseline, e.g. old 500 and cur 120 give 380. When cur is
     * larger, it logs a warning and returns cur.
     */
    private double safeSubDouble(String variable, double old, double cur) {
	if (Logger.isDebugOn()) {
	    Logger.debug("[load] --- "+variable+" old="+old+" new="+cur+" delta="+(old-cur));
	}
	// A stored value smaller than the live counter cannot be turned into a baseline by
	// subtraction, so the live value is returned.
	if (old < cur) {
	    Logger.error("WARNING! Negative delta for "+variable+"! (old="+old+", new="+cur+")"+" -> "+cur);
	    return cur;
	}
	return old-cur;
    }

    /**
     * Long version of safeSubDouble with the same rule: old minus cur, or cur when cur is larger.
     */
    private long safeSubLong(String variable, long old, long cur) {
	if (Logger.isDebugOn()) {
	    Logger.debug("[load] --- "+variable+" old="+old+" new="+cur+" delta="+(old-cur));
	}
	if (old < cur) {
	    Logger.error("WARNING! Negative delta for "+variable+"! (old="+old+", new="+cur+")"+" -> "+cur);
	    return cur;
	}
	return old-cur;
    }

    /**
     * Returns backup file for specified index
     * @param index backup index (0 for latest backup)
     * @return specified backup file
     */
    public static File getBackupFile(int index) {
	// No check is made that the file exists; atomicSave uses this to build the rotation chain.
	return new File(ERR_LOG_BACKUP + index);
    }

    /**
     * Saves ERR_FILE to errlog.tmp and then shifts files up one place from the end: errlog.k to
     * errlog.k+1, errlog.txt to errlog.0, and the temp file to errlog.txt. For example, with
     * errlog.0 and errlog.1 present, the chain is tmp, txt, .0, .1, .2. If saving the temp file
     * fails, it returns false and nothing is renamed.
     */
    private boolean atomicSave(boolean doBackup) {
	boolean res = false;

	if (!ERR_LOG.getParentFile().exists()) {
	    ERR_LOG.getParentFile().mkdirs();
	}

	// tmp, mem, backups..
	int logCnt = 0;
	// Room for the temp file, the live log and MAX_LOG_BACKUP backups.
	File[] logs = new File[MAX_LOG_BACKUP + 2];

	logs[logCnt++] = new File(ERR_LOG_TMP);

	logs[logCnt++] = new File(ERR_LOG.getAbsolutePath());

	// The chain stops at the first missing backup, which becomes the free target; when all ten
	// exist, the oldest is the last entry and is deleted.
	if (ERR_LOG.exists() && doBackup) {
	    for (int i = 0; i < MAX_LOG_BACKUP; ++i) {
		File f = getBackupFile(i);
		logs[logCnt++] = f;
		if (!f.exists()) {
		    break;
		}
	    }
	}

	// save file to tmp.
	File fTmp = logs[0];
	try {
	    // Writing to a separate temp file first means the live log is only replaced by a rename
	    // after a complete save.
	    ERR_FILE.save(fTmp);
	    if (Logger.isDebugOn()) {
		Logger.debug("[atomicSave] atomicSaved temp file '"+fTmp.getAbsolutePath()+"'");
	    }
	} catch (IOException e) {
	    Logger.error("[atomicSave] Aborted! Could not atomicSave tmp file!", e);
	    return false;
	}

	// Walks from the oldest entry down, so every target is free before a file is renamed onto it.
	for (int i=logCnt-1; i>0; --i) {
	    File source = logs[i-1];
	    File target = logs[i];

	    // since we intend to reuse these delete the last one
	    if (i == logCnt-1) {
		// Only the last target can already exist when its turn comes; every earlier target was
		// renamed away in the previous step.
		if (target.exists()) {
		    res = target.delete();
		    if (res && Logger.isDebugOn()) {
			Logger.debug("[atomicSave] rm '"+target.getName()+"'");
		    }
		}
	    }

	    if (source.exists()) {
		res = source.renameTo(target);
		if (res && Logger.isDebugOn()) {
		    Logger.debug("[atomicSave] mv '"+source.getName()+"' '"+target.getName()+"'");
		}
	    } else {
		Logger.error("[atomicSave] Warning! '"+source.getName()+"' not found!");
	    }
	}

	// Holds the outcome of the last delete or rename performed, which normally is the
	// temp-to-errlog.txt rename.
	return res;
    }
    
}
