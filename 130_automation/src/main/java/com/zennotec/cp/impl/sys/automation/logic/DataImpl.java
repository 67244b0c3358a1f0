package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.logic.functions.LogicFunction;
import com.zennotec.cp.sys.automation.logic.Data;

/**
 * Basic data class. Implements most methods.
 * 
 */
public class DataImpl implements Data {
	
	/** The raw value. */
	protected byte[] rawValue;
	
	/** The value. */
	protected Object value;
	
	/** The type. */
	protected int type;
	
	/** The change. */
	private boolean change = true;
	
	/**
	 * Constructor.
	 */
	public DataImpl() {
	}
	
	/**
	 * Constructor.
	 * @param type the type
	 * @param value the value
	 */
	public DataImpl(int type, Object value) {
		this.type = type;
		this.value = value;
	}
	
	/**
	 * Constructor.
	 * @param type the type
	 * @param rawValue the raw value
	 */
	public DataImpl(int type, byte[] rawValue) {
		this.type = type;
		this.rawValue = rawValue;
	}
	
	/**
	 * Gets the value, converting it from the raw value if needed.
	 * @return the value
	 */
	public Object getValue() {
		if (value == null && rawValue != null) {
			
			// Converted lazily on first read and cached, so later reads skip the converter; the
			// raw value is kept alongside it.
			value = LogicCommandProviderImpl.getTypeConverter().convertToObject(type, rawValue);
		}
		return value;
	}
	
	/**
	 * Gets the raw value, converting it from the value if needed.
	 * @return the raw value
	 */
	public byte[] getRawValue() {
		if (rawValue == null && value != null) {
			// Cached once derived; for an infinite Double or Float the converter returns null, so
			// this null result is recomputed on every call.
			rawValue = LogicCommandProviderImpl.getTypeConverter().convertToBytes(type, value);
		}
		return rawValue;
	}
	
	/**
	 * Sets the raw value.
	 * @param data the raw value
	 */
	public void setRawValue(byte[] data) {
		this.rawValue = data;
		// Clearing the other form keeps the pair consistent; otherwise a stale converted value
		// would be returned by the getter.
		this.value = null;
	}
	
	/**
	 * Sets the value.
	 * @param gva the value
	 */
	public void setValue(Object gva) {
		this.value = gva;
		// Drops the old raw bytes so the next getRawValue re-encodes from this value.
		this.rawValue = null;
	}
	
	/** 
	 * Gets the type.
	 * @return the type
	 * @see com.zennotec.cp.sys.automation.logic.Data#getType()
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Sets the type.
	 * @param type the type
	 */
	public void setType(int type) {
		// Changing the type leaves any cached value or raw bytes as they are, so they stay in the
		// old type's form.
		this.type = type;
	}
	
	/**
	 * To binary string.
	 * @return the string
	 */
	public String toBinaryString() {
		return LogicFunction.printBA(getRawValue());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{type=").append(LogicCommandProviderImpl.getTypeConverter().getTypeName(type));
		sb.append(", value=").append(getValue());
		// Calls both getters, so printing can fill both caches as a side effect.
		sb.append(", ").append(toBinaryString()).append("}");
		return sb.toString();
	}

	/**
	 * Gets the change.
	 * @return the change
	 */
	public boolean isChange() {
		return change;
	}

	/**
	 * Sets the change.
	 * @param change the change
	 */
	public void setChange(boolean change) {
		this.change = change;
	}
}
