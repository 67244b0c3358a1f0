/*
 * Computes e to the power of the input through the unary-function base, which calls op;
 * getInvalidOutput returns null, so no invalid-result output is named.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Exp extends UnaryFunction {
    
    public static String type = "LOG-EXP-1_0";
    
    public Exp(LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    protected double op(double value) {
        return Math.exp(value);
    }
    
    public String getType() {
        return type;
    }

    protected String getInvalidOutput() {
        return null;
    }
}
