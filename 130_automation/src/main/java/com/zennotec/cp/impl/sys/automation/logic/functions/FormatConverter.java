/*
 * Packs eight boolean inputs into one integer on OUT0, then runs the base evaluation and prints
 * the values through the logic scheme.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class FormatConverter extends FunctionImpl {

    public FormatConverter(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    public String getType() {
        return "CONV";
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }
        StringBuffer sb = new StringBuffer();
        int result = 0;
        int weight = 1;
        // IN1 is bit 0 and IN8 is bit 7, so the result is 0 to 255; with only IN1 and IN3 true it
        // is 1 + 4 = 5.
        for (int k = 1; k < 9; k++) {
            result += weight*getBooleanAsInt(getValue("IN" + k));
            weight *= 2;
        }

        setOutput("OUT0", new Long(result));
        super.evaluate();

        printAll(logicScheme);

        return true;
    }

    private int getBooleanAsInt(final Object value) {
        // A missing input counts as a 0 bit.
        if (value == null)
            return 0;
        return this.typeConverter.toBoolean(value).booleanValue() ? 1 : 0;
    }

}
