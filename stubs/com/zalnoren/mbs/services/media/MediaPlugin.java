// Stand-in for com.zalnoren.mbs.services.media.MediaPlugin (maker's media service): a registered media plug-in
// (stream parser, codec, device or player). Its service properties say what it serves: mmedia.plugin.class,
// mmedia.plugin.type, mmedia.plugin.protocol; the media service creates an instance for each use.
package com.zalnoren.mbs.services.media;

public interface MediaPlugin {

    /** @return a new instance of the plug-in, or null if it cannot be created */
    Object newInstance();
}
