/*
 * Holds a language tag of at most four characters, defaulting to "enUS". It converts the tag to
 * and from a space-padded byte array, plain text, and a UTF stream record.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPLanguage extends DPObject {

	String sequence = "enUS";
	
	public DPLanguage()
	{		
	}
	
	public DPLanguage(String data)
	{
		if (data.length() > 4)
		{
			data = data.substring(0, 4);
		}
		
		sequence = data;
	}
	
	public DPLanguage(byte [] raw)
	{
		// replace control characters with spaces
		int len = Math.min(raw.length, 4);
		for (int i=0; i<len; i++)
		{
			// Bytes are signed, so control characters and any byte of 0x80 or above both test
			// below 32 and become spaces. The caller's array is changed in place.
			if (raw[i] < 32)
			{
				raw[i] = 32;
			}
		}
		
		sequence = new String(raw, 0, len);
	}
	
	public byte[] getAsBytes()
	{
		return getAsBytes(new byte[4]);	
	}
	
	public byte[] getAsBytes(byte [] raw)
	{
		// Each char is cast to its low eight bits and the rest is space-padded, so "de" gives 'd',
		// 'e', 32, 32. raw must be at least as long as the sequence.
		for(int i = 0; i < sequence.length(); i++){			
			raw[i] = (byte)sequence.charAt(i);
		}
		
		for(int i = sequence.length(); i < raw.length; i++){
			raw[i] = 32;
		}
		
		return raw;
	}
	
	public String getAsString()
	{
		return sequence;
	}
	
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		
		if (!(o instanceof DPLanguage))
		{
			return false;
		}
		else	
		{
			DPLanguage obj = (DPLanguage) o;			
			return sequence.equals(obj.sequence);		
		}
	}
	
	public String toString()
	{
		return sequence;
	}	

	public void readObject(InputStream in) throws Exception
	{
		DataInputStream din = new DataInputStream(in);
		this.sequence = din.readUTF();
	}

	public void writeObject(OutputStream out) throws Exception
	{		
		DataOutputStream dos = new DataOutputStream(out);

		// Write an identifying byte so we know how to instantiate the object
		dos.writeByte(DPObject.DPLanguage);
		// Write the externalisable data to the stream
		dos.writeUTF(sequence);	
		dos.flush();
	}
	
}
