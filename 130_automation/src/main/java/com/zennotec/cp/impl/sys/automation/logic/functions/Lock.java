/*
 * Gates a value: while the lock is open, evaluate copies IN0 to OUT2, and otherwise OUT2 keeps its
 * last value. IN1 is the control, read according to the mode from getOperatingMode. The base
 * evaluation runs in every case.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Lock extends FunctionImpl {

    public static final int OPEN_ON_TRUE = 1;
    public static final int OPEN_ON_FALSE = 2;

    public Lock(final LogicSchemeImpl logicScheme, ConfigNode cn) {
        super(logicScheme, cn);
    }

    public String getType() {
        return "LOG-LOCK-1_0";
    }

    public boolean evaluate() {
        Object o = getValue("IN1");
        int mode = getOperatingMode();
        if (mode == OPEN_ON_TRUE) {
            // Mode 1 opens on a true control, and a missing control keeps the lock closed.
            boolean isOpen = o != null ? this.typeConverter.toBoolean(o).booleanValue() : false;
            if (isOpen) {
                Object inValue = getValue("IN0");
                if (inValue != null) {
                    setOutput("OUT2", inValue);
                }
            }
        } else {
            // Mode 2 opens on a false control, but a missing control also keeps it closed, so
            // absent is not read as false.
            boolean isOpen = o != null && !this.typeConverter.toBoolean(o).booleanValue();
            if (isOpen) {
                Object inValue = getValue("IN0");
                if (inValue != null) {
                    setOutput("OUT2", getValue("IN0"));
                }
            }            
        }

        return super.evaluate();
    }

    /**
     * Returns 1 or 2. An unset property is written back as 1, while an out-of-range value such as
     * 3 is returned as 1 but stays stored as it is.
     */
    public int getOperatingMode() {
        Number n = (Number)getProperties().get("OPERATING_MODE");
        int result = OPEN_ON_TRUE;
        if (n != null) {
            int i = n.intValue();
            if (i >= OPEN_ON_TRUE && i <= OPEN_ON_FALSE) {
                result = n.intValue();            
            }
        } else {
            getProperties().put("OPERATING_MODE", new Integer(OPEN_ON_TRUE));
        }
        return result;
    }
}
