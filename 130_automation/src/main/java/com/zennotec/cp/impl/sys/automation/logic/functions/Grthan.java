/*
 * Greater-than comparator: the constructor maps the INT_DATA_TYPE byte (1 to 4, default 1) to an
 * internal type, and operate compares under that type.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Grthan extends Comparators {

    public Grthan(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
        byte type = getByte(funCN, "INT_DATA_TYPE", 1, 4, (byte)1);
        int intDataType = convertType(type);
        setInternalDataType(intDataType);
    }

    public String getType() {
        return "LOG-GREATER-1_0";
    }

    protected boolean operate(Object in1, Object in2) {
        int intDataType = getInternalDataType();
        if (intDataType == 3) {
            // Type 3 compares only string lengths, so "abc" is greater than "zz" but not greater
            // than "xyz".
            return ((String)in1).length() > ((String)in2).length();
        } else if (intDataType == 2) { // numeric values are compared by their double value
            return ((Number)in1).doubleValue() > ((Number)in2).doubleValue();
        } else {
            // Any other type uses the natural Comparable ordering of the inputs.
            return ((Comparable)in1).compareTo(in2) > 0;
        }
    }

    /**
     * Code 1 becomes 2, 2 becomes 4, 3 becomes 5, 4 becomes 3, and anything else becomes 2.
     */
    private int convertType(byte type) {
        switch (type) {
        case 1: return 2;
        case 2: return 4;
        case 4: return 3;
        case 3: return 5;
        default:
            return 2;
        }
    }
}
