/*
 * Keeps a Linux x11vnc configuration file in step with this bundle's CP configuration node, then
 * reruns an update script. configurationUpdated reads the active flag, user, password and timeout,
 * falling back to defaults on missing or mistyped values. It writes them as quoted KEY="value"
 * lines and calls updateVNC, which runs the script with a bounded wait. While a config node
 * exists, a VNCSettings provider is registered so the settings UI can show the active flag. A
 * cancel event only reruns the script.
 */
package com.zennotec.cp.sys.vnc.impl;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class VNCControl extends DefaultCPConfigurable implements EventHandler
{
    // The bundle activator, giving access to the bundle context
    private Activator activator;

    // Registration object of the settings provider service
    private org.osgi.framework.ServiceRegistration sysSettings;

    private static final String pfilewin = "x11vnc.txt";
    private static final String pfilelinux = System.getProperty("bje.cp.vnc.config", "/etc/sysconfig/x11vnc");
    /**
     * Split on single spaces so the property can carry the script path followed by its arguments,
     * and element 0 is the program run.
     */
    private static final String[] VNC_SCRIPT = System.getProperty("bje.cp.vnc.script", "/static/bje/bin/net/updatevnc.sh").split(" ");
    /**
     * Marker file whose path comes from a system property; the constructor creates it empty when
     * it is absent.
     */
    private static final File GLOBAL_VNC = new File(System.getProperty("bje.cp.vnc.enabler", "/dynamic/bjestorage/.vnc-enabled"));
    public final static String VNC_STOP_TOPIC = "com/zennotec/vnc/cancel";
    public static final String DESKTOP_ACTIVE = "DESKTOP_ACTIVE";

    public static final String[] RESOURCE_TYPE = new String[]{"CP-REMOTE"};

    /**
     * Last DESKTOP_ACTIVE value read from config; VNCSettings.getProperties reports it as the
     * current value.
     */
    boolean active = false;
    boolean linux;
    VNCSettings settingsService;

    /**
     * The Activator builds its Logger before this, which the static Logger calls here rely on. A
     * failure to create the marker file is only logged, and the current config is still applied
     * once.
     */
    public VNCControl(String application, int appId, Activator a)
    {
        // call super constructor
        super (application,appId);

        activator = a;

        // determine whether we are running on linux
        linux = (System.getProperty("os.name","linux").toLowerCase().indexOf("linux") != -1);

        if(!GLOBAL_VNC.exists())
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(GLOBAL_VNC);
                fos.close();
            }
            catch(IOException ex)
            {
                Logger.error("Could not create global vnc enabler file: " + GLOBAL_VNC, ex);
            }
        }

        configurationUpdated();
    }

    /**
     * Synchronized so two configuration updates cannot interleave their provider registration
     * changes and file writes.
     */
    public synchronized void configurationUpdated()
    {
        ConfigNode root = getConfig();
        String pfile;

        if (Logger.isDebugOn()) Logger.debug("VNC Configuration initted; Root: " + root);

        // On other systems nothing is written, registered or run, not even the settings provider.
        if(!linux)
        {
            // linux only operation
            return;
        }

        Properties p = new Properties();
        pfile = linux ? pfilelinux : pfilewin;

        // A deleted config writes only START="no" and withdraws the settings provider,
        // unregistering it before releasing it.
        if(root == null)
        {
            // If the config is deleted, deactivate vnc
            p.setProperty("START", "\"no\"");

            if(sysSettings != null)
            {
                sysSettings.unregister();
                sysSettings = null;
                settingsService.release();
                settingsService = null;
            }
        }
        else
        {
            // Register an instance of SystemSettingsProvider with the relevant category
            if(sysSettings == null)
            {
                // Registered once and kept across updates until the config node disappears.
                settingsService = new VNCSettings(this);
                sysSettings = activator.bc.registerService(SettingsProvider.class.getName(), settingsService, null);
            }

            // Make our local copy, then fill all the other values with defaults when there are no configured values
            active = false;
            Object prop = root.getProperty(DESKTOP_ACTIVE);
            if(prop != null)
            {
                if(prop instanceof Boolean)
                {
                    active = ((Boolean)prop).booleanValue();
                }
                else
                {
                    Logger.error("Invalid boolean value: '" + prop + "' of property " + DESKTOP_ACTIVE);
                }
            }

            String user = "";
            prop = root.getProperty("DESKTOP_USER");
            if (prop != null) {
                if (prop instanceof String) {
                    user = (String)prop;
                } else {
                    Logger.error("Invalid string value: '" + prop + "' of property DESKTOP_USER");
                }
            }

            String pass = "";
            prop = root.getProperty("DESKTOP_PWD");
            if(prop != null)
            {
                if(prop instanceof String)
                {
                    pass = (String)prop;
                }
                else
                {
                    Logger.error("Invalid string value: '" + prop + "' of property DESKTOP_PWD");
                }
            }

            // Default used when the value is missing, has a type other than Integer or Byte, or is
            // out of range.
            int timeout = 120;
            prop = root.getProperty("DESKTOP_TIMEOUT");
            if(prop != null)
            {
                if(prop instanceof Integer)
                {
                    timeout = ((Integer)prop).intValue();
                }
                else if(prop instanceof Byte)
                {
                    timeout = ((Byte)prop).intValue();
                }
                else
                {
                    Logger.error("Invalid integer value: '" + prop + "' of property DESKTOP_TIMEOUT");
                }
            }

            // For example 0 or 1441 are logged and replaced by 120, while -1 passes unchanged.
            if ((timeout < 1 || timeout > 1440) && timeout != -1)
            {
                // -1 is allowed as well
                String msg = "Bad property value DESKTOP_TIMEOUT = " + timeout + ", range[-1; 1, 1440].";
                Exception exc = new Exception(msg);
                Logger.error(msg, exc);
                timeout = 120;
            }
            p.setProperty("START", (active) ? "\"yes\"" : "\"no\"");
            // Values are written inside double quotes, so the characters the shell reads specially
            // there ($, `, " and \) are escaped with a backslash. For example, ab"c becomes "ab\"c".
            p.setProperty("PASSWORD", new StringBuffer().append('"').append(escape(pass)).append('"').toString());
            // A timeout of -1 leaves CLIENT_TIMEOUT out of the file.
            if (timeout != -1) {
                p.setProperty("CLIENT_TIMEOUT", new StringBuffer().append('"').append(timeout).append('"').toString());
            }
            // An empty user, including a missing or non-String one, leaves VNC_USER out of the
            // file.
            if(user.length() > 0)
            {
                p.setProperty("VNC_USER", new StringBuffer().append('"').append(escape(user)).append('"').toString());
            }
        }

        // We are now in linux context
        // Write out the new VNC configuration
        FileOutputStream fos = null;
        try
        {
            // Overwrites the whole file on each update; only the two header lines and the current
            // keys remain.
            fos = new FileOutputStream(pfile);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "8859_1"));
            writer.write("# Edited by CP #");
            writer.newLine();
            writer.write("#" + new Date().toString());
            writer.newLine();

            // Properties is a Hashtable, so the key order in the file is not fixed. Values are
            // written as stored, not with Properties.store escaping.
            Enumeration keys = p.keys();
            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String value = (String)p.get(key);

                writer.write(key + "=" + value);
                writer.newLine();
            }

            // Closing the writer flushes the buffered text into fos.
            writer.close();
            fos.close();
        }
        catch(IOException e)
        {
            // A write failure is reported but does not stop the script run that follows.
            e.printStackTrace();
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch(Exception e2)
                {
                }
            }

            Logger.error("Error while saving vnc properties.", e);
        }

        // Reached only on Linux, so the script runs after every update, against whatever the file
        // holds now.
        if (linux)
        {
            updateVNC();
        }
    }

    /**
     * Backslash-escapes the four characters a shell still treats specially inside double quotes;
     * for example a$b becomes a\$b.
     */
    private static String escape(String s)
    {
        // A string with none of these characters is returned unchanged to avoid copying.
        if(s.indexOf('"') == -1 && s.indexOf('\\') == -1 && s.indexOf('$') == -1 && s.indexOf('`') == -1)
        {
            return s;
        }

        // Starts at the input length and grows as escapes are added.
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '"' || c == '\\' || c == '$' || c == '`')
            {
                sb.append('\\');
            }
            sb.append(c);
        }

        return sb.toString();
    }

    public void handleEvent(Event ev)
    {
        // Only the cancel topic triggers a rerun of the script; any other topic is ignored.
        if (ev.getTopic().equals(VNC_STOP_TOPIC))
        {
            if (Logger.isDebugOn()) Logger.debug("VNC connection was cancelled.");

            updateVNC();
        }
    }

    /**
     * Runs the script, waiting up to 10000 ms and then up to four more 500 ms waits. The loop
     * treats Integer.MIN_VALUE as still running, so after about 12 seconds in total the process is
     * destroyed. Errors are only logged.
     */
    void updateVNC()
    {
        if (Logger.isDebugOn()) Logger.debug("VNC Executing script: " + VNC_SCRIPT[0]);

        try
        {
            TerminalMonitoredProcess process = new TerminalMonitoredProcess(VNC_SCRIPT, 100, true, null);
            int returnVal = process.waitFor(10000);
            int i = 0;
            while(i < 4 && returnVal == Integer.MIN_VALUE)
            {
                returnVal = process.waitFor(500);
                i++;
            }
            if (returnVal == Integer.MIN_VALUE) {
                process.destroy();
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error while executing VNC Script.", ex);
        }
    }

    /**
     * Clears the provider's back reference only; it does not unregister sysSettings.
     */
    void release() {
        if (settingsService != null) {
            settingsService.release();
            settingsService = null;
        }
    }

    /**
     * The inner class which tells the configuration UI how to link to this bundle.
     */
    private class VNCSettings implements SystemSettingsProvider
    {
        /**
         * Configurable this provider links the UI to; null after release.
         */
        DefaultCPConfigurable cc;

        private VNCSettings(DefaultCPConfigurable cc)
        {
            this.cc = cc;
        }

        private void release()
        {
            cc = null;
        }

        public DefaultCPConfigurable getCPConfigurable() {
            return cc;
        }

        public String getCategoryName()
        {
            return getResource("TITLE");
        }

        /**
         * Looks up the ResourceProvider on each call. Any lookup exception, or no provider,
         * returns the "<TITLE>" placeholder for every key, not only TITLE.
         */
        protected String getResource(String key)
        {
            com.zalnoren.util.resprovider.ResourceProvider provider = null;
            try {
                ServiceReference sr = activator.bc.getServiceReference(com.zalnoren.util.resprovider.ResourceProvider.class.getName());
                provider = (com.zalnoren.util.resprovider.ResourceProvider)activator.bc.getService(sr);
            } catch(Exception e) {
            }

            if(provider == null) {
                return "<TITLE>";
            }

            return provider.getString(RESOURCE_TYPE,key,(Object[])null);
        }

        public SystemProperty[] getProperties() {
            // Reads the outer active field at call time, so it shows the last applied config.
            SystemProperty vncAccountActive = new SystemProperty(new Boolean(active));
            vncAccountActive.setDisplayName(getResource("DESKTOP_ACTIVE.DISPLAY_NAME"));
            vncAccountActive.setConfigKey("DESKTOP_ACTIVE");
            vncAccountActive.setEditorType(4);
            vncAccountActive.setJavaType(0);
            // Index 0 is the "no" label and index 1 the "yes" label, matching FALSE and TRUE in
            // the selection values below.
            String vncOptions[] = new String[2];
            vncOptions[0] = getResource("DESKTOP_ACTIVE.NO");
            vncOptions[1] = getResource("DESKTOP_ACTIVE.YES");
            vncAccountActive.setSelectionNames(vncOptions);
            vncAccountActive.setSelectionValues(new Boolean[] {Boolean.FALSE, Boolean.TRUE});
            vncAccountActive.setLocation(0, 0);

            return new SystemProperty[] {vncAccountActive};
        }
    }

}
