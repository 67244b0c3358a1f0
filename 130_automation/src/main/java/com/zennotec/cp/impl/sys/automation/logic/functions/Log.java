/*
 * Base-10 logarithm that keeps Ln's zero handling and OUT2 invalid output, computed as ln(x) /
 * ln(10) and rounded to ten decimal places.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Log extends Ln {
    
    public static String type = "LOG-LOG-1_0";
    
    private static final int TEN = 10; 
    private static final double LN_FROM_TEN = Math.log(TEN);
    private static final int ACCURACY = 10;
    private static final long ACCURACY_LONG = (long)Math.pow(TEN, ACCURACY);

    public Log(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    protected double op(double value) {
        if (value == 0.0) {
            return Double.NaN;
        } else  {
            double result = Math.log(value)/LN_FROM_TEN;
            // Scaling by 10^10, rounding and scaling back turns a quotient such as
            // 2.9999999999999996 into 3.0.
            result *= ACCURACY_LONG;
            result = Math.round(result);
            result /= ACCURACY_LONG;
            return result;
        }
    }

}
