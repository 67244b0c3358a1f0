package com.zennotec.cp.sys.dpe;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for all data point extensions.
 * 
 */
public abstract class DPObject implements Externalizable {
	
	// OBJECT DISCRIMINATORS		
	public static final byte DP2Bit = 0x01; 
	public static final byte DPDimming = 0x02;
	public static final byte DPScene = 0x03; 
	public static final byte DPTime = 0x04;
	public static final byte DPDate = 0x05;
	public static final byte DPLanguage = 0x06;	
	
	/**
	 * Returns the string representation of the dpo
	 */
	public abstract String getAsString();
	
	/**
	 * Returns the byte array representation of the dpo
	 */		
	public abstract byte[] getAsBytes();
	
	/**
	 * Sets the bit of a value, starting from 0
	 * Bits are set from first bit of first byte to last bit of 
	 * the last byte (first bit is position 0).
	 */
	public final static byte setBit(byte value, int bit, boolean set) {
        // Clears the bit, then sets it again only when set is true. Example: value 0x05, bit 3,
        // set gives 0x0D.
        int mask = 1 << bit;
        int _val = value & ~mask;
        return (byte)(set ? _val | mask : _val);
    }

	/**
	 * Returns the bit status of a given positionn of a value starting from 0
	 * Bits are set from first bit of first byte to last bit of 
	 * the last byte (first bit is position 0).
	 */
	public final static boolean isBitSet(int value, int bit) {
        int mask = 1 << bit;
        return (value & mask) != 0;
    }
	
	/**
	 * Returns the bit status of a given positionn of a value starting from 0
	 * Bits are set from first bit of first byte to last bit of 
	 * the last byte (first bit is position 0).
	 */
	public final static Boolean isBitSetB(int value, int bit) {
        int mask = 1 << bit;
        
        // Returns the shared Boolean constants instead of allocating.
        return (value & mask) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }
	
	public abstract void readObject(InputStream in) throws Exception;
	
	public abstract void writeObject(OutputStream out) throws Exception;
}
