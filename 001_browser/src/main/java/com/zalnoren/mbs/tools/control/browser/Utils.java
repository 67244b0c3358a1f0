/*
 * Builds the display text and typed values for a browser of configurable units described by OSGi
 * metatype definitions. The name helpers pad missing names and IDs with placeholders and
 * HTML-escape the result through cleanTextBetweenTags. The conversion path runs
 * getObjectValue(String, AttributeDefinition), then convertSingleValue or
 * convertMultiValueProperty, then makeObject, makeArr or getRealObject, turning form text into the
 * Java type that getTypeClass reports. checkValue tests an existing value against that same type
 * and cardinality, and getObjectValue(Object) renders values back to text, truncating decimals
 * when asked.
 */
package com.zalnoren.mbs.tools.control.browser;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.welnetra.services.metatype.Convertor;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * This class contains few utils methods
 */
public class Utils {

  /** returns user friendly name for unit */
  static String getUFName(final ObjectClassDefinition ocd, final String id, final boolean full) {
    String name = null;
    if (ocd != null) {
      name = ocd.getName();
    }
    if (name == null || name.length() == 0) {
      name = "NO NAME";
    }
    if (full == true) {
      String iid = id;
      if (iid == null || iid.length() == 0) {
        iid = "NO ID";
      }
      name += " [ID:" + iid + "]";
    }
    // Escaping runs after the ID is appended, so special characters in the ID are escaped too. For
    // example, "Lamp" with ID a<b gives "Lamp [ID:a&lt;b]".
    return cleanTextBetweenTags(name);
  }

  /** returns user friendly name for unit */
  static String getUFName(final String name, final String id, final boolean full) {
    String iname = name;
    if (iname == null || iname.length() == 0) {
      iname = "NO NAME";
    }
    if (full == true) {
      String iid = id;
      if (iid == null || iid.length() == 0) {
        iid = "NO ID";
      }
      iname += " [ID:" + iid + "]";
    }
    return cleanTextBetweenTags(iname);
  }

  /** returns user friendly ID for unit */
  static String getUFID(final String id, final boolean full) {
    // With full set, the padded ID is appended to itself, so "x" becomes "x [ID:x]" before
    // escaping.
    String iid = id;
    if (iid == null || iid.length() == 0) {
      iid = "NO ID";
    }
    if (full == true) {
      iid += " [ID:" + iid + "]";
    }
    return cleanTextBetweenTags(iid);
  }

  /**
   * The prefix goes in front of the attribute ID inside the brackets, so prefix "p." and ID
   * "speed" give "Speed [ID:p.speed]".
   */
  static String getArgumentName(final String IDprefix, final AttributeDefinition attrDef) {
    String name = attrDef.getName();
    if (name == null || name.length() == 0) {
      name = "NO NAME";
    }
    String id = attrDef.getID();
    if (id == null || id.length() == 0) {
      id = "NO ID";
    }

    return cleanTextBetweenTags(name + " [ID:" + IDprefix + id + "]");
  }

  /**
   * Integer.decode accepts sign, hex ("0x1F", "#1F") and leading-zero octal forms; text it cannot
   * parse yields 0 instead of an exception.
   */
  static int stringToInt(final String intt) {
    try {
      return Integer.decode(intt).intValue();
    } catch (final NumberFormatException nfe) {
      return 0;
    }
  }

  /**
   * A null value makes getObjectValue return null, which string concatenation prints as "null".
   */
  static String getUserFriendlyView(final String deviceID, final String stateVarID, final Object value) {
    return new Date().toString() + " unit: " + deviceID
        + " state var: " + stateVarID + " = " + getObjectValue(value);
  }

