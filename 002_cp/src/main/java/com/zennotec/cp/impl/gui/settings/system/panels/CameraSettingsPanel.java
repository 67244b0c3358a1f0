/*
 * Shows a live camera preview. The constructor hands a job to jobWaitDialog on the Qt thread. That
 * job creates, realizes and prefetches a media player, sends its video to the shared VideoPanel's
 * native window, starts it, and then attaches and shows the panel on the Qt thread. The job,
 * destroy's stop task and playerUpdate share player and isPlaying; if stopPlayer has already run
 * when prefetch returns, the job closes the new player instead of starting it.
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.impl.gui.settings.Logger;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRect;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CameraSettingsPanel extends KPanel implements PlayerListener {

	/**
	 * Both rectangles are 4:3, for example 392/294 and 500/375 both equal 1.333.
	 */
	QRect  rect = KUtils.is9Inch() ? new QRect(0, 13, 392, 294) : new QRect(0, 94, 500, 375);
	VideoPanel videoPanel;
	Player player;
	/**
	 * Starts true so the job goes on to start playback unless stopPlayer runs first.
	 */
	boolean isPlaying = true;

	private BundleContext bc;

	public CameraSettingsPanel(final BundleContext bc, SystemPreferences preferences, final ApplicationContext ctx) {
		this.bc = bc;
		videoPanel = VideoPanel.getInstance();

    final InterruptableJob job = new InterruptableJob() {
      public void run() {
        Player tryPlayer = null;
        try {
          // Any exception from here on is caught below, which posts an error notice and stops
          // whatever player was created.
          tryPlayer = Manager.createPlayer("noid://tv:// -tv device=/dev/video/by-name/USB -vo xv");

          System.getProperties().remove("media.mplayer.env");
          tryPlayer.realize();

          // Get the VideoControl
          VideoControl videoControl = (VideoControl) ((Controllable) tryPlayer).getControl(VideoControl.class.getName());
          // Initialize the display mode for the VideoControl
          if (videoControl != null) {
            // If the display mode cannot be set, the error is ignored and playback still goes
            // ahead.
            try {
              Long nativeVideoComponentId = VideoPanel.getInstance().getDefaultNativeWindowId();
              videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, nativeVideoComponentId);
            } catch (IllegalStateException ise) {
              // fail silently
            }
          }

          tryPlayer.prefetch();
          // The player is published before isPlaying is checked, so a stop that comes later still
          // finds it and closes it.
          player = tryPlayer;

          if (!isPlaying) {
            stopPlayer();
            return;
          }

          // The listener is added only after the isPlaying check, so a player closed early never
          // reports events here.
          tryPlayer.addPlayerListener(CameraSettingsPanel.this);
          tryPlayer.start();

          // Re-parenting and showing the video panel are UI changes, so they run on the Qt thread.
          QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
              videoPanel.getTransparentPane().setParentItem(CameraSettingsPanel.this);

              videoPanel.setBounds(rect);
              VideoPanel.getInstance().show();
            }
          });
        } catch (Exception ex) {
          Logger.error("Cannot start player for internal camera.", ex);
          BaseSettingsPanel.postSystemNotification(bc, "Error.Camera.Start", null, true);
          // Even a partly set up player is assigned so that stopPlayer closes it; if createPlayer
          // itself failed, tryPlayer is null and only the flag is cleared.
          player = tryPlayer;
          stopPlayer();
        }
      }

      public void interrupt(){};
    };

    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        ctx.jobWaitDialog(job, 0, "Internal Camera Play", null,
                CameraSettingsPanel.this);
      }
    });
	}


	/**
	 * Clears isPlaying first so a start job still running bails out; the listener is removed
	 * before close, so closing does not trigger the signal-lost notice in playerUpdate. Errors
	 * from close are ignored, and player is cleared in every case.
	 */
	final void stopPlayer() {
		isPlaying = false;
		if (player == null) {
			return ;
		}

		if (player.getState() != Player.CLOSED) {
			player.removePlayerListener(this);
			try{
				player.close();
			} catch(Exception e){}
		}

		player = null;
	}

	/**
	 * The video panel is detached and hidden right away, while closing the player is sent through
	 * the Qt thread to a worker thread.
	 */
	public void destroy() {
		videoPanel.getTransparentPane().setParentItem(null);
		videoPanel.hide();

		super.destroy();
		final Runnable  r = new Runnable() {
			public void run() {
				stopPlayer();
			}
		};

		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				execute(r, "Internal Camera Stop");
			}
		});

	}

	/**
	 * Uses the ThreadPoolManager service if one is registered and releases the reference right
	 * after submitting; otherwise it starts a dedicated thread.
	 */
	final void execute(Runnable r, String name) {
		ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
		if (ref != null) {
			ThreadPoolManager tpm = (ThreadPoolManager) bc.getService(ref);
			tpm.execute(r, name);
			bc.ungetService(ref);
		} else {
			new Thread(r, "Internal Camera Stop").start();
		}
	}

	/**
	 * Events from any player other than the current one are ignored, for example from a player
	 * already cleared by stopPlayer.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (player != this.player) {
			return;
		}
		if (event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.STOPPED_AT_TIME)
				|| event.equals(PlayerListener.END_OF_MEDIA)
				|| event.equals(PlayerListener.DEVICE_UNAVAILABLE)
				|| event.equals(PlayerListener.ERROR)
				|| event.equals(PlayerListener.CLOSED)) {
				BaseSettingsPanel.postSystemNotification(bc, "Error.Camera.Signal.Lost", null, false);
			stopPlayer();
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					VideoPanel.getInstance().hide();
				}
			});
		}
	}

}
