package com.zennotec.cp.sys.utils;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The <code>ConfigUtils</code> class provide service methods to print
 * configuraion node and node's properties, creating property value, etc.
 * 
 */
public class ConfigUtils {

  public static final String MINUS_CHAR = "-";

  public static final String DIEZ_CHAR = "#";

  public static final String ZERO_CHAR = "0";

  /**
   * Hexadecimal string prefix.
   */
  public static final String RAD16_0x = "0x";

  /**
   * Hexadecimal string prefix.
   */
  public static final String RAD16_0X = "0X";

  /**
   * Fractional part of number (must be ignored)
   */
  public static final String DOT_ZERO = ".0";

  private static WeakHashMap pool = new WeakHashMap(101);
  
  private static final String chars[] = new String[128];
  static {
    chars['&'] = "&amp;";
    chars['<'] = "&lt;";
    chars['>'] = "&gt;";
    chars['\"'] = "&quot;";
    chars['\''] = "&#039;";
  }
  
  public static String escapeText(String text) {
    final StringBuffer result = new StringBuffer();
    
    for (int i = 0; i < text.length(); i ++) {
      final char c = text.charAt(i);
      // Only ASCII characters are looked up in the table; all others are copied unchanged. Null
      // text throws NullPointerException.
      if (c < 128) {
        if (chars[c] != null) {
          result.append(chars[c]);
        } else {
          result.append(c);
        }
      } else {
        result.append(c);
      }
    }
    
    return result.toString();
  }

  /**
   * Return name of the property value class object of given object. If the
   * property value object can not be recognized by utility class, it will throw
   * runtime <code>IllegalArgumentException</code>
   * 
   * @param value
   *          property value object from which property type would be retrived
   * @return name of the property type
   */
  public static String getPropertyTypeAsString(Object value) {
    // These names are the type strings that createPropertyValue0 dispatches on. A null value
    // reaches the last branch and throws NullPointerException.
    if (value instanceof String) {
      return "string";
    } else if (value instanceof Integer) {
      return "int";
    } else if (value instanceof Byte) {
      return "byte";
    } else if (value instanceof Boolean) {
      return "boolean";
    } else if (value instanceof Long) {
      return "long";
    } else if (value instanceof Double) {
      return "double";
    } else if (value instanceof Float) {
      return "float";
    } else if (value instanceof byte[]) {
      return "byte[]";
    } else if (value instanceof DP2Bit) {
      return "DP2Bit";
    } else if (value instanceof DPDate) {
      return "DPDate";
    } else if (value instanceof DPDimming) {
      return "DPDimming";
    } else if (value instanceof DPScene) {
      return "DPScene";
    } else if (value instanceof DPTime) {
      return "DPTime";
    } else if (value instanceof DPLanguage) {
      return "DPLanguage";
    } else if (value instanceof short[]) {
      return "short[]";
    } else {
      System.out.println("UNKNOWN PROPERTY CLASS TYPE: " + value.getClass().getName());
      throw new IllegalArgumentException("Not supported config property value object: " + value.getClass().getName());
    }
  }

  /**
   * Return index of the property value type. If the property value object can
   * not be recognized by utility class, it will return '-1'.
   * 
   * @param value
   *          property value object from which property type would be retrived
   * @return code of the property type
   */
  public static byte getPropertyTypeAsByte(Object value) {
    // The codes equal the tags that writePropertyValue writes for the same types. DP values are
    // not mapped here and also give -1. A null value throws NullPointerException.
    if (value instanceof String) {
      return (byte) 1;
    } else if (value instanceof Integer) {
      return (byte) 2;
    } else if (value instanceof Byte) {
      return (byte) 3;
    } else if (value instanceof Boolean) {
      return (byte) 4;
    } else if (value instanceof Long) {
      return (byte) 5;
    } else if (value instanceof Double) {
      return (byte) 6;
    } else if (value instanceof Float) {
      return (byte) 7;
    } else if (value instanceof byte[]) {
      return (byte) 8;
    } else if (value instanceof short[]) {
      return (byte) 14;
    } else {
      System.out.println("UNKNOWN PROPERTY CLASS TYPE: " + value.getClass().getName());
      return -1;
    }
  }
  
