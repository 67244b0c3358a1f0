/*
 * Routes the value on IN0 to one of the outputs OUT2 to OUT9, picked by the selector on IN1
 * counted from a configured smallest index. The constructor fixes the base index once, and
 * evaluate writes at most one output before the base evaluation runs.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Demultiplexer extends FunctionImpl {

    private int startIndex;

    public Demultiplexer(final LogicSchemeImpl logicScheme, ConfigNode funCN) {
        super(logicScheme, funCN);
        Object prop = funCN.getProperty("SMALLEST_INDEX");
        this.startIndex = this.typeConverter.toNumber(prop).intValue();
        if ((this.startIndex < 1) || (this.startIndex > 2)) {
            this.startIndex = 1;
        }
        // Stored zero-based: a configured 1 or 2 becomes 0 or 1, and any other value is first
        // reset to 1.
        this.startIndex--;
    }

    protected void init() {
        getProperties().put("SMALLEST_INDEX", new Long(this.startIndex));
    }

    public String getType() {
        return "LOG-DEMULTIPLEX-1_0";
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }

        Object input = getValue("IN0");
        if (input != null) {
            Object sel = getValue("IN1");
            int index = sel != null ? getNumber("IN1").intValue() : startIndex;
            // With SMALLEST_INDEX 2 (stored 1), selector 3 writes OUT4, selector 9 writes nothing,
            // and a missing selector writes OUT2.
            if ((index >= startIndex) && (index <= 7+startIndex)) {
                setOut(index+2-startIndex, input);        
            }
        }

        super.evaluate();
        return true;
    }

    private boolean isEnable(final Object value) {
        if (value == null) {
            return false;
        }
        return this.typeConverter.toBoolean(value).booleanValue();
    }

    private void setOut(int outNumber, final Object value) {
        setOutput("OUT" + outNumber, value);
    }

}
