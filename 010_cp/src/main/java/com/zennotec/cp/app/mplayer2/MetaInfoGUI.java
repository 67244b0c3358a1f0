/*
 * Declares setters that show a stream's genre, name, URL and song title.
 */
package com.zennotec.cp.app.mplayer2;

public interface MetaInfoGUI
{
  void setIcyGenre(String genre);
  void setIcyName(String name);
  void setStreamURL(String url);
  void setSongTitle(String title);
}
