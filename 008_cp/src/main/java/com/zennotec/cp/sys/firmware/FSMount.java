/*
 * Declares what a mounted file system target offers: its kind (the TYPE_ constants give codes 0 to
 * 4), whether it is mounted, its target and local paths, its free space, streams for reading and
 * writing files, and unmounting.
 */
package com.zennotec.cp.sys.firmware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FSMount {

    public static final int TYPE_UNKNOWN = 0;

    public static final int TYPE_USB = 1;

    public static final int TYPE_SD = 2;

    public static final int TYPE_NET = 3;

    public static final int TYPE_LOCAL = 4;

    void unmount() throws IOException;

    String getUsingApplication();

    int getTargetType();

    boolean isMounted();

    String getTargetPath() throws IOException;
    
    File getLocalPath() throws IOException;

    public long getFreeSpace() throws IOException;

    InputStream openInput(String consistent_source) throws IOException;

    OutputStream openOutput(String consistent_source) throws IOException;

    OutputStream openOutput(String path, boolean overwrite) throws IOException;
}
