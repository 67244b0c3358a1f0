/*
 * Keeps a project configuration under the storage root and exports, imports, validates and resets
 * it. Import runs in two steps: an upload copies the stream to a temp file, validates it and
 * renames it with a ".zip" suffix, then importProject feeds that zip to the importer. The importer
 * runs between update events and a system property flag. The zip is deleted only after a
 * successful import, so if it still exists when the manager is built, an import was cut short. The
 * constructor then replays it, either at once or, once the framework start level is high enough,
 * from frameworkEvent. Reset clears the configurables, the DB, the resources and the local mounts.
 */
package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.startlevel.StartLevel;

/**
 * The Class CPConfigManagerImpl<br>
 * Used for export, validate, import and reset CP configurations.
 */
public class CPConfigManagerImpl implements CPConfigManager, CPConfigManagerConstants, FrameworkListener {
	protected final static int LOG_LEVEL = 2;
	
	/** Max start level */
	private final static int LAST_START_LEVEL = Integer.getInteger("bje.cp.startlevel", 20).intValue();
  /** BundleContext */
	private BundleContext bc;
	/** Configuration properties */
	private Dictionary props;
	/**
	 * Injected through setResourceProvider; localizationUpdated returns early while it is unset,
	 * and deleteResources uses it directly.
	 */
	private ResourceProvider resourceProvider;
  /** Audio files kept when the resources are deleted */
  protected static Vector audioFiles;
	/**
	 * Lets release remove the listener only when the constructor registered it.
	 */
	private boolean frameworkListenerAdded = false;

	public CPConfigManagerImpl(BundleContext bc) {
		this.bc = bc;
		
    //audio files kept when the resources are deleted
    audioFiles = new Vector();
    audioFiles.add("01_notice_master_stereo.wav");
    audioFiles.add("02_warn_master_stereo.wav");
    audioFiles.add("02b_warn_master_stereo.wav");
    audioFiles.add("03_alarm_master_stereo.wav");
    audioFiles.add("04_phone_master_stereo.wav");
    audioFiles.add("05_e-mail_master_stereo.wav");
    audioFiles.add("06a_alarm-clock_master_stereo.wav");
    audioFiles.add("07a_timer_master_stereo.wav");
    audioFiles.add("07b_timer_master_stereo.wav");
    audioFiles.add("07c_timer_master_stereo.wav");
    audioFiles.add("08_touchFB_master_stereo.wav");
    audioFiles.add("identify.wav");
    audioFiles.add("alarmclock2.wavz");
    audioFiles.add("alarmclock3.wavz");				

    //check for project import failure
    if (isProjectImportFailed()) {
    	Logger.info(LOG_LEVEL, "DETECTED PROJECT IMPORT FAILURE.");
    	// Restore mode is flagged before the replay starts; restore sets the flag back to "false"
    	// whether or not the replay succeeds.
    	System.setProperty("com.zennotec.restore", "true");
    	// A missing StartLevel service yields -1, which always takes the listener path below.
    	int currentStartLevel = getCurrentFWStartLevel();
      if (currentStartLevel >= LAST_START_LEVEL) {
      	restore();
      } else {
      	// The listener stays registered until release, so frameworkEvent is consulted on every
      	// later start level change.
      	bc.addFrameworkListener(this);
      	frameworkListenerAdded = true;
      }
    }
	}
	
	/**
	 * Reads the raw value from the injected dictionary, or null when none is set; the three path
	 * keys get the storage root prepended, e.g. root "storage" and value "res" give "storage/res",
	 * and a missing value is appended by StringBuffer as the text "null".
	 */
	public String getProperty(String key) {
		String val = (props != null)? (String) props.get(key) : null;

		if (key.equals("bje.cp.locale.dir") 
				|| key.equals("resources_extract_path")
				|| key.equals("default_extract_path")) {
			// prepend storage root folder
			val = new StringBuffer()
				.append(System.getProperty("mbs.storage.root", 
						"storage"))
				.append(File.separatorChar)
				.append(val)
				.toString();
		}

		return val;			
	}
	
		
	public void release() {
		props = null;
		
		if (frameworkListenerAdded) {
			bc.removeFrameworkListener(this);
		}
	}
	
	/**
	 * Package-private hook used by whoever creates this manager to supply the dictionary read by
	 * getProperty.
	 */
	void setProperites(Dictionary props) {
		this.props = props;		
	}
	
