/*
 * Averages a configured number of numeric inputs into OUT8. The constructor fixes the count and
 * sets internal type 2, and init records the count in the properties only when none is there.
 * evaluate sums IN0 onward and divides by that count.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Mean extends FunctionImpl {

    private int inputCount;

    public Mean(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
        Object prop = funCN.getProperty("INPUT_COUNT");
        this.inputCount = this.typeConverter.toNumber(prop).intValue();
        // Out-of-range counts fall back to 2 rather than the nearest bound, so 9 or 1 both become
        // 2.
        if ((this.inputCount < 2) || (this.inputCount > 8)) {
            this.inputCount = 2;
        }
        setInternalDataType(2);
    }

    protected void init() {
        Object prop = getProperties().get("INPUT_COUNT");
        if (prop == null)
            getProperties().put("INPUT_COUNT", new Long(this.inputCount));
    }

    public String getType() {
        return "LOG-MEAN-1_0";
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }
        double result = 0.0;
        for (int k = 0; k < this.inputCount; k++) {
            Object value = getValue("IN" + k);
            if (value == null) {
                // A missing input counts as 0. Inputs of 4 and missing give (4+0)/2 =
                // 2.0.
                continue;
            } else {
                result += this.typeConverter.toNumber(value).doubleValue();
            }
        }
        // The divisor is the configured count, not the number of inputs present.
        result /= this.inputCount;
        setOutput("OUT8", new Double(result));
        super.evaluate();

        return true;
    }

}
