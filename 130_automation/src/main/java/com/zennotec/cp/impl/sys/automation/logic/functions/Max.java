package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Max extends Grthan {
    
    public Max(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    public String getType() {
        return "LOG-MAX-1_0";
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }
        Object value = null;
        Object result = null;
        int intDataType = getInternalDataType();
        // The first input seeds the result. A later value replaces it only when it is strictly
        // greater, so on ties the earliest input wins.
        for(int k = 0; k < getInputNumber(); k++) {
            value = getObject("IN" + k, intDataType);
            // A null value becomes the result only while nothing has been picked yet. A non-null
            // value that appears after that is compared; a null value that appears after that is skipped.
            if (result == null) {
                result = value;
            } else if (value != null && operate(value, result))
                result = value;
        }
        setOutput("OUT8", result);
        evaluateSuper();
        return true;
    }
}
