/*
 * Minimum of the inputs: reuses Max's selection loop and replaces only operate, so a candidate
 * takes over when it is strictly smaller under the internal type.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Min extends Max {

    public Min(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    public String getType() {
        return "LOG-MIN-1_0";
    }

    protected boolean operate(Object in1, Object in2) {
        int intDataType = getInternalDataType();
        if (intDataType == 3) {
            // For type 3 the shorter string wins; on equal length the earlier input is kept
            // because the test is strict.
            return ((String)in1).length() < ((String)in2).length();
        } else if (intDataType == 2) { // numeric values are compared by their double value
            return ((Number)in1).doubleValue() < ((Number)in2).doubleValue();
        } else {
            return ((Comparable)in1).compareTo(in2) < 0;
        }
    }
}
