/*
 * Central volume control for the shell: a status-bar toggle button opens a volume dialog whose
 * slider sets the playback level and whose toggle sets mute. Level, mute and output choice are
 * stored in the DB under Shell/volume and applied to the mixer's "Master" and "Master Mono"
 * channels; the level is also copied into the system settings. Events on the CP-SYS-PREFS topic
 * carry a changed master volume back in, without writing it to the settings again. setDB must run
 * first, because every DB helper goes through getDB, which throws while no DB is set.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.additional.KVolumeDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CentralVolume implements KActionListener, KStatusBarPlugin, EventHandler 
{
	private KVolumeDialog volumeDialog;
	
	private KToggleButton statusButton;
	private KDimmerControl2 volumeSlider;
	
	private DB db;
	/**
	 * DB key paths; the three values share the Shell/volume branch and are only read and written
	 * through the private helpers below.
	 */
	private String[] dbTreeVolumeMuted = {"Shell", "volume", "muted"};
	private String[] dbTreeVolumeLevel = {"Shell", "volume", "level"};
	private String[] dbTreeVolumeOutput = {"Shell", "volume", "output"};
	
	/**
	 * Cached copy of the last stored level, read by switchActiveChannel so that a level of 0 keeps
	 * both channels muted; the start value of 100 lets unmuting work before any level has been
	 * stored.
	 */
	private int lastVolumeLevel = 100;
	
	private final KShellImpl shellImpl;
	/**
	 * Kept so dispose can unregister the event handler.
	 */
	private ServiceRegistration eventHandlerReg;
	
	public CentralVolume (final KShellImpl shellImpl)
	{
		this.shellImpl = shellImpl;
		
		// volume dialog
		volumeDialog = new KVolumeDialog("Volume Dialog");
		// One slider object serves as KControlFrameGUI, KDimmerControl1 and KDimmerControl2; this
		// listener gets actions from both the slider and the status button, and releasedShort
		// tells them apart by source.
		volumeSlider = volumeDialog.getVolumeSlider();
		((KControlFrameGUI)volumeSlider).addActionListener(this);
		((KDimmerControl1)volumeSlider).enableMinButton(true);
		
		// images for toggle button
		final Image volume 	= ImageManager.getImage("01a_statusbar-CP_SB", 
														"CP_SB_44",
														"CP_SB_volume");
		final Image muting	= ImageManager.getImage("01a_statusbar-CP_SB", 
														"CP_SB_44",
														"CP_SB_muting");
		
		// icon toggle button
		statusButton = new KToggleButton();
		statusButton.setNormalImage(volume);
		statusButton.setToggledImage(muting);
		// The toggled (muting) image follows the mute state, which setMuteAll pushes in through
		// setToggled.
		statusButton.setManualMode(true);
		statusButton.addKActionListener(this);
		
		// add event handler
		final Hashtable props = new Hashtable(2);
		props.put("event.topics", new String[] { "com/zennotec/config/CP-SYS-PREFS" });
		// handleEvent reacts to every event on this topic the same way, without looking at the
		// event itself.
		eventHandlerReg = shellImpl.bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	protected void setDB(final DB db)
	{
		this.db = db;
		if (db != null) {
			// The stored output is reset to internal each time a DB is set; mute and level are
			// then reapplied, and for a non-zero level setPlaybackLevel runs setMuteAll a second
			// time.
			setOutput(false);
			
			final boolean muted = isMutedFromDB();
			setMuteAll(muted);
			
			final int level = getPlaybackLevelFromDB();
			setPlaybackLevel(level);
		}

	}
	
	private DB getDB() 
	{
		if (db == null) {
			// Every DB helper catches this throw, prints it and falls back to false or 0.
			throw new RuntimeException("DB is null!");
		}
		return db;
	}
	
	private boolean isMutedFromDB() 
	{
		try {
			if (getDB().isPresent(dbTreeVolumeMuted) == false) {
				return false;
			}
			final Boolean mute = (Boolean)getDB().getValue(dbTreeVolumeMuted);
			if (mute == null) {
				return false;
			}
			return mute.booleanValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	private int getPlaybackLevelFromDB() 
	{
		try {
			if (getDB().isPresent(dbTreeVolumeLevel) == false) {
				// A missing level reads as 0, which mutes both channels once it is applied.
				return 0;
			}
			final int level = getDB().getIntValue(dbTreeVolumeLevel);
			return level;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return 0;
	}
	
	private boolean getExternalOutputFromDB() 
	{
		try {
			if (getDB().isPresent(dbTreeVolumeOutput) == false) {
				return false;
			}
			final Boolean output = (Boolean)getDB().getValue(dbTreeVolumeOutput);
			if (output == null) {
				return false;
			}
			return output.booleanValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	private void setExternalOutputInDB(boolean external) 
	{
		try {
			getDB().setValue(dbTreeVolumeOutput, new Boolean(external), (byte) 10);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
	
	private void setMutedInDB(boolean mute) 
	{
		try {
			getDB().setValue(dbTreeVolumeMuted, new Boolean(mute), (byte) 10);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void setPlaybackLevelInDB(int level) 
	{
		try {
			// The cache is updated before the write, so a failed DB write still leaves the new
			// level in effect for channel switching.
			lastVolumeLevel = level;
			getDB().setValue(dbTreeVolumeLevel, new Integer(level), (byte) 4);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void dispose()
	{
		// After dispose, the DB helpers throw internally and return their defaults.
		db = null;
		if (volumeDialog != null) {
			volumeDialog.dispose();
			volumeDialog = null;
		}
		if (statusButton != null) {
			statusButton.dispose();
			statusButton = null;
		}
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}
	}
	
	// ---------------------------------------------------------------------
	// KActionListener interface
	// ---------------------------------------------------------------------

	/**
	 * @see KActionListener#risingEdge(KAction)
	 */
	public void risingEdge(final KAction action)
	{
		// apply slider changes while they happen
		if (action.getActionType() == 4) 
		{
			// Action type 4 applies the level while the slider moves, so each step is written to
			// the DB, the settings and the mixer.
			final int sliderValue = (int)volumeSlider.getValue();
			setPlaybackLevel(sliderValue);
		}
	}

	/**
	 * @see KActionListener#longPress(KAction)
	 */
	public void longPress(final KAction action) 
	{
		// not needed
	}
	
	/**
	 * @see KActionListener#releasedLong(KAction)
	 */
	public void releasedLong(KAction action) 
	{
		// A long release is handled exactly like a short one.
		releasedShort(action);
	}

	/**
	 * @see KActionListener#releasedShort(KAction)
	 */
	public void releasedShort(final KAction action) 
	{
		final Object component = action.getSource();
		if (component == statusButton) {
			
			// turn menu off
			KMenu.deactivateCurrent();

			// Any open menu is closed before the dialog is toggled.
			showDialog(statusButton, volumeDialog);
		
		} else if (component == volumeSlider) {
			
			volumeDialog.restartInactivityTimer();
			
			switch (action.getActionType())
			{
			case 0:
			case 1:
				break;
				
			// For action types 2 and 3, the slider's toggled state becomes the global mute state,
			// and the dialog is hidden.
			case 2:
			case 3:
				// toggle mute and close window
				setMuteAll(((KDimmerControl1)volumeSlider).isToggled());
				((KDialog)volumeDialog).setVisible(false);
				break;

			default:
				if (Logger.isDebugOn()) {
					Logger.debug("other action " + action.getActionType());
				}
				break;
			}
		} else {
			
			if (Logger.isDebugOn()) {
				Logger.debug("unknown action: " + action.getActionType() + " from " + action.getSource());
			}
		}
	}
	
	private void showDialog(final KToggleButton startComponent, final KVolumeDialog volumeDialog) 
	{
		final PComponent desktop = Env.getShared().getCurrentDesktop();

		// The button's origin is converted into desktop coordinates; the slider is then refreshed
		// from the DB, and its raise position flips when the system property bje.cp.rtl.user is
		// "true".
		final Point p = PGUIUtilities.convertPoint(startComponent, 0, 0, desktop);
		
		// set position above startComponent
		final Dimension d = volumeDialog.getSize();
		
		// current state
		final int level = getPlaybackLevelFromDB() ;
		// raise position depends on the rtl user property
		volumeSlider.setRaisePosition(!Boolean.getBoolean("bje.cp.rtl.user"));
		// set slider value
		volumeSlider.setValue(level);
		// mute activated?
		((KDimmerControl1)volumeSlider).setToggled(isMutedFromDB());
		
		// Subtracting the dialog height puts its bottom edge at the button's top edge (button at
		// y=440, dialog 200 high, dialog at y=240). The visibility toggle that follows lets a
		// second button press close the dialog.
		volumeDialog.setLocation(p.x, p.y-d.height);
		
		// toggle visibility
		((KDialog)volumeDialog).setVisible( !((PComponent)volumeDialog).isVisible() );
	}
	
	// ---------------------------------------------------------------------
	// MixerControl methods
	// ---------------------------------------------------------------------

	private AdvancedMixerControl getMixerControl() 
	{
		try {
			// Any failure yields null, and callers then skip all mixer work; the error is logged
			// only while debug is on.
			return MixerFactory.getMixerControl();
		} catch (Throwable t) {
			if (Logger.isDebugOn()) {
				Logger.error("No Audio Mixer Control", t);
			}
		}
		return null;
	}
	
	/**
	 * Mutes or unmutes all channels.
	 * @param muted
	 */
	public void setMuteAll(final boolean muted) 
	{
		// The DB and the button are updated even when no mixer is available.
		Logger.info("volume mute: " + muted);
		// DB
		setMutedInDB(muted);
		
		// update status bar button
		statusButton.setToggled(muted);
		
		final AdvancedMixerControl mixerControl = getMixerControl();
		
		if (mixerControl != null) {
			if (muted) {
				mixerControl.setMute("Master", true);
				mixerControl.setMute("Master Mono", true);
			} else {
				// Unmuting does not simply clear both mutes; it reopens only the stored output
				// channel.
				final boolean externalOutput = getExternalOutputFromDB();
				switchActiveChannel(externalOutput);
			}
		}
	}
	
	/**
	 * @return true if the external output is stored as active
	 */
	public boolean getOutput() 
	{
		return getExternalOutputFromDB();
	}
	
	public boolean isMuted()
	{
		return isMutedFromDB();
	}
	
	public void setOutput(boolean external) 
	{
		// DB
		setExternalOutputInDB(external);
		
		// mixer
		final boolean centralMute = isMutedFromDB();
		// While muted, only the stored choice changes; the channel takes effect at the next
		// unmute.
		if (!centralMute) {
			switchActiveChannel(external);
		}
	}

	/**
	 * Unmutes the selected channel and mutes the other one.
	 * @param external
	 */
	private void switchActiveChannel(boolean external) 
	{
		if (Logger.isDebugOn()) {
			Logger.debug("switch sound channel to " + (external?"External":"Internal"));
		}
		
		// With level 50, external=true leaves "Master" open and mutes "Master Mono", and
		// external=false does the reverse; with level 0 both are muted.
		final AdvancedMixerControl mixerControl = getMixerControl();
		if (mixerControl != null) {

			// both channels stay muted while the level is 0
			mixerControl.setMute("Master Mono", external || lastVolumeLevel == 0);
			mixerControl.setMute("Master", !external || lastVolumeLevel == 0);
		}
	}
	
	private void setPlaybackLevel(int level) 
	{
		setPlaybackLevel(level, true);
	}
	
	/**
	 * Passing false keeps a change that came from the settings from being written back to them.
	 */
	private void setPlaybackLevel(int level, boolean updateSystemSettings) 
	{
		Logger.info("volume level: " + level);
		
		// DB
		setPlaybackLevelInDB(level);

		// cp_sys_prefs
		if (updateSystemSettings && shellImpl.getSettings() != null) {
			shellImpl.getSettings().setMasterVolume(level);
		}
		
		// mixer
		final AdvancedMixerControl mixerControl = getMixerControl();
		// The DB write above has already updated lastVolumeLevel, so the setMuteAll in the else
		// branch sees the new level when it picks a channel.
		if (mixerControl != null) {
			// level changes always apply to all channels
			mixerControl.setVolume("Master", level);
			mixerControl.setVolume("Master Mono", level);
			
			// A level of 0 mutes both channels without changing the stored mute flag, so raising
			// the level again restores the earlier mute state.
			if (level==0) {
				// set all to mute
				mixerControl.setMute("Master", true);
				mixerControl.setMute("Master Mono", true);
			} else {
				// restore stored mute state
				setMuteAll(isMutedFromDB());
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// StatusBarPlugin interface implementation
	// -------------------------------------------------------------------------

	public PComponent getStatusComponent() 
	{
		return statusButton;
	}
	
	public int getStatusbarPosition() 
	{
		return 14;
	}

	/**
	 * The level is set first so lastVolumeLevel is current before the stored output and mute are
	 * reapplied.
	 */
	public void setDefaultVolume(int masterVolume) {
		setPlaybackLevel(masterVolume);
		setOutput(getExternalOutputFromDB());
		setMuteAll(isMutedFromDB());
	}
	
	// ---------------------------------------------------------------------
	// EventHandler interface (CP_SYS_PREFS)
	// ---------------------------------------------------------------------
	
	public void handleEvent(Event event)
	{
		// Only the current master volume from the settings is used; the slider is moved to match
		// so the dialog shows it.
		final SystemSettings settings = shellImpl.getSettings();
		if (settings != null) {
			final int volume = settings.getMasterVolume();
			Logger.info("volume level changed in cp_sys_prefs: " + volume);
			volumeSlider.setValue(volume);
	
			setPlaybackLevel(volume, false);
		}

		
	}
}
