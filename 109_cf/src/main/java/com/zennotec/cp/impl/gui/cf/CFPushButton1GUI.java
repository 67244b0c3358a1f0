/*
 * Drives a push button frame in one of two modes chosen by the service's button type. A plain
 * switch sends values on press and release as set by EDGE, while a "SCENE" button starts, saves
 * and selects scenes. createKControlFrame builds either a KPushButton1 or a scene widget
 * (KSceneControl2 for scene type 2, otherwise KSceneControl1), and updateSceneControl0
 * reconfigures the scene widget whenever the active scene index changes. For scene buttons,
 * stateUpdated0 receives the scene index in the bits above 8 and the activation flag in the low
 * byte. For scene type 2, the active index is stored in the application context under
 * ACTIVE_SCENE_ plus the instance ID, so a newly built frame starts on it.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButton1;
import com.zennotec.cp.app.cf.CFSceneListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.gui.control.KSceneControl1;
import com.zennotec.cp.app.gui.control.KSceneControl2;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

public class CFPushButton1GUI extends CFPushButtonGUI implements
		CFSceneListener {

	/**
	 * Read only for non-scene buttons; for scene buttons it stays 0, so risingEdge and fallingEdge
	 * send nothing.
	 */
	private byte edge;
	private String buttType;
	private boolean isSceneButton, isNeutralSwitch;
	protected CFPushButton1 button;
	protected KPushButton1 buttonControl;
	protected KSceneControl1 sceneControl;
	private int activeSceneIndex, sceneCount, sceneType;
	private boolean activateOnSelect;

	protected ConfigNode config;

	public CFPushButton1GUI(ApplicationContext appContext,
			CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	protected void initConfigProperties() {
		super.initConfigProperties();
		button = (CFPushButton1) appService;
		buttType = button.getButtonType();
		isSceneButton = "SCENE".equals(buttType);
		// A VALUE button is always neutral; other types are neutral only when SWITCH_IS_NEUTRAL is
		// set.
		isNeutralSwitch = "VALUE".equals(buttType)
				|| getBoolean("SWITCH_IS_NEUTRAL", false);
	}

	protected byte getMaxButtonIconType() {
		return 3;
	}

	@Override
	protected KControlFrame createKControlFrame() {
		DefaultCPConfigurable appService = (DefaultCPConfigurable)this.appService;
		// Scene count, scene type, EDGE and per-scene settings are all read from this first child
		// of the service's config.
		config = appService.getConfig().getChildAt(0);
		
		boolean iconAnimation = buttonIconType == 1;
		if (isSceneButton) {
			// A DATA_POINTS child does not count as a scene: for example, four children including
			// DATA_POINTS give three scenes.
			sceneCount = config.getChildrenCount();
			if (config.getChild("DATA_POINTS") != null)
				sceneCount--;
			
			// The following attribute enables the
			// scene to be started upon
			// selection of the scene in the
			// popup
			activateOnSelect = getBoolean("ACTIVATE_ON_SELECT", false);
			
			// Scene type
			sceneType = appService.getByte(config, "PB_SCENE_TYPE", (byte)1);
			
			// Create scene controller
			sceneControl = sceneType == 2 ? (KSceneControl1)new KSceneControl2(iconAnimation)
					: new KSceneControl1(frameSize, buttonIconType == 1);
			// The scene widget also serves as buttonControl, so general parameters, enabling and
			// getState treat it like a plain button.
			buttonControl = sceneControl;
		} else {
			sceneControl = null;

			// The function line uses the neutral or the light skin color depending on
			// isNeutralSwitch.
			buttonControl = new KPushButton1(frameSize, buttonIconType, KSkinManager.getColor("ControlFrame", isNeutralSwitch ? "Function Line Neutral" : "Function Line Light"));
		}

		applyGeneralParams(buttonControl);

		if (isSceneButton) {
			// Set Scene names in the scene popup
			if(sceneType == 2)
				for (int i = 0; i < sceneCount; i++) {
					// For i = 0 the key ends in ".SCENE.SCENE1.NAME", and "<Scene1>" is the last
					// fallback.
					String key = getResourceInstanceID(this.appService) + ".SCENE.SCENE"+(i+1)+".NAME";
					String value = this.appService.getLocalizer().getLocalizedConfigProperty(key, "Default.Scene", new Object[] {new Integer(i+1)}, "<Scene" + (i+1) + ">");
					((KSceneControl2)sceneControl).addScene(value);
				}

			// Restores the stored scene index and pushes it to the widget.
			updateSceneControl0(getActiveSceneIndexFromContext(), true);
		} else {
			// EDGE defaults to 2, which sends true only on release (see fallingEdge).
			edge = appService.getByte(config, "EDGE", (byte)2);

			if (buttonIconType == 2) {
				buttonControl.setIcon(0, getButtonImage("BUTTON_ICON_STATE1"));
				buttonControl.setIcon(1, getButtonImage("BUTTON_ICON_STATE2"));
			} else if (buttonIconType == 3) {
				buttonControl.setText(0, getLocalizedConfigProperty("BUTTON_TEXT_STATE1"));
				buttonControl.setText(1, getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
			}
		}

		return buttonControl;
	}
	
	/**
	 * Falls back to scene 0 when the attribute is missing, is not a Number, or is out of range;
	 * for example, a stored 5 with three scenes gives 0.
	 */
	private int getActiveSceneIndexFromContext() {
		Object obj = appContext.getAttribute("ACTIVE_SCENE_" + getInstanceId());
		if (obj != null && obj instanceof Number) {
			int index = ((Number)obj).intValue();
			if (index >= 0 && index < sceneCount)
				return index;
		}

		return 0;
	}
	
	/**
	 * Only scene type 2 persists the index, so type 1 buttons always start at scene 0.
	 */
	private void setActiveSceneIndexToContext(int index) {
		if(sceneType == 2)
			appContext.setAttribute("ACTIVE_SCENE_" + getInstanceId(), new Integer(index));
	}
	
	/**
	 * For example, scene 2 active gives (2 << 8) | 1 = 513, and an inactive one gives 512.
	 */
	protected void initKControlFrame() {
		// scene state: scene index in the upper bits, activation flag in the lowest byte
		stateUpdated(button, isSceneButton ? ((activeSceneIndex << 8) | (button.isSceneActivated(activeSceneIndex) ? 1 : 0))
				: ((CFPushButton)button).getPushButtonState());
		super.initKControlFrame();
	}

	/**
	 * updateActiveSceneControl is false when the popup has just picked the scene, so
	 * KSceneControl2.setActiveScene is skipped; every other setting is still re-read for the new
	 * index.
	 */
	private void updateSceneControl0(int index, boolean updateActiveSceneControl) {
		activeSceneIndex = index;
		setActiveSceneIndexToContext(index);
		
		if(updateActiveSceneControl  && sceneType == 2)
			((KSceneControl2) sceneControl).setActiveScene(activeSceneIndex);

		DefaultCPConfigurable appService = (DefaultCPConfigurable)this.appService;
		ConfigNode sceneConf = config.getChild("SCENE" + (index + 1));
		// Scene types other than 1 always animate; type 1 animates only when the scene's
		// BUTTON_ICON_TYPE is 1 (the default), and 2 switches to the fixed icons below.
		boolean useAnimation = sceneType != 1 || getByte(sceneConf, "BUTTON_ICON_TYPE", 1, 2, (byte)1) == 1;
		sceneControl.setIconAnimation(useAnimation);
		// The data point key is 1-based, so index 0 reads $DP1_DATATYPE; only the default type 6
		// allows saving.
		byte dataType = appService.getByte(config, "$DP" + (activeSceneIndex + 1) + "_DATATYPE", (byte)6);
		boolean savable = dataType == 6 && appService.getBoolean(sceneConf, "SCENE_IS_STOREABLE", false);

		if (savable) {
			// Delays are configured in seconds within 0 to 30, giving 3000 ms and 1000 ms with the
			// defaults.
			sceneControl.setSaveDelayTime(1000 * appService.getByte(sceneConf, "SAVE_DELAY_TIME", 0, 30, (byte)3));
			sceneControl.setConfDelayTime(1000 * appService.getByte(sceneConf, "CONF_DELAY_TIME", 0, 30, (byte)1));
		}

		if (!useAnimation) {
			sceneControl.setActiveStateIcon(getButtonImage(sceneConf, "BUTTON_ICON_ACTIVE"));
			sceneControl.setInactiveStateIcon(getButtonImage(sceneConf, "BUTTON_ICON_INACTIVE"));
			sceneControl.setSavedStateIcon(getButtonImage(sceneConf, "BUTTON_ICON_SAVE"));
		}
		
		// Only sets the active look; an inactive scene leaves the widget's current state
		// unchanged.
		if (button.isSceneActivated(activeSceneIndex)) 
			sceneControl.setActiveState();
	}

	
	public void setEnabled(CFControlFrame cf, boolean enable) {
		((KControlFrame) buttonControl).setEnabled(enable);
	}

	public StateNode getState() {
		StateNode pb = new StateNode();
		((ConfigNode) pb).setName(getType());

		((ConfigNode) pb).setProperty("@DS_HEADLINE_TEXT", ((KControlFrame) buttonControl).getHeadlineText());
		((ConfigNode) pb).setProperty("@DS_HEADLINE_ACTIVATED", new Boolean(((KControlFrame) buttonControl)
				.isActivated()));

		// Icon type 3 stores the button text; other types store the icon path.
		if (buttonIconType == 3)
			((ConfigNode) pb).setProperty("@DS_BUTTON_TEXT_STATIC", buttonControl.getText());
		else {
			((ConfigNode) pb).setProperty("@DS_BUTTON_ICON_STATIC", getIconPath(buttonControl.getIcon()));
		}

		if (isSceneButton && sceneType == 2) {
			String sceneText = ((KSceneControl2) sceneControl).getText();
			if (sceneText != null)
				((ConfigNode) pb).setProperty("@DS_SCENE_TEXT", sceneText);
		}

		setStateXY(pb, buttonControl.getButtonBounds(), "@DS_");

		return pb;
	}

	/**
	 * Together with fallingEdge: edge 1 sends true on press, 2 sends true on release, 3 sends true
	 * on both, and 4 sends true on press and false on release.
	 */
	public void risingEdge(KAction action) {
		if (edge == 1
				|| edge == 3
				|| edge == 4) {
			((CFPushButton) button).sendValue(true);
		}
	}

	public void longPress(KAction action) {
		if (isSceneButton) {
			// The low byte is the action kind, and for menu actions the higher bits hold the
			// chosen scene index, so menu index 2 arrives as (2 << 8) | ACTION_MENU.
			int type = action.getActionType() & 0xFF;
			if (type != KAction.ACTION_MENU) {
				button.saveScene(activeSceneIndex);
			} else {
				// Choosing a scene from the menu with a long press switches to it and saves it
				// only when ACTIVATE_ON_SELECT is set.
				if(activateOnSelect) {
					updateSceneControl0(action.getActionType() >> 8, true);
					button.saveScene(activeSceneIndex);
				}
			}
		}
	}

	public void releasedLong(KAction action) {
		// Scene buttons ignore long releases, because longPress has already saved the scene.
		if (!isSceneButton)
			fallingEdge();
	}

	public void releasedShort(KAction action) {
		if (isSceneButton) {
			int type = action.getActionType() & 0xFF;
			if (type != KAction.ACTION_MENU) {
				button.startScene(activeSceneIndex);
			} else {
				// A short menu pick always switches the active scene, but starts it only when
				// ACTIVATE_ON_SELECT is set.
				updateSceneControl0(action.getActionType() >> 8, false);
				if(activateOnSelect) {
					button.startScene(activeSceneIndex);
				}
				
				if(sceneType == 2)
					((KSceneControl2)sceneControl).closeControlFrame();
			}
		} else
			fallingEdge();
	}

	private void fallingEdge() {
		if (edge == 2
				|| edge == 3)
			((CFPushButton) button).sendValue(true);
		else if (edge == 4){
			((CFPushButton) button).sendValue(false);
		}
	}

	protected void stateUpdated0(CFPushButton pb, int state) {
		// A state of -1 is ignored, and for switches any value other than 0 or 1 leaves the widget
		// unchanged.
		if (state == -1)
			return;

		if (!isSceneButton) {
			if (state == 1)
				buttonControl.setActivated(true);
			else if (state == 0)
				buttonControl.setActivated(false);
		} else {
			int sceneIndex = state >> 8;
			state &= 0xFF;

			// Switching to another scene needs a single-scene button or an activation; for
			// example, with scene 0 active and three scenes, state (2 << 8) | 0 changes nothing.
			boolean isSceneUpdate = sceneIndex != activeSceneIndex && (sceneCount <= 1 || state == 1);
			
			if (isSceneUpdate) {
				updateSceneControl0(sceneIndex, true);
			}

			boolean isCurrentSceneUpdate = sceneIndex == activeSceneIndex;
			if (isCurrentSceneUpdate) {
				if (state == 1)
					sceneControl.setActiveState();
				else if (state == 0)
					sceneControl.setInactiveState();
			}
		}
	}

	/**
	 * The update may arrive off the Qt thread, so it is run on that thread before touching the
	 * widget.
	 */
	public void sceneSaved(final CFPushButton pb, final int sceneIndex) {
		if (isSceneButton) {
			if (isQApplicationThread()) {
				sceneSaved0(pb, sceneIndex);
			} else {
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						sceneSaved0(pb, sceneIndex);
					}
				});
			}

		}
	}
	
	final void sceneSaved0(CFPushButton pb, int sceneIndex) {
		// The saved scene becomes active first, so the saving state is shown on the right scene.
		if (sceneIndex != activeSceneIndex) {
			updateSceneControl0(sceneIndex, true);
		}
		sceneControl.setSavingState();
	}
}
