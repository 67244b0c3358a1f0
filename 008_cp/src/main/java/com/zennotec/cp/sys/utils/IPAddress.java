package com.zennotec.cp.sys.utils;

/**
 * IPAddress.  This implementation can only validate itself with respect to
 * a netmask.
 */
public class IPAddress extends Int4Bit {

	/** 
	 * Constructs an IP address from the string.  Useable as conversion 
	 * function for string from user input.
	 * 
	 * @param	s	string in dot-decimal notation 
	 *				(<code>'a.b.c.d'</code>), 
	 * 				one byte for each number (shorthand notation is not possible, 
	 * 				e.g., 
	 * 				<code>'192.168.10'</code>)
	 * 
	 * @exception	Exception	
	 * 				if <code>s</code> does not represent an IP address
	 */
	public IPAddress (String s) throws Exception {

		super (s);
	}
	
	
	/**
	 * Constructs an IP address from an integer-value.
	 * 
	 * @param	i	4-byte-value of an IP address
	 */
	public IPAddress (int i) {

		super (i);
	}
	

	/**
	 * Checks that the host part of the IP address with respect to the
	 * given netmask is neither all zeros nor all ones.
	 * 
	 * @param netmask netmask
	 *
	 * @exception	Exception	
	 * 				if all host bits are set to zero or all are set to one
	 * 				(not checked if all bits of the netmask are set)
	 */
	public void matchesNetmask (Netmask netmask) throws Exception {

		int hostPart = intValue() & ~netmask.intValue();
		
		// A mask with every bit set has no host part, so both checks are skipped for it.
		if (hostPart == 0 && !netmask.allBitsSet() )
			throw new Exception (
			"All host bits of the IP address are set to zero.\n"
			+ "IP address: " + toString() + "(" + toBitString() + ")\n"		
			+ "Netmask: " + netmask.toString()
			              + "(" + netmask.toBitString() + ")");				
		
		// ~mask is every host bit set, so a match means a broadcast-style host part such as .255
		// under /24.
		if (hostPart == ~netmask.intValue() && !netmask.allBitsSet() )
			throw new Exception (
			"All host bits of the IP address are set to one.\n"
			+ "IP address: " + toString() + "(" + toBitString() + ")\n"		
			+ "Netmask: " + netmask.toString()
			              + "(" + netmask.toBitString() + ")");				
	}
}