  /**
   * Cleans a tag attribute value.
   * If <code>attr</code> parameter contains html special characters like 
   * [<,>,&,"] then method will return cleaned string. If none of them is 
   * found the same string that is passed as parameter will be returned 
   * without making copy. 
   *  
   * @param attr   
   *            initial tag attribute value 
   * @return
   *            cleaned string or the same string if 
   *            no special character is found
   * */
  static String cleanTagAttributeValue(String attr) {
    // nothing to do if we have null
    if (attr == null) {
      return attr;
    }
    // make text containing any of the special chars as parameter attribute or
    // text value
    final boolean hasSC = attr.indexOf("\"") != -1 || attr.indexOf("&") != -1 || attr.indexOf("<") != -1
          || attr.indexOf(">") != -1;
    // Strings with no quote, ampersand or angle bracket skip this block, so any backslashes in
    // them are returned untouched.
    if (hasSC) {
      final StringBuffer answer = new StringBuffer();
      final char[] ch = attr.toCharArray();
      // escape problematic characters
      for (int i = 0; i < ch.length; i++) {
        // if we have escapement we will keep the escaped char, special
        // characters are still encoded
        final boolean escaped = (i > 0) && (ch[i - 1] == '\\');
        // Quotes and brackets are encoded even right after a backslash, because these branches run
        // before the escape check.
        if (ch[i] == '"') {
          answer.append("&quot;");
        } else if (ch[i] == '&') {
          answer.append("&amp;");
        } else if (ch[i] == '<') {
          answer.append("&lt;");
        } else if (ch[i] == '>') {
          answer.append("&gt;");
          // delete escape char
        } else if (escaped || ch[i] != '\\') {
          answer.append(ch[i]);
        }
      }
      // return answer string
      return answer.toString();
    }
    // return initial string
    return attr;
  }

  /**
   * Cleans a tag text value between opening and closing tag.
   * If <code>text</code> parameter contains html special characters like 
   * [<,>,&,"] then method will return cleaned string. If none of them is 
   * found the same string that is passed as parameter will be returned 
   * without making copy. 
   *  
   * @param text   
   *            initial tag text value 
   * @return
   *            cleaned string or the same string if 
   *            no special character is found
   * */
  static String cleanTextBetweenTags(final String text) {
    // Text content uses the same rules as attribute values, so it also encodes quotes and drops
    // unpaired backslashes.
    return cleanTagAttributeValue(text);
  }

  /**
   * Primitive component types are read with the matching Array getter; anything else goes back
   * through getObjectValue, so a nested array prints as nested braces.
   */
  private static String getArrayElement(final Object array, final int index, final int digAfterDot) {
    final Class type = array.getClass().getComponentType();
    if (type == boolean.class) {
      return String.valueOf(Array.getBoolean(array, index));
    } else if (type == byte.class) {
      return String.valueOf(Array.getByte(array, index));
    } else if (type == char.class) {
      return String.valueOf(Array.getChar(array, index));
    } else if (type == double.class) {
      // Only double and float elements are trimmed; for example 3.14159 with two digits gives
      // 3.14.
      if (digAfterDot > -1) {
        return String.valueOf(trimDoubleValue(Array.getDouble(array, index), digAfterDot));
      }
      return String.valueOf(Array.getDouble(array, index));
    } else if (type == float.class) {
      if (digAfterDot > -1) {
        return String.valueOf(trimDoubleValue(Array.getFloat(array, index), digAfterDot));
      }
      return String.valueOf(Array.getFloat(array, index));
    } else if (type == int.class) {
      return String.valueOf(Array.getInt(array, index));
    } else if (type == long.class) {
      return String.valueOf(Array.getLong(array, index));
    } else if (type == short.class) {
      return String.valueOf(Array.getShort(array, index));
    } else {
      return getObjectValue(Array.get(array, index), digAfterDot);
    }
  }

  /**
   * Truncates toward zero by scaling up, casting to long and scaling back; with num 1, -2.567
   * becomes -25.67, then -25, then -2.5.
   */
  private static double trimDoubleValue(double val, final int num) {
    // no number of digits passes
    if (num < 0) {
      return val;
    }
    final int mult = (int) Math.pow(10, num);
    val *= mult;
    val = (long) val;
    val /= mult;
    return val;
  }

  /**
   * Reads the provider from the activator's shared mdm field; null means no provider exists for
   * the type.
   */
  static ObjectClassDefinition getOCD(final String type, final String id, final String language) throws IOException {
    final MetaTypeProvider mtp = ControlUnitBrowserActivator.mdm.getMetaTypeProvider(type, true);
    if (mtp != null) {
      return mtp.getObjectClassDefinition(id, language);
    }
    return null;
  }

