/*
 * Delays each change of IN0 by IN1 seconds. The value is parked under a fresh id with a timer.
 * When the timer fires, the value is removed and published on OUT2 at the next level. A negative
 * delay sets OUT3 true instead.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashIntObjS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

public class Delayer extends FunctionImpl implements TimerListener {

	HashIntObjNS delayedObjects = new HashIntObjS();
	private int delayedObjectIntId = 0;

	public Delayer(LogicSchemeImpl logicScheme, ConfigNode funCN) {
		super(logicScheme, funCN);
	}

	@Override
	public String getType() {
		return "LOG-DELAY-1_0";
	}

	public boolean evaluate() {
		Object data = getValue("IN1");
		long delayTime;
		if (data != null) {
			delayTime = typeConverter.toNumber(data).longValue();
		} else {
			// An absent IN1 means a one-second delay. Fractional seconds are cut by longValue, so
			// 0.5 acts as 0 and passes IN0 straight to OUT2.
			delayTime = 1;
		}
		if (delayTime < 0) {
			setOutputAlways("OUT3", Boolean.TRUE, true);
		} else {
			// set negative output
			setOutputAlways("OUT3", Boolean.FALSE, false);
			// check IN0._change
			if (isChange("IN0")) {
				// mult by 1000
				delayTime = delayTime * 1000;
				if (delayTime != 0) {
					// get delayID
					int delayId = getDelayId();
					// put data
					delayedObjects.put(delayId, getValue("IN0"));
					// set timer after delayTime
					TimerRef.notifyAfter(this, delayTime, delayId);
				} else
					setOutputAlways("OUT2", getValue("IN0"));
			}
		}
		return super.evaluate();
	}

	private int getDelayId() {
		// Ids run from 1 to 99999 and then wrap: after 99999 the next id is 0.
		delayedObjectIntId = (++delayedObjectIntId) % 100000;
		return delayedObjectIntId;
	}

	// Timer listener
	public void timer(int timeID) {
		Object o = delayedObjects.remove(timeID);
		logicScheme.addValue(getId() + '.' + "OUT2", o, getLevel() + 1);
	}

}
