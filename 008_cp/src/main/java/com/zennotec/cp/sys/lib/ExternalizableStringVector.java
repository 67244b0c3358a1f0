/*
 * Holds strings in a Vector and stores them as a big-endian int count followed by each element in
 * modified UTF-8 through DataOutputStream, reading the same layout back with DataInputStream. Both
 * directions lock the vector for the whole pass, so other synchronized Vector calls wait until it
 * ends.
 */
package com.zennotec.cp.sys.lib;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class ExternalizableStringVector extends Vector implements Externalizable {
	public ExternalizableStringVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	public ExternalizableStringVector(int initialCapacity) {
		super(initialCapacity);
	}

	public ExternalizableStringVector(Collection c) {
		super(c);
	}

	public ExternalizableStringVector() {
		super();
	}

	/**
	 * Appends the strings read after any elements already present; a count of zero or less adds
	 * nothing.
	 */
	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		synchronized (this) {
			int size = din.readInt();
			if (size>0)
				for (int i=0;i<size;i++)
					addElement(din.readUTF());
		}

	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException partway through the
	 * stream.
	 */
	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dout = new DataOutputStream(out);
		synchronized (this) {
			dout.writeInt(elementCount);
			for (int i=0;i<elementCount;i++)
				dout.writeUTF((String)get(i));
		}
	}

}
