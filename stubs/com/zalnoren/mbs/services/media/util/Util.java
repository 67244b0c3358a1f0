// Stand-in for com.zalnoren.mbs.services.media.util.Util (maker's media service): the locator of a local media file.
package com.zalnoren.mbs.services.media.util;

public final class Util {

    private Util() {
    }

    /** @return the locator the media players take for the file's absolute path: the path itself */
    public static String getFileAsUri(String filename) {
        return filename;
    }
}
