/*
 * Turns numbered data-point requests into actions on an MPlayerService. handleRequest only queues
 * the id and value on a DPTaskRunner built with this object as its callback. handleRequestSync
 * first makes sure the file browser is initialized. It then wraps resume, pause, stop or skip in a
 * Runnable for the service's executeLongJob, or builds a play query table and passes it to
 * showMPlayerGUI. That method opens the GUI through its handler, or, if a GUI is already open,
 * calls handleDPRequest directly, which stops playback, sets the browser path and plays the chosen
 * file.
 */
package com.zennotec.cp.impl.app.mplayer2;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.sys.utils.DPTaskRunner;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

public class DataPointsHandler implements DPTaskRunner.DPTaskCallback {
  /**
   * Ids 0 to 4 are transport commands, while favourites, radio and TV each take a block of ten
   * consecutive ids (5-14, 15-24, 25-34); the switch subtracts each block's start to get a
   * zero-based slot.
   */
  private static final int DP_PLAY = 0;
  private static final int DP_PAUSE = 1;
  private static final int DP_STOP = 2;
  private static final int DP_SKIP_FORWARD = 3;
  private static final int DP_SKIP_BACKWARD = 4;
  private static final int DP_PLAY_FAVOURITES_1 = 5;
  private static final int DP_PLAY_FAVOURITES_2 = 6;
  private static final int DP_PLAY_FAVOURITES_3 = 7;
  private static final int DP_PLAY_FAVOURITES_4 = 8;
  private static final int DP_PLAY_FAVOURITES_5 = 9;
  private static final int DP_PLAY_FAVOURITES_6 = 10;
  private static final int DP_PLAY_FAVOURITES_7 = 11;
  private static final int DP_PLAY_FAVOURITES_8 = 12;
  private static final int DP_PLAY_FAVOURITES_9 = 13;
  private static final int DP_PLAY_FAVOURITES_10 = 14;
  private static final int DP_PLAY_RADIO_1 = 15;
  private static final int DP_PLAY_RADIO_2 = 16;
  private static final int DP_PLAY_RADIO_3 = 17;
  private static final int DP_PLAY_RADIO_4 = 18;
  private static final int DP_PLAY_RADIO_5 = 19;
  private static final int DP_PLAY_RADIO_6 = 20;
  private static final int DP_PLAY_RADIO_7 = 21;
  private static final int DP_PLAY_RADIO_8 = 22;
  private static final int DP_PLAY_RADIO_9 = 23;
  private static final int DP_PLAY_RADIO_10 = 24;
  private static final int DP_PLAY_TV_1 = 25;
  private static final int DP_PLAY_TV_2 = 26;
  private static final int DP_PLAY_TV_3 = 27;
  private static final int DP_PLAY_TV_4 = 28;
  private static final int DP_PLAY_TV_5 = 29;
  private static final int DP_PLAY_TV_6 = 30;
  private static final int DP_PLAY_TV_7 = 31;
  private static final int DP_PLAY_TV_8 = 32;
  private static final int DP_PLAY_TV_9 = 33;
  private static final int DP_PLAY_TV_10 = 34;

  /**
   * The service every action runs against; the anonymous Runnables below read this field when they
   * run, not when they are created.
   */
  private MPlayerService operator;
  private DPTaskRunner taskRunner;

  public DataPointsHandler(MPlayerService operator) {
    this.operator = operator;
    this.taskRunner = new DPTaskRunner(this, "MPlayerService");
  }

  /**
   * Returns at once; the request is handled later through the task runner.
   */
  public void handleRequest(int id, Object value) {
    taskRunner.addDPTask(id, value);
  }

