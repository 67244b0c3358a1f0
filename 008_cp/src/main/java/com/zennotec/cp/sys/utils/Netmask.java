package com.zennotec.cp.sys.utils;

/**
 * Netmask.  As the Netmask is represented by an Int4Bit, any int is accepted as a netmask. 
 * Use the method validate() to check for correctness.
 */
public class Netmask extends Int4Bit {

	/** 
	 * Constructs a netmask from the string.  Useable as conversion 
	 * function for string from user input.
	 * 
	 * @param	s	string in dot-decimal notation 
	 *				(<code>'a.b.c.d'</code>), 
	 * 				one byte for each number (shorthand notation is not possible, 
	 * 				e.g., 
	 * 				<code>'192.168.10'</code>)
	 * 
	 * @exception	Exception	
	 * 				if <code>s</code> does not represent a netmask
	 */
	public Netmask (String s) throws Exception {

		super (s);
	}
	
	
	/**
	 * Constructs a netmask from an integer-value.
	 * 
	 * @param	i	4-byte-value of a netmask
	 */
	public Netmask (int i) throws Exception {

		super (i);
	}
	

	/**
	 * Verifies that an IP address is in the same network as another IP address 
	 * with respect to this netmask.
	 * 
	 * @param ia1     First IP to check for
	 * @param ia2	  Second IP to check for
	 * 
	 * @exception	Exception 	
	 * if ia1 and ia2 are not in the same network with respect to a
	 * netmask
	 */
	public void validate(IPAddress ia1, IPAddress ia2) throws Exception {
		
		// Host parts are checked first, so all-zero or all-one hosts fail before the subnet
		// comparison.
		ia1.matchesNetmask(this);
		ia2.matchesNetmask(this);
		
	 	if ((intValue() & ia1.intValue()) != (intValue() & ia2.intValue()) )
			throw new Exception (ia1+ " and " + ia2 + 
								 " are not in the same subnet described by " + 
								 this);
	}
	

	/**
	 * Verifies that the netmask has the following format: 
	 * It has to start with all bits set to 1 and end 
	 * with all bits unset to 0. 
	 * No strange forms (e.g., <code>10110111</code>) are allowed.
	 * 
	 * @exception	Exception 	if netmask does not have the right form 
	 */
	public void validate() throws Exception {
		
		boolean unsetBitFound = false;
		
		for (int i = 0; i < 32; i++) {
			if (getBit(i) == true) {
				if (unsetBitFound)
					throw new Exception ("Netmask " + toString() + 
							" is not continuous: "
							+ toBitString());
			} else {
				unsetBitFound = true;
			}
		}
	}

}