	void setResourceProvider(ResourceProvider service) {
		resourceProvider = service;
	}
				
	/**
	 * Exports in two phases: the exporter first writes a complete zip to "out_project.zip.tmp"
	 * under the storage root, then copyConfigZip copies that file into the caller's stream.
	 */
	public void exportCPConfig(OutputStream out) throws Exception {
		long time = System.currentTimeMillis();
		
		Logger.info(LOG_LEVEL, "START EXPORT PROJECT...");

		ApplicationManager appManager = getAppManagerService();		
		if (appManager == null) {
			throw new Exception("Can not export! ApplicationManager service is not available!");
		} else {			
			//setup exporter
			CPConfigExporter exporter = new CPConfigExporter(bc, this, appManager);
			
			
			String tempFile = new StringBuffer()
				.append(System.getProperty("mbs.storage.root", "storage"))
				.append(File.separator)
				.append("out_project.zip.tmp")
				.toString();
			
			//init writer stream
			FileOutputStream tempOut = new FileOutputStream(tempFile);
			// The temp stream is closed in the finally block whether the export succeeds or
			// throws; an export failure is rethrown unchanged and the copy phase is skipped.
			try {
				Logger.info(LOG_LEVEL, "Start exporting to temp file...");
				
				//start export project
				exporter.exportCPConfig(tempOut);
				
				Logger.info(LOG_LEVEL, "Project exported to temp file.");
			} catch (Exception e) {
				//dump error
				Logger.error(LOG_LEVEL, "ExportCPConfig finished ERROR!", e);
				throw e;
			} finally {	
				if (tempOut != null) {
					//close stream
					tempOut.close();			
					tempOut = null;
				}			
			}

			// Copy failures are rethrown as a new Exception carrying only the message, and the
			// temp file is deleted in every case once this phase starts.
			try {
				Logger.info(LOG_LEVEL, "Copy project...");
				
				//copy project
				exporter.copyConfigZip(tempFile, out);
				
				Logger.info(LOG_LEVEL, "Project copied.");
			} catch (Exception e) {
				//dump error
				Logger.error(LOG_LEVEL, "Failed to copy project!", e);
				throw new Exception("Failed to copy project! " + e.getMessage());
			} finally {
				//delete temp file
				deleteExportTempFile(tempFile);
			}
			
			Logger.info(LOG_LEVEL, "PROJECT EXPORTED. Time: " + (System.currentTimeMillis() - time) + " mils");
		}		
	}
	
	/**
	 * R1 import: uploadProjectR1 throws on an invalid project, so importProject runs only on a
	 * validated zip.
	 */
	public void importCPConfig(InputStream in) throws Exception {		
		long time = System.currentTimeMillis();		
		
		Logger.info(LOG_LEVEL, "START IMPORT PROJECT R1...");
		
		//upload project
		uploadProjectR1(in);
		
		//import project
		importProject();
		
		Logger.info(LOG_LEVEL, "PROJECT R1 IMPORTED. Time: " + (System.currentTimeMillis() - time) + " mils");
	}
	
	/**
	 * R2 import returns the non-zero validation code without importing; 0 means the project was
	 * uploaded and imported.
	 */
	public int importCPConfigR2(InputStream in) throws Exception {
		long time = System.currentTimeMillis();		

		Logger.info(LOG_LEVEL, "START IMPORT PROJECT R2...");

		//upload project
		int status = uploadProject(in);
		if (status != 0) {
			return status;
		}
		
		//import project
		importProject();		
		
		Logger.info(LOG_LEVEL, "PROJECT R2 IMPORTED. Time: " + (System.currentTimeMillis() - time) + " mils");
		return 0;
	}

