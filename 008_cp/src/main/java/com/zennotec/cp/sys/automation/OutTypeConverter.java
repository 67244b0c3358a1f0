package com.zennotec.cp.sys.automation;

/**
 * Converts Java values back to external objects on the OUT chain.
 */
public interface OutTypeConverter {
	/**
	 * When the provided argument is not of the given type, 
	 * the result should contain the default value for the given type.
	 * When the provided argument is overflowing the given value range,
	 * the result should contain the default value for the given type and 
	 * the OverflowException should be thrown.  
	 * 
	 * @param o - the value in Java
	 * @param javaType - the type of requested object in OSGi context.
	 * @param valueType - the value format, e.g. ISO_8859_1
	 * @return a valid value of javaType or null, if this cannot be achived.
	 * @throws OverflowException
	 */
	public Object toExternalObject(final Object o, final int javaType, final int valueType) throws OverflowException;

}
