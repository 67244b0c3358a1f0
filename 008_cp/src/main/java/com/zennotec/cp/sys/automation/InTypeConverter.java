package com.zennotec.cp.sys.automation;

/**
 * Converts incoming objects into the Java types used by the DP_COMMAND model.
 */
public interface InTypeConverter {
	/**
	 * For use by the DP_COMMAND model
	 * ...
	 * @param o
	 * @return
	 */
	public Number toNumber(Object o);

	/**
	 * For use by the DP_COMMAND model
	 * ...
	 * @param o
	 * @return
	 */
	public Boolean toBoolean(Object o);
	
	/**
	 * For use by the DP_COMMAND model
	 * ...
	 * @param o
	 * @return
	 */
	public Time toTime(Object o);
	
	/**
	 * For use by the DP_COMMAND model
	 * ...
	 * @param o
	 * @return
	 */
	public Date toDate(Object o);
	
	/**
	 * For use by the DP_COMMAND model
	 * ...
	 * @param o
	 * @return
	 */
	public String toString(Object o);
	
}
