/*
 * Holds a dimming step as a control flag and a small value. On the bus these share one byte, with
 * the flag at bit 3 and the value in bits 0-2; the object also converts to "flag, value" text and
 * to a boolean-plus-byte stream record.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPDimming extends DPObject {

	private boolean control;

	private byte value;

	public DPDimming() {
	}

	/**
	 * Splits at the first comma, and only the exact text "true" sets the flag, so "true, 3" gives
	 * control true, value 3.
	 */
	public DPDimming(String data) {
		String cs = data.substring(0, data.indexOf(',')).trim();
		String vs = data.substring(data.indexOf(',') + 1, data.length()).trim();
		value = Byte.valueOf(vs).byteValue();
		control = "true".equals(cs);

	}

	public DPDimming(byte[] raw) {
		// Only bit 3 and bits 0-2 are read; the other bits of the byte are ignored.
		control = DPObject.isBitSet(raw[0], 3);
		value = (byte) (raw[0] & 0x07);
	}

	public DPDimming(boolean control, byte value) {
		this.control = control;
		this.value = value;
	}

	public boolean getControl() {
		return control;
	}

	public byte getValue() {
		return value;
	}

	public String getAsString() {
		return control + ", " + value;
	}

	public byte[] getAsBytes() {
		byte raw[] = new byte[1];
		raw[0] = value;
		// Bit 3 is written after the value, so the flag overrides any bit 3 in value: value 5 with
		// control true gives 0x0D.
		raw[0] = DPObject.setBit(raw[0], 3, control);
		return raw;
	}

	public void getAsBytes(byte raw[]) {
		raw[0] = value;
		raw[0] = DPObject.setBit(raw[0], 3, control);
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof DPDimming)) {
			return false;
		} else {
			DPDimming obj = (DPDimming) o;
			return control == obj.control && value == obj.value;
		}
	}

	public String toString() {
		return "Control: " + control + " Value: " + value;
	}

	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.control = din.readBoolean();
		this.value = din.readByte();
	}

	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);

		// Write an identifying byte so we know how to instantiate the object
		dos.writeByte(DPObject.DPDimming);
		// Write the externalisable data to the stream
		dos.writeBoolean(control);
		dos.writeByte(value);
		dos.flush();
	}

}
