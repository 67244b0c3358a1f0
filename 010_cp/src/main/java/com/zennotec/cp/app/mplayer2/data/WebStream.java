/*
 * Extends CustomFile for web streams, adding a video flag and a config name.
 */
package com.zennotec.cp.app.mplayer2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;

public interface WebStream extends CustomFile
{
  boolean isVideo();

  String getConfigName();
}
