package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * An abstract base class for functions that have one input (with two compatible
 * types), and one output.
 */
public abstract class UnaryFunction extends FunctionImpl {
    //-------------------------------------------------------------------------
    // Constants.

    public static final int DEGREE = 1;
    public static final int RADIAN = 2;

    //-------------------------------------------------------------------------
    // Constructors.

    public UnaryFunction (LogicSchemeImpl logicScheme, ConfigNode funCN) {
	super (logicScheme, funCN);
    }

    //-------------------------------------------------------------------------
    // General tools.

    /**
     * Operate on the given double value and return the result.
     */
    protected abstract double op (double in0);

    /**
     * Return the id of the output indicating an invalid input, or null if there
     * is no invalid input output.
     */
    protected abstract String getInvalidOutput ();

    //-------------------------------------------------------------------------
    // Subclassed methods.

    /**
     * Operate on the IN0 input value and set the OUT1 value with the result.
     */
    public boolean evaluate () {
	// Without an owning scheme the function returns false at once and never reaches super.evaluate
	// ().
	if (logicScheme == null)
	    return false;		// Don't want to call super.evaluate ().

	Number data = getNumber ("IN0");

	double result = data.doubleValue ();
	// Be sure to call op after get of inputs!
	result = op (result);
	String invalidOutput = getInvalidOutput ();
	if (invalidOutput == null)
	    setOutput ("OUT1", result);
	else if (! Double.isNaN (result)) {
	    setOutput (invalidOutput, Boolean.FALSE);
	    setOutput ("OUT1", result);
	}
	else
	    setOutput (invalidOutput, Boolean.TRUE);

	return super.evaluate ();
    }

    /**
     * Get the type of angle to use for all the trig functions.
     */
    public int getAngleType () {
	// Defaults to DEGREE when ANGLE_TYPE is missing or out of range.
	int angType = DEGREE;
	Number n = (Number) (getProperties ()).get ("ANGLE_TYPE");
	if (n != null) {
	    // Only 1 (DEGREE) and 2 (RADIAN) are accepted; any other stored value is ignored and
	    // degrees are used, though the stored value is left as is.
	    int i = n.intValue ();
	    if (i >= DEGREE && i <= RADIAN)
		angType = i;
	}
	else {
	    // No ANGLE_TYPE currently set - add it with default.
	    (getProperties ()).put ("ANGLE_TYPE", new Integer (DEGREE));
	}

	return angType;
    }
}
