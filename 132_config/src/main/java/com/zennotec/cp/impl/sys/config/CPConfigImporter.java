package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Unpacks a project archive: files under the configuration directory become configurations applied
 * in a fixed order, and every other entry is extracted to a directory chosen by its path. The
 * importer is not thread safe; it renames the calling thread while it runs and shares a static
 * logo command array.
 */
public class CPConfigImporter implements CPConfigManagerConstants {
    
    /**
     * The debug level used when logging.
     */
    private static final int LOG_LEVEL = 3;
    
    private static final String XML_EXT = ".xml";
    private static final String BIN_EXT = ".bin";
    
    /**
     * The bundle context is used to get services etc.
     */
    private BundleContext bc;
    
    /**
     * The CPConfigManager is used on getters and setters etc.
     */
    private CPConfigManagerImpl cpConfigManager = null;
    
    /**
     * The instance table is used to hold the directory names and the corresponding instance type.
     */
    private Hashtable instanceTable = null;
    
    /**
     * The application manager is used to create and look up applications.
     */
    private ApplicationManager appManager = null;
    
    /**
     * The boot logo script command followed by the manufacturer argument.
     */
    private static final String[] LOGO_PROC = {System.getProperty("bje.cp.logoscript", ""), ""};
    
    /**
     * Constructor
     * @param bc
     * @param cpConfigManager
     * @param appManager
     */
    public CPConfigImporter(BundleContext bc, CPConfigManagerImpl cpConfigManager, ApplicationManager appManager) {
        this.bc = bc;
        this.cpConfigManager = cpConfigManager;
        this.appManager = appManager;
        
        instanceTable = new Hashtable();
        // The integers 0 to 3 are the instance types that setConfig switches on, so these keys and
        // case labels must change together.
        instanceTable.put(ALWAYS_PRESENT_APPS_DIR, new Integer(0));
        instanceTable.put(ALWAYS_PRESENT_SERVICES_DIR, new Integer(1));
        instanceTable.put(SINGLETONS_DIR, new Integer(2));
        instanceTable.put(MULTIPLES_DIR, new Integer(3));
    }
    
