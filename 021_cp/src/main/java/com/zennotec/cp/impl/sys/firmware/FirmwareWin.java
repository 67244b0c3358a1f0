package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;

import java.io.File;
import java.io.IOException;

/**
 * Windows stand-in for the firmware mount operations.
 */
public class FirmwareWin implements FSMountManager
{

    /** {@inheritDoc} */
    public FSMount[] listFSMounts()
    {
        throw new RuntimeException("Not implemented for Windows.");
    }

    /**
     * Access the specified network share directly.
     * @param share the unc path to the network share
     * @param username the login username (unused)
     * @param password the password (unused)
     * @param folderName : another id to access the folder
     * @return the FSMount interface to access the folder
     * @throws IOException
     */
    public FSMount mountNetShare(String share, String username, String password, String folderName) throws IOException
    {
        // The username and password are not used.
        return new FSMountWin(share, folderName);
    }

    /**
     * Use drive C:\ as the usb storage.
     * @param folderName : another id to access the folder
     * @return the FSMount interface to access the folder
     * @throws IOException
     */
    public FSMount mountUSBStorage(String folderName) throws IOException
    {
        return new FSMountWin("C:\\", folderName);
    }

    /**
     * Use drive D:\ as the sdcard storage.
     * @param folderName : another id to access the folder
     * @return the FSMount interface to access the folder
     * @throws IOException
     */
    public FSMount mountSDCardStorage(String folderName) throws IOException
    {
        return new FSMountWin("D:\\", folderName);
    }
    
    /**
     * Mount local storage in the folder <mbs.storage.root>/local_mounts/<subFolder>, creating it if needed.
     * @param folderName : another id to access the folder
     * @param subFolder : the destination folder name
     * @return the FSMount interface to access the folder
     * @throws IOException
     */
    public FSMount mountLocalStorage(String folderName, String subFolder) throws IOException
    {
        // The root defaults to the relative "storage" folder when mbs.storage.root is unset; the
        // mkdirs result is ignored, so a failure surfaces only when the folder is used.
        File subFolderObj=new File(System.getProperty("mbs.storage.root", "storage")
                +File.separator+"local_mounts"+File.separator+subFolder);
        subFolderObj.mkdirs();
        return new FSMountWin(subFolderObj.getAbsolutePath(), folderName);
    }

    /**
     * Check whether a USB external storage device is plugged.
     * @return true if a device is present
     */
    public boolean isPluggedUSB()
    {
        // Presence of drive C: stands for a plugged USB device, matching mountUSBStorage.
        File f = new File("C:\\");
        return f.exists();
    }

    /**
     * Check whether an SD Card (the MMC slot) is plugged.
     * @return true if a card is present
     */
    public boolean isPluggedSDCard()
    {
        File f = new File("D:\\");
        return f.exists();
    }

}
