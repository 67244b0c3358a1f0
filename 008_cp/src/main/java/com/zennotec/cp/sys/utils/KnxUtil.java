package com.zennotec.cp.sys.utils;

/**
 * KNX utilities to convert the logical and physical address, and to convert bytes to string.
 */
public class KnxUtil  {

		
	
	/**
	 * Creates a byte array from int value
	 * 
	 * @param i 	Value to be converted to a byte array
	 * @return byte array representing param i
	 */
	public static byte[] intToBytes(int i)
	{
		byte[] data = new byte[1];
		data[0] = (byte) i;		
		return data;
	}

	
	/**
	 * Creates a byte array from bool value
	 * 
	 * @param b 	Value to be converted to a byte array
	 * @return byte array representing param b
	 */
	public static byte[] booleanToBytes(boolean b)
	{
		byte[] data = new byte[1];
		// True is sent as 0xFF, not 1.
		data[0] = b ? (byte) 0xFF : 0;
		return data;
	}

	
	/**
	 * Creates bytes from string
	 * 
	 * @param s 	Value to be converted to a byte array
	 * @param length Length of the string in bytes
	 * @return byte array representing param s
	 */
	public static byte[] stringToBytes(String s, int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length && i < s.length(); i++)
		{
			// Each char is cut to its low 8 bits; a string shorter than length leaves zero bytes
			// at the end.
			data[i] = (byte) s.charAt(i);
		}
		return data;
	}
	
	
	/**
	 * Creates bytes from string
	 * 
	 * @param s 	Value to be converted to a byte array
	 * @param start Start index of the string 
	 * @param length Length of the string in bytes
	 * @return byte array representing param s
	 */
	public static byte[] stringToBytes(String s, int start, int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length && (i+start) < s.length(); i++)
		{
			data[i] = (byte) s.charAt(i+start);
		}
		return data;
	}
	
	
	/**
	 * Creates 2 bytes from string
	 * 
	 * @param number Number in string format
	 * @return Array of 2 bytes: big endian
	 */
	public static byte[] to2Bytes(String number)
	{
		int i = Integer.parseInt(number); 
		return to2Bytes(i);
	}

	
	/**
	 * Creates 2 bytes from integer value
	 * 
	 * @param i 	Value to be converted to 2 bytes
	 * @return Array of 2 bytes: big endian
	 */
	public static byte[] to2Bytes(int i)
	{
		byte[] data = new byte[2];
		// Only the low 16 bits are kept: 300 gives {0x01, 0x2C}.
		data[0] = (byte) (i >> 8 & 0xFF);
		data[1] = (byte) (i & 0xFF);
		return data;
	}
	
	
	/**
	 * Creates a physical address string from its byte representation
	 * @param data	The physical address in a byte array (2 bytes)
	 * @return Physical address in string format
	 */
	public static String fromPhysicalAddress(byte[] data) {
		    	
		int line = data[0] & 0x0F;
		// The first byte holds zone in the high nibble and line in the low nibble: 0x11, 0x0C
		// gives "1.1.12".
		int zone = (data[0] >> 4) & 0x0F;

		// data[1] is masked with 0xFF so device numbers above 127 do not print as negative.
		return new StringBuffer().append(zone).append(".").append(line).append(".").append(data[1] & 0xFF).toString();
	}

	
	/**
	 * Creates a byte array from physical address
	 * @param address	KNX physical address (i.e. 1.1.12)
	 * @return			Byte array (2 bytes) representing physical address
	 */
	public static byte[] fromPhysicalAddress(String address) {
		
		int ind1 = address.indexOf('.');
		// A missing '.' makes indexOf return -1 and substring or parseInt throw.
		int ind2 = address.indexOf('.', ind1 + 1);
		int zone = Integer.parseInt(address.substring(0, ind1));
		int line = Integer.parseInt(address.substring(ind1 + 1, ind2));
		int device = Integer.parseInt(address.substring(ind2 + 1));
		
		byte[] data = new byte[2];
		data[1] =  (byte)(device & 0xFF);
		// Zone and line above 15 are silently cut to 4 bits instead of rejected.
		data[0] = (byte) ((line & 0x0F) |( (zone & 0x0F) << 4));
		return data;		
	}

	
	/**
	 * Converts to byte representation from IP-address OR NETMASK
	 * @param address IP-address
	 * @return Byte array (4 bytes) representing an IP-address
	 */
	public static byte[] fromIPAddress(String address)
	{
		byte[] ip = new byte[4];
		int ind1 = address.indexOf('.');
		int ind2 = address.indexOf('.', ind1 + 1);
		int ind3 = address.indexOf('.', ind2 + 1);
			
		// The byte cast keeps the low 8 bits, so values out of 0..255 are not rejected.
		ip[0] = (byte) Integer.parseInt(address.substring(0, ind1));
		ip[1] = (byte) Integer.parseInt(address.substring(ind1 + 1, ind2));
		ip[2] = (byte) Integer.parseInt(address.substring(ind2 + 1, ind3));
		ip[3] = (byte) Integer.parseInt(address.substring(ind3 + 1));	
		
		return ip;
	}
	
	
	/**
	 * Converts KNX logical address to integer representation.
	 * @param address	KNX logical address (i.e. 0/5/12)
	 * @return			KNX logical address in integer format (2 bytes)
	 */
	public static int toAddress(String address) {
		
		int ind1 = address.indexOf('/');
		int ind2 = address.indexOf('/', ind1 + 1);
		int zone = Integer.parseInt(address.substring(0, ind1));
		int line = Integer.parseInt(address.substring(ind1 + 1, ind2));
		int device = Integer.parseInt(address.substring(ind2 + 1));
		
		// Main group is 5 bits (0..31), middle 3 bits (0..7), sub address 8 bits (0..255); 0/5/12
		// encodes to 0x050C.
		assertRange(zone, 5, "Illegal main group address");
		assertRange(line, 3, "Illegal sub group address");
		assertRange(device, 8, "Illegal sub address");
		
		// groups are encoded as bit groups [MMMMM][III][DDDDDDDD]:
		return ((zone & 0xFF) << 11) | ((line & 0xFF) << 8)| (device & 0xFF);
	}
	
	/**
	 * Converts KNX logical address to integer representation.
	 * @param address	KNX logical address (i.e. 1/5)
	 * @return			KNX logical address in 2-digit format in integer format (2 bytes)
	 */
	public static int toAddress2Digits(String address) {
		
		int ind = address.indexOf('/');
		int main = Integer.parseInt(address.substring(0, ind));
		int sub = Integer.parseInt(address.substring(ind + 1));
		
		// groups are encoded as bit groups [MMMMM][SSSSSSSSSSS]:
		return ((main & 0x1F) << 11) | (sub & 0x07FF);
	}
	
	
	/**
	 * Checks if value fits into bits.
	 * 
	 * @param val value to check
	 * @param bits range value 0 <= val < (1<<bits), bits > 0
	 * @throws IllegalArgumentException if value is out of range
	 */
	private static final void assertRange(int val, int bits, String msg) {
		// A negative value shifts to nonzero and is also rejected.
		if ((val >> bits) != 0)
			throw new IllegalArgumentException(msg);
	}


	/**
	 * Converts KNX logical address from integer to string representation.
	 * @param address	KNX logical address (as integer)
	 * @return			KNX logical address
	 */
	public static String toString(int address) 
	{
		if (address < 0 && address > 65535) 
		{
			throw new IllegalArgumentException("Address out of range: " + address);
		}

		StringBuffer sb = new StringBuffer();
		// >>> keeps high bits of large values out of the sign; 0x050C gives "0/5/12".
		sb.append((address >>> 11) & 0xFF).append('/');
		sb.append((address >> 8) & 7).append('/');
		sb.append(address & 0xFF);
		
		return sb.toString();
	}

	/**
	 * Converts 2-digit KNX logical address from integer to string representation.
	 * @param address	KNX logical address (as integer)
	 * @return			KNX logical address in 2-digit format
	 */
	public static String to2DigitsString(int address) 
	{
		if (address < 0 && address > 65535) 
		{
			throw new IllegalArgumentException("Address out of range: " + address);
		}

		StringBuffer sb = new StringBuffer();
		sb.append((address & 0xF800) >> 11).append('/');
		sb.append(address & 0x07FF);
		
		return sb.toString();
	}


	/**
	 * Converts binary to hexadecimal string representation.
	 * 
	 * @param out output buffer for hex string
	 * @param b value to convert
	 * @param offset starting offset in <code>b</code>
	 * @param length number of bytes to use in <code>b</code>
	 * @return buffer-stringbuffer 
	 */
	public static final StringBuffer toHex(StringBuffer out, byte[] b, int offset, int length)
	{
		if (b == null || offset >= b.length) {
			out.append("[ null ]");
			return out;
		}
		
		if (offset < 0)
			offset = 0;
		if (length < 0) {
			length = 0;
		}
		length += offset;
		if (length > b.length)
			length = b.length;
		
		out.append("[ ");

		for (int i = offset; i < length; i++) 
		{
			// Bytes 0..15 get a leading zero so every byte prints as two digits; negatives already
			// give two digits after masking.
			if (b[i] >= 0 && b[i] < 16)
				out.append('0');
			
			out.append(Integer.toHexString(b[i] & 0xFF).toUpperCase()).append(' ');
		}
		
		out.append(']');
		return out;
	}
		
	
	/**
	 * Converts binary to hexadecimal string representation.
	 * 
	 * @param b value to convert
	 * @param offset starting offset in <code>b</code>
	 * @param length number of bytes to use in <code>b</code>
	 * @return buffered string 
	 */
	public static final String toHex(byte[] b, int offset, int length)
	{
		if (b == null || offset >= b.length)
			return "[ null ]";

		// Capacity is three chars per byte plus the brackets and spaces.
		return toHex(new StringBuffer(length * 3 + 3), b, offset, length).toString();		
	}
	
	
	/**
	 * Converts binary to hexadecimal string representation.
	 * 
	 * @param b value to convert
	 * @return buffered string 
	 */
	public static final String toHex(byte[] b)
	{
		return toHex(b, 0, b != null ? b.length : 0);		
	}


	/**
	 * Compares two arrays of bytes
	 * 
	 * @param a1
	 * @param a2
	 * @return true if both arrays are equal.
	 */
	public static boolean compareArrays(byte[] a1, byte[] a2) 
	{
		if (a1 == null && a2 == null)
			return true;
		
		if (a1 == null || a2 == null)
			return false;
		
		// Same reference is equal without comparing elements.
		if (a1 == a2)
			return true;
		
		if (a1.length != a2.length)
			return false;
		
		for (int i = 0; i < a1.length; i++) 
		{
			if (a1[i] != a2[i])
				return false;
		}
		
		return true;
	}


	/**
	 * Clones a byte array
	 * 
	 * @param data original data
	 * @return deep copy of the original data
	 */
	public static byte[] clone(byte[] data) 
	{
		byte[] clone = new byte[data.length];
		System.arraycopy(data, 0, clone, 0, data.length);
		
		return clone;
	}

}
