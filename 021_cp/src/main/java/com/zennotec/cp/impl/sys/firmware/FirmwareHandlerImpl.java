package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.firmware.CalibrationManager;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.firmware.ImageScalingStrategy;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Firmware handler, delegating to the Linux implementation or to the Windows stub.
 */
public class FirmwareHandlerImpl implements FirmwareHandler
{

    public static final int LOG_LEVEL = 8;

    /** cached bundle context */
    BundleContext bc = null;

    /** firmwareIO object after initialization */
    private FSMountManager firmwareIO;
    private CalibrationManager calMan;

    /** System property 'bje.cp.dumpnet' */
    private static final String[] NETINF_CMD = { System.getProperty("bje.cp.dumpnet") };
    private static final String[] DNS_CMD = { "cat", "/etc/resolv.conf" };

    /**
     * Creates an instance of this class
     * @param bundleContext the registering bundle context
     */
    public FirmwareHandlerImpl(BundleContext bundleContext)
    {
        this.bc = bundleContext;
        if(Activator.isLinux)
        {
            // The instanceof checks in every method rely on this field holding a FirmwareIO only
            // on Linux; replacing it with another FSMountManager would silently switch to the
            // Windows fallbacks.
            this.firmwareIO = new FirmwareIO(this);
            ((FirmwareIO) this.firmwareIO).start();
            // The boolean passed to CalibrationManagerImpl is false on Linux and true on the stub
            // path.
            this.calMan = new CalibrationManagerImpl(false);
        }
        else
        {
            this.firmwareIO = new FirmwareWin();
            this.calMan = new CalibrationManagerImpl(true);
        }
    }

    /** Result of updateOSImage when the update script could not be run. */
    public static final int UPDATE_NOT_RUN = 127;

    /**
     * Copy the os image to the appropriate place.
     * @param imageFile the imageFile
     * @return the exit code of the update script: 0 on success (the panel then reboots), a
     *         negative value when it did not finish, UPDATE_NOT_RUN when it could not be run
     */
    public int updateOSImage(String imageFile)
    {
        if(this.firmwareIO instanceof FirmwareIO)
        {
            try
            {
                return ((FirmwareIO) this.firmwareIO).updateOSImage(imageFile);
            }
            catch(IOException ex)
            {
                return UPDATE_NOT_RUN;
            }
        }
        System.out.println("Update OS Image not implemented for Windows.");
        return UPDATE_NOT_RUN;
    }

    /** Marker at the start of an OS image file's header, followed by the image's version. */
    private static final String OS_IMAGE_MARKER = "#BJE-CP-Firmware#";

    /**
     * The version of an OS image file: the text after the marker in the first 512 bytes of the
     * file, or null when the file can't be read or carries no marker.
     */
    public String getOSImageVersion(String filename)
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(filename);
            byte[] buf = new byte[512];
            int len = is.read(buf, 0, buf.length);
            if (len < 0)
                return null;
            String header = new String(buf, 0, len).trim();
            return header.startsWith(OS_IMAGE_MARKER) ? header.substring(OS_IMAGE_MARKER.length()) : null;
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * Turns the SSH access to the panel on or off. The state is kept in the system property
     * 'bje.cp.ssh.active'.
     */
    public void setSSHActive(boolean active) throws IOException
    {
        Logger.info(LOG_LEVEL, "SSH access " + (active ? "enabled" : "disabled"));
        System.setProperty("bje.cp.ssh.active", String.valueOf(active));
    }

    /**
     * Whether the file exists, e.g. an image on a network share that may have gone.
     */
    public boolean fileExists(String filename)
    {
        return filename != null && new File(filename).exists();
    }

    /**
     * Logs an error when the free RAM is below what the image scaling needs.
     */
    public void checkRAMFragmentation()
    {
        long free = getRamFree();
        if(free < ImageScaler.SCALE_MEM_LIMIT)
            Logger.error(LOG_LEVEL, "Free RAM " + free + " is below " + ImageScaler.SCALE_MEM_LIMIT);
    }

    /**
     * Update the atmel with the specified hex file.
     * On Windows the result is taken from the system property 'bje.cp.atmel'.
     * @param imageFile the hex file
     * @return the update result code
     * @throws IOException
     */
    public int updateAtmel(String imageFile) throws IOException
    {
        // On Linux the FirmwareIO result is returned directly and the property lookup below is
        // never reached.
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).updateAtmel(imageFile);
        else
            System.out.println("Update Atmel not implemented for Windows.");

        int code = -1;
        try
        {
            // Integer.getInteger returns null when 'bje.cp.atmel' is unset or not a number, so
            // intValue throws and the empty catch leaves code at -1.
            code = Integer.getInteger("bje.cp.atmel").intValue();
        }
        catch(Exception ex)
        {
        }

