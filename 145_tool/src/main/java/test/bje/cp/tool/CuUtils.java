package test.bje.cp.tool;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.welnetra.services.metatype.Convertor;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * CuUtils class is a set of utilities for support of Metatype information for the different
 *  metatype providers
 * 
 */
public class CuUtils {
  /**
   * Creates and returns the displayable name of the object class definition
   * 
   * @param ocd
   *            - object class definition, may be null
   * @param id
   *            - ID appended when full is true
   * @param full
   *            - whether to append the ID
   * @return escaped name of the object class definition
   */
  static String getUFName(ObjectClassDefinition ocd, String id, boolean full) {
    String name = null;
    if (ocd != null) {
      name = ocd.getName();
    }
    if (name == null || name.length() == 0) {
      name = "NO NAME";
    }
    if (full) {
      if (id == null || id.length() == 0) {
        id = "NO ID";
      }
      name += " [ID:" + id + "]";
    }
    return cleanTextBetweenTags(name);
  }


  /**
   * Creates and returns the displayable name, optionally followed by the ID
   * 
   * @return escaped name
   */
  static String getUFName(String name, String id, boolean full) {
    if (name == null || name.length() == 0) {
      name = "NO NAME";
    }
    if (full) {
      if (id == null || id.length() == 0) {
        id = "NO ID";
      }
      name += " [ID:" + id + "]";
    }
    return cleanTextBetweenTags(name);
  }

  /**
   * Creates and returns the displayable ID, optionally followed by the ID in brackets
   * 
   * @return escaped ID
   */
  static String getUFID(String id, boolean full) {
    if (id == null || id.length() == 0) {
      id = "NO ID";
    }
    if (full) {
      // Appends the ID to itself, for example "abc" becomes "abc [ID:abc]".
      id += " [ID:" + id + "]";
    }
    return cleanTextBetweenTags(id);
  }


  /**
   * Returns Name of the specified property
   * 
   * @return Name of the specified property
   */
   static String getArgumentName(String idPrefix, AttributeDefinition attrDef) {
    String name = attrDef.getName();
    if (name == null || name.length() == 0) {
      name = "NO NAME";
    }
    String id = attrDef.getID();
    if (id == null || id.length() == 0) {
      id = "NO ID";
    }
    return cleanTextBetweenTags(name + " [ID:" + idPrefix + id + "]");
  }

