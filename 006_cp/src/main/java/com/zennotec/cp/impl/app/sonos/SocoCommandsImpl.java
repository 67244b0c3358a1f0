/*
 * Exposes a console command group that controls sonos rooms through a SonosManagerImpl handed in
 * at construction. executeCommand compares the typed name case-insensitively against each
 * command's name and alias, then calls one private handler. Most handlers follow the same steps:
 * check that an IP argument exists, ask the manager for the room with that IP, call one RoomImpl
 * operation, and print a short confirmation or value. The activate command gives the manager one
 * RoomConfiguration per argument, and getCommandsInfo describes the same names and parameters for
 * help output.
 */
package com.zennotec.cp.impl.app.sonos;

import com.zennotec.cp.app.sonos.RoomConfiguration;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Stateless apart from the manager reference, so every command goes straight to the manager or to
 * a RoomImpl it returns.
 */
public class SocoCommandsImpl implements PluggableCommands {
  /**
   * Returned by getGroupName and getGroupHelpMessage, which identify and describe this command
   * group to the PluggableCommands host.
   */
  private static final String GROUP_NAME = "sonos";
  private static final String GROUP_MSG = "Commands for the sonos controller service.";

  /**
   * Each command array holds the full name at index 0 and, for some commands, a short alias at
   * index 1. getCommandsInfo and executeCommand both read these arrays, so changing a string
   * changes the help text and the dispatch together.
   */
  private static final String ACTIVATE_SERVICE[] = {"activate"};
  private static final String DEACTIVATE_SERVICE[] = {"deactivate"};
  private static final String IS_RUNNING[] = {"running"};
  private static final String IS_ONLINE[] = {"online"};

  /**
   * Both entries are matched in executeCommand, so "listRooms" and "ls" run the same handler.
   */
  private static final String LIST_ROOMS[] = {"listRooms", "ls"};

  private static final String PLAY[] = {"play"};
  private static final String PAUSE[] = {"pause"};
  private static final String STOP[] = {"stop"};
  private static final String NEXT[] = {"next"};
  private static final String PREVIOUS[] = {"previous"};

  private static final String VOLUME[] = {"volume"};
  private static final String MUTE[] = {"mute"};
  private static final String ALBUM[] = {"album"};
  private static final String ARTIST[] = {"artist"};
  private static final String TITLE[] = {"title"};
  private static final String DURATION[] = {"duration"};
  private static final String POSITION[] = {"position"};
  private static final String REPEAT[] = {"repeat"};
  private static final String SHUFFLE[] = {"shuffle"};

  private static final String SELECT_FAVORITE_RADIO_STATION[] = {"selectFavoriteRadioStation", "sfrs"};
  private static final String PLAY_FAVORITE_RADIO_STATION[] = {"playFavoriteRadioStation", "pfrs"};

  private static final String SELECT_SONOS_FAVORITES[] = {"selectSonosFavorites", "ssf"};
  private static final String PLAY_SONOS_FAVORITES[] = {"playSonosFavorites", "psf"};

  private static final String SELECT_SONOS_PLAYLISTS[] = {"selectSonosPlaylists", "ssp"};
  private static final String PLAY_SONOS_PLAYLISTS[] = {"playSonosPlaylists", "psp"};

  private static final String PLAY_RINGTONE[] = {"playRingtone", "ring"};
  /**
   * Set once by the constructor and used by every handler; nothing in this class replaces it
   * afterwards.
   */
  private SonosManagerImpl sonosManager = null;

  public SocoCommandsImpl(SonosManagerImpl sonosManager) {
    this.sonosManager = sonosManager;
  }

