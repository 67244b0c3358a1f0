// Stand-in for com.zalnoren.mbs.services.media.MonolithicPlayer (maker's media service): a player plug-in that reads
// its media itself, with no parser or codec plug-ins; it is given its source after it is created.
package com.zalnoren.mbs.services.media;

import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

public interface MonolithicPlayer extends Player {

    void setSource(DataSource source) throws MediaException;

    void setSource(InputStream stream, String type) throws MediaException;
}
