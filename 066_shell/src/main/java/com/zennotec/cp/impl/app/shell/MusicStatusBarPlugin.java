package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class implements the back to background statusbar plugin.
 * It includes a button on the statusbar and some background music
 * code to handle when an application turns on the background music, and
 * when the button is pressed.
 * 
 * This class implements KActionListener in order to provide navigation to
 * the application playing music when the button on the statusbar is pressed.
 */
public class MusicStatusBarPlugin implements KStatusBarPlugin, KActionListener {
	private KPanel buttonWrapper;
	private KPushButton statusButton;
	private ServiceRegistration statusBarPluginRegistration;
	private String playingApp;
	private boolean isRadioResumable;
	private KShellImpl shell;
	private boolean hasBackgroundMusic = false;
	private Object lock = new Object();
	private boolean shouldResumeRadio = false;
	private boolean shouldCleanRadio = false;

	public MusicStatusBarPlugin(KShellImpl shell) {
		init();
		this.shell = shell;
	}

	/**
	 * This method is called by an application when its music setting is changed. If a new application
	 * starts playing music, it becomes the application reachable from the status bar button and the
	 * previously playing application is stopped. If the playing application turns its music off,
	 * the button is hidden.
	 * 
	 * @param appType
	 * @param isPlayingMusic
	 */
	public void changeBackgroundPlayingApplication(String appType, boolean isPlayingMusic) {
		KApplication lastActiveApp = null;
		// All playing-state decisions happen under the lock, but the stopBackgroundPlaying call at
		// the end runs outside it so the other application cannot deadlock against this plugin.
		synchronized (lock) {
			String lastActivePlayingApp = playingApp;
			//same application as currently playing changes its music state
			if (lastActivePlayingApp != null && lastActivePlayingApp.equals(appType) && hasBackgroundMusic) {
				if (Logger.isDebugOn()) {
					Logger.debug("playing application " + lastActivePlayingApp + " stops playing");
				}
				hasBackgroundMusic = isPlayingMusic;
				// first application which turns music on or off
			} else if (playingApp == null) {
				if (Logger.isDebugOn()) {
					Logger.debug("first app which turns music " + (isPlayingMusic ? "on" : "off") + ", " + appType);
				}
				hasBackgroundMusic = isPlayingMusic;
				playingApp = appType;
				// new application turns music on. Stop old instance
			} else if (isPlayingMusic) {
				if (Logger.isDebugOn()) {
					Logger.debug("new app " + appType + "turns music on, then stop old app " + lastActivePlayingApp);
				}
				playingApp =  appType;
				hasBackgroundMusic = isPlayingMusic;
				// The previous player is looked up only here; it is stopped after the lock is
				// released.
				lastActiveApp = ((ApplicationManagerImpl)shell).getApplication(lastActivePlayingApp, -1);
			} else {
				if (Logger.isDebugOn()) {
					//another application turns its music off. Ignore it,
					// because a different app is already playing
					Logger.debug("old app " + appType + " turns music off, ignore this case, we are already playing new app " + lastActivePlayingApp);
				}
			}
			
			//be sure that application can be triggered back from button and restore new state
			if (!hasBackgroundMusic) {
				playingApp = null;
			}
			// The button is visible exactly while some app has background music.
			statusButton.setVisible(hasBackgroundMusic);
		}
		if (lastActiveApp != null) {
			((ApplicationWrapper)lastActiveApp).stopBackgroundPlaying(false);
		}
		
	}

	private void init() {
		Image statusBarImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_multimedia");
		statusButton = new KPushButton(statusBarImage);
		statusButton.addKActionListener(this);
		statusButton.setVisible(false);
		buttonWrapper = new KPanel();
		buttonWrapper.add(statusButton);
	}

	public void dispose() {
		buttonWrapper.dispose();
		buttonWrapper = null;
		statusButton = null;
		shell = null;
	}

	public int getStatusbarPosition() {
		return 9;
	}

	public PComponent getStatusComponent() {
		return statusButton;
	}