  /**
   * Matching ignores case, so "LS" or "PLAY" work. A name that matches nothing falls through every
   * branch and prints nothing. params is passed on unchanged, and the room handlers read params[0]
   * as the room IP.
   */
  public void executeCommand(String cmd, String[] params, PrintStream out) {
    if (cmd.equalsIgnoreCase(ACTIVATE_SERVICE[0])) {
      handleStartService(params, out);
    } else if (cmd.equalsIgnoreCase(DEACTIVATE_SERVICE[0])) {
      handleStopService(out);
    } else if (cmd.equalsIgnoreCase(IS_RUNNING[0])) {
      handleIsRunning(out);
    } else if (cmd.equalsIgnoreCase(IS_ONLINE[0])) {
      handleIsOnline(params, out);
    } else if (cmd.equalsIgnoreCase(LIST_ROOMS[0]) || cmd.equalsIgnoreCase(LIST_ROOMS[1])) {
      handleListRooms(out);
    } else if (cmd.equalsIgnoreCase(PLAY[0])) {
      handlePlay(params, out);
    } else if (cmd.equalsIgnoreCase(PAUSE[0])) {
      handlePause(params, out);
    } else if (cmd.equalsIgnoreCase(STOP[0])) {
      handleStop(params, out);
    } else if (cmd.equalsIgnoreCase(VOLUME[0])) {
      handleVolume(params, out);
    } else if (cmd.equalsIgnoreCase(MUTE[0])) {
      handleMute(params, out);
    } else if (cmd.equalsIgnoreCase(ALBUM[0])) {
      handleAlbum(params, out);
    } else if (cmd.equalsIgnoreCase(ARTIST[0])) {
      handleArtist(params, out);
    } else if (cmd.equalsIgnoreCase(TITLE[0])) {
      handleTitle(params, out);
    } else if (cmd.equalsIgnoreCase(DURATION[0])) {
      handleDuration(params, out);
    } else if (cmd.equalsIgnoreCase(POSITION[0])) {
      handlePosition(params, out);
    } else if (cmd.equalsIgnoreCase(NEXT[0])) {
      handleNext(params, out);
    } else if (cmd.equalsIgnoreCase(PREVIOUS[0])) {
      handlePrevious(params, out);
    } else if (cmd.equalsIgnoreCase(REPEAT[0])) {
      handleRepeat(params, out);
    } else if (cmd.equalsIgnoreCase(SHUFFLE[0])) {
      handleShuffle(params, out);
    } else if (cmd.equalsIgnoreCase(SELECT_FAVORITE_RADIO_STATION[0])
                   || cmd.equalsIgnoreCase(SELECT_FAVORITE_RADIO_STATION[1])) {
      handleSelectFavoriteRadioStation(params, out);
    } else if (cmd.equalsIgnoreCase(PLAY_FAVORITE_RADIO_STATION[0])
                   || cmd.equalsIgnoreCase(PLAY_FAVORITE_RADIO_STATION[1])) {
      handlePlayFavoriteRadioStation(params, out);
    } else if (cmd.equalsIgnoreCase(SELECT_SONOS_FAVORITES[0])
                   || cmd.equalsIgnoreCase(SELECT_SONOS_FAVORITES[1])) {
      handleSelectSonosFavorites(params, out);
    } else if (cmd.equalsIgnoreCase(PLAY_SONOS_FAVORITES[0])
                   || cmd.equalsIgnoreCase(PLAY_SONOS_FAVORITES[1])) {
      handlePlaySonosFavorites(params, out);
    } else if (cmd.equalsIgnoreCase(SELECT_SONOS_PLAYLISTS[0])
                   || cmd.equalsIgnoreCase(SELECT_SONOS_PLAYLISTS[1])) {
      handleSelectSonosPlaylists(params, out);
    } else if (cmd.equalsIgnoreCase(PLAY_SONOS_PLAYLISTS[0])
                   || cmd.equalsIgnoreCase(PLAY_SONOS_PLAYLISTS[1])) {
      handlePlaySonosPlaylists(params, out);
    } else if (cmd.equalsIgnoreCase(PLAY_RINGTONE[0]) || cmd.equalsIgnoreCase(PLAY_RINGTONE[1])) {
      handlePlayRingtone(params, out);
    } 
  }

