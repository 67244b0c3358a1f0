/*
 * Stand-in for the maker's tree database (com.zalnoren.mbs.services.db.DB): a tree of named
 * nodes addressed by a path of names (the empty path is the root). Each node holds a type code
 * and a value; a node set with type 0 and no value is a plain subtree node. Setting a value
 * creates the missing nodes on its path. The tree lives in memory and is written to its file
 * (see DBManager) shortly after each change, when the last user releases it, and by backup().
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class DB {

  /** Code of a plain subtree node. */
  static final byte NODE_TYPE = 0;

  // value tags of the file format
  private static final int V_NULL = 0;
  private static final int V_STRING = 1;
  private static final int V_INT = 2;
  private static final int V_BYTE = 3;
  private static final int V_BYTES = 4;
  private static final int V_BOOLEAN = 5;
  private static final int V_LONG = 6;
  private static final int V_DOUBLE = 7;
  private static final int V_FLOAT = 8;
  private static final int V_SHORT = 9;
  private static final int V_EXTERNAL = 10;
  private static final int V_SERIAL = 11;
  private static final int FILE_MAGIC = 0x43504442; // "CPDB"

  /** A node of the tree; children keep their insertion order. */
  static class Node {
    final String name;
    byte type;
    Object value;
    boolean external;
    Node parent;
    final List<Node> children = new ArrayList<Node>();

    Node(String name) {
      this.name = name;
    }

    Node child(String name) {
      for (int i = 0; i < children.size(); i++) {
        Node n = children.get(i);
        if (n.name.equals(name)) {
          return n;
        }
      }
      return null;
    }
  }

  private final String name;
  private final File file;
  private final DBManager manager;
  private Node root = new Node("");
  int users;

  DB(String name, File file, DBManager manager) throws IOException {
    this.name = name;
    this.file = file;
    this.manager = manager;
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create DB folder " + parent);
    }
    load();
  }

  public synchronized boolean isPresent(String[] path) throws IOException {
    return find(path) != null;
  }

  /**
   * Removes the node and its subtree; a missing node is ignored. The empty path clears the tree.
   */
  public synchronized void delete(String[] path) throws IOException {
    Node n = find(path);
    if (n == null) {
      return;
    }
    if (n == root) {
      for (int i = 0; i < root.children.size(); i++) {
        root.children.get(i).parent = null;
      }
      root.children.clear();
    } else {
      n.parent.children.remove(n);
      n.parent = null;
    }
    changed();
  }

  /**
   * Sets the value and its type code. An Externalizable value is stored as the bytes its
   * writeObject writes; arrays are copied.
   */
  public synchronized void setValue(String[] path, Object value, byte type) throws IOException {
    Node n = create(path);
    if (value instanceof Externalizable) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ((Externalizable) value).writeObject(out);
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException("Cannot write " + value.getClass().getName() + " to DB: " + e, e);
      }
      n.value = out.toByteArray();
      n.external = true;
    } else {
      checkStorable(value);
      n.value = value instanceof byte[] ? ((byte[]) value).clone() : value;
      n.external = false;
    }
    n.type = type;
    changed();
  }

  public void setValue(String[] path, int value) throws IOException {
    setValue(path, Integer.valueOf(value), (byte) 4);
  }

  public void setValue(String[] path, long value) throws IOException {
    setValue(path, Long.valueOf(value), (byte) 8);
  }

  /**
   * @return the value, a copy for arrays (the stored bytes for an Externalizable), or null when
   *     the node is missing or holds none
   */
  public synchronized Object getValue(String[] path) throws IOException {
    Node n = find(path);
    if (n == null) {
      return null;
    }
    return n.value instanceof byte[] ? ((byte[]) n.value).clone() : n.value;
  }

  /**
   * Lets the object read itself from the stored bytes.
   *
   * @throws NoSuchElementException when the node is missing or holds no stored object
   */
  public void getValue(String[] path, Externalizable target) throws IOException {
    byte[] bytes;
    synchronized (this) {
      Node n = require(path);
      if (!(n.value instanceof byte[])) {
        throw new NoSuchElementException("No stored object at " + toPath(path) + " in DB " + name);
      }
      bytes = ((byte[]) n.value).clone();
    }
    try {
      target.readObject(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read " + target.getClass().getName() + " from DB: " + e, e);
    }
  }

  /**
   * @throws NoSuchElementException when the node is missing or holds no number
   */
  public synchronized int getIntValue(String[] path) throws IOException {
    Object v = require(path).value;
    if (!(v instanceof Number)) {
      throw new NoSuchElementException("No number at " + toPath(path) + " in DB " + name);
    }
    return ((Number) v).intValue();
  }

  /**
   * @throws NoSuchElementException when the node is missing or holds no number
   */
  public synchronized long getLongValue(String[] path) throws IOException {
    Object v = require(path).value;
    if (!(v instanceof Number)) {
      throw new NoSuchElementException("No number at " + toPath(path) + " in DB " + name);
    }
    return ((Number) v).longValue();
  }

  /**
   * @throws NoSuchElementException when the node is missing
   */
  public synchronized byte getType(String[] path) throws IOException {
    return require(path).type;
  }

  /**
   * Names of the node's children: kind 0 the subtree nodes (type 0), kind 1 the value nodes
   * (other types), kind 2 all.
   *
   * @return the names in insertion order, or null when the node is missing
   */
  public synchronized String[] list(String[] path, byte kind) throws IOException {
    Node n = find(path);
    if (n == null) {
      return null;
    }
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < n.children.size(); i++) {
      Node c = n.children.get(i);
      if (kind == 2 || (kind == 0) == (c.type == NODE_TYPE)) {
        names.add(c.name);
      }
    }
    return names.toArray(new String[names.size()]);
  }

  /**
   * @return the node for walking the tree, or null when it is missing
   */
  public synchronized DBNode getNode(String[] path) throws IOException {
    Node n = find(path);
    return n == null ? null : new DBNode(this, n);
  }

  /**
   * Writes the tree to its file now.
   */
  public void save() throws IOException {
    flush();
  }

  /**
   * Writes the tree to its file and copies the file to a ".bak" file beside it, which is read
   * when the file itself cannot be.
   */
  public void backup() throws IOException {
    flush();
    synchronized (this) {
      if (file.exists()) {
        Files.copy(file.toPath(), backupFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---- node access for DBNode -------------------------------------------------------------

  synchronized Object valueOf(Node n) {
    return n.value instanceof byte[] ? ((byte[]) n.value).clone() : n.value;
  }

  synchronized boolean isAttached(Node n) {
    while (n != null && n != root) {
      n = n.parent;
    }
    return n == root;
  }

  synchronized Node firstChildOf(Node n) {
    return n.children.isEmpty() ? null : n.children.get(0);
  }

  synchronized Node nextOf(Node n) {
    if (n.parent == null) {
      return null;
    }
    List<Node> siblings = n.parent.children;
    int i = siblings.indexOf(n);
    return i < 0 || i + 1 >= siblings.size() ? null : siblings.get(i + 1);
  }

  // ---- tree helpers -----------------------------------------------------------------------

  private Node find(String[] path) {
    Node n = root;
    if (path == null) {
      return n;
    }
    for (int i = 0; i < path.length && n != null; i++) {
      n = n.child(path[i]);
    }
    return n;
  }

  private Node require(String[] path) {
    Node n = find(path);
    if (n == null) {
      throw new NoSuchElementException("No node " + toPath(path) + " in DB " + name);
    }
    return n;
  }

  private Node create(String[] path) {
    Node n = root;
    for (int i = 0; path != null && i < path.length; i++) {
      if (path[i] == null) {
        throw new IllegalArgumentException("Null name in DB path " + toPath(path));
      }
      Node c = n.child(path[i]);
      if (c == null) {
        c = new Node(path[i]);
        c.parent = n;
        n.children.add(c);
      }
      n = c;
    }
    return n;
  }

  private static String toPath(String[] path) {
    if (path == null) {
      return "/";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < path.length; i++) {
      sb.append('/').append(path[i]);
    }
    return sb.length() == 0 ? "/" : sb.toString();
  }

  private static void checkStorable(Object value) throws IOException {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
        || value instanceof byte[] || value instanceof Serializable) {
      return;
    }
    throw new IOException("Value of " + value.getClass().getName() + " cannot be stored in DB");
  }

  // ---- persistence ------------------------------------------------------------------------

  private void changed() {
    manager.scheduleFlush(this);
  }

  private File backupFile() {
    return new File(file.getPath() + ".bak");
  }

  /** Writes the tree to a temporary file and moves it over the DB file. */
  void flush() throws IOException {
    byte[] data;
    synchronized (this) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(FILE_MAGIC);
      writeNode(out, root);
      out.flush();
      data = bytes.toByteArray();
    }
    synchronized (file) {
      File tmp = new File(file.getPath() + ".tmp");
      try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
        out.write(data);
      }
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
  }

  private void load() throws IOException {
    if (!file.exists() && !backupFile().exists()) {
      return;
    }
    try {
      root = read(file);
    } catch (IOException e) {
      if (!backupFile().exists()) {
        throw e;
      }
      System.out.println("[ERROR] DB " + name + ": cannot read " + file + " (" + e + "), reading the backup");
      root = read(backupFile());
    }
  }

  private static Node read(File f) throws IOException {
    try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(Files.newInputStream(f.toPath())))) {
      if (in.readInt() != FILE_MAGIC) {
        throw new IOException("Not a DB file: " + f);
      }
      return readNode(in, null);
    }
  }

  private static void writeNode(DataOutputStream out, Node n) throws IOException {
    out.writeUTF(n.name);
    out.writeByte(n.type);
    writeValue(out, n.value, n.external);
    out.writeInt(n.children.size());
    for (int i = 0; i < n.children.size(); i++) {
      writeNode(out, n.children.get(i));
    }
  }

  private static Node readNode(DataInputStream in, Node parent) throws IOException {
    Node n = new Node(in.readUTF());
    n.parent = parent;
    n.type = in.readByte();
    int tag = in.readUnsignedByte();
    n.external = tag == V_EXTERNAL;
    n.value = readValue(in, tag);
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      n.children.add(readNode(in, n));
    }
    return n;
  }

  private static void writeValue(DataOutputStream out, Object v, boolean external) throws IOException {
    if (v == null) {
      out.writeByte(V_NULL);
    } else if (external || v instanceof byte[]) {
      out.writeByte(external ? V_EXTERNAL : V_BYTES);
      byte[] b = (byte[]) v;
      out.writeInt(b.length);
      out.write(b);
    } else if (v instanceof String) {
      out.writeByte(V_STRING);
      byte[] b = ((String) v).getBytes("UTF-8");
      out.writeInt(b.length);
      out.write(b);
    } else if (v instanceof Integer) {
      out.writeByte(V_INT);
      out.writeInt(((Integer) v).intValue());
    } else if (v instanceof Byte) {
      out.writeByte(V_BYTE);
      out.writeByte(((Byte) v).byteValue());
    } else if (v instanceof Boolean) {
      out.writeByte(V_BOOLEAN);
      out.writeBoolean(((Boolean) v).booleanValue());
    } else if (v instanceof Long) {
      out.writeByte(V_LONG);
      out.writeLong(((Long) v).longValue());
    } else if (v instanceof Double) {
      out.writeByte(V_DOUBLE);
      out.writeDouble(((Double) v).doubleValue());
    } else if (v instanceof Float) {
      out.writeByte(V_FLOAT);
      out.writeFloat(((Float) v).floatValue());
    } else if (v instanceof Short) {
      out.writeByte(V_SHORT);
      out.writeShort(((Short) v).shortValue());
    } else {
      out.writeByte(V_SERIAL);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
        oos.writeObject(v);
      }
      out.writeInt(bytes.size());
      bytes.writeTo(out);
    }
  }

  private static Object readValue(DataInputStream in, int tag) throws IOException {
    switch (tag) {
      case V_NULL:
        return null;
      case V_BYTES:
      case V_EXTERNAL:
        return readBytes(in);
      case V_STRING:
        return new String(readBytes(in), "UTF-8");
      case V_INT:
        return Integer.valueOf(in.readInt());
      case V_BYTE:
        return Byte.valueOf(in.readByte());
      case V_BOOLEAN:
        return Boolean.valueOf(in.readBoolean());
      case V_LONG:
        return Long.valueOf(in.readLong());
      case V_DOUBLE:
        return Double.valueOf(in.readDouble());
      case V_FLOAT:
        return Float.valueOf(in.readFloat());
      case V_SHORT:
        return Short.valueOf(in.readShort());
      case V_SERIAL:
        try (InputStream bin = new ByteArrayInputStream(readBytes(in));
            ObjectInputStream ois = new ObjectInputStream(bin)) {
          return ois.readObject();
        } catch (ClassNotFoundException e) {
          throw new IOException("Stored value of unknown class: " + e.getMessage(), e);
        }
      default:
        throw new IOException("Bad value tag " + tag + " in DB file");
    }
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  File getFile() {
    return file;
  }
}
