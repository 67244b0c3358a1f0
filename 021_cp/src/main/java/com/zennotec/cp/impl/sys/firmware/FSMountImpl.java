/*
 * Mount-point handle whose state is set by a FirmwareIO manager: it is created unmounted, and
 * setMounInfo marks it mounted and records the target path and type. isMounted checks that the
 * medium is still present according to the type, and once a check fails the handle stays failed
 * until setMounInfo runs again. The path and stream methods first require isMounted, then resolve
 * paths under localPath.
 */
package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.sys.firmware.FSMount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FSMountImpl implements FSMount{

    String applicationName = "NONE";
    private String targetPath;
    String localPath;

    int pid;
    private int type;
    /**
     * mounted is set by setMounInfo and cleared by unmount; failed latches after a failed liveness
     * check or after unmount.
     */
    boolean mounted;
    boolean failed;
    File localFile;

    FirmwareIO manager;

    public FSMountImpl(String appName , FirmwareIO manager , int id){
        this.applicationName = appName;
        this.manager = manager;
        this.pid = id;
        type = 0;
        localFile = null;
        mounted = false;
        failed = false;
    }

    /**
     * Types are 1 for USB, 2 for SD card and 3 for local; for type 3, localPath must already be
     * set, since new File(null) throws NullPointerException.
     */
    void setMounInfo(String targetPath , int type){
        this.mounted = true;
        this.failed = false;
        this.targetPath = targetPath;
        this.type = type;
        // local target
        if(type == 3){
        	localFile = new File(localPath);
        }
    }

    public void unmount() throws IOException{
        if(mounted){
            // If the manager throws, the fields below stay unchanged and the handle still reports
            // mounted.
            manager.unmount(this);

            mounted = false;
            failed = true;
            type = 0;
            localFile = null;
        }
    }

    /**
     * Because failed latches, a USB stick that is unplugged once reads as unmounted even after it
     * is plugged back in, until setMounInfo resets the flag.
     */
    public boolean isMounted(){
        if(!mounted) return false;
        if(failed) return false;
        boolean res = mounted;
        switch(type){
            case 1: // USB
                res = manager.isPluggedUSB();
                break;
            case 2: // SD card
                res = manager.isPluggedSDCard();
                break;
            case 3: // local
            	res = (localFile != null) && localFile.exists();
            	break;
            default:
                res = mounted;
        }
        if(!res) failed = true;
        return res;
    }

    public String getUsingApplication(){
        return applicationName;
    }
    
    public int getTargetType() {
        return this.type;
    }

    public String getTargetPath(){
        if(!isMounted()) throw new IllegalStateException("Point " + toString() + " not mounted!");
        return targetPath;
    }

    /* 
     * Provides java.io.File instance pointing to the local (device) filesystem
     * 
     * @see com.zennotec.cp.sys.firmware.FSMount#getLocalPath()
     */
    public File getLocalPath() {
    	if (!isMounted())
    		throw new IllegalStateException("Point " + toString() + " not mounted!");
    	
    	return new File(localPath);
    }

    /**
     * Free space in bytes on the file system of the mount point.
     */
    public long getFreeSpace() throws IOException{
        if(!isMounted()) throw new IllegalStateException("Point " + toString() + " not mounted!");
        return new File(localPath).getUsableSpace();
    }

    public InputStream openInput(String relativePath) throws IOException{
        if(!isMounted()) throw new IllegalStateException("Point " + toString() + " not mounted!");
        relativePath = canonize(relativePath);
        // Joins with "/" unless the path already starts with one; "logs\a.txt" becomes localPath +
        // "/logs/a.txt". A null path throws NullPointerException at startsWith.
        return new FileInputStream(localPath + (relativePath.startsWith("/") ? "" : "/") + relativePath);
    }

    public OutputStream openOutput(String relativePath) throws IOException{
        if(!isMounted()) throw new IllegalStateException("Point " + toString() + " not mounted!");
        relativePath = canonize(relativePath);
        return new FileOutputStream(localPath + (relativePath.startsWith("/") ? "" : "/") + relativePath);
    }

    public OutputStream openOutput(String relativePath, boolean append) throws IOException{
        if(!isMounted()) throw new IllegalStateException("Point " + toString() + " not mounted!");
        relativePath = canonize(relativePath);
        return new FileOutputStream(localPath + (relativePath.startsWith("/") ? "" : "/") + relativePath, append);
    }
    
    /**
     * Turns backslashes into slashes and strips a single trailing slash, so "a\b\" becomes "a/b";
     * null passes through unchanged.
     */
    static String canonize(String s){
        if(s == null) return null;
        s = s.replace('\\', '/');
        if(s.endsWith("/")){
            s = s.substring(0 , s.length() - 1);
        }
        return s;
    }

    public String toString(){
        return "FSMount[app='" + applicationName + "',target=" + targetPath + ",local=" + localPath + ",mounted=" + mounted + "]";
    }
}
