/*
 * Abstract base for the browser's file entries that presents each entry as a tree node, mapping
 * the node's parent, child test and children onto getParentFile, isDirectory and listFiles.
 * Subclasses supply naming, paths and listing; this base also keeps the icon descriptor and the
 * FileHelper that subclasses use for listing.
 */
package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.IconDescriptor;
import com.zennotec.cp.sys.utils.TreeNode;

public abstract class CustomFileImpl implements CustomFile
{
    private FileHelper fileHelper;
    
    public abstract String getName();

    public abstract String getAbsolutePath();
    
    public abstract CustomFile getParentFile();

    public abstract void setParentFile(CustomFile parent);

    public abstract CustomFile[] listFiles();

    public abstract boolean exists();

    public abstract boolean isDirectory();
    
    /**
     * A CustomFile parent is returned as a TreeNode, so tree code walks upward through the same
     * chain that getParentFile defines.
     */
    public TreeNode getParent()
    {
        return getParentFile();
    }
    
    /**
     * Any directory reports sub items, even one that would list as empty or fail to list.
     */
    public boolean hasSubItems()
    {
        return isDirectory();
    }
    
    /**
     * The listing is recomputed on every call, and a null from listFiles passes straight through
     * to tree code.
     */
    public TreeNode[] getSubItems()
    {
        return listFiles();
    }
    
    private IconDescriptor descriptor;

    public void setIconDescriptor(IconDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }
    
    public IconDescriptor getIconDescriptor()
    {
        return this.descriptor;
    }

    public FileHelper getFileHelper()
    {
        return fileHelper;
    }

    public void setFileHelper(FileHelper fileHelper)
    {
        this.fileHelper = fileHelper;
    }
}
