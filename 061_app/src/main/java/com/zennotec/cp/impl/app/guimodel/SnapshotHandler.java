/*
 * Collects a diagnostic snapshot of the running application into a new time-stamped folder under
 * the storage root, and later packs old snapshot folders and thread-dump files into zip files.
 * createSnapshot looks up the services it needs in the OSGi bundle context once, then writes its
 * files in a fixed order: threads, screenshot, scene dump, info, group address values, configs,
 * states and shell GUI. Most writers catch their own errors, so one failed file does not stop the
 * others. Progress lines and stack traces go to the optional dumpOut stream, and screen work runs
 * on the Qt thread through invokeAndWait. backup does the zipping on its own thread, allocating
 * the shared static BUFFER that zipFile reads into for the length of that run.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.util.parser.ParserService;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QWidget;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SnapshotHandler {

	/**
	 * Optional console for progress and errors; when it is null, dumpln and dumperror print
	 * nothing.
	 */
	private PrintStream dumpOut = null;

	/**
	 * Used for every service lookup; the no-argument constructor leaves it null, so methods that
	 * look up services need the three-argument constructor.
	 */
	private BundleContext bc = null;
	private KShell kshell = null;
	/**
	 * Root taken from the system property mbs.storage.root, or the relative folder "storage" when
	 * unset; snapshot folders, the "snapshots" backup folder and "javadumps" are all resolved
	 * against it.
	 */
	private File storageDir = new File(System.getProperty("mbs.storage.root", "storage"));
	private static int BUFFER_SIZE = 1024;
	/**
	 * Shared by all instances: the backup thread allocates it with BUFFER_SIZE bytes at its start
	 * and sets it back to null at its end, and zipFile copies file data through it.
	 */
	private static byte[] BUFFER = null;

	public SnapshotHandler(BundleContext bc, KShell kshell, PrintStream dumpOut) {
		this.bc = bc;
		this.kshell = kshell;
		this.dumpOut = dumpOut;
	}
	
	/**
	 * Leaves bc, kshell and dumpOut null, which suits calls that need no services, such as
	 * createScreenshot, createThreadsFile and backup.
	 */
	public SnapshotHandler() {
	}

	/**
	 * Returns the new snapshot folder; the eight files are written one after another on the
	 * calling thread, and the screen-related ones wait for the Qt thread.
	 */
	protected File createSnapshot() {

		Logger.info(5, "Create snapshot. Calling thread: " + Thread.currentThread().getName());
		long t1 = System.currentTimeMillis();

		// The quoted word is written literally and is followed by the date and time down to
		// seconds, with underscores instead of colons so the name is valid as a folder.
		String pattern = "'snapshot'yyyy-MM-dd_HH_mm_ss";
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		String snapshotDirName = dateFormat.format(now);
		File snapshotDir = new File(storageDir, snapshotDirName);
		// The result of mkdir is ignored, so a second call within the same second reuses the
		// existing folder and its files are overwritten.
		snapshotDir.mkdir();

		// Each service is found in the registry by the name of its interface. A service that is not
		// registered gives null here, and the file that needs it is then skipped or left empty.
		final ParserService parserService = (ParserService)getService(ParserService.class.getName());
		final DPProtocolCommunicator dpCommunicator = (DPProtocolCommunicator)getService(DPProtocolCommunicator.class.getName());
		final ApplicationManager appManager = (ApplicationManager)getService(ApplicationManager.class.getName());
		
		// Both lists are built once and passed to the config and states writers, so the two files
		// describe the same set of configurables.
		final Vector apps = getApplications(appManager);
		final Vector services = getCPConfigurableServices();

		QGraphicsView view = null;
		// When the current view is not a QGraphicsView, view stays null and the screenshot and
		// scene dump are skipped.
		QWidget widget = KUtils.getView();
		if (widget instanceof QGraphicsView) {
			view = (QGraphicsView) widget;
		}

		// report which services are available
		dumpln("Needed services:");
		dumpln(" KShell: " + (kshell != null));
		dumpln(" ParserService: " + (parserService != null));
		dumpln(" DPProtocolCommunicator: " + (dpCommunicator != null));
		dumpln(" ApplicationManager: " + (appManager != null));
		dumpln(" QGraphicsView: " + (view  != null));


		// create snapshot
		dumpln("Creating snapshot in folder: " + snapshotDir.getAbsolutePath());
		
		/* Threads dump - start */
		createThreadsDumpFile(snapshotDir, "threads.txt");
		/* Threads dump - handled*/
		
		
		/* Desktop Screenshot - start */
		createDesktopScreenshot(snapshotDir, "desktop.png", view);
		/* Desktop Screenshot - handled */
		
		/* Desktop .txt - start */
		createDesktopFile(snapshotDir, "desktop.txt", view);
		/* Desktop .txt file - handled */
		
		/* Info - start */
		createInfoFile(snapshotDir, "info.txt", parserService);
		/* Info - end */
		
		/* GA - start */
		createGAFile(snapshotDir, "ga.txt", dpCommunicator);
		/* GA - end */
		
		/* Configurable - start */
		createConfigFile(snapshotDir, "configs.txt", appManager, apps, services);
		/* Configurable - end */
		
		/* CPState - start */
		createStatesFile(snapshotDir, "states.txt", kshell, appManager, apps, services);
		/* CPState - end */

		/* Shell -start */
		createShellFile(snapshotDir, "shell.txt", kshell);
		/* Shell -end */

		long t2 = System.currentTimeMillis();
		// t3 - t1 therefore covers the snapshot work plus this collection, while t2 - t1 covers
		// the snapshot work alone.
		System.gc();
		long t3 = System.currentTimeMillis();
		dumpln(("Snapshot created to " + snapshotDir.getAbsolutePath() + ". snapshot time: " + (t2 - t1) + " mils +gc time: " + (t3 - t1) +" mils"));
		Logger.info(5, "Snapshot created to: " + snapshotDir.getAbsolutePath() + "\r\n Create time: " + (t2 - t1) + " mils\r\n Included GC time: " + (t3 - t1) + " mils");
		return snapshotDir;
	}

	/**
	 * Synchronized, so concurrent callers take screenshots one at a time; missing parent folders
	 * are created first, and a null file or a missing graphics view is reported by throwing rather
	 * than by returning false.
	 */
	protected synchronized boolean createScreenshot(File screenshotFile) throws Exception {

		if (screenshotFile == null) {
			throw new Exception("Null screenshot file");
		}

		File parent = screenshotFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		QGraphicsView view = null;
		QWidget widget = KUtils.getView();
		if (widget instanceof QGraphicsView) {
			view = (QGraphicsView) widget;
		}

		if (view == null) {
			throw new Exception("Null QGraphicsView");
		}

		return createDesktopScreenshot0(screenshotFile, view);
	}

	/**
	 * Loads the dump class by name through the system class loader and invokes its static JavaDump
	 * method; any Throwable, such as the class or method being absent, yields false. The dump file
	 * this produces is looked for afterwards in the javadumps folder.
	 */
	protected synchronized boolean createThreadsFile() {

		try {
			Class dumpClass = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			if (dumpClass == null) {
				return false;
			}
			Method method = dumpClass.getMethod("JavaDump");
			method.invoke(null);
			return true;
		} catch (Throwable e) {
			// no-op
		}

		return false;
	}

	/**
	 * Returns at once; the worker thread runs both backup steps in turn, each in its own try block
	 * so a failure in the first still lets the second run.
	 */
	protected void backup() {
		final Runnable r = new Runnable() {
			public void run() {

				BUFFER = new byte[BUFFER_SIZE];

				try {
					backupSnapshots();
				} catch (Exception e) {
					Logger.error(5, "ERROR backupSnapshots", e);
				}

				try {
					backupThreadDumps();
				} catch (Exception e) {
					Logger.error(5, "ERROR backupThreadDumps", e);
				}

				// Frees the buffer once both steps are done; zipFile needs it to be non-null.
				BUFFER = null;
			}
		};

		(new Thread(r, "Shanpshots Backup")).start();
	}

	/**
	 * When the dump call succeeds, the newest javacore file is renamed into the snapshot as
	 * threads.txt; if no such file is found, the rename does not happen and threads.txt is absent.
	 * When the call fails, threads.txt holds the text "not supported".
	 */
	private File createThreadsDumpFile(File snapshotDir, String filename) {
		File file = new File(snapshotDir, filename);
		dumpln("Saving " + filename);

		// Create threads dump
		boolean ok = createThreadsFile();
		if (ok) { // was created
			File newThreadsFile = getLastCreatedThreadDumpFile();
			moveFile(newThreadsFile, file);
		} else { // was NOT created
			PrintStream stream = null;
			try {
				stream = new PrintStream(new FileOutputStream(file));
				stream.println("not supported");
			} catch (Exception ex) {
				dumperror(ex);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ex) {
						// no-op
					}
					stream = null;
				}
			}
		}

		return file;
	}
	
	/**
	 * Returns true whenever a view is given, since invokeAndWait blocks until the Qt-thread task
	 * has run; the task's own outcome is not reported here.
	 */
	private boolean createDesktopScreenshot0(final File snapshotFile, final QGraphicsView view) {

		if (view == null) {
			return false;
		}

		QCoreApplication.invokeAndWait(new SnapshotHandlerDesktopScreenshot(this, snapshotFile, view));

		return true;
	}
	
	/**
	 * Returns null when there is no view, and the file otherwise.
	 */
	private File createDesktopScreenshot(File snapshotDir, String filename, QGraphicsView view) {
		File file = new File(snapshotDir, filename);
		boolean created = createDesktopScreenshot0(file, view);
		return (created) ? file : null;
	}
	
	/**
	 * Returns the file object even when there is no view, in which case nothing is written to it.
	 */
	private File createDesktopFile(final File snapshotDir, final String filename, final QGraphicsView view) {
		final File file = new File(snapshotDir, filename);

		if (view == null) {
			return file;
		}

		QCoreApplication.invokeAndWait(new SnapshotHandlerDesktopDump(this, filename, file, view));

		return file;
	}

	/**
	 * Unlike the other writers, this returns null when the parser service is missing. The parser's
	 * output is pointed at the file so that the output of each command lands between the headings
	 * written here.
	 */
	private File createInfoFile(File snapshotDir, String filename, ParserService parserService) {

		File file = new File(snapshotDir, filename);
		if (parserService == null) {
			return null ;
		}

		PrintStream stream = null;
		dumpln("Saving " + filename);

		try {
			stream = new PrintStream(new FileOutputStream(file));
			parserService.setOutputStream(stream);
			stream.println("info.mem:");
			parserService.parseCommand("info.mem");

			stream.println();
			stream.println("---------------------------------------------------------------");

			String mguiMemory = "not implemented.";

			stream.println("mgui.nativememory:");
			stream.println(mguiMemory);

			stream.println();
			stream.println("---------------------------------------------------------------");

			stream.println("info.th:");
			parserService.parseCommand("info.th");

		} catch (Exception ex) {
			dumperror(ex);
		} finally {
			// Output goes back to System.out even after a failure, so later parser commands do not
			// write into this closed stream.
			parserService.setOutputStream(System.out);

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// no-op
				}
				stream = null;
			}
		}

		return file;
	}
	
	/**
	 * Writes each group address and its current value, sorted by key; with no communicator the
	 * file is returned without being created.
	 */
	private File createGAFile(File snapshotDir, String filename, DPProtocolCommunicator dpCommunicator) {

		File file = new File(snapshotDir, filename);
		if (dpCommunicator == null) {
			return file;
		}

		PrintStream stream = null;
		dumpln("Saving " + filename);
		
		try {
			stream = new PrintStream(new FileOutputStream(file));

			stream.println("GA actual values:");

			Dictionary gaTable = dpCommunicator.getGroupAddressValues();
			Enumeration keys = gaTable.keys();
			int gaTableSize = gaTable.size();
			// Reads exactly size keys from the enumeration. Arrays.sort needs keys that are
			// comparable to each other; otherwise its exception is caught below and the file keeps
			// only its heading.
			Object[] keysArray = toArray(keys, gaTableSize);
			Arrays.sort(keysArray);
			for (int i = 0; i < gaTableSize; i++) {
				Object key = keysArray[i];
				Object value = gaTable.get(key);
			
				// Byte arrays are shown as hex, for example the bytes 10 and -1 become "[ 0A FF
				// ]"; any other value is printed with its toString.
				if (value instanceof byte[]) {
					value = toHex(value);
					stream.println(key + " = " + value);
				} else {
					stream.println(key + " = " + value);
				}
			}

		} catch (Exception ex) {
			dumperror(ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// no-op
				}
				stream = null;
			}
		}

		return file;
	}

	/**
	 * Writes the summary table, then one config tree per application and then one per service,
	 * each followed by a separator line. Applications must extend DefaultCPConfigurable to give
	 * their type and id; another class throws ClassCastException, which is caught and ends the
	 * file at that point.
	 */
	private File createConfigFile(File snapshotDir, String filename, ApplicationManager appManager,  Vector apps, Vector services) {
		File file = new File(snapshotDir, filename);
		PrintStream stream = null;
		dumpln("Saving " + filename);
		
		try {
			stream = new PrintStream(new FileOutputStream(file));
			listCPConfigurables(stream, appManager, apps, services);
			stream.println("---------------------------------------------------------------");

			for (int i = 0; i < apps.size(); i++) {
				ApplicationService app = (ApplicationService)apps.elementAt(i);
				stream.println("Type: " + ((DefaultCPConfigurable)app).getType() + ", ID: " + ((DefaultCPConfigurable)app).getInstanceId());
				showConfigTree(stream, app);
				stream.println("---------------------------------------------------------------");
			}

			for (int i = 0; i < services.size(); i++) {
				CPConfigurable cp = (CPConfigurable)services.elementAt(i);
				stream.println("Type: " + cp.getType() + ", ID: " + cp.getInstanceId());
				showConfigTree(stream, cp);
				stream.println("---------------------------------------------------------------");
			}
		} catch (Exception ex) {
			dumperror(ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// no-op
				}
				stream = null;
			}
		}

		return file;
	}
	
	/**
	 * Same layout as the config file, but each entry shows its state tree as read through kshell.
	 * A null kshell makes each entry print "null", because showStateTree catches the lookup
	 * failure.
	 */
	private File createStatesFile(File snapshotDir, String filename, KShell kshell, ApplicationManager appManager,  Vector apps, Vector services) {
		File file = new File(snapshotDir, filename);
		PrintStream stream = null;
		dumpln("Saving " + filename);		
		try {
			stream = new PrintStream(new FileOutputStream(file));
			listCPConfigurables(stream, appManager, apps, services);
			stream.println("---------------------------------------------------------------");

			for (int i = 0; i < apps.size(); i++) {
				ApplicationService app = (ApplicationService)apps.elementAt(i);
				stream.println("Type: " + ((DefaultCPConfigurable)app).getType() + ", ID: " + ((DefaultCPConfigurable)app).getInstanceId());
				showStateTree(stream, kshell, app);
				stream.println("---------------------------------------------------------------");
			}

			for (int i = 0; i < services.size(); i++) {
				CPConfigurable cp = (CPConfigurable)services.elementAt(i);
				stream.println("Type: " + cp.getType() + ", ID: " + cp.getInstanceId());
				showStateTree(stream, kshell, cp);
				stream.println("---------------------------------------------------------------");
			}
		} catch (Exception ex) {
			dumperror(ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// no-op
				}
				stream = null;
			}
		}

		return file;
	}

	/**
	 * Dumps the active GUI and then the shell GUI; with a null kshell the exception is caught and
	 * the file keeps only its first separator and heading.
	 */
	private File createShellFile(File snapshotDir, String filename, KShell kshell) {
		File file = new File(snapshotDir, filename);
		PrintStream stream = null;
		try {
			dumpln("Saving " + filename);
			stream = new PrintStream(new FileOutputStream(file));

			stream.println("---------------------------------------------------------------");
			stream.println("Active GUI");
			dumpApplicationGUI(stream, kshell.getActiveApplicationGUI());
			stream.println("---------------------------------------------------------------");
			stream.println();
			stream.println("---------------------------------------------------------------");
			stream.println("Shell GUI");
			dumpApplicationGUI(stream, kshell.getShellApplicationGUI());
			stream.println("---------------------------------------------------------------");

		} catch (Exception ex) {
			dumperror(ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// no-op
				}
				stream = null;
			}
		}

		return file;
	}

	/**
	 * For the "CP-EIB" type the tree is read from its stored binary file instead of the live
	 * object; every other type uses getConfig. A missing tree prints "null".
	 */
	private void showConfigTree(PrintStream stream, CPConfigurable app) throws Exception {
		boolean dumpProps = true;
		ConfigNode cfgNode = null;
		boolean toClear = false;

		if ("CP-EIB".equals(app.getType())) {
			cfgNode = loadConfigFromBinary(app.getType(), app.getInstanceId());
			toClear = true;
		} else {
			cfgNode = app.getConfig();
		}

		if (cfgNode != null) {
			ConfigUtils.printNodeTree(dumpProps, cfgNode, stream);
			if (toClear) {
				cfgNode = null;
			}
		} else {
			stream.println("null");
		}
	}

	/**
	 * Only CPState instances have a state tree; others print "not CPState". A failed lookup is
	 * reported to dumpOut, and the entry then prints "null".
	 */
	private void showStateTree(PrintStream stream, KShell kshell, CPConfigurable app) throws Exception {
		if (!(app instanceof CPState)) {
			stream.println("not CPState");
			return;
		}

		boolean dumpProps = true;
		StateNode stateNode = null;

		try {
			stateNode = kshell.getStateNode(app.getType(), app.getInstanceId());
		} catch (Exception ex) {
			dumperror(ex);
		}

		if (stateNode != null) {
			ConfigUtils.printNodeTree(dumpProps, stateNode, stream);
		} else {
			stream.println("null");
		}
	}

	/**
	 * With the default root, type "CP-EIB" and id 3 give storage/configs/CP-EIB_3.bin; when that
	 * file does not exist the result is null.
	 */
	private ConfigNode loadConfigFromBinary(String configType, int instanceId) throws Exception {
		String dir = System.getProperty("mbs.storage.root", "storage") + File.separator + "configs";
		String binFile = dir + File.separator + configType + "_" + instanceId + ".bin";
		if (!(new File(binFile)).exists()) {
			return null;
		}
		return deserialize(binFile);
	}

	/**
	 * Fills an empty ConfigNode through readExternal; read errors propagate to the caller, while
	 * the stream is always closed.
	 */
	private ConfigNode deserialize(String fromBin) throws Exception {
		DataInputStream in = null;

		try {
			in = new DataInputStream(new FileInputStream(fromBin));
			ConfigNode configNode = new ConfigNode();
			configNode.readExternal(in);
			return configNode;
		} finally {
			if (in != null) {
				try {					
					in.close();
				} catch (Exception ex) {
					// no-op
				}
			}
		}
	}

	/**
	 * Merges applications and services and sorts them with Collections.sort, so all elements must
	 * be comparable to each other. Each line shows the priority in brackets only when it differs
	 * from 1000 (four spaces otherwise), then type and id, kind, a null-config marker and the
	 * class name.
	 */
	private void listCPConfigurables(PrintStream stream, ApplicationManager appManager, Vector apps, Vector services) throws Exception {
		Vector configuralbes = new Vector();

		configuralbes.addAll(apps);
		configuralbes.addAll(services);
		Collections.sort(configuralbes);

		stream.println("\r\nCPConfigurables [" + configuralbes.size() + "]\r\n====================");
		CPConfigurable configuralbe = null;

		for (int i = 0; i < configuralbes.size(); i++) {
			configuralbe = (CPConfigurable)configuralbes.elementAt(i);
			String cpInfo = configuralbe.getType() + " " + configuralbe.getInstanceId();

			int prio = configuralbe.getConfigurationPriority();
			String prioInfo = (prio != 1000) ? "[" + prio + "] " : "    ";

			String cpTypeInfo = "<service>";
			if (configuralbe instanceof ApplicationService ) {
				// Only applications ask appManager for their instance type; codes 0, 1 and 2 map
				// to the three labels, and any other code shows "<unknown>".
				int intstanceType = appManager.getInstanceType(configuralbe.getType());

				switch (intstanceType) {
				case 0:
					cpTypeInfo = "<always>";
					break;
				case 1:
					cpTypeInfo = "<singleton>";
					break;
				case 2:
					cpTypeInfo = "<mutilple>";
					break;
				default:
					cpTypeInfo = "<unknown>";
					break;
				}
			}
			String cpConfigInfo = (configuralbe.getConfig() == null) ? "<null>" : "";
			String cpClassInfo = configuralbe.getClass().getName();

			// Type-and-id text shorter than 12 characters gets two tabs so the kind column lines
			// up; for example "CP-EIB 3" is 8 characters long and gets two.
			stream.println(prioInfo + cpInfo + ((cpInfo.length() < 12) ? ("\t\t" + cpTypeInfo) : ("\t" + cpTypeInfo)) + "\t" + cpConfigInfo + "\t" + cpClassInfo);
		}
	}

	/**
	 * Returns an empty Vector when there is no application manager, so callers can loop without a
	 * null check.
	 */
	private Vector getApplications(ApplicationManager appManager) {
		Vector apps = new Vector();
		if (appManager == null) {
			return apps; // empty
		}
		ApplicationService[] aps = appManager.getAllApplications();

		for (int i = 0; i < aps.length; i++) {
			apps.addElement(aps[i]);
		}
		return apps;
	}

	/**
	 * A null filter asks for every service registered under the CPConfigurable name. Any exception
	 * ends the search and returns the services collected so far.
	 */
	private Vector getCPConfigurableServices() {

		Vector services = new Vector();

		try {
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName() , null);
			if (refs != null) {
				for (int i = 0; i < refs.length; i++) {
					CPConfigurable configurable = (CPConfigurable)bc.getService(refs[i]);
					if (configurable != null) {
						services.addElement(configurable);
					}
				}
			}
		} catch (Exception e) {
			// no op
		}

		return services;
	}

	/**
	 * Returns null when nothing is registered under that name; otherwise the service of the single
	 * reference the registry returns.
	 */
	private Object getService(String _class) {
		ServiceReference ref = bc.getServiceReference(_class);
		
		if (ref != null) {
			return bc.getService(ref);
		}

		return null;
	}

	/**
	 * The name filter needs more than 9 characters, so the 9-character "snapshots" backup folder
	 * itself is never picked up. Each matching folder becomes snapshots/<folder name>.zip.
	 */
	private void backupSnapshots() {
		File[] snapshotDirs = storageDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.startsWith("snapshot") && name.length() > 9);
			}
		});

		if (snapshotDirs.length == 0) {
			return;
		}

		long t1 = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append("Backing up snapshots...");
		sb.append("\r\n").append("Found snapshot dirs: " + snapshotDirs.length);
		File backupDir = new File(storageDir, "snapshots");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}

		File snapshotZip = null;
		File snapshotDir = null;
		for (int i = 0; i < snapshotDirs.length; i++) {
			snapshotDir = snapshotDirs[i];
			// An existing zip with the same name is overwritten.
			snapshotZip = new File(backupDir, snapshotDir.getName() + ".zip"); 

			ZipOutputStream zos = null;
			try {
				zos = new ZipOutputStream(new FileOutputStream(snapshotZip));
				File[] snapshotFiles = snapshotDir.listFiles();
				for (int j = 0; j < snapshotFiles.length; j++) {
					zipFile(zos, snapshotFiles[j]);
				}

				// The folder is deleted only after all its files have been added to the zip and
				// the zip is closed. A failure before that point leaves the folder in place.
				zos.close();
				boolean ok = deleteDir(snapshotDir);

				sb.append("\r\n").append("Zipped: " + snapshotDir.getAbsolutePath() + " Deleted: " + ok);

			} catch (Exception e) {
				Logger.error(5, "ERROR zipping:" + snapshotDir.getAbsolutePath(), e);
				sb.append("\r\n").append("ERROR zip: " + snapshotDir.getAbsolutePath());
			} finally {
				// Closes the stream on the paths where an exception skipped the close in the try
				// block.
				if (zos != null) {
					try {
						zos.close();
					} catch (Exception fault) {
						// no-op
					}
				}
			}
		}

		long t2 = System.currentTimeMillis();
		sb.append("\r\n").append("Time: " + (t2 - t1) + " mils");

		Logger.info(5, sb.toString());
	}

	/**
	 * Zips each javacore*.txt file in the javadumps folder into the same folder with ".zip" added
	 * to its name, so a file once zipped no longer matches the filter on later runs.
	 */
	private void backupThreadDumps() {


		File javaDumpsDir = new File(storageDir, "javadumps");

		if (!javaDumpsDir.exists()) {
			return;
		}

		long t1 = System.currentTimeMillis();

		File[] threadsFiles = javaDumpsDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.startsWith("javacore") && name.endsWith(".txt"));
			}
		});

		StringBuffer sb = new StringBuffer();
		sb.append("Backing up threaddupms...");
		sb.append("\r\n").append("Found not zipped threaddump files: " + threadsFiles.length);

		File threadDumpZip = null;
		File threadDumpFile = null;


		for (int i = 0; i < threadsFiles.length; i++) {

			threadDumpFile = threadsFiles[i];
			threadDumpZip = new File(javaDumpsDir, threadDumpFile.getName() + ".zip");

			ZipOutputStream zos = null;
			try {
				zos = new ZipOutputStream(new FileOutputStream(threadDumpZip));

				zipFile(zos, threadDumpFile);

				// The zip stream is closed before the dump file is deleted.
				zos.close();
				boolean ok = threadDumpFile.delete();
				sb.append("\r\n").append("Zipped: " + threadDumpFile.getAbsolutePath() + " Deleted: " + ok);

			} catch (Exception e) {
				sb.append("\r\n").append("ERROR zip: " + threadDumpFile.getAbsolutePath());
				Logger.error(5, "ERROR zipping:" + threadDumpFile.getAbsolutePath(), e);
			} finally {
				if (zos != null) {
					try {
						zos.close();
					} catch (Exception fault) {
						// no-op
					}
				}
			}

		}

		long t2 = System.currentTimeMillis();
		sb.append("\r\n").append("Time: " + (t2 - t1) + " mils");

		Logger.info(5, sb.toString());
	}

	/**
	 * Picks the file with the most recent modification time among names starting with "javacore";
	 * a missing folder, no match or any exception gives null.
	 */
	private File getLastCreatedThreadDumpFile() {
		try {
			File javaDumpsDir = new File(storageDir, "javadumps");

			if (!javaDumpsDir.exists()) {
				return null;
			}

			File[] threadsFiles = javaDumpsDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith("javacore");
				}
			});

			if (threadsFiles.length == 0) {
				return null;
			}

			// newest first
			Arrays.sort(threadsFiles, new Comparator() {
				public int compare(Object o1, Object o2) {
					File f1 = (File)o1;
					File f2 = (File)o2;
					return Long.compare(f2.lastModified(), f1.lastModified());
				}
			});

			return threadsFiles[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Prints the GUI's type and id, its component tree and then each direct child with its own
	 * component tree; children of children are not listed at this level. The GUI and its children
	 * must be CPState instances for the casts to work.
	 */
	private static void dumpApplicationGUI(PrintStream stream, ApplicationGUI appGUI) {
		if (appGUI == null) {
			stream.println("null");
			return;
		}

		stream.println(((CPState)appGUI).getType() + " " + ((CPState)appGUI).getInstanceId());
		stream.println("	KComponent:");
		dumpKComponent(stream, appGUI.getUI());

		stream.println("===============================================================");
		ApplicationGUI[] childrenAppGUI = appGUI.getChildren();

		if (childrenAppGUI != null) {
			stream.println("Children GUI: " + childrenAppGUI.length);
			for (int i = 0; i < childrenAppGUI.length; i++) {
				ApplicationGUI childAppGUI = childrenAppGUI[i];
				stream.println();
				stream.println("	[" + i + "] " + ((CPState)childAppGUI).getType() + " " + ((CPState)childAppGUI).getInstanceId());
				stream.println("		KComponent:");
				dumpKComponent(stream, childAppGUI.getUI());
			}
		} else {
			stream.println("Children GUI: none");
		}

		stream.println("===============================================================");
	}

	@SuppressWarnings("unchecked")
	static void dumpKComponent(PrintStream stream, QGraphicsItemInterface kcomp) {

		if (kcomp != null) {
			stream.println();
			stream.println("Inner Component Tree: " + kcomp + " ZValue: " + kcomp.zValue());
			dumpQT(stream, kcomp, "");
		} else {
			stream.println();
			stream.println("null");
		}
	}
	
	/**
	 * Prints one line per graphics item and then recurses into its children with two more spaces
	 * of indent, so depth shows as indentation. A disposed KComponent is marked without being
	 * queried, and its children are still visited.
	 */
	static void dumpQT(PrintStream stream, QGraphicsItemInterface comp, String offset) {
		if (comp == null) {
			stream.println(offset + "NULL");
			return;
		}

		stream.print(offset);

		StringBuffer buffer = new StringBuffer(100);

		if (comp instanceof KComponent && ((KComponent)comp).isDisposed()) {
			stream.print("DISPOSED !!!");
		} else {

			buffer.append(
					"visible=" + ((comp.isVisible()) ? "yes" : "NO ") + ", " +
							"enabled=" + ((comp.isEnabled()) ? "yes" : "NO ") + ", " +
							"effect=" + comp.graphicsEffect() + ", " +
							"cache=" + comp.cacheMode() + ", " +
							"flags=" + comp.flags());
			// Geometry errors are caught so the line is still printed, with the error text in
			// place of positions and size.
			try {

				// Each location is padded to 9 characters; for example "12;5" has 4 characters and
				// gets 5 spaces.
				int minLocationWidth = 9;
				// The relative location is the position in the parent, the absolute one comes from
				// the scene bounding rect, and all values are cut to int.
				QRectF r = new QRectF(comp.pos(), comp.boundingRect().size());
				String location = ((int)r.x()) + ";" + ((int)r.y());
				buffer.append(", at:(" + location + ")," );
				if (location.length() < minLocationWidth) {
					buffer.append(getSpaces(minLocationWidth - location.length()));
				}

				minLocationWidth = 9;
				QRectF absLocation = comp.sceneBoundingRect();

				location = ((int)absLocation.x()) + ";" + ((int)absLocation.y());
				buffer.append(" abs:(" + location + ")," );
				if (location.length() < minLocationWidth) {
					buffer.append(getSpaces(minLocationWidth - location.length()));
				}

				buffer.append(" size:" + ((int)r.width()) + "x" + ((int)r.height()));
			} catch (Throwable t) {
				buffer.append(" BOUNDS error: " + t);
			}
		}

		stream.print(buffer);
		// The attributes are padded to 120 columns so the " -> " and item text line up across
		// rows.
		if (buffer.length() < 120) {
			stream.print(getSpaces(120 - buffer.length()));
		}
		stream.println(" -> " + comp);

		List childItems = comp.childItems();
		Iterator it = childItems.iterator();
		while (it.hasNext()) {
			dumpQT(stream, (QGraphicsItemInterface)it.next(), "  " + offset);
		}
	}

	/**
	 * Reads exactly size elements, so an enumeration holding fewer throws NoSuchElementException;
	 * a null enumeration gives null.
	 */
	private static Object[] toArray(Enumeration enumeration, int size) {

		if (enumeration == null) {
			return null;
		}

		Object[] array = new Object[size];

		for (int i = 0; i < size; i++) {
			array[i] = enumeration.nextElement();
		}

		return array;
	}
	
	/**
	 * Clamps a negative offset or length to 0 and caps the end at the array length; for example
	 * offset 1 and length 10 on 4 bytes print bytes 1 to 3. A null array or an offset past the end
	 * gives "[ null ]".
	 */
	private static final StringBuffer toHex(StringBuffer out, byte[] b, int offset, int length) {
		if (b == null || offset >= b.length) {
			return out.append("[ null ]");
		}

		if (offset < 0) {
			offset = 0;
		}

		if (length < 0) {
			length = 0;
		}

		length += offset;
		if (length > b.length) {
			length = b.length;
		}

		out.append("[ ");
		for (int i = offset; i < length; i++) {

			// Values 0 to 15 need a leading zero to make two digits; negative bytes are masked
			// with 0xFF, so -1 gives "FF".
			if (b[i] >= 0 && b[i] < 16) {
				out.append('0');
			}

			out.append(Integer.toHexString(b[i] & 0xFF).toUpperCase()).append(' ');
		}
		return out.append(']');
	}

	private static final String toHex(Object bytes) {
		byte[] b = (byte[])bytes;
		// Each byte takes three characters, and 3 more cover the brackets and the space after the
		// opening one.
		return toHex(new StringBuffer(b.length * 3 + 3), b, 0, b.length).toString();
	}

	/**
	 * Returns an empty string for zero or negative counts.
	 */
	private static String getSpaces(int num) {
		String res = "";
		for (int i = 0; i < num; i++) {
			res += " ";
		}
		return res;
	}

	final void dumperror(Throwable t) {
		if ((dumpOut != null) && (t != null)) {
			t.printStackTrace(dumpOut);
		}
	}

	final void dumpln(String msg) {
		if (dumpOut != null) {
			dumpOut.println(msg);
		}
	}


	/**
	 * Returns false when the source is null or missing; otherwise the result of renameTo, which
	 * may also be false.
	 */
	private static boolean moveFile(File fromFile, File toFile) {
		if (fromFile != null && fromFile.exists()) {
			return fromFile.renameTo(toFile);
		}

		return false;
	}

	/**
	 * Deletes depth first and stops at the first entry that cannot be deleted, printing its path;
	 * plain files reach the final delete directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					System.out.println("[DELETE] " + new File(dir, children[i]) + " FAILED");
					return false;
				}
			}
		}

		return dir.delete();
	}


	/**
	 * Each entry is named by the file name alone, so the zip is flat. Data is copied through
	 * BUFFER in chunks of at most its size; the input is closed even on failure, while the entry
	 * is closed only when the copy completes.
	 */
	private static void zipFile(ZipOutputStream zos, File file) throws Exception {

		zos.putNextEntry(new ZipEntry(file.getName()));

		int count = 0;
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(file);

			while ((count = fin.read(BUFFER)) != -1) {
				zos.write(BUFFER, 0, count);
			}
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}

		zos.closeEntry();
	}
	
}
