/*
 * Creates the CustomFile objects the browser works with: mount roots, standard files, holders and
 * directory listings, all tied to one application name. When a SpecialFilesHandler is set and
 * accepts a File, it takes over creating that file or listing that directory; otherwise plain
 * StandardFile wrappers are used. The mount type, name and path of any file are found by walking
 * parent links up to the nearest MountFile.
 */
package com.zennotec.cp.impl.app.filebrowser2;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FSMountInfo;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.app.filebrowser2.data.SpecialFilesHandler;
import com.zennotec.cp.impl.app.filebrowser2.data.FSMountFile;
import com.zennotec.cp.impl.app.filebrowser2.data.FilesHolderImpl;
import com.zennotec.cp.impl.app.filebrowser2.data.StandardFile;

import java.io.File;
import java.util.StringTokenizer;

public class FileHelperImpl implements FileHelper
{
    /**
     * Upper limit of entries wrapped per directory, read from the bje.cp.file.maxfiles system
     * property, with 1000 as the default.
     */
    private static final int MAX_FILES_IN_DIR = 
        Integer.getInteger("bje.cp.file.maxfiles", 1000).intValue();

    /**
     * Optional; while null, every file is wrapped as a StandardFile.
     */
    private SpecialFilesHandler handler;
    
    private final String applicationName;
    
    public FileHelperImpl(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getApplication()
    {
        return applicationName;
    }
    
    public MountFile createMountFile(FSMountInfo mountInfo, 
            LocalizedNameCallable callable, String specialFilesKey)
    {
        return new FSMountFile(this, callable, mountInfo, specialFilesKey);
    }

    public CustomFile createStandardFile(CustomFile parent, File realFile)
    {
        if (handler != null && handler.accept(realFile))
        {
            return handler.createCustomFile(parent, realFile);
        }
        
        return new StandardFile(this, parent, realFile, realFile.getName());
    }

    public CustomFile createStandardFile(MountFile parent, String relativeToMountPath)
    {
        // Splits the relative path on the platform separator and creates one file per segment,
        // each the parent of the next. On Unix, "a/b" yields b, whose parent is a, whose parent is
        // the mount. An empty path, or one made only of separators, returns the mount itself.
        StringTokenizer st = new StringTokenizer(relativeToMountPath, File.separator);
        CustomFile customFile = parent, lastFile = parent;
        while (st.hasMoreTokens())
        {
            String next = st.nextToken();
            lastFile = createStandardFile(customFile, new File(customFile.getAbsolutePath(), next));
            customFile = lastFile;
        }

        return lastFile;
    }

    public CustomFile createFilesHolder(LocalizedNameCallable callable,
            CustomFile[] innerFiles)
    {
        return createFilesHolder(null, null, callable, innerFiles);
    }
    
    public CustomFile createFilesHolder(CustomFile parent, File key, LocalizedNameCallable callable,
            CustomFile[] innerFiles)
    {
        return new FilesHolderImpl(this, parent, key, callable, innerFiles);
    }

    public CustomFile[] listFiles(CustomFile source, File dir)
    {
        // A directory the handler accepts is listed through the handler's own file object.
        if (handler != null && handler.accept(dir))
        {
            CustomFile specialFile = handler.createCustomFile(source, dir);

            return specialFile.listFiles();
        }
        
        File[] files = dir.listFiles();
        // File.listFiles returns null when dir is not a directory or cannot be read, and that null
        // is passed on.
        return (files == null ? null : wrap(source, files));
    }

    public CustomFile[] wrap(CustomFile source, File[] files)
    {
        // Only the first MAX_FILES_IN_DIR entries, in listFiles order, are wrapped. With 1500
        // files and the default limit, 1000 are returned, and the message receives 1000 and 1500
        // as its arguments.
        CustomFile[] customFiles = new CustomFile[Math.min(files.length, MAX_FILES_IN_DIR)];
        for (int i = 0; i < customFiles.length; i++)
        {
            customFiles[i] = createStandardFile(source, files[i]);
        }

        if (files.length > MAX_FILES_IN_DIR)
        {
            Activator.showInfo(getApplication(), "Message.MAX_FILES_COUNT_EXCEEDED",
                    new String[] { String.valueOf(MAX_FILES_IN_DIR) ,
                    String.valueOf(files.length) });
        }
        
        return customFiles;
    }

    public CustomFile[] createPath(String shareName, String relativePath)
    {
        return null;
    }

    /**
     * Recurses up the parent chain and returns -1 when no ancestor is a MountFile. getMountName
     * and getMountPath follow the same walk and return null in that case.
     */
    public int getMountType(CustomFile file)
    {
        if (file == null)
        {
            return -1;
        }
        
        if (file instanceof MountFile)
        {
            return ((MountFile) file).getMountType();
        }
        else
        {
            return getMountType(file.getParentFile());
        }
    }
    
    public String getMountName(CustomFile file)
    {
        if (file == null)
        {
            return null;
        }
        
        if (file instanceof MountFile)
        {
            return ((MountFile) file).getMountName();
        }
        else
        {
            return getMountName(file.getParentFile());
        }
    }
    
    public String getMountPath(CustomFile file)
    {
        if (file == null)
        {
            return null;
        }
        
        if (file instanceof MountFile)
        {
            return ((MountFile) file).getMountPath();
        }
        else
        {
            return getMountPath(file.getParentFile());
        }
    }

    /**
     * Applies to files created or listed after this call; objects already created keep their type.
     */
    public void setSpecialFilesHandler(SpecialFilesHandler handler)
    {
        this.handler = handler;
    }
}