  /**
   * Reset feature of pool- all previous values are now considered
   * inaccessible and garbage collectable. New values now looked forward
   * in the pool.
   */
  public static void resetPool() {
    // Only the Boolean and Number pool is cleared; interned strings are not affected.
    pool.clear();
  }
  
  public static String fromPool(String str) {
    return str.intern();
  }
  
  public static Object fromPool(Object obj) {
    // Strings are interned. Boolean and Number values are shared through the weak pool, so values
    // that are equal by equals become one instance; Integer 1 and Long 1 stay distinct. Arrays and
    // DP values are returned as given.
    if (obj instanceof String) {
      String str = (String)obj;
      str = str.intern();
      obj = str;
    } else if (obj != null && (obj instanceof Boolean || obj instanceof Number)) {
      Object base = pool.get(obj);
      if (base != null) {
        obj = null;
        obj = base;
      } else {
        pool.put(obj, obj);
      }
    }
    return obj;
  }
  
  /**
   * Create the configuration property value on the base of given value
   * representation and related typecode.
   * 
   * @param valueStr
   *          - string representation of the value
   * @param type
   *          - string representation of the type
   * @return configuration property value object
   * @throws java.lang.IllegalArgumentException
   *           if given type not supported, or parsing error occured
   * 
   */
  public static Object createPropertyValue(String valueStr, String type) {
    final Object obj = createPropertyValue0(valueStr, type);
    return fromPool(obj);
  }
  
  private static Object createPropertyValue0(String valueStr, String type) {
    try {
      // A null type is read as "string". An empty type makes charAt throw, and the catch below
      // reports that as IllegalArgumentException.
      if (type == null) {
        type = "string";
      }
      final int typeSize = type.length();
      final char char0 = type.charAt(0);
      // The type is chosen from its first character and its length only, so type names must be
      // exactly the ones getPropertyTypeAsString returns: "DP2Bit", "DPDate" and "DPTime" (six
      // characters, told apart by the third), "DPScene" (7), "DPDimming" (9) and "DPLanguage"
      // (10).
      switch (char0) {
        case 'D':
          if(typeSize == 6)
          {
              final char char2 = type.charAt(2);
              if(char2 == '2')
                  return new DP2Bit(valueStr);
              if(char2 == 'D')
                  return new DPDate(valueStr);
              if(char2 == 'T')
                  return new DPTime(valueStr);
          }
          if(typeSize == 7)
              return new DPScene(valueStr);
          if(typeSize == 9)
              return new DPDimming(valueStr);
          if(typeSize == 10)
              return new DPLanguage(valueStr);
          break;
        // Among 'b' names, "boolean" has length 7, "byte" 4 and "byte[]" 6. Any other 'b' name
        // falls through and is parsed as a double.
        case 'b':
          if(typeSize == 7){
            // Only the length is tested: any four-character value, "true" included, gives TRUE,
            // and every other value gives FALSE.
            return (valueStr.length()==4)?Boolean.TRUE:Boolean.FALSE;
          }else if (typeSize == 4) {
            return new Byte(Byte.parseByte(valueStr));
          }else if (typeSize == 6) {
            byte[] value = null;
            try{
              value = ConfigUtils.decodeByteArray(valueStr);
            }catch (Exception e) {
              System.out.println("FAILED TO DECODE BYTE[] '"+valueStr+"'");
              // A bad array literal gives null instead of an exception, and fromPool passes null
              // through unchanged.
              return null;
            }
            return value;
          }
          // other 'b' types fall through and are parsed as double
        case 'd':
          return new Double(Double.parseDouble(valueStr));
        case 'f':
          return new Float(Float.parseFloat(valueStr));
        // "string" has length 6 and "short[]" 7. Any other 's' name falls through and is parsed as
        // an int.
        case 's':
          if (typeSize == 6) {
            return valueStr;
          } else if (typeSize == 7){
            short[] value = null;
            try{
              value = ConfigUtils.decodeShortArray(valueStr);
            }catch (Exception e) {
              System.out.println("FAILED TO DECODE SHORT[] '"+valueStr+"'");
              return null;
            }
            return value;
          }
          // other 's' types fall through and are parsed as int
        case 'i':
          return new Integer(Integer.parseInt(valueStr));
        case 'l':
          return new Long(Long.parseLong(valueStr));
        default:
          break;
      }
      throw new IllegalArgumentException("Not supported property type '" + type + "'");
    } catch (RuntimeException re) {
      final String message = "Invalid value: '" + valueStr + "' or type: '" + type + "', problem: " + re.getMessage();
      System.out.println(message);
      re.printStackTrace();
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Parse string representation of node path to array of name elements of the
   * path.
   * 
   * @param path
   *          node path
   * @return array of node names
   */
  public static String[] pathToTree(String path) {
    // Repeated, leading or trailing slashes produce no empty names: "/a//b/" gives {"a", "b"}.
    final StringTokenizer st = new StringTokenizer(path, "/");
    final String[] tree = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      tree[i] = st.nextToken();
      i++;
    }
    return tree;
  }

  public static String[] pathToTree(String path, String deliter) {
    // Each character of deliter is a separate delimiter, not part of one multi-character
    // separator.
    final StringTokenizer st = new StringTokenizer(path, deliter);
    final String[] tree = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      tree[i] = st.nextToken();
      i++;
    }
    return tree;
  }