  /**
   * The value argument is never read here, and ids outside 0 to 34 reach the default case and do
   * nothing beyond initializing the file browser.
   */
  public void handleRequestSync(int id, Object value) {
    Runnable run = null;
    String name = null;

    // make sure the file browser is initialized
    operator.initFileBrowser();

    switch (id) {
      case DP_PLAY:
        // check if we already play a file
        if (operator.isPlaying()) {
          return;
        }

        // A play request while already playing was dropped above; when paused, the resume runs as
        // a long job, otherwise the GUI is asked to play the current item.
        if (operator.isPaused()) {
          // continue current playing
          run = new Runnable() {
            public void run() {
              operator.resume();
            }
          };
          // The name is the label handed to executeLongJob together with the Runnable.
          name = "dp request (resume)";
        } else {
          // trying to open mplayer gui
          boolean success = showMPlayerGUI(operator.createPlayCurrentQuery());
          if (Logger.isDebugOn())
            Logger.debug("trying to open mplayer gui: " + (success ? "success" : "failed"));
        }
        break;
      case DP_PAUSE:
        run = new Runnable() {
          public void run() {
            operator.pause();
          }
        };
        name = "dp request (pause)";
        break;
      case DP_STOP:
        run = new Runnable() {
          public void run() {
            operator.stop(false);
          }
        };
        name = "dp request (stop)";
        break;
      case DP_SKIP_FORWARD:
        run = new Runnable() {
          public void run() {
            operator.ffd();
          }
        };
        name = "dp request (skip forward)";
        break;
      case DP_SKIP_BACKWARD:
        run = new Runnable() {
          public void run() {
            operator.rewind();
          }
        };
        name = "dp request (skip backward)";
        break;
      case DP_PLAY_FAVOURITES_1:
      case DP_PLAY_FAVOURITES_2:
      case DP_PLAY_FAVOURITES_3:
      case DP_PLAY_FAVOURITES_4:
      case DP_PLAY_FAVOURITES_5:
      case DP_PLAY_FAVOURITES_6:
      case DP_PLAY_FAVOURITES_7:
      case DP_PLAY_FAVOURITES_8:
      case DP_PLAY_FAVOURITES_9:
      case DP_PLAY_FAVOURITES_10:
        // Example: DP_PLAY_FAVOURITES_3 is 7, so 7 - 5 gives slot 2; the ten favourites map to
        // slots 0 to 9.
        boolean success = showMPlayerGUI(operator.createPlayFavouriteQuery(id - 5));
        if (Logger.isDebugOn())
          Logger.debug("trying to open mplayer gui: " + (success ? "success" : "failed"));
        break;
      case DP_PLAY_RADIO_1:
      case DP_PLAY_RADIO_2:
      case DP_PLAY_RADIO_3:
      case DP_PLAY_RADIO_4:
      case DP_PLAY_RADIO_5:
      case DP_PLAY_RADIO_6:
      case DP_PLAY_RADIO_7:
      case DP_PLAY_RADIO_8:
      case DP_PLAY_RADIO_9:
      case DP_PLAY_RADIO_10:
        // Reuses the success variable declared in the favourites case, since all cases share the
        // switch's scope.
        success = showMPlayerGUI(operator.createPlayRadioQuery(id - 15));
        if (Logger.isDebugOn())
          Logger.debug("trying to open mplayer gui: " + (success ? "success" : "failed"));
        break;
      case DP_PLAY_TV_1:
      case DP_PLAY_TV_2:
      case DP_PLAY_TV_3:
      case DP_PLAY_TV_4:
      case DP_PLAY_TV_5:
      case DP_PLAY_TV_6:
      case DP_PLAY_TV_7:
      case DP_PLAY_TV_8:
      case DP_PLAY_TV_9:
      case DP_PLAY_TV_10:
        // Example: DP_PLAY_TV_10 is 34, so 34 - 25 gives slot 9.
        success = showMPlayerGUI(operator.createPlayTVQuery(id - 25));
        if (Logger.isDebugOn())
          Logger.debug("trying to open mplayer gui: " + (success ? "success" : "failed"));
        break;
      default:
        break;
    }

    // Only the resume, pause, stop and skip paths set run; the play paths have already acted
    // through showMPlayerGUI and leave it null.
    if (run != null) {
      operator.executeLongJob(run, name);
    }
  }

  /**
   * With no GUI open, returns whatever the handler's showApplication reports; with a GUI open, it
   * always returns true after handing the table to handleDPRequest in non-sync mode.
   */
  private boolean showMPlayerGUI(Hashtable props) {
    if (operator.mplayerGUI == null) {
      // ask the handler to open the mplayer gui
      return operator.mplayerGUIHandler.showApplication(props);
    } else {
      // the mplayer gui is opened
      // so simply change the path and let the service play immedietly
      // because if the mplayer gui is already opened - it may not
      // update the view when launching the gui (showApplication) -
      // if its opened the launching would be ignored due to already
      // available.
      DataPointsHandler.handleDPRequest(operator, props, false);
      return true;
    }
  }

  /**
   * Reads "PATH" as CustomFile[], "SELECTED" as CustomFile and "NAME" as String from props. Null
   * props or a null PATH means nothing plays. Sync mode runs on the calling thread and logs any
   * Throwable; otherwise the work goes through the GUI's jobWaitDialog.
   */
  public static void handleDPRequest(final MPlayerService operator, final Dictionary props, boolean sync) {
      Runnable runnable = new Runnable() {
          public void run() {
            if (props == null) {
              return;
            }
            CustomFile[] path = (CustomFile[])props.get("PATH");
            CustomFile selected = (CustomFile)props.get("SELECTED");
            if (path == null) {
              return;
            }
            if (Logger.isDebugOn())
              Logger.debug("set path: " + Arrays.asList(path));

            // stop the player without event triggering
            operator.stop(true);

            // The player is stopped, without event triggering, before the browser path is
            // replaced.
            operator.fileBrowser.setPath(path);
            // Selection falls back in order: an explicit SELECTED entry, then the browser's
            // current selection, then selectNext using the browser mode and loop flag derived from
            // the play mode. If all three give null, nothing is played.
            if (selected == null) {
              selected = operator.fileBrowser.getSelected();
              if (selected == null) {
                int playMode = operator.getPlayMode();
                selected = operator.fileBrowser.selectNext(MediaUtils.getBrowserMode(playMode), MediaUtils.isLoopAllowed(playMode));
              }
            }
            if (Logger.isDebugOn())
              Logger.debug("file to select: " + selected);
            if (selected != null) {
              // play the selected
              operator.fileBrowser.setSelected(selected);
              operator.play(selected);
            }
          }
        };

        if(sync) {
          try {
            runnable.run();
          } catch (Throwable t) {
            Logger.error("problem while handling sync dp mplayer switch", t);
          }
        } else {
          try {
            // With null props the label falls back to "dp request", and the runnable then returns
            // at once; with props lacking "NAME" the label is null.
            String name = (props != null) ? (String)props.get("NAME") : "dp request";
            operator.mplayerGUI.jobWaitDialog(runnable, name, name);
          } catch (RuntimeException e) {
            Logger.debug("there is a running job, so ignore dp request");
          }
        }
    }
}
