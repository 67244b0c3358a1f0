package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFStepSwitch;
import com.zennotec.cp.app.cf.CFStepSwitchListener;

/** 
 * <p>The Step Switch Control Frame.</p>
 * 
 * <p>CF Data Points Mapping:</p>
 * 
 * <ol>
 * <li>Step</li>
 * </ol>
 * 
 * <p>
 * The config properties of the CF are:
 * <ul>
 * <li>NUMBEROFSTAGES - num of stages (1-8); default is 3</li>
 * <li>DATATYPE - type of data-point: 1=boolean,2=number; default is number</li>
 * <li>COUNTING_MODE_BYTE - counting mode in case of number data point: 1=rolling,2=filling,3=grey code,4=values; default is rolling</li>
 * <li>COUNTING_MODE_BIT - counting mode in case of boolean data points: 1=rolling,2=filling,3=grey code,4=values; default is rolling</li>
 * <li>SEND_ZERO_BITS - whether to send zero bits or not; default is true</li>
 * </ul>
 * </p>
 * 
 * <p>
 * In case of counting mode "values" the following additional properties are needed:<br />
 * <ul>
 * <li>STAGE_VALUE_OFF - off value</li>
 * <li>STAGE_VALUE<i>ID</i> - stage value: where <i>ID</i> is the stage number</li>
 * </ul>
 * </p>
 */
public class CFStepSwitchImpl extends CFControlFrameImpl implements CFStepSwitch {
	
	// counting modes
	private static final byte FILLING = 2;
	private static final byte ROLLING = 1;
	private static final byte GREY_CODE = 3;
	private static final byte VALUE_MODE = 4;

	
	// control frame config data
	private boolean isNumber = true;
	private byte mode = ROLLING;
	private int stages = 3;
	
    // control frame working data 
    private int value = 0;
    private int index = 0;
    private int[] sv = null;
	private boolean sendZeroBits = true;
    
	public CFStepSwitchImpl(String controlFrameType, 
			                int controlFrameId,  
			                ApplicationFactory applicationFactory) {
		super(controlFrameType, controlFrameId, applicationFactory);
	}
	
	protected void extractConfigProperties() {
		// get num of stages
		stages = getByte("NUMBEROFSTAGES", 1, 8, (byte)3);
		
		// get data type (type)
		byte datatype = getByte("DATATYPE", 1, 2, (byte)2);
		
		isNumber = (datatype == 2);
		
		// get counting mode
		if(isNumber){
			// The counting mode is read without range checks; a mode outside 1 to 4 leaves every
			// entry of sv at 0.
			mode = getByte("COUNTING_MODE_BYTE", ROLLING);
		}else{
			mode = getByte("COUNTING_MODE_BIT", ROLLING);
			
			// zero bits handling
			sendZeroBits = getBoolean("SEND_ZERO_BITS", true);
		}		
		
		// calculate table of values
		sv = new int[stages+1];
		// sv[k] is the data value sent for step k, with step 0 being off. For 3 stages: rolling
		// gives 0,1,2,4, filling gives 0,1,3,7, and grey code gives 0,1,3,2.
		sv[0]=0;
		int y; int val;
		if(ROLLING==mode){
			for(y=1,val=1;y<=stages;y=y+1,val=val*2){
				sv[y]=val;
			}
		} else if(FILLING==mode){
			for(y=1,val=1;y<=stages;y=y+1,val=val*2){
				sv[y]=sv[y-1]+val;
			}
		} else if(VALUE_MODE==mode){
			// read from config			
			sv[0] = getInt("STAGE_VALUE_OFF", 0, 255, 0);
			for(val=1; val<=stages; val++){
				// In value mode each stage defaults to its own number, and all values are limited
				// to 0..255.
				sv[val]=getInt("STAGE_VALUE"+val, 0, 255, val);
			}
		} else if(GREY_CODE==mode){
			for(y=1;y<=stages;y=y+1){
				sv[y]=y ^ (y>>1);
			}
		}
	}

	protected void getValuesFromDataPoints() {
		// set default value
		this.value = 0;
		this.index = 0;
		
		// check the flag
		boolean found = false;
		if(isNumber){
			// byte mode
		   found = getStepValueFromDP(1, getDataPointValue(1, new Long(0)));
		}else{
			// bit mode
			for(int x=1;x<=this.stages;x++){
		      // In bit mode each data point from 1 to stages feeds one bit into value. Only the
		      // result of the last data point decides whether listeners are notified.
		      found = getStepValueFromDP(x, getDataPointValue(x, Boolean.FALSE));
			}
		}
		
	    // notify
	    if (found) fireStepUpdated(this.index);
	}
	
