package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

/** Listener, based on a timer, that stops the player. 
 **/
public final class SoundTimerListener implements ActionListener 
{
	 private Timer timer;
	
	 private boolean isStopped;
	 
	 private String file;
	
	protected SoundTimerListener(int loopDuration, String file) 
	{
		this.file = file;
		
		this.isStopped = false;
	
		// Starts a timer that fires after loopDuration; the Integer.MIN_VALUE argument is passed
		// through unchanged.
		this.timer = new Timer(0, loopDuration, false, this, Integer.MIN_VALUE);
		this.timer.start();
	}

	public void actionPerformed(final ActionEvent evt) 
	{ 
		// The thread name is changed only for the duration of the callback, so logs show
		// timer-driven stops; if actionPerformedImpl throws, the old name is not restored.
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " SoundManager->finishTimer");
		
		actionPerformedImpl(evt);
		
		th.setName(oldName);
	}
		
	private void actionPerformedImpl(final ActionEvent evt) 
	{ 
		// Shares the lock with SoundPlayerListener, so a timer stop and a player-event stop cannot
		// both clear the current sound.
		synchronized( Activator.lockSDManagers )
		{
      		// If this has been already called from stop(),
      		// return - the player is already stopped and the
      		// current reference must not be cleared.
			if ( this.isStopped )
			{ 
				return;
			}
			
			if (LoggerEx.isSoundDebugOn()) {			
				LoggerEx.debugSound("[SoundManager] Timer event - the sound must be stopped"); //$NON-NLS-1$
			}
						
			SoundManager.stopCurrentFromListeners(false, this.file);			
		}
	}
	
	/**
	 * The flag is set before the timer is stopped, so a callback already waiting on the lock
	 * returns without touching the next sound.
	 */
	public void stop()
	{
		this.isStopped = true;
		this.timer.stop();
	}
}
