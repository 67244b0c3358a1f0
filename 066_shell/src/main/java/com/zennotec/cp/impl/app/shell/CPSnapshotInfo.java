/*
 * Collects a diagnostic snapshot of the running system into a new timestamped folder under the
 * storage root, and archives earlier snapshots and thread dumps as zip files. dumpSnapshotInfo
 * runs the capture in a fixed order: thread dump, group address values, desktop image and
 * component tree, configuration trees and, if enabled, state trees. It times each step and catches
 * any Throwable, so nothing reaches the caller. The application list comes from the shell acting
 * as application manager, and the configurables come from the OSGi service registry; both the
 * config and state dumps use these two lists. backupOldSnapshots trims the combined count of
 * current and archived items to SNAPSHOT_LIMIT, then zips and deletes the current ones that
 * remain.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CPSnapshotInfo {

    /**
     * Maximum number of current plus archived items that limitCheck keeps in each backup area,
     * counting thread dumps and snapshots separately.
     */
    private static final int SNAPSHOT_LIMIT = 5;
    
	/**
	 * Used to look up the group address communicator and every CPConfigurable service.
	 */
	private final BundleContext bc;
	/**
	 * Supplies the GUI environment for the desktop dump, and also serves as the ApplicationManager
	 * in getApplications.
	 */
	private final KShellImpl shell;
	
	public CPSnapshotInfo(BundleContext bc, KShellImpl shell) {
		this.bc = bc;
		this.shell = shell;
	}
	
    /**
     * True when os.name contains "linux" in any case; if the property is unset, the default
     * "linux" makes it true.
     */
    private static boolean isLinux() {
        return System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1;
    }
    
        
	public void dumpSnapshotInfo() {
		try {
	
			// beginTime stays fixed for the total, while time moves forward after each step so
			// every printout shows only that step's duration.
			long beginTime = System.currentTimeMillis();
			long time = beginTime;
			
			// The quoted word is a literal, so folder names are "snapshot" followed by zero-padded
			// year, month, day, hour, minute and second. Because of the padding, these names sort
			// by name in time order, and backupSnapshots matches them by the "snapshot" prefix.
			String pattern = "'snapshot'yyyy-MM-dd_HH_mm_ss";
			Date now = new Date();

			SimpleDateFormat dateFormat = 
			    new SimpleDateFormat(pattern, Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getDefault());
			String format = dateFormat.format(now);
			
			// create snapshot folder with name = current data and time
			File storage = new File(System.getProperty("mbs.storage.root", "storage"), format);
			// The result of mkdir is not checked; if the folder is missing, the later file writes
			// fail and each dump method reports that failure on its own.
			storage.mkdir();
			System.out.println("Saving snapshot in folder: " + storage.getAbsolutePath());
			
			// 1. Java threads dump
			dumpJavaThreads();
					
			long nexttime = System.currentTimeMillis();
			System.out.println("Thread dumps time: " + ((float)(nexttime - time)/1000) + " seconds");
			time = nexttime;
	
			// 2. GA values
			dumpGA(storage);
			
			nexttime = System.currentTimeMillis();
			System.out.println("GA dumps time: " + ((float)(nexttime - time)/1000) + " seconds");
			time = nexttime;
			
			// 3. Desktop snapshot
			dumpDesktopSnaphost(storage);
			
			nexttime = System.currentTimeMillis();
			System.out.println("Desktop dumps time: " + ((float)(nexttime - time)/1000) + " seconds");
			time = nexttime;

			// The lists are built once and passed to both dumpConfigs and dumpStates, so both
			// files cover the same objects.
			Vector apps = getApplications();
			Vector services = getCPConfigurableServices();
			
			// 4. Configurations
			dumpConfigs(storage, apps, services);
			
			nexttime = System.currentTimeMillis();
			System.out.println("Config dumps time: " + ((float)(nexttime - time)/1000) + " seconds");
			time = nexttime;
			
			// Boolean.getBoolean is true only when this system property equals "true", ignoring
			// case, so by default the state trees are skipped.
			if (Boolean.getBoolean("bje.cp.snapshot.states")) {
		
				// 5. States
				dumpStates(storage, apps, services);
				
				nexttime = System.currentTimeMillis();
				System.out.println("States dumps time: " + ((float)(nexttime - time)/1000) + " seconds");
				time = nexttime;
			}
			
			// nexttime holds the end of the last step that ran, so the total covers states only
			// when they were dumped.
			System.out.println("Full snapshot saved for " + ((float)(nexttime - beginTime)/1000) + " seconds to " + storage.getAbsolutePath());
		} catch (Throwable t) {
			System.out.println("Cannot dump snaphost info:");
			t.printStackTrace();
		}
	}
	
	/**
	 * Loads the com.ibm.jvm.Dump class through the system class loader and calls its static
	 * JavaDump method by reflection. On a JVM that lacks the class, it only logs a message. Any
	 * failure in the call is printed and not thrown.
	 */
	private void dumpJavaThreads() {
		
		Class clazz = null;
		try {
			clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
		} catch (Throwable t) {
			System.out.println("no class com.ibm.jvm.Dump");
		}
		
		if (clazz != null) {
			try {
				System.out.println("loaded class com.ibm.jvm.Dump");
				java.lang.reflect.Method method = clazz.getMethod("JavaDump");
				System.out.println("run method JavaDump()");
				method.invoke(null);
				System.out.println("Done!");
				System.out.println("Threads stack dump stored in /dynamic/bjestorage/javadumps");
			} catch (Throwable t) {
				System.out.println("Cannot make threads stack dump: " + t);
				t.printStackTrace();
			}
		}
		
		return;
	}
	
	/**
	 * Writes desktop.png and desktop.txt into the snapshot folder. If the current desktop is null
	 * or disposed, it returns before writing either file.
	 */
	private void dumpDesktopSnaphost(File storage) {
		System.out.println("Saving desktop snapshot...");
		Desktop desktop = shell.getEnv().getCurrentDesktop();
		if (desktop == null || ((PComponent)desktop).isDisposed()) {
			System.out.println("No mGUI desktop now!");
			return;
		}
		
		// The desktop is painted onto a fixed 800x480 image, whatever its real size. The image is
		// disposed after encoding, even when the write failed.
		Image image = shell.getEnv().createImage(800, 480);
		Graphics g = image.getGraphics();
		((PComponent)desktop).paint(g);
		PngEncoder png = new PngEncoder(image);
		// Level 9 is the strongest PNG compression, which gives a smaller file at the cost of more
		// encoding time.
		png.setCompressionLevel(9);
		FileOutputStream file = null;
		try {
			file = new FileOutputStream(new File(storage, "desktop.png"));
			file.write(png.pngEncode());
			file.close();
		} catch (Throwable t) {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {}
			
			t.printStackTrace(System.out);
		}
		image.dispose();
		
		System.out.println("Saving GUI components properties...");
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(new File(storage, "desktop.txt")));
			ps.println("Component Tree:");
			// The desktop is passed both as the root of the recursion and as the reference for
			// absolute coordinates in dumpMGUI.
			dumpMGUI(ps, desktop, desktop, "  ");
			ps.close();
		} catch (Exception ex) {
			if (ps != null) {
				ps.close();
			}
			ex.printStackTrace(System.out);
		}
		ps = null;
	}
	
	/**
	 * Writes ga.txt with every group address value from the DPProtocolCommunicator service, sorted
	 * by key. If no such service is registered, no file is created. The reference is released in
	 * finally, whether or not the dump succeeded.
	 */
	private void dumpGA(File storage) {
		System.out.println("Saving Actual values of Group Addresses...");
		PrintStream ps = null;

		ServiceReference dpRef = null;
		try {
			// The Class object is looked up once through classForName and cached in the static
			// field; later calls reuse it.
			dpRef = bc.getServiceReference((dpProtocolCommunicatorClass == null ? (dpProtocolCommunicatorClass = classForName("com.zennotec.cp.sys.dpe.DPProtocolCommunicator")) : dpProtocolCommunicatorClass).getName());
			if (dpRef != null) {
				ps = new PrintStream(new FileOutputStream(new File(storage, "ga.txt")));
				ps.println("GA actual values:");
				DPProtocolCommunicator dpCommunicator = (DPProtocolCommunicator) bc.getService(dpRef);
				Dictionary gaTable = dpCommunicator.getGroupAddressValues();
				Enumeration keys = gaTable.keys();
				Object key, value;
				int gaTableSize = gaTable.size();
				Object[] keysArray = toArray(keys, gaTableSize);
				// Sorting needs keys that are mutually Comparable; mixed key types throw
				// ClassCastException, which the catch below prints.
				Arrays.sort(keysArray);
				for (int i = 0; i < gaTableSize; i++) {
					key = keysArray[i];
					value = gaTable.get(key);
					// Byte arrays would otherwise print as an array identity, so they are expanded
					// into their signed decimal values.
					if (value instanceof byte[]) {
						ps.println(key + " = " + byteArray2String(value));
					} else {
						ps.println(key + " = " + value);
					}
				}
		
				ps.close();
			}

		} catch (Exception ex) {
			if (ps != null) {
				ps.close();
			}
			ex.printStackTrace(System.out);
		} finally {
			if (dpRef != null) {
				bc.ungetService(dpRef);
			}
		}
	}
	
	/**
	 * configs.txt first lists the type and instance id of each application and service (or " none"
	 * when a list is empty), then prints each full configuration tree between dashed separator
	 * lines.
	 */
	private void dumpConfigs(File storage, Vector apps, Vector services) {
		System.out.println("Saving configuration trees...");
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(new File(storage, "configs.txt")));
			ps.println("\r\nAplications\r\n====================");
			if (apps.size() != 0) {
				for (int i = 0; i < apps.size(); i++) {
					KApplication app = (KApplication) apps.elementAt(i);
					// Applications are cast to DefaultCPConfigurable to read type and id, so every
					// KApplication in the list must be that class or a subclass.
					ps.println(((DefaultCPConfigurable)app).getType() + " " + ((DefaultCPConfigurable)app).getInstanceId());
				}
			} else {
				ps.println(" none");
			}
			ps.println("\r\nServices\r\n====================");
			if (services.size() != 0) {
				for (int i = 0; i < services.size(); i++) {
					CPConfigurable service = (CPConfigurable) services.elementAt(i);
					ps.println(service.getType() + " " + service.getInstanceId());
				}
			} else {
				ps.println(" none");
			}

			ps.println("---------------------------------------------------------------");
			for (int i = 0; i < apps.size(); i++) {
				KApplication app = (KApplication) apps.elementAt(i);
				ps.println("Type: " + ((DefaultCPConfigurable)app).getType() + ", ID: " + ((DefaultCPConfigurable)app).getInstanceId());
				showConfigTree(app, ps);
				ps.println("---------------------------------------------------------------");
			}
			for (int i = 0; i < services.size(); i++) {
				CPConfigurable cp = (CPConfigurable) services.elementAt(i);
				ps.println("Type: " + cp.getType() + ", ID: " + cp.getInstanceId());
				showConfigTree(cp, ps);
				ps.println("---------------------------------------------------------------");
			}
			ps.close();
		} catch (Exception ex) {
			if (ps != null) {
				ps.close();
			}
			ex.printStackTrace(System.out);
		}
		
		ps = null;
	}
	
	/**
	 * Same layout as the second half of configs.txt, but it prints runtime state trees into
	 * states.txt.
	 */
	private void dumpStates(File storage, Vector apps, Vector services) {
		System.out.println("Saving state trees...");
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(new File(storage, "states.txt")));
			
			ps.println("---------------------------------------------------------------");
			for (int i = 0; i < apps.size(); i++) {
				KApplication app = (KApplication) apps.elementAt(i);
				ps.println("Type: " + ((DefaultCPConfigurable)app).getType() + ", ID: " + ((DefaultCPConfigurable)app).getInstanceId());
				showStateTree(app, ps);
				ps.println("---------------------------------------------------------------");
			}
			for (int i = 0; i < services.size(); i++) {
				CPConfigurable cp = (CPConfigurable) services.elementAt(i);
				ps.println("Type: " + cp.getType() + ", ID: " + cp.getInstanceId());
				showStateTree(cp, ps);
				ps.println("---------------------------------------------------------------");
			}
	
			ps.close();
		} catch (Exception ex) {
			if (ps != null) {
				ps.close();
			}
			ex.printStackTrace(System.out);
		}
		
		ps = null;
	}
	
	/**
	 * Errors while reading or printing a configuration are written into the output file with their
	 * stack trace and echoed to the console, so one bad tree does not stop the dump of the others.
	 */
	private void showConfigTree(CPConfigurable cp, PrintStream ps) throws java.lang.Exception {
		try {
			if (cp == null) {
				ps.println("No such application instance!");
				return;
			}
			ConfigNode cfgNode = null;
			boolean toClear = false;
			// Only the "CP-EIB" type takes its tree from the stored .bin file; a missing or
			// unreadable file ends up in the catch below.
			if (cp.getType().equals("CP-EIB")) {
				// read from the stored binary file instead of the live configuration
				cfgNode = loadConfigFromBinary(cp.getType(), cp.getInstanceId());
				toClear = true;
			} else {
				cfgNode = cp.getConfig();
			}
			if (cfgNode != null) {
				ConfigUtils.printNodeTree(true, cfgNode, ps);
				if (toClear) {
					cfgNode = null;
				}
			} else {
				// Prints "null" so the file records an absent configuration for this entry.
				ps.println(cfgNode);
			}
		} catch (Throwable t) {
			String message = "Problem when dumping configuration of " + cp.getType() + ", " + cp.getInstanceId();
			ps.println(message);
			t.printStackTrace(ps);
			System.out.println(message);
			// TODO: should we throw error!?
		}
	}
	
	/**
	 * Only objects that implement CPState have a state tree; any other object gets a one-line
	 * note. A null state prints as "null".
	 */
	private void showStateTree(CPConfigurable cp, PrintStream ps) throws java.lang.Exception {
		if (cp == null) {
			ps.println("No such application instance!");
			return;
		}
		if (cp instanceof CPState) {
			CPState cpState = (CPState) cp;
			StateNode stateNode = cpState.getState();
			if (stateNode != null) {
				ConfigUtils.printNodeTree(true, stateNode, ps);
			} else {
				ps.println(stateNode);
			}
		} else {
			ps.println("CPConfigurable is not CPState object!");
		}
	}
	
	/**
	 * Produce new configuration Node from specified binary file
	 * 
	 * @param configType
	 *            application type
	 * @param instanceId
	 *            application instance identifier
	 * @return new ConfigNode from loaded configuration
	 */
	private ConfigNode loadConfigFromBinary(String configType, int instanceId)
			throws Exception {
		// Gives the path storageRoot/configs/type_id.bin; for example, type "CP-EIB" with id 3
		// reads configs/CP-EIB_3.bin.
		String dir = System.getProperty("mbs.storage.root", "storage") + File.separator + "configs";
		String binFile = dir + File.separator + configType + "_" + instanceId + ".bin";
		System.out.println("Loading '" + binFile + "'...");
		long time = System.currentTimeMillis();
		ConfigNode binConfig = deserialize(binFile);
		System.out.println("Loaded in " + (System.currentTimeMillis() - time) + " mils");

		return binConfig;
	}

	/**
	 * Deserialize configuration Node from specified binary file.
	 * 
	 * @param fromBin
	 *            path to file with binary representation of ConfigNode
	 * @return new ConfigNode from loaded data
	 */
	private ConfigNode deserialize(String fromBin) throws Exception {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fromBin));
			ConfigNode configNode = new ConfigNode();
			// ConfigNode.readExternal fills the empty node from the stream. A missing file fails
			// earlier, in the FileInputStream constructor, and that exception goes to the caller.
			configNode.readExternal(in);
			return configNode;
		} finally {
			if (in != null) {
				try {
					// A failure while closing is ignored, so it cannot hide the result or the
					// exception from reading.
					in.close();
				} catch (java.lang.Exception e) {
				}
			}
		}
	}

	/**
	 * Prints one line per component, depth first. Each child is indented two more spaces than its
	 * parent, and a null component prints "NULL". Each line has the flags and geometry, padded to
	 * 120 characters, then " -> " and the component's toString.
	 */
	private void dumpMGUI(PrintStream ps, Desktop desktop, PComponent comp, String offset) {
		if (comp != null) {
			ps.print(offset);
			StringBuffer buffer = new StringBuffer(100);
			if (comp.isDisposed()) {
				ps.print("DISPOSED !!!");
			} else {
				buffer.append("visible=").append(comp.isVisible()?"yes":"NO ");
				buffer.append(", valid=").append(comp.isValid()?"yes":"NO");
				buffer.append(", opaque=").append(comp.isOpaque()?"yes":"no");
				buffer.append(", validRoot=").append(comp.isValidateRoot()?"YES":"no ");
				buffer.append(" flags=").append(comp.getFlags());

				try {
					// Pads the "x;y" text to 9 characters so the columns line up; for example,
					// "10;20" has 5 characters and gets 4 spaces.
					int minLocationWidth = 9;
					Rectangle r = comp.getBounds();
					String location = new StringBuffer().append(r.x).append(";").append(r.y).toString();
					buffer.append(", at:(").append(location).append("),");
					if (location.length() < minLocationWidth) {
						buffer.append(getSpaces(minLocationWidth - location.length()));
					}
					minLocationWidth = 9;
					// Converts the component's origin into desktop coordinates, giving its
					// absolute position next to its position within its parent.
					Point absLocation = PGUIUtilities.convertPoint(comp, 0, 0, desktop);
					location = new StringBuffer().append(absLocation.x).append(";").append(absLocation.y).toString();
					buffer.append(" abs:(").append(location).append("),");
					if (location.length() < minLocationWidth) {
						buffer.append(getSpaces(minLocationWidth - location.length()));
					}
					
					buffer.append(" size:").append(r.width).append("x").append(r.height);
				} catch (Throwable t) {
					buffer.append(" BOUNDS error: ").append(t);
				}
			}
			ps.print(buffer);
			if (buffer.length() < 120) {
				ps.print(getSpaces(120 - buffer.length()));
			}

			ps.println(" -> "+comp);
			// Children are read even for a disposed component, so its subtree still appears under
			// the DISPOSED marker.
			PComponent[] children = comp.getComponents();
			if (children != null) {
				for (int i=0; i<children.length; i++) {
					dumpMGUI(ps, desktop, children[i], "  " + offset);
				}
			}
		} else {
			ps.println(offset + "NULL");
		}
	}
	
	/**
	 * Returns a string of num spaces; zero or a negative num gives an empty string.
	 */
	private static String getSpaces(int num) {
		String res = "";
		for (int i =0; i<num; i++) {
			res = res + " ";
		}
		
		return res;
	}

	/**
	 * Creates an Object[] with all elements of the specified enumeration.
	 * Note: the enumeration must have exactly size elements.
     * 
	 * @param enumeration the enumeration to convert
	 * @param size number of elements in the enumeration
	 */
	private Object[] toArray(Enumeration enumeration, int size) {
		// Returns null for a null enumeration. With fewer than size elements, nextElement throws
		// NoSuchElementException.
		if (enumeration == null)
			return null;
		
		Object[] array = new Object[size];
		for (int i = 0; i < size; i++) {
			array[i] =  enumeration.nextElement();
		}
		
		return array;
	}	

	/**
	 * Returns the string representation of a byte[] value.
	 *
	 */
	private String byteArray2String(Object bytesValue) {
		// Expects a byte[] and prints each byte as a signed decimal: bytes 1 and 0xFF give "{1,
		// -1}", and an empty array gives "{}".
		if (bytesValue == null) {
			return null;
		}
		
		String result = "{";
		byte[] bytes = (byte[])bytesValue;
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			result += bytes[i];
			if (i < length-1) {
				result += ", ";
			}
		}
		result += "}";
		
		return result;
	}

	private Vector getApplications() {
		Vector apps = new Vector();

		// The shell is assigned straight to ApplicationManager, so KShellImpl must implement that
		// interface.
		ApplicationManager appManager = this.shell;
		if (appManager != null) {
            AppInfo[] appInfos = appManager.getAllApplications();
            for (int i = 0; i < appInfos.length; i++) {
                KApplication app = appManager.getApplication(
                	    appInfos[i].getApplicationType(), appInfos[i].getApplicationId());
                // Applications that the manager lists but cannot return are skipped and do not
                // show up in either dump.
                if (app != null) {
                	apps.addElement(app);
                }
            }
		}
		
		return apps;
	}

	private Vector getCPConfigurableServices() {
		Vector services = new Vector();
		try {
			// A null filter matches every service registered under the CPConfigurable name.
			ServiceReference[] refs = bc.getServiceReferences((cpConfigurableClass == null ? (cpConfigurableClass = classForName("com.zennotec.cp.sys.config.CPConfigurable")) : cpConfigurableClass).getName(), null);
			if (refs != null) {
				for (int i = 0; i < refs.length; i++) {
					CPConfigurable service = (CPConfigurable) bc.getService(refs[i]);
					if (service != null) {
						services.addElement(service);
					}
				}
			}
		} catch (Exception ex) {
		}
		
		return services;
	}

    /**
     * The reason text appears only in the error message if zipping fails. Unlike the dump methods,
     * the storage root here has no "storage" default, so the property must be set.
     */
    public void backupOldSnapshots(String reasonToBackup) {

        long beginTime = System.currentTimeMillis();
        long time = beginTime;
        
        File bjeStorage = new File(System.getProperty("mbs.storage.root"));

        // 1. Backup javadumps
        backupJavaDumps(bjeStorage, reasonToBackup);

        // 2. Backup Snapshots
        backupSnapshots(bjeStorage, reasonToBackup);
        
        long nexttime = System.currentTimeMillis();
        System.out.println("Snapshots backup time: " + ((float)(nexttime - time)/1000) + " seconds");
    }

    private void backupJavaDumps(File bjeStorage, String reasonToBackup) {
        // Thread dumps are archived inside their own folder: .txt files count as current and .zip
        // files as already archived.
        File javadumps = new File(bjeStorage, "javadumps");
        if (!javadumps.exists()) {
            javadumps.mkdirs();
        }

        FilenameFilter currentDumpsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        };
        FilenameFilter oldDumpsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        };

        File[] currentDumps = javadumps.listFiles(currentDumpsFilter);
        File[] oldDumps = javadumps.listFiles(oldDumpsFilter);
        // limitCheck may delete some of the listed files, so the current list is read again before
        // zipping.
        limitCheck(currentDumps, oldDumps);
        currentDumps = javadumps.listFiles(currentDumpsFilter);

        if (currentDumps != null) {
            for (int d = 0; d < currentDumps.length; d++) {
                File dump = currentDumps[d];
                zip(dump, javadumps, reasonToBackup);
                delete(dump);
            }
        }
    }
    
    /**
     * Snapshot folders sit directly under the storage root, and their zips go into a "snapshots"
     * subfolder.
     */
    private void backupSnapshots(File bjeStorage, String reasonToBackup) {
        String snapshotPrefix = "snapshot";
        String oldSnapshotsName = "snapshots";
        File oldSnapshotsDir = new File(bjeStorage, oldSnapshotsName);
        if (!oldSnapshotsDir.exists()) {
            oldSnapshotsDir.mkdirs();
        }

        FileFilter currentSnapshotsFilter = new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    String name = pathname.getName();
                    // The archive folder's own name also starts with "snapshot", so it is excluded
                    // here; otherwise it would be zipped and deleted.
                    if (name.startsWith(snapshotPrefix) && !name.equals(oldSnapshotsName)) {
                        return true;
                    }
                }
                return false;
            }
        };
        FilenameFilter oldSnapshotsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        };

        File[] currentSnapshots = bjeStorage.listFiles(currentSnapshotsFilter);
        File[] oldSnapshots = oldSnapshotsDir.listFiles(oldSnapshotsFilter);
        limitCheck(currentSnapshots, oldSnapshots);
        // Reads the list again after limitCheck, so only surviving folders get zipped.
        currentSnapshots = bjeStorage.listFiles(currentSnapshotsFilter);

        if (currentSnapshots != null) {
            for (int d = 0; d < currentSnapshots.length; d++) {
                File dump = currentSnapshots[d];
                zip(dump, oldSnapshotsDir, reasonToBackup);
                delete(dump);
            }
        }
    }

    /**
     * Deletes the lowest-named archived items first, then current items if needed, until the
     * combined count is at most SNAPSHOT_LIMIT. Example: 7 current and 1 old gives an excess of 3,
     * so the 1 old item and the 2 lowest-named current items are deleted, leaving 5 that will be
     * zipped. With 3 current and 4 old, only the 2 lowest-named old items go.
     */
    private void limitCheck(File[] currentDumps, File[] oldDumps) {
        int currentCount = currentDumps != null ? currentDumps.length : 0;
        int oldCount = oldDumps != null ? oldDumps.length : 0;
        int limitDiff = currentCount + oldCount - SNAPSHOT_LIMIT;
        if (limitDiff > 0 && oldCount > 0) {
            sortFiles(oldDumps);
            int i;
            for (i = 0; i < limitDiff && i < oldCount; ++i) {
                delete(oldDumps[i]);
            }
            limitDiff -= i;
        }
        if (limitDiff > 0 && currentCount > 0) {
            sortFiles(currentDumps);
            int i;
            for (i = 0; i < limitDiff && i < currentCount; ++i) {
                delete(currentDumps[i]);
            }
            limitDiff -= i;
        }
    }

    /**
     * Plain name order; for the timestamped snapshot names this is also time order, earliest
     * first.
     */
    private void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator() {
            public int compare(Object object1, Object object2) {
                File f1 = (File) object1;
                File f2 = (File) object2;
                return f1.getName().compareTo(f2.getName());
            }
        });
    }

    private void zip(File source, File destinationDir, String reasonToBackup) {

        if (!source.exists()) {
            return;
        }
        String zipName = source.getName();
        // Strips only the last extension, so "a.b.txt" becomes "a.b.zip"; the snapshot folder
        // names have no dot and are kept whole.
        int extIndex = zipName.lastIndexOf('.');
        if (extIndex != -1) {
            zipName = zipName.substring(0, extIndex);
        }

        System.out.println("zipping " + source.getName() + " to " + destinationDir.getName());

        File zip = new File(destinationDir, (zipName + ".zip"));
        ZipOutputStream out = null;
        try {
            // An empty directory matches neither branch, so no zip is written for it, though the
            // caller still deletes it.
            if (source.isDirectory() && source.listFiles().length > 0) {
                out = new ZipOutputStream(new FileOutputStream(zip));
                writeZipEntries(out, source, "");
            } else if (source.isFile()) {
                out = new ZipOutputStream(new FileOutputStream(zip));
                ZipEntry zipEntry = new ZipEntry(source.getName());
                out.putNextEntry(zipEntry);
                FileInputStream in = new FileInputStream(source);
                writeZipEntry(out, new byte[1024], in);
            }

        } catch (Exception e) {
            System.out.println("Cannot backup old snaphosts " + reasonToBackup + ":");
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Entry names are relative to the root folder, with '/' between levels. Subfolders are walked
     * recursively, and empty subfolders add no entry. One 1 KB buffer is shared by all files.
     */
    private void writeZipEntries(ZipOutputStream out, File sourceDir, String path) throws IOException {
        byte[] buf = new byte[1024];
        File[] files = sourceDir.listFiles();
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                writeZipEntries(out, files[i], path + files[i].getName() + '/');
            } else {
                ZipEntry zipEntry = new ZipEntry(path + files[i].getName());
                out.putNextEntry(zipEntry);

                FileInputStream in = new FileInputStream(files[i]);
                writeZipEntry(out, buf, in);
            }
        }
    }

    private void writeZipEntry(ZipOutputStream out, byte[] buf, FileInputStream in) throws IOException {
        int len;
        // read returns -1 at end of file, and a non-empty buffer never gets 0, so the loop copies
        // the whole file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        // Closing the entry finishes it, so putNextEntry can start the next entry.
        out.closeEntry();
    }

    private void delete(File oldSource) {
        System.out.println("deleting " + oldSource.getName());
        deleteDir(oldSource);
    }

    /**
     * Removes the contents depth first, then the item itself. It stops at the first child that
     * cannot be deleted and returns false, which leaves that directory and its remaining entries
     * in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        boolean success = dir.delete();
        if (!success) {
            System.out.println("[DELETE] " + dir + " FAILED");
        }
        return success;
    }
    
    /**
     * Cache for classForName, filled on first use in dumpGA and getCPConfigurableServices.
     */
    static Class dpProtocolCommunicatorClass;
    static Class cpConfigurableClass;
    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, so callers can use it
     * inline in expressions without a try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
