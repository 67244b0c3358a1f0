/*
 * Windows-style FSMount over a fixed directory: it always reports mounted, unmount does nothing,
 * its type is 0 and its free space is Long.MAX_VALUE. The stream methods join the stored path and
 * the relative path with a backslash.
 */
package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.sys.firmware.FSMount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FSMountWin implements FSMount{

    String path;
    String applicationName;

    public FSMountWin(String path , String applicationName){
        // Stored with slashes turned into backslashes, so the joins below only have to check for
        // "\".
        this.path = canonize(path);
        this.applicationName = applicationName;
    }

    public void unmount(){
    }

    public String getUsingApplication(){
        return applicationName;
    }

    public boolean isMounted(){
        return true;
    }

    public String getTargetPath(){
        return path;
    }

    /*
     * Provides a java.io.File instance for the local path of the mount
     * (non-Javadoc)
     * @see com.zennotec.cp.sys.firmware.FSMount#getLocalPath()
     */
    public File getLocalPath() {
    	return new File(path);
    }

    public int getTargetType(){
    	return 0; 
    }

    public InputStream openInput(String relativePath) throws IOException{
        relativePath = canonize(relativePath);
        // With path "C:\data", "logs/a.txt" becomes "C:\data\logs\a.txt"; a separator is added
        // only when the relative path does not already start with one.
        return new FileInputStream(path + (relativePath.startsWith("\\") ? "" : "\\") + relativePath);
    }

    public OutputStream openOutput(String relativePath) throws IOException{
        relativePath = canonize(relativePath);
        return new FileOutputStream(path + (relativePath.startsWith("\\") ? "" : "\\") + relativePath);
    }

    public OutputStream openOutput(String relativePath, boolean append) throws IOException{
        relativePath = canonize(relativePath);
        return new FileOutputStream(path + (relativePath.startsWith("\\") ? "" : "\\") + relativePath, append);
    }

    public boolean isWritable() {
        return true;
    }

    public long getFreeSpace() {
        return Long.MAX_VALUE;
    }

    /**
     * Unlike FSMountImpl.canonize, converts in the other direction and keeps any trailing
     * separator.
     */
    static String canonize(String s){
        if(s == null) return null;
        return s.replace('/', '\\');
    }

    public String toString(){
        return "FSMount[app='" + applicationName + "',target=" + path + ",local=" + path + "]";
    }

}
