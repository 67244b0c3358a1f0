/*
 * Converts data point values between four forms: user-entered text, "internal" values (Boolean,
 * Number, DPTime, DPDate or String), DP objects whose Java class depends on a numeric DP type id,
 * and raw byte arrays. Text enters through stringToDPObject or stringToInternalObject, and
 * internal values are coerced into one another by convertInternalTo and the internalTo* methods.
 * convertToDPObject narrows an internal value to a DP type, with range checks for integer types.
 * dpObjectToBytes encodes that DP object through DPConvert.convertToBytes or local encoders, and
 * dpObjectToInternalType widens it back. All members are static with no mutable state, but several
 * conversions read the current clock and default time zone via Calendar.getInstance, so their
 * results vary between calls.
 */
package test.bje.cp.tool;

import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPConvert;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;

import java.util.Calendar;

/**
 * Conversion helpers between strings, internal objects, DP objects and raw bytes.
 */
public class CUtils {

  /**
   * Indexed by DP type id, with index 0 left blank so that DP_TYPES[id] gives the name, e.g. 13
   * gives "TEXT_14B". The literal ids used elsewhere in this class match these positions: 10, 12,
   * 14 and 15 in stringToInternalObject, and 1 to 12 in the convertToBytes helpers.
   */
  public static final String[] DP_TYPES = {"", // Empty first, because dp id starts by 1
                                           "BIT1",
                                           "BIT2",
                                           "BIT4",
                                           "SIGNED_1B",
                                           "UNSIGNED_1B",
                                           "SCENE_1B",
                                           "SIGNED_2B",
                                           "UNSIGNED_2B",
                                           "FLOAT_2B",
                                           "SIGNED_4B",
                                           "UNSIGNED_4B",
                                           "FLOAT_4B",
                                           "TEXT_14B",
                                           "TIME_3B",
                                           "DATE_3B"};

  /**
   * Each internal type id is the position of its name in INTERNAL_TYPES, e.g. INTERNAL_TIME 3
   * gives "Time". convertInternalTo and stringToInternalObject switch on these ids.
   */
  public static final byte INTERNAL_BOOLEAN = 1;
  public static final byte INTERNAL_NUMBER = 2;
  public static final byte INTERNAL_TIME = 3;
  public static final byte INTERNAL_DATE = 4;
  public static final byte INTERNAL_STRING = 5;
  public static final String[] INTERNAL_TYPES = {"", // Empty first, because id starts by 1
                                               "Boolean",
                                               "Number",
                                               "Time",
                                               "Date",
                                               "String"};

  /**
   * Converts a details data type represented as a String to the equivalent
   * Java object.
   * @param type The type of the DP
   * @param valueStr The string to convert to the Java object
   * @return The created Object as specified by the DPE class definition
   * @throws Exception If the string is not in the correct format
   */
  public static Object stringToDPObject(byte type, String valueStr)
      throws Exception {
    // Each case yields the Java class that dpObjectToBytes and dpObjectToInternalType later cast
    // to for the same type, e.g. SIGNED_2B gives Integer and SIGNED_4B gives Long, so the two
    // switches must stay paired. Parse failures propagate as NumberFormatException, and a null
    // valueStr throws NullPointerException on the first method call.
    switch (type) {
      case DPConvert.BIT1:
        // Only the exact lowercase "true" yields true; "TRUE", "1" or "yes" all yield false.
        return new Boolean(valueStr.equals("true"));
      case DPConvert.BIT2:
        return new DP2Bit(valueStr);
      case DPConvert.BIT4:
        return new DPDimming(valueStr);
      case DPConvert.SIGNED_1B:
        return new Byte(Byte.parseByte(valueStr));
      case DPConvert.UNSIGNED_1B:
        // Parsed as int and then narrowed, so "200" is stored as (byte)200 = -56, and
        // dpObjectToInternalType recovers 200 with & 0xFF. Input above 255 wraps, e.g. "256"
        // becomes 0.
        return new Byte((byte) Integer.parseInt(valueStr));
      case DPConvert.SCENE_1B:
        return new DPScene(valueStr);
      case DPConvert.SIGNED_2B:
        return new Integer(Integer.parseInt(valueStr));
      case DPConvert.UNSIGNED_2B:
        return new Integer(Integer.parseInt(valueStr));
      case DPConvert.FLOAT_2B:
          return new Float(Float.parseFloat(valueStr));
      case DPConvert.SIGNED_4B:
          return new Long(Long.parseLong(valueStr));
      case DPConvert.UNSIGNED_4B:
          return new Long(Long.parseLong(valueStr));
      case DPConvert.FLOAT_4B:
          return new Double(Double.parseDouble(valueStr));
      case DPConvert.TEXT_14B:
        // Text longer than 14 characters is cut to its first 14; stringToBytes14b also stops at 14
        // characters when encoding.
        if (valueStr.length() > 14) {
          valueStr = valueStr.substring(0, 14);
        }
        return valueStr;
      case DPConvert.TIME_3B:
        return new DPTime(valueStr);
      case DPConvert.DATE_3B:
        return new DPDate(valueStr);
      default:
          throw new IllegalArgumentException("Unsupported type");
    }

  }

