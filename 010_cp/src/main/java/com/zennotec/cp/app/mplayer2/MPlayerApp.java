/*
 * Declares the player contract that the media GUI drives. It covers wiring to the screen and GUI
 * handler, transport controls, play mode and seek settings, and metadata lookup by path. It also
 * covers the supported extension lists and access to the file browsers and to the current, playing
 * and web stream file lists.
 */
package com.zennotec.cp.app.mplayer2;

import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.mplayer2.data.ImageObserver;

import java.util.Dictionary;
import java.util.Map;

public interface MPlayerApp
{  
  public void setGUIHandler(MPlayerGUI gui);
  
  public void guiShowing();

  public void initPlayerFromDPRequest(Dictionary params);

  public void updateConfig(Map configProps);
  
  public Map getMediaMeta(String path);
  
  public byte[] getMediaMetaImage(String path);
  
  public void play(CustomFile file);
  
  public void pause();

  public void resume();

  public void stop(boolean blocking);
  
  public void rewind();
  
  public void ffd();
  
  public void interrupt();

  public boolean isPlaying();
  
  public int getPlayerState();
  
  public void enableTimeEvents(boolean b);
  
  public void setMediaTime(double time);
  
  /**
   * Returns nothing; the resized image's absolute path arrives later through the callback's
   * imageCreated.
   */
  public void getResizedAlbumImagePath(CustomFile file, int width, int height, ImageObserver callback);
  
  public String[] getSupportedAudioFileExtensions();

  public String[] getSupportedVideoFileExtensions();

  public String[] getSupportedPlaylistFileExtensions();
  
  public String[] getSupportedMediaMetaExtensions();
  
  public int getPlayMode();

  public void setPlayMode(int mode);
  
  public void setMPlayerGUIHandler(MPlayerGUIHandler handler);
  
  public FileBrowser getFileBrowser();
  
  public FileBrowser getSettingsFileBrowser();

  public CustomFile[] getCurrentPath();
  
  public CustomFile[] getPlayingPath();

  public CustomFile getSelectedFile();
  
  public CustomFile[] getWebRadios();
  
  public CustomFile[] getWebTVs();
}
