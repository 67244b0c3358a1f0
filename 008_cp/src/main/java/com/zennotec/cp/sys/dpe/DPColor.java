/*
 * Holds one RGB color as three ints and converts it between a fixed-width "rrr-ggg-bbb" text form,
 * a three-byte array and a binary stream form. getAsString writes text that the String constructor
 * can parse back for values from 0 to 999.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPColor extends DPObject{

	private int r_value;
	private int g_value;
	private int b_value;

	public DPColor() {
	}

	/**
	 * Notice that the strVal has to have 3-3-3 format.
	 * 
	 * @param strVal
	 */
	public DPColor(String strVal) {
		// Each field sits at a fixed offset (0-3, 4-7 and 8-11), with separators at 3 and 7, and
		// trim drops the padding, so "  5-120-255" gives 5, 120 and 255.
		r_value = Integer.valueOf(strVal.substring(0, 3).trim()).intValue();
		g_value = Integer.valueOf(strVal.substring(4, 7).trim()).intValue();
		b_value = Integer.valueOf(strVal.substring(8, 11).trim()).intValue();
	}

	public DPColor(byte[] raw) {
		// Masking makes each signed byte unsigned, so byte -1 becomes 255 rather than -1.
		this(raw[0] & 0xff, raw[1] & 0xff, raw[2] & 0xff);
	}

	public DPColor(int red, int green, int blue) {
		this.r_value = red;
		this.g_value = green;
		this.b_value = blue;
	}

	public int getRed() {
		return this.r_value;
	}

	public int getGreen() {
		return this.g_value;
	}

	public int getBlue() {
		return this.b_value;
	}

	public String getAsString() {
		return new StringBuffer().append(getStringOf(r_value, 3)).append('-')
				.append(getStringOf(g_value, 3)).append('-').append(
						getStringOf(b_value, 3)).toString();
	}

	private String getStringOf(int val, int len) {
		// Pads on the left with spaces up to len, so 7 with len 3 becomes "  7"; a value longer
		// than len is kept whole.
		StringBuffer res = new StringBuffer(String.valueOf(val));
		while (res.length() < len)
			res.insert(0, ' ');
		return res.toString();
	}

	public byte[] getAsBytes() {
		byte[] raw = new byte[3];
		return getAsBytes(raw);
	}

	public byte[] getAsBytes(byte[] raw) {
		// Only the low 8 bits of each channel are stored, so 256 becomes 0; the caller's array
		// needs at least three elements.
		raw[2] = (byte) b_value;
		raw[1] = (byte) g_value;
		raw[0] = (byte) r_value;
		return raw;
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof DPColor))
			return false;
		DPColor obj = (DPColor) o;
		return this.r_value == obj.r_value && this.g_value == obj.g_value
				&& this.b_value == obj.b_value;
	}

	public String toString() {
		return new StringBuffer().append(r_value).append('-')
		.append(g_value).append('-').append(b_value).toString();
	}
	
	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// Reads the three ints that writeObject writes after its one-byte marker, so the stream
		// must already be past that marker.
		this.r_value = din.readInt();
		this.g_value = din.readInt();
		this.b_value = din.readInt();
	}

	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		// object type marker for colors
		dos.writeByte(7);
		dos.writeInt(this.r_value);
		dos.writeInt(this.g_value);
		dos.writeInt(this.b_value);
		dos.flush();
	}

}
