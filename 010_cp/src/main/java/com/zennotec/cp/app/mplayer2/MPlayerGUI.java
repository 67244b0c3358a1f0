/*
 * Declares the callbacks a player uses to push state, playtimes, titles and video visibility to
 * its screen, plus the state and mode codes they share.
 */
package com.zennotec.cp.app.mplayer2;

public interface MPlayerGUI
{  
  /**
   * Each state and mode code is a distinct single bit.
   */
  static public final int STATE_PLAYING = 0x1;
  static public final int STATE_STOPPED = 0x2;
  static public final int STATE_PAUSED = 0x4;

  static public final int MODE_SINGLE_PLAY = 0x1; //play single song and stop
  static public final int MODE_SHUFFLE = 0x2;
  static public final int MODE_DEFAULT_PLAY = 0x4; //play song and continue with next
  static public final int MODE_REPEAT_ALL = 0x8;

  void stateChanged(int newState);
  void setCurrentPlaytime(long time);
  void setTotalPlaytime(long time);
  void setSongTitle(String text);
  void showVideo();
  void hideVideo();

  Long getNativeVideoComponentId();
  
  void fileBrowserConfigChanged();
  
  void jobWaitDialog(Runnable r, String title, String text);
}