	/**
	 * Copies the stream to the temp name, validates it with validateCPZIP2 and only then renames
	 * it to the ".zip" name that importProject and isProjectImportFailed look for. A failed copy
	 * or validation deletes the temp file. The thread name is restored in every case.
	 */
	public int uploadProject(InputStream in) throws Exception {
		String tempFile = getTempImportFileName();
		
		//set thread name
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		int status;
		try {
			th.setName(oldName + " - copying project file...");
			
			try {
				Logger.info(LOG_LEVEL, "Start copy project... '" + tempFile + "'");
				
				//copy file
				Utils.copyFrom(in, tempFile);
				
				Logger.info(LOG_LEVEL, "Project copied.");
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "Failed to copy project!", e);
				throw new Exception("Failed to copy project! " + e.getMessage());
			}
						
			Logger.info(LOG_LEVEL, "Validate project...");
			// Any non-zero code is a validation error; the temp file is removed and the code
			// returned to the caller.
			status = ConfigUtils.validateCPZIP2(tempFile);
			if (status != 0) {
				Logger.error(LOG_LEVEL, "FAILED to validate R2 project. Error code: " + status);
				deleteFile(tempFile);
				return status;
			}
		} catch (Exception e) {
			//delete temp file
			deleteFile(tempFile);
			throw e;
		} finally {
			th.setName(oldName);
		}
		
		//rename file
		new File(tempFile).renameTo(new File(tempFile + ".zip"));
		
