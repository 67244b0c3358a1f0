/*
 * Listens for automation sequence state events and, when a scene sequence of this application
 * stops, mirrors that into the wrapper's datapoints. Events are dropped until setWrapper has been
 * called. For stopped scene n, datapoint n+1 is set to false and datapoint 0 receives a DPScene of
 * scene n with action type -64, unless datapoint 0 already shows exactly that.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * When a standard scene command is started we will be informed
 * about the state of the automation command.
 */
public class AutomationStateEventHandler implements EventHandler {
	public static String TOPIC = "com/zalnoren/mbs/automation/command/sequence/state";
	public static String FILTER = "";

	private ScenesWrapperAutomation wrapper;
	private Activator activator; 
	
	
	public AutomationStateEventHandler(Activator activator) {
		this.activator = activator;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) {
		// Events are ignored until setWrapper supplies the datapoint target.
		if (this.wrapper == null) {
			return;
		}
		
		try {
			String seqId = (String)event.getProperty("command_id");
			Integer stateObj = (Integer)event.getProperty("state");
			
			Logger.debug("Received automation event for sequnce: " + seqId + " : State=" + stateObj);
			
			if (stateObj == null || seqId == null)
				return;
	
			final int state = stateObj.intValue();
			final String appType = Utils.getSeqAppType(seqId);	
			if ("CP-SCN".equals(appType)) {
				// Ids longer than 18 characters (6 + 8 + 4) are ignored.
				if (seqId.length() > "CP-SCN".length() + "SEQUENCE".length() + 4) 
					return;
				
				// The byte cast wraps the parsed id into -128..127 before the 0..64 range check.
				final int intSeqId = (byte)Utils.getSeqId(seqId); 
				if (intSeqId < 0 || intSeqId > 64) { // Max scene is 64 	
					return;
				}
				
				
				final SequenceCommandProvider seqCmdProvider = this.activator.getSequenceCommandProvider();
				
				// Only state 0 (stopped) is handled; other states fall through.
				switch (state) {
				case 0: // stopped
					if (seqCmdProvider != null) {
						((CommandProvider)seqCmdProvider).getExecutionTime(seqId);
						Logger.debug("Sending DP event for standard scene: " + intSeqId + " :State=STOPPED");
						
						DPScene currentDP0 = (DPScene)this.wrapper.getDataPointValue(0);
						// Skips the update when datapoint 0 already reports this scene with action
						// type -64, so repeated stop events send nothing.
						if (currentDP0 != null && currentDP0.getSceneNumber() == intSeqId && currentDP0.getActionType() == -64) {
							return;
						}
						Boolean currentBoolean = (Boolean)this.wrapper.getDataPointValue(intSeqId + 1);						
						// A scene whose flag is already false is not resent; an unknown flag is
						// treated as true.
						if (currentBoolean == null || currentBoolean.booleanValue()) {
							this.wrapper.sendRequest(intSeqId + 1, new Boolean(false));
							this.wrapper.sendRequest(0, new DPScene( (byte)intSeqId, (byte)-64));
						}
					}
					
					break;
				}
			}
		} catch (Exception e) {
			Logger.error("Cannot send DP command for Standard Scene changed state!", e);
		}
	}

	public void setWrapper(ScenesWrapperAutomation wrapper) {
		this.wrapper = wrapper;
	}	
	
}
