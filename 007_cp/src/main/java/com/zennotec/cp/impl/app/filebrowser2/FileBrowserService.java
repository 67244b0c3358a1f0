/*
 * Runs the file browser as an application service. It turns its configuration node into the list
 * of mounts (numbered network shares, then USB, then SD), which a FileHelper wraps as MountFile
 * objects. It forwards SD and USB plug events to a single attached GUI handler. It also keeps
 * per-application browsing state (share, path, highlighted entry, virtual-all flag) in the DB,
 * under three-part keys of the form FileBrowser, application, field. The constructor registers the
 * service and its browser factory with Activator, and stopApp unregisters them. Each application
 * that writes state is recorded, so deleteApp can later remove its share, path and highlight
 * entries.
 */
package com.zennotec.cp.impl.app.filebrowser2;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.FileBrowserApp;
import com.zennotec.cp.app.filebrowser2.FileBrowserGUI;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.FSMountInfo;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.impl.app.filebrowser2.browse.FileBrowserFactoryImpl;
import com.zennotec.cp.impl.app.filebrowser2.browse.FileBrowserImpl;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FileBrowserService extends ApplicationService 
    implements com.zennotec.cp.app.filebrowser2.FileBrowserApp, EventHandler 
{
    public static final String SHARE = "SHARE";
    
    public static final String SHARE_NAME = "NET_SHARE_NAME";
    public static final String SHARE_PATH = "NET_SHARE_PATH";
    public static final String SHARE_USER = "NET_SHARE_USER";
    public static final String SHARE_PASS = "NET_SHARE_PWD";

    public static final String USB_NAME = "STORAGE_USB";
    public static final String USB_ENABLED = "STORAGE_USB_ENABLE";
    
    public static final String SD_NAME = "STORAGE_SD";
    public static final String SD_ENABLED = "STORAGE_SD_ENABLE";

    /**
     * DB keys with a placeholder middle slot. Each dbGet or dbSet call writes the application name
     * into index 1 before use, so these arrays are shared by all callers and hold whichever name
     * was set last.
     */
    public static String[] share = {"FileBrowser", "", "Share"};
    public static String[] path = {"FileBrowser", "", "Path"};
    public static String[] highlight = {"FileBrowser", "", "Highlight"};
    public static String[] virtualAll = {"FileBrowser", "", "IsVirtualAll"};

    /**
     * Names of applications that have stored values through a dbSet method, kept without
     * duplicates. The list is static, so it is shared across service instances; deleteApp reads it
     * and then empties it.
     */
    private static List applications = new LinkedList();

    /**
     * The single GUI handler that receives plug events; null when none is attached, in which case
     * handleEvent does nothing.
     */
    private FileBrowserGUI guiHandler;
    
    private FileBrowserFactoryImpl fileBrowserFactory;

    public FileBrowserService(ApplicationFactory applicationFactory)
    {
        super("CP-FILE", -1, applicationFactory);

        // Both registrations made here are undone in stopApp.
        Activator.registerEventHandler(this);
        
        fileBrowserFactory = new FileBrowserFactoryImpl(this);
        Activator.registerFileBrowserFactory(fileBrowserFactory);
    }

    protected void configurationInitted() 
    {
        super.configurationInitted();
        
        // Refreshes the existing file browsers once the configuration is available, after the
        // superclass has done its own setup.
        fileBrowserFactory.updateFileBrowsers();
    }

    /**
     * Without a stored configuration the service has no shares, with USB and SD present.
     */
    public void initDefaultConfiguration()
    {
        // Replaces the root with an empty node named like the service, so readConfig finds no
        // SHAREn children and no enable flags and falls back to its defaults.
        root = new ConfigNode();
        root.setName("CP-FILE");
    }

    /**
     * Builds mounts in a fixed order: configured shares by ascending number, then USB, then SD. A
     * share whose path is missing, empty or only spaces is skipped. Its display name is localized
     * under SHAREn.NET_SHARE_NAME with the path as fallback, so SHARE2 with path /data/x shows as
     * /data/x when no translation exists.
     */
    private MountFile[] readConfig(final FileHelper fileHelper)
    {
        LinkedList mounts = new LinkedList();
        FSMountInfo mountInfo = null;
        
        boolean enableUSB = true;
        boolean enableSD = true;
        
        // A null config yields no shares, with both removable mounts enabled.
        ConfigNode root = getConfig();
        if (root != null)
        {
            int shares = root.getChildrenCount();
            // Children are looked up as SHARE1 up to SHAREn, where n is the child count. A gap in
            // the numbering means a higher-numbered share is never read, and a missing child makes
            // share null here and is skipped.
            for (int i = 1; i <= shares; i++)
            {
                ConfigNode share = root.getChild(SHARE + i);
                if (share == null) continue;
                
                String sharePath = (String) share.getProperty(SHARE_PATH);
                if ((sharePath == null) || (sharePath.trim().length() == 0)) continue;
                
                String shareName = getLocalizer().getLocalizedConfigProperty(
                        SHARE + i + "." + SHARE_NAME, sharePath);
                
                String userName = (String) share.getProperty(SHARE_USER);
                String password = (String) share.getProperty(SHARE_PASS);
                
                
                // paths starting with "//" or "\" get mount type 0, all others type 3
                int shareType = 3;
                if (sharePath.startsWith("//") || sharePath.startsWith("\\"))
                {
                    shareType = 0;
                }
                
                mountInfo = new FSMountInfo(SHARE + i, shareType,
                        shareName, sharePath, userName, password);
                mounts.add(mountInfo);
            }
            
            // The enable flags are read as Boolean objects; a missing property keeps the default
            // of true.
            Boolean usbEnabled = (Boolean) root.getProperty(USB_ENABLED);
            if (usbEnabled != null) enableUSB = usbEnabled.booleanValue();
            
            Boolean sdEnabled = (Boolean) root.getProperty(SD_ENABLED);
            if (sdEnabled != null) enableSD = sdEnabled.booleanValue();
        }
        
        if (enableUSB)
        {
            String usb = getLocalizer().getLocalizedConfigProperty(USB_NAME, "<STORAGE_USB>");
            // Removable mounts carry type 1 (USB) or 2 (SD), with no path and no credentials.
            mountInfo = new FSMountInfo("USB", 1, usb, null, null, null);
            mounts.add(mountInfo);
        }

        if (enableSD)
        {
            String sd = getLocalizer().getLocalizedConfigProperty(SD_NAME, "<STORAGE_SD>");
            mountInfo = new FSMountInfo("SD", 2, sd, null, null, null);
            mounts.add(mountInfo);
        }
    
        FSMountInfo[] mountInfos = (FSMountInfo[]) 
            mounts.toArray(new FSMountInfo[mounts.size()]);
        
        MountFile[] mountFiles = new MountFile[mountInfos.length];
        
        for (int i = 0; i < mountFiles.length; i++ )
        {
            final FSMountInfo mountInfo2 = mountInfos[i];
            // Each mount gets a callable instead of a fixed name, so the localizer is asked again
            // every time getName runs, choosing the key by mount type. Any type outside 0 to 3
            // raises IllegalStateException.
            mountFiles[i] = fileHelper.createMountFile(mountInfo2, new LocalizedNameCallable()
                    {
                        public String getName()
                        {
                            switch (mountInfo2.type)
                            {
                                case 1:
                                    return getLocalizer().getLocalizedConfigProperty(
                                            USB_NAME, "<STORAGE_USB>");
                                    
                                case 2:
                                    return getLocalizer().getLocalizedConfigProperty(
                                            SD_NAME, "<STORAGE_SD>");
                                
                                case 0:                            
                                case 3:
                                    return getLocalizer().getLocalizedConfigProperty(
                                            mountInfo2.configNode + "." + SHARE_NAME, mountInfo2.sharePath);
                                
                                default:
                                    throw new IllegalStateException();
                            }
                        }
                    }, null);
        }
        
        return mountFiles;
    }
    
    public void deleteApp()
    {
        super.deleteApp();
        DB db = Activator.getDB();
        // Without a DB, nothing is deleted and the recorded application names are kept.
        if (db == null) return;
        
        // For each recorded application, slot 1 of the shared key arrays gets its name, then its
        // share, path and highlight entries are deleted. An IOException is logged and the loop
        // moves on to the next application.
        for (int i = 0; i < applications.size(); i++)
        {            
            String applicationName = (String) applications.get(i);

            String[] share = FileBrowserService.share;
            String[] path = FileBrowserService.path;
            highlight[1] = applicationName;
            path[1] = applicationName;
            share[1] = applicationName;

            try
            {
                db.delete(FileBrowserService.share);
                db.delete(FileBrowserService.path);
                db.delete(FileBrowserService.highlight);
            }
            catch (IOException ioe)
            {
                Logger.error("", ioe);
            }
        }

        // Releases the DB obtained above once, after all deletions, then forgets the names.
        Activator.ungetDB();
        applications.clear();
    }

    public void stopApp()
    {
        super.stopApp();
        
        Activator.unregisterEventHandler();
        Activator.unregisterFileBrowserFactory();
    }
    
    public void handleRequest(int requestType, Object value)
    {
    }
    
    public StateNode getState()
    {
        return null;
    }

    public void addGUIHandler (FileBrowserGUI guiHandler)
    {
        // Only one GUI handler is kept. Attaching a new one first detaches the current one through
        // removeGUIHandler, which also clears that application's browser link.
        if (this.guiHandler != null)
        {
            removeGUIHandler(this.guiHandler);
        }
        
        this.guiHandler = guiHandler;
    }
    
    public void removeGUIHandler(FileBrowserGUI guiHandler)
    {
        // A handler other than the current one, compared by identity, is ignored.
        if (this.guiHandler != guiHandler) return;
        
        String applicationName = null;
        if (this.guiHandler != null)
        {
            applicationName = this.guiHandler.getApplicationName();
        }
        
        // The application name is read before the field is cleared. That way the application's
        // file browser, if the factory returns one, can have its FBW interface set to null.
        this.guiHandler = null;
        if (applicationName != null)
        {
            FileBrowser fileBrowser = fileBrowserFactory
                    .getFileBrowser(applicationName, false);
            
            if (fileBrowser != null)
            {
                ((FileBrowserImpl) fileBrowser).setFBWInterface(null);
            }
        }
    }
    
    public boolean isUSBPlugged()
    {
        return Activator.isUSBPlugged();
    }
    
    public boolean isSDPlugged()
    {
        return Activator.isSDPlugged();
    }

    
    /**
     * Each getter writes the name into its key and reads through getDBValue. It returns null
     * without a DB, and an empty string when the value is absent or the read fails.
     */
    public static String dbGetHighlighted(String applicationName)
    {
        highlight[1] = applicationName;
        return getDBValue(highlight);
    }

    public static String dbGetPath(String applicationName)
    {
        path[1] = applicationName;
        return getDBValue(path);
    }

    public static String dbGetShare(String applicationName)
    {
        share[1] = applicationName;
        return getDBValue(share);
    }
    
    public static String dbIsVirtualAll(String applicationName)
    {
        virtualAll[1] = applicationName;
        return getDBValue(virtualAll);
    }

    private static String getDBValue(String[] key)
    {
        DB db = Activator.getDB();
        String result = null;
        if (db != null)
        {
            try
            {
                result = (String) db.getValue(key);
            }
            catch (IOException ioe)
            {
                Logger.error("", ioe);
            }

            // A missing value and a failed read both become an empty string. Callers can only tell
            // a real problem apart by the null returned when no DB is available.
            if (result == null)
            {
                result = "";
            }
   
            // Balances the getDB above; this is only reached when a DB was obtained.
            Activator.ungetDB();
            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Setters record the application first, so deleteApp can later remove its entries, then write
     * through setDBValue. Nothing is written when no DB is available.
     */
    public static void dbSetHighlighted(String applicationName, String value)
    {
        addApplication(applicationName);
        highlight[1] = applicationName;
        setDBValue(highlight, value);
    }

    public static void dbSetPath(String applicationName, String value)
    {
        addApplication(applicationName);
        path[1] = applicationName;
        setDBValue(path, value);
    }

    public static void dbSetShare(String applicationName, String value)
    {
        addApplication(applicationName);
        share[1] = applicationName;
        setDBValue(share, value);
    }
    
    public static void dbSetIsVirtualAll(String applicationName, String value)
    {
        addApplication(applicationName);
        virtualAll[1] = applicationName;
        setDBValue(virtualAll, value);
    }

    private static void addApplication(String applicationName)
    {
        // The contains check keeps the list free of duplicates, so deleteApp visits each name
        // once.
        if (!applications.contains(applicationName))
            applications.add(applicationName);
    }

    private static void setDBValue(String[] key, String value)
    {
        DB db = Activator.getDB();
        if (db != null)
        {
            try
            {
                // The key list is only turned into a message when debug logging is on.
                if (Logger.isDebugOn())
                {
                    Logger.debug("set db value (key: " + Arrays.asList(key) +
                            ", value: " + value + ")");
                }
                
                db.setValue(key, value, (byte) 2);
            }
            catch (Exception e)
            {
                // Any exception from the write is logged, not rethrown, and the DB is still
                // released afterwards.
                Logger.error("", e);
            }

            Activator.ungetDB();
        }
    }

    public void handleEvent(Event event)
    {
        // Plug events are dropped while no GUI handler is attached. Topics other than the four SD
        // and USB topics below are ignored.
        if (guiHandler == null) return;
        
        String topic = event.getTopic();

        if (topic.equals("com/zennotec/fwh/sdcard-plugged"))
        {
            guiHandler.sdPlugged();
        }
        else if (topic.equals("com/zennotec/fwh/sdcard-unplugged"))
        {
            guiHandler.sdUnplugged();
        }
        else if (topic.equals("com/zennotec/fwh/usb-plugged"))
        {
            guiHandler.usbPlugged();
        }
        else if (topic.equals("com/zennotec/fwh/usb-unplugged"))
        {
            guiHandler.usbUnplugged();
        }
    }
    
    
    
    public FileBrowserApp.FBInterface getFileBrowserInterface (String appName) 
    {
        // The factory's browser is cast to FBInterface; a null result is returned as null.
        return (FBInterface) fileBrowserFactory.getFileBrowser(appName, false);
    }

    public MountFile[] getMounts(FileHelper helper)
    {
        // Mounts are rebuilt from the current configuration on every call, as MountFile objects
        // created by the given helper.
        return readConfig(helper);
    }
}