    /**
     * Import the contents of a project and configure all applications etc.
     */
    public void importCPConfig(InputStream in) throws Exception {
        Thread th = Thread.currentThread();
        String oldName = th.getName();

        // The current configuration is reset before the archive is read, so a failure part way
        // through leaves it reset and only partly imported.
        cpConfigManager.resetCP();

        Vector tempConfigs = new Vector();

        Logger.info(2, "Extracting project...");
        th.setName(oldName + " - extracting project...");
        
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        
        ZipEntry zipEntry = null;
        //first unzip files and extract configurations
        while ((zipEntry = zin.getNextEntry()) != null) {
            // closeEntry runs in the finally block so that a skipped or failing entry does not
            // leave unread bytes that would corrupt the next getNextEntry call.
            try {
                String zipEntryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue; //ignore directories
                }
                //ignore the bundle manifest
                if ("META-INF/manifest.mf".equals(zipEntryName)) {
                    continue;
                }

                //process desired elements
                if (zipEntryName.indexOf(CONFIGURATIONS_DIR) != -1) { //zip entry is within configuration directory
                    if (zipEntryName.endsWith(XML_EXT) || zipEntryName.endsWith(BIN_EXT)) { //only .xml and .bin configuration files
                        //split the entry path into instance type directory, application type and file name
                        String[] configParam = parseConfigPath(zipEntryName);
                        if (configParam != null) {
                            String instanceTypeDir = configParam[0];
                            String appType = configParam[1];
                            String fileName = configParam[2];
                            if (instanceTable.containsKey(instanceTypeDir)) {
                                try {
                                    //read and init configuration
                                    int instanceType = ((Integer) instanceTable.get(instanceTypeDir)).intValue();
                                    if (Logger.isDebugOn(LOG_LEVEL)) {
                                        Logger.debug(LOG_LEVEL, "Init configuration appType='" + appType + "' configFile='" + fileName + "'");
                                    }
                                    // readConfiguration reads the current entry straight from zin,
                                    // so it must run before closeEntry in the finally block.
                                    TempConfig tempConfig = readConfiguration(zin, instanceType, appType, fileName);

                                    //order the configurations: CP-EIB first, CP-LOGIC last, all others default to 1000
                                    if ("CP-EIB".equals(appType)) {
                                        // The default index is 1000, so untyped configurations
                                        // sort between CP-UPNP (5) and CP-LOGIC (10000).
                                        tempConfig.setOrderIndex(1);
                                    } else if ("CP-SYS-PREFS".equals(appType)) {
                                        tempConfig.setOrderIndex(2);
                                    } else if ("CP-SHELL".equals(appType)) {
                                        tempConfig.setOrderIndex(3);
                                    } else if ("CP-PIN".equals(appType)) {
                                        tempConfig.setOrderIndex(4);
                                    } else if ("CP-UPNP".equals(appType)) {
                                        tempConfig.setOrderIndex(5);
                                    } else if ("CP-LOGIC".equals(appType)) {
                                        tempConfig.setOrderIndex(10000);
                                    }
                                    tempConfigs.addElement(tempConfig);

                                } catch (Throwable e) {
                                    Logger.error(LOG_LEVEL, "Failed to init configuration for: " + zipEntryName + ". Reason: " + e.getMessage(), e);
                                }
                            } else {
                                Logger.error(LOG_LEVEL, "Failed to init configuration. Unknown instanceType directory: '" + instanceTypeDir + "'. for: " + zipEntryName);
                            }
                        } else {
                            Logger.error(LOG_LEVEL, "Bad configuration directory structure for: " + zipEntryName);
                        }
                    }
                } else {
                    //not configurations. just unzip files
                    if (hasParentSegment(zipEntryName)) {
                        Logger.error(LOG_LEVEL, "Skipping entry that points outside the extract directory: " + zipEntryName);
                        continue;
                    }
                    String destFileName = zipEntryName;
                    // Localization and resources entries lose their top directory below the root;
                    // all other entries keep their full path.
                    boolean removeRootDir = true;
                    if (zipEntryName.indexOf(LOCALIZATION_DIR) != -1) {
                        // The localization root is "<mbs.storage.root or
                        // storage>/<bje.cp.locale.dir>"; if that property is unset the path ends
                        // in the string "null".
                        String extractRootPath = System.getProperty("mbs.storage.root", "storage")
                                                    + File.separator
                                                    + System.getProperty(LOCALIZATION_EXTRACT_PROP);
                        destFileName = evalDestinationFile(extractRootPath, zipEntryName, removeRootDir);
                    } else if (zipEntryName.indexOf(RESOURCES_DIR) != -1) {
                        String extractRootPath = cpConfigManager.getProperty(RESOURCES_EXTRACT_PROP);
                        destFileName = evalDestinationFile(extractRootPath, zipEntryName, removeRootDir);
                        if (zipEntryName.indexOf("resources/skin/") != -1) {
                            Logger.info(2, "Extract SKIN file: " + destFileName);
                        }
                    } else {
                        String extractRootPath = cpConfigManager.getProperty(DEFAULT_EXTRACT_PROP);
                        destFileName = evalDestinationFile(extractRootPath, zipEntryName, !removeRootDir);
                    }
                    Utils.unzipFile(zin, zipEntryName, destFileName);
                }
            } finally {
                zin.closeEntry();
            }

        }
        zin.close();

        Logger.info(2, "Project extracted.");
        
        // Localizations and resources are announced before any configuration is applied, so
        // configurables see the new files.
        th.setName(oldName + " - update localizations...");
        cpConfigManager.localizationUpdated();

        th.setName(oldName + " - update resources...");
        cpConfigManager.resourcesUpdated();
        
        th.setName(oldName + " - update configs...");
        TempConfig[] sortedConfigs = new TempConfig[tempConfigs.size()];
        tempConfigs.toArray(sortedConfigs);
        // Arrays.sort is stable, so configurations with an equal order index keep their archive
        // order.
        Arrays.sort(sortedConfigs);

        Logger.info(2, "Set project configurations...");
        
        setConfigurations(sortedConfigs);
        
        Logger.info(2, "Project configurations set.");
        
        th.setName(oldName + " - update linux logo...");

        updateBootLogo();
        
