/*
 * Natural logarithm through the unary-function base, which calls op, with OUT2 named as the
 * invalid-result output.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Ln extends UnaryFunction {
    
    public static String type = "LOG-LN-1_0";
    
    public Ln(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    protected double op(double value) {
        // Math.log(0) would be negative infinity, so zero yields NaN, as a negative input does.
        if (value == 0.0) {
            return Double.NaN;
        } else  {
            return Math.log(value);
        }
    }

    protected String getInvalidOutput() {
        return "OUT2";
    }

    public String getType() {
        return type;
    }
}
