/*
 * Runs the device's operating-system chores for the FSMountManager service: mounting CIFS shares,
 * USB and SD vfat volumes and local folders, reading free disk, RAM and CPU figures, setting or
 * querying time, and launching update, recovery and reboot scripts as monitored child processes.
 * Slot-based mounts reserve one of twenty share directories through getFreeMountPoint, record
 * themselves in the mounts vector, and give the slot back on failure or on a successful unmount. A
 * static HookRunner thread, created by start(), tails the event pipe file and turns #USB#, #NET#,
 * #MBS#, #MPLAYER# and #VNC# lines into EventAdmin events, parser commands, statistic system
 * properties and the shared networkState flag. The constructor must run before start() or any
 * event handling, because the static helpers reach the bundle context through the fwHandler it
 * stores; stop() tries to unmount every entry and wakes the reader with an extra pipe line.
 */
package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.time.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Most fields are static, so every instance shares runner, fwHandler, networkState and the
 * statistic counters, while mounts, pointIds and imageScaler belong to each instance.
 */
public class FirmwareIO implements FSMountManager
{
	//------------------------------------------------------------------------
	public static final String iofile = System.getProperty("bje.sys.pipe.file", Activator.rootPath("/static/evpipe"));
	/**
	 * Read once by HookRunner at start to restore networkState and then deleted. The String object
	 * itself also serves as the monitor that checkNetworkState and readOldPipe hold while touching
	 * networkState.
	 */
	public static final String oldpipe = System.getProperty("bje.sys.pipe.old.file", Activator.rootPath("/dynamic/evpipe.old"));
	
	/**
	 * Slot directories are built beneath this folder as shareNN, so slot 3 becomes
	 * <sharesFolder>/share03 in getFreeMountPoint.
	 */
	public static final String sharesFolder = System.getProperty("bje.sys.shares.folder", Activator.rootPath("/mnt/net"));
	/**
	 * The programs that mount and unmount shares and storage devices.
	 */
	public static final String mountBinary = System.getProperty("bje.sys.mount.binary", "mount");
	/**
	 * Run by unmount with "-f" and the slot directory as its only other arguments; local mounts
	 * never reach it.
	 */
	public static final String umountBinary = System.getProperty("bje.sys.umount.binary", "umount");
	/**
	 * Default timeout for commands execution.
	 */
	public static final long cmdTimeout = 
		Long.parseLong(System.getProperty("bje.sys.cmd.timeout", "400"));
	
	
	/**
	 * Its existence is the whole plug test in isPluggedUSB, and its absolute path is the source
	 * device given to mount in mountUSBStorage.
	 */
	public static final File USB_DEVICE = new File(Activator.rootPath("/dev/disk/usbdisk-part1")); 
	/**
	 * Matched as a plain substring in #USB# pipe lines to tell a USB event from an SD one; unlike
	 * USB_DEVICE it is not passed through Activator.rootPath.
	 */
	public static final String USB_DEVICE_SIG = "/dev/disk/usbdisk";
	
	/**
	 * Same role as USB_DEVICE for the SD card: isPluggedSDCard checks that it exists and
	 * mountSDCardStorage mounts its absolute path.
	 */
	public static final File SD_DEVICE = new File(Activator.rootPath("/dev/disk/sdcard-part1"));
	/**
	 * Substring looked for in #USB# pipe lines to mark an SD card event.
	 */
	public static final String SD_DEVICE_SIG = "/dev/disk/sdcard"; 
	
	
	//------------------------------------------------------------------------
	// SYSTEM COMMANDS
	
	/**
	 * Command for setting system time.
	 */
	private static final String[] DATE_CMD = {
			Activator.rootPath("/static/bje/bin/net/date"),
			""};
	
	/**
	 * Marks current version of application as working.
	 */
	private static final String[] APP_OK_CMD = {
		Activator.rootPath("/usr/lib/actions/update-ok.sh")};
	
	/**
	 * Gets current free space on dynamic storage. The program prints a header line and then one
	 * line with the free kB in columns 41 to 49.
	 */
	private static final String[] DF_CMD = {
			System.getProperty("bje.sys.df.binary", "df"),
			"-k",
			Activator.rootPath("/mnt/rw")};
	
	/**
	 * Script for handling updates.
	 */
	private static final String[] UPDATEOS_CMD = {
			"update-system.sh",
			""};
	
	/**
	 * Clean reboot command.
	 */
	private static final String[] CLEANREBOOT_CMD = {
			Activator.rootPath("/static/bje/bin/net/cleanreboot")};
	
	/**
	 * Reboot command.
	 */
	private static final String[] REBOOT_CMD = {
			Activator.rootPath("/static/bje/bin/net/safe-reboot.sh")};
	
	/**
	 * Command for checking whether network cable is plugged in.
	 */
	private static final String[] NETCABLE_CMD = {
			"ifplugstatus", 
			"eth0"};

	/**
	 * Run without arguments by syncFS, which waits for it to end and only logs failures.
	 */
	private static final String[] SYNC_CMD = {
			"sync"};
	
	/**
	 * NTP server check command. 
	 */
	private static final String[] NTP_CMD = {System.getProperty("bje.sys.ntpdate.binary", "ntpdate"), "-q", ""}; 
	
	/**
	 * Storage media device recovery script.
	 */
	private static final String[] RECOVER_CMD = {
			Activator.rootPath("/usr/lib/actions/polld-recover.sh")}; 
	
	/**
	 * Slots 1 and 2 are filled per call with the image path and ATMEL_UPDATE_TEMPDIR; updateAtmel
	 * writes them while holding the UPDATE_ATMEL_CMD monitor.
	 */
	private static final String[] PRE_UPDATE_ATMEL_CMD = {"prepare-atmel-update.sh", "", ""};
	/**
	 * All three slots are filled in updateAtmel with the unpacked update.sh, the log path and the
	 * temp directory; the array itself is the monitor that serializes whole update runs.
	 */
	private static final String[] UPDATE_ATMEL_CMD = {"", "", ""};
	/**
	 * Directory the prepare script receives as its target; updateAtmel expects update.sh in it and
	 * removes it after the run or when the script is absent.
	 */
	private static final String ATMEL_UPDATE_TEMPDIR = Activator.rootPath("/dynamic/bjestorage/.atmel-update");
	/**
	 * Passed to update.sh as its first argument.
	 */
	private static final String ATMEL_UPDATE_LOG = Activator.rootPath("/mnt/errormem/atmel-update-script.log");
	//------------------------------------------------------------------------
	private Vector mounts = new Vector(5);
	/**
	 * Slot table for share mounts: true means free, and the index equals the pid stored in
	 * FSMountImpl. With twenty entries at most twenty slot mounts can exist at once; local mounts
	 * use pid -1 and never touch it.
	 */
	private boolean[] pointIds= {true, true, true, true,
								 true, true, true, true,
								 true, true, true, true,
								 true, true, true, true,
								 true, true, true, true};
	
	/**
	 * Logger level passed by nearly every log call in this class; restartUPNP0 logs at 9 instead.
	 */
	private static final int level = 8;
	
	/**
	 * Static reference to the running thread.
	 */
	private static HookRunner runner;
	/**
	 * Overwritten by each constructor call; the static helpers sendEvent, handleMBSCommand and
	 * restartUPNP0 reach the bundle context through it, and fault reports go to it.
	 */
	private static FirmwareHandlerImpl fwHandler;
	/**
	 * Resolves host names with a time limit for fixNetworkPath and returnExternalIPAddress.
	 */
	private static FirmwareUtils fwUtil = new FirmwareUtils();
	//------------------------------------------------------------------------
	/**
	 * Current network state.
	 */
	private static boolean networkState = false;
	
	/**
	 * Serializes the check-and-interrupt of a running scale job in scaleImage; the new scaling
	 * call itself runs outside this monitor.
	 */
	private Object imgKillSynch = new Object();
	
	/**
	 * Created in the constructor with a reference back to this instance.
	 */
	private ImageScaler imageScaler;
	
	//------------------------------------------------------------------------
	/**
	 * Statistics...
	 */
	private static int ethContacts = 0;
	/**
	 * Each statistic counter is copied into its system property whenever it changes, so other code
	 * can read it by name; the counters start at zero on each class load.
	 */
	private static String ETH_SYS_PROP = "bje.cp.fw.ethcountacts";
	
	/**
	 * Counts successful USB mounts done through mountUSBStorage.
	 */
	private static int usbMounts = 0;
	private static String USB_MOUNTS_PROP = "bje.cp.fw.usbmounts";

	/**
	 * Raised both by failed mountUSBStorage calls and by #USB# FAIL pipe lines naming the USB
	 * device.
	 */
	private static int usbErrMounts = 0;
	private static String USB_ERRMOUNTS_PROP = "bje.cp.fw.usberrmounts";

	/**
	 * Counts successful SD mounts done through mountSDCardStorage.
	 */
	private static int sdMounts = 0;
	private static String SD_MOUNTS_PROP = "bje.cp.fw.sdmounts";

	/**
	 * Raised by failed mountSDCardStorage calls and by #USB# FAIL lines that do not name the USB
	 * device.
	 */
	private static int sdErrMounts = 0;
	private static String SD_ERRMOUNTS_PROP = "bje.cp.fw.sderrmounts";

	/**
	 * Incremented on each changed_restart line and on each down-to-up transition seen by
	 * HookRunner.
	 */
	private static int ipChanges = 0;
	private static String IP_CHANGES_PROP = "bje.cp.fw.ipchanges";
	
	
	/**
	 * Do not allow users with these characters in their names.
	 */
	private static final String USER_INVALID_CHARS = "\"\\/[]:|<>+=;,?*";
	
	/**
	 * Used as user name if invalid one is passed. 
	 */
	private static final String INVALID_USER = ".#invalid-user#.";
	
