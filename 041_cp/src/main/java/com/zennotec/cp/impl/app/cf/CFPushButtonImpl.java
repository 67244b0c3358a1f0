/*
 * Base for push button control frames. It keeps the latest state in `state` and pushes each change
 * to the registered listeners through fireStateUpdated. Scene saves go only to listeners that are
 * also CFSceneListener. isListenerOk accepts only CFPushButtonListener objects, and subclasses
 * supply configuration parsing and sendValue.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButtonListener;
import com.zennotec.cp.app.cf.CFSceneListener;

/**
 * Base class for push button control frame applications. 
 */
public abstract class CFPushButtonImpl extends CFControlFrameImpl
  implements CFPushButton {
	
	// configuration properties
	protected static final String FEEDBACK = "STATE_FEEDBACK_TRIGGERED";
	protected static final String EDGE = "EDGE";
	protected static final String VALUE1 = "VALUE1";
	protected static final String VALUE2 = "VALUE2";
	
	// various state of button displaying
	protected static final byte STATE_NO = 1;
	protected static final byte STATE_TEXT = 2;
	protected static final byte STATE_ICON = 3;

	// trigger edge
	protected static final byte EDGE_PRESS = 1;
	protected static final byte EDGE_RELEASE = 2;

	public CFPushButtonImpl(String typeId, int appId, ApplicationFactory appFactory) {
		super(typeId, appId, appFactory);
	}

	/**
	 * Empty default, so a subclass calling super here gets no effect.
	 */
	protected void extractConfigProperties() {
		// nothing here, to be redefined in sub classes
	}

	/**
	 * Set only by fireStateUpdated here; subclasses may report state another way, as
	 * CFPushButton4Impl does.
	 */
	protected int state;

	public int getPushButtonState() {
		return state;
	}
	
	/**
	 * The field is set before notifying, so listeners calling getPushButtonState see the new value
	 * unless it is overridden. The cast relies on each entry being the type isListenerOk accepts.
	 */
	protected final void fireStateUpdated(int state) {
		this.state = state;
		
		// notify listeners
		if (listeners != null) {
			for (int i = 0, size = listeners.size(); i < size; i++) {
				((CFPushButtonListener)listeners.get(i)).stateUpdated(this, state);
			}
		}
	}

	protected final void fireSceneSaved(int sceneState) {
		if (listeners != null) {
			for (int i = 0, size = this.listeners.size(); i < size; i++) {
				// Entries that are not CFSceneListener are skipped, and sceneState is passed on
				// unchanged.
				Object listener = listeners.get(i);
				if (listener instanceof CFSceneListener) {
					((CFSceneListener)listener).sceneSaved(this, sceneState);
				}
			}
		}
	}

	protected boolean isListenerOk(CFControlFrameListener objListener) {
		return objListener instanceof CFPushButtonListener;
	}

	/**
	 * Subclasses without a boolean value may throw, as the scene button does.
	 */
	public abstract void sendValue(boolean value);
}