  public CommandInfo[] getCommandsInfo() {
    // The array length must equal the number of entries filled below. Indices run from 0 to 25,
    // and a slot left unfilled would stay null. The order here differs from the dispatch order;
    // for example, "online" is at index 23.
    CommandInfo[] info = new CommandInfo[26];
    info[0] = new CommandInfo(ACTIVATE_SERVICE, "Activates the upnp service.", null);
    info[1] = new CommandInfo(DEACTIVATE_SERVICE, "Deactivates the upnp service.", null);
    info[2] = new CommandInfo(IS_RUNNING, "Checks if the upnp service is running.", null);
    info[3] = new CommandInfo(LIST_ROOMS, "Lists IPs of all rooms.", null);
    // Parameter arrays alternate a parameter name and its description, so {"ip", "ip of room
    // master"} describes one parameter.
    info[4] = new CommandInfo(PLAY, "Start playing.", new String[] {"ip", "ip of room master"});
    info[5] = new CommandInfo(PAUSE, "Pause.", new String[] {"ip", "ip of room master"});
    info[6] = new CommandInfo(STOP, "Stop playing.", new String[] {"ip", "ip of room master"});
    info[7] = new CommandInfo(PREVIOUS, "Previous track.", new String[] {"ip", "ip of room master"});
    info[8] = new CommandInfo(NEXT, "Next track.", new String[] {"ip", "ip of room master"});
    // A name starting with "[opt]" marks an argument that the handler treats as optional: when it
    // is present the value is set, and when it is absent the current value is printed.
    info[9] = new CommandInfo(VOLUME, "Set or get volume.", new String[] {"ip", "ip of room master", "[opt]volume",
        "volume to set"});
    info[10] = new CommandInfo(MUTE, "Set or get mute.", new String[] {"ip", "ip of room master", "[opt]mute",
        "mute status to set"});
    info[11] = new CommandInfo(ALBUM, "Get album.", new String[] {"ip", "ip of room master"});
    info[12] = new CommandInfo(ARTIST, "Get artist.", new String[] {"ip", "ip of room master"});
    info[13] = new CommandInfo(TITLE, "Get title.", new String[] {"ip", "ip of room master"});
    info[14] = new CommandInfo(DURATION, "Get duration.", new String[] {"ip", "ip of room master"});
    info[15] = new CommandInfo(POSITION, "Get position.", new String[] {"ip", "ip of room master"});
    info[16] = new CommandInfo(SELECT_FAVORITE_RADIO_STATION, "Select favorite radio station.", new String[] {"ip",
        "ip of room master", "index", "index of favorite radio station"});
    info[17] = new CommandInfo(PLAY_FAVORITE_RADIO_STATION, "Play favorite radio station.", new String[] {"ip",
        "ip of room master", "index", "index of favorite radio station"});
    info[18] = new CommandInfo(SELECT_SONOS_FAVORITES, "Select sonos favorite.", new String[] {"ip",
        "ip of room master", "index", "index of sonos favorite"});
    info[19] = new CommandInfo(PLAY_SONOS_FAVORITES, "Play sonos favorite.", new String[] {"ip", "ip of room master",
        "index", "index of sonos favorite"});
    info[20] = new CommandInfo(SELECT_SONOS_PLAYLISTS, "Select sonos playlist.", new String[] {"ip",
        "ip of room master", "index", "index of sonos playlist"});
    info[21] = new CommandInfo(PLAY_SONOS_PLAYLISTS, "Play sonos playlist.", new String[] {"ip", "ip of room master",
        "index", "index of sonos playlist"});
    info[22] = new CommandInfo(PLAY_RINGTONE, "Play ringtone.", new String[] {"ip", "ip of room master", "url",
        "url of ringtone"});
    info[23] = new CommandInfo(IS_ONLINE, "Check room status.", new String[] {"ip", "ip of room master"});
    info[24] = new CommandInfo(REPEAT, "Check or set room repeat.", new String[] {"ip", "ip of room master","[opt] repeat (0-no repeat, 1-repeat one, 2-repeat all)",
        "set the repeat value"});
    info[25] = new CommandInfo(SHUFFLE, "Check or set room shuffle.", new String[] {"ip", "ip of room master","[opt] shuffle (true/false)",
        "set the shuffle value"});
    
    return info;
  }

