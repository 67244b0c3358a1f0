package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.sys.automation.logic.Data;
import com.zennotec.cp.sys.automation.logic.TypeConverter;
import com.zennotec.cp.sys.dpe.DPConvert;

/**
 * KNX type converter.
 * 
 */
public class KNXTypeConverter implements TypeConverter {
	
	/**
	 * Parses the constant.
	 * 
	 * @param string the string, e.g. SIGNED_1B:123 or UNSIGNED_1B:0 or TEXT_14B:somestring
	 * @return the data
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#parseConstant(java.lang.String)
	 */
	public Data parseConstant(String string) {
		DataImpl result = null;
		if (string != null) {
			// Only the first colon splits type from value, so a text constant like TEXT_14B:a:b
			// keeps "a:b" as its value. With no colon the method returns null.
			int i = string.indexOf(':');
			if (i != -1) {
				String sType = string.substring(0, i);
				result = new DataImpl();
				if ("SIGNED_1B".equals(sType)) {
					result.setType(4);
					// A non-numeric value throws NumberFormatException; the range for the type is
					// not checked here.
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("SIGNED_2B".equals(sType)) {
					result.setType(7);
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("SIGNED_4B".equals(sType)) {
					result.setType(10);
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("UNSIGNED_1B".equals(sType)) {
					result.setType(5);
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("UNSIGNED_2B".equals(sType)) {
					result.setType(8);
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("UNSIGNED_4B".equals(sType)) {
					result.setType(11);
					result.setValue(new Long(string.substring(i + 1)));
				} else if ("FLOAT_2B".equals(sType)) {
					result.setType(9);
					result.setValue(new Double(string.substring(i + 1)));
				} else if ("FLOAT_4B".equals(sType)) {
					result.setType(12);
					result.setValue(new Double(string.substring(i + 1)));
				} else if ("BIT1".equals(sType)) {
					result.setType(1);
					// Any text other than "true" (case ignored) gives false rather than an error.
					result.setValue(new Boolean(string.substring(i + 1)));
				} else if ("TEXT_14B".equals(sType)) {
					result.setType(13);
					result.setValue(string.substring(i + 1));
				} else {
					throw new IllegalArgumentException("Unsupported data type:" + sType);
				}
			}
		}
		return result;
	}
	
	/** 
	 * Resolves the most appropriate data type from a pair of data types.
	 * 
	 * @param type1
	 * @param type2
	 * @return the type
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#resolveType(int, int)
	 */
	public int resolveType(int type1, int type2) {
		int result;
		if (type1 == 13
				|| type2 == 13)
		{
			// Text wins over every other type, so mixing text with a number gives a text result.
			result = 13;
		}
		else if (type1 == 4 && type2 == 5)
		{
			// A signed and unsigned pair of the same width resolves to the signed type, e.g. (5,
			// 4) gives 4, not the larger code 5.
			result = 4;
		}
		else if (type1 == 5 && type2 == 4)
		{
			result = 4;
		}
		else if (type1 == 7 && type2 == 8)
		{
			result = 7;
		}
		else if (type1 == 8 && type2 == 7)
		{
			result = 7;
		}
		else if (type1 == 10 && type2 == 11)
		{
			result = 10;
		}
		else if (type1 == 11 && type2 == 10)
		{
			result = 10;
		}
		else
		{
			// Otherwise the higher type code wins, e.g. (5, 8) gives 8 and (8, 9) gives 9,
			// widening by code order.
			result = type1 < type2 ? type2 : type1;
		}
		return result;
	}
	
	/**
	 * Gets the default number.
	 * @return the default number
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#getDefaultNumber()
	 */
	public Data getDefaultNumber() {
		DataImpl defaultValue = new DataImpl();
		defaultValue.setType(5);
		// Numbers default to unsigned 1-byte zero, the narrowest numeric type, so resolveType lets
		// any other operand widen it.
		defaultValue.setValue(new Long(0));
		return defaultValue;
	}
	
	/**
	 * Gets the default boolean.
	 * @return the default boolean
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#getDefaultBoolean()
	 */
	public Data getDefaultBoolean() {
		DataImpl defaultValue = new DataImpl();
		defaultValue.setType(1);
		// Set as raw bytes, so the Boolean value appears only after conversion on first read.
		defaultValue.setRawValue(new byte[] {0});
		return defaultValue;
	}
	
	/**
	 * Convert to object.
	 * 
	 * @param type the type
	 * @param dValue the double value
	 * @return the value, or null if it is out of range for the type
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#convertToObject(int, double)
	 */
	public Object convertToObject(int type, double dValue) {
		Object result = null;
		switch (type) {
		case 5:			
			// Limits match the byte width of each type; a value outside them yields null instead
			// of being truncated. The cast drops any fraction, e.g. 3.9 becomes 3.
			if (dValue >= 0 && dValue <= 0xff) {
				result = new Long((long) dValue);
			}
			break;
		case 4:
			if (dValue >= -0x80 && dValue <= 0x7f) {
				result = new Long((long) dValue);
			}
			break;
		case 8:
			if (dValue >= 0 && dValue <= 0xffff) {
				result = new Long((long) dValue);
			}
			break;
		case 7:
			if (dValue >= -0x8000 && dValue <= 0x7fff) {
				result = new Long((long) dValue);
			}
			break;
		case 11:
			// The long literal is needed because 0xffffffff as an int is -1.
			if (dValue >= 0 && dValue <= 0xffffffffl) {
				result = new Long((long) dValue);
			}
			break;
		case 10:
			if (dValue >= Integer.MIN_VALUE && dValue <= Integer.MAX_VALUE) {
				result = new Long((long) dValue);
			}
			break;
		case 9:
			// Both infinities pass this check and stay as Double; convertToBytes then returns null
			// for them instead of encoding.
			if (dValue >= -671088.64 && dValue <= 670760.96 || dValue == Double.NEGATIVE_INFINITY || dValue == Double.POSITIVE_INFINITY) {
				result = new Double(dValue);
			}
			break;
		case 12:
			// No range check for the 4-byte float, so any double is accepted.
			result = new Double(dValue);
			break;
		}
		return result;
	}
	
	/**
	 * Convert to object.
	 * 
	 * @param type
	 * @param data
	 * @return the value
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#convertToObject(int, byte[])
	 */
	public Object convertToObject(int type, byte[] data) {
		return DPConvert.convertFromBytes(type, data);
	}
	
	/**
	 * Convert to bytes.
	 * 
	 * @param type
	 * @param value
	 * @return the raw value, or null for an infinite value
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#convertToBytes(int, java.lang.Object)
	 */
	public byte[] convertToBytes(int type, Object value) {
		// Infinite values cannot be encoded, so null is returned before any buffer is made.
		if (
				(value instanceof Double && (((Double)value).doubleValue() == Double.NEGATIVE_INFINITY ||
						((Double)value).doubleValue() == Double.POSITIVE_INFINITY)) ||
				(value instanceof Float && (((Float)value).doubleValue() == Double.NEGATIVE_INFINITY ||
						((Float)value).doubleValue() == Double.POSITIVE_INFINITY))
		)
		{
			return null;
		}
		else
		{
			// Null for a type not listed in getByteArr, so the buffer passed on can be null.
			byte[] result = getByteArr(type);
			DPConvert.convertToBytes(type, result, value);
			return result;
		}
	}
	
	/**
	 * Gets the byte arr.
	 * 
	 * @param type
	 * @return a byte array sized for the type, or null if the type is unsupported
	 */
	private static byte[] getByteArr(int type) {
		byte[] result = null;
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 4:
		case 6:
			result = new byte[1];
			break;
		case 7:
		case 8:
		case 9:
			result = new byte[2];
			break;
		case 10:
		case 11:
		case 12:
			result = new byte[4];
			break;
		case 13:
			// Text gets a 14-byte buffer, as its type name says.
			result = new byte[14];
			break;
		case 15:
		case 14:
			// Types 14 and 15 are named as 3-byte types but get a 4-byte buffer.
			result = new byte[4];
			break;
		}
		return result;
	}
	
	/**
	 * Gets the type name.
	 * 
	 * @param type
	 * @return the type name
	 */
	public String getTypeName(int type) {
		String result;
		switch (type) {
		case 1:
			result = "BIT1";
			break;
		case 2:
			result = "BIT2";
			break;
		case 3:
			result = "BIT4";
			break;
		case 4:
			result = "SIGNED_1B";
			break;
		case 5:
			result = "UNSIGNED_1B";
			break;
		case 7:
			result = "SIGNED_2B";
			break;
		case 8:
			result = "UNSIGNED_2B";
			break;
		case 9:
			result = "FLOAT_2B";
			break;
		case 10:
			result = "SIGNED_4B";
			break;
		case 11:
			result = "UNSIGNED_4B";
			break;
		case 12:
			result = "FLOAT_4B";
			break;
		case 6:
			result = "SCENE_1B";
			break;
		case 13:
			result = "TEXT_14B";
			break;
		case 14:
			result = "TIME_3B";
			break;
		case 15:
			result = "DATE_3B";
			break;
		default:
			result = "unsupported type";
		}
		return result;
	}
	
	/**
	 * Parses the type.
	 * 
	 * @param strType
	 * @return the type
	 */
	public byte parseType(String strType) {
		// Every branch assigns a code or throws, so the initial -1 is never returned.
		byte result = -1;
		if ("SIGNED_1B".equals(strType)) {
			result = 4;
		} else if ("SIGNED_2B".equals(strType)) {
			result = 7;
		} else if ("SIGNED_4B".equals(strType)) {
			result = 10;
		} else if ("UNSIGNED_1B".equals(strType)) {
			result = 5;
		} else if ("UNSIGNED_2B".equals(strType)) {
			result = 8;
		} else if ("UNSIGNED_4B".equals(strType)) {
			result = 11;
		} else if ("FLOAT_2B".equals(strType)) {
			result = 9;
		} else if ("FLOAT_4B".equals(strType)) {
			result = 12;
		} else if ("BIT1".equals(strType)) {
			result = 1;
		} else if ("BIT2".equals(strType)) {
			result = 2;
		} else if ("BIT4".equals(strType)) {
			result = 3;
		} else if ("SCENE_1B".equals(strType)) {
			result = 6;
		} else if ("TEXT_14B".equals(strType)) {
			result = 13;
		} else if ("TIME_3B".equals(strType)) {
			result = 14;
		} else if ("DATE_3B".equals(strType)) {
			result = 15;
		} else {
			throw new IllegalArgumentException("Unsupported data type:" + strType); 
		}		
		return result;
	}
	
	/** 
	 * Converts data to a boolean.
	 * If the data is of a numeric type then it is true if its value is non zero.
	 * If the data type is text then it is true if it is not empty.
	 * If the data type is boolean then this will return its value.
	 * @throws IllegalArgumentException if the data type is not supported
	 * 
	 * @param data the data
	 * @return the boolean value
	 * @see com.zennotec.cp.sys.automation.logic.TypeConverter#convertToBoolean(com.zennotec.cp.sys.automation.logic.Data)
	 */
	public boolean convertToBoolean(Data data) {
		boolean result;
		switch (data.getType()) {
			case 9:
			case 12:
				// A stored value that is not of the class this type expects throws
				// ClassCastException, and a missing value throws NullPointerException.
				result = ((Double)data.getValue()).doubleValue() != 0;
				break;
			case 1:
				result = ((Boolean)data.getValue()).booleanValue();
				break;
			case 4:
			case 5:
			case 7:
			case 8:			
			case 10:
			case 11:			
				result = ((Long)data.getValue()).longValue() != 0;
				break;
			case 13:
				// Only the empty string is false; whitespace counts as true.
				result = !((String)data.getValue()).equals("");
				break;
			// Types 2, 3, 6, 14 and 15 are parsed but not convertible to boolean.
			default:
				throw new IllegalArgumentException("Unsupported data type: " + data.getType());
		}
		return result;
	}
}
