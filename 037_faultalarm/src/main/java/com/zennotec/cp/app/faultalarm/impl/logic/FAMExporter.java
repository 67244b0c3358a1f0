/*
 * Opens an output stream for an export file by mounting a USB, SD card or network share target. It
 * keeps the stream and the mount in fields so that close can release them. getExportStream must be
 * called before close, and each call overwrites the stored stream and mount.
 */
package com.zennotec.cp.app.faultalarm.impl.logic;

import com.zennotec.cp.app.faultalarm.impl.Activator;
import com.zennotec.cp.app.faultalarm.impl.Logger;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;

import java.io.IOException;
import java.io.OutputStream;

public class FAMExporter {

    Activator activator;
    FAMWrapper wrapper;
    
    OutputStream os;
    FSMount mount;
    
    FAMExporter(Activator activator,FAMWrapper wrapper) {
        this.activator = activator;
        this.wrapper = wrapper;   
    }

    OutputStream getExportStream(String sharePath,String shareFileName,String shareExt) throws IOException {
        FSMountManager fsmm = activator.getMountManager();
        if(fsmm == null) {
            throw new IOException("Mount manager not available!");
        }
               
        // The share path is matched case-insensitively: "usb" and "Sd" select local storage. Any
        // other value is treated as a file browser share name, whose path and credentials are
        // looked up through the wrapper.
        if(sharePath.equalsIgnoreCase("USB")) {
            mount = fsmm.mountUSBStorage(Activator.APP_TYPES[0]);
        } else if(sharePath.equalsIgnoreCase("SD")) {
            mount = fsmm.mountSDCardStorage(Activator.APP_TYPES[0]);
        } else {
            String shareFullName = wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_PATH");
            String userName = wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_USER");
            String password = wrapper.getPropertyFromFileBrowsera(sharePath, "NET_SHARE_PWD");
            
            mount = fsmm.mountNetShare(shareFullName, userName, password,Activator.APP_TYPES[0]);
        }
        // The file name is a plain concatenation; for example, "log" and ".DAT" give "log.DAT".
        os = mount.openOutput(shareFileName + shareExt);
        return os;
    }

    void close() {
        // The stream is closed before unmounting so its data is flushed to the target first. A
        // close failure is ignored, while an unmount failure is logged.
        if(os != null) {
            try {os.close();} catch(IOException ex) {}
        }
        
        if(mount != null) {
            try {mount.unmount();} catch(IOException ex) {
                Logger.error("Error unmounting export drive!",ex);
            }
        }
    }
}