	/**
	 * Used as password if invalid one is passed. 
	 */
	private static final String INVALID_PASSWORD = "";
	
	/**
	 * Package-private; storing fwh in the static field means the last constructed instance decides
	 * which handler every static helper uses.
	 */
	FirmwareIO(FirmwareHandlerImpl fwh)
	{
		fwHandler = fwh;
		imageScaler = new ImageScaler(this);
	}
	
	//------------------------------------------------------------------------
	// IMPLEMENTATION
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#listFSMounts()
	 */
	public FSMount[] listFSMounts() 
	{	
		// The returned array is a fresh snapshot, so later mounts or unmounts do not change it.
		FSMount[] result = new FSMount[mounts.size()];
        mounts.copyInto(result);
        
        return result;
	}

	private boolean isValidUser(String username) 
	{
		if (username == null)
		{
			return false;
		}

		String user = username.trim();
		if (user.length() == 0)
		{
			return false;
		}

		// Checked on the trimmed text, so "bob. " is rejected as well.
		if (user.endsWith("."))
		{
			return false;
		}
		
		for(int i = 0; i < user.length(); i++)
		{
			char c = user.charAt(i);
			// The list includes ',', which keeps the name from splitting the comma-separated -o
			// options built in mountNetShare.
			if (USER_INVALID_CHARS.indexOf(c) != -1)
			{
				return false;
			}
			
			// Characters outside the 0..255 range are refused, so names are limited to Latin-1
			// code points.
			if (c > 255)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A zero-length password passes because the loop has nothing to reject; null fails at once.
	 */
	private boolean isValidPassword(String pass) 
	{
		if (pass == null)
		{
			return false;
		}
		
		for(int i = 0; i < pass.length(); i++)
		{
			char c = pass.charAt(i);
			
			// The password is embedded in the comma-separated -o option string, so a comma would
			// end it and start a new mount option.
			if (c == ',')
			{
				return false;
			}
			
			// Control characters below 32 and code points above 255 are refused.
			if (c < 32 || c > 255)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#mountNetShare(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public FSMount mountNetShare(String networkPath, String username, 
			String password, String applicationName) throws IOException 
	{
		// Flow: reserve a slot, normalize and resolve the share path, build the cifs command, run
		// it with a short wait, and on any failure give the slot back before throwing.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Trying to mount net share. Path="+networkPath+
										" user='"+username+"'"+
										" pass='***'"+
										" appName="+applicationName+" ...");
		
		// The slot is claimed before the command runs; each failure branch below sets pointIds
		// back to true and removes the entry from mounts.
		FSMountImpl mount = getFreeMountPoint(applicationName);
		// Built per call, so concurrent mounts do not share an argument array; indexes 3, 4 and 6
		// are filled below.
		String[] MOUNTNET_CMD = {
				mountBinary, 
				"-t",
				"cifs",
				"",
				"",
				"-o",
				""};
		
		try
		{
			// An IllegalArgumentException from here is caught by the generic branch below, which
			// frees the slot and throws IOException("Unknown error").
			String fixedPath = fixNetworkPath(networkPath);
			MOUNTNET_CMD[3] = fixedPath;
			MOUNTNET_CMD[4] = mount.localPath;

			// check user and password
			String safeUser = isValidUser(username) ? username : INVALID_USER;
			// Bad credentials are replaced rather than refused, so the mount is still tried and
			// the server decides.
			String safePass = isValidPassword(password) ? password : INVALID_PASSWORD;
			
			// For user bob and password pw this gives
			// "user=bob,password=pw,iocharset=utf8,nounix,noserverino".
			MOUNTNET_CMD[6] = "user="+safeUser+",password="+safePass+",iocharset=utf8,nounix,noserverino";
			
			if(Logger.isDebugOn(level))
			{
				// the password is masked in the logged command
				String[] logCmd = MOUNTNET_CMD.clone();
				// Only the logged copy has the password masked; the real array keeps it.
				logCmd[6] = "user="+safeUser+",password=***,iocharset=utf8,nounix,noserverino";
				Logger.debug(level, "[mountNetShare] exec ( "+dumpStringList(logCmd)+" )");
			}
		
			TerminalMonitoredProcess tmp = 
				new TerminalMonitoredProcess(MOUNTNET_CMD, 50, true, null);
			// Integer.MIN_VALUE is the result this class treats as "did not finish in time"; the
			// process is then destroyed and, being non-zero, the mount counts as failed.
			int returnVal = tmp.waitFor(2000, 100, 1);
			if (returnVal == Integer.MIN_VALUE)
				tmp.destroy();
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountNetShare] returnVal="+returnVal);
			
			if (returnVal == 0)
			{
				// Records the path as the caller gave it, not the resolved one. The type codes
				// used in this class are 1 for USB, 2 for SD, 3 for net shares and 4 for local
				// folders.
				mount.setMounInfo(networkPath, 3);
				return mount;
			}
			else
			{
				// The IOException thrown next is caught by the IOException branch, which repeats
				// the release; setting true again and removing a missing element change nothing.
				pointIds[mount.pid] = true;
				mounts.removeElement(mount);
				
				throw new IOException("Mount unsuccessful. Return value: "+returnVal);
			}
		}
		catch(IOException ex)
		{
			// Logs and releases the slot, then rethrows the same exception.
			Logger.error(level, "Error while mounting net: "+mount+
								" path: "+networkPath, ex);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw ex;
		}
		catch(Exception e)
		{
			Logger.error(level, "Error while mounting net: "+mount+
								" path: "+networkPath, e);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw new IOException("Unknown error");
		}
	}
	 
	private String fixNetworkPath(String networkPath) 
	{
		String normalized = networkPath.replace('\\', '/');
		if(!normalized.startsWith("//"))
		{
			throw new IllegalArgumentException("Invalid network path! "+networkPath);
		}
		
		int h_start = 2; // '//host/path' start host from index 2
		// Finds the slash ending the host part; the path returned later keeps that slash.
		int h_end = normalized.indexOf('/', h_start);
		if(h_end < 0)
		{
			throw new IllegalArgumentException("Invalid network path! "+networkPath);
		}
		
		String host = normalized.substring(h_start, h_end);
		if(host.length() < 1)
		{
			throw new IllegalArgumentException("Invalid network path! "+networkPath);
		}

		// IP literals skip name resolution entirely.
		if(FirmwareUtils.isIPAddress(host))
		{
			return normalized;
		}
		else
		{
			String path = normalized.substring(h_end);
			long t0 = 0;
			try 
			{
				if(Logger.isDebugOn(level))
				{
					Logger.debug(level, "[fixNetworkPath] resolving host : "+host);
					t0 = System.currentTimeMillis();
				}
				
				// resolveHost is given 2000 as its limit; the elapsed time is only measured when
				// debugging is on, otherwise t0 stays 0.
				String hostIP = fwUtil.resolveHost(host, 2000).getHostAddress();
				
				if(Logger.isDebugOn(level))
				{
					Logger.debug(level, "[fixNetworkPath] resolved to : "+hostIP+
										" for "+((System.currentTimeMillis()-t0))+" ms.");
				}
				
				// The rest of the path, starting at the slash after the host, is appended
				// unchanged.
				return "//"+hostIP+path;
			}
			catch (UnknownHostException e) 
			{
				if(Logger.isDebugOn(level))
				{
					Logger.error(level, "[fixNetworkPath] Can't resolve host '"+host+"'", e);
					Logger.debug(level, "[fixNetworkPath] resolve took : "+
										(System.currentTimeMillis() - t0)+" ms.");
				}
				
				// Converted so mountNetShare's generic catch reports it as a mount failure.
				throw new IllegalArgumentException("Can't resolve '"+host+"'");
			}
		}
	}

	/**
	 * Unmounts given mount.
	 * 
	 * @param mount The mount to be unmounted.
	 * @throws IOException If unmount fails.
	 */
	void unmount(FSMountImpl mount) throws IOException 
	{
		// Local mounts only leave the list; slot mounts run umount -f and are released only when
		// it exits with 0.
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "Trying to unmount: "+mount+" from "+Thread.currentThread().getName());
			
			// Local mounts have pid -1, so there is no slot to free here.
			if(mount.getTargetType() == FSMount.TYPE_LOCAL)
			{
				// no mounting for local paths
				mounts.removeElement(mount);
				return ;
			}
			
			// Built per call so concurrent unmounts do not share the array.
			String[] UNMOUNT_CMD = {
					umountBinary,
					"-f",
					""};
			
			UNMOUNT_CMD[2] = mount.localPath;
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[unmount] exec ( "+dumpStringList(UNMOUNT_CMD)+" )");
		
			TerminalMonitoredProcess tmp = 
				new TerminalMonitoredProcess(UNMOUNT_CMD, 100, true, null);
			// A much larger wait budget than the mount calls use.
			int returnVal = tmp.waitFor(100000, 100, 1);
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[unmount] returnVal="+returnVal);

			// On timeout the process is killed and the mount stays listed with its slot still
			// reserved.
			if (returnVal == Integer.MIN_VALUE) {
				tmp.destroy();
				Logger.error(level, "Cannot unmount, process lasted too long");
				
				throw new IOException("Cannot unmount, operation timed-out.");
			}
			
			// Only a zero exit frees the slot and drops the mount; any other exit throws and
			// leaves both in place.
			if (returnVal == 0)
			{
				pointIds[mount.pid] = true;
				mounts.removeElement(mount);
				
				if(Logger.isDebugOn(level))
					Logger.debug(level, "Unmount successful.");
			}
			else
			{
				throw new IOException("Cannot unmount ("+ UNMOUNT_CMD[2]+ "), " +
                        "process return value is: "+(returnVal));
			}
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while unmounting: "+mount, ex);
			throw ex;
		}
		catch(Exception ex)
		{
			Logger.error(level, "Error while unmounting: "+mount, ex);
			// Non-IO failures, such as an interrupted wait, are rewrapped with their class name
			// and message.
			throw new IOException(ex.getClass().getName()+":"+ex.getMessage());
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#mountUSBStorage(java.lang.String)
	 */
	public FSMount mountUSBStorage(String applicationName) throws IOException 
	{
		// Flow matches mountNetShare: device check, slot reservation, vfat mount, release on
		// failure, and the USB statistics updated on both outcomes.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Trying to mount usb stick."+
								" appName="+applicationName+" ...");
		
		// Checked before reserving a slot, so a missing stick costs no slot.
		if (!isPluggedUSB()) // is it there?
			throw new IOException("USB stick not plugged in.");
		
		FSMountImpl mount = getFreeMountPoint(applicationName);
		
		// Final command: mount -t vfat -o iocharset=utf8 <device> <slot directory>.
		String[] MOUNTST_CMD = {
				mountBinary,
				"-t",
				"vfat",
				"-o",
				"iocharset=utf8",
				"",
				""
		};
		
		try
		{
			MOUNTST_CMD[5] = USB_DEVICE.getAbsolutePath();
			MOUNTST_CMD[6] = mount.localPath;
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountUSBStorage] exec ( "+dumpStringList(MOUNTST_CMD)+" )");
		
			TerminalMonitoredProcess tmp = 
				new TerminalMonitoredProcess(MOUNTST_CMD, 50, true, null);
			// Same short wait and timeout handling as mountNetShare.
			int returnVal = tmp.waitFor(2000, 100, 1);
			if (returnVal == Integer.MIN_VALUE)
				tmp.destroy();
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountUSBStorage] returnVal="+returnVal);
			
