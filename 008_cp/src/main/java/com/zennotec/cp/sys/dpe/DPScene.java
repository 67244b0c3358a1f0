/*
 * Holds a scene number and an action, packed on the bus in one byte with the number in bits 0-5
 * and the action in bits 6-7. It converts them to and from "number, action" text and a two-byte
 * stream record.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPScene extends DPObject {

	public byte sc;

	public byte ac;

	public static final byte START = 0x00; // 0000 0000 = 0x00

	public static final byte PAUSE = 0x40; // 0100 0000 = 0x40

	public static final byte SAVE = (byte) 0x80; // 1000 0000 = 0x80

	public static final byte STOP = (byte) 0xC0; // 1100 0000 = 0xC0

	public DPScene() {
	}

	public DPScene(String data) {
		// Without a comma the action is START. An action word other than the four known ones
		// leaves ac at its default 0, which also equals START. "5, save" gives sc 5, ac SAVE.
		int ind = data.indexOf(',');
		if (ind < 0) {
			this.sc = Byte.valueOf(data.trim()).byteValue();
			this.ac = START;
		} else {
			this.sc = Byte.valueOf(data.substring(0, ind).trim())
					.byteValue();
			String act = data.substring(ind + 1, data.length()).trim();
			if ("start".equals(act))
				this.ac = START;
			else if ("pause".equals(act))
				this.ac = PAUSE;
			else if ("save".equals(act))
				this.ac = SAVE;
			else if ("stop".equals(act))
				this.ac = STOP;
		}
	}

	public DPScene(byte sceneNumber, byte actionType) {
		this.sc = sceneNumber;
		this.ac = actionType;
	}

	public DPScene(byte[] raw) {
		sc = (byte) (raw[0] & 0x3F);
		// Masking leaves the action bits in place, so 0x85 gives sc 5 and ac (byte) 0x80, which
		// equals SAVE and is matched by the switches below.
		ac = (byte) (raw[0] & 0xC0);
	}

	public byte getSceneNumber() {
		return sc;
	}

	public byte getActionType() {
		return ac;
	}

	public String getAsString() {
		String action = "";
		// An action value outside the four constants leaves the text empty.
		switch (ac) {
		case START:
			action = "start";
			break;
		case PAUSE:
			action = "pause";
			break;
		case SAVE:
			action = "save";
			break;
		case STOP:
			action = "stop";
			break;
		}

		return sc + ", " + action;
	}

	public byte[] getAsBytes() {
		byte raw[] = new byte[1];
		// The scene number must fit in 0..63 or it spills into the action bits; sc 5 with SAVE
		// gives 0x85.
		raw[0] = (byte) (sc | ac);
		return raw;
	}

	public void getAsBytes(byte raw[]) {
		raw[0] = (byte) (sc | ac);
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof DPScene)) {
			return false;
		} else {
			DPScene obj = (DPScene) o;
			return sc == obj.sc
					&& ac == obj.ac;
		}
	}

	public String toString() {

		String action = "";
		switch (ac) {
		case START:
			action = "START";
			break;
		case PAUSE:
			action = "PAUSE";
			break;
		case SAVE:
			action = "SAVE";
			break;
		case STOP:
			action = "STOP";
			break;
		}

		return "Scene Number: " + sc + " Action: " + action;
	}

	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.sc = din.readByte();
		this.ac = din.readByte();
	}

	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);

		// Write an identifying byte so we know how to instantiate the object
		dos.writeByte(DPObject.DPScene);
		// Write the externalisable data to the stream
		dos.writeByte(sc);
		dos.writeByte(ac);
		dos.flush();
	}

}
