/*
 * Holds a date as day, month and year ints. It converts the date to and from "yy-mm-dd" text, a
 * three-byte day/month/year array, and a stream record of a discriminator byte plus three ints.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPDate extends DPObject {

	private int day;

	private int month;

	private int year;

	public DPDate() {
	}

	/**
	 * Reads fixed positions 0-1, 3-4 and 6-7 without checking the separators, so "07-03-09" gives
	 * year 7, month 3, day 9.
	 */
	public DPDate(String data) {
		year = Integer.valueOf(data.substring(0, 2)).intValue();
		month = Integer.valueOf(data.substring(3, 5)).intValue();
		day = Integer.valueOf(data.substring(6, 8)).intValue();
	}

	public DPDate(byte[] raw) {
		// Masking with 0xff turns each signed byte back into 0..255, undoing the byte cast in
		// getAsBytes.
		this(raw[0] & 0xff, raw[1] & 0xff, raw[2] & 0xff);
	}

	public DPDate(int day, int month, int year) {
		this.day = day;
		this.month = month;
		this.year = year;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	public String getAsString() {
		// Each part is zero-padded to two digits, so year 7, month 3, day 9 gives "07-03-09".
		String yyd = year + "";
		if (yyd.length() == 1) {
			yyd = "0" + yyd;
		}
		String mmd = month + "";
		if (mmd.length() == 1) {
			mmd = "0" + mmd;
		}
		String ddd = day + "";
		if (ddd.length() == 1) {
			ddd = "0" + ddd;
		}
		return yyd + "-" + mmd + "-" + ddd;
	}

	public byte[] getAsBytes() {
		byte raw[] = new byte[3];
		return getAsBytes(raw);
	}

	public byte[] getAsBytes(byte raw[]) {
		raw[2] = (byte) year;
		raw[1] = (byte) month;
		raw[0] = (byte) day;
		return raw;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof DPDate)) {
			return false;
		} else {
			DPDate obj = (DPDate) o;
			return day == obj.day && month == obj.month && year == obj.year;
		}
	}

	public String toString() {
		return day + "-" + month + "-" + year;
	}

	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.day = din.readInt();
		this.month = din.readInt();
		this.year = din.readInt();
	}

	/**
	 * The discriminator written first is the inherited constant DPDate (0x05), not the class.
	 * readObject does not read it back, so the stream must already be past that byte.
	 */
	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);

		// Write an identifying byte so we know how to instantiate the object
		dos.writeByte(DPDate);
		// Write the externalisable data to the stream
		dos.writeInt(day);
		dos.writeInt(month);
		dos.writeInt(year);
		dos.flush();
	}

}
