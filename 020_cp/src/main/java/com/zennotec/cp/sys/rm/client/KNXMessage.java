/*
 * Pairs a KNX group address string with a raw byte payload. Equality and hashing compare the
 * address and the array contents, and toString renders the payload as hex bytes.
 */
package com.zennotec.cp.sys.rm.client;

import java.util.Arrays;

/**
 * Representation of a KNX message
 */
public class KNXMessage {
	private String groupAddress;
	private byte[] value;

	public KNXMessage(String groupAddress, byte[] value) {
		this.groupAddress = groupAddress;
		// The array reference is stored as given, so later changes by the caller show through
		// getValue, equals and hashCode.
		this.value = value;
	}

	public String getGroupAddress() {
		return this.groupAddress;
	}

	public byte[] getValue() {
		return this.value;
	}

	/**
	 * Compares group address and value with another message.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof KNXMessage)) {
			return false;
		}

		KNXMessage o = (KNXMessage) obj;

		if (!groupAddress.equals(o.getGroupAddress())) {
			return false;
		}

		// Arrays.equals compares the arrays element by element and treats two null arrays as
		// equal.
		return Arrays.equals(value, o.getValue());
	}

	/**
	 * Returns a hash code consistent with equals.
	 */
	public int hashCode() {
		int h = (groupAddress == null) ? 0 : groupAddress.hashCode();
		// Combining with 31 keeps this consistent with equals, because an equal address and equal
		// array contents give equal hashes.
		return 31 * h + Arrays.hashCode(value);
	}

	/**
	 * Returns as string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(new StringBuffer().append("GA=").append(groupAddress)
				.append(";").toString());
		sb.append("value={");

		for (int i = 0; i < value.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff" and is then
			// upper-cased. A single hex digit gets a leading zero, so the byte 10 prints as 0x0A.
			String bs = Integer.toHexString(0xFF & value[i]);
			bs = bs.toUpperCase();

			if (bs.length() == 1) {
				bs = new StringBuffer().append("0").append(bs).toString();
			}

			sb.append("0x").append(bs);

			if (i < value.length - 1) {
				sb.append(",");
			}
		}

		sb.append("}");
		return sb.toString();
	}
}
