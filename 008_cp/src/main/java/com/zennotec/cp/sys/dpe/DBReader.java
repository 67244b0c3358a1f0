/*
 * Reads one data point from a stream: a leading type byte picks which DPObject subclass to create,
 * and that object then reads its own fields from the same stream, as DP2Bit does after writing its
 * type byte 1. The single shared instance keeps only the latest result for getObject, and writing
 * is not supported.
 */
package com.zennotec.cp.sys.dpe;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

public class DBReader implements Externalizable
{
	private DPObject dp;
	private static DBReader instance;

	private DBReader()
	{
	}


	public static DBReader getInstance()
	{
		if (instance == null)
			instance = new DBReader();		
		return instance;			
	}
	
	
	public DPObject getObject()
	{
		return dp;	
	}
	

	public void readObject(InputStream is) throws Exception
	{
		// Cleared first so that an unknown type byte, or -1 at end of stream, leaves getObject
		// returning null.
		dp = null;
		int objType = is.read();	
		switch (objType)
		{
			case 1:
			    dp = new DP2Bit();
			    ((Externalizable)dp).readObject(is);
				break;		
			case 2:
			    dp = new DPDimming();
			    ((Externalizable)dp).readObject(is);
				break;			
			case 3:
			    dp = new DPScene();
			    ((Externalizable)dp).readObject(is);
				break;			
			case 4:
			    dp = new DPTime();
			    ((Externalizable)dp).readObject(is);
				break;			
			case 5:
			    dp = new DPDate();
			    ((Externalizable)dp).readObject(is);
				break;
			case 6:				
			    dp = new DPLanguage();
			    ((Externalizable)dp).readObject(is);
				break;
			case 7:
			    dp = new DPColor();
			    ((Externalizable)dp).readObject(is);
				break;
			default:
				// unknown type: leave dp as null
				break;
		}
	}
	

	
	public void writeObject(OutputStream os) throws Exception
	{
		throw new UnsupportedOperationException("This method must not be called!");
	}
	
}
