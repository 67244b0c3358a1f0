/*
 * Keeps one camera video player in static state. startPlayer checks the camera status, creates and
 * realizes a player for its video URL, binds it to the shared video panel and starts it;
 * stopPlayer closes it. The isPlaying flag blocks a second start and lets a stop that arrives
 * during setup cancel it. A single static listener instance handles end and error events by
 * stopping the player and hiding the panel on the Qt thread.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.trolltech.qt.core.QCoreApplication;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CameraPlayerManager implements PlayerListener
{
	private static boolean isPlaying = false;
	private static Player player;
	
	private static PlayerListener pListener = new CameraPlayerManager();
	
	public static void startPlayer(NetworkCameraControl ncc)
	{
		if(isPlaying)
		{
			return;
		}
		// Set before setup so a repeated call returns at once.
		isPlaying = true;
		
		// camera is not in a usable state
		if(ncc.getStatus() != 0 
				&& ncc.getStatus() != 2)
		{
			// Reached for any status other than 0 and 2; isPlaying is reset so a later call can
			// try again.
			Activator.postWarning("Error.Camera.Start");
			isPlaying = false;
			return;
		}
		
		Player tryPlayer = null;
		try
		{
			String url = getVideoUrl(ncc);
			tryPlayer = Manager.createPlayer(url);
			
			System.getProperties().remove("media.mplayer.env"); // remove the custom mplayer environment property
			tryPlayer.realize();
			
			VideoControl videoControl = (VideoControl)((Controllable)tryPlayer).getControl(
					VideoControl.class.getName());
			if(videoControl != null)
			{
				// If the display mode cannot be set, the exception is swallowed and playback
				// continues.
				try
				{
					Long nativeVideoComponentId = VideoPanel.getInstance().getDefaultNativeWindowId();
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, nativeVideoComponentId);
				}
				catch(java.lang.IllegalStateException ise)
				{
				}
			}
			
			tryPlayer.prefetch();
			// Stored before the check so stopPlayer can close it: a stop during realize or
			// prefetch clears isPlaying, and the prefetched player is then closed instead of
			// started.
			player = tryPlayer;
			if(!isPlaying)
			{
				stopPlayer();
				return;
			}
			
			tryPlayer.addPlayerListener(pListener);
			tryPlayer.start();
			
			QCoreApplication.invokeLater(new QTRunnable()
			{
				public void safeRun()
				{
					// Skips showing the panel if playback stopped before this ran on the Qt
					// thread.
					if(isPlaying)
					{
						VideoPanel.getInstance().show();
					}
				}
			});
		}
		catch(Exception ex)
		{
			Activator.postWarning("Error.Camera.Start");
			Logger.error("Cannot start player for des camera: " + ncc, ex);
			// Hands over whatever was created so stopPlayer closes it; if createPlayer failed,
			// tryPlayer is null and only the flag is cleared.
			player = tryPlayer;
			stopPlayer();
		}
	}
	
	public static void stopPlayer()
	{
		isPlaying = false;
		if(player == null)
		{
			return;
		}
		
		if(player.getState() != Player.CLOSED)
		{
			player.removePlayerListener(pListener);
			try
			{
				player.close();
			}
			catch(Exception e){}
		}
		player = null;
	}

	public void playerUpdate(Player player, String event, Object arg)
	{
		// Ignores events from any player that is no longer the current one.
		if(player != CameraPlayerManager.player)
		{
			return;
		}
		
		if(event.equals(PlayerListener.STOPPED) ||
				event.equals(PlayerListener.STOPPED_AT_TIME) ||
				event.equals(PlayerListener.END_OF_MEDIA) ||
				event.equals(PlayerListener.DEVICE_UNAVAILABLE) ||
				event.equals(PlayerListener.ERROR) ||
				event.equals(PlayerListener.CLOSED))
		{
			Activator.postInfo("Error.Camera.Signal.Lost");
			stopPlayer();
			QCoreApplication.invokeLater(new QTRunnable()
			{
				public void safeRun()
				{
					VideoPanel.getInstance().hide();
				}
			});
		}
	}
	
	private static String getVideoUrl(NetworkCameraControl camControl) throws NetworkCameraException
	{
		String url = camControl.getVideoURL(true);
		if(url == null || url.length() == 0)
		{
			throw new NetworkCameraException("Camera control returned null video URL", (byte) 0);
		}
		
		return "noid://" + url;
	}
}
