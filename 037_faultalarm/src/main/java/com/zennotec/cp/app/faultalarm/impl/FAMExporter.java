/*
 * Opens an output stream for exporting messages on a USB drive, SD card or network share, and
 * later releases it. getExportStream mounts the target and keeps both the mount and the stream in
 * fields, so close can close the stream and then unmount. The two calls must be paired on the same
 * instance.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;

import java.io.IOException;
import java.io.OutputStream;

public class FAMExporter
{
    Activator activator;
    FAMApplicationImpl wrapper;
    OutputStream os;
    FSMount mount;
    
    FAMExporter(Activator activator, FAMApplicationImpl wrapper)
    {
        this.activator = activator;
        this.wrapper = wrapper;
    }
    
    OutputStream getExportStream(String sharePath, String shareFileName, String shareExt)
    throws IOException
    {
        FSMountManager fsmm = activator.getMountManager();
        if (fsmm == null)
        {
            throw new IOException("Mount manager not available!");
        }

        // sharePath must be non-null. "USB" and "SD" match in any letter case, and any other value
        // is treated as a file browser entry naming a network share.
        if (sharePath.equalsIgnoreCase("USB"))
            mount = fsmm.mountUSBStorage(FAMApplication.CP_MSGCNTR);
        else if (sharePath.equalsIgnoreCase("SD"))
            mount = fsmm.mountSDCardStorage(FAMApplication.CP_MSGCNTR);
        else
        {
            // Path, user and password of the share are read from that entry's properties.
            String shareFullName = wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_PATH");
            String userName =  wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_USER");
            String password = wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_PWD");
            mount = fsmm.mountNetShare(shareFullName, userName, password, FAMApplication.CP_MSGCNTR);
        }

        // File name is name plus extension, e.g. "log" and ".DAT" give "log.DAT".
        os = mount.openOutput(shareFileName + shareExt);
        return os;
    }
    
    void close()
    {
        if (os != null)
        {
            try
            {
                // A failure closing the stream is ignored so that the unmount below still runs.
                os.close();
            }
            catch (IOException ex)
            {
            }
        }
        
        if (mount != null)
        {
            try
            {
                mount.unmount();
            }
            catch (IOException ex)
            {
                Logger.error("Error unmounting export drive!", ex);
            }
        }
    }
}
