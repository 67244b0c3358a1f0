/*
 * Declares the contract for importing project files or OS images and for exporting the
 * configuration into a directory.
 */
package com.zennotec.cp.app.importexport;

import java.io.File;

public interface ImportExportApplication {
    /**
     * These are the values getFileType returns to tell the two import kinds apart.
     */
    public static final int PROJECT_FILE = 1;
    public static final int LINUX_IMAGE = 2;
    
    public String[] getFileFilter();
    
    /**
     * Returns the type of the file passed as parameter
     */
    public int getFileType(String fileName);
    
    public String getFirmwareVersion(String fileName);
    
    public void importFile(File f);
    
    public void exportConfig(File path, boolean isNetShare);
}