		Logger.info(LOG_LEVEL, "Project validated.");
		return 0;
	}
  
	/**
	 * Same flow as uploadProject, but validation is the boolean validateCPZIP and an invalid
	 * project raises an exception instead of returning a code.
	 */
	private void uploadProjectR1(InputStream in) throws Exception {
		String tempFile = getTempImportFileName();
		
		//set thread name
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		try {
			th.setName(oldName + " - copying project file...");
			
			try {
				Logger.info(LOG_LEVEL, "Start copy project... '" + tempFile + "'");
				
				//copy file
				Utils.copyFrom(in, tempFile);
				
				Logger.info(LOG_LEVEL, "Project copied.");
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "Failed to copy project!", e);
				throw new Exception("Failed to copy project! " + e.getMessage());
			}
						
			Logger.info(LOG_LEVEL, "Validate project...");
			if (!ConfigUtils.validateCPZIP(tempFile)) {				
				Logger.error(LOG_LEVEL, "FAILED to validate R1 project.");
				//invalid project, throw message
				throw new Exception("INVALID project!");
			}
		} catch (Exception e) {
			//delete temp file
			deleteFile(tempFile);
			throw e;
		} finally {
			th.setName(oldName);
		}
		
		//rename file
		new File(tempFile).renameTo(new File(tempFile + ".zip"));
		
		Logger.info(LOG_LEVEL, "Project validated.");
	}

	/**
	 * Requires the ".zip" left by an upload; without it the method throws before any service is
	 * looked up.
	 */
	public void importProject() throws Exception {
		String tempFile = getTempImportFileName() + ".zip";
		
		if (!new File(tempFile).exists()) {
			throw new Exception("Failed to import. Missing project file " + tempFile);
		}
		
		ApplicationManager appManager = getAppManagerService();
		if (appManager == null) {
			throw new Exception("Can not import! ApplicationManager service is not available!");
		} else {
			CPConfigImporter importer = new CPConfigImporter(bc, this, appManager);			
			EventAdmin eventAdmin = getEventAdminService();
			
			// Opened before the try, so the finally block below always closes it once the import
			// starts.
			InputStream tempIn = new FileInputStream(tempFile);
			boolean success = false;
			
			//set thread name
			Thread th = Thread.currentThread();
			String oldName = th.getName();
			try {
				th.setName(oldName + " fastknx - importing project file...");
				
				// While the importer runs, "com.zennotec.update" is "true"; the finally block
				// resets it to "false" even when the import throws.
				Logger.info(LOG_LEVEL, "Start update...");
				
				//set update flag
				System.setProperty("com.zennotec.update", "true");				
				
				//notify update started
				notifyEventAdmin(eventAdmin, UPDATE_STARTED);
				
				//start update
				importer.importCPConfig(tempIn);
				success = true;
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "ImportCPConfig finished ERROR!", e);
				throw e;
			} finally {
				if (tempIn != null) {
					//close stream
					tempIn.close();			
					tempIn = null;
				}

				//set update flag
				System.setProperty("com.zennotec.update", "false");

				//notify update finished
				if (success) {
					// Listeners see UPDATE_STARTED, then UPDATE_SUCCESSFULL only on success, and
					// UPDATE_FINISHED in every case.
					notifyEventAdmin(eventAdmin, UPDATE_SUCCESSFULL);
				}
				notifyEventAdmin(eventAdmin, UPDATE_FINISHED);

				Logger.info(LOG_LEVEL, "Update finished.");
				th.setName(oldName);
			}
		}

		// Reached only after a successful import, since failures are rethrown above; a failed
		// import therefore leaves the zip in place, and the next construction treats it as an
		// interrupted import.
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Backup DB.");
		}
		
		//backup db
		ConfigDBUtils.backupAllDBs();
		
		//delete temp file
		deleteImportTempFile();
		
		//call GC
		System.gc();		
	}
	
	/**
	 * Every public reset variant calls reset with resetResources set to true; the filter variants
	 * narrow only which configurables are cleared.
	 */
	public void resetCP() throws Exception {
		reset(true, null);		
	}
	
	public void resetCP(String ldapFilter) throws Exception {
		reset(true, ldapFilter);		
	}
	
	public void resetConfigurations() throws Exception {
		reset(true, null);
	}
	
	public void resetConfigurations(String ldapFilter) throws Exception {
		reset(true, ldapFilter);
	}

	/**
	 * Chooses the first available locale whose language equals the "bje.cp.locale" property,
	 * default "en", ignoring case, and whose country is empty or equal to that same value. For
	 * "de", Locale "de" matches but "de_AT" does not; with no match the default becomes
	 * Locale.ENGLISH. Then re-registers the localization bundles.
	 */
	public void localizationUpdated() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Localization updated.");
		}

		ResourceProvider resProvider = resourceProvider;
		if (resProvider == null) {
			return;
		}

		//get pre set locale
		String localeProperty = System.getProperty("bje.cp.locale", 
				"en");

		//set default locale
		Locale[] locales = Locale.getAvailableLocales();
		Locale locale = null;
		Locale temp;
		for (int i = 0; i < locales.length; i++) {
			temp = locales[i];
			if (temp.getLanguage().equalsIgnoreCase(localeProperty)) {
				String country = temp.getCountry();
				if (country == null 
						|| country.length() == 0 
						|| country.equalsIgnoreCase(localeProperty)) {
					locale = temp;
					break;
				}
			}
		}
		if (locale == null) {
			locale = Locale.ENGLISH;
		}
		Locale.setDefault(locale);

		resProvider.setLocale(null);
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Set locale " + locale);
		}
		
		// update localization
		String extractRootPath = new StringBuffer()
			.append(System.getProperty("mbs.storage.root", "storage"))
			.append(File.separatorChar).append(System.getProperty("bje.cp.locale.dir"))
			.append(File.separatorChar).toString();
		//always present applications
		localizationUpdated(resProvider, extractRootPath + "always_present/applications");
		//always present services
		localizationUpdated(resProvider, extractRootPath + "always_present/services");
		//singletons
		localizationUpdated(resProvider, extractRootPath + "singletons");
		//multiples
		localizationUpdated(resProvider, extractRootPath + "multiples");
		//system/web
		localizationUpdated(resProvider, extractRootPath + "system/web");
	}

	/**
	 * Registers one resource base per type found in the folder. The type is the file name before
	 * the first '_', or before the last '.' when there is none, so "clock_de.properties" and
	 * "clock.properties" both give "clock", registered once as folder/clock. A missing or empty
	 * folder registers nothing.
	 */
	private static void localizationUpdated(ResourceProvider resProvider, String folder) {
		File folderFile = new File(folder);
		if (folderFile.exists()) {
			String[] file = folderFile.list();
			if (file != null && file.length > 0) {
				Vector allTypes = new Vector(file.length);
				String type;
				for (int i = 0; i < file.length; i++) {
					if (file[i].toLowerCase().endsWith(".properties")) {
						int index = file[i].indexOf('_');
						if (index == -1) {
							index = file[i].lastIndexOf('.');
						}
						type = file[i].substring(0, index);
						if (!allTypes.contains(type)) {
							resProvider.setResources(type, folder + File.separatorChar + type);
							allTypes.addElement(type);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends UPDATE_RESOURCES_UNPACKED through EventAdmin; if the service is absent,
	 * notifyEventAdmin only logs.
	 */
	public void resourcesUpdated() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Resources updated. Notify EventAdmin");
		}

		EventAdmin eventAdmin = getEventAdminService();
		//notify resources unpacked
		notifyEventAdmin(eventAdmin, UPDATE_RESOURCES_UNPACKED);
	}

	/**
	 * Delete the resources of the always present, singleton and multiple 
	 * application types, the localizations, the extracted resources and 
	 * the stored brightness and DPEngine files.
	 */
	private void deleteResources() {
		// Each type in the always-present, singleton and multiple lists has its resources removed
		// from the provider before the files on disk are deleted.
		String[] types = ApplicationTypes.LIST_ALWAYS_PRESENT;
		int i;
		for (i = 0; i < types.length; i++) {
			resourceProvider.removeResources(types[i]);
		}
		types = ApplicationTypes.LIST_SINGLETONS;
		for (i = 0; i < types.length; i++) {
			resourceProvider.removeResources(types[i]);
		}
		types = ApplicationTypes.LIST_MULTIPLES;
		for (i = 0; i < types.length; i++) {
			resourceProvider.removeResources(types[i]);
		}

		//delete localizations
		String localizationDir = new StringBuffer()
			.append(System.getProperty("mbs.storage.root", "storage"))
			.append(File.separatorChar)
			.append(System.getProperty("bje.cp.locale.dir"))
			.append(File.separatorChar)
			.toString();
		Logger.info(LOG_LEVEL, "Delete localizations: " + localizationDir);
		
		// Same path rule as localizationUpdated: storage root plus the "bje.cp.locale.dir" system
		// property.
		Utils.deleteDir(localizationDir);
				

    //delete resources, keeping the audio files
    String resourcesDir = getProperty("resources_extract_path");
    Logger.info(LOG_LEVEL, "Delete resources: " + resourcesDir);
    Utils.deleteDir(resourcesDir, audioFiles);
		
    //delete default directory
		String defaultDir = getProperty("default_extract_path");
    Utils.deleteDir(defaultDir);
    
    
    //delete britghness file
    String britghnessFilename = System.getProperty("bje.cp.amtel.brightness.store.file");
    if (britghnessFilename != null) {
      boolean ok = new File(britghnessFilename).delete();
      Logger.info(LOG_LEVEL, "Delete britghness file " + britghnessFilename + ": " + ok);
    } else {
    	Logger.info(LOG_LEVEL, "Brightness file not configured.");
    }
    
    //delete dpeFile
    String dpeFile = System.getProperty("bje.dpe.storage");
    if (dpeFile != null) {
    	boolean ok = new File(dpeFile).delete();
    	Logger.info(LOG_LEVEL, "Delete dpe file " + dpeFile + ": " + ok);
    } else {
    	Logger.info(LOG_LEVEL, "DPEngine storage file not configured.");
    }
	}

	/**
	 * A null filter matches every application. Otherwise the filter is matched against a
	 * dictionary holding only "appType" and "appId", so a filter such as "(appType=CP-EIB)" can
	 * select by type.
	 */
	private boolean matchedFilter(String appType, int appId, Filter appFilter) {
		if (appFilter == null) {
			return true;
		} else {
			Hashtable props = new Hashtable(2);
			props.put("appType", appType);
			props.put("appId", new Integer(appId));
			return appFilter.match(props);
		}
	}

	/**
	 * Get a reference to the application manager service.
	 * @return <code>ApplicationManager</code>
	 */
	private ApplicationManager getAppManagerService() {
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if (ref != null) {
			return (ApplicationManager) bc.getService(ref);
		} else {
			return null;
		}
	}

	private EventAdmin getEventAdminService() {		
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			return (EventAdmin) bc.getService(ref);
		} else {
			return null;
		}
	}

	/**
	 * Sends synchronously on topic "com/zennotec/update" with the event kind under "id"; any
	 * Throwable from delivery is logged and not propagated, so a listener failure never aborts an
	 * import.
	 */
	private void notifyEventAdmin(EventAdmin eventAdmin, Integer type) {
		if (eventAdmin != null) {
			Dictionary eventProps = new Hashtable();
			eventProps.put("id", type);
			Event event = new Event("com/zennotec/update", eventProps);
			try {
				eventAdmin.sendEvent(event);
			} catch (Throwable e) {
				Logger.error(LOG_LEVEL, "FAILED TO POST EVENT!", e);
			}
		} else {
			Logger.error(LOG_LEVEL, "CAN NOT send event. EventAdmin is not available!");
		}
	}
	
	/**
	 * Runs its steps in a fixed order: the CP-EIB configurable is cleared first, then all
	 * applications are deleted. The other configurables follow, then the DB, the resources and the
	 * local mounts. The pool reset and GC at the end run only when no step threw.
	 */
	private void reset(boolean resetResources, String ldapFilter) throws Exception {
		Logger.info(LOG_LEVEL, "Start reseting CP...");
		
		ApplicationManager appManager = getAppManagerService();
		if (appManager == null) {
			throw new Exception("Can not reset CP! ApplicationManager service is not available!");
		} else {

			Logger.info(LOG_LEVEL, "Reset applications.");
			
			//set thread name
			Thread th = Thread.currentThread();
			String oldName = th.getName();
			th.setName(oldName + " - resetCP...");

			try {
				CPConfigurable eib = getEIBConfigurable();
				if (eib != null) {
					if (Logger.isDebugOn(LOG_LEVEL)) {
						Logger.debug(LOG_LEVEL, "Reset CP-EIB");
					}
					//clear the configuration
					eib.setConfig(null);
				}

		    if (Logger.isDebugOn(LOG_LEVEL)) {
		      Logger.debug(LOG_LEVEL, "Delete all applications...");
		    }
				//delete all applications
				appManager.deleteAllApplications();

				// The LDAP filter is validated only here, after all applications are already
				// deleted, so an invalid filter aborts the reset with the earlier steps already
				// done.
				Vector cpConfigs = getCPConfigurables(ldapFilter);

				CPConfigurable cpConfigurable = null;

				//loop over all Configurable services to set null configuration
				for (int i = 0; i < cpConfigs.size(); i++) {
					cpConfigurable = (CPConfigurable) cpConfigs.elementAt(i);

					// CP-EIB was cleared before the applications were deleted, so it is skipped
					// here.
					if (!cpConfigurable.getType().equals("CP-EIB")) {
				    if (Logger.isDebugOn(LOG_LEVEL)) {
				      Logger.debug(LOG_LEVEL, "Reset CPConfigurable configuration (" + cpConfigurable.getType()
				          + "," + cpConfigurable.getInstanceId() + ")");
				    }
				    
						//clear the configuration
						cpConfigurable.setConfig(null);
					}
				}

				// DB reset errors, including Errors, are logged and swallowed so the resource and
				// mount cleanup still runs.
				try {
			    if (Logger.isDebugOn(LOG_LEVEL)) {
			      Logger.debug(LOG_LEVEL, "Reset DB...");
			    }
					//try to clear the db
					ConfigDBUtils.resetDB();
				} catch (Throwable e) {
					Logger.error(LOG_LEVEL, "Failed to reset db!", e);
				}

				if (resetResources) {
			    if (Logger.isDebugOn(LOG_LEVEL)) {
			      Logger.debug(LOG_LEVEL, "Delete resources...");
			    }
					deleteResources();
				}
		    
		    //delete local files for mounts
		    deleteLocalMounts();
			} catch (Exception e) {
				throw e;
			} finally {
				th.setName(oldName);
			}
		}

		//try to clear the pool
		ConfigUtils.resetPool();

		//call GC
		System.gc();
		
		Logger.info(LOG_LEVEL, "CP reset.");
	}
	
  /**
   * Removes the "local_mounts" folder directly under the storage root.
   */
  private void deleteLocalMounts() {
    String localMountsDir = new StringBuffer()
      .append(System.getProperty("mbs.storage.root", "storage"))
      .append(File.separatorChar)
      .append("local_mounts")
      .append(File.separatorChar)
      .toString();
    Logger.info(LOG_LEVEL, "Delete local mounts: " + localMountsDir);
    Utils.deleteDir(localMountsDir);
  }

	/**
	 * Collects configurables from two sources: the application instances whose type and instance
	 * id match the filter, then every registered CPConfigurable service matching the same filter.
	 * A null filter selects everything, and a filter that fails to parse raises an exception
	 * naming it.
	 */
	private Vector getCPConfigurables(String ldapFilter) throws Exception{
		//validate ldap filter
		Filter filter = null;
		if (ldapFilter != null) {
			try {
				filter = bc.createFilter(ldapFilter);
			} catch (Exception e) {
				throw new Exception("Invalid LDAP filter '" + ldapFilter + "'");
			}
		}

		Vector cpConfigurables = new Vector();
		CPConfigurable cpConfigurable = null;
		
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			ApplicationService[] appInfos = appManager.getAllApplications();
			for (int i = 0; i < appInfos.length; i++) {
				if (matchedFilter(appInfos[i].getType(), appInfos[i].getInstanceId(), filter)) {
					//get CPConfigurable service for application instance
					cpConfigurable = appManager.getApplication(appInfos[i].getType(), appInfos[i].getInstanceId());
					cpConfigurables.addElement(cpConfigurable);
				}
			}
		}
		
		ServiceReference[] refs = null;
		try {			
			refs = bc.getAllServiceReferences(CPConfigurable.class.getName(), 
					ldapFilter);
		} catch (InvalidSyntaxException e) {			
			throw new Exception("Invalid LDAP filter '" + ldapFilter + "'");
		}
		if (refs != null && refs.length > 0) {
			for (int i = 0; i < refs.length; i++) {
				// The service is released right after lookup, but the object is still kept in the
				// result vector for the caller.
				cpConfigurable = (CPConfigurable) bc.getService(refs[i]);
				cpConfigurables.addElement(cpConfigurable);
				
				//release service
				bc.ungetService(refs[i]);
			}
		}
		
		return cpConfigurables;
	}

	/**
	 * Returns the configurable of the first service whose appType is "CP-EIB", or null when none
	 * is registered or any lookup step throws.
	 */
	CPConfigurable getEIBConfigurable() {
		try {
			CPConfigurable cp = null;
			String filter = "(appType=CP-EIB)";
			ServiceReference[] refs = bc.getAllServiceReferences(CPConfigurable.class.getName(), 
					filter);
			if (refs != null && refs.length > 0) {
				cp = (CPConfigurable) bc.getService(refs[0]);
				bc.ungetService(refs[0]);
			}
			return cp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Delete the export temp file.
	 */
	private void deleteExportTempFile(String fileName) {
		Logger.info(LOG_LEVEL, "Delete temporaty file " + fileName);
		deleteFile(fileName);
	}
	
	/**
	 * Delete the import temp file.
	 */
	private void deleteImportTempFile() {
		String tempFile = getTempImportFileName() + ".zip";
		Logger.info(LOG_LEVEL, "Delete temporaty file " + tempFile);
		deleteFile(tempFile);
	}
	
	/**
	 * The boolean from File.delete is ignored; only an exception is logged.
	 */
	private void deleteFile(String fileName) {
		try {
			File temp = new File(fileName);
			temp.delete();
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "Failed to delete temp file!", e);
		}
	}
	
	/**
	 * A leftover ".zip" import file means the last import did not complete, because importProject
	 * deletes it only after success.
	 */
	private boolean isProjectImportFailed() {
		String tempFile = getTempImportFileName() + ".zip";
		File file = new File(tempFile);
		return file.exists();
	}
	
	/**
	 * Replays the import from the leftover zip; failures are logged rather than thrown so
	 * construction and framework event handling continue.
	 */
	private void restore() {
    try {
    	Logger.info(LOG_LEVEL, "START RESTORE PROJECT...");
    	
    	importProject();
    	
    	Logger.info(LOG_LEVEL, "PROJECT RESORED.");
    } catch (Exception e) {
    	Logger.error(LOG_LEVEL, "RESTORE FAILED!", e);
    }
  	System.setProperty("com.zennotec.restore", "false");
	}

	/**
	 * Only STARTLEVEL_CHANGED events are handled; each one at or above LAST_START_LEVEL triggers a
	 * restore attempt.
	 */
	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
			int currentStartLevel = getCurrentFWStartLevel();
      if (currentStartLevel >= LAST_START_LEVEL) {
      	restore();
      }
		}
	}	

	/**
	 * Base name shared by upload, import and failure detection: "temp_in_prj" under the storage
	 * root while copying, with ".zip" appended once validated.
	 */
	private String getTempImportFileName() {
		return new StringBuffer()
			.append(System.getProperty("mbs.storage.root", 
					"storage"))
			.append(File.separator)
			.append("temp_in_prj")
			.toString();
	}
	
	/**
	 * Returns -1 when no StartLevel service is registered; the service is released before its
	 * level is read.
	 */
	private int getCurrentFWStartLevel() {
		ServiceReference ref = bc.getServiceReference(StartLevel.class.getName());
		if (ref == null) {
			return -1;
		} else {
			StartLevel levelService = (StartLevel) bc.getService(ref);
			bc.ungetService(ref);

			return levelService.getStartLevel();
		}
	}
}
