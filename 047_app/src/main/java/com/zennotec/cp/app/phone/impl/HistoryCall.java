package com.zennotec.cp.app.phone.impl;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The historyCall object contains information about a call - time, caller
 * id number. historyCall can be object that has been answered, missed or
 * which state is unknown. It implements interface externalizable to
 * write and read its content through data streams
 * 
 */
public class HistoryCall implements Externalizable, Comparable {
	
	/** The history call is in outgoing state */
	public static final int STATUS_OUTGOING = 1;
	
	/** The incoming call has been accepted */
	public static final int STATUS_ACCEPTED = 2;
	
	/** The incoming call is rejected */
	public static final int STATUS_REJECTED = 3;
	
	/** The call was missed - there is missed call */
	public static final int STATUS_MISSED = 4;
	
	/**
	 * Marker written in place of a null string, because writeUTF cannot write null.
	 */
	private static final String NULL = "null";
	
	/** Formatted calling number */
	public String callerNumber;
	
	/** Name of the calling device */
	public String displayName;
	
	/** The call date */
	public long time;
	
	/** 
	 * The call status that can be one of the following
	 * STATUS_OUTGOING,
	 * STATUS_ACCEPTED,
	 * STATUS_REJECTED,
	 * STATUS_MISSED */
	public int callStatus;
	
	/** 
	 * Full parameter constructor
	 * @param number The number on which the call is made for outgoing call 
	 * @param displayName The name of the calling device
	 * @param time The time of the call
	 * @param callStatus The status of the call
	 */
	public HistoryCall (final String number, final String displayName, final long time, final int callStatus) {
		this.callerNumber = number;
		this.displayName = displayName;
		this.time = time;
		this.callStatus = callStatus;
	}	
	
	/**
	 * Default constructor
	 */
	public HistoryCall () {
		
	}	
	
	public String toString(){
		// the call is shown by its display name
		return displayName;
	}
	
	/**
	 * Helper method used to write a string to data output
	 * @param dout The DataOutput
	 * @param s The String
	 * @throws IOException
	 */
	private static void writeString(final DataOutput dout, String s) throws IOException {
		if (s != null) {
			dout.writeUTF (s);
		}
		else {
			// A real string equal to "null" is written the same way and reads back as null.
			dout.writeUTF (NULL);
		}
		
	}
	
	/**
	 * Helper method to read String from data input
	 * @param din The DataInput
	 * @return the read string, if string read is == "null", 
	 * 		returns null, indicating that the object has no data
	 * @throws IOException
	 */
	private static String readString(final DataInput din) throws IOException {
		String str = din.readUTF();
		if (str.equals(NULL)) {
			str = null;
		}
		return str;
	}
	
	/**
	 * The field order here, two strings, then a long, then an int, must match readObject exactly,
	 * or the stream is read out of step.
	 */
	public void writeObject(final OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream (out);
		writeString(dout, this.callerNumber);
		writeString(dout, this.displayName);
		dout.writeLong(this.time);
		dout.writeInt(this.callStatus);		
	}

	public void readObject(final InputStream in) throws IOException {
		DataInputStream din = new DataInputStream (in);
		this.callerNumber = readString(din);
		this.displayName  = readString(din);
		this.time   	  = din.readLong();
		this.callStatus   = din.readInt();
	}

	// compare by display name
	public int compareTo(Object object) {
		// This compares toString(), which returns displayName; a null display name
		// sorts before any other.
		String own = this.toString();
		String other = object.toString();
		if (own == null) {
			return other == null ? 0 : -1;
		}
		if (other == null) {
			return 1;
		}
		return own.compareTo(other);
	}	
}