  public String getGroupHelpMessage() {
    return GROUP_MSG;
  }

  public String getGroupName() {
    return GROUP_NAME;
  }

  /**
   * Treats every argument as a room IP and gives it a generated name from its position. For
   * example, "activate A B" builds room0 for A and room1 for B. With no arguments an empty array
   * is passed to activate.
   */
  private void handleStartService(String[] params, PrintStream out) {
    RoomConfiguration[] rooms = new RoomConfiguration[params.length];
    for (int i=0; i<params.length; i++) {
      rooms[i] = new RoomConfiguration("room" + i, params[i]);
    }
    
    try {
      sonosManager.activate(rooms);
      out.println("Service started.");
      out.flush();
    } catch (Exception e) {
      // Errors from activation are printed to the console stream, so the user sees why the start
      // failed.
      e.printStackTrace(out);
    }
  }

  private void handleStopService(PrintStream out) {
    try {
      sonosManager.deactivate();
      out.println("Service stopped.");
      out.flush();
    } catch (Exception e) {
      e.printStackTrace(out);
    }
  }

  private void handleIsRunning(PrintStream out) {
    // Only reads the manager's state, so it needs no parameters and needs no try block.
    boolean res = sonosManager.isActive();
    out.println("Service running: " + res);
    out.flush();
  }
  
  private void handleIsOnline(String[] params, PrintStream out) {
    try {
      // Runs before params[0] is read, so an empty argument list is reported as a missing IP
      // instead of an index error.
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("isOnline: " + room.isOnline());
    } catch (Exception e) {
      // The no-argument printStackTrace writes to the standard error stream, not to out. The room
      // handlers below report failures the same way.
      e.printStackTrace();
    }
  }

  /**
   * Looks rooms up by position through getRoom(int), while the other commands look them up by IP
   * through getRoom(String). Output numbering starts at 1, so with two rooms it prints "Room 1"
   * and "Room 2", and each line shows the room's string form.
   */
  private void handleListRooms(PrintStream out) {
    try {
      int count = sonosManager.getRoomCount();
      for (int i=0; i<count; i++) {
        out.println("Room " + (i+1) + ": " + sonosManager.getRoom(i));
      }

      out.flush();
    } catch (Exception e) {
      e.printStackTrace(out);
    }
  }
  