        th.setName(oldName);
    }
    
    /**
     * Tells whether the given entry name contains a '..' path segment.
     */
    private static boolean hasParentSegment(String name) {
        // Both '/' and '\' count as separators, so a name like "a\..\b" is also detected.
        StringTokenizer st = new StringTokenizer(name, "/\\");
        while (st.hasMoreTokens()) {
            // The token is trimmed, so a segment of " .. " counts as a parent reference too.
            if ("..".equals(st.nextToken().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the destination path of an extracted file. All leading '/' of the source name are dropped,
     * and if removeRootDir is set, its top directory as well. The result is the source name appended
     * to extractRootDir (joined with '/'), or the source name alone if no root dir is given.
     */
    private String evalDestinationFile(String extractRootDir, String sourceFileName, boolean removeRootDir) {
        // A name that is an empty string throws StringIndexOutOfBoundsException here.
        while (sourceFileName.charAt(0) == '/') {
            sourceFileName = sourceFileName.substring(1, sourceFileName.length());
        }

        //remove top directory
        if (removeRootDir) {
            // Example: "resources/skin/a.png" with removeRootDir becomes "skin/a.png"; a name
            // without '/' stays unchanged.
            int index = sourceFileName.indexOf(DIR_SEPARATOR);
            if (index != -1) {
                sourceFileName = sourceFileName.substring(index + 1, sourceFileName.length());
            }
        }
        String destFileName = null;
        
        if (extractRootDir == null || extractRootDir.length() <= 0) {
            destFileName = sourceFileName;
        } else {
            // Example: root "/opt/res" and "skin/a.png" give "/opt/res/skin/a.png".
            if (extractRootDir.charAt(extractRootDir.length() - 1) != '/') {
                extractRootDir = extractRootDir + "/";
            }
            
            destFileName = extractRootDir + sourceFileName;
        }
        
        return destFileName;
    }
    
    /**
     * Reads the configuration and creates a temorary configuration.
     * @param zin The ZipInputStream to read from.
     * @param instanceType The instance type.
     * @param appType The application type.
     * @param configFile The configuration file.
     * @return a new temporary configuration holding the ConfigNode that shall be used.
     * @throws Exception If  and Exception was thrown while creating the file.
     */
    private TempConfig readConfiguration(final ZipInputStream zin, final int instanceType, final String appType, String configFile) throws Exception {
        // Any name not ending in ".bin" is treated as XML, and the caller only passes ".xml" or
        // ".bin" names.
        final boolean xmlType = !configFile.endsWith(BIN_EXT);

        int instanceId = -1;
        if (instanceType == 3) {
            // For multiples the file name minus its four-character extension is the instance id,
            // e.g. "7.xml" gives 7; a non-numeric name throws NumberFormatException, which the
            // caller logs.
            instanceId = Integer.parseInt(configFile.substring(0, configFile.length() - 4));
        }
        
        // The buffered wrapper is never closed, because closing it would close the whole archive
        // stream.
        final InputStream cacheIn = new BufferedInputStream(zin);

        ConfigNode configNode = null;
        try {
            if ( xmlType ) {
                configNode = ConfigNode.fromXML(cacheIn);
            } else {
                //extract ZipEntry to DB
                String dbFileName = new StringBuffer(BinCPConfigurable.DB_DIR)
                                        .append(File.separator)
                                        .append(appType).append("_").append(instanceId)
                                        .append(BIN_EXT)
                                        .toString();
                Utils.unzipFile(zin, configFile, dbFileName);
                // A null node tells setConfig to call reload, which picks up the file just written
                // to the DB directory.
                configNode = null;
            }
        } catch (Throwable e) {
            // Only the message of the cause is kept; its stack trace is lost.
            throw new Exception("Failed to create ConfigNode for appType='" + appType + "' instanceId='" + instanceId + "'! Reason: " + e.getMessage());
        }
        
        return new TempConfig(configNode, instanceType, appType, instanceId);
    }

    private void setConfigurations(final TempConfig[] tempConfigs) {
        TempConfig tempConfig = null;
        for (int i = 0; i < tempConfigs.length; i++) {
            tempConfig = tempConfigs[i];
            
            String appType = tempConfig.getAppType();
            int appId = tempConfig.getInstanceId();

            Thread th = Thread.currentThread();
            String oldName = th.getName();
            // The thread name is restored after every configuration, including ones that fail.
            th.setName(oldName + " importConfig:" + appType + "," + appId);
            try {
                setConfig(tempConfig.getConfigNode(), tempConfig.getInstanceType(), appType, appId);
            } catch(Throwable e) {
                Logger.error(LOG_LEVEL, "Failed to set configuration ConfigNode for appType='" + tempConfig.getAppType() + "' instanceId='" + tempConfig.getInstanceId() + "'!", e);
            }
            th.setName(oldName);
        }
    }
    
    /**
     * Installs and sets the configuration. Either by ConfigNode or, if no ConfigNode
     * is given, by reloading the persisted configuration.
     * @param configNode the ConfigNode to set or null if no configuration exists.
     * @param instanceType the instance type
     * @param appType the application type
     * @param instanceId the instance ID
     * @throws Exception if an error occured while creating the configuration 
     */
    private void setConfig(final ConfigNode configNode, final int instanceType, final String appType, final int instanceId) throws Exception {

        CPConfigurable configurable = null;
        switch(instanceType) {
            case 0:
                // Always-present applications are looked up with instanceId, which is -1 for this
                // instance type.
                ApplicationService app = appManager.getApplication(appType, instanceId);
                if(app == null) {
                    throw new Exception("Application " + appType + " (alwayspresent) is not found.");
                }
                configurable = app;
                break;
            
            case 1:
                // appType is placed into the LDAP filter without escaping, so a value containing
                // filter characters can make the syntax invalid and throw here.
                ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType="+appType+")");
                
                if(refs == null || refs.length == 0) {
                    throw new Exception("CPConfigurable service with service property (appType="+appType+") is not found.");
                }

                configurable = (CPConfigurable)bc.getService(refs[0]);
                // The service object is used after ungetService; only the first matching reference
                // is taken.
                bc.ungetService(refs[0]);
                break;
            case 2:
                // The new application is fetched by the id that createApplication returns, which
                // may differ from instanceId (-1 for singletons).
                int newId = appManager.createApplication(appType, instanceId);
                app = appManager.getApplication(appType, newId);
                if(app == null) {
                    throw new Exception("Application (singleton) is not found.");
                }
                configurable = app;
                break;
            case 3:
                newId = appManager.createApplication(appType, instanceId);
                app = appManager.getApplication(appType, newId);
                if(app == null) {
                    throw new Exception("Application (multiple) is not found!");
                }
                configurable = app;
                break;
        }        
        
        // An unknown instance type leaves configurable null and ends here with an exception.
        if(configurable != null) {
            if(Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL,
                    "Set configuration appType='" + appType
                    + "' instanceId='" + instanceId + "' ;"
                    + configurable.getClass().getName()
                );
            }
            if ( configNode != null ) {
                configurable.setConfig(configNode);
            } else {
                configurable.reload();
            }
        } else {
            throw new Exception("CPConfugurable is NULL");
        }
    }
    
    /**
     * Returns the instance type directory, application type and file name.
     * @param path
     * @return An array of three elements representing directory, application type and file name.
     */
    private String[] parseConfigPath(String path) {
        StringTokenizer st = new StringTokenizer(path, DIR_SEPARATOR);
        while(st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if(token.equals(CONFIGURATIONS_DIR)) {
                String instanceType = null;

                // Tokens after the configuration directory are not trimmed, unlike the token that
                // matched it.
                instanceType = (st.hasMoreTokens() ? st.nextToken() : null);
                if(instanceType == null) {
                    return null;
                }
                // "always_present" takes an extra segment so that the key matches the two-level
                // constants in instanceTable.
                if(instanceType.equals(ALWAYS_PRESENT_DIR)) {
                    String subType = (st.hasMoreTokens() ? st.nextToken() : null);
                    if(subType != null) {
                        instanceType  += "/" + subType;
                    } else {
                        return null;                        
                    }
                }
                
                String appType = (st.hasMoreTokens() ? st.nextToken() : null);
                if(appType == null) {
                    return null;
                }

                String fileName = (st.hasMoreTokens() ? st.nextToken() : null);
                if(fileName == null) {
                    return null;
                }
                // Example: "x/configuration/multiples/CP-FOO/3.xml" gives {"multiples", "CP-FOO",
                // "3.xml"}; deeper paths keep only the first name after the app type.
                return new String[] {instanceType, appType, fileName};
            }
        }
        
        return null;
    }
    //-------------------------------------------------------------------------
    private void updateBootLogo() {
        // An unset "bje.cp.logoscript" property disables the logo update.
        if("".equals(LOGO_PROC[0])) return;

        //choose the logo by the manufacturer id of the EIB configuration
        CPConfigurable eib = cpConfigManager.getEIBConfigurable();
        if(eib == null || eib.getConfig() == null) return;

        // A MANUFACTURER_ID of "02" selects "abb"; every other value or a missing one selects
        // "bje".
        String manId = "bje";
        Object m_id = eib.getConfig().getProperty("MANUFACTURER_ID");
        if (m_id instanceof String) {
            if ("02".equals(m_id)) {
                manId = "abb";
            }
        }

        LOGO_PROC[1] = manId;

        try {
            if(Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "TerminalMonitoredProcess.launch: " + LOGO_PROC[0] + LOGO_PROC[1]);
            // The argument 1000L is passed to the process launcher along with the command and
            // manufacturer argument.
            new TerminalMonitoredProcess(LOGO_PROC, 1000L, true, null);
            if(Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "TerminalMonitoredProcess.finished.");
        }
        catch(Exception ex) {
            Logger.error(LOG_LEVEL, "Could not execute logo script." ,ex);
        }
    }

}
