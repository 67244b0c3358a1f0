/*
 * Declares the callback that receives the absolute path of a created image.
 */
package com.zennotec.cp.app.mplayer2.data;

public interface ImageObserver
{
  void imageCreated(String fullAbsolutePath);
}
