package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class holds two boolean values
 */
public class DP2Bit extends DPObject
{
	private boolean c;
	private boolean v;

	
	/**
	 * Constructor
	 */
	public DP2Bit()
	{
		super();
	}
	
	/**
	 * Constructor
	 * @param c value for bit 1 (control)
	 * @param v value for bit 0 (value)
	 */
	public DP2Bit(boolean c, boolean v)
	{
		this.c = c;
		this.v = v;
	}
	
	/**
	 * Constructor
	 * @param str string to create instance from
	 */
	public DP2Bit(String str)
	{
		// Expects "control,value"; without a comma indexOf returns -1 and substring throws. Any
		// text other than exactly "true" reads as false.
		String c2 = str.substring(0, str.indexOf(',')).trim();
		String v2 = str.substring(str.indexOf(',') + 1, str.length()).trim();
		c = "true".equals(c2);
		v = "true".equals(v2);
	}

	/**
	 * Constructor
	 * @param b byte data
	 */
	public DP2Bit(byte[] b)
	{
		// Bit 1 of the first byte is the control flag and bit 0 the value, so 0x03 gives control
		// and value both true.
		c = isBitSet(b[0], 1);
		v = isBitSet(b[0], 0);
	}

	public boolean getControl()
	{
		return c;
	}

	public boolean getValue()
	{
		return v;
	}
	
    /**
	  * {@inheritDoc}
	  */
	public String getAsString()
	{
		// Produces "true, false", which the String constructor parses back.
		return new StringBuffer(10).append(c).append(", ").append(v).toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getAsBytes()
	{
		byte b[] = new byte[1];
		b[0] = setBit(b[0], 0, v);
		b[0] = setBit(b[0], 1, c);
		return b;
	}

    
	/**
     * {@inheritDoc}	 
     **/
	public void getAsBytes(byte[] b) 
	{
		// Only bits 0 and 1 of b[0] change; other bits already in the caller's buffer are kept.
		b[0] = setBit(b[0], 0, v);
		b[0] = setBit(b[0], 1, c);
	}

    
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof DP2Bit))
			return false;
		DP2Bit that = (DP2Bit)obj;
		return this.c == that.c && this.v == that.v ;
	}

    public void readObject(InputStream is) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        // Order must match writeObject: control first, then value.
        c = dis.readBoolean();
        v = dis.readBoolean();
    }

    public void writeObject(OutputStream os) throws Exception {
        DataOutputStream dos = new DataOutputStream(os);
        // Type byte 1 matches the DP2Bit case in DBReader.readObject, which consumes it before
        // calling readObject here.
        dos.writeByte(1);
        dos.writeBoolean(c);
        dos.writeBoolean(v);
        dos.flush();
    }

    /**
     * The two bits as a number, control in bit 1 and value in bit 0, as getAsBytes packs them.
     */
    public Integer toInteger()
    {
        return new Integer(getAsBytes()[0]);
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return new StringBuffer("Control: ").append(c).append(" Value: ").append(v).toString();
    }
    
}
