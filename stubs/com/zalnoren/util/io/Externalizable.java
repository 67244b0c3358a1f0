/*
 * Stand-in for the maker's stream serialization interface (com.zalnoren.util.io.Externalizable):
 * an object that writes itself to and reads itself from a byte stream.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {

  void writeObject(OutputStream out) throws Exception;

  void readObject(InputStream in) throws Exception;
}