  /**
   * The path is joined without a leading slash, so {"a", "b"} gives "a/b". A null array gives "".
   */
  public static String treeToPath(String[] tree) {
    if (tree == null) {
      return "";
    }
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < tree.length; i++) {
      sb.append(tree[i]);
      if (i < tree.length - 1) {
        sb.append("/");
      }
    }
    return sb.toString();
  }

  public static String treeToPath(String[] tree, String deliter) {
    if (tree == null) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < tree.length; i++) {
      sb.append(tree[i]);
      if (i < tree.length - 1) {
        sb.append(deliter);
      }
    }
    return sb.toString();
  }
  
  /**
   * Create new array based on given arrays.
   * @param tree First tree to copy from
   * @param subTree Next tree to append
   * @return Merged tree
   */
  public static String[] combineTree(final String[] tree, final String[] subTree) {
    // When one side is null, the other array itself is returned, not a copy.
    if (tree == null) {
      return subTree;
    }
    if (subTree == null) {
      return tree;
    }
    final String[] newarray;
    newarray = new String[tree.length + subTree.length];
    System.arraycopy(tree, 0, newarray, 0, tree.length);
    System.arraycopy(subTree, 0, newarray, tree.length, subTree.length);
    return newarray;
  }

  public static ConfigNode readConfigNode(DataInputStream in) throws Exception {
    final ConfigNode configNode = new ConfigNode();
    configNode.readExternal(in);
    return configNode;
  }

  public static void writeConfigNode(DataOutputStream out, ConfigNode configNode) throws Exception {
    configNode.writeExternal(out);
  }

  public static StateNode readStateNode(DataInputStream in) throws Exception {
    final StateNode stateNode = new StateNode();
    stateNode.readExternal(in);
    return stateNode;
  }

  public static void writeStateNode(DataOutputStream out, StateNode stateNode) throws Exception {
    stateNode.writeExternal(out);
  }

  /**
   * Read property value from given data input stream and if property value is
   * in byte presentation
   * 
   * @param in
   *          input stream
   * @return property value in object presentation
   * @throws java.io.IOException
   *           on IO errors
   * @throws java.lang.IllegalArgumentException
   *           in case of unsupported property type
   */
  public static Object readPropertyValue(DataInput in) throws IOException {
    final Object temp = readPropertyValue0(in);
    return fromPool(temp);
  }
  
  private static Object readPropertyValue0(DataInput in) throws IOException  {
    final byte type = in.readByte();
    // Codes and field order must match writePropertyValue exactly, or stored data is misread.
    // Codes 9 to 13 and 15 have no counterpart in getPropertyTypeAsByte.
    switch (type) {
      case 1:
        return in.readUTF();
      case 2:
        return new Integer(in.readInt());
      case 3:
        return new Byte(in.readByte());
      case 4:
        return new Boolean(in.readBoolean());
      case 5:
        return new Long(in.readLong());
      case 6:
        return new Double(in.readDouble());
      case 7:
        return new Float(in.readFloat());
      case 8:
        // The length prefix comes from the stream, and a negative value makes the array creation
        // throw NegativeArraySizeException.
        final int size = in.readInt();
        byte[] value = new byte[size];
        in.readFully(value);
        return value;
      case 9:
        return new DP2Bit(in.readBoolean(), in.readBoolean());
      case 10:
        return new DPDate(in.readInt(), in.readInt(), in.readInt());
      case 11:
        return new DPDimming(in.readBoolean(), in.readByte());
      case 12:
        return new DPScene(in.readByte(), in.readByte());
      case 13:
        return new DPTime(in.readInt(), in.readInt(), in.readInt(), in.readInt());
      case 14:
        final int size1 = in.readInt();
        short[] value1 = new short[size1];
        for (int i = 0; i < size1; i++) 
        {
        	value1[i] = in.readShort();
        }
        return value1;
      case 15:
        return new DPLanguage(in.readUTF());
      default:
        System.out.println("UNKNOWN PROPERTY TYPE: " + type);
        throw new IllegalArgumentException("Not supported property type: " + type);
    }
  }

  /**
   * Writes a one-byte type code followed by the payload, in the layout readPropertyValue0 expects.
   * A null value reaches the last branch and throws NullPointerException.
   */
  public static void writePropertyValue(DataOutput out, Object value) throws IOException {
    if (value instanceof String) {
      final String pValue = (String) value;
      out.writeByte(1);
      // writeUTF throws UTFDataFormatException when the encoded string is longer than 65535 bytes.
      out.writeUTF(pValue);
    } else if (value instanceof Integer) {
      final int pValue = ((Integer) value).intValue();
      out.writeByte(2);
      out.writeInt(pValue);
    } else if (value instanceof Byte) {
      final byte pValue = ((Byte) value).byteValue();
      out.writeByte(3);
      out.writeByte(pValue);
    } else if (value instanceof Boolean) {
      final boolean pValue = ((Boolean) value).booleanValue();
      out.writeByte(4);
      out.writeBoolean(pValue);
    } else if (value instanceof Long) {
      final long pValue = ((Long) value).longValue();
      out.writeByte(5);
      out.writeLong(pValue);
    } else if (value instanceof Double) {
      final double pValue = ((Double) value).doubleValue();
      out.writeByte(6);
      out.writeDouble(pValue);
    } else if (value instanceof Float) {
      final float pValue = ((Float) value).floatValue();
      out.writeByte(7);
      out.writeFloat(pValue);
    } else if (value instanceof byte[]) {
      final byte[] pValue = (byte[]) value;
      out.writeByte(8);
      out.writeInt(pValue.length);
      out.write(pValue);
    } else if (value instanceof DP2Bit) {
      final DP2Bit pValue = (DP2Bit) value;
      out.writeByte(9);
      out.writeBoolean(pValue.getControl());
      out.writeBoolean(pValue.getValue());
    } else if (value instanceof DPDimming) {
      final DPDimming pValue = (DPDimming) value;
      out.writeByte(11);
      out.writeBoolean(pValue.getControl());
      out.writeByte(pValue.getValue());
    } else if (value instanceof DPScene) {
      final DPScene pValue = (DPScene) value;
      out.writeByte(12);
      out.writeByte(pValue.getSceneNumber());
      out.writeByte(pValue.getActionType());
    } else if (value instanceof DPTime) {
      // Fields are written as day, hours, minutes, seconds, the same order in which
      // readPropertyValue0 reads them back.
      final DPTime pValue = (DPTime) value;
      out.writeByte(13);
      out.writeInt(pValue.getDay());
      out.writeInt(pValue.getHours());
      out.writeInt(pValue.getMinutes());
      out.writeInt(pValue.getSeconds());
    } else if (value instanceof DPDate) {
      final DPDate pValue = (DPDate) value;
      out.writeByte(10);
      out.writeInt(pValue.getDay());
      out.writeInt(pValue.getMonth());
      out.writeInt(pValue.getYear());
    } else if (value instanceof DPLanguage) {
      final DPLanguage pValue = (DPLanguage) value;
      out.writeByte(15);
      out.writeUTF(pValue.getAsString());
    } else if (value instanceof short[]) {
      final short[] pValue = (short[]) value;
      out.writeByte(14);
      out.writeInt(pValue.length);
      for (int i = 0; i < pValue.length; i++)
      {
      	out.writeShort(pValue[i]);
      }
    } else {
      System.out.println("UNKNOWN PROPERTY CLASS VALUE: " + value.getClass().getName());
      throw new IllegalArgumentException("Not supported property value object: " + value.getClass().getName());
    }
  }
  
  /**
   * Parse and decode bytes array sharply delimited by comma.
   * Fractional part for numbers will be ignored.
   * @param bytestr bytes array represented by string
   * @return byte array
   * @throws Exception in case of parsing error or invalid format, or range
   */
  public static byte[] decodeByteArray(String bytestr) throws Exception{
    String[] str = parseArray(bytestr);
    return initByteArray(str);
  }
  
  /**
   * Parse and decode shorts array sharply delimited by comma.
   * @param shortstr shorts array represented by string
   * @return short array
   * @throws Exception in case of parsing error or invalid format, or range
   */
  public static short[] decodeShortArray(String shortstr) throws Exception{
    String[] str = parseArray(shortstr);
    return initShortArray(str);
  }
  
  private static String[] parseArray(String arraystr) throws Exception{
    // StringTokenizer skips empty tokens, so "1,,2" yields two elements and an empty string yields
    // an empty array.
    StringTokenizer st =  new StringTokenizer(arraystr, ",");
    String[] str = new String[st.countTokens()];
    int i = 0;
      
    while (st.hasMoreTokens()) 
    {
      str[i] = st.nextToken().trim();
      i++;
    } 
    return str;
  }
  
  private static byte[] initByteArray (String[] str) throws Exception{
    byte[] bytearray = new byte[str.length];
      
    for (int i = 0; i < str.length; i++) 
    {
      bytearray[i] = decodeByte(str[i]);
    } 
    return bytearray;
  }
  
  private static short[] initShortArray (String[] str) throws Exception{
    short[] shortarray = new short[str.length];
      
    for (int i = 0; i < str.length; i++) 
    {
      // Shorts accept only decimal input and, unlike bytes, throw NumberFormatException when out
      // of range.
      shortarray[i] = Short.parseShort(str[i]);
    } 
    return shortarray;
  }
  
  /**
   * Convert a <code>String</code> to a <code>byte</code>.
   * <p/>
   * 
   * Accepts decimal, hexadecimal, and octal numbers given by the following
   * grammar:
   * <p/>
   * 
   * <dl>
   * <dt><i> DecodableString:</i></dt>
   * <dd> Sign<sub>opt</sub> DecimalNumeral </dd>
   * <dd> Sign<sub>opt</sub> 0x HexDigits </dd>
   * <dd> Sign<sub>opt</sub> 0X HexDigits </dd>
   * <dd> Sign<sub>opt</sub> # HexDigits </dd>
   * <dd> Sign<sub>opt</sub> 0 OctalDigits </dd>
   * <dt><i> Sign: </i></dt>
   * <dd> <code> - </code> </dd>
   * </dl>
   * 
   * <p/>
   * 
   * Everything from the first ".0" on is ignored. The sequence of characters
   * following an optional sign and/or radix specifier ("0x", "0X", "#", or
   * leading zero) is parsed as an integer with the indicated radix (10, 16,
   * or 8) and then narrowed to a byte.
   * <p/>
   * 
   * @param nm
   *          the <code>String</code> to decode.
   * 
   * @return the byte value represented by the <code>String</code> argument.
   * 
   * @throws NumberFormatException
   *           if the <code>String</code> does not contain a parsable number.
   */
  public static byte decodeByte(String nm) throws NumberFormatException {
    // For example, "-0x1F" gives -31, "#FF" gives 255 narrowed to -1, "010" is octal 8, and "200"
    // wraps to -56.
    int radix = 10;
    int index = 0;
    boolean negative = false;
    Integer result;

    if (nm.startsWith(MINUS_CHAR)) {
      negative = true;
      index++;
    }
    // ignore fractional part
    int ind = nm.indexOf(DOT_ZERO);
    // Everything from the first ".0" on is dropped, so "12.05" becomes "12". The sign check above
    // still applies.
    if (ind != -1) {
      nm = nm.substring(0,ind);
    }
    if (nm.startsWith(ConfigUtils.RAD16_0x, index) || nm.startsWith(ConfigUtils.RAD16_0X, index)) {
      index += 2;
      radix = 16;
    } else if (nm.startsWith(ConfigUtils.DIEZ_CHAR, index)) {
      index++;
      radix = 16;
    } else if (nm.startsWith(ConfigUtils.ZERO_CHAR, index) && nm.length() > 1 + index) {
      index++;
      radix = 8;
    }

    // A second minus after the prefix, as in "-0x-1", is rejected here before Integer.valueOf sees
    // it.
    if (nm.startsWith(MINUS_CHAR, index)) {
      throw new NumberFormatException("Negative sign in wrong position");
    }

    try {
      String constant = negative ? new String(MINUS_CHAR + nm.substring(index)) : nm.substring(index);
      // The value is parsed as an int and then narrowed by byteValue, so values outside -128..127
      // wrap instead of failing.
      result = Integer.valueOf(constant, radix);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Can not cast to byte'" + nm+ "'");
    }

    return result.byteValue();
  }

  /**
   * Return String hex representation of byte array.
   * 
   * @param array
   *          byte array for translation
   * @return string hex representation, can not be <code>null</code>
   */
  public static String toHex(byte[] array) {
    if (array == null || array.length == 0)
      return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      // Masking with 0xff keeps negative bytes positive, and single digits are padded: {10, -1}
      // gives "0x0A, 0xFF".
      String bs = Integer.toHexString(array[i] & 0xff);
      bs = bs.toUpperCase();

      if (bs.length() == 1) {
        bs = "0" + bs;
      }

      sb.append("0x").append(bs);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  private static final long NUM = 2182931844201001696L;
  private static final long OK_CRC = 2182931254289320570L;
  private static final long NUM2 = 6879525576774035121L;
  private static final long OK_CRC2 = -6554500159631137264L;
  /**
   * Test provided file as valid CPZIP file.
   * 
   * @param file
   *          archive file
   * @return true if CPZIP is valid
   */
  public static boolean validateCPZIP(String file) {
    long crc = 0;
    ZipFile zFile = null;
    try {
      zFile = new ZipFile(file);
      Enumeration entries = zFile.entries();
      String crcS = null;
      ZipEntry mf = null;
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        // Only this exact, case-sensitive name is left out of the sum and read as the manifest.
        if ("META-INF/manifest.mf".equals(entry.getName())) {
          mf = entry;
          continue;
        }
        // The CRCs of all other entries are added as longs, and the sum wraps on overflow.
        crc += entry.getCrc();
      }
      // zunächst die crc lesen
      InputStream in = zFile.getInputStream(mf);
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      String line = r.readLine();
      // Only the length of the prefix is skipped; its text is never compared. The number must be
      // on the first manifest line.
      crcS = line.substring("CPBigTableCrc32: ".length());
      zFile.close();
      // Crc vergleichen
      long zCRC = Long.parseLong(crcS);
      
      // The archive is accepted when the stored number equals OK_CRC, or equals the entry sum
      // XORed with NUM.
      return zCRC == ConfigUtils.OK_CRC || ((crc ^ NUM) == zCRC);
    } catch (Exception ex) {
      
      if (zFile != null) {
        try {
          zFile.close();
        } catch (Exception e) {
        }
      }
      // A missing manifest, an empty manifest, a non-numeric value or any I/O failure all end here
      // as false.
      return false;
    }

  }
    /**
   * Test provided file as valid CPZIP file of version R2.
   * 
   * @param file
   *          archive file
   * @return 0 if CPZIP is valid, 1 if it is corrupted or unreadable,
   *         2 if its version is not R2
   */
  public static int validateCPZIP2(String file) {
    long crc = 0;
    ZipFile zFile = null;
    try {
      zFile = new ZipFile(file);
      Enumeration entries = zFile.entries();
      String crcS = null;
      ZipEntry mf = null;
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if ("META-INF/manifest.mf".equals(entry.getName())) {
          mf = entry;
          continue;
        }
        crc += entry.getCrc();
      }
      // zunächst die crc lesen
      InputStream in = zFile.getInputStream(mf);
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      String line = r.readLine();
      crcS = line.substring("CPBigTableCrc32: ".length());
      line = r.readLine();
      // The version must be on the second manifest line, and only "R2" after trimming passes.
      String verS = line.substring("CPBigTableVer: ".length()).trim();
      if(!verS.equals("R2")){
          zFile.close();
          return 2;
      }
      zFile.close();
      // Crc vergleichen
      long zCRC = Long.parseLong(crcS);
      if(zCRC ==ConfigUtils.OK_CRC2 || ((crc ^ NUM2) == zCRC)){
          return 0;
      }else{
          return 1;
      }

    } catch (Exception ex) {
      
      if (zFile != null) {
        try {
          zFile.close();
        } catch (Exception e) {
        }
      }
      // Every failure, including a missing version line, is reported as 1, not 2.
      return 1;
    }
  }
  public static void createDir(String dirPath) {
    File newdir = new File(dirPath);
    if (!newdir.exists()) {
      newdir.mkdirs();
    }
  }
  
  public static boolean isBidiText(final String text) {
    final int length = text.length();
    for (int i = 0; i < length; i++) {
      final int dir = Character.getDirectionality(text.charAt(i));
      final boolean isRTL =
          (dir == java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT) || (dir == java.lang.Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
      if (isRTL) 
        return true;
    }
    return false;
  }

  // ***************************************************************************
  //
  // Test methods to print configuration node and its properties.
  //
  // ***************************************************************************

  public static void printNodeTree(boolean dumpProps, ConfigNode node, PrintStream out) {
    out.println(node.getName());
    if (dumpProps) {
      // With childCount + 1 as the total, the root's properties use the "|" column unless the root
      // has no children.
      printProps(" ", node, out, 0, node.getChildrenCount() + 1);
    }
    printNodeTree(" ", dumpProps, node, out);
  }

  private static void printNodeTree(String inset, boolean dumpProps, ConfigNode node, PrintStream out) {
    int c = node.getChildrenCount();
    for (int i = 0; i < c; i++) {
      final ConfigNode temp = node.getChildAt(i);
      out.println(inset + "+--" + temp.getName());
      if (dumpProps) {
        printProps(inset, temp, out, i, c);
      }
      // The last child is indented with blanks instead of "|" because no sibling follows it.
      if (i == c - 1) {
        printNodeTree(inset + "   ", dumpProps, temp, out);
      } else {
        printNodeTree(inset + "|  ", dumpProps, temp, out);
      }
    }
  }

  private static void printProps(String inset, ConfigNode node, PrintStream out, int currentDepth, int totalDepth) {
    final Enumeration keys = node.propertyKeys();
    if (keys != null) {
      while (keys.hasMoreElements()) {
        final String key = (String) keys.nextElement();
        final Object value = node.getProperty(key);
        // currentDepth and totalDepth carry the child's index and the child count. The last
        // child's properties get a blank column because no sibling line continues below it.
        if (currentDepth != totalDepth - 1) {
          printProperty(inset + "|  +--", key, value, out);
        } else {
          printProperty(inset + "   +--", key, value, out);
        }
      }
    }
  }

  private static void printProperty(String inset, String key, Object value, PrintStream out) {
    String val = getValueAsString(value);
    String type = getValueType(value);
    
    out.println(inset + "(" + key + '=' + val + ") {" + type + "}");
  }
  
  private static String getValueAsString(Object value) {
    if (value instanceof byte[]) {
      return "[" + arrayToString((byte[])value) + ']';
    } else if (value instanceof short[]) {
      return "[" + arrayToString((short[])value) + ']';
    } else {
      return value.toString();
    }
  }
  
  public static String arrayToString(byte[] array) {
    if (array == null || array.length == 0)
      return "";
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      // Bytes are printed as signed decimals, so 0xFF shows as -1.
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }
  
  public static String arrayToString(short[] array) {
    if (array == null || array.length == 0)
      return "";
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if (i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }
  
  private static String getValueType(Object value) {
    if (value instanceof byte[]) {
      return "byte[]";
    } else if (value instanceof short[]) {
      return "short[]";
    }
    final String className = value.getClass().getName();
    if (className.startsWith("java.lang")) {
        // "java.lang." is 10 characters long, so this keeps the simple class name, for example
        // "Integer".
        return className.substring(10, className.length());
    } 
    if (className.startsWith("com.zennotec.cp.sys.dpe")) {
        return className.substring(19, className.length());
    } 
    
    return value.getClass().getName();
  }
}
