package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.FilesHolder;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;

import java.io.File;

/**
 * Folder built from a fixed list of children; the list is kept as given, so a caller may fill
 * it after creating the holder. Its path is that of the file it stands for, if any.
 */
public class FilesHolderImpl extends CustomFileImpl implements FilesHolder
{
    private CustomFile parent;
    private final File key;
    private final LocalizedNameCallable callable;
    private final CustomFile[] innerFiles;

    /**
     * innerFiles is kept by reference and returned as is by listFiles, so entries the caller fills
     * in later show up in the holder.
     */
    public FilesHolderImpl(FileHelper fileHelper, CustomFile parent, File key,
            LocalizedNameCallable callable, CustomFile[] innerFiles)
    {
        this.parent = parent;
        this.key = key;
        this.callable = callable;
        this.innerFiles = innerFiles;

        this.setFileHelper(fileHelper);
    }

    public String getName()
    {
        return callable.getName();
    }

    public String getAbsolutePath()
    {
        // A holder without a backing file has no path, and toString then shows "path: null".
        return key == null ? null : key.getAbsolutePath();
    }

    public CustomFile getParentFile()
    {
        return parent;
    }

    public void setParentFile(CustomFile parent)
    {
        this.parent = parent;
    }

    public CustomFile[] listFiles()
    {
        return innerFiles;
    }

    /**
     * Always an existing directory, whatever key is, because its content is the given list rather
     * than a file on disk.
     */
    public boolean exists()
    {
        return true;
    }

    public boolean isDirectory()
    {
        return true;
    }

    public String toString()
    {
        return new StringBuffer("Files Holder (").append("path: ").append(getAbsolutePath()).append(")").toString();
    }
}
