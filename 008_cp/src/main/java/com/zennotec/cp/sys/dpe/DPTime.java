/*
 * Holds a day number, hours, minutes and seconds, packed on the bus in three bytes. The day sits
 * in the top three bits of the first byte and the hours in its low five bits. The object converts
 * to and from colon-separated text and a stream record of four ints.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPTime extends DPObject {

	private int day;

	private int hours;

	private int minutes;

	private int seconds;

	public DPTime() {
	}

	public DPTime(String data) {
	
		// An 11-character string is read as dd:hh:mm:ss, and any other length as hh:mm:ss with day
		// 0; separators are not checked.
		if (data.length() ==11){
			day = Integer.valueOf(data.substring(0, 2)).intValue();
			hours = Integer.valueOf(data.substring(3, 5)).intValue();
			minutes = Integer.valueOf(data.substring(6, 8)).intValue();
			seconds = Integer.valueOf(data.substring(9, 11)).intValue();
		} else {
			day =0;
			hours = Integer.valueOf(data.substring(0, 2)).intValue();
			minutes = Integer.valueOf(data.substring(3, 5)).intValue();
			seconds = Integer.valueOf(data.substring(6, 8)).intValue();
		}		
	}

	public DPTime(byte[] raw) {

		// The & 0x07 after the shift strips sign extension: raw {0x6E, 0x1E, 0x0F} gives day 3,
		// hours 14, minutes 30, seconds 15.
		this((byte) (raw[0] >> 5 & 0x07), (byte) (raw[0] & 0x1F),
				(byte) (raw[1] & 0x3F), (byte) (raw[2] & 0x3F));
	}

	public DPTime(int day, int hours, int minutes, int seconds) {

		this.day = day;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;

	}

	public int getDay() {
		return day;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public String getAsString() {

		String dd = day + "";
		if (dd.length() == 1) {
			dd = "0" + dd;
		}
		String hh = hours + "";
		if (hh.length() == 1) {
			hh = "0" + hh;
		}
		String mm = minutes + "";
		if (mm.length() == 1) {
			mm = "0" + mm;
		}
		String ss = seconds + "";
		if (ss.length() == 1) {
			ss = "0" + ss;
		}

		// With every part padded to two digits this yields the 11-character form the string
		// constructor reads back.
		return dd + ":" + hh + ":" + mm + ":" + ss;
	}

	public byte[] getAsBytes() {
		byte raw[] = new byte[3];
		return getAsBytes(raw);
	}

	public byte[] getAsBytes(byte raw[]) {

		raw[2] = (byte) seconds;
		raw[1] = (byte) minutes;
		raw[0] = (byte) hours;
		// Day 3 and hours 14 pack as (3 << 5) | 14 = 0x6E; only the low five bits of hours are
		// kept.
		raw[0] = (byte) ((day << 5) | (raw[0] & 0x1F));

		return raw;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof DPTime)) {
			return false;
		} else {
			DPTime obj = (DPTime) o;
			return day == obj.day && hours == obj.hours
					&& minutes == obj.minutes && seconds == obj.seconds;
		}
	}

	public String toString() {
		return day + ":" + hours + ":" + minutes + ":" + seconds;
	}

	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.day = din.readInt();
		this.hours = din.readInt();
		this.minutes = din.readInt();
		this.seconds = din.readInt();
	}

	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);

		// Write an identifying byte so we know how to instantiate the object
		dos.writeByte(DPTime);
		// Write the externalisable data to the stream
		dos.writeInt(day);
		dos.writeInt(hours);
		dos.writeInt(minutes);
		dos.writeInt(seconds);
		dos.flush();
	}

}