  /**
   * Parses text for an internal type by delegating to stringToDPObject with literal DP type ids
   * (positions in DP_TYPES): 1 BIT1, 10 SIGNED_4B, 12 FLOAT_4B, 14 TIME_3B and 15 DATE_3B.
   */
  public static Object stringToInternalObject(byte internalType, String valueStr)
    throws Exception {
    switch (internalType) {
      case INTERNAL_BOOLEAN:
        return stringToDPObject((byte) 1, valueStr);
      case INTERNAL_NUMBER:
        // Tries the Long parser first, so "42" gives Long 42, while "4.2" fails Long.parseLong and
        // falls back to Double 4.2. If both parsers fail, the exception from the second escapes.
        try {
          return stringToDPObject((byte) 10, valueStr);
        }
        catch (Exception e) {
          return stringToDPObject((byte) 12, valueStr);
        }
      case INTERNAL_TIME:
        return stringToDPObject((byte) 14, valueStr);
      case INTERNAL_DATE:
        return stringToDPObject((byte) 15, valueStr);
      case INTERNAL_STRING:
        return valueStr;
      default:
        throw new IllegalArgumentException("Unsupported type");
    }
  }

  /**
   * Returns null, rather than throwing, when the value is a Double for an integer type or lies
   * outside that type's range, so callers must check for null. A null input and an unknown dpType
   * throw IllegalArgumentException.
   */
  public static Object convertToDPObject(Object internalObject, byte dpType)
      throws Exception {

    if (internalObject == null) {
      throw new IllegalArgumentException("Can not convert. " +
                                         "InternalObject is null!");
    }

    switch (dpType) {
      case DPConvert.BIT1:
      {
        return (Boolean) internalToBoolean(internalObject);
      }

      case DPConvert.BIT2:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        // Integer DP types reject Double values; e.g. the string "3" becomes Double 3.0 in
        // internalToNumber, so this case returns null for it.
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // BIT2 accepts only 0 to 3; the value is packed into one byte by longTo1Byte before DP2Bit
        // is built from it.
        if ((l < 0) || (l > 3)) return null;
        byte[] b = longTo1Byte(l);
        return new DP2Bit(b);
      }

      case DPConvert.BIT4:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // BIT4 accepts only 0 to 15, packed into one byte the same way.
        if ((l < 0) || (l > 15)) return null;
        byte[] b = longTo1Byte(l);
        return new DPDimming(b);
      }

