package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * The TWO INPUT LOGICAL "XOR" FUNCTION - Provides a logical XOR function so
 * that output OUT1 is TRUE only when INPUT1 is TRUE and INPUT2 is FALSE, or
 * INPUT1 is FALSE and INPUT2 is TRUE.
 * <table>
 * <tr><th>Input 1</th><th>Input 2</th><th>Output</th></tr>
 * <tr><td>FALSE</td><td>FALSE</td><td>FALSE</td></tr>
 * <tr><td>FALSE</td><td>TRUE</td><td>TRUE</td></tr>
 * <tr><td>TRUE</td><td>FALSE</td><td>TRUE</td></tr>
 * <tr><td>TRUE</td><td>TRUE</td><td>FALSE</td></tr>
 * </table>
 */
public class Xor extends LogicFunction {
    //-------------------------------------------------------------------------
    // Constructors.

    /**
     * Create a new instance of this function and initialize it from its
     * configuration node.
     *
     * @param logicScheme the logic scheme that owns this function.
     * @param funCN the configuration node for this function.
     */
    public Xor (LogicSchemeImpl logicScheme, ConfigNode funCN) {
	super (logicScheme, funCN);
    }

    //-------------------------------------------------------------------------
    // Inherited (and overridden) methods.

    public static String type = "LOG-XOR-1_0";

    /**
     * Perform the logical XOR operation.
     */
    protected boolean op (boolean b1, boolean b2) {
          // True only when exactly one input is true, matching the table above.
          return b1 ^ b2;
    }

    /**
     * Get the type of this function so that the object model can be matched to
     * this type.
     */
    public String getType () { return type; }

    protected void setOutput (String id, Object data) { 
	super.setOutput (id, data);
	// Every output written by this function also drives the reverse output, so the data must be a
	// Boolean; any other type throws ClassCastException.
	setReverseOutput ((Boolean) data); // invert
    }
}
