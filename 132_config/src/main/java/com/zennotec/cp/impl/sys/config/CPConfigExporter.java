/*
 * Writes the whole configuration as one zip archive to a caller's stream. The archive holds, in
 * order, each configurable registered as a service, each application known to the application
 * manager, then the resources, localization and default directories. The entry format comes from
 * the "bje.export.type" system property, and the checksum flag comes from the CP-SYS-PREFS
 * configuration. A failure in one entry or directory is logged and the export continues; only the
 * service lookup and the final close are outside those guards.
 */
package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.CPZipOutputStream2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CPConfigExporter implements CPConfigManagerConstants {
	/**
	 * Debug/log level used for every message this class writes.
	 */
	private static final int LOG_LEVEL = 4;

	private BundleContext bc;

	public static final byte XML_EXPORT_TYPE = 0;
	public static final byte BIN_EXPORT_TYPE = 1;

	public static final byte EIB_BIN_EXPORT_TYPE = 2;

	private CPConfigManagerImpl cpConfigManager = null;
	private ApplicationManager appManager = null;
	/**
	 * Set at the start of each exportCPConfig call and read by addConfigNodeEntry, so entries must
	 * only be written during that call.
	 */
	private byte exportType;

	public CPConfigExporter(BundleContext bc,
	                        CPConfigManagerImpl cpConfigManager,
	                        ApplicationManager appManager) {
		this.bc = bc;
		this.cpConfigManager = cpConfigManager;
		this.appManager = appManager;
	}

	
	/**
	 * Streams the file named by tempFile into out through Utils.copyTo, with debug logging before
	 * and after.
	 */
	protected void copyConfigZip(String tempFile, OutputStream out) throws Exception {		
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "Start copy project....");	
		Utils.copyTo(tempFile, out);		
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "Copy finished.");
	}

	public void exportCPConfig(OutputStream out) throws Exception {
		// Defaults to "eib"; "bin" selects binary, and any other value, e.g. "xml", falls through
		// to XML.
		String exportTypeStr = System.getProperty("bje.export.type", "eib");
		if (exportTypeStr.equals("eib"))
		    this.exportType = EIB_BIN_EXPORT_TYPE;
		else if (exportTypeStr.equals("bin"))
			this.exportType = BIN_EXPORT_TYPE;
		else
			this.exportType = XML_EXPORT_TYPE;
		
		// With no preference stored this is true, so the zip stream is built with checksums.
		boolean includeChecksum = isChecksumIncluded();
		Logger.info(LOG_LEVEL, "Include checksum "+includeChecksum);
		ZipOutputStream zos = new CPZipOutputStream2(new BufferedOutputStream(out), includeChecksum, "R2");

		// 1.Export all configurables registered as services
		ServiceReference[] refs = null;
		// If the lookup throws, refs stays null and the service section is skipped rather than
		// aborting the export.
		try {
			refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (refs != null) {
			CPConfigurable configurable = null;
			for (int i = 0; i < refs.length; i++) {
				configurable = (CPConfigurable) bc.getService(refs[i]);
				// -1 places these entries under always_present/services.
				if (configurable != null)
					addCPConfigurable(zos, configurable, -1);
			}
		}
		// 2.Export all applications that are known to application manager.
		ApplicationService[] appInfos = appManager.getAllApplications();
		for (int i = 0; i < appInfos.length; i++) {
			// The instance is fetched again by type and instance id; a null result skips that
			// application.
			ApplicationService app = appManager.getApplication(appInfos[i].getType(), appInfos[i].getInstanceId());
			if (app != null) {
				// These casts require every application to be a DefaultCPConfigurable.
				String appType = ((DefaultCPConfigurable) app).getType();
				int instanceId = ((DefaultCPConfigurable) app).getInstanceId();
				// The CP-CONT instance 12345 is not exported
				if(appType.equals("CP-CONT") && instanceId==12345) 		
					continue;
				// The instance type for the application's type picks its subdirectory: 0, 1 or 2.
				int instanceType = appManager.getInstanceType(((DefaultCPConfigurable) app).getType());				
				addCPConfigurable(zos, app, instanceType);
				
			}			
		}
		
		// 3. Export all Resources
		try {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "\r\nExport resources...");
			String respourcesPath = cpConfigManager.getProperty("resources_extract_path");
			Utils.zipResourcesDir(zos, respourcesPath, "resources", CPConfigManagerImpl.audioFiles); 
		} catch (Throwable e) {
			Logger.error(LOG_LEVEL, "Failed to zip resources dir! " + e.getMessage());
		}

		// 4. Export Localization
		try {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "\r\nExport localization...");
			// Built as storage root (default "storage") + separator + locale dir, e.g.
			// "storage/<locale dir>".
			String localizationPath = new StringBuffer(System.getProperty("mbs.storage.root", "storage")).append(File.separator).append(System.getProperty("bje.cp.locale.dir")).toString();
			Utils.zipDir(zos, localizationPath, "localization"); 
		} catch (Throwable e) {
			Logger.error(LOG_LEVEL, "Failed to zip localization dir! " + e.getMessage());
		}
		
		// 5. Export default.zip
		try {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "\r\nExport default...");
			String defaultPath = cpConfigManager.getProperty("default_extract_path");
			// An empty prefix is passed instead of a folder name like "resources" or
			// "localization".
			Utils.zipDir(zos, defaultPath, "");
		} catch (Throwable e) {
			Logger.error(LOG_LEVEL, "Failed to zip default dir! " + e.getMessage());
		}

		// 6. Close Zip stream.
		zos.close();
	}

	/**
	 * Skips configurables whose config node is null. It then maps the instance type to a
	 * subdirectory and writes one entry. Any value outside -1..2 is logged and writes nothing.
	 */
	private void addCPConfigurable(ZipOutputStream zos, CPConfigurable configurable, int myInstanceType) {
		ConfigNode configNode = configurable.getConfig();
		if (configNode == null) {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Skip export configuration for: " + configurable.getType() + "," + configurable.getInstanceId());
			return;
		}
		String appType = configurable.getType();		
		int instanceId = configurable.getInstanceId();
		String subConfigDir = null;
		// Configuration is split to sub directories of "configuration":
		//   always_present/services     - configurables registered as services
		//   always_present/applications - always present applications
		//   singletons                  - singleton applications
		//   multiples                   - applications with multiple instances
		switch (myInstanceType) {
			case 0:
				subConfigDir = "always_present/applications";
				break;
			case -1:
				subConfigDir = "always_present/services";				
				break;
			case 1:
				subConfigDir = "singletons";
				break;
			case 2:
				subConfigDir = "multiples";
				break;
			// For example, an instance type of 3 lands here, and that application is left out of
			// the archive.
			default:
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "Unknown instanceType " + myInstanceType + " for app " + appType);
				return;
		}
		addConfigNodeEntry(zos, configNode, subConfigDir, appType, instanceId);
	}	

	private void addConfigNodeEntry(ZipOutputStream out, ConfigNode configNode,  String subDir, String appType, int instanceId) {
		String configFile = "config";
		if (instanceId != -1) {
			configFile = "" + instanceId;
		}
		StringBuffer destFile = new StringBuffer("configuration").append('/').append(subDir).append('/').append(appType).append('/').append(configFile);
		try {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Zip config node for "+appType+ " in " + destFile);

			if (exportType == XML_EXPORT_TYPE) {
				Utils.zipConfigAsXML(out, configNode, destFile.toString());
			}
			else if (exportType == BIN_EXPORT_TYPE){
				Utils.zipConfigAsBinary(out, configNode, destFile.toString());
			}
			else if (exportType == EIB_BIN_EXPORT_TYPE) {
				// In EIB mode only CP-EIB entries copy the stored database file,
				// DB_DIR/CP-EIB_<id>.bin, under the entry name plus ".bin". All other types are
				// written as XML.
				if (appType.equals("CP-EIB")) {
					String dbFileName = new StringBuffer(BinCPConfigurable.DB_DIR).append(File.separator).append(appType).append("_").append(instanceId).append(".bin").toString();					
					Utils.zipFile(out, dbFileName, destFile.toString()+".bin");
				}
				else
					Utils.zipConfigAsXML(out, configNode, destFile.toString());
			}

		} catch (Throwable e) {
			// Catching here lets one bad entry be logged without stopping the rest of the export.
			Logger.error(LOG_LEVEL, "Failed to zip config node for "+appType, e);
		}
	}
	
	/**
	 * Returns true unless CP-SYS-PREFS (instance -1) has a config holding EXPORT_CHECKSUM. Every
	 * missing link, whether manager, application, config or property, falls back to true. A
	 * non-Boolean value throws ClassCastException before the zip stream is created.
	 */
	private boolean isChecksumIncluded() {
		boolean defaultValue = true;
		if (appManager == null)
			return defaultValue;
		
		ApplicationService app = appManager.getApplication("CP-SYS-PREFS", -1);
		if (app == null)
			return defaultValue;
		
		ConfigNode root = ((DefaultCPConfigurable)app).getConfig();
		if (root == null)
			return defaultValue;
        
		Object value = root.getProperty("EXPORT_CHECKSUM");
        if (value == null)
			return defaultValue;
		
		return ((Boolean)value).booleanValue();
	}
}