	private boolean getStepValueFromDP(int dpId, Object data) {
		int newValue = 0;
		try {
			if (dpId == 1 && isNumber) {
				newValue = ((Number)data).intValue();
				debug(">>>> received on dp "+dpId+" -> "+newValue);
			} else {
				boolean f = ((Boolean)data).booleanValue();
				debug(">>>> received on dp "+dpId+" -> "+f);
				// Data point n maps to bit n-1; for example, dp 3 sets or clears the bit with
				// value 4.
				int offset = 1<<(dpId-1);
				debug(">>>> offset is "+offset);
				if(f){
					newValue = value | offset; // use the or mask
				}else{
					// clear the bit by subtracting the offset if it is set
					newValue = value - ((value & offset) == 0 ? 0 : offset);
				}
			}
			// If the payload has the wrong type, the exception is printed and newValue stays 0, so
			// value is still overwritten with 0 below.
			debug(">>>> the new Value from KNX is : "+newValue);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// set the current value
		value = newValue;
		
		// fetch the current index
		boolean found = false;
		
		// check the neighbouring steps first for faster search
		int newIndex = index - 1;
		if(newIndex<0) newIndex = 0;
		if(this.sv[newIndex] == newValue){
			found = true;
		}else{
			newIndex = index + 1;
			if(newIndex>=sv.length) newIndex = sv.length-1;
			
			if(this.sv[newIndex] == newValue){
				found = true;				
			}
		}
		// if not found go seek it
		if(!found){
			for(int x=0;x<sv.length;x++){
				if(this.sv[x] == newValue){
					// set the new index
					newIndex = x;
					found = true;
					break;
				}
			}
		}
		
		// set the index
		if(found) this.index = newIndex;
		return found;
	}

	protected void handleRequest0(int dpId, Object data) {
      if(dpId<1 || dpId>stages){
    	  String message = "Wrong data point ID "+dpId;
    	  Logger.error(this, message, new Exception(message));
      }else{
	   // An unmatched value is reported to listeners as step -1.
	   int newIndex = (this.getStepValueFromDP(dpId, data))?this.index:-1;
       this.fireStepUpdated(newIndex);
      } 
	}

	protected boolean isListenerOk(CFControlFrameListener listener) {
		return listener instanceof CFStepSwitchListener;
	}

	protected final void fireStepUpdated(int step) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFStepSwitchListener)listeners.get(i)).stepUpdated(this, step);
			}
		}		
	}
	
	protected int getEnabledFlag() {
		return 0;
	}

	public int getStep() {
		return index;
	}

	public int getTotalSteps() {
		return sv != null ? sv.length : 1;
	}

	public void stepUp() {
		setStep(getStep() + 1);
	}

	public void stepDown() {
		setStep(getStep() - 1);
	}

	/**
	 * The step is clamped to 0..sv.length-1, so stepUp at the top and stepDown at zero do nothing.
	 */
	public void setStep(int step) {
		if (step < 0) {
			step = 0;
		} else if (step >= getTotalSteps()) {
			step = getTotalSteps() - 1;
		}
		
		// set the current index 
		index = step;
		
		// send the data to the KNX
		int newValue = sv[index];
		
		
		debug("NEW VALUE TO SEND TO KNX IS "+newValue);
		
		if(isNumber){
			// byte mode
			Integer dpt = new Integer(newValue);
			debug("SENDING ON DP1 -> "+dpt);
			sendRequest(1, dpt);
		}else{
			// bit mode
			int ov=this.value, nv=newValue; // old vs new
			int ob=0, nb=0; // individual old vs new bits
			boolean boolValue; // actual boolean to send
			
			// All eight bit data points are written, even beyond stages. Only bits of the new
			// value are sent; ob holds the old bit but is not used to decide. When sendZeroBits is
			// false, zero bits are not sent and are left as they were.
			for(int x=1; x<9; x++){
				ob = ov%2;
				nb = nv%2;
				// depending on the setting of sendZeroBits we need to skip sending zeros
				boolValue = nb==1;
			    if(sendZeroBits || boolValue){
				  Boolean dpt = (boolValue)?Boolean.TRUE:Boolean.FALSE;
				  debug("SENDING ON DP"+x+" -> "+dpt);
				  sendRequest(x, dpt);
			    }else{
			      debug("SKIP SEND OF ZERO BIT ON DP"+x);
			    }
				ov=ov/2;
				nv=nv/2;				
			}
		}
		
		// update last value
		this.value = newValue;
	}

	protected int getMaxDataPointsForState() {
		// The returned counts are one above the data points used: dp 1 in number mode and dp 1 to
		// 8 in bit mode.
		return this.isNumber?2:9;
	}

	protected boolean needsDataPointForState(int dpId) {
		return true;
	}
	
	public String toString(){
		return super.toString() +
		 " isNumber:"+isNumber+
		 ", countingMode: "+mode+
		 ", SEND_ZERO_BITS:"+this.sendZeroBits+
		 ", values: "+ApplicationService.toString(this.sv);
	}

}
