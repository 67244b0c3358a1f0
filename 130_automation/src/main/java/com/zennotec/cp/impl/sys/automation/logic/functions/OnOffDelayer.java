/*
 * Passes the boolean on IN0 to OUT3 after a delay: IN1 seconds for a true value, IN2 seconds for a
 * false one. OUT4 flags a negative delay. Each change of IN0 stores its value under a fresh id and
 * schedules a timer with that id. The timer callback removes the value and feeds it into the
 * scheme one level deeper.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashIntObjS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

public class OnOffDelayer extends FunctionImpl implements TimerListener {

    HashIntObjNS delayedObjects = new HashIntObjS();
	private int delayedObjectIntId;

	public OnOffDelayer(LogicSchemeImpl logicScheme, ConfigNode funCN) {
        super(logicScheme, funCN);
        delayedObjectIntId = 0;
	}

	public String getType() {
		return "LOG-DELAY-1_0";
	}

	public boolean evaluate() {
		Boolean bValue = getBoolean("IN0");
		boolean isOn = bValue.booleanValue();

		Object onDelay = getValue("IN1");
		Object offDelay = getValue("IN2");

		// A missing delay input defaults to 1 second.
		long iOnDelay = onDelay != null ? typeConverter.toNumber(onDelay).longValue() : 1;
		long iOffDelay = offDelay != null ? typeConverter.toNumber(offDelay).longValue() : 1;
		if (iOnDelay < 0 || iOffDelay < 0) {
			setOutputAlways("OUT4", Boolean.TRUE, true); // invalid inputs
		}
		else {
			double delayTime = isOn ? iOnDelay : iOffDelay;
			setOutputAlways("OUT4", Boolean.FALSE, false); // no error
			// Only a change of IN0 schedules anything. For example, if IN0 turns true with IN1 =
			// 3, OUT3 follows after 3000 ms, and a zero delay writes it at once.
			if (isChange("IN0")) {
				// seconds to milliseconds
				delayTime = delayTime * 1000;
				if (delayTime != 0) {
				    int delayId = getDelayId();
				    delayedObjects.put(delayId, bValue);
				    // An earlier pending delay is not cancelled, so each change is delivered when
				    // its own timer fires.
				    TimerRef.notifyAfter(this, (long)delayTime, delayId);
				}
				else {
					setOutputAlways("OUT3", bValue);
				}
			}
		}
		return super.evaluate();
	}

    private int getDelayId() {
        // Ids run 1..99999; the next increment gives 100000 % 100000 = 0, and counting continues
        // from there.
        delayedObjectIntId = ++delayedObjectIntId % 100000;
        return delayedObjectIntId;
    }

    public void timer(int timeID) {
        Object value = delayedObjects.remove(timeID);
        logicScheme.addValue(getId() + "." + "OUT3", value, getLevel() + 1);
    }
}
