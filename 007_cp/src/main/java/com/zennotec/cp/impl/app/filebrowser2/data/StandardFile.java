/*
 * Browser entry backed by a java.io.File, holding an explicit parent entry and a display name that
 * may differ from the file's own name. Listing is delegated to the FileHelper with this entry as
 * parent, while the directory flag and absolute path are read from the file once and then reused.
 * Equality and hashing rest only on the absolute path.
 */
package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;

import java.io.File;

public class StandardFile extends CustomFileImpl
{
    protected CustomFile parent;
    protected File file;
    protected String displayName;

    /**
     * Filled on the first isDirectory call and kept afterwards, so a later change on disk is not
     * reflected.
     */
    private Boolean isDirectory;
    /**
     * Computed from the file on first use and then reused by hashCode, equals and toString.
     */
    private String absolutePath;

    public StandardFile(FileHelper fileHelper, CustomFile parent, File file)
    {
        this(fileHelper, parent, file, file.getName());
    }

    /**
     * The parent must be non-null with an absolute path, because the new file is resolved against
     * that path and the given name doubles as the display name.
     */
    public StandardFile(FileHelper fileHelper, CustomFile parent, String name)
    {
        this(fileHelper, parent, new File(parent.getAbsolutePath(), name), name);
    }

    public StandardFile(FileHelper fileHelper, CustomFile parent, File file, String displayName)
    {
        this.parent = parent;
        this.file = file;
        this.displayName = displayName;
        
        this.setFileHelper(fileHelper);
    }

    public String getName()
    {
        return this.displayName;
    }

    public CustomFile getParentFile()
    {
        return this.parent;
    }

    public void setParentFile(CustomFile parent)
    {
        this.parent = parent;
    }

    public CustomFile[] listFiles()
    {
        return this.getFileHelper().listFiles(this, this.file);
    }

    /**
     * Unlike isDirectory, existence is checked against the file system on each call.
     */
    public boolean exists()
    {
        return file.exists();
    }

    public boolean isDirectory()
    {
        if (isDirectory == null)
            isDirectory = file.isDirectory() ? Boolean.TRUE : Boolean.FALSE;

        return isDirectory;
    }

    public String getAbsolutePath()
    {
        if (absolutePath == null)
            absolutePath = file.getAbsolutePath();

        return absolutePath;
    }

    /**
     * Uses only the absolute path, matching equals, so two entries for one path hash alike even
     * with different display names or parents.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getAbsolutePath() == null) ? 0 : getAbsolutePath().hashCode());
        return result;
    }

    /**
     * Any StandardFile subclass instance with the same absolute path is equal, regardless of
     * display name or parent.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof StandardFile))
            return false;
        StandardFile other = (StandardFile) obj;
        if (getAbsolutePath() == null)
        {
            if (other.getAbsolutePath() != null)
                return false;
        }
        else if (other.getAbsolutePath() == null || !getAbsolutePath().equals(other.getAbsolutePath()))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuffer("Standard File (").append("path: ").append(this.getAbsolutePath()).append(")").toString();
    }
}
