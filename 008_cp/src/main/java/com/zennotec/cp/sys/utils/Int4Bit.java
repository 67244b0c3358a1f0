package com.zennotec.cp.sys.utils;

/**
 * A 4-byte value written in dot-decimal notation ('a.b.c.d'), the base of IP addresses and
 * netmasks. Bit 0 is the most significant bit, so a netmask starts with its set bits.
 */
public class Int4Bit {

	private int value;

	/**
	 * Constructs the value from the string.
	 * 
	 * @param	s	string in dot-decimal notation, four numbers 0..255
	 * 
	 * @exception	Exception	if <code>s</code> is not in dot-decimal notation
	 */
	public Int4Bit (String s) throws Exception {

		if (s == null)
			throw new Exception ("No value given.");
		// The -1 limit keeps trailing empty strings. Without it, "1.2.3.4." would split into four
		// parts and pass.
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4)
			throw new Exception ("'" + s + "' is not in dot-decimal notation (a.b.c.d).");
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b;
			try {
				b = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new Exception ("'" + s + "' is not in dot-decimal notation (a.b.c.d).");
			}
			// parseInt accepts a leading '+', so "+1" is refused here. "-1" fails the range check.
			if (b < 0 || b > 255 || parts[i].startsWith("+"))
				throw new Exception ("'" + parts[i] + "' in '" + s + "' is not between 0 and 255.");
			v = (v << 8) | b;
		}
		value = v;
	}

	/**
	 * Constructs the value from an int.
	 * 
	 * @param	i	4-byte-value
	 */
	public Int4Bit (int i) {

		value = i;
	}

	public int intValue() {

		return value;
	}

	/**
	 * @param	i	bit index, 0 is the most significant bit, 31 the least
	 * @return	true if the bit is set
	 */
	public boolean getBit(int i) {

		// Java uses only the low five bits of the shift count, so i = 32 tests bit 0 again.
		return (value & (0x80000000 >>> i)) != 0;
	}

	public boolean allBitsSet() {

		// -1 has all 32 bits set, as in 255.255.255.255.
		return value == -1;
	}

	/**
	 * @return the bits in groups of eight, e.g. "11111111.11111111.11111111.00000000"
	 */
	public String toBitString() {

		StringBuffer sb = new StringBuffer(35);
		for (int i = 0; i < 32; i++) {
			if (i > 0 && i % 8 == 0)
				sb.append('.');
			sb.append(getBit(i) ? '1' : '0');
		}
		return sb.toString();
	}

	/**
	 * @return the value in dot-decimal notation, e.g. "192.168.1.10"
	 */
	public String toString() {

		// Unsigned shifts plus & 0xFF keep the top byte from printing as negative.
		return ((value >>> 24) & 0xFF) + "." + ((value >>> 16) & 0xFF) + "."
			+ ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
	}

}
