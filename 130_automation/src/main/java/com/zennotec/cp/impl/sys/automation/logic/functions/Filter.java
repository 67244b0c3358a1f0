package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Filter extends FunctionImpl {
    
    public Filter(LogicSchemeImpl logicScheme, final ConfigNode cn) {
        super(logicScheme, cn);
    }

    public String getType() {
        return "LOG-FILTER-1_0";
    }

    public boolean evaluate() {
        // The getBoolean result is unboxed directly, so it must never be null here.
        Boolean b = getBoolean("IN0");
        boolean isTrue = b.booleanValue();
        // Every mode writes with setOutputAlways, so a repeated level is re-sent even when the
        // value is unchanged.
        switch (getOperatingMode()) {
        case 1: // Give TRUE level
            if (isTrue) {
                setOutputAlways("OUT1", b);
            }
            break;
        case 2: // Give FALSE level
            if (!isTrue) {
                setOutputAlways("OUT1", b);
            }
            break;
        case 3: // Both levels
            setOutputAlways("OUT1", b);
            break;
        case 4: // Toggle at TRUE
            // The toggle modes flip OUT1's current value rather than copying the input. A TRUE in
            // mode 4 turns OUT1 from FALSE to TRUE, and the next TRUE turns it back to FALSE.
            if (isTrue) {
                Boolean curValue = getBoolean("OUT1");
                setOutputAlways("OUT1", curValue.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            }
            break;
        case 5: // Toggle at FALSE
            if (!isTrue) {
                Boolean curValue = getBoolean("OUT1");
                setOutputAlways("OUT1", curValue.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            }
            break;
        case 6: // Both transitions
            // Mode 6 flips on every evaluation whatever the input level.
            Boolean curValue = getBoolean("OUT1");
            setOutputAlways("OUT1", curValue.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
            break;
        }
        return super.evaluate();
    }

    /**
     * Get operating mode for function.
     * 
     * @return 1 - Give TRUE level,
     * 2 - Give FALSE level,
     * 3 - Both levels,
     * 4 - Toggle at TRUE,
     * 5 - Toggle at FALSE,
     * 6 - Both transitions.
     * By default or for invalid value(s) - 1.
     */
    public int getOperatingMode() {
        int opMode = 1;
        // A value that is not a Number makes this cast throw. A missing value is stored as 1 so
        // that the default becomes visible in the properties.
        Number n = (Number)getProperties().get("OPERATING_MODE");
        if (n != null) {
            int i = n.intValue();
            if (i >= 1 && i <= 6)
                opMode = i;   
        } else {
            getProperties().put("OPERATING_MODE", new Integer(1));
        }
        return opMode;
    }
}
