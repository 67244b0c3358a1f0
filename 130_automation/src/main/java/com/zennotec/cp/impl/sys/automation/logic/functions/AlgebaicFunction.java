package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Picks the number, string, time or date evaluation from the internal data type and writes it to
 * one result output.
 */
public abstract class AlgebaicFunction extends FunctionImpl {

	public AlgebaicFunction(LogicSchemeImpl logicScheme, ConfigNode cn) {
		super(logicScheme, cn);
		setInternalDataType(2);
	}


	public boolean evaluate() {
		if (logicScheme == null)
			return false;
		Object result = null;
		// 2 - number, 3 - string, 4 - time, 5 - date
		switch (getInternalDataType()) {
			case 2:
				result = evaluateNumbers();
				break;
			case 3:
				result = evaluateStrings();
				break;
			case 4:
				result = evaluateTimes();
				break;
			case 5:
				result = evaluateDates();
				break;
		}
		// A null result, including for an unknown type, leaves the outputs untouched and reports
		// false.
		if (result != null){
			setOutput(getResultOutput(), result);
			return super.evaluate();								
		}
		return false;
	}

	
	/**
	 * 
	 * @param result
	 * @return Long or Double
	 */
	protected Number getNumber(double result) {
		Number oResult;
		// An integer-valued double becomes a Long, for example 3.0 gives 3L and 3.5 stays a
		// Double; values beyond the long range are clamped by the cast and stay Double.
		if (result == (long) result) {
			oResult = new Long((long) (result));
		} else {
			oResult = new Double(result);
		}
		return oResult;
	}

	/**
	 * 
	 * @return number when operation is processed for Number values
	 */
	protected abstract Number evaluateNumbers();
	
	/**
	 * 
	 * @return string when operation is processed for String values
	 */
	protected String evaluateStrings(){return null;}
	
	/**
	 * 
	 * @return time when operation is processed for Time values
	 */
	protected Time evaluateTimes(){return null;}

	protected com.zennotec.cp.sys.automation.Date evaluateDates(){return null;}
	
	/**
	 * 
	 * @return the result output id 
	 */
	protected abstract String getResultOutput();

}