  /**
   * Same steps as pause, stop, next and previous: check the IP, look up the room, call one
   * operation, then echo the command name. The echo is printed only if the room call returns
   * without throwing.
   */
  private void handlePlay(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.play();
      out.println("play");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handlePause(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.pause();
      out.println("pause");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleStop(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.stop();
      out.println("stop");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleNext(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.next();
      out.println("next");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handlePrevious(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.previous();
      out.println("previous");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleRepeat(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      // A second argument switches from reading to setting. The help text lists 0 as no repeat, 1
      // as repeat one and 2 as repeat all, so "repeat X 2" calls setRepeat(2). A value that is not
      // a number throws NumberFormatException, which the catch below handles.
      if (params.length>1) {
        int repeat = Integer.parseInt(params[1]);
        room.setRepeat(repeat);
        out.println("repeat");
      } else {
        out.println("Repeat: " + room.getRepeat());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleShuffle(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      if (params.length>1) {
        // parseBoolean returns true only for "true" in any letter case. Any other text, such as
        // "yes" or "1", gives false, so "shuffle X yes" turns shuffle off.
        boolean shuffle = Boolean.parseBoolean(params[1]);
        room.setShuffle(shuffle);
        out.println("shuffle");
      } else {
        out.println("Shuffle: " + room.getShuffle());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the volume with one argument and sets it with two. The value is parsed as an int, and
   * its range is not checked here, so limits depend on setVolume.
   */
  private void handleVolume(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      if (params.length>1) {
        int volume = Integer.parseInt(params[1]);
        room.setVolume(volume);
        out.println("volume");
      } else {
        out.println("Volume: " + room.getVolume());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleMute(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      if (params.length>1) {
        // Boolean.valueOf works like parseBoolean here: "TRUE" mutes the room, and any other word
        // unmutes it.
        boolean mute = Boolean.valueOf(params[1]).booleanValue();
        room.setMute(mute);
        out.println("mute");
      } else {
        out.println("Mute: " + room.getMute());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The read-only track queries (album, artist, title, duration, position) ignore any arguments
   * after the IP and print the getter result after a label.
   */
  private void handleAlbum(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("Album: " + room.getAlbum());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleArtist(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("Artist: " + room.getArtist());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleTitle(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("Title: " + room.getTitle());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleDuration(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("Duration: " + room.getDuration());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handlePosition(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      RoomImpl room = sonosManager.getRoom(params[0]);
      out.println("Position: " + room.getPosition());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handleSelectFavoriteRadioStation(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      // The index is required. Without it a message is printed and the method returns before the
      // room lookup.
      if (params.length<2) {
        out.println("missing favorite radio station index");
        return;
      }
      
      // Byte.parseByte accepts only -128 to 127. For example, "200" or "abc" throws
      // NumberFormatException, which the catch below handles. Because parsing comes before
      // getRoom, a bad index stops the command before any room is looked up.
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.selectFavoriteRadioStation(index);
      out.println("selectFavoriteRadioStation");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same validation as the select variant. The only difference is that it calls
   * playFavoriteRadioStation on the room.
   */
  private void handlePlayFavoriteRadioStation(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing favorite radio station index");
        return;
      }
      
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.playFavoriteRadioStation(index);
      out.println("playFavoriteRadioStation");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same two-argument pattern as the radio station commands: an IP and a byte index, with
   * a missing index reported to out.
   */
  private void handleSelectSonosFavorites(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing favorite index");
        return;
      }
      
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.selectSonosFavorites(index);
      out.println("selectSonosFavorites");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Same as selectSonosFavorites, except that it calls playSonosFavorites on the room.
   */
  private void handlePlaySonosFavorites(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing favorite index");
        return;
      }
      
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.playSonosFavorites(index);
      out.println("playSonosFavorites");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes a playlist index in the same byte range and passes it to selectSonosPlaylists.
   */
  private void handleSelectSonosPlaylists(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing playlist index");
        return;
      }
      
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.selectSonosPlaylists(index);
      out.println("selectSonosPlaylists");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Same checks as selectSonosPlaylists, except that it calls playSonosPlaylists.
   */
  private void handlePlaySonosPlaylists(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing playlist index");
        return;
      }
      
      byte index = Byte.parseByte(params[1]);
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.playSonosPlaylists(index);
      out.println("playSonosPlaylists");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handlePlayRingtone(String[] params, PrintStream out) {
    try {
      checkParamsIP(params);
      
      if (params.length<2) {
        out.println("missing ringtone url");
        return;
      }
      
      // The URL is passed to playRingtone exactly as typed, without parsing or validation here.
      String url = params[1];
      
      RoomImpl room = sonosManager.getRoom(params[0]);
      room.playRingtone(url);
      out.println("handlePlayRingtone");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Checks only that at least one argument is present; it does not check the IP format. Both a
   * null array and an empty array throw with the message "IP missing", and each calling handler's
   * catch block reports it.
   */
  private void checkParamsIP(String params[]) throws Exception {
    if (params == null || params.length < 1) {
      throw new Exception("IP missing");
    }
  }
}