  /**
   * Converts string representation of an integer into an integer  
   * 
   * @param intt - string representation of an integer
   * @return integer value of the passed string. 0 if the passed string does not represent an integer
   */
  static int stringToInt(String intt) {
    try {
      // decode accepts "0x10" as 16 and "010" as 8. Only NumberFormatException is caught, so a
      // null argument raises NullPointerException instead of returning 0.
      return Integer.decode(intt).intValue();
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }


  
  /**
   * Replaces every occurence of the symbols (".. < ..", ".. > ..", ".. &  ...", ".. " ..")
   * with the corresponding control sequences (&lt;, &gt; , &amp;, &quot;).
   * A backslash escapes the following character, which is copied unchanged; the backslash itself is dropped.
   * @param attr original attribute's value
   * @return attribute's value with all control sequences included 
   */
  static String cleanTagAttributeValue(String attr) {
    // Fast path: returns the same instance untouched when nothing needs escaping, including null,
    // so backslashes survive here but are stripped once any special character is present.
    if ( attr == null || (attr.indexOf("\"") == -1
      && attr.indexOf("&") == -1
      && attr.indexOf("<") == -1
      && attr.indexOf(">") == -1)) {
      return attr;
    }
    StringBuffer answer = new StringBuffer();
    char[] ch = attr.toCharArray();
    for (int i = 0; i < ch.length; i++) {
      // A character right after a backslash is copied verbatim, so "\<" yields "<" rather than
      // "&lt;". The check looks only at the raw previous char, so in "\\<" the second backslash is
      // itself copied and the "<" is then treated as escaped too.
      if (i > 0 && ch[i-1] == '\\') {
        answer.append(ch[i]);
        continue;
      }
      if (ch[i] == '"') {
        answer.append("&quot;");
      } else if (ch[i] == '&') {
        answer.append("&amp;");
      } else if (ch[i] == '<') {
        answer.append("&lt;");
      }  else if (ch[i] == '>') {
        answer.append("&gt;");
      } else if (ch[i] == '\\' ) {
        // dont append
      } else {
        answer.append(ch[i]);
      }
    }
    return answer.toString();
  }

  /**
   * Escapes text placed between tags the same way as attribute values
   * @param text original text
   * @return text with all control sequences included 
   */
  static String cleanTextBetweenTags(String text) {
    return cleanTagAttributeValue(text);
  }

  private static String getArrayElement(Object array, int index, int digAfterDot){  
    Class type = array.getClass().getComponentType();
    if (type == Boolean.TYPE) {
      return String.valueOf(Array.getBoolean(array, index));
    } else if (type == Byte.TYPE) {
      return String.valueOf(Array.getByte(array, index));
    } else if (type == Character.TYPE) {
      return String.valueOf(Array.getChar(array, index));
    } else if (type == Double.TYPE) {
      if (digAfterDot > -1) {
        return String.valueOf(trimDoubleValue(Array.getDouble(array, index), digAfterDot));
      } else {
        return String.valueOf(Array.getDouble(array, index));
      }
    } else if (type == Float.TYPE) {
      if (digAfterDot > -1) {
        // The float is widened to double before trimming, so the result prints as a double and may
        // show float widening noise such as 0.10000000149011612 for 0.1f before truncation.
        return String.valueOf(trimDoubleValue(Array.getFloat(array, index), digAfterDot));
      } else {
        return String.valueOf(Array.getFloat(array, index));
      }
    } else if (type == Integer.TYPE) {      
      return String.valueOf(Array.getInt(array, index));
    } else if (type == Long.TYPE) {      
      return String.valueOf(Array.getLong(array, index));
    } else if (type == Short.TYPE) {
      return String.valueOf(Array.getShort(array, index));
    } else {
      // Object arrays fall back to getObjectValue per element, so nested arrays print as nested
      // braces and null elements produce "null".
      return getObjectValue(Array.get(array, index), digAfterDot);
    }
  }

  private static double trimDoubleValue(double val, int num) {
    if (num < 0) {
      return val;
    }
    // Truncates toward zero rather than rounding: 3.14159 with num 2 becomes 314.159, then 314,
    // then 3.14; -2.567 gives -2.56. The int cast caps mult at Integer.MAX_VALUE for num above 9,
    // and the long cast saturates for values past Long.MAX_VALUE / mult.
    int mult = (int)Math.pow(10, num);
    val = val * mult;
    val = (long)val;
    val = val / mult;
    return val;
  }


  static ObjectClassDefinition getOCD(String type, String id) throws IOException {
    // The boolean argument and the "en" locale are passed as fixed values; a null provider yields
    // null instead of an exception.
    MetaTypeProvider mtp = Activator.mdm.getMetaTypeProvider(type, true);
    if (mtp != null) {
      return mtp.getObjectClassDefinition(id, "en");
    }
    return null;
  }

  static ObjectClassDefinition getFullOCD(String type, String id) throws IOException {
    try {
      MetaTypeProvider mtp = Activator.mdm.getAggregatedMetaTypeProvider(type);
      if (mtp == null) {
        return null;
      }
      // The type string is used as the OCD id of the aggregated provider; the id parameter is not
      // consulted.
      return mtp.getObjectClassDefinition(type, "en");
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  
  
  public static Class getTypeClass(AttributeDefinition attr) {
    int cardinality = attr.getCardinality();
    switch (attr.getType()) {
      case AttributeDefinition.STRING : 
        // Zero or negative cardinality maps to the scalar wrapper class, since Vector elements are
        // wrapper objects; only positive cardinality maps to an array class.
        if (cardinality <= 0) {
          return String.class;
        } else {
          return String[].class;
        }
      case AttributeDefinition.LONG :
        if (cardinality <= 0) {
          return Long.class;
        } else {
          // Primitive arrays, matching what makeArr builds for each type.
          return long[].class;
        }
      case AttributeDefinition.INTEGER :
        if (cardinality <= 0) {
          return Integer.class;
        } else {
          return int[].class;
        }
      case AttributeDefinition.SHORT :
        if (cardinality <= 0) {
          return Short.class;
        } else {
          return short[].class;
        }
      case AttributeDefinition.CHARACTER :
        if (cardinality <= 0) {
          return Character.class;
        } else {
          return char[].class;
        }
      case AttributeDefinition.BYTE :
        if (cardinality <= 0) {
          return Byte.class;
        } else {
          return byte[].class;
        }
      case AttributeDefinition.DOUBLE :
        if (cardinality <= 0) {
          return Double.class;
        } else {
          return double[].class;
        }
      case AttributeDefinition.FLOAT :
        if (cardinality <= 0) {
          return Float.class;
        } else {
          return float[].class;
        }
      case AttributeDefinition.BIGINTEGER :
        if (cardinality <= 0) {
          return java.math.BigInteger.class;
        } else {
          return java.math.BigInteger[].class;
        }
      case AttributeDefinition.BIGDECIMAL :
        if (cardinality <= 0) {
          return java.math.BigDecimal.class;
        } else {
          return java.math.BigDecimal[].class;
        }
      case AttributeDefinition.BOOLEAN :
        if (cardinality <= 0) {
          return Boolean.class;
        } else {
          return boolean[].class;
        }
      // 12 is used as the Dictionary type code; it is not among the AttributeDefinition constants
      // referenced here.
      case 12: // Dictionary
        return Dictionary.class;
      default:
        return null;
    }
  }

  /**
   * Creates and returns a UF-based name (e.g "int[]") for the type of the specified property.
   *
   * @return  UF-based name for the type of the specified property
   */
  public static String getUFTypeName( AttributeDefinition attr) throws IllegalArgumentException {
    String type = null;
    int card = attr.getCardinality();
    switch (attr.getType()) {
      case AttributeDefinition.BIGDECIMAL:
        type = "BigDecimal";
        break;
      case AttributeDefinition.BIGINTEGER:
        type = "BigInteger";
        break;
      case AttributeDefinition.BOOLEAN:
        // Primitive names are used only for arrays because makeArr builds primitive arrays for
        // these types, while single values and Vector elements are wrapper objects.
        type = card > 0? "boolean": "Boolean";
        break;
      case AttributeDefinition.BYTE:
        type = card > 0? "byte": "Byte";
        break;
      case AttributeDefinition.CHARACTER:
        type = card > 0? "char": "Character";
        break;
      case AttributeDefinition.DOUBLE:
        type = card > 0? "double": "Double";
        break;
      case AttributeDefinition.FLOAT:
        type = card > 0? "float": "Float";
        break;
      case AttributeDefinition.INTEGER:
        type = card > 0? "int": "Integer";
        break;
      case AttributeDefinition.LONG:
        type = card > 0? "long": "Long";
        break;
      case AttributeDefinition.SHORT:
        type = card > 0? "short": "Short";
        break;
      case AttributeDefinition.STRING:
        type = "String";
        break;
      case 12: // Dictionary
        // Dictionary is valid only as a single value; any other cardinality is rejected.
        if (card == 0) {
          return "Dictionary";
        } else {
          throw new IllegalArgumentException("The cardinality for type DICTIONARY MUST be 0.");
        }
      default:
        throw new IllegalArgumentException("Unsupported type");
    }
    // Cardinality 0 yields the bare type, negative yields a Vector description and positive an
    // array, so a positive cardinality gives primitive names like "int[]" while Vector and scalar
    // keep wrapper names like "Integer".
    return card == 0? type: card < 0? "Vector with " + type: type + "[]";
  }


  static String checkValue(Object valObj, AttributeDefinition attrDef) {
    if (valObj == null) {
      return "Value is not set";
    }
    int cardinality = attrDef.getCardinality();
    int type = attrDef.getType();
    Class valClass = valObj.getClass();
    // Type 12 is handled before cardinality is examined, so a Dictionary value is checked the same
    // way regardless of cardinality; all its keys must be Strings.
    if (type == 12) {
      if (valObj instanceof Dictionary) {
        Dictionary d = (Dictionary) valObj;
        for (Enumeration e = d.keys(); e.hasMoreElements();) {
          Object key = e.nextElement();
          if (!(key instanceof String)) {
            return "Dictionary value contains non-String keys: " + key;
          }
        }
      } else {
        return "Value is not Dictionary: " + valClass.getName(); 
      }
    } else if (cardinality == 0) {
      // The check is inverted relative to the usual direction: it asks whether the expected class
      // is a subtype of the value's class, which for the final wrapper classes and String reduces
      // to an exact class match.
      if (!valClass.isAssignableFrom(getTypeClass(attrDef))) {
        return "Value has incorrect type: " + valClass.getName();
      } 
    } else if (cardinality < 0) {
      if (!(valObj instanceof Vector)) {
        return "Value is not Vector: " + valClass.getName(); 
      } else {
        Vector v = (Vector) valObj;
        for (int i = 0, size = v.size(); i<size; i++) {
          Object vObj = v.elementAt(i);
          // Null elements are accepted in a Vector; only non-null elements are type-checked, using
          // the scalar (cardinality <= 0) class from getTypeClass.
          if (vObj != null && !vObj.getClass().isAssignableFrom(getTypeClass(attrDef))) {
            return "Vector contains value of incorrect type: " + vObj.getClass().getName();
          }
        }
        // Integer.MIN_VALUE means an unbounded Vector; it is excluded explicitly because negating
        // it overflows back to itself, so -cardinality would stay negative and every non-empty
        // Vector would fail.
        if (cardinality != Integer.MIN_VALUE && v.size() > -cardinality) {
          return "Vector size exceeds the specified by cardinality: " + v.size() + " > " + (-cardinality);
        }
      }
    } else if (cardinality > 0) {
      if (!valClass.isArray()) {
        return "Value is not Array: " + valClass.getName(); 
      } else if (!valClass.equals(getTypeClass(attrDef))) {
        return "Array has incorrect type: " + valClass.getName();
      } else if (cardinality != Integer.MAX_VALUE && Array.getLength(valObj) > cardinality) {
        return "Array size exceeds the specified by cardinality: " + Array.getLength(valObj) + " > " + cardinality;
      }
    }
    // Null means the value passed every check; any other return is a readable error message.
    return null;
  }





  /**
   * The incoming value is the real string, not quoted
   *
   */
  public static Object getObjectValue(String val, AttributeDefinition attrDef) {
    if (attrDef == null) {
      return null;
    } else {
      if (attrDef.getCardinality() == 0) { // single value
        return convertSingleValue(val, attrDef);
      } else { // multi value
        return convertMultiValueProperty(val, attrDef);
      }
    }
  }

  public static Object getRealObject(String aa[], int cardinality, int type) throws java.lang.IllegalArgumentException {
    // check for array 
    if (cardinality == 0) {
      // Only the first element is used for a scalar, so aa must have at least one element or an
      // ArrayIndexOutOfBoundsException follows.
      return makeObject(aa[0], type);
    } else {
      if (cardinality > 0) {
        // makeArr has no case for type 12, so a Dictionary with positive cardinality raises
        // IllegalArgumentException here.
        return makeArr(aa, type);
      } else { // Vector
        Vector toReturn = new Vector(aa.length);
        for (int i=0; i<aa.length; i++) {
          toReturn.addElement(makeObject(aa[i], type));
        }
        return toReturn;
      }
    }

  }

  private static Object convertSingleValue(String value, AttributeDefinition def) {
    // The definition's own validate is consulted first; a null or empty result means the value is
    // accepted, any other text is thrown as the exception message.
    String errMsg = def.validate(value);
    if (errMsg != null  &&  errMsg.length() > 0) {
      throw new IllegalArgumentException(errMsg);
    }

    if (def.getType() == 12) {
    }
    return makeObject(value, def.getType());
  }

  private static Object convertMultiValueProperty(String value, AttributeDefinition def) {
    int cardinality = def.getCardinality();
    String[] values = getStringValues(value, cardinality);
    if (cardinality < 0) {
      // Cardinality bounds mirror checkValue: Integer.MIN_VALUE and Integer.MAX_VALUE mean no
      // limit, otherwise the absolute cardinality is the maximum element count.
      if (cardinality != Integer.MIN_VALUE  &&  values.length > -cardinality) {
        throw new IllegalArgumentException("More than allowed elements for property " + def.getName());
      }
    } else {
      if (cardinality != Integer.MAX_VALUE  &&  values.length > cardinality) {
        throw new IllegalArgumentException("More than allowed elements for property " + def.getName());
      }
    }
    return getRealObject(values, cardinality, def.getType());

  }

  private static String[] getStringValues(String value, int cardinality) {

    Object obj = Convertor.stringToObject(value);
    if (cardinality > 0) {
      if (obj instanceof String[]) {
        return (String[]) obj;
      } else {
        throw new IllegalArgumentException("String array value expected: ." + value);
      }
    } else { // cardinality < 0
      if (obj instanceof Vector) {
        Vector v = (Vector) obj;
        String[] array = new String[v.size()];
        // copyInto throws ArrayStoreException if the parsed Vector holds anything other than
        // Strings.
        v.copyInto(array);
        return array;
      } else {
        throw new IllegalArgumentException("Vector expected.");
      }
    }
  }
  /**
   * Creates and returns the object of the specified type with the specified value
   * @param str - string representation of the object's value
   * @param syntax - type of the requested object
   * @return - object of type syntax and value str.
   * @exception NumberFormatException NumberFormatException will be thrown if the type is Integer, Long, Byte, Short
   * and the value is not a correct number string
   * @exception IllegalArgumentException IllegalArgumentException will be thrown if the type is not supported 
   */
  public static Object makeObject(String str, int syntax) throws java.lang.IllegalArgumentException {

    switch (syntax) {
      case AttributeDefinition.BIGDECIMAL:
        return (new java.math.BigDecimal(str));
      case AttributeDefinition.BIGINTEGER:
        return (new java.math.BigInteger(str));
      case AttributeDefinition.BOOLEAN:
        // Boolean.valueOf never fails: any text other than a case-insensitive "true" gives false.
        return (java.lang.Boolean.valueOf(str));
      case AttributeDefinition.BYTE:
        // Byte, Short and Integer use decode, which accepts hex and octal such as "0x1F" or "010",
        // while Long uses plain decimal parsing, so "0x10" fails only for Long.
        return (java.lang.Byte.decode(str));
      case AttributeDefinition.CHARACTER: {
        if (str.length() == 0) {
          throw new IllegalArgumentException("Missing character ");
        }
        return (new java.lang.Character(str.charAt(0)));
      }
      case AttributeDefinition.DOUBLE:
        return (new java.lang.Double(str));
      case AttributeDefinition.FLOAT:
        return (new java.lang.Float(str));
      case AttributeDefinition.INTEGER:
        return (java.lang.Integer.decode(str));
      case AttributeDefinition.LONG:
        return (new java.lang.Long(str));
      case AttributeDefinition.SHORT:
        return (java.lang.Short.decode(str));
      case AttributeDefinition.STRING:
        return (str);
      case 12: // Dictionary
        return (Convertor.stringToDictionary(str));
      default:
        throw new java.lang.IllegalArgumentException("Unsupported type: " + str);
    }
  }


  /**
   * Creates and returns the array of objects of the specified type with the specified values
   * @param arr - array of string representations of the objects values
   * @param type - type of the requested object
   * @return - array of objects of type type and values from str.
   * @exception NumberFormatException NumberFormatException will be thrown if the type is Integer, Long, Byte, Short
   * and the value is not a correct number string
   * @exception IllegalArgumentException IllegalArgumentException will be thrown if the type is not supported 
   */

  public static Object makeArr( String []arr, int type) throws java.lang.IllegalArgumentException {
    switch (type) {
      case AttributeDefinition.BIGDECIMAL: {
        java.math.BigDecimal [] bigdecimals = new  java.math.BigDecimal [arr.length];
        for (int i=0; i < arr.length; i++) {
          bigdecimals[i] = new java.math.BigDecimal(arr[i]);
        }
        return bigdecimals;
      }
      case AttributeDefinition.BIGINTEGER: {
        java.math.BigInteger [] bigintegers = new  java.math.BigInteger [arr.length];
        for (int i=0; i < arr.length; i++) {
          bigintegers[i] = new java.math.BigInteger(arr[i]);
        }
        return bigintegers;
      }
      case AttributeDefinition.BOOLEAN: {
        boolean[] booleans = new boolean[arr.length];
        for (int i = 0; i < arr.length; i++) {
          booleans[i] = java.lang.Boolean.valueOf(arr[i]).booleanValue();
        }
        return booleans;
      }
      case AttributeDefinition.BYTE: {        
         byte[] bytes = new byte[arr.length];
        for (int i=0; i < arr.length; i++) {
          bytes[i] = java.lang.Byte.decode(arr[i]).byteValue();
        }
        return bytes;
      }
      case AttributeDefinition.CHARACTER: {
        char [] chars = new char[arr.length];
        for (int i=0; i < arr.length; i++) {
          // Unlike makeObject, an empty string is not reported with a message here; charAt(0)
          // throws StringIndexOutOfBoundsException.
          chars[i] = ((arr[i]).charAt(0));
        }
        return chars;
      }
      case AttributeDefinition.DOUBLE: {
        double[] doubles = new double[arr.length];
        for (int i=0; i < arr.length; i++) {
          doubles[i] = Double.valueOf(arr[i]);
        }
        return doubles;
      }
      case AttributeDefinition.FLOAT: {
        float[] floats = new float[arr.length];
        for (int i=0; i < arr.length; i++) {
          floats[i] = Float.valueOf(arr[i]);
        }
        return floats;
      }
      case AttributeDefinition.INTEGER: {
        int[] ints = new int[arr.length];
        for (int i=0; i < arr.length; i++) {
          ints[i] = java.lang.Integer.decode(arr[i]).intValue();
        }
        return ints;
      }
      case AttributeDefinition.LONG: {
        long[] longs = new long[arr.length];
        for (int i=0; i < arr.length; i++) {
          longs[i] = java.lang.Long.parseLong(arr[i]);
        }
        return longs;
      }
      case AttributeDefinition.SHORT: {
        short[] shorts = new short[arr.length];
        for (int i=0; i < arr.length; i++) {
          shorts[i] = java.lang.Short.decode(arr[i]).shortValue();
        }
        return shorts;
      }
      case AttributeDefinition.STRING:
          return (arr);
      default:
        throw new java.lang.IllegalArgumentException("Unsupported type: " + type);
    }
  }


  /**
   * Creates and returns a UF-based name (e.g "[5]") for cardinality of the specified property.
   *
   * @return  UF-based name for cardinality of the specified property
   */
  public static String getUFCardinality(AttributeDefinition attr) {
    int cardinality = attr.getCardinality();
    switch (cardinality) {
      case 0:
        return "";
      case Integer.MAX_VALUE:
        return "[]";
      case Integer.MIN_VALUE:
        return "Vector()";
      default:
        // Negative cardinality is shown as a Vector bound, positive as an array bound; the two
        // extremes were handled above as unbounded.
        if (cardinality < 0) {
          return "Vector(" + (-cardinality) + ")";
        } else {
          return "[" + cardinality + "]";
        }
    }
  }
  /**
    * Converts the value of the attribute (it could be a scalar, an array, a vector 
    * or an instance of Dictionary) to a string
    * @param aVal original value of the attribute
    * @return string representation of the passed value. If the value is a one dimensional array the representation is
    * {element1, element2, ...}
    */
  public static String getObjectValue(Object aVal) {
    return getObjectValue(aVal, -1);
  }
  /**
    * Converts the value of the attribute (it could be a scalar, an array, a vector 
    * or an instance of Dictionary) to a string
    * @param var original value of the attribute
    * @param digAfterDot maximum number of digits after the dot in double and float values, -1 for no limit
    * @return string representation of the passed value. If the value is a one dimensional array the representation is
    * {element1, element2, ...}
    */
  public static String getObjectValue(Object var, int digAfterDot) {
    if (var == null) {
      return null;
    }
    if (var.getClass().isArray()) {

      StringBuffer result = new StringBuffer();
      result.append('{');
      int length = Array.getLength(var);
      // An empty array gives "{}"; elements are joined with ", ", so {1, 2, 3}.
      if (length > 0) {
        result.append(getArrayElement(var, 0, digAfterDot));
        for (int i = 1; i < length; i++) {
          result.append(", ");
          result.append(getArrayElement(var, i, digAfterDot));
        }
      }
      result.append('}');
      return result.toString();
    } else {
      // Trimming applies only to Double and Float scalars; other Numbers and objects print through
      // toString.
      if (digAfterDot > -1 && (var instanceof Double || var instanceof Float)) {
        return String.valueOf(trimDoubleValue(((Number)var).doubleValue(), digAfterDot));
      } else {
        return var.toString();
      }
    }
    
  }
  
}
