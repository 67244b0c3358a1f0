/*
 * Immutable description of one mount, whose equality rests on configuration node, type, share
 * path, user name and password.
 */
package com.zennotec.cp.app.filebrowser2.data;

/**
 * What a mount is made from: its configuration node, its type (0 and 3 network shares, 1 USB,
 * 2 SD card), shown name, share path and credentials.
 */
public class FSMountInfo
{
    public final String configNode;
    public final int type;
    public final String shareName;
    public final String sharePath;
    public final String userName;
    public final String password;

    public FSMountInfo(String configNode, int type, String shareName, String sharePath,
            String userName, String password)
    {
        this.configNode = configNode;
        this.type = type;
        this.shareName = shareName;
        this.sharePath = sharePath;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields equals compares, leaving out password, so equal objects
        // always get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((configNode == null) ? 0 : configNode.hashCode());
        result = prime * result + type;
        result = prime * result + ((sharePath == null) ? 0 : sharePath.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof FSMountInfo))
            return false;
        FSMountInfo other = (FSMountInfo) obj;
        // shareName takes part in neither method, so two infos differing only in their shown name
        // are equal.
        return type == other.type && equal(configNode, other.configNode)
                && equal(sharePath, other.sharePath) && equal(userName, other.userName)
                && equal(password, other.password);
    }

    /**
     * Null-tolerant string comparison: two nulls are equal, a null and a non-null are not.
     */
    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
