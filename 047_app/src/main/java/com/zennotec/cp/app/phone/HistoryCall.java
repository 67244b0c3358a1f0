/*
 * Records one call in the history (peer address, time and a STATUS_ code) and writes itself to, or
 * rebuilds itself from, a byte stream. writeObject and readObject must keep the same field order.
 */
package com.zennotec.cp.app.phone;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds data about the received and dialed calls.
 */
public class HistoryCall implements Externalizable, Comparable {
	public static final int STATUS_OUTGOING = 1;
	public static final int STATUS_ACCEPTED = 2;
	public static final int STATUS_REJECTED = 3;
	public static final int STATUS_MISSED = 4;
	
	/**
	 * Written in place of a null string, since writeUTF cannot take null; a real name or number
	 * equal to it reads back as null.
	 */
	private static final String NULL = "null";
	
	private TelephoneAddress address;
	
	/** The moment of a call. */
	public long time;
	
	/** Call Status: OUTGOING, ACCEPTED, REJECTED, MISSED */
	public int callStatus;
	
	public HistoryCall(TelephoneAddress addr, long time, int callStatus) {
		this.address = addr;
		this.time = time;
		this.callStatus = callStatus;
	}

	public HistoryCall() {
		
	}
	
	public TelephoneAddress getAddress(){
		return address;
	}
	
	public String toString(){
		return address.toString();
	}

	private static void writeString(DataOutput dout, String value) throws IOException {
		if (value != null){
			dout.writeUTF(value);
		} else {
			dout.writeUTF(NULL);
		}
	}
	
	private static String readString(DataInput din) throws IOException {
		String value = din.readUTF();
		if( value.equals(NULL) ) {
			value = null;
		}
		return value;
	}

	/**
	 * Writes number, name, time and status in that order. displayNumber is not stored.
	 */
	public void writeObject(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		
		//caller number
		String callerNumber = address.getNumber();
		writeString(dout, callerNumber);
		
		//display name
		String displayName = address.getName();
		writeString(dout, displayName);
		
		//time
		dout.writeLong(time);
		
		//status
		dout.writeInt(callStatus);
	}

	/**
	 * Replaces the address with a new one built from the stored name and number, so displayNumber
	 * comes back null.
	 */
	public void readObject(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		
		String callerNumber = readString(din);
		String name = readString(din);
		address = new TelephoneAddress(name, callerNumber);
		time = din.readLong();
		callStatus = din.readInt();
	}

	/**
	 * Compares address strings, which begin with the name, so calls sort by peer name, then by
	 * number.
	 */
	public int compareTo(Object o) {
		return toString().compareTo(o.toString());
	}

}