      case DPConvert.SIGNED_1B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // Signed 8-bit range. The Number is returned without being narrowed to Byte.
        if ((l < -128) || (l > 127)) return null;
        else return internalNumber;
      }

      case DPConvert.UNSIGNED_1B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // Unsigned 8-bit range; e.g. 255 passes and 256 returns null.
        if ((l < 0) || (l > 255)) return null;
        else return internalNumber;
      }

      case DPConvert.SCENE_1B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // No range check here: longTo1Byte keeps only the low 8 bits, so 300 becomes 300 & 0xFF =
        // 44.
        byte[] b = longTo1Byte(l);
        return new DPScene(b);
      }

      case DPConvert.SIGNED_2B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // Signed 16-bit range, -32768 to 32767.
        if ((l < -32768) || (l > 32767)) return null;
        else return internalNumber;
      }

      case DPConvert.UNSIGNED_2B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // Unsigned 16-bit range, 0 to 65535.
        if ((l < 0) || (l > 65535)) return null;
        else return internalNumber;
      }

      case DPConvert.FLOAT_2B:
        // Any Number, Double included, is passed on without a range check.
        return internalToNumber(internalObject); // Let it up to DPConvert

      case DPConvert.SIGNED_4B:
      {
        Number internalNumber = (Number) internalToNumber(internalObject);
        if (internalNumber instanceof Double) return null;
        long l = internalNumber.longValue();
        // Signed 32-bit range, the bounds of int.
        if ((l < -2147483648) || (l > 2147483647)) return null;
        else return internalNumber;
      }

      case DPConvert.UNSIGNED_4B:
      {
          Number internalNumber = (Number) internalToNumber(internalObject);
          if (internalNumber instanceof Double) return null;
          // The long value is read but not checked against any bound.
          long l = internalNumber.longValue();
          // No range check for unsigned 4 byte values
          return internalNumber;
      }

      case DPConvert.FLOAT_4B:
        return internalToNumber(internalObject); // Let it up to DPConvert

      case DPConvert.TEXT_14B:
        return internalToString(internalObject);

      case DPConvert.TIME_3B:
        return internalToDPTime(internalObject);

      case DPConvert.DATE_3B:
        return internalToDPDate(internalObject);

      default:
        throw new IllegalArgumentException("Unsupported type");
    }
  }

  /**
   * Casts dpObject to the class that stringToDPObject produces for the same type; a mismatched
   * class throws ClassCastException. Output lengths are 1 byte for the bit and 1B types, 2 for 2B,
   * 4 for 4B, 14 for text and 3 for time and date.
   */
  public static byte[] dpObjectToBytes(byte type, Object dpObject)
      throws Exception {
    switch (type) {
      case DPConvert.BIT1:
      {
        boolean bit1 = ((Boolean) dpObject).booleanValue();
        return convertToBytesBIT1(bit1);
      }

      case DPConvert.BIT2:
      {
        DP2Bit bit2 = (DP2Bit) dpObject;
        return convertToBytesBIT2(bit2);
      }

      case DPConvert.BIT4:
      {
        DPDimming bit4 = (DPDimming) dpObject;
        return convertToBytesBIT4(bit4);
      }

      case DPConvert.SIGNED_1B:
      {
        byte b = ((Byte) dpObject).byteValue();
        return convertToBytesSIGNED_1B(b);
      }

      case DPConvert.UNSIGNED_1B:
      {
        byte b = ((Byte) dpObject).byteValue();
        return convertToBytesUNSIGNED_1B(b);
      }

      case DPConvert.SCENE_1B:
      {
        DPScene bit8 = (DPScene)dpObject;
        return convertToBytesSCENE_1B(bit8);
      }

      case DPConvert.SIGNED_2B:
      {
        int i = ((Integer) dpObject).intValue();
        return convertToBytesSIGNED_2B(i);
      }

      case DPConvert.UNSIGNED_2B:
      {
        int i = ((Integer) dpObject).intValue();
        return convertToBytesUNSIGNED_2B(i);
      }

      case DPConvert.FLOAT_2B:
      {
        float f = ((Float) dpObject).floatValue();
        return convertToBytesFLOAT_2B(f);
      }

      case DPConvert.SIGNED_4B:
      {
        long l = ((Long) dpObject).longValue();
        return convertToBytesSIGNED_4B(l);
      }

      case DPConvert.UNSIGNED_4B:
      {
        long l = ((Long) dpObject).longValue();
        return convertToBytesUNSIGNED_4B(l);
      }

      case DPConvert.FLOAT_4B:
      {
          double d = ((Double) dpObject).doubleValue();
          return convertToBytesFLOAT_4B(d);
      }

      case DPConvert.TEXT_14B:
      {
        String s = ((String) dpObject);
        return convertToBytesTEXT_14B(s);
      }

      case DPConvert.TIME_3B:
      {
        DPTime time = (DPTime) dpObject;
        return convertToBytesTIME_3B(time);
      }

      case DPConvert.DATE_3B:
      {
        DPDate date = (DPDate) dpObject;
        return convertToBytesDATE_3B(date);
      }

      default:
        throw new IllegalArgumentException("Unsupported type");

    }
  }

  /**
   * Widens a DP object back to an internal value: integer types become Long, float types become
   * Double, and String, DPTime and DPDate values are returned as new objects rather than the same
   * instance.
   */
  public static Object dpObjectToInternalType(byte type, Object dpObject)
      throws Exception {

    switch (type) {

      case DPConvert.BIT1:
      {
        boolean boolVal = ((Boolean) dpObject).booleanValue();
        return (Object) new Boolean(boolVal);
      }

      case DPConvert.BIT2:
      {
        DP2Bit bit2 = (DP2Bit) dpObject;
        byte[] b = bit2.getAsBytes();
        // The first byte from getAsBytes() is sign-extended into the Long, so a byte above 127
        // would come out negative.
        return new Long(b[0]);
      }
      case DPConvert.BIT4:
      {
        DPDimming bit4 = (DPDimming) dpObject;
        byte[] b = bit4.getAsBytes();
        return new Long(b[0]);
      }

      case DPConvert.SIGNED_1B:
      {
        byte b = ((Byte) dpObject).byteValue();
        return new Long(b);
      }

      case DPConvert.UNSIGNED_1B:
      {
        byte b = ((Byte) dpObject).byteValue();
        // Masking undoes the signed storage of unsigned bytes: -56 & 0xFF gives 200.
        return new Long(b & 0xFF);
      }

      case DPConvert.SCENE_1B:
      {
          DPScene value = (DPScene)dpObject;
          byte[] b = value.getAsBytes();
          return new Long(b[0]);
      }

      case DPConvert.SIGNED_2B:
      {
        int i = ((Integer) dpObject).intValue();
        return new Long(i);
      }

      case DPConvert.UNSIGNED_2B:
      {
        int i = ((Integer) dpObject).intValue();
        return new Long(i);
      }

      case DPConvert.FLOAT_2B:
      {
        float f = ((Float) dpObject).floatValue();
        // Widening float to double keeps the float's binary value, so 0.1f becomes
        // 0.10000000149011612.
        return new Double(f);
      }

      case DPConvert.SIGNED_4B:
      {
        long l = ((Long) dpObject).longValue();
        return new Long(l);
      }

      case DPConvert.UNSIGNED_4B:
      {
          long index = ((Long) dpObject).longValue();
          return new Long(index);
      }

      case DPConvert.FLOAT_4B:
      {
          double d = ((Double) dpObject).doubleValue();
          return new Double(d);
      }

      case DPConvert.TEXT_14B:
      {
        String s = ((String) dpObject);
        return new String(s);
      }

      case DPConvert.TIME_3B:
      {
        DPTime time = (DPTime) dpObject;
        // Builds a fresh DPTime from the four fields, so the result and dpObject are separate
        // objects.
        return new DPTime(time.getDay(), time.getHours(),
                          time.getMinutes(), time.getSeconds());
      }

      case DPConvert.DATE_3B:
      {
        DPDate date = (DPDate) dpObject;
        return new DPDate(date.getDay(), date.getMonth(), date.getYear());
      }

      default:
        throw new IllegalArgumentException("Unsupported type");

    }
  }

  /**
   * Dispatches to the matching internalTo* coercion; an id outside 1 to 5 throws
   * IllegalArgumentException naming the id.
   */
  public static Object convertInternalTo(Object internalObject,
                                         byte toInternalType) {

    switch (toInternalType) {
      case INTERNAL_BOOLEAN:
        return internalToBoolean(internalObject);
      case INTERNAL_NUMBER:
        return internalToNumber(internalObject);
      case INTERNAL_TIME:
        return internalToDPTime(internalObject);
      case INTERNAL_DATE:
        return internalToDPDate(internalObject);
      case INTERNAL_STRING:
        return internalToString(internalObject);
      default:
        throw new IllegalArgumentException("Unknown internal data type: "
                                           + toInternalType);
    }
  }

  /**
   * Coerces any of the five internal kinds to a Boolean; null and other classes throw
   * IllegalArgumentException.
   */
  public static Object internalToBoolean(Object internalObject) {

    if (internalObject == null) {
      throw new IllegalArgumentException("Can not convert. " +
                                         "InternalObject is null!");
    }

    if (internalObject instanceof Boolean) {
      return internalObject;
    }
    else if (internalObject instanceof Number) {
      // A number is false if its long value is 0, otherwise true
      long l = ((Number)internalObject).longValue();
      // Goes by longValue, so 0.5 truncates to 0 and gives FALSE, while -1 gives TRUE.
      if (l==0) {
        return Boolean.FALSE;
      }
      else {
        return Boolean.TRUE;
      }
    }
    else if (internalObject instanceof DPTime) {
      // Any time or date counts as true, whatever its fields hold.
      return Boolean.TRUE;
    }
    else if (internalObject instanceof DPDate) {
      return Boolean.TRUE;
    }
    else if (internalObject instanceof String) {
      String s = (String) internalObject;
      if (s.length() == 0) {
        return Boolean.FALSE;
      }
      else {
        // Only "" and "0" give FALSE, so "false" and "0.0" both give TRUE. This matches
        // internalToString, which writes booleans as "0" and "1".
        if ("0".equals(s)) {
          return Boolean.FALSE;
        }
        else {
          return Boolean.TRUE;
        }
      }
    }
    else { // Unknown object
      throw new IllegalArgumentException("Not supported internal data type object: " + internalObject.getClass().getName());
    }
  }


  /**
   * Coerces an internal value to a Number. Booleans become Long 0 or 1, Numbers pass through
   * unchanged, times and dates become epoch milliseconds, and strings are parsed.
   */
  public static Object internalToNumber(Object internalObject) {

      if (internalObject == null) {
        throw new IllegalArgumentException("Can not convert. " +
                                           "InternalObject is null!");
      }

      if (internalObject instanceof Boolean) {
        boolean value = (Boolean)internalObject;
        if (value == false) {
          return new Long(0L);
        }
        else {
          return new Long(1L);
        }
      }
      else if (internalObject instanceof Number) {
        return internalObject;
      }
      else if (internalObject instanceof DPTime) {
        DPTime value = (DPTime) internalObject;
        // The Calendar starts at the current instant and only day of week, hour, minute and second
        // are overwritten. The week, date and millisecond come from now, so the same DPTime yields
        // different numbers on different calls.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, value.getDay());
        cal.set(Calendar.HOUR_OF_DAY, value.getHours());
        cal.set(Calendar.MINUTE, value.getMinutes());
        cal.set(Calendar.SECOND, value.getSeconds());
        return new Long(cal.getTimeInMillis());
      }
      else if (internalObject instanceof DPDate) {
        DPDate value = (DPDate) internalObject;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());
        // Calendar months are zero-based while DPDate months start at 1. The two-digit year is
        // offset by 2000, so year 5 becomes 2005; the time of day comes from the current clock.
        cal.set(Calendar.MONTH, value.getMonth()-1);
        cal.set(Calendar.YEAR, 2000 + value.getYear());
        return new Long(cal.getTimeInMillis());
      }
      else if (internalObject instanceof String) {
        String value = (String) internalObject;
        try {
          // Tries Double first, so "42" becomes Double 42.0, which the integer cases of
          // convertToDPObject then reject. Text that no parser accepts, such as "abc", becomes
          // Long 0 without an error.
          double doubleValue = Double.parseDouble(value);
          return new Double(doubleValue);
        }
        catch (Exception e) {
          try {
            long longValue = Long.parseLong(value);
            return new Long(longValue);
          }
          catch (Exception ex) {
            // The string could not be converted to a number
            // return 0 instead
            return new Long(0L);
          }

        }
      }
      else { // Unknown object
        throw new IllegalArgumentException("Not supported internal data type object: " + internalObject.getClass().getName());
      }
    }


  /**
   * Coerces an internal value to a DPTime, falling back to an all-zero time where the source holds
   * no usable time.
   */
  public static Object internalToDPTime(Object internalObject) {

    if (internalObject == null) {
      throw new IllegalArgumentException("Can not convert. " +
                                         "InternalObject is null!");
    }

    if (internalObject instanceof Boolean) {
      // The boolean value has no meaning as a time.
      // Return the current time
      Calendar cal = Calendar.getInstance();
      // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and that numbering is passed
      // straight into DPTime.
      int day = cal.get(Calendar.DAY_OF_WEEK);
      int hours = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);
      return new DPTime(day, hours, min, sec);
    }
    else if (internalObject instanceof Number) {
      // Only Long is read as epoch milliseconds, in the default time zone. Integer, Double and
      // other Number classes give the zero time, so a Double from a parsed string does too.
      if (internalObject instanceof Long) {
        long millis = ((Long)internalObject).longValue();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        return new DPTime(day, hours, min, sec);
      }
      else {
        // Number Type not supported
        return new DPTime(0, 0, 0, 0);
      }
    }
    else if (internalObject instanceof DPTime) {
      return internalObject;
    }
    else if (internalObject instanceof DPDate) {
      // A date does not have time information
      // Return a default time
      return new DPTime(0, 0, 0, 0);
    }
    else if (internalObject instanceof String) {
      String value = (String) internalObject;
      try {
        // Any exception from DPTime's string constructor is swallowed and turned into the zero
        // time.
        return new DPTime(value);
      }
      catch (Exception e) {
        // The string could not be converted to a time
        // return a time of 0
        return new DPTime(0, 0, 0, 0);
      }
    }
    else { // Unknown object
      throw new IllegalArgumentException("Not supported internal data type object: " + internalObject.getClass().getName());
    }
  }


  /**
   * Coerces an internal value to a DPDate whose year is two-digit, via to2DigitYear.
   */
  public static Object internalToDPDate(Object internalObject) {

    if (internalObject == null) {
      throw new IllegalArgumentException("Can not convert. " +
                                         "InternalObject is null!");
    }

    if (internalObject instanceof Boolean) {
      // The boolean value has no meaning as a date.
      // Return a date with current date
      Calendar cal = Calendar.getInstance();
      int day = cal.get(Calendar.DAY_OF_MONTH);
      // Adds 1 to turn Calendar's zero-based month into the 1-based month DPDate uses.
      int month = cal.get(Calendar.MONTH) + 1;
      int year = cal.get(Calendar.YEAR);
      year = to2DigitYear(year);
      return new DPDate(day, month, year);
    }
    else if (internalObject instanceof Number) {
      // A Number other than Long leaves millis at 0, the epoch. In the default time zone that
      // reads as 1.1.70 in UTC but as 31.12.69 in zones west of UTC.
      long millis = 0;
      if (internalObject instanceof Long) {
        millis = ((Long)internalObject).longValue();
      }
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(millis);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      int month = cal.get(Calendar.MONTH) + 1;
      int year = cal.get(Calendar.YEAR);
      year = to2DigitYear(year);
      return new DPDate(day, month, year);
    }
    else if (internalObject instanceof DPTime) {
      // A time does not have date information
      // Return a date with a default date
      return new DPDate(1, 1, 70);
    }
    else if (internalObject instanceof DPDate) {
      return (DPDate)internalObject;
    }
    else if (internalObject instanceof String) {
      String value = (String) internalObject;
      try {
        return new DPDate(value);
      }
      catch (Exception e) {
        // The string could not be converted to a date
        // return a date with default date, day 1, month 1, year 70
        return new DPDate(1, 1, 70);
      }
    }
    else { // Unknown object
      throw new IllegalArgumentException("Not supported internal data type object: " + internalObject.getClass().getName());
    }
  }


  /**
   * Coerces an internal value to text. Booleans become "0" or "1", so internalToBoolean maps the
   * text back to the same value.
   */
  public static Object internalToString(Object internalObject) {

    if (internalObject == null) {
      throw new IllegalArgumentException("Can not convert. " +
                                         "InternalObject is null!");
    }

    if (internalObject instanceof Boolean) {
      boolean value = (Boolean)internalObject;
      if (value == false) {
        return "0";
      }
      else {
        return "1";
      }
    }
    else if (internalObject instanceof Number) {
      // Any number will just be a regular number string
      Number value = (Number)internalObject;
      // Uses Number.toString, so Long 42 gives "42" but Double 42.0 gives "42.0".
      return value.toString();
    }
    else if (internalObject instanceof DPTime) {
      DPTime value = (DPTime) internalObject;
      return value.getAsString();
    }
    else if (internalObject instanceof DPDate) {
      DPDate value = (DPDate) internalObject;
      return value.getAsString();
    }
    else if (internalObject instanceof String) {
      return internalObject;
    }
    else { // Unknown object
      throw new IllegalArgumentException("Not supported internal data type object: " + internalObject.getClass().getName());
    }
  }

  /** interpret boolean value as 1 bit integer */
  public static byte[] convertToBytesBIT1(boolean value) {
      // Each helper below allocates an array sized for its type and lets DPConvert.convertToBytes
      // fill it. The first argument is the DP type id, its position in DP_TYPES, e.g. 1 for BIT1.
      byte[] tmp = new byte[1];
      DPConvert.convertToBytes(1, tmp, new Boolean(value));
      return tmp;
  }

  public static byte[] convertToBytesBIT2(DP2Bit value) {
      byte[] tmp = new byte[1];
      // Id 2 is BIT2, packed into one byte.
      DPConvert.convertToBytes(2, tmp, value);
      return tmp;
  }

  public static byte[] convertToBytesBIT4(DPDimming value) {
      byte[] tmp = new byte[1];
      // Id 3 is BIT4, packed into one byte.
      DPConvert.convertToBytes(3, tmp, value);
      return tmp;
  }

  public static byte[] convertToBytesSIGNED_1B(byte value) {
      byte[] tmp = new byte[1];
      // Id 4 is SIGNED_1B.
      DPConvert.convertToBytes(4, tmp, new Byte(value));
      return tmp;
  }

  public static byte[] convertToBytesUNSIGNED_1B(byte value) {
      byte[] tmp = new byte[1];
      // Id 5 is UNSIGNED_1B; the byte may be negative when it holds a value above 127.
      DPConvert.convertToBytes(5, tmp, new Byte(value));
      return tmp;
  }

  public static byte[] convertToBytesSCENE_1B(DPScene value) {
      byte[] tmp = new byte[1];
      // Id 6 is SCENE_1B.
      DPConvert.convertToBytes(6, tmp, value);
      return tmp;
  }

  /** interpret given integer value as 2 bytes signed */
  public static byte[] convertToBytesSIGNED_2B(int value) {
    byte[] tmp = new byte[2];
    // Id 7 is SIGNED_2B, written into 2 bytes.
    DPConvert.convertToBytes(7, tmp, new Integer(value));
    return tmp;
  }

  /** interpret given integer value as 2 bytes unsigned */
  public static byte[] convertToBytesUNSIGNED_2B(int value) {
    byte[] tmp = new byte[2];
    // Id 8 is UNSIGNED_2B, written into 2 bytes.
    DPConvert.convertToBytes(8, tmp, new Integer(value));
    return tmp;
  }

  /** interpret given long value as 4 bytes signed */
  public static byte[] convertToBytesSIGNED_4B(long value) {
    byte[] tmp = new byte[4];
    // Id 10 is SIGNED_4B, written into 4 bytes.
    DPConvert.convertToBytes(10, tmp, new Long(value));
    return tmp;
  }

  /** interpret given long value as 4 bytes unsigned */
  public static byte[] convertToBytesUNSIGNED_4B(long value) {
      byte[] tmp = new byte[4];
      // Id 11 is UNSIGNED_4B, written into 4 bytes.
      DPConvert.convertToBytes(11, tmp, new Long(value));
      return tmp;
  }

  /** interpret given float value as 2 bytes float */
  public static byte[] convertToBytesFLOAT_2B(float value) {
      byte[] tmp = new byte[2];
      // Id 9 is FLOAT_2B, whose encoding fits in 2 bytes.
      DPConvert.convertToBytes(9, tmp, new Float(value));
      return tmp;
  }

  /** interpret given double value as 4 bytes float */
  public static byte[] convertToBytesFLOAT_4B(double value) {
      byte[] tmp = new byte[4];
      // Id 12 is FLOAT_4B, written into 4 bytes.
      DPConvert.convertToBytes(12, tmp, new Double(value));
      return tmp;
  }

  /** interpret given String value as 14 bytes String */
  public static byte[] convertToBytesTEXT_14B(String value) {
      // Text, time and date are encoded by this class's private encoders rather than by DPConvert.
      return stringToBytes14b(value);
  }

  /** interpret time value as 3 byte time */
  public static byte[] convertToBytesTIME_3B(DPTime value) {
      return timeToBytes3b(value);
  }

  /** interpret date value as 3 byte date */
  public static byte[] convertToBytesDATE_3B(DPDate value) {
      return dateToBytes3b(value);
  }

  // ------------------------------------------------------------------------

  /** Returns hexadecimal representation of input byte array */
  public static String toHex(byte[] rawData) {
    // Formats each byte as unsigned upper-case hex padded to two digits, joined by commas; e.g.
    // {10, -1} gives "0x0A,0xFF", and an empty array gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rawData.length; i++) {
      String hexByte = Integer.toHexString((int)rawData[i] & 0xFF);
      hexByte = hexByte.toUpperCase();
      if (hexByte.length() == 1) {
        hexByte = "0" + hexByte;
      }
      sb.append("0x").append(hexByte);
      if (i < rawData.length-1) {
        sb.append(",");
      }

    }
    return sb.toString();
  }

  // ------------------------------------------------------------------------

  private static byte[] stringToBytes14b(String s) {
      // Always returns exactly 14 bytes: longer text is cut off, and shorter text leaves the
      // remaining bytes at the zero that Java gives new arrays.
      char[] chars = s.toCharArray();
      byte[] ch = new byte[14];

      for (int i = 0; i < chars.length && i < ch.length; i++) {
        // Characters below 256 fit one ISO-8859-1 byte, e.g. 'é' (0xE9) becomes byte 0xE9; every
        // other character becomes '?'.
        if (chars[i] < 256) {
          ch[i] = (byte) chars[i];
        }
        else { // Outside ISO8859_1 character set, use '?' char
          ch[i] = (byte) '?';
        }
      }
      return ch;
  }

  private static byte[] timeToBytes3b(DPTime value) {
    // Packs a time into 3 bytes: day of week and hour share byte 0, then minutes, then seconds.
    byte[] raw = new byte[3];
    raw[2] = (byte)value.getSeconds();
    raw[1] = (byte)value.getMinutes();
    raw[0] = (byte)value.getHours();
    // Add the day of week into the most significant 3 bits
    raw[0] = (byte)(value.getDay() << 5 | (short)raw[0] & 0x1F);
    return raw;
  }

  /**
   * Writes day, month and two-digit year one byte each, in that order, with no bit packing.
   */
  private static byte[] dateToBytes3b(DPDate value) {
    byte[] raw = new byte[3];
    raw[2] = (byte)value.getYear();
    raw[1] = (byte)value.getMonth();
    raw[0] = (byte)value.getDay();
    return raw;
  }

  // ------------------------------------------------------------------------

  private static int to2DigitYear (int year) {
          // Keeps the last two decimal digits: 1970 gives "70" = 70 and 2005 gives "05" = 5.
          String s = "" + year;
          String news = null;
          if (s.length() >= 2) {
                  news = "" + s.charAt(s.length()-2) + s.charAt(s.length()-1);
          }
          else { // Only one character
                  // A one-digit year is zero-padded, so 7 gives "07" = 7.
                  news = "0" + s.charAt(s.length()-1);
          }
          return Integer.parseInt(news);
  }
  /**
   * Returns a byte[] with length=1 that represents the value
   * of the long l.
   * Use for short values, for example if l is in range 0-3 it represents BIT2.
   */
  private static byte[] longTo1Byte(long l) {
    // Keeps only the low 8 bits, so 3 gives {3} and 300 gives {44}.
    byte[] raw = new byte[1];
    raw[0] = (byte)(l & 0xFF);
    return raw;
  }

  /**
   * Returns a byte[] with length=2 that represents the value of long l.
   */
  private static byte[] longTo2Bytes(long l) {
    // Big-endian, high byte first: 0x1234 gives {0x12, 0x34}.
    byte[] raw = new byte[2];
    raw[1] = (byte)(l & 0xFF);
    raw[0] = (byte)(l>>8 & 0xFF);
    return raw;
  }

  /**
   * Returns a byte[] with length=4 that represents the value of long l.
   */
  private static byte[] longTo4Bytes(long l) {
    // Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; bits above 32 are dropped.
    byte[] raw = new byte[4];
    raw[3] = (byte)(l & 0xFF);
    raw[2] = (byte)(l>>8 & 0xFF);
    raw[1] = (byte)(l>>16 & 0xFF);
    raw[0] = (byte)(l>>24 & 0xFF);
    return raw;
  }

  /**
   * Returns a byte[2] representing the value f encoded in the 2 byte float
   * format: sign (1 bit), exponent (4 bit), mantisse (11 bit), value * 100.
   */
  private static byte[] doubleTo2Bytes(double f) {
      byte[] ret = new byte[2];
      // The value is scaled by 100 and then halved until it fits the 11-bit signed mantissa range
      // -2048 to 2047, with each halving counted in the exponent, so the encoded value is 0.01 *
      // mantisse * 2^exponent.
      double help = f * 100;
      int mantisse = 0;
      byte exponent = 0;
      boolean sign; // true = negativ, false = positiv
      if (f < 0) {
          sign = true;
          // die tiefste Zahl ist -2048
          while (help < -2048) {
              help = help / 2;
              exponent++;
          }
      }
      else { // f >= 0
          sign = false;
          // die hoechste Zahl ist 2047
          while (help > 2047) {
              help = help / 2;
              exponent++;
          }
      }

      // Rounds after the scaling loop. For 100.0, help goes 10000, 5000, 2500, 1250, giving
      // exponent 3 and mantisse 1250 (0x4E2), and 1250 * 8 / 100 = 100.
      mantisse = (int)Math.round(help);

      // 1. Byte
      // das hoechstwertige Bit 7 ist das Vorzeichen-Bit. 1 heisst negativ, und
      // 0 heisst positiv.
      if (sign) {
          // Example for 100.0: byte 0 is (3 << 3) | 0x4 = 0x1C and byte 1 is 0xE2. For -1.0,
          // mantisse is -100; its two's complement bits give 0x87 with the sign bit set, then
          // 0x9C, and 0x79C - 2048 = -100.
          ret[0] |= 0x80;
      }
      // Die Bits 6 bis 3 bilden den Exponenten.
      ret[0] |= (exponent & 0x0F) << 3;
       // Die Bits 2 bis 0 bilden die hoechstwertigen drei Bits der Mantisse.
      ret[0] |= (mantisse & 0x0700) >> 8;

      // 2. Byte
      ret[1] |= (mantisse & 0x00FF);

      return ret;
  }


  private static byte[] floatTo4Bytes(float f) {
    byte[] raw = new byte[4];
	  // Writes the IEEE 754 single-precision bits big-endian, so 1.0f gives {0x3F, 0x80, 0x00,
	  // 0x00}.
	  int l = Float.floatToIntBits(f);
    raw[3] = (byte)(l & 0xFF);
    raw[2] = (byte)(l>>8 & 0xFF);
    raw[1] = (byte)(l>>16 & 0xFF);
    raw[0] = (byte)(l>>24 & 0xFF);
    return raw;
  }

}