        // -1 doubles as "not configured", so a property value of -1 is reported as unsupported
        // rather than returned.
        if(code == -1)
            throw new IOException("operation not supported for windows.");

        return code;
    }


    /**
     * Set the update application process to successful.
     * @throws IOException
     */
    public void setApplicationUpdateSuccessful() throws IOException
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).setApplicationUpdateSuccessful();
        else
            System.out.println("Set application update to successful not implemented for Windows.");
    }

    /**
     * Returns the free dynamic flash area.  This can be used to estimate
     * free web log and other cached files.
     * @return the free flash.
     */
    public long getDynamicFreeSpace()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).getDynamicFreeSpace();

        // Fixed values returned on the stub path; they are not measured.
        return 50000;
    }

    /**
     * Get the free RAM
     * @return the free RAM
     */
    public long getRamFree()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).getRamFree();

        return 154524;
    }

    /**
     * Get the CPU usage
     * @return a value between 0-100, with 0 @ idle
     */
    public int getCPUUsage()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).getCPUUsage();

        return 10;
    }

    /**
     * Gets a network time from an internal or network time server.
     * @param serverIP the NTP server address.
     * @return the time from the server; the local time on Windows.
     * @throws Exception if there is any error while reading the time.
     */
    public long getNTPServerTime(String serverIP) throws Exception
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).getNTPServerTime(serverIP);

        return System.currentTimeMillis();
    }

    /**
     * Check to see if the network is setup and available.
     * @return true if the netwrok is up, false otherwise.
     */
    public boolean checkNetworkState()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).checkNetworkState();

        return true;
    }

    /**
     * Check if the network cable is connected.
     * @return true if the cable is connected, false otherwise.
     */
    public boolean checkNetworkCable()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).checkNetworkCable();

        return true;
    }

    /**
     * Sync the file system with the media
     */
    public void syncFS()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).syncFS();
    }

    /**
     * Returns a dictionary of system information such as:
     * 'dynamic.free.space.perc', 'flash.card.state' and 'network.state'.
     * @return a dictionary
     */
    public Dictionary getCurrentSystemInfo()
    {
        // Only the stub path fills the three documented keys; on Linux the contents come from
        // FirmwareIO.
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).getSystemProperties();

        Hashtable props = new Hashtable();
        props.put("dynamic.free.space.perc", new Integer(80));
        props.put("flash.card.state", new Integer(90));
        props.put("network.state", Boolean.TRUE);
        return props;
    }

    /** clean up */
    public void cleanup()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).stop();
    }

    /**
     * On the stub path this returns the FirmwareWin instance, whose listFSMounts throws.
     */
    public FSMountManager getFSMountManager()
    {
        return this.firmwareIO;
    }

    /**
     * Adjust the system time.
     * @param hours
     * @param minutes
     * @param seconds
     * @param day
     * @param month
     * @param year
     */
    public void adjustSystemTime(int hours, int minutes, int seconds, int day, int month, int year)
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).adjustSystemTime(hours, minutes, seconds, day, month, year);
        else
            System.out.println("adjustSystemTime not implemented for Windows.");
    }

    /**
     * Force the system into maintenance mode.
     */
    public void forceMaintenanceMode()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).forceMaintenanceMode();
        else
            System.out.println("forceMaintenanceMode not implemented for Windows.");
    }

    public CalibrationManager getCalibrationManager()
    {
        return this.calMan;
    }

    /**
     * Return the box's MAC address
     * @return the physical address.
     */
    public String getCurrentMACAddress()
    {
        // Each call reruns the dump command and DNS read; an empty string is returned when the
        // netinfo file lacks a MAC entry or could not be read.
        return getNetProp("MAC", "");
    }


    /**
     * Return all known network attributes. If some of them are missing, they are NOT included in the returned object.
     * @return a properties
     */
    public Properties getCurrentNetworkInfo()
    {
        // cache the current status of the NIC
        if(NETINF_CMD[0] != null)
        {
            try
            {
                // Serializes the dump command so concurrent callers do not write the netinfo file
                // at the same time.
                synchronized(this)
                {
                    // 100 ms is the timeout passed for the dump process, which is waited for so
                    // the file below reflects its output.
                    TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(NETINF_CMD, 100L, true, null);
                    tmp.waitFor();
                }
            }
            catch(Exception ex)
            {
                Logger.error(LOG_LEVEL, "Exception while getting net info.", ex);
            }
        }

        Properties props = new Properties();
        try
        {
            FileInputStream in = new FileInputStream(System.getProperty("bje.cp.netinfo", Activator.rootPath("/tmp/netinfo")));
            props.load(in);
            // Not in a finally block, so the stream stays open if load throws.
            in.close();
        }
        catch(IOException ex)
        {
            Logger.error(LOG_LEVEL, "Exception while reading: " + System.getProperty("bje.cp.netinfo", Activator.rootPath("/tmp/netinfo")), ex);
        }

        // collect DNS
        int dns = 0;
        try
        {
            // DNS entries are read on every call, independent of whether the netinfo file loaded.
            MonitoredProcess mp = new MonitoredProcess(DNS_CMD, 1000L, true, null);
            BufferedReader in = new BufferedReader(new InputStreamReader(mp.getInputStream()));
            String line;
            for(line = in.readLine(); line != null; line = in.readLine())
            {
                line = line.trim();
                if(line.startsWith("nameserver"))
                {
                    // Only space-separated lines count; a tab after "nameserver" gives no entry.
                    int ind = line.indexOf(' ');
                    if(ind > 0)
                    {
                        String server = line.substring(ind).trim();
                        // Keys are numbered in file order from 1: DNS1, DNS2, and so on.
                        ++dns;
                        props.put("DNS" + dns, server);
                    }
                }
            }
            mp.destroy();
        }
        catch(Exception ex)
        {
            Logger.error(LOG_LEVEL, "Exception while getting DNS info.", ex);
        }

        return props;
    }

    /**
     * Get the network property with the specified key.
     * @param propName the {@link Properties} name
     * @param def      the default value
     * @return String  the value of the property or the default one, if this one is missing
     */
    String getNetProp(String propName, String def)
    {
        return getCurrentNetworkInfo().getProperty(propName, def);
    }

    /**
     * see: {com.zalnoren.mbs.framework.fm.FaultManager#fault(int fault_code, String description)}
     * @param fault_code
     * @param description
     */
    public void generateFault(int fault_code, String description)
    {
        ServiceReference fmsr = bc.getServiceReference(FaultManager.class.getName());
        if(fmsr != null)
        {
            // The service is released right after the single fault call.
            FaultManager fm = (FaultManager) bc.getService(fmsr);
            Logger.error(LOG_LEVEL, "Generating FAULT! code=" + fault_code + ", description='" + description + "'");
            fm.fault(fault_code, description);
            bc.ungetService(fmsr);
        }
        else
            Logger.error(LOG_LEVEL, "generateFault(" + fault_code + ", " + description + ") failed! No FaultManager service!");
    }

    /**
     * Recover the storage media device such as: Enable-Disable-Enable stick
     * @throws IOException in case of any error.
     */
    public void recoverStorageMediaDevice() throws IOException
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).recoverStorageMediaDevice();
        else
            System.out.println("recoverStorageMediaDevice not implemented for Windows.");
    }

    /**
     * Generate the image at the specified width x height and return the relative URL.
     * @param relativePath the relative path of the file
     * @param requestedWidth the requested width
     * @param requestedHeight the requested height
     *
     * @return the relative path of the generated file
     */
    @Override
    public String scaleImage(String relativePath, int requestedWidth, int requestedHeight) throws IOException
    {
        if(this.firmwareIO instanceof FirmwareIO)
            return ((FirmwareIO) this.firmwareIO).scaleImage(relativePath, requestedWidth, requestedHeight);
        else
            return relativePath;
    }

    /**
     * Generate the image scaled to the size the strategy gives for the image's size and the
     * requested one (the plain requested size without a strategy), and return its path.
     */
    public String scaleImage(String relativePath, int requestedWidth, int requestedHeight,
            ImageScalingStrategy strategy) throws IOException
    {
        if(strategy != null && relativePath != null)
        {
            ImageScaler.ImgSize dim = ImageScaler.getImageDimensions(relativePath);
            if(dim != null)
            {
                int[] size = strategy.getScaledSize(dim.width, dim.height, requestedWidth, requestedHeight);
                requestedWidth = size[0];
                requestedHeight = size[1];
            }
        }
        return scaleImage(relativePath, requestedWidth, requestedHeight);
    }

    /**
     * Reboot the firmware
     */
    @Override
    public void reboot()
    {
        if(this.firmwareIO instanceof FirmwareIO)
            ((FirmwareIO) this.firmwareIO).reboot();
        else
            System.out.println("reboot not implemented for Windows.");
    }

    /**
     * Returns the external address using the provided STUN Server address and port
     * @param argServerAddress the Server address
     * @param port             the port
     *
     * @return the external IP address
     */
    @Override
    public int[] returnExternalIPAddress(String argServerAddress, int port) throws IOException
    {
        return FirmwareIO.returnExternalIPAddress(argServerAddress, port);
    }

}
