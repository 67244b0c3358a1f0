/*
 * Browser entry for a configured filesystem mount that attaches the mount on first need and lists
 * it, or a subfolder inside it, as a directory. mount() fetches an FSMount from Activator and
 * keeps it, getMountPath, getAbsolutePath, listFiles and tryMounting all trigger it, and unmount
 * releases it so the next access fetches a fresh one. Listing hands the resolved local directory
 * to the FileHelper, which builds the child entries. Identity rests on the mount info and relative
 * path only, so entries for the same location compare equal whatever their mount state.
 */
package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FSMountInfo;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.impl.app.filebrowser2.Activator;
import com.zennotec.cp.impl.app.filebrowser2.FileHelperImpl;
import com.zennotec.cp.impl.app.filebrowser2.Logger;
import com.zennotec.cp.sys.firmware.FSMount;

import java.io.File;
import java.io.IOException;

public class FSMountFile extends CustomFileImpl implements MountFile, Cloneable
{
    private final FSMountInfo info;
    private final LocalizedNameCallable callable;
    /**
     * Null means the entry stands for the mount's root, and otherwise the path is joined below the
     * mount's local path.
     */
    private final String relativeFilepath;
    /**
     * Sent with the mount info when fetching the mount; it is taken from a FileHelperImpl,
     * otherwise the fixed value "CP-FILE" is used.
     */
    private final String applicationName;

    /**
     * Null until the first successful mount() and again after unmount(); mount() and unmount()
     * synchronize on this object around it.
     */
    private FSMount mount;

    public FSMountFile(FileHelper fileHelper, LocalizedNameCallable callable, FSMountInfo info)
    {
        this(fileHelper, callable, info, null);
    }

    public FSMountFile(FileHelper fileHelper, LocalizedNameCallable callable, FSMountInfo info, String relativeFilepath)
    {
        this.callable = callable;
        this.info = info;
        this.relativeFilepath = relativeFilepath;
        this.applicationName = fileHelper instanceof FileHelperImpl ? ((FileHelperImpl) fileHelper).getApplication() : "CP-FILE";
        
        this.setFileHelper(fileHelper);
    }

    public FSMount getMount()
    {
        return mount;
    }

    /**
     * Errors from unmounting are logged and not rethrown, and the finally block clears the
     * reference in every case, so a failed unmount still leaves the entry ready to fetch a new
     * mount.
     */
    public synchronized void unmount()
    {
        if (mount != null)
        {
            try
            {
                if (Logger.isDebugOn())
                    Logger.debug("try to unmount: " + mount);

                mount.unmount();

                if (Logger.isDebugOn())
                    Logger.debug("unmount successfull");
            }
            catch (IOException e)
            {
                Logger.error("error unmounting", e);
            }
            finally
            {
                mount = null;
            }
        }
    }

    public String getName()
    {
        return callable.getName();
    }

    public String getRelativePath()
    {
        return relativeFilepath;
    }

    /**
     * Returns null when no mount could be obtained, when resolving the local path throws, or when
     * the resolved directory does not exist; callers cannot tell these cases apart.
     */
    public CustomFile[] listFiles()
    {
        File root = null;
        try
        {
            this.mount();
            if (this.mount == null)
                return null;

            // For example, a local path of /mnt/share with relative path docs gives
            // /mnt/share/docs, using the platform separator.
            if (relativeFilepath == null)
                root = this.mount.getLocalPath();
            else
                root = new File(this.mount.getLocalPath().getAbsolutePath() + File.separatorChar + relativeFilepath);
        }
        catch (Exception e)
        {
            Logger.error("", e);
            return null;
        }

        if (!root.exists())
            return null;

        return this.getFileHelper().listFiles(this, root);
    }

    /**
     * Reports itself as an existing directory without touching the mount, so it can appear in the
     * tree before any mount is attempted.
     */
    public boolean exists()
    {
        return true;
    }

    public boolean isDirectory()
    {
        return true;
    }

    public int getMountType()
    {
        return info.type;
    }

    public String getAbsolutePath()
    {
        // Calling this attaches the mount as a side effect, and the result is null if no mount is
        // obtained or the local path lookup throws.
        this.mount();
        if (this.mount == null)
            return null;

        try
        {
            if (relativeFilepath == null)
                return this.mount.getLocalPath().getAbsolutePath();
            else
                return this.mount.getLocalPath().getAbsolutePath() + File.separatorChar + relativeFilepath;
        }
        catch (Exception e)
        {
            Logger.error("", e);
            return null;
        }
    }

    /**
     * Has no parent, making a mount entry a top level node, and the setter below ignores any
     * parent it is given.
     */
    public CustomFile getParentFile()
    {
        return null;
    }

    public void setParentFile(CustomFile parent)
    {
        // no op
    }

    /**
     * Only fetches when no mount is held, so repeated calls reuse one FSMount until unmount clears
     * it.
     */
    private synchronized void mount()
    {
        if (this.mount == null)
            this.mount = Activator.getFSMount(info, applicationName);
    }
    
    public String getMountName()
    {
        return info.configNode;
    }
    
    public final String getMountPath()
    {
        this.mount();
        if (this.mount == null)
            return null;
        
        try
        {
            return this.mount.getLocalPath().getAbsolutePath();
        }
        catch (Exception e)
        {
            Logger.error("", e);
            return null;
        }
    }
    
    /**
     * True only when a mount was obtained and it reports itself mounted; any exception from that
     * check is logged and gives false.
     */
    public boolean tryMounting()
    {
        this.mount();
        
        try
        {
            return this.mount != null && this.mount.isMounted();
        }
        catch (Exception e)
        {
            Logger.error("", e);
            return false;
        }
    }

    /**
     * Built from the same two fields equals compares, with 0 for a null field, keeping equal
     * entries in the same hash bucket.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((relativeFilepath == null) ? 0 : relativeFilepath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FSMountFile))
            return false;
        FSMountFile other = (FSMountFile) obj;
        if (info == null)
        {
            if (other.info != null)
                return false;
        }
        else if (!info.equals(other.info))
            return false;
        if (relativeFilepath == null)
        {
            if (other.relativeFilepath != null)
                return false;
        }
        else if (!relativeFilepath.equals(other.relativeFilepath))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuffer("Mount File (").append("mount: ").append(info.configNode).append(", ")
                .append("display name: ").append(callable.getName()).append(", ").append("relative path: ")
                .append(relativeFilepath).append(")").toString();
    }

    /**
     * Builds a new instance from the same helper, name source, info and relative path, so the copy
     * starts without the original's mount.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new FSMountFile(this.getFileHelper(), callable, info, this.relativeFilepath);
    }
}
