/*
 * Virtual folder that shows every entry passing a filter below a parent directory as one flat
 * list, searching up to five directory levels deep. Entries of each directory are checked against
 * the filter before its subdirectories are searched, the walk stops adding once a size limit is
 * reached, and each accepted entry is reparented to this folder. A failure to list any directory
 * met on the way makes the whole listing null.
 */
package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.filebrowser2.data.FilesHolder;
import com.zennotec.cp.app.filebrowser2.data.VirtualAllFolder;
import com.zennotec.cp.impl.app.filebrowser2.Activator;
import com.zennotec.cp.impl.app.filebrowser2.Logger;

import java.util.LinkedList;

public class VirtualAllFolderImpl extends CustomFileImpl implements VirtualAllFolder, FilesHolder
{
    private static final String LABEL_ALL_FOLDER = "Label.All.Folder";
    /**
     * Taken from the system property bje.cp.list.all.max, defaulting to 1000 when it is unset.
     */
    private static final int MAX_ELEMENTS = Integer.getInteger("bje.cp.list.all.max", 1000);

    private final CustomFile parent;
    private final CustomFileFilter filter;
    /**
     * Copied from the parent on first use and kept, so this folder reports its parent's location
     * as its own.
     */
    private String absolutePath;

    public VirtualAllFolderImpl(CustomFile parent, CustomFileFilter filter)
    {
        this.parent = parent;
        this.filter = filter;
    }

    public String getName()
    {
        return Activator.getLocalizer().getLocalizedProperty(LABEL_ALL_FOLDER);
    }

    public String getAbsolutePath()
    {
        if (this.absolutePath == null)
            this.absolutePath = this.parent.getAbsolutePath();

        return this.absolutePath;
    }

    public CustomFile getParentFile()
    {
        return this.parent;
    }

    public void setParentFile(CustomFile parent)
    {
        // no op
    }

    /**
     * Ignores its argument; the parent given to the constructor stays fixed.
     */
    public void setParent(CustomFile parent)
    {
        // no op
    }

    public CustomFile[] listFiles()
    {
        if (Logger.isDebugOn())
            Logger.debug("list files for virtual folder 'All': " + this.parent.getAbsolutePath());

        LinkedList list = new LinkedList();
        // Starts the walk at level 0 with the parent itself as the first directory listed.
        boolean success = this.listFiles(list, this.parent, 0);

        if (!success) // directory not found
            return null;

        if (Logger.isDebugOn())
            Logger.debug("listed files: " + list.size());

        CustomFile[] result = new CustomFile[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Levels 0 to 4 are listed and a call at level 5 returns true without listing, so results come
     * from at most five directory levels.
     */
    private boolean listFiles(LinkedList list, CustomFile parent, int level)
    {
        if (level > 4)
            return true;

        CustomFile[] files = parent.listFiles();
        if (files == null) // directory not found
            return false;

        for (int i = 0; i < files.length && list.size() < MAX_ELEMENTS; i++)
        {
            if (this.filter.accept(files[i]))
            {
                // Accepted entries are reparented to this virtual folder, which changes the parent
                // reported by the same objects the directory listing returned.
                files[i].setParentFile(this);
                list.add(files[i]);
            }
        }

        /**
         * dive in directories
         */
        for (int i = 0; i < files.length && list.size() < MAX_ELEMENTS; i++)
        {
            if (files[i].isDirectory())
            {
                boolean success = this.listFiles(list, files[i], level + 1);
                // One unreadable subdirectory makes the whole walk fail, and listFiles then
                // returns null instead of the entries gathered so far.
                if (!success)
                    return false;
            }
        }

        return true;
    }

    public boolean exists()
    {
        return true;
    }

    public boolean isDirectory()
    {
        return true;
    }
}