			if (returnVal == 0)
			{
				// Type code 1 with the device path as the target.
				mount.setMounInfo(USB_DEVICE.getAbsolutePath(), 1);
				usbMounts++;
				System.setProperty(USB_MOUNTS_PROP, String.valueOf(usbMounts));
				return mount;
			}
			else
			{
				// Caught by the IOException branch below, so a non-zero exit counts as one error
				// mount and frees the slot.
				throw new IOException("Mount unsuccessful (code="+returnVal+")");
			}
		}
		catch(IOException ex)
		{
			// Error count, slot release and removal happen before the exception leaves.
			usbErrMounts++;
			System.setProperty(USB_ERRMOUNTS_PROP, String.valueOf(usbErrMounts));
			Logger.error(level, "Error while mounting usb: "+mount, ex);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw ex;
		}
		catch(InterruptedException e)
		{
			usbErrMounts++;
			System.setProperty(USB_ERRMOUNTS_PROP, String.valueOf(usbErrMounts));
			Logger.error(level, "Error while mounting usb: "+mount, e);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw new IOException("Unknown error");
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#mountLocalStorage(java.lang.String, java.lang.String)
	 */
	public FSMount mountLocalStorage(String applicationName, String folderName) throws IOException 
	{
		// Local folders do not run mount; the folder under the storage root is created if needed
		// and handed back as a mount.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Trying to mount local share. Path="+folderName+
								"' appName="+applicationName+" ...");
		
		// pid -1 marks a mount with no slot, so the failure branches here remove it from the list
		// without touching pointIds.
		FSMountImpl mount = new FSMountImpl(applicationName, this, -1);
		
		try
		{
			// Backslashes are turned into slashes before the path is built.
			folderName = folderName.replace('\\', '/');
			// The root comes from mbs.storage.root, default "storage", which is relative to the
			// working directory.
			String localMountsRoot = System.getProperty("mbs.storage.root", "storage") + 
					File.separator + "local_mounts";
			File subFolderObj = new File(localMountsRoot + File.separator + folderName);
			
			// Canonical paths resolve ".." and links so the check below compares real locations.
			String basePath = new File(localMountsRoot).getCanonicalPath();
			String canonicalSubPath = subFolderObj.getCanonicalPath();
			// Accepts the root itself or anything under it. With root /data/storage/local_mounts,
			// "photos" resolves to /data/storage/local_mounts/photos and passes, while "../x"
			// resolves to /data/storage/x and is rejected. Appending the separator keeps a sibling
			// such as local_mounts2 from passing as a prefix match.
			if(!canonicalSubPath.equals(basePath) && 
					!canonicalSubPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			{
				throw new IOException("Mount unsuccessful. Invalid folder name: "+folderName);
			}
			
			// mkdirs also returns false when the folder already exists, so the exists check below
			// decides success.
			boolean mkdirResult = subFolderObj.mkdirs();
			String subFolderPath = subFolderObj.getAbsolutePath();
			
			mount.localPath = subFolderPath;
			
			// Listed before the existence check; the catch branches remove it again on failure.
			mounts.addElement(mount);
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountLocalFS] subfolder "+subFolderPath+
									(mkdirResult ? " created " : " not created"));
			
			if(!subFolderObj.exists())
				throw new IOException("Mount unsuccessful. No existing folder: "+subFolderPath);
			
			// Records the slash-normalized folder name with type code 4.
			mount.setMounInfo(folderName, 4);
			
			return mount;
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while mounting local share: "+mount+
								" path: "+folderName, ex);
			mounts.removeElement(mount);
			throw ex;
		}
		catch(Exception e)
		{
			Logger.error(level, "Error while mounting local share: "+mount+
								" path: "+folderName, e);
			mounts.removeElement(mount);
			throw new IOException("Unknown error");
		}
	}
	
	/**
	 * Joins the given strings with single spaces.
	 */
	public static final String dumpStringList(String[] lst) 
	{
		// A null array prints as "null" instead of failing, since callers use this only for log
		// text.
		if(lst == null)
			return "null";
		
		StringBuffer sb = new StringBuffer(160);
		
		for(int i = 0; i < lst.length; i++) 
		{
			sb.append(lst[i]);
			// Separators go only between items, so {"umount","-f","/mnt/net/share02"} gives
			// "umount -f /mnt/net/share02"; a null element prints as "null".
			if(i != lst.length-1)
				sb.append(' ');
		}
		
		return sb.toString();
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#mountSDCardStorage(java.lang.String)
	 */
	public FSMount mountSDCardStorage(String applicationName) throws IOException 
	{
		// Mirrors mountUSBStorage step for step with the SD device, type code 2 and the SD
		// counters.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Trying to mount sd card."+
						" appName="+applicationName+" ...");
				
		// Checked before a slot is reserved, so a missing card costs no slot.
		if (!isPluggedSDCard()) // is it there?
			throw new IOException("SD card not plugged in.");
				
		FSMountImpl mount = getFreeMountPoint(applicationName);
				
		String[] MOUNTST_CMD = {
				mountBinary,
				"-t",
				"vfat",
				"-o",
				"iocharset=utf8",
				"",
				""
		};
		
		try
		{
			MOUNTST_CMD[5] = SD_DEVICE.getAbsolutePath();
			MOUNTST_CMD[6] = mount.localPath;
					
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountSDCardStorage] exec ( "+dumpStringList(MOUNTST_CMD)+" )");
		
			TerminalMonitoredProcess tmp = 
				new TerminalMonitoredProcess(MOUNTST_CMD, 50, true, null);
			int returnVal = tmp.waitFor(2000, 100, 1);
			if (returnVal == Integer.MIN_VALUE)
				tmp.destroy();
					
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[mountSDCardStorage] returnVal="+returnVal);

			if (returnVal == 0)
			{
				// Type code 2 with the SD device path as the target.
				mount.setMounInfo(SD_DEVICE.getAbsolutePath(), 2);
				sdMounts++;
				System.setProperty(SD_MOUNTS_PROP, String.valueOf(sdMounts));
				return mount;
			}
			else
			{
				throw new IOException("Mount unsuccessful (code="+returnVal+")");
			}
		}
		catch(IOException ex)
		{
			// A non-zero exit thrown inside the try also lands here, so each failed call counts
			// once.
			sdErrMounts++;
			System.setProperty(SD_ERRMOUNTS_PROP, String.valueOf(sdErrMounts));
			Logger.error(level, "Error while mounting sd: "+mount, ex);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw ex;
		}
		catch(InterruptedException e)
		{
			sdErrMounts++;
			System.setProperty(SD_ERRMOUNTS_PROP, String.valueOf(sdErrMounts));
			Logger.error(level, "Error while mounting sd: "+mount, e);
			pointIds[mount.pid] = true;
			mounts.removeElement(mount);
			throw new IOException("Unknown error");
		}
	}
	
	/**
	 * Network properties are copied last, so they override the keys set above if the names
	 * collide. knx.state is false unless the "com/zennotec/knx" property is "true".
	 */
	Dictionary getSystemProperties() 
	{
		// The result is filled in stages: knx.state first, then disk, flash and network keys from
		// the df run, then every network info entry.
		Hashtable p = new Hashtable();
		// Boolean.valueOf on a missing property gives false.
		p.put("knx.state", Boolean.valueOf(System.getProperty("com/zennotec/knx")));
		// Fetched before df runs, so network details are still copied in when df fails.
		Properties netProps = fwHandler.getCurrentNetworkInfo();
		
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Fetching system properties ...");
			
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getSystemProperties] exec ( "+dumpStringList(DF_CMD)+" )");
			
			// Starts df and reads its output; only the first two lines are used.
			MonitoredProcess mp1 = 
				new MonitoredProcess(DF_CMD, 1000, true, null);
			
			BufferedReader in = new BufferedReader(
					new InputStreamReader(mp1.getInputStream()));
			String line = in.readLine(); // headers
			// The second line holds the figures for the one file system df was asked about.
			line = in.readLine(); // result
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getSystemProperties] output -> "+line);
			
			if(line != null)
			{
				try
				{
					// Takes the use percentage from the field ending at the '%' sign of the df
					// line; free percent = 100 - used, for example 37 used gives 63. A parse
					// failure only drops this key.
					int pct = line.indexOf('%');
					// The usage number sits between the last space before '%' and the '%'. With no
					// '%' in the line, pct is -1, the substring call throws, and only the
					// percentage key is dropped.
					String usage = line.substring(line.lastIndexOf(' ', pct) + 1, pct).trim();
					int usI = Integer.parseInt(usage);
					p.put("dynamic.free.space.perc", new Integer(100-usI));
				}
				catch(Exception e1)
				{
					Logger.error(level, "Exception while retrieving system properties", e1);
				}
			}
			
			// The process is destroyed once the needed line has been read.
			mp1.destroy();
			
			// flash.card.state is a fixed 100, and network.state comes from the cached flag rather
			// than a fresh probe; both are skipped if df fails to start.
			p.put("flash.card.state", new Integer(100));
			p.put("network.state", checkNetworkState()?Boolean.TRUE:Boolean.FALSE);
		}
		catch(Exception ex)
		{
			Logger.error(level, "Exception while retrieving system properties", ex);
		}
		
		// copy network properties
		Enumeration enKeys = netProps.keys();
		// Keys from the network info go in last, so they replace any same-named key put above.
		while (enKeys.hasMoreElements()) 
		{
			Object key = enKeys.nextElement();
			p.put(key, netProps.get(key));
		}
		
		return p;
	}
	
	/**
	 * Runs no command; it returns what the pipe reader last recorded, which is false until an "up"
	 * event or a replay of the old pipe sets it.
	 */
	public boolean checkNetworkState()
	{
		boolean networkState;
		
		// Takes the same monitor readOldPipe holds, so a caller waits until a startup replay
		// finishes.
		synchronized(oldpipe)
		{
			networkState = FirmwareIO.networkState;
		}
		
		return networkState;
	}
	
	/**
	 * Returns the available space df prints, in kB because of the -k option, or -1 if the command
	 * or parsing fails.
	 */
	public long getDynamicFreeSpace()
	{
		long free = -1;
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getDynamicFreeSpace] exec ( "+dumpStringList(DF_CMD)+" )");
			
			MonitoredProcess mp1 = 
				new MonitoredProcess(DF_CMD, 1000, true, null);
			
			BufferedReader in = new BufferedReader(
					new InputStreamReader(mp1.getInputStream()));
			String line = in.readLine(); // headers
			line = in.readLine(); // result
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getDynamicFreeSpace] output -> "+line);
			
			if(line != null)
			{
				try
				{
					// Fixed columns per the DF_CMD layout: if characters 41 to 49 read "
					// 630400", the result is 630400 kB. A shorter line throws and leaves -1.
					String avail = line.substring(41, 50).trim();
					free = Long.parseLong(avail);
				}
				catch(Exception e1)
				{
					Logger.error(level, "Exception while retrieving dymaic free space", e1);
				}
			}
			
			mp1.destroy();
		}
		catch(Exception ex)
		{
			Logger.error(level, "Exception while retrieving dymaic free space", ex);
		}
		
		return free;
	}
	
	/**
	 * Parses a /proc/meminfo value line into bytes.
	 */
	private long getLineItem(String line, String prefix) throws NumberFormatException
	{
		// Converts a value such as "MemFree:  123456 kB" to bytes: the unit sets the multiplier
		// (1024 for kB, 1024*1024 for mB) and the number between prefix and unit is parsed, giving
		// 123456 * 1024 = 126418944. With no unit the whole rest of the line is parsed with
		// multiplier 1.
		int end = line.lastIndexOf("kB");
		long mul = 1;
		if (end > 0)
		{
			mul = 1024; 
		}
		else
		{
			end = line.lastIndexOf("mB");
			if (end > 0)
			{
				mul = 1024*1024;
			}
			else
			{
				end = line.length();
			}
		}
		
		// Cuts the prefix and unit away and trims the spaces between them.
		line = line.substring(prefix.length(), end).trim();
		return Long.parseLong(line) * mul;
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#getRamFree()
	 */
	public long getRamFree()
	{
		// Free RAM is reported as MemFree plus Buffers plus Cached, all converted to bytes.
		String stat = "/proc/meminfo";
		long free = 0;
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(stat)));
			
			// -1 marks a value not yet found; the loop stops early once all three are filled.
			long MemFree = -1;
			long Buffers = -1;
			long Cached = -1;
			
			String line = br.readLine();
			while (line != null)
			{
				if (line.startsWith("MemFree:"))
				{
					MemFree = getLineItem(line, "MemFree:");
				}
				else if (line.startsWith("Buffers:"))
				{
					Buffers = getLineItem(line, "Buffers:");
				}
				else if (line.startsWith("Cached:"))
				{
					Cached = getLineItem(line, "Cached:");
				}
				
				if ((MemFree >= 0) && (Buffers >= 0) && (Cached >= 0))
				{
					break;
				}
				
				line = br.readLine();
			}
			
			// Closed only on the normal path; the catch below handles failures.
			br.close();
			
			free = MemFree + Buffers + Cached;
		}
		catch(Throwable t)
		{
			if(Logger.isDebugOn(level))
				Logger.error(level, "", t);
			
			// Any read or parse failure yields 0.
			free = 0;
		}
		
		if(Logger.isDebugOn(level))
			Logger.debug(level, "getRamFree() -> "+free+" b");
		
		return free;
	}
	
	/**
	 * Reads /proc/uptime with a single read of at most buf.length bytes and returns the text, or
	 * null if anything fails. Both getCPUUsage calls share one buffer; that works because the
	 * String copies the bytes before the next read.
	 */
	private String readUptime(byte buf[])
	{
		FileInputStream is = null;
		try
		{
			is = new FileInputStream("/proc/uptime");
			int len = is.read(buf);
			// If read returns -1 at end of file, this constructor throws and the catch returns
			// null.
			return new String(buf, 0, len);
		}
		catch (Exception e)
		{
			if(Logger.isDebugOn(level))
				Logger.error(level, "parsing /proc/uptime failed!", e);
			
			return null;
		}
		finally
		{
			// The stream is closed on every path, and a failing close is ignored.
			if (is != null)
			try
			{
				is.close();
			}
			catch (IOException e)
			{ 
			}
		}
	}
	
	/**
	 * Returns the uptime or, if getIdle is set, the idle time from a /proc/uptime line.
	 */
	private double parseUpTime(String line, boolean getIdle)
	{
		// The file holds two numbers separated by a space, for example "350735.47 234388.90\n":
		// false picks the first (seconds up) and true the second (idle seconds). The trailing
		// newline is harmless because Double.parseDouble ignores surrounding whitespace.
		final int ind = line.indexOf(' ');
		String value = getIdle ? line.substring(ind + 1, line.length())
				: line.substring(0, ind);

		return Double.parseDouble(value);
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#getCPUUsage()
	 */
	public int getCPUUsage()
	{
		// 64 bytes is the whole read budget for each /proc/uptime sample.
		final byte buf[] = new byte[64];
		// The property is in seconds and is turned into milliseconds, so the default 1 gives a
		// 1000 ms sample window.
		final int interval = 1000 * Integer.getInteger("bje.cp.cpu.interval", 1).intValue();
		// sleeps on interval so we will get real cpu usage
		
		final String t0 = readUptime(buf);
		
		// sleeps
		try
		{
			// The caller is blocked for the full window.
			Thread.sleep(interval);
		}
		catch (InterruptedException e)
		{
			// An interrupt is turned into an unchecked exception instead of a result.
			throw new RuntimeException("interrupted!");
		}
		
		final String t1 = readUptime(buf);

		double up0 = parseUpTime(t0, false);
		double up1 = parseUpTime(t1, false);
		double idle0 = parseUpTime(t0, true);
		double idle1 = parseUpTime(t1, true);
		
		// Busy share over the window: with uptime 1000.0 to 1001.0 and idle 500.0 to 500.25, the
		// value is 100 - 100 * 0.25 / 1.0 = 75 percent.
		int cpu = (int) Math.round(100 - 100 * (idle1 - idle0) / (up1 - up0));
		
		if(Logger.isDebugOn(level))
		{
			Logger.debug(level, "CPU measure#0 : " + t0);
			Logger.debug(level, "CPU measure#1 : " + t1);
		}

		if(Logger.isDebugOn(level))
			Logger.debug(level, "getCPUUsage(interval="+interval+") -> "+cpu+" % used");
		
		return cpu;
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#getNTPServerTime(java.lang.String)
	 */
	public long getNTPServerTime(String host) throws Exception
	{
		// A null host returns -1 right away instead of throwing like the other failures.
		if(host == null)
		{
			Logger.error(level, "[getNTPServerTime] Passed NTP host is NULL. I cannot check time.");
			
			return -1;
		}
		
		// -1 doubles as the failure marker checked at the end.
		long res = -1;
		
		try
		{
			// The host fills the third slot, giving ntpdate -q <host>.
			NTP_CMD[2] = host;
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getNTPServerTime] exec ( "+dumpStringList(NTP_CMD)+" )");
			
			/*
			 * ... ntpdate[...]: adjust time server <ip> offset
			 * 0.086483 sec
			 * 
			 * ... ntpdate[...]: no server suitable for
			 * synchronization found
			 */
			MonitoredProcess mp1 = 
				new MonitoredProcess(NTP_CMD, 1000, true, null);
			
			BufferedReader in = new BufferedReader(
					new InputStreamReader(mp1.getInputStream()));
			// The first output line carries the offset; the second decides whether the result is
			// kept.
			String line = in.readLine();
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[getNTPServerTime] output -> "+line);
			
			if(line != null)
			{
				try
				{
					// Parses the number after "offset ": for "..., offset 0.086483, delay ..." it
					// takes "0.086483" up to the comma, which becomes 86 ms after truncation.
					int offInd = line.indexOf("offset");
					if(offInd != -1)
					{
						int comma = line.indexOf(',', offInd);
						if(comma == -1)
							comma = line.length()-1;
						
						final String off = line.substring(offInd+7, comma);
						final long offset = (long)(Double.parseDouble(off) * 1000);
						// The server time is estimated as the local clock plus the measured
						// offset.
						res = System.currentTimeMillis() + offset;
					}
				}
				catch(Exception e1)
				{
					Logger.error(level, "Exception while getting time", e1);
				}
				
				// A missing second line, or one containing the no-server message, throws away any
				// offset found above.
				line = in.readLine();
				
				if(line != null)
				{
					if(line.indexOf("no server suitable for synchronization found") != -1)
						res = -1;
				}
				else
				{
					res = -1;
				}	
			}
			
			// The process is destroyed after both lines are read.
			mp1.destroy();
		}
		catch(Exception ex)
		{
			Logger.error(level, "Exception while getting time", ex);
		}
		
		// Every failure path above ends as -1, so callers see a single exception type.
		if(res == -1)
			throw new Exception("Could not retrieve time.");
		
		return res;
	}

	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#syncFS()
	 */
	public void syncFS()
	{
		// Failures are logged and never reach the caller.
		try
		{
			TerminalMonitoredProcess sync = 
				new TerminalMonitoredProcess(SYNC_CMD, 1000, false, null);
			// Waits with no limit for sync to end.
			sync.waitFor();
		}
		catch(Throwable t)
		{
			Logger.error(level, "Exception while sync-ing FS.", t);
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#updateOSImage(java.lang.String)
	 */
	public int updateOSImage(String imageFile) throws IOException
	{
		// Runs the update script with the image path, waits up to its limit, then reboots cleanly
		// on success or raises a fault if the script hangs.
		Logger.info(level, "Updating OS Image with file: "+imageFile);
		
		try
		{	
			// synch... may only access storage once	
			synchronized(UPDATEOS_CMD)
			{
				// Slot 1 is written while the array's monitor is held, so a second caller waits
				// for the whole first update.
				UPDATEOS_CMD[1] = imageFile;
				
				TerminalMonitoredProcess tmp = 
					new TerminalMonitoredProcess(UPDATEOS_CMD, 1000, true, null);
				
				// Results: above zero means the script failed; below zero, including the timeout
				// value, raises fault 3; zero starts the clean reboot.
				int retVal = tmp.waitFor(1800000, 1000, 1); // wait for 30 minutes			
				
				if(retVal > 0)
				{
					Logger.error(level, "Error occurred while running: '"+UPDATEOS_CMD[0]+ 
							" "+UPDATEOS_CMD[1]+"'. Error code="+retVal);
				}
				else if(retVal < 0)
				{
					Logger.error(level, "Process: '"+UPDATEOS_CMD[0]+ " "+UPDATEOS_CMD[1]+
										"' did not finish for 30 minutes. System will reboot.");
					
					// still hang ...
					fwHandler.generateFault(3, 
							"Update process did not complete for 30 minutes. System will reboot.");
				}
				else
				{
					// Update.OK
					// reboot
					new TerminalMonitoredProcess(CLEANREBOOT_CMD, 100, true, null);	
				}
				// The exit code is returned in all three cases; on success the reboot command has
				// only been started, not waited for.
				return retVal;
			}
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while calling updateOSImage.", ex);
			throw ex;
		}
		catch(InterruptedException e)
		{
			Logger.error(level, "Error while calling updateOSImage.", e);
			throw new IOException("Unknown error");
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#updateAtmel(java.lang.String)
	 */
	public int updateAtmel(String imageFile) throws IOException
	{

		// Two stages: a prepare script unpacks the image into the temp directory, then the
		// unpacked update.sh runs with the log path and the directory.
		Logger.info(level,"[updateAtmel] updating Atmel FW from ("+imageFile+")");

		// Returned as is, so the caller gets update.sh's exit code, or Integer.MIN_VALUE after a
		// timeout.
		int retVal = 0;
		// The whole run holds this monitor, which also covers the shared PRE_UPDATE_ATMEL_CMD
		// array.
		synchronized (UPDATE_ATMEL_CMD)
		{
			File f = new File(imageFile);
			// A missing image fails before any script runs.
			if(!f.exists())
				throw new IOException("Invalid update file "+f.getAbsolutePath());
							
			PRE_UPDATE_ATMEL_CMD[1] = f.getAbsolutePath();
			PRE_UPDATE_ATMEL_CMD[2] = ATMEL_UPDATE_TEMPDIR;
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[updateAtmel] exec ( "+dumpStringList(PRE_UPDATE_ATMEL_CMD)+" )");
			
			TerminalMonitoredProcess atmelUpdatePrep = new TerminalMonitoredProcess(
					PRE_UPDATE_ATMEL_CMD, 100, true, null);
			
			try
			{
				// The prepare step is waited for without a time limit.
				int result = atmelUpdatePrep.waitFor();			
				// This IOException is not caught by the InterruptedException branch below and
				// leaves the method directly.
				if(result != 0)
					throw new IOException("Atmel update could not be prepared! Code:"+result);
			}
			catch (InterruptedException e)
			{
				Logger.error(level, "Atmel update was interrupted", e);
				throw new IOException("Atmel update prepare was interrupted!!!");
			}
			
			File updateDir = new File(ATMEL_UPDATE_TEMPDIR);
			File updateScript = new File(updateDir, "update.sh");
			// A missing script means the prepare step did not produce a usable tree; the directory
			// is removed before failing.
			if(!updateScript.exists())
			{
				FirmwareUtils.rmDir(updateDir);
				throw new IOException("Atmel update script is missing! "+updateScript.getAbsolutePath());
			}
			
			UPDATE_ATMEL_CMD[0] = updateScript.getAbsolutePath();
			UPDATE_ATMEL_CMD[1] = ATMEL_UPDATE_LOG;
			UPDATE_ATMEL_CMD[2] = ATMEL_UPDATE_TEMPDIR;

			if(Logger.isDebugOn(level))
				Logger.debug(level, "[updateAtmel] exec ( "+dumpStringList(UPDATE_ATMEL_CMD)+" )");
			
			TerminalMonitoredProcess atmelUpdate = new TerminalMonitoredProcess(
					UPDATE_ATMEL_CMD, 1000, true, null);

			try
			{
				// Same wait budget as updateOSImage; a timeout raises fault 3, but the method
				// still continues and returns that value.
				retVal = atmelUpdate.waitFor(1800000, 1000, 1);
				
				if(retVal == Integer.MIN_VALUE)
				{
					Logger.error(level, "[updateAtmel] Process: '"+UPDATE_ATMEL_CMD[0]+ " "+UPDATE_ATMEL_CMD[1]+
										" "+UPDATE_ATMEL_CMD[2]+"' did not finish for 30 minutes. System will reboot.");
					
					// still hang ...
					fwHandler.generateFault(3, 
							"Atmel Update process did not complete for 30 minutes. System will reboot.");

				}
				
				if(Logger.isDebugOn(level))
					Logger.debug(level, "[updateAtmel] update.sh result: "+retVal);
				
				// The temp directory is removed whatever the exit code was.
				FirmwareUtils.rmDir(updateDir);
			}
			catch (InterruptedException e)
			{
				Logger.error(level, "Atmel update was interrupted", e);
				throw new IOException("Atmel update prepare was interrupted!!!");
			}
		}
		
		
		return retVal;
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#setApplicationUpdateSuccessful()
	 */
	public void setApplicationUpdateSuccessful() throws IOException
	{
		// The marking script is started and not waited for; only a failure to start reaches the
		// caller.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Set Application Update Successful...");
		
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[setApplicationUpdateSuccessful] exec ( "+dumpStringList(APP_OK_CMD)+" )");
			
			new TerminalMonitoredProcess(APP_OK_CMD, 1000, true, null);
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while calling setApplicationUpdateSuccessful.", ex);
			throw ex;
		}
	}

	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#recoverStorageMediaDevice()
	 */
	public void recoverStorageMediaDevice() throws IOException
	{
		// The recovery script is started and not waited for; only a failure to start is rethrown.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "recoverStorageMediaDevice...");
		
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[recoverStorageMediaDevice] exec ( "+dumpStringList(RECOVER_CMD)+" )");
			
			new TerminalMonitoredProcess(RECOVER_CMD, 1000, true, null);
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while calling recoverStorageMediaDevice.", ex);
			throw ex;
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#adjustSystemTime(int, int, int, int, int, int)
	 */
	public void adjustSystemTime(int hours, int minutes, int seconds, int day,
			int month, int year) 
	{
		// Builds the argument in the form YYYYMMDDhhmm.ss and runs the date command with it. For
		// year 24, month 3, day 5 and 14:07:30 this gives "202403051407.30". The seconds are
		// appended as given, without zero padding.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Adjusting system time...");
		
		StringBuffer dateS = new StringBuffer(13);
		
		fourDigitYear(dateS, year);
		twoDigit(dateS, month);
		twoDigit(dateS, day);
		
		twoDigit(dateS, hours);
		twoDigit(dateS, minutes);
		
		dateS.append('.');
		dateS.append(seconds);
		
		// The range check uses getKnxYear, so year 24 is checked as 2024, and a four-digit year
		// such as 2040 is rejected.
		int yyyy = getKnxYear(year);
		if(yyyy < 1970 || yyyy > 2037)
		{
			throw new IllegalArgumentException("Invalid Linux date : "+dateS.toString());
		}
		
		// The shared argument slot is written and used under the array's monitor, so concurrent
		// calls cannot swap dates.
		synchronized(DATE_CMD)
		{
			DATE_CMD[1] = dateS.toString();
			
			try
			{
				if(Logger.isDebugOn(level))
					Logger.debug(level, "[adjustSystemTime] exec ( "+dumpStringList(DATE_CMD)+" )");
				
				TerminalMonitoredProcess tmp = 
					new TerminalMonitoredProcess(DATE_CMD, 100, true, null);
				// Waits with no limit; any failure is logged, so only an invalid year reaches the
				// caller as an exception.
				tmp.waitFor();
			}
			catch(Exception ex)
			{
				Logger.error(level, "Exception while setting date", ex);
			}
		}
	}

	private void twoDigit(StringBuffer sb, int n) 
	{
		// Values below 10 get one leading zero: 3 becomes "03" and 12 stays "12".
		if(n < 10)
			sb.append('0');
		sb.append(n);
	}
	
	private void fourDigitYear(StringBuffer sb, int n) 
	{
		// Widens short years to four digits: 5 becomes "2005", 95 becomes "1995", 24 becomes
		// "2024" and 987 becomes "1987". Four-digit years are appended unchanged, and years above
		// 10000 throw.
		if(n < 10)
		{
			sb.append("200");
		}
		else if(n < 100)
		{
			if(n >= 90)
				sb.append("19");
			else
				sb.append("20");
		}
		else if(n < 1000)
		{
			sb.append('1');
		}
		else if(n > 10000)
		{
			throw new IllegalArgumentException("Incorrect year: "+n);
		}
		
		sb.append(n);
	}
	
	/**
	 * 
	 * Return year from year xx.
	 * <br>
	 * Years 90-99 map to 19xx.<br>
	 * Years 0-89 map to 20xx.<br>
	 * Other values are returned unchanged.
	 */
	private int getKnxYear(int yy) 
	{
		if(yy >= 90 && yy <= 99)
			return 1900+yy;
		
		if(yy >= 0 && yy <= 89)
			return 2000+yy;
		
		// Years outside 0..99, such as 2024 or negative values, pass through unchanged for the
		// caller's range check.
		return yy;
	}

	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#forceMaintenanceMode()
	 */
	public void forceMaintenanceMode()
	{
		if(Logger.isDebugOn(level))
			Logger.debug(level, "forceMaintenanceMode...");
		
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[forceMaintenanceMode] exec ( "+dumpStringList(REBOOT_CMD)+" )");
			
			// Runs the same command as reboot(); failures to start are logged, not thrown.
			new TerminalMonitoredProcess(REBOOT_CMD, 1000, true, null);
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while calling forceMaintenanceMode.", ex);
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#reboot()
	 */
	public void reboot()
	{
		if(Logger.isDebugOn(level))
			Logger.debug(level, "reboot...");
		
		try
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[forceMaintenanceMode] exec ( "+dumpStringList(REBOOT_CMD)+" )");
			
			// Started and not waited for; a start failure is only logged.
			new TerminalMonitoredProcess(REBOOT_CMD, 1000, true, null);
		}
		catch(IOException ex)
		{
			Logger.error(level, "Error while calling reboot.", ex);
		}
	}
	//------------------------------------------------------------------------
	// SYSTEM METHODS
	/**
	 * Posts an event with the given topic through the EventAdmin service.
	 */
	private static void sendEvent(String topic)
	{
		// The call is skipped when no service is registered.
		ServiceReference ref = fwHandler.bc.getServiceReference(EventAdmin.class.getName());
		if(ref != null)
		{
			EventAdmin ea = (EventAdmin) fwHandler.bc.getService(ref);
			// postEvent hands the event over for asynchronous delivery with no properties, so the
			// caller does not wait for handlers.
			ea.postEvent(new Event(topic, (Dictionary)null));
			// The service is released right after posting; a fresh lookup happens on every event.
			fwHandler.bc.ungetService(ref);
		}
	}
	
	//------------------------------------------------------------------------
	// PRIVATE METHODS
	/**
	 * Reserves a free share mounting point for the given application.
	 */
	private FSMountImpl getFreeMountPoint(String appName)
	{
		// Finds the lowest free slot, binds it to a shareNN directory, records the mount and marks
		// the slot taken, all under one lock; returns null after raising a fault when all twenty
		// slots are in use.
		if(Logger.isDebugOn(level))
			Logger.debug(level, "Creating new mounting point for application: "+
					appName+" . Current size of points: "+mounts.size());
		
		// Locking the mounts vector makes the search and the claim one step, so two callers cannot
		// receive the same id.
		synchronized(mounts)
		{
			int id = getFreeId();
	        // Before returning null, the current mounts are logged and fault 3 is raised.
	        if(id == -1)
	        {
		        try
		        {
		        	StringBuffer sb = new StringBuffer();
		        	sb.append("OS will reboot. Too Many mounts. List of mounts:\r\n");
		        	
		        	FSMount[] m = listFSMounts();
		        	for(int i = 0; i < m.length; i++)
		        	{
		        		// getLocalPath can throw IOException, which only cuts the log text short.
		        		sb.append(i).append(":").append(m[i].getLocalPath().toString()).append(", ");
		        		sb.append(m[i].getTargetPath()).append(", ");
		        		sb.append(m[i].getUsingApplication()).append("\r\n");
		        	}
		        	
		        	Logger.error(level, sb.toString());
		        }
		        catch(IOException eio)
		        {
		        	// Silently
		        }
		        
		        fwHandler.generateFault(3, "Too many mounts: "+mounts.size());
	        	
	            return null;
	        }

	        FSMountImpl mount = new FSMountImpl(appName, this, id);

	        // Ids below 10 get a leading zero: id 7 gives <sharesFolder>/share07 and id 12 gives
	        // <sharesFolder>/share12.
	        mount.localPath = sharesFolder + "/share" + (id < 10 ? "0" : "") + id;
	        
	        mounts.addElement(mount);
	        // Marked taken only after the mount is listed; release sets it back to true.
	        pointIds[id] = false;
	        
	        if(Logger.isDebugOn(level))
	        	Logger.debug(level, "Mounting point is bound to local path: "+mount.localPath);

			return mount;
		}
	}

	private int getFreeId()
	{
		// Returns the lowest free index, so a released slot is reused before higher ones.
		for (int i = 0 ; i < pointIds.length; i++)
			if (pointIds[i])
				return i;
		return -1;
	}

	//------------------------------------------------------------------------
	// STUN 
	private static byte[] responseData  = new byte[512];
	
	/**
	 * Sent unchanged as the 28-byte request on every call; the array is shared by all callers.
	 */
	private static byte[] bindingRequest = 
	{
		0x00, 0x01, 0x00, 0x08, 0x01, 0x02, 0x03, 0x04,
		0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12,
		0x13, 0x14, 0x15, 0x16, 0x00, 0x03, 0x00, 0x04,
		0x00, 0x00, 0x00, 0x00
	};
	

	/**
	 * Asks the given STUN server for the external IP address.
	 */
	public static int[] returnExternalIPAddress(String stunSerAddrStr, int port) throws IOException
	{
		InetAddress addr = null;
		// Names go through resolveHost with a limit of 2000; IP literals go to getByName, which
		// needs no lookup for a literal.
		if(! FirmwareUtils.isIPAddress(stunSerAddrStr))
		{
			long t0 = 0;
			if(Logger.isDebugOn(level))
			{
				Logger.debug(level, "[returnExternalIPAddress] resolving host : "+stunSerAddrStr);
				t0 = System.currentTimeMillis();
			}
			
			addr = fwUtil.resolveHost(stunSerAddrStr, 2000);
			
			if(Logger.isDebugOn(level))
			{
				Logger.debug(level, "[returnExternalIPAddress] resolved to : "+addr.getHostName()+
									" for "+((System.currentTimeMillis()-t0))+" ms.");
			}
		}
		else
		{
			addr = InetAddress.getByName(stunSerAddrStr);	
		}
    
    DatagramSocket sock = null;
    try
    {
      // now build the request packet
      DatagramPacket packet = new DatagramPacket(bindingRequest, 28, addr, port);

      // send to the server
      sock = new DatagramSocket();
      // The request goes out from a fresh socket bound to any free local port.
      sock.send(packet);

      // read the response
      DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
      // Receive waits up to 10000 ms; on timeout a SocketTimeoutException, an IOException, leaves
      // the method.
      sock.setSoTimeout(10000);
      
      sock.receive(responsePacket);
      
      // extract the external IP address from the response packet
      int ipbytes[] = new int[4];
      
      // Bytes 28 to 31 of the reply are taken as the four address parts; masking with 0xFF turns a
      // signed byte such as -64 into 192.
      ipbytes[0] = 0x00FF & responseData[28];
      ipbytes[1] = 0x00FF & responseData[29];
      ipbytes[2] = 0x00FF & responseData[30];
      ipbytes[3] = 0x00FF & responseData[31];
      
      return ipbytes;
    }
    finally
    {
      if (sock != null)
      {
        // The socket is closed whether the exchange succeeds or throws.
        sock.close();
      }
    }
	}

	//------------------------------------------------------------------------
	// LIFECYCLE
	/**
	 * Starts the HookRunner ...
	 */
	public void start() 
	{
		// Only one reader exists per class; a second start() does nothing while the static
		// reference is set.
		if(runner == null) 
		{
			runner = new HookRunner("FWHandler: HookRunner");
			runner.start();
		}
	}
	
	/**
	 * Unmounts all Registered Mounting points.
	 */
	public void stop()
	{
		// A copy is iterated because each successful unmount removes its entry from mounts.
		FSMountImpl[] allMounts = new FSMountImpl[mounts.size()];
		mounts.copyInto(allMounts);
		for (int i = 0; i < allMounts.length; i++)
		{
			try
			{
				// A failed unmount is logged at debug level and the loop continues with the next
				// mount.
				unmount(allMounts[i]);
			}
			catch(IOException ioex)
			{
				if(Logger.isDebugOn(level))
					Logger.debug(level, "stop: Unmountng failed for : "+allMounts[i]);
			}
		}
		
		if(runner != null)
		{
			// The flag is cleared and the reference dropped so a later start() can create a new
			// runner.
			boolean wasRunning = runner.isRunning;
			runner.isRunning = false;
			runner = null;
			
			// The reader checks isRunning only between lines, so an extra line is written to make
			// it loop once more; no branch handles #EXIT#, so it is only logged as read.
			if(wasRunning)
			{
				try
				{
					if(Logger.isDebugOn(level))
						Logger.debug(level, "[stop] notifying evpipe from another thread.");
					
					// we have to write to pipe :(
					notifyPipeLater("#EXIT# stop");
				}
				catch(Exception ex)
				{
					// Silently
				}
			}
		}
	}

	/**
	 * Notifies the pipe inside a new daemon thread.
	 */
	static Thread notifyPipeLater(final String cmd)
	{
		// Writing from a separate daemon thread keeps the caller from waiting on the write and
		// lets the JVM exit even if the write does not finish.
		Thread pipeStop = new Thread(
			new Runnable()
			{
				public void run()
				{
					notifyPipe(cmd);
				}
			},
			"BJE-notifyPipe("+cmd+")");
		pipeStop.setDaemon(true);
		pipeStop.start();
		
		return pipeStop;
	}

	/**
	 * Notifies the reader by writing the command to the pipe.
	 */
	static void notifyPipe(String cmd)
	{
		if(Logger.isDebugOn(level))
			Logger.debug(level, "[notifyPipe] Writing \""+cmd+"\" in '"+iofile+"'");

		try
		{
			// Opens the pipe file fresh for each command and writes one line ending in '\n', the
			// delimiter HookRunner's readLine splits on.
			FileOutputStream fpipe = new FileOutputStream(iofile);
			String _cmd = cmd+'\n';
			fpipe.write(_cmd.getBytes());
			fpipe.close();
			
			if(Logger.isDebugOn(level))
				Logger.debug(level, "[notifyPipe] command \""+cmd+"\" written.");
		}
		catch(Throwable t)
		{
			// Errors are logged and never rethrown, so callers cannot tell whether the line
			// arrived.
			Logger.error(level, "[notifyPipe] failed!", t);
			
			if(Logger.isDebugOn(level))
				Logger.error(level, "[notifyPipe] failed!", t);
		}
	}

	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#checkNetworkCable()
	 */
	public boolean checkNetworkCable()
	{
		// Delegates to the static version so HookRunner can probe the cable without an instance.
		return checkNetworkCable0();
	}
		
	/**
	 * Checks current value of the network cable. 
	 */
	static boolean checkNetworkCable0() 
	{
		// Starts as plugged; only exit code 3 marks the cable as unplugged, while timeouts and
		// exceptions keep the answer true.
		boolean isPlugged = true;
		
		try
		{
			TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(
				NETCABLE_CMD, 1000, true, null);
			
			// Waits up to 500 for the status tool; a timeout destroys it and keeps the default.
			int resCode = tmp.waitFor(500);
			
			if(resCode == Integer.MIN_VALUE)
			{
				tmp.destroy();
			}
			else if(resCode == 3)
			{
				isPlugged = false;
			}
		}
		catch(Exception ex)
		{
			Logger.error(level, "Exception while checking net cable", ex);
		}
		
		return isPlugged;
	}
	//------------------------------------------------------------------------
	/**
	 * Hook runner.
	 */
	static class HookRunner extends Thread 
	{
		//--------------------------------------------------------------------
		public boolean isRunning = true;
		
		/**
		 * Last recorded time when usb add event was handled.
		 */
		long lastUSBAdd = 0;
		
		/**
		 * Last recorded time when usb remove event was handled.
		 */
		long lastUSBRemove = 0;

		/**
		 * Last recorded time when sd add event was handled.
		 */
		long lastSDAdd = 0;

		/**
		 * Last recorded time when sd remove event was handled.
		 */
		long lastSDRemove = 0;
		//--------------------------------------------------------------------
		
		public HookRunner(String name) 
		{
			// Daemon status keeps the reader from holding the JVM open; priority 9 favors event
			// handling.
			super(name);
			setDaemon(true);
			setPriority(9);
			
			// init with false value
			System.setProperty("com/zennotec/vnc/login", "false");
		}

		/**
		 * Prepares the pipe and marker files, replays the old pipe to restore networkState, opens
		 * the pipe and then reads lines until isRunning goes false, dispatching each by its tag.
		 */
		public void run() 
		{
			try 
			{
				// Touch this stuff now...
				try 
				{
					if(Logger.isDebugOn(level))
						Logger.debug(level,"[run] Touching file '/var/run/cp-app'");
					
					// The device folders may not exist yet in the run folder; the event pipe is
					// then a plain file that is read as it grows.
					new File(Activator.rootPath("/var/run")).mkdirs();
					// Creates the parent folders and an empty pipe file when missing;
					// createNewFile leaves an existing file alone.
					new File(iofile).getParentFile().mkdirs();
					new File(iofile).createNewFile();
					
					// Creates or truncates an empty cp-app marker file.
					FileOutputStream fos = new FileOutputStream(Activator.rootPath("/var/run/cp-app"));
					fos.close();
					
					// The line goes into the pipe this thread is about to read, where it is only
					// logged.
					notifyPipeLater("#EXIT# run");
					
					File f = new File(oldpipe);
					
					if(f.exists()) 
					{
						if(Logger.isDebugOn(level))
							Logger.debug(level, "[run] Handling consumed events from '"+
												oldpipe+"'"+" : Size="+f.length());
						
						// The old pipe is replayed before the main loop, so the logged initial
						// state already reflects it; deleting it afterwards keeps the replay from
						// repeating on the next start.
						readOldPipe(f);
						f.delete();
					}
				}
				catch (IOException ex) 
				{
					// Any setup failure ends the thread; the finally block marks it as not
					// running.
					Logger.error(level, "Cannot stop evpipe reader.", ex);
					return ;
				}
				
				Logger.info(level, "[HookRunner] initial network state is: "+networkState);
				
				BufferedReader in = null;
				String line = null;
				try 
				{
					in = new BufferedReader(
							new InputStreamReader(new FileInputStream(iofile)));
				}
				catch (Exception ex) 
				{
					// Without the pipe stream the reader stops at once.
					Logger.error(level, "Cannot open file: "+iofile, ex);
					return ;
				}
				
				// main loop ...
				while(isRunning) 
				{
					try 
					{
						// readLine returns null at the current end of the file; the loop then
						// sleeps and retries, which is how it follows a growing file.
						line = in.readLine();
					}
					catch (Exception ex) 
					{
						Logger.error(level, "Cannot read line.", ex);
					}
					
					if(line != null) 
					{
						Logger.info(level, "Line read: "+line);
						if(line.startsWith("#USB#")) 
						{
							// All four tests are plain substring checks, so "#USB# add
							// /dev/disk/usbdisk" counts as an add for the USB device.
							boolean isFail = line.indexOf("FAIL") != -1;
							boolean add = line.indexOf("add") != -1;
							boolean isUSB = line.indexOf(USB_DEVICE_SIG) != -1;
							boolean isSD = line.indexOf(SD_DEVICE_SIG) != -1;
							
							// FAIL lines count as errors for USB when its signature appears and as
							// SD errors otherwise, then send the unknown-plugged event.
							if(isFail)
							{
								if(isUSB)
								{
									usbErrMounts++;
									System.setProperty(USB_ERRMOUNTS_PROP, String.valueOf(usbErrMounts));
								}
								else
								{
									sdErrMounts++;
									System.setProperty(SD_ERRMOUNTS_PROP, String.valueOf(sdErrMounts));
								}
								Logger.error(level, "Unsupported storage media was plugged.");
								sendEvent("com/zennotec/fwh/unknown-plugged");
							}
							else 
							{
								if(add) 
								{
									if (isUSB)
									{
										// Debounce: an event is sent only if more than 2000 ticks
										// passed since the last one of the same kind. With
										// lastUSBAdd at 10000, an add at 11500 is dropped and the
										// timestamp stays 10000; one at 12001 is sent. Each of the
										// four kinds keeps its own timestamp.
										if(Time.getTick() - lastUSBAdd > 2000)
										{
											sendEvent("com/zennotec/fwh/usb-plugged");
											lastUSBAdd = Time.getTick();
										}
									}
									else if(isSD)
									{
										if(Time.getTick() - lastSDAdd > 2000)
										{
											sendEvent("com/zennotec/fwh/sdcard-plugged");
											lastSDAdd = Time.getTick();
										}
									}
								}
								else 
								{
									// Any non-FAIL #USB# line without "add" is handled as a
									// removal.
									if (isUSB)
									{
										if(Time.getTick() - lastUSBRemove > 2000)
										{
											sendEvent("com/zennotec/fwh/usb-unplugged");
											lastUSBRemove = Time.getTick();
										}
									}
									else if(isSD)
									{
										if(Time.getTick() - lastSDRemove > 2000)
										{
											sendEvent("com/zennotec/fwh/sdcard-unplugged");
											lastSDRemove = Time.getTick();
										}
									}
								}
							}
						}
						else if(line.startsWith("#NET#")) 
						{
							// The state is taken from fixed line endings such as " up", " down" or
							// " changed_restart", while the interface is any substring match.
							boolean eth0 = line.indexOf("eth0") != -1;
							boolean wlan0 = line.indexOf("wlan0") != -1;
							boolean isUp = line.endsWith(" up");
							boolean isDown = line.endsWith(" down");
							boolean dhcp_pre = line.endsWith(" dhcp_PREINIT");
							boolean dhcp_fail = line.endsWith(" dhcp_FAIL");
							boolean isChanged = line.endsWith(" changed");
							boolean isChangedRS = line.endsWith(" changed_restart");
							
							// Plain " changed" lines are ignored on purpose.
							if(isChanged)
							{
								// ignore for now
							}
							else if(isChangedRS)
							{
								// handle restart smoothly
								if(eth0)
								{
									// A restart sends down then up without touching networkState,
									// counts an IP change and restarts UPnP.
									sendEvent("com/zennotec/fwh/lan-down");
									sendEvent("com/zennotec/fwh/lan-up");
								}
								else if(wlan0)
								{
									sendEvent("com/zennotec/fwh/wlan-down");
									sendEvent("com/zennotec/fwh/wlan-up");
								}
								
								// notify stats
								ipChanges++;
								System.setProperty(IP_CHANGES_PROP, String.valueOf(ipChanges));
								
								// restart upnp
								restartUPNP();
							}
							else if((isUp || isDown) && isUp != networkState)
							{
								// Only transitions act: with state false, "#NET# eth0 up" sets
								// true, sends lan-up, counts an IP change and restarts UPnP, while
								// a repeated "up" does nothing. The flag is shared by all
								// interfaces, so a wlan0 up while eth0 is up is also ignored.
								networkState = isUp; 
								Logger.info(level, "[networkState] network changed to: "+networkState);
								
								if (networkState)
								{
									// UP
									if(eth0)
									{
										sendEvent("com/zennotec/fwh/lan-up");
									}
									else if(wlan0)
									{
										sendEvent("com/zennotec/fwh/wlan-up");
									}
									
									// notify stats
									ipChanges++;
									System.setProperty(IP_CHANGES_PROP, String.valueOf(ipChanges));
									
									// restart upnp
									restartUPNP();
								}
								else
								{
									// DOWN
									if(eth0)
									{
										sendEvent("com/zennotec/fwh/lan-down");
										
										// The cable probe runs on this reader thread; an unplugged
										// result counts one ethContacts.
										if(!checkNetworkCable0())
										{
											ethContacts++;
											System.setProperty(ETH_SYS_PROP, String.valueOf(ethContacts));
										}
									}
									else if(wlan0)
									{
										sendEvent("com/zennotec/fwh/wlan-down");
									}
								}
							}
							
							// DHCP suffixes are checked separately from the up/down handling
							// above.
							if(dhcp_pre)
							{
								sendEvent("com/zennotec/fwh/dhcp-start");
							}
							else if(dhcp_fail)
							{
								sendEvent("com/zennotec/fwh/dhcp-fail");
							}
						}
						else if(line.startsWith("#MBS#"))
						{
							// The text after the tag, trimmed, is handed to the parser service on
							// this thread.
							handleMBSCommand(line.substring("#MBS#".length()).trim());
						}
						else if(line.startsWith("#MPLAYER#"))
						{
							sendEvent("com/zennotec/fwh/mplayer");
						}
						else if(line.startsWith("#VNC#"))
						{
							// "disconnected" is tested first because it contains "connected"; the
							// reverse order would report a logout as a login.
							if(line.indexOf("disconnected") != -1)
							{
								sendEvent("com/zennotec/vnc/logout");
								System.setProperty("com/zennotec/vnc/login", "false");
							}
							else if(line.indexOf("connected") != -1)
							{
								sendEvent("com/zennotec/vnc/login");
								System.setProperty("com/zennotec/vnc/login", "true");
							}
						}
					}
					else
					{
						try 
						{
							// Polls every 500 ms while the file has no new line.
							Thread.sleep(500);
						}
						catch (InterruptedException ex) 
						{
							// An interrupt ends the loop instead of being swallowed.
							break;
						}
					}
				}
			} 
			catch(Throwable t)
			{
				// Any unexpected error ends the reader, since the catch sits outside the loop.
				Logger.error(level,"Error reading from events pipe!!!", t);
			}
			finally
			{
				// Clearing the flag lets stop() see that the thread is gone and skip the pipe
				// write.
				this.isRunning = false;
				
				if(Logger.isDebugOn(level))
					Logger.debug(level,"[run] '"+FirmwareIO.iofile+"' Consumer finished!");
			}
		}

		/**
		 * Restores the network state from the already consumed events file.
		 */
		private void readOldPipe(File f) 
		{
			// The monitor is held for the whole replay, so checkNetworkState waits until the
			// restored value is set.
			synchronized(oldpipe) 
			{
				FileInputStream in = null;
				
				try 
				{
					in = new FileInputStream(f);
					BufferedReader r = 
						new BufferedReader(new InputStreamReader(in));
					String line = r.readLine();
					
					while(line != null) 
					{
						// The last #NET# line in the file that ends in " up" or " down" decides
						// the state.
						if(line.startsWith("#NET#") && (line.endsWith(" up") || line.endsWith(" down")))
							networkState = line.endsWith(" up");
						
						line = r.readLine();
					}
					
					// Closed on success here; the catch closes it on a read failure.
					in.close();
				} 
				catch (IOException ex) 
				{
					if(in != null)
					{
						try
						{
							in.close();
						}
						catch(Exception e) { }
					}
					
					// A failed replay keeps whatever networkState held before.
					Logger.error(level, "Cannot read old evpipe.", ex);
				}
			}
		}

		/**
		 * Restarts the UPnP bundle in a separate thread.
		 */
		private void restartUPNP() 
		{
			// The restart runs in its own thread because restartUPNP0 can sleep up to about 40
			// seconds, which would stall the pipe reader.
			Runnable r = new Runnable() 
			{
				public void run() 
				{
					restartUPNP0();
				}
			};

			// Not marked daemon, unlike the other helper threads here.
			Thread t = new Thread(r, "BJE: UPnP bundle restarter thread.");
			t.start();
		}
	}
	
	/**
	 * Guards UPnP bundle restarts.
	 */
	private static Object upnpSync = new Object();
	
	/**
	 * Restarts the UPnP core bundle, updating it if stopping fails.
	 */
	private static void restartUPNP0() 
	{
		// Restart requests queue on this monitor, so two restarts never overlap.
		synchronized(upnpSync)
		{
			Bundle[] bundles = fwHandler.bc.getBundles();
			
			for(int i = 0; i < bundles.length; i++) 
			{
				// The first bundle with this symbolic name is handled, then the method returns.
				if("com.zalnoren.mbs.upnp.core".equals(bundles[i].getSymbolicName()))
				{
					try 
					{
						// If stopping fails, it waits 10000 ms and tries an update of the bundle
						// instead.
						bundles[i].stop();
					}
					catch (Exception e) 
					{
						Logger.error(9, "Error while stopping upnp bundle. Will try to update.", e);
						
						try 
						{
							Thread.sleep(10000);
						}
						catch (InterruptedException e1) 
						{
						}

						try 
						{
							bundles[i].update();
						}
						catch(Exception ex2) 
						{
							Logger.error(9, "Error while updating upnp bundle.", ex2);
						}
					}
					
					// Up to three start attempts, 10000 ms apart after each failure; the first
					// success returns at once.
					for(int j = 0; j < 3; j++) 
					{
						try 
						{
							bundles[i].start();
							return ;
						}
						catch(Exception e) 
						{
							Logger.error(9, "Error while starting upnp bundle. Attempt: "+j, e);
							
							try 
							{
								Thread.sleep(10000);
							}
							catch (InterruptedException e1) 
							{
							}
						}
					}
					
					// After three failed starts the bundle is left as it is.
					return;
				}
			}	
		}	
	}
	
	//------------------------------------------------------------------------
	/**
	 * Executes the given command through the ParserService.
	 */
	private static void handleMBSCommand(String cmd) 
	{
		// The command is dropped when no service is registered.
		ServiceReference ref = fwHandler.bc.getServiceReference(ParserService.class.getName());
		if(ref != null) 
		{
			if(Logger.isDebugOn(level))
				Logger.debug(level, "Executing command: "+cmd);
			
			ParserService p = (ParserService) fwHandler.bc.getService(ref);
			// The parser runs on the calling thread, which for pipe lines is the reader.
			p.getInstance().parseCommand(cmd);
			// Released right after the call; each command looks the service up again.
			fwHandler.bc.ungetService(ref);
		}
	}
	

	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#isPluggedSDCard()
	 */
	public boolean isPluggedSDCard()
	{
		// Only the device node is checked; a mounted card and an unmounted one look the same here.
		return SD_DEVICE.exists();
	}
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#isPluggedUSB()
	 */
	public boolean isPluggedUSB()
	{
		// Only the device node is checked, not whether it is mounted.
		return USB_DEVICE.exists();
	}
	
	
	/**
	 * @see com.zennotec.cp.sys.firmware.FSMountManager#scaleImage(java.lang.String, int, int)
	 */
	public String scaleImage(String path, int width, int height) throws IOException
	{
		// A new request first interrupts a job still running, so only the latest image is scaled;
		// a null path only performs this cancel.
		synchronized(imgKillSynch)
		{
			if(imageScaler.isRunning())
			{
				imageScaler.interrupt();
				
				if(Logger.isDebugOn(level) && path == null)
					Logger.debug(level, "[scaleImage] imgScaler cleaned up.");
			}
		}
		
		// just return null
		if(path == null)
			return null;
		
		// Scaling runs outside the monitor and returns whatever path the scaler produces.
		return imageScaler.scaleImage(path, width, height);
	}
	
}