  /**
   * The definition is requested from the aggregated provider under the type string itself.
   * IOExceptions propagate to the caller, while any other exception is printed and turned into
   * null.
   */
  static ObjectClassDefinition getFullOCD(final String type, final String id, final String language) throws IOException {
    try {
      final MetaTypeProvider mtp = ControlUnitBrowserActivator.mdm.getAggregatedMetaTypeProvider(type);
      if (mtp == null) {
        return null;
      }
      return mtp.getObjectClassDefinition(type, language);
    } catch (final IOException ioe) {
      throw ioe;
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns the corresponding to <code>attr</code> Class.
   * @param attr
   *       Meta Data Description of the attribute
   */
  public static Class getTypeClass(final AttributeDefinition attr) {
    // Zero and negative (vector) cardinalities both map to the single element class, so vector
    // elements are checked against it. Positive cardinalities map to primitive arrays, except
    // BigDecimal, BigInteger and String, which map to object arrays.
    final int cardinality = attr.getCardinality();
    switch (attr.getType()) {
      case AttributeDefinition.BIGDECIMAL: {
        Class c;
        if (cardinality <= 0) {
          c = BigDecimal.class;
        } else {
          c = BigDecimal[].class;
        }
        return c;
      }

      case AttributeDefinition.BIGINTEGER: {
        Class c;
        if (cardinality <= 0) {
          c = BigInteger.class;
        } else {
          c = BigInteger[].class;
        }
        return c;
      }

      case AttributeDefinition.BOOLEAN: {
        Class c;
        if (cardinality <= 0) {
          c = Boolean.class;
        } else {
          c = boolean[].class;
        }
        return c;
      }

      case AttributeDefinition.BYTE: {
        Class c;
        if (cardinality <= 0) {
          c = Byte.class;
        } else {
          c = byte[].class;
        }
        return c;
      }

      case AttributeDefinition.CHARACTER: {
        Class c;
        if (cardinality <= 0) {
          c = Character.class;
        } else {
          c = char[].class;
        }
        return c;
      }

      // Type code 12 is treated as a dictionary and maps to Dictionary whatever the cardinality.
      case 12: { // dictionary type
        return Dictionary.class;
      }

      case AttributeDefinition.DOUBLE: {
        Class c;
        if (cardinality <= 0) {
          c = Double.class;
        } else {
          c = double[].class;
        }
        return c;
      }

      case AttributeDefinition.FLOAT: {
        Class c;
        if (cardinality <= 0) {
          c = Float.class;
        } else {
          c = float[].class;
        }
        return c;
      }

      case AttributeDefinition.INTEGER: {
        Class c;
        if (cardinality <= 0) {
          c = Integer.class;
        } else {
          c = int[].class;
        }
        return c;
      }

      case AttributeDefinition.LONG: {
        Class c;
        if (cardinality <= 0) {
          c = Long.class;
        } else {
          c = long[].class;
        }
        return c;
      }

      case AttributeDefinition.SHORT: {
        Class c;
        if (cardinality <= 0) {
          c = Short.class;
        } else {
          c = short[].class;
        }
        return c;
      }

      case AttributeDefinition.STRING: {
        Class c;
        if (cardinality <= 0) {
          c = String.class;
        } else {
          c = String[].class;
        }
        return c;
      }

      // Unknown type codes give null rather than an exception.
      default: {
        return null;
      }
    }
  }

  /**
   * Returns the corresponding to <code>attr</code> type-name in user
   * friendly view.
   * @param attr
   *       Meta Data Description of the attribute
   */
  public static String getUFTypeName(final AttributeDefinition attr) throws IllegalArgumentException {
    // Positive cardinality uses the primitive name and zero or negative uses the wrapper name;
    // BigDecimal, BigInteger and String use the same name in every case.
    String type = null;
    final int card = attr.getCardinality();
    switch (attr.getType()) {
      case AttributeDefinition.BIGDECIMAL: {
        type = "BigDecimal";
        break;
      }

      case AttributeDefinition.BIGINTEGER: {
        type = "BigInteger";
        break;
      }

      case AttributeDefinition.BOOLEAN: {
        type = card > 0 ? "boolean" : "Boolean";
        break;
      }

      case AttributeDefinition.BYTE: {
        type = card > 0 ? "byte" : "Byte";
        break;
      }

      case AttributeDefinition.CHARACTER: {
        type = card > 0 ? "char" : "Character";
        break;
      }

      // Dictionary returns here without the cardinality suffix and accepts only cardinality 0.
      case 12: { // dictionary type
        if (card == 0) {
          return "Dictionary";
        }
        throw new IllegalArgumentException(
                                           "The cardinality for type DICTIONARY MUST be 0.");
      }

      case AttributeDefinition.DOUBLE: {
        type = card > 0 ? "double" : "Double";
        break;
      }

      case AttributeDefinition.FLOAT: {
        type = card > 0 ? "float" : "Float";
        break;
      }

      case AttributeDefinition.INTEGER: {
        type = card > 0 ? "int" : "Integer";
        break;
      }

      case AttributeDefinition.LONG: {
        type = card > 0 ? "long" : "Long";
        break;
      }

      case AttributeDefinition.SHORT: {
        type = card > 0 ? "short" : "Short";
        break;
      }

      case AttributeDefinition.STRING: {
        type = "String";
        break;
      }

      default: {
        throw new IllegalArgumentException("Unsupported type");
      }
    }
    // The cardinality picks the wrapping: INTEGER with -5 gives "Vector with Integer", with 3
    // gives "int[]", with 0 gives "Integer".
    return card == 0 // SINGLE
                     ? type
                     // VECTOR
                     : (card < 0 ? "Vector with "
                     .concat(type) // ARRAY
                         : type.concat("[]"));
  }

  // returns null if attribute value corresponds to the given definition
  // TODO: Would object BigDecimal, BigInteger and Character match the
  // corresponding types?
  static String checkValue(final Object valObj, final AttributeDefinition attrDef) {
    // Returns null when the value fits, otherwise a readable message; the first failing check
    // wins.
    if (valObj == null) {
      return "Value is not set";
    }
    final int cardinality = attrDef.getCardinality();
    final int type = attrDef.getType();
    final Class valClass = valObj.getClass();
    // Only the dictionary keys are checked, each of which must be a String; its values are not
    // inspected.
    if (type == 12) { // dictionary type
      if (!(valObj instanceof Dictionary)) {
        return "Value is not Dictionary: " + valClass.getName();
      }
      final Dictionary d = (Dictionary) valObj;
      for (final Enumeration e = d.keys(); e.hasMoreElements();) {
        final Object key = e.nextElement();
        if (!(key instanceof String)) {
          return "Dictionary value contains non-String keys: " + key;
        }
      }
    } else if (cardinality == 0) {
      // The test is valClass.isAssignableFrom(expected class), so the value's own class must equal
      // the expected class or be one of its supertypes.
      if (!valClass.isAssignableFrom(Utils.getTypeClass(attrDef))) {
        return "Value has incorrect type: " + valClass.getName();
      }
    } else if (cardinality < 0) {
      if (!(valObj instanceof Vector)) {
        return "Value is not Vector: " + valClass.getName();
      }
      final Vector v = (Vector) valObj;
      // Null vector elements are skipped, so a Vector holding only nulls passes the type check.
      for (int i = 0, size = v.size(); i < size; i++) {
        final Object vObj = v.elementAt(i);
        if ((vObj != null) && !vObj.getClass().isAssignableFrom(Utils.getTypeClass(attrDef))) {
          return "Vector contains value of incorrect type: " + vObj.getClass().getName();
        }
      }
      // Integer.MIN_VALUE means no size limit; otherwise -cardinality is the limit, so cardinality
      // -3 with four elements reports "4 > 3".
      if (((cardinality != Integer.MIN_VALUE) && (v.size() > -cardinality))) {
        return "Vector size exceeds the specified by cardinality: " + v.size() + " > " + (-cardinality);
      }
    } else if (cardinality > 0) {
      if (!valClass.isArray()) {
        return "Value is not Array: " + valClass.getName();
      }
      // Arrays must match the expected class exactly, so an INTEGER attribute needs int[] and
      // rejects Integer[].
      if (!valClass.equals(Utils.getTypeClass(attrDef))) {
        return "Array has incorrect type: " + valClass.getName();
      }
      // Integer.MAX_VALUE means no length limit.
      if (((cardinality != Integer.MAX_VALUE) && (Array.getLength(valObj) > cardinality))) {
        return "Array size exceeds the specified by cardinality: " + Array.getLength(valObj) + " > " + cardinality;
      }
    }
    return null;
  }

  /**
   * A null definition gives null; cardinality 0 validates and converts one value, any other
   * cardinality parses a list first.
   */
  public static Object getObjectValue(final String val, final AttributeDefinition attrDef) {
    final Object objVal;
    if (attrDef == null) {
      objVal = null;
    } else if (attrDef.getCardinality() == 0) {
      objVal = convertSingleValue(val, attrDef);
    } else {
      objVal = convertMultiValueProperty(val, attrDef);
    }
    return objVal;
  }

  public static Object getRealObject(final String[] obj, final int cardinality, final int type) throws IllegalArgumentException {
    // Single values use only obj[0], so an empty array throws ArrayIndexOutOfBoundsException and
    // extra entries are ignored.
    if (cardinality == 0) {
      return makeObject(obj[0], type);
    } else if (cardinality > 0) {
      return makeArr(obj, type);
    } else { // make Vector
      // Vector elements are built with makeObject, so they are wrapper objects, unlike the
      // primitive arrays from makeArr.
      final Vector toReturn = new Vector(obj.length);
      for (int i = 0; i < obj.length; i++) {
        toReturn.addElement(makeObject(obj[i], type));
      }
      return toReturn;
    }
  }

  private static Object convertSingleValue(final String value, final AttributeDefinition def) {
    // The definition's own validate runs first; a null or zero-length message counts as valid, and
    // any other message becomes the exception text.
    final String errMsg = def.validate(value);
    if (errMsg != null && errMsg.length() > 0) {
      throw new IllegalArgumentException(errMsg);
    }
    final int propType = def.getType();
    return Utils.makeObject(value, def.getType());
  }

  private static Object convertMultiValueProperty(final String value, final AttributeDefinition def) {
    final int cardinality = def.getCardinality();
    // The size check happens after parsing and before element conversion, so an oversized list
    // fails without any element being converted.
    final String[] values = getStringValues(value, cardinality);
    if (cardinality < 0) {
      // MIN_VALUE for vectors and MAX_VALUE for arrays mean unbounded; for example cardinality 2
      // with three parsed elements throws.
      if ((cardinality != Integer.MIN_VALUE) &&
          (values.length > (-cardinality))) {
        throw new IllegalArgumentException(
                                           "More than allowed elements for property " +
                                               def.getName());
      }
    } else {
      if ((cardinality != Integer.MAX_VALUE) &&
          (values.length > cardinality)) {
        throw new IllegalArgumentException(
                                           "More than allowed elements for property " +
                                               def.getName());
      }
    }

    return Utils.getRealObject(values, cardinality, def.getType());
  }

  private static String[] getStringValues(final String value, final int cardinality) {
    // Convertor.stringToObject decides the container: positive cardinality requires a String[],
    // zero or negative requires a Vector, and any other result throws.
    final Object obj = Convertor.stringToObject(value);
    final String[] stringValues;
    if (cardinality > 0) {
      if (!(obj instanceof String[])) {
        throw new IllegalArgumentException("String array value expected: ." + value);
      }
      stringValues = (String[]) obj;
    } else {
      if (!(obj instanceof Vector)) {
        throw new IllegalArgumentException("Vector expected.");
      }
      @SuppressWarnings("unchecked")
      final Vector<String> v = (Vector<String>) obj;
      stringValues = new String[v.size()];
      // copyInto fills the new array in vector order, so element positions are kept.
      v.copyInto(stringValues);
    }
    return stringValues;
  }

  // helper method
  public static Object makeObject(final String str, final int syntax) throws IllegalArgumentException {
    // Integer, Short and Byte use decode and accept hex and octal forms, while Long uses parseLong
    // and accepts only decimal. Parse failures throw NumberFormatException, which is an
    // IllegalArgumentException.
    switch (syntax) {
      case AttributeDefinition.STRING:
        return str;
      case AttributeDefinition.BOOLEAN:
        // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
        // false rather than an error.
        return Boolean.valueOf(str);
      case AttributeDefinition.LONG:
        return new Long(Long.parseLong(str));
      case AttributeDefinition.INTEGER:
        return Integer.decode(str);
      case AttributeDefinition.SHORT:
        return Short.decode(str);
      case AttributeDefinition.CHARACTER:
        if (str.length() == 0) {
          throw new IllegalArgumentException("Missing character ");
        }
        // Only the first character is kept, so "abc" becomes 'a'.
        return new Character(str.charAt(0));
      case AttributeDefinition.BYTE:
        return Byte.decode(str);
      case AttributeDefinition.DOUBLE:
        return new Double(str);
      case AttributeDefinition.FLOAT:
        return new Float(str);
      case AttributeDefinition.BIGINTEGER:
        return new BigInteger(str);
      case AttributeDefinition.BIGDECIMAL:
        return new BigDecimal(str);
      case 12: // dictionary type
        // Dictionary text is parsed by Convertor.stringToDictionary.
        return Convertor.stringToDictionary(str);
      default:
        throw new IllegalArgumentException("Unsupported type: " + str);
    }
  }

  /**
   * Parses each element with the same rules as makeObject but fills a primitive or object array
   * matching getTypeClass for positive cardinality. Dictionary (12) is not handled here and falls
   * to the exception.
   */
  public static Object makeArr(final String[] arr, final int type) throws IllegalArgumentException {
    switch (type) {
      case AttributeDefinition.BIGINTEGER: {
        final BigInteger[] bigintegers = new BigInteger[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          bigintegers[i1] = new BigInteger(arr[i1]);
        }
        return bigintegers;
      }
      case AttributeDefinition.BIGDECIMAL: {
        final BigDecimal[] bigdecimals = new BigDecimal[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          bigdecimals[i1] = new BigDecimal(arr[i1]);
        }
        return bigdecimals;
      }
      case AttributeDefinition.BOOLEAN: {
        final boolean[] booleans = new boolean[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          booleans[i1] = Boolean.valueOf(arr[i1]).booleanValue();
        }
        return booleans;
      }
      case AttributeDefinition.BYTE: {
        final byte[] bytes = new byte[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          bytes[i1] = Byte.decode(arr[i1]).byteValue();
        }
        return bytes;
      }
      case AttributeDefinition.CHARACTER: {
        final char[] chars = new char[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          // An empty element throws StringIndexOutOfBoundsException here, because this path has no
          // "Missing character" check.
          chars[i1] = arr[i1].charAt(0);
        }
        return chars;
      }
      case AttributeDefinition.DOUBLE: {
        final double[] doubles = new double[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          doubles[i1] = Double.valueOf(arr[i1]).doubleValue();
        }
        return doubles;
      }
      case AttributeDefinition.FLOAT: {
        final float[] floats = new float[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          floats[i1] = Float.valueOf(arr[i1]).floatValue();
        }
        return floats;
      }
      case AttributeDefinition.INTEGER: {
        final int[] ints = new int[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          ints[i1] = Integer.decode(arr[i1]).intValue();
        }
        return ints;
      }
      case AttributeDefinition.LONG: {
        final long[] longs = new long[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          longs[i1] = Long.parseLong(arr[i1]);
        }
        return longs;
      }
      case AttributeDefinition.SHORT: {
        final short[] shorts = new short[arr.length];
        for (int i1 = 0; i1 < arr.length; i1++) {
          shorts[i1] = Short.decode(arr[i1]).shortValue();
        }
        return shorts;
      }
      case AttributeDefinition.STRING: {
        // The input array itself is returned, so later changes to it show in the result.
        return arr;
      }
      default: {
        throw new IllegalArgumentException(
                                           "Unsupported type: " + type);
      }
    }
  }

  /**
   * Negative values are vector limits and positive values are array limits, so -4 gives "Vector
   * with maximum size 4" and 7 gives "Array with maximum length 7".
   */
  public static String getUFCardinality(final AttributeDefinition attr) {
    final int card = attr.getCardinality();
    switch (card) {
      case 0:
        return "Single";
      case Integer.MIN_VALUE:
        return "Vector";
      case Integer.MAX_VALUE:
        return "Array";
      default:
        return (card < 0) // VECTOR
                          ? "Vector with maximum size "
                                                      + (-card) // ARRAY
                                                          : "Array with maximum length "
                                                          + card;
    }
  }

  public static String getObjectValue(final Object value) {
    // -1 turns decimal trimming off.
    return getObjectValue(value, -1);
  }

  /**
   * Arrays render as "{a, b}" and an empty array as "{}"; a null value returns null rather than
   * text.
   */
  public static String getObjectValue(final Object value, final int digAfterDot) {
    if (value == null) {
      return null;
    }
    if (value.getClass().isArray()) {
      final StringBuffer result = new StringBuffer();
      result.append('{');
      final int length = Array.getLength(value);
      if (length > 0) {
        result.append(getArrayElement(value, 0, digAfterDot));
        for (int i = 1; i < length; i++) {
          result.append(", ");
          result.append(getArrayElement(value, i, digAfterDot));
        }
      }
      result.append('}');
      return result.toString();
    }
    // Trimming applies only to Double and Float; BigDecimal and other numbers print through
    // toString unchanged.
    if ((digAfterDot > -1) && ((value instanceof Double) || (value instanceof Float))) {
      return String.valueOf(trimDoubleValue(((Number) value).doubleValue(), digAfterDot));
    }
    return value.toString();
  }

}
