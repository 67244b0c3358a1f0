package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.activator.Activator;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Listener, that listens to a player and notifies the <code>SoundManager</code>
  * about player's state change, according to some conditions.
  **/
public final class SoundPlayerListener implements PlayerListener 
{
	private int loop;
	
	private boolean isRemoved;
	
	private String configFile;
	
	protected SoundPlayerListener(int loopTimes, String configFile) {
		this.configFile = configFile;
		// Each requested loop yields a STARTED and an END_OF_MEDIA event, and both decrement this
		// counter, so 3 loops start it at 6.
		this.loop = 2 * loopTimes; // X loop times is media started -> media end -> media started * X.
		this.isRemoved = false;
	}
	
	public void playerUpdate(Player pl, String eventType, Object plEventData)
	{
		// Any event that can mean playback ended is handled here; a player still in STARTED state
		// is left alone.
		if((eventType == PlayerListener.BUFFERING_STOPPED) || 
			(eventType == PlayerListener.CLOSED) || 
			(eventType == PlayerListener.DEVICE_UNAVAILABLE)|| 
			(eventType == PlayerListener.END_OF_MEDIA)|| 
			(eventType == PlayerListener.ERROR)||
			(eventType == PlayerListener.STOPPED	)
			)
		{
			switch(pl.getState())
			{
				case Player.STARTED : 
					// if player is still STARTED, no need to proceed!
					return;
				
				default :
					synchronized( Activator.lockSDManagers )
					{
						// If the listener has already been removed,
						// return - the player is already stopped and the
						// current reference must not be cleared.
						if ( this.isRemoved )
						{
							return;
						}

						// Only END_OF_MEDIA can let playback continue while loops remain; every
						// other terminal event stops the sound at once.
						if (eventType == PlayerListener.END_OF_MEDIA) {
							this.loop--;							
							if (this.loop > 0) {
								if (LoggerEx.isSoundDebugOn()) {
									LoggerEx.debugSound("[SoundManager] Player event " + eventType + " -> loop = " + this.loop + ", playing continued"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								}
								return;
							}	
						}

						if (LoggerEx.isSoundDebugOn()) {			
							LoggerEx.debugSound("[SoundManager] Player event " + eventType + " -> loop = " + this.loop + ", stop playing"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
												
						// The first argument is true only when the loop budget is used up exactly,
						// which tells a natural end apart from an early stop or an error.
						SoundManager.stopCurrentFromListeners(this.loop == 0, this.configFile);
					}
			}
		} 
		else if (eventType == PlayerListener.STARTED) {
			// Counted outside the lock, and counted even after removal.
			this.loop--;
			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound("[SoundManager] Player event " + eventType + " -> loop = " + this.loop); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}
	
	/**
	 * Must be called under Activator.lockSDManagers before the current sound is replaced, so a
	 * late event cannot stop the next sound.
	 */
	public void setRemoved()
    {
        this.isRemoved = true;
    }
}
