/*
 * Top level node of the browser, holding two arrays of mount entries set from outside and listing
 * them joined as its children. It has no path or parent, always reports itself as an existing
 * directory, and takes its display name from the localizer.
 */
package com.zennotec.cp.impl.app.filebrowser2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FilesHolder;
import com.zennotec.cp.impl.app.filebrowser2.Activator;

public class RootDirectory extends CustomFileImpl implements FilesHolder
{
    private static final String LABEL_ROOT_DIR = "Label.Root.Dir";

    /**
     * Both arrays may stay null, and listFiles treats null as empty.
     */
    private CustomFile[] configMounts;
    private CustomFile[] additionalMounts;

    public void setConfigMounts(CustomFile[] configMounts)
    {
        this.configMounts = configMounts;
    }

    public void setAdditionalMounts(CustomFile[] additionalMounts)
    {
        this.additionalMounts = additionalMounts;
    }

    /**
     * The label is looked up through the localizer on each call, so the name follows the current
     * localization.
     */
    public String getName()
    {
        return Activator.getLocalizer().getLocalizedProperty(LABEL_ROOT_DIR);
    }

    /**
     * Config mounts come first, then additional mounts; a new array is built on each call.
     */
    public CustomFile[] listFiles()
    {
        return RootDirectory.append(configMounts, additionalMounts);
    }

    public boolean exists()
    {
        return true;
    }

    public boolean isDirectory()
    {
        return true;
    }

    /**
     * Null because the root stands for no real location on disk.
     */
    public String getAbsolutePath()
    {
        return null;
    }

    public CustomFile getParentFile()
    {
        return null;
    }
    
    public void setParentFile(CustomFile parent)
    {
        // no op
    }

    public String toString()
    {
        return "Root Directory";
    }

    /**
     * Null inputs become empty arrays, so the result is never null; for example, 2 config mounts
     * and 3 additional ones give a 5 element array with the additional mounts at indexes 2 to 4.
     */
    private static CustomFile[] append(CustomFile[] initial, CustomFile[] additional)
    {
        if (initial == null)
            initial = new CustomFile[0];

        if (additional == null)
            additional = new CustomFile[0];

        CustomFile[] result = new CustomFile[initial.length + additional.length];
        System.arraycopy(initial, 0, result, 0, initial.length);
        System.arraycopy(additional, 0, result, initial.length, additional.length);

        return result;
    }
}
