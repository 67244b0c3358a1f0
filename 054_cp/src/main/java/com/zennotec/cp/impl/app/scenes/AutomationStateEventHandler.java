package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.scenes.Scene;
import com.zennotec.cp.app.scenes.ScenesApplication;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handles the event received from Automation.
 * 
 *
 */
public class AutomationStateEventHandler implements EventHandler {

	public static String TOPIC = "com/zalnoren/mbs/automation/command/sequence/state";
	public static String FILTER = "";
	
	private ScenesApplicationImpl scenesApplication;
	
	private ScenesApplicationFactory factory;

	
	/**
	 * Constructor
	 * 
	 * @param factory the application factory used to obtain the sequence command provider
	 */
	public AutomationStateEventHandler(ScenesApplicationFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * This method obtains event from the automation that is associated to one of the scenes commands.
	 * <p>
	 * Actually it holds only when a scene sequence is in state stopped. 
	 * In this case the event handler writes the corresponding Boolean DP with value false
	 * and sends Scene DP command, putting the scene number in it.
	 * 
	 * @param event the event received from automation
	 */
	public void handleEvent(Event event) {
		// Events are dropped until the factory hands over an application instance and again after
		// removeService clears it.
		if (scenesApplication == null) {
			return;
		}
		
		try {
			String seqId = (String) event.getProperty("command_id");
			Integer stateObj = (Integer) event.getProperty("state");
			Logger.debug("Received automation event for sequnce: " + seqId
															 + " : State=" + stateObj);
			
			if ((stateObj == null) || (seqId == null)) {
				return;
			}
			
			// if it is not scenes application type -  do not write dp command
			int state = stateObj.intValue();
			String appType = Utils.getSeqAppType(seqId);
			if (!ScenesApplication.TYPE.equals(appType)) {
				return;
			}
						
			// if sequnce identifier is too long - ignore it
			if (seqId.length() > ScenesApplication.TYPE.length() + Scene.CP_SEQUENCE_PREFIX.length() + 4) {
				return;
			}
			
			// if sequnce index is cannot be parsed or > possible number - ignore it
			int intSeqId = (byte) Utils.getSeqId(seqId);
			if (intSeqId < 0 || intSeqId > 64) {
				return;
			}

			SequenceCommandProvider seqCmdProvider = factory.getSequenceCommandProvider();
			
			switch (state) {
			// Only state 0 is handled; every other state is ignored.
			case 0:
				if (seqCmdProvider != null) {
					Logger.debug("Sending DP event for standard scene: " + intSeqId + " :State=STOPPED");
					// Datapoint 0 holds the scene value; datapoint n+1 holds the Boolean for
					// sequence n.
					DPScene currentDP0 = (DPScene) scenesApplication.getDataPointValue(0);
					// if the same scene value is already set - don't send it again
					if (currentDP0 != null && currentDP0.getSceneNumber() == intSeqId 
															&& currentDP0.getActionType() == (byte) 0xC0 ) {
						return;
					}
					// if we already switch it off before - don't do it again
					Boolean currentBoolean = (Boolean) scenesApplication.getDataPointValue(intSeqId + 1);
					// A null or true Boolean means the scene is not yet marked off, so both
					// requests are sent; a false one skips them to avoid repeats.
					if (currentBoolean == null || currentBoolean.booleanValue()) {
						scenesApplication.sendRequest(intSeqId + 1, Boolean.FALSE);
						// now set the right value for the datapoint
						DPScene stdScnValue = new DPScene((byte) intSeqId, (byte) 0xC0);
						scenesApplication.sendRequest(0, stdScnValue);
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Any failure, including a ClassCastException from an event property of the wrong
			// type, is logged and the event is dropped.
			Logger.error("Cannot send DP command for Standard Scene changed state!", ex);
		}
	}

	/**
	 * Setter.
	 * <p>
	 * Note: set the scenes application instance if null is passed the event will not be handled.  
	 * 
	 * @param scenesApplication the scenes application
	 */
	public void setScenesApplication(ScenesApplicationImpl scenesApplication) {
		this.scenesApplication = scenesApplication;
	}

}