	/**
	 * Deselects the currently selected menu item, but does not actually do
	 * anything for the status button.
	 */
	public void risingEdge(KAction obj) {
		KMenu.deactivateCurrent();
	}

	/*
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction obj) {
	}

	/*
	 * Calls releasedShort()
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction obj) {
		releasedShort(obj);
	}

	/*
	 * Released short navigates to back to background.
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction obj) {
		KShell shell = Activator.getShell();
		// An empty type is treated like no playing application.
		if (playingApp != null && !playingApp.equals("")) {
			shell.showScreen(playingApp, -1);
		} else {
			if (Logger.isDebugOn()) {
				Logger.debug("NO music application running");
			}
		}
	}

	public void registerPlugin(BundleContext bc) {
		statusBarPluginRegistration = bc.registerService(KStatusBarPlugin.class.getName(), this, null);
	}

	public void unregisterPlugin() {
		statusBarPluginRegistration.unregister();
		statusBarPluginRegistration = null;
	}

	public void activatedNewApp(String appType) {
		KApplication lastActiveApp = null;
		KApplication radioApp = null;
		synchronized (lock) {
			// Resume applies only if the radio was marked resumable by the previous activation,
			// and only for the radio itself or a non-media app; e.g. a previous switch from radio
			// to CP-DES then activating a non-media app resumes the radio.
			shouldResumeRadio = isRadioResumable && appType != null && (appType.equals("CP-RADIO") || !isMediaApplication(appType));
			// A media app other than the radio drops the pending radio resume, so its background
			// info gets cleaned.
			shouldCleanRadio = isRadioResumable && appType != null && isMediaApplication(appType) && !appType.equals("CP-RADIO");
			
			if (shouldResumeRadio || shouldCleanRadio) {
				// Looked up before isRadioResumable is overwritten below, because both flags
				// depend on its previous value.
				radioApp = ((ApplicationManagerImpl)shell).getApplication("CP-RADIO", -1);
			}

			// the radio stays resumable when the desktop app replaces it
			isRadioResumable = playingApp != null && playingApp.equals("CP-RADIO") && appType != null && appType.equals("CP-DES");

			// Throws NullPointerException for a null appType when music is playing; the earlier
			// checks allow null, this one does not.
			if (hasBackgroundMusic && !appType.equals(playingApp) && isMediaApplication(appType)) {
				lastActiveApp = ((ApplicationManagerImpl)shell).getApplication(playingApp, -1);
			}
		}
		if (lastActiveApp != null) {
			((ApplicationWrapper)lastActiveApp).stopBackgroundPlaying(isRadioResumable);
		}
		if (radioApp != null && shouldCleanRadio) {
			((ApplicationWrapper)radioApp).cleanBackgroundPlayingInfo();
		}
	}

	/**
	 * Resumes the background radio if the last activation marked it for resuming.
	 * @param appType
	 */
	public void afterNewAppActivation(String appType) {
		// Uses the flag computed in the last activatedNewApp call, so activatedNewApp must run
		// first.
		if (shouldResumeRadio) {
			ApplicationWrapper radioApp = (ApplicationWrapper)((ApplicationManagerImpl)shell).getApplication("CP-RADIO", -1);
			if (radioApp != null) {
				radioApp.resumeBackgroundPlaying();
			}
		}
	}
	
	void stopBGPlayingApp() {
		// A local copy, since this reads playingApp without the lock and the field may be reset
		// concurrently.
		String appType = playingApp;
		if (appType != null && shell != null) {
			KApplication application = ((ApplicationManagerImpl)shell).getApplication(appType, -1);
			if (application != null) {
				((ApplicationWrapper)application).stopBackgroundPlaying(false);
			}
		}
	}

	private boolean isMediaApplication(String appType) {
		return appType.equals("CP-MP3") ||
			appType.equals("CP-RADIO") ||
			appType.equals("CP-TV") ||
			appType.equals("CP-PHONE") ||
			appType.equals("CP-CAM") ||
			appType.equals("CP-BABY") ||
			appType.equals("CP-INTCOM") ||
			appType.equals("CP-VOICEMSG") ||
			appType.equals("CP-DES");
	}

}
