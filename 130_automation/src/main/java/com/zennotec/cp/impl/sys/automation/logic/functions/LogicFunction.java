/*
 * Base for boolean gates. evaluate folds IN0 through IN(count-1) left to right with the subclass's
 * op, writes the result to OUT8, prints the values and runs the base evaluation. The internal data
 * type is fixed to 1 at construction.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public abstract class LogicFunction extends FunctionImpl {

    public LogicFunction(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
        setInternalDataType(1);
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }
        // The fold starts from IN0, so a single input passes through unchanged; with an AND-like
        // op, true, true, false gives false.
        Boolean bData = getBoolean("IN0");
        boolean result = bData.booleanValue();
        int count = getInputNumber();
        for (int i = 1; i < count; i++) {
            String inId = "IN" + i;
            bData = getBoolean(inId);
            result = op(result, bData.booleanValue());
        }

        setOutput("OUT8", result ? Boolean.TRUE : Boolean.FALSE);
        printAll(logicScheme);
        super.evaluate();
        return true;
    }

    /**
     * Writes the negation of a result to OUT9; evaluate itself does not call this.
     */
    protected void setReverseOutput(Boolean result) {
        super.setOutput("OUT9", result.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
    }

    protected abstract boolean op(boolean left, boolean right);

    /**
     * The bytes as bits, e.g. "[00000001 11111111]"; "null" for null.
     */
    public static String printBA(byte[] ba) {
        if (ba == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < ba.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            String bits = Integer.toBinaryString(ba[i] & 0xFF);
            // Masking with 0xFF keeps -1 as 11111111 instead of a 32-bit pattern, and the pad
            // fills every byte to eight digits.
            sb.append("00000000".substring(bits.length())).append(bits);
        }
        return sb.append(']').toString();
    }
}
