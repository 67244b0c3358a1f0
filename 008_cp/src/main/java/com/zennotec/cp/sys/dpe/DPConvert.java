package com.zennotec.cp.sys.dpe;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * This class converts raw data from KNX to appropriate JAVA types and
 * vice versa.
 *
 */
public class DPConvert
{
    /** EIB DataType name for 1 bit datatype */
    public static final String  UINT1          = "UINT1";

    /** EIB DataType name for 2 bit datatype */
    public static final String  UINT2          = "UINT2";

    /** EIB DataType name for 4 bit datatype */
    public static final String  UINT4          = "UINT4";

    /** EIB DataType name for 8 bit datatype */
    public static final String  UINT8          = "UINT8";

    /** EIB DataType name for 16 bit datatype */
    public static final String  UINT16         = "UINT16";

    /** EIB DataType name for 3 byte datatype */
    public static final String  BYTE3          = "BYTE3";

    /** EIB DataType name for float datatype */
    public static final String  FLOAT          = "FLOAT";

    /** EIB DataType name for MAXDATA datatype */
    public static final String  MAXDATA        = "MAXDATA";

    // Non EIB DataTypes for the Datapoint Description
    /** 1 bit datatype */
    public static final byte    BIT1           = 1;

    /** 2 bit datatype */
    public static final byte    BIT2           = 2;

    /** 4 bit datatype */
    public static final byte    BIT4           = 3;

    /** 8 Bit datatype with sign */
    public static final byte    SIGNED_1B      = 4;

    /** 8 Bit datatype without sign */
    public static final byte    UNSIGNED_1B    = 5;

    /** 1 bype datatype for scene */
    public final static byte    SCENE_1B       = 6;

    /** 16 Bit datatype with sign */
    public static final byte    SIGNED_2B      = 7;

    /** 16 Bit datatype without sign */
    public static final byte    UNSIGNED_2B    = 8;

    /** 16 bit floating point datatype */
    public static final byte    FLOAT_2B       = 9;

    /** 32 Bit datatype with sign */
    public static final byte    SIGNED_4B      = 10;

    /** 32 Bit datatype without sign */
    public static final byte    UNSIGNED_4B    = 11;

    /** 32 bit floating point datatype */
    public static final byte    FLOAT_4B       = 12;

    /** 14 byte datatype for text */
    public static final byte    TEXT_14B       = 13;

    /** 3 bype datatype for time */
    public static final byte    TIME_3B        = 14;

    /** 3 bype datatype for date */
    public static final byte    DATE_3B        = 15;

    /** 4 bype datatype for language */
    public static final byte    LANGUAGE_4B    = 16;

  // System constants for internal usage in dpd.value_format
  public static final byte NORMAL_VALUE_FORMAT = 1;
  public static final byte PERCENT_VALUE_FORMAT = 2;
  public static final byte DEGREE_VALUE_FORMAT = 3;

  private final static String EMPTY = "";
  private final static Byte BYTE0 = new Byte ((byte)0);

  /**
   * Converts given string into byte arrays of KNX raw values according to dataType.
   * Trims value string before analysis.
   *
   * @param value String : the value (empty or length==0 is possible)
   * @param dataType int: the data type code
   * @return byte[] : the raw KNX data
   */
  public final static byte[] convertToBytes (String value, byte dataType)
  {
    byte[] raw = null;
    value = value.trim ();

    switch (dataType)
      {
      case BIT1:
        raw = new byte[1];
        raw[0] = setBit (raw[0], 0, "true".equals (value.trim ()));
        break;

      case BIT2:
        {
          // format is normally string "control[true|false],value[true|false]"
          DP2Bit dp2 = new DP2Bit (value);
          raw = dp2.getAsBytes ();
        }
        break;

      case BIT4:
        {
          // format is normally string "value[0-7],control[0|1]"
          // this class supports value to be omitted: "control[0|1]"
          DPDimming dim = new DPDimming (value);
          raw = dim.getAsBytes ();
        }
        break;

      case SIGNED_1B:
      case UNSIGNED_1B:
        raw = new byte[1];
        // Integer.valueOf throws NumberFormatException on an empty or non-numeric string, and
        // out-of-range numbers wrap to their low 8 bits.
        raw[0] = Integer.valueOf (value).byteValue ();
        break;

      case SCENE_1B:
        {
          // format is normally string "value[0-63],action[0-3]"
          // this class supports value to be omitted: "action[0-3]"
          DPScene sc = new DPScene (value);
          raw = sc.getAsBytes ();
        }
        break;

      case SIGNED_2B:
      case UNSIGNED_2B:
        raw = new byte[2];
        int vi = Integer.valueOf (value);
        // This is big-endian: the high byte goes first. Only the low 16 bits of the parsed int are
        // kept.
        raw[1] = (byte)(vi & 0x0ff);
        raw[0] = (byte)((vi >> 8) & 0x0ff);
        break;

      case SIGNED_4B:
      case UNSIGNED_4B:
        {
          raw = new byte[4];
          long vl = Long.valueOf (value);
          // This is big-endian, keeping the low 32 bits, so unsigned values up to 4294967295
          // survive the long parse.
          raw[3] = (byte)(vl & 0x0ff);
          raw[2] = (byte)((vl >> 8) & 0x0ff);
          raw[1] = (byte)((vl >> 16) & 0x0ff);
          raw[0] = (byte)((vl >> 24) & 0x0ff);
        }
        break;

      case FLOAT_4B:
        {
          raw = new byte[4];
          float f4 = Float.valueOf (value).floatValue ();
          int bits4 = Float.floatToIntBits (f4);
          raw[3] = (byte)(bits4 & 0x0ff);
          raw[2] = (byte)((bits4 >> 8) & 0x0ff);
          raw[1] = (byte)((bits4 >> 16) & 0x0ff);
          raw[0] = (byte)((bits4 >> 24) & 0x0ff);
        }
        break;

      case FLOAT_2B:
        raw = to2BytesFloat (Double.valueOf (value).doubleValue ());
        break;

      case TEXT_14B:
        {
          // trim too long texts and fill up shorter ones with byte zero
          if (value.length () > 14) value = value.substring (0, 14);
          raw = new byte[14];
          byte[] bytes = stringToBytes (value);
          System.arraycopy (bytes, 0, raw, 0, bytes.length);
        }
        break;

      case TIME_3B:
        {
          DPTime time = new DPTime (value);
          raw = time.getAsBytes ();
        }
        break;

      case DATE_3B:
        {
          DPDate date = new DPDate (value);
          raw = date.getAsBytes ();
        }
        break;

      case LANGUAGE_4B:
        {
          DPLanguage lan = new DPLanguage (value);
          raw = lan.getAsBytes ();
        }
        break;

      // An unsupported type returns null, unlike the Object overloads, which throw
      // IllegalArgumentException.
      default:
        break;      // not supported
      }

    return raw;
  }

  /**
   * Converts KNX raw data to displayable String. Handle all datatypes from DataPoint.
   *
   * @param raw byte[] : the raw KNX data
   * @param dataType int: the data type code
   * @return String : the value string (may have length==0)
   */
  public final static String convertFromBytes (byte[] raw, int dataType)
  {
    String v = EMPTY;

    switch (dataType)
      {
      case BIT1:
        v = EMPTY + isBitSetB (raw[0], 0);
        break;

      case BIT2:
        {
          // format is normally string "control[true|false],value[true|false]"
          DP2Bit dp2 = new DP2Bit (raw);
          v = dp2.getAsString ();
        }
        break;

      case BIT4:
        {
          // format is normally string "control,value"
          DPDimming dim = new DPDimming (raw);
          v = dim.getAsString ();
        }
        break;

      case SIGNED_1B:
        v = EMPTY + raw[0];
        break;

      case UNSIGNED_1B:
        v = EMPTY + (raw[0] & 0x0ff);
        break;

      case SCENE_1B:
        {
          DPScene sc = new DPScene (raw);
          v = sc.getAsString ();
        }
        break;

      case SIGNED_2B:
        // The high byte is not masked, so its sign extends and gives the signed 16-bit value.
        v = EMPTY + ((raw[0] << 8) | (raw[1] & 0x0ff));
        break;

      case UNSIGNED_2B:
        v = EMPTY + (((raw[0] << 8) | (raw[1] & 0x0ff)) & 0xffff);
        break;

      case FLOAT_2B:
        v = EMPTY + from2BytesFloat (raw);
        break;

      case SIGNED_4B:
        v = EMPTY + ((raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff));
        break;

      case UNSIGNED_4B:
        v = EMPTY + (((long)(raw[0] & 0x0ff)) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff));
        break;

      case FLOAT_4B:
        {
          int bits = (raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff);
          v = EMPTY + Float.intBitsToFloat (bits);
        }
        break;

      case TEXT_14B:
        {
          int len = 0;
          // determine length of otherwise "0" filled data
          for (; len < raw.length; ++len)
            if (raw[len] == 0)
                break;
          v = (len == 0) ? EMPTY : bytesToString (raw, 0, len);
        }
        break;

      case TIME_3B:
        {
          DPTime time = new DPTime (raw);
          v = time.getAsString ();
        }
        break;

      case DATE_3B:
        {
          DPDate date = new DPDate (raw);
          v = date.getAsString ();
        }
        break;

      case LANGUAGE_4B:
        {
          DPLanguage lan = new DPLanguage (raw);
          v = lan.getAsString ();
        }
        break;

        default:
          break;
      }

    return v;
  }

  /**
   * Converts an object with the normal value format to byte array data. The input type depends on
   * the given type code (see descriptions inside method). This method is only for internal use.
   * When dataType is supported, it performs no verification. Otherwise an IAE is thrown.
   * The given array is cleared before setting.
   *
   * @param dataType int: datatype number (and not KNX number) of the datapoint (1-16)
   * @param raw byte[] : byte array with raw data to be set
   * @param o Object: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > String for text
   */
  public final static void convertToBytes (int dataType, byte[] raw, Object o)
    {
    convertToBytes (dataType, NORMAL_VALUE_FORMAT, raw, o);
    }

  /**
   * Converts an object with the normal value format to byte array data. The input type depends on
   * the given type code (see descriptions inside method). This method is only for internal use.
   * When dataType & valueFormat is supported, it performs no verification. Otherwise an IAE is thrown.
   * The given array is cleared before setting.
   *
   * @param dataType int: datatype number (and not KNX number) of the datapoint (1-16)
   * @param valueFormat int: the display format for values (see *_VALUE_FORMAT constants)
   * @param raw byte[] : byte array with raw data to be set
   * @param o Object: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > String for text
   */
  public final static void convertToBytes (int dataType, int valueFormat, byte[] raw, Object o)
  {
    // setBit and the other helpers below write into the caller's array, so it is zeroed first.
    clear (raw);
    // object is either: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values > String for text
    switch (dataType)
      {
      case BIT1:
        // object is Boolean
        raw[0] = setBit (raw[0], 0, ((Boolean)o).booleanValue ());
        break;

      case BIT2:
        {
          // object is DP2Bit
          DP2Bit dp2 = (DP2Bit)o;
          dp2.getAsBytes (raw);
        }
        break;

      case BIT4:
        {
          DPDimming dim = (DPDimming)o;
          dim.getAsBytes (raw);
        }
        break;

      case SIGNED_1B:
        // object is Number
        raw[0] = ((Number)o).byteValue ();
        break;

      case UNSIGNED_1B:
        switch (valueFormat)
          {
          // object is Nunber
          case NORMAL_VALUE_FORMAT:
            raw[0] = ((Number)o).byteValue ();
            break;
          case PERCENT_VALUE_FORMAT:
            // this one is normally used for positioning (integer)
            raw[0] = (byte)Math.round (transferToRaw (0, 255, 0, 100, ((Number)o).byteValue ()));
            break;
          case DEGREE_VALUE_FORMAT:
            // this one is normally used for color hue (integer)
            raw[0] = (byte)Math.round (transferToRaw (0, 255, 0, 360, ((Number)o).intValue ()));
            break;
          // not supported:
          default:
            throw new IllegalArgumentException ("Unsupported value format: " + valueFormat);
          }
        break;

      case SCENE_1B:
        {
          // object is DPScene
          DPScene sc = (DPScene)o;
          sc.getAsBytes (raw);
        }
        break;

      case SIGNED_2B:
      case UNSIGNED_2B:
        // object is Number
        int vi = ((Number)o).intValue ();
        raw[1] = (byte)(vi & 0x0ff);
        raw[0] = (byte)((vi >> 8) & 0x0ff);
        break;

      case FLOAT_2B:
        // object is Number
        to2BytesFloat (((Number)o).doubleValue (), raw);
        break;

      case SIGNED_4B:
      case UNSIGNED_4B:
        {
          long vl = ((Number)o).longValue ();
          raw[3] = (byte)(vl & 0x0ff);
          raw[2] = (byte)((vl >> 8) & 0x0ff);
          raw[1] = (byte)((vl >> 16) & 0x0ff);
          raw[0] = (byte)((vl >> 24) & 0x0ff);
        }
        break;

      case FLOAT_4B:
        {
          // object is Number of type 4 byte
          float f4 = ((Number)o).floatValue ();
          int bits4 = Float.floatToIntBits (f4);
          raw[3] = (byte)(bits4 & 0x0ff);
          raw[2] = (byte)((bits4 >> 8) & 0x0ff);
          raw[1] = (byte)((bits4 >> 16) & 0x0ff);
          raw[0] = (byte)((bits4 >> 24) & 0x0ff);
        }
        break;

      case TEXT_14B:
        {
          String value = (String)o;
          if (value.length () > 14) value = value.substring (0, 14);
          byte[] bytes = stringToBytes (value);
          System.arraycopy (bytes, 0, raw, 0, bytes.length);
        }
        break;

      case TIME_3B:
        {
          // object is DPTime
          DPTime time = (DPTime)o;
          time.getAsBytes (raw);
        }
        break;

      case DATE_3B:
        {
          // object is DPDate
          DPDate date = (DPDate)o;
          date.getAsBytes (raw);
        }
        break;

      case LANGUAGE_4B:
        {
          // object is DPLanguage
          DPLanguage lan = (DPLanguage)o;
          lan.getAsBytes (raw);
        }
        break;

      default:
        throw new IllegalArgumentException ("Unsupported type: " + dataType);
     }
  }


  /**
   * Converts byte array raw data to the corresponding object. Object could be
   * {@link java.lang.Number java.lang.Number} for number types,
   * {@link java.lang.String java.lang.String} for string or texts,
   * {@link com.zennotec.cp.sys.dpe.DPValue DPValue} for scaled data,
   * {@link com.zennotec.cp.sys.dpe.DPTime DPTime} for time,
   * {@link com.zennotec.cp.sys.dpe.DPDate DPDate} for date,
   * {@link java.lang.Boolean java.lang.Boolean} for bit 1,
   * {@link com.zennotec.cp.sys.dpe.DP2Bit DP2Bit} for 2 bit data and
   * {@link com.zennotec.cp.sys.dpe.DPDimming DPDimming} for 4 bit data.
   * Is only used internally.
   *
   * @param dataType int: datatype number (and not KNX number) of the datapoint (1-16)
   * @param raw byte[] : byte array containing the raw data to be converted (data from KNX)
   * @return Object: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > String for text
   */
  public final static Object convertFromBytes (int dataType, byte[] raw)
  {
    return convertFromBytes (dataType, NORMAL_VALUE_FORMAT, raw);
  }

  /**
   * Converts byte array raw data to the corresponding object. Object could be
   * {@link java.lang.Number java.lang.Number} for number types,
   * {@link java.lang.String java.lang.String} for string or texts,
   * {@link com.zennotec.cp.sys.dpe.DPValue DPValue} for scaled data,
   * {@link com.zennotec.cp.sys.dpe.DPTime DPTime} for time,
   * {@link com.zennotec.cp.sys.dpe.DPDate DPDate} for date,
   * {@link java.lang.Boolean java.lang.Boolean} for bit 1,
   * {@link com.zennotec.cp.sys.dpe.DP2Bit DP2Bit} for 2 bit data and
   * {@link com.zennotec.cp.sys.dpe.DPDimming DPDimming} for 4 bit data.
   * Is only used internally.
   *
   * @param dataType int: datatype number (and not KNX number) of the datapoint (1-16)
   * @param valueFormat int: the display format for values (see *_VALUE_FORMAT constants)
   * @param raw byte[] : byte array containing the raw data to be converted (data from KNX)
   * @return Object : Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > String for text
   */
  public final static Object convertFromBytes (int dataType, int valueFormat, byte[] raw)
    {
    switch (dataType)
      {
      case BIT1:
        // use BIT0
        return isBitSetB (raw[0], 0);

      case BIT2:
        {
          // format is normally string "control,value"
          return new DP2Bit (isBitSet (raw[0], 1), isBitSet (raw[0], 0));
        }

      case BIT4:
        {
          // format is normally string "control,value[0-7]"
          return new DPDimming (isBitSet (raw[0], 3), (byte)(raw[0] & 7));
        }

      case SIGNED_1B:
        return new Long (raw[0]);

      case UNSIGNED_1B:
        int val = raw[0] & 0x0ff;
        switch (valueFormat)
          {
          case NORMAL_VALUE_FORMAT:
            return new Long (val);
          case PERCENT_VALUE_FORMAT:
            // this one is normally used for positioning (integer)
            return new Long (Math.round (transferFromRaw (0, 255, 0, 100, val)));
          case DEGREE_VALUE_FORMAT:
            // this one is normally used for color hue (integer)
            return new Long (Math.round (transferFromRaw (0, 255, 0, 360, val)));
          // not supported:
          default:
            throw new IllegalArgumentException ("Unsupported value format: " + valueFormat);
          }

      case SCENE_1B:
        return new DPScene (raw);

      case UNSIGNED_2B:
        return new Long (((raw[0] << 8) | (raw[1] & 0x0ff)) & 0xffff);

      case SIGNED_2B:
        return new Long ((raw[0] << 8) | (raw[1] & 0x0ff));

      case FLOAT_2B:
        return new Double (from2BytesFloat (raw));

      case SIGNED_4B:
        return new Long ((raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff));

      case UNSIGNED_4B:
        return new Long (((long)(raw[0] & 0x0ff)) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff));

      case FLOAT_4B:
        {
          // 4 octet value following the standard IEEE-754
          int bits = (raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff);
          return new Double (Float.intBitsToFloat (bits));
        }

      case TEXT_14B:
        {
          int len = 0;
          // determine length of otherwise "0" filled data
          for (; len < raw.length; ++len)
            if (raw[len] == 0) break;
          return (len == 0) ? EMPTY : bytesToString (raw, 0, len);
        }

      case TIME_3B:
        return new DPTime (raw);

      case DATE_3B:
        return new DPDate (raw);

      case LANGUAGE_4B:
        return new DPLanguage (raw);

        default:
          throw new IllegalArgumentException ("Unsupported type: " + dataType);
        }
    }

  /**
   * Converts and sets given object into byte array. The input type depends on
   * the EIB definition string and the configured datatype of the datapoint. Values are
   * checked against their ranges and scaled by the configured minimum and maximum properties.
   * When the datatype is not supported or the value is invalid, an IAE is thrown.
   * The given array is cleared before setting.
   *
   * @param dpId int: the related datapoint id
   * @param conf ConfigNode: the access to the datapoint configuration
   * @param defType String: the EIB definiton string
   * @param raw byte[] : byte array with raw data to be set
   * @param o Object: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > DPDate for date > String for text
   */
  public final static void convertToBytes (int dpId, ConfigNode conf, String defType, byte[] raw, Object o)
    {
    // Every branch ORs or assigns into raw, so the array has to be zeroed first to leave no bits
    // from an earlier value.
    clear (raw);
    if (UINT1.equals (defType)) {
      try {
        // use BIT0
        boolean val = ((Boolean)o).booleanValue ();
        raw[0] = setBit (raw[0], 0, val);
      } catch (ClassCastException cce) {
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected type: Booolean, found: " + o.getClass ());
      }

    } else if (UINT2.equals (defType)) {
      try {
        // defType 2 bit : control, value
        DP2Bit val = (DP2Bit)o;
        raw[0] = setBit (raw[0], 0, val.getValue ());
        raw[0] = setBit (raw[0], 1, val.getControl ());
      } catch (ClassCastException cce) {
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected type: DP2Bit, found: " + o.getClass ());
      }

    } else if (UINT4.equals (defType)) {
      try {
        // defType 4 bit : control, 3 bit value
        DPDimming val = (DPDimming)o;
        assertInRange (0.0, 7.0, val.getValue (), "Send Request to DataPoint[" + dpId + "] fails " +
          "because of dimming value. ");
        raw[0] = (byte)(val.getValue () & 7);
        raw[0] = setBit (raw[0], 3, val.getControl ());
      } catch (ClassCastException cce) {
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected type: DPDimming, found: " + o.getClass ());
      }

    } else if (MAXDATA.equals (defType)) {
      // raw must have length 14 ...
      if (raw.length != 14)
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected raw byte array length 14, found: " + raw.length);

      // defType 14 byte : a string, 14 byte maxData
      try {
        String val = (String)o;
        if (val.length () > 14) val = val.substring (0, 14);

        byte[] bytes = stringToBytes (val);
        System.arraycopy (bytes, 0, raw, 0, bytes.length);
      } catch (ClassCastException cce) {
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected type: String, found: " + o.getClass ());
      }

    } else {

      // The datapoint type comes from configuration, not from defType, for all the non-bit,
      // non-text EIB types.
      String dTypeStr = new StringBuffer (16).append ("$DP").append (dpId).append ("_DATATYPE").toString ();
      Byte dpTypeO = (Byte)conf.getProperty (dTypeStr);
      if (dpTypeO == null)
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "DPx_DATATYPE configuration property is missing.");
      byte dpType = dpTypeO.byteValue ();

      if (dpType == TIME_3B) {
        try {
          DPTime val = (DPTime)o;
          assertInRange (0.0, 59.0, val.getSeconds (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of seconds out of range.");
          assertInRange (0.0, 59.0, val.getMinutes (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of minutes out of range.");
          assertInRange (0.0, 23.0, val.getHours (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of hours out of range.");
          assertInRange (0.0, 7.0, val.getDay (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of days out of range.");
          // get time as bytes
          raw = val.getAsBytes (raw);
        } catch (ClassCastException cce) {
          throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
            "Expected type: DPTime, found: " + o.getClass ());
        }

      } else if (dpType == DATE_3B) {
        try {
          DPDate val = (DPDate)o;
          assertInRange (1.0, 31.0, val.getDay (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of day out of range.");
          assertInRange (1.0, 12.0, val.getMonth (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of month out of range.");
          assertInRange (0.0, 99.0, val.getYear (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of year out of range.");
          raw = val.getAsBytes (raw);
        } catch (ClassCastException cce) {
          throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
            "Expected type: DPDate, found: " + o.getClass ());
        }

      } else if (dpType == SCENE_1B) {
        try {
          DPScene val = (DPScene)o;
          assertInRange (0.0, 63.0, val.getSceneNumber (), "Send Request to DataPoint[" + dpId + "] fails " +
            "because of scene number out of range.");
          // raw is only one byte ( 8 bit )
          raw[0] = (byte)(val.getSceneNumber () | val.getActionType ());
        } catch (ClassCastException cce) {
          throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
            "Expected type: DPScene, found: " + o.getClass ());
        }

      } else if (dpType == LANGUAGE_4B) {
        try {
          DPLanguage val = (DPLanguage)o;
          raw = val.getAsBytes (raw);
        } catch (ClassCastException cce) {
          throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
            "Expected type: DPLanguage, found: " + o.getClass ());
        }

      } else if (o instanceof Number) {
        // normal value format: get all needed properties
        double vMin = getProperty (conf, new StringBuffer (17).append ("$DP").append (dpId).append ("_VALUE_MIN").toString (), BYTE0, dpId).doubleValue ();
        double vMax = getProperty (conf, new StringBuffer (17).append ("$DP").append (dpId).append ("_VALUE_MAX").toString (), BYTE0, dpId).doubleValue ();
        byte vFormat = getProperty (conf, new StringBuffer (20).append ("$DP").append (dpId).append ("_VALUE_FORMAT").toString (), new Byte (PERCENT_VALUE_FORMAT), dpId).byteValue ();

        // for percent value the minimum and maximum is mapped to byte values
        if (dpType == UNSIGNED_1B && vFormat == PERCENT_VALUE_FORMAT) {
          // Percent limits are mapped onto 0..255 before scaling. Example: VALUE_MIN 0 and
          // VALUE_MAX 100 become 0 and 255. Receiving uses the same mapping, so sending and
          // receiving must stay in step.
          vMin = Math.round ((vMin / 100) * 255);
          vMax = Math.round ((vMax / 100) * 255);
        }
        // for degree value maximum is 360 ...
        else if (dpType == UNSIGNED_1B && vFormat == DEGREE_VALUE_FORMAT) {
          // Degree limits are mapped onto 0..255 the same way. Example: VALUE_MAX 360 becomes 255
          // and 180 becomes 128.
          vMin = Math.round ((vMin / 360) * 255);
          vMax = Math.round ((vMax / 360) * 255);
        }

        // then calculate raw value
        double rawValue = transferToRaw (
          vMin, // should be only integer value in case of UNSIGNED_1B
          vMax, // should be only integer value in case of UNSIGNED_1B
          getProperty (conf, new StringBuffer (19).append ("$DP").append (dpId).append ("_DISPLAY_MIN").toString (), BYTE0, dpId).doubleValue (),
          getProperty (conf, new StringBuffer (19).append ("$DP").append (dpId).append ("_DISPLAY_MAX").toString (), BYTE0, dpId).doubleValue (),
          ((Number)o).doubleValue ());

        // then construct the raw value
        switch (dpType) {
        case SIGNED_1B:
          // object is Nunber
        case UNSIGNED_1B:
          // object is Nunber
          raw[0] =  (byte)(Math.round (rawValue)); // cast to specific type
          break;

        case SIGNED_2B:
        case UNSIGNED_2B:
          // object is Number
          int vi = (int)Math.round (rawValue);
          raw[1] = (byte)(vi & 0x0ff);
          raw[0] = (byte)((vi >> 8) & 0x0ff);
          break;

        case SIGNED_4B:
        case UNSIGNED_4B:
          long vl = Math.round (rawValue);
          raw[3] = (byte)(vl & 0x0ff);
          raw[2] = (byte)((vl >> 8) & 0x0ff);
          raw[1] = (byte)((vl >> 16) & 0x0ff);
          raw[0] = (byte)((vl >> 24) & 0x0ff);
          break;

        case FLOAT_4B:
          {
            // object is Number of type 4 byte
            int bits4 = Float.floatToIntBits ((float)rawValue);
            raw[3] = (byte)(bits4 & 0x0ff);
            raw[2] = (byte)((bits4 >> 8) & 0x0ff);
            raw[1] = (byte)((bits4 >> 16) & 0x0ff);
            raw[0] = (byte)((bits4 >> 24) & 0x0ff);
          }
          break;

        case FLOAT_2B:
          // object is Number
          to2BytesFloat (rawValue, raw);
          break;

        default:
          throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
            "Unexpected datatype: " + dpType);
          }

      } else {
        throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
          "Expected type: Number, found: " + o.getClass ());
      }
    }
  }

  /* Returns the minimum value for unscaled datatypes. */
  public static Number getMinimum (byte dpType)
  {
    // This returns null for types without a numeric range, such as the bit, text, time, date,
    // scene and language types.
    Number res = null;
    switch (dpType) {
    case UNSIGNED_1B:
    case UNSIGNED_2B:
    case UNSIGNED_4B:
      res = new Integer (0);
      break;
    case SIGNED_1B:
      res = new Byte (Byte.MIN_VALUE);
      break;
    case SIGNED_2B:
      res = new Short (Short.MIN_VALUE);
      break;
    case SIGNED_4B:
      res = new Integer (Integer.MIN_VALUE);
      break;
    case FLOAT_2B:
      // This is the lower bound of the 2-byte float, which is -2048 * 0.01 * 2^15.
      res = new Double (-671088.64);
      break;
    case FLOAT_4B:
      res = new Double (Double.NEGATIVE_INFINITY);
      break;
    }
    return res;
  }

  /* Returns the maximum value for unscaled datatypes. */
  public static Number getMaximum (byte dpType, byte vFormat)
  {
    Number res = null;
    switch (dpType) {
    case SIGNED_1B:
      res = new Byte (Byte.MAX_VALUE);
      break;
    case UNSIGNED_1B:
      // For percent and degree formats, the display range is 0..100 or 0..360, not the raw 0..255.
      switch (vFormat) {
       case PERCENT_VALUE_FORMAT:
        res = new Integer (100);
        break;
       case DEGREE_VALUE_FORMAT:
        res = new Integer (360);
        break;
       default:
        res = new Integer (0xff);
        break;
      }
      break;
    case SIGNED_2B:
      res = new Short (Short.MAX_VALUE);
      break;
    case UNSIGNED_2B:
      res = new Integer (0xffff);
      break;
    case UNSIGNED_4B:
      res = new Long (0xffffffffL);
      break;
    case SIGNED_4B:
      res = new Integer (Integer.MAX_VALUE);
      break;
    case FLOAT_2B:
      // This is the upper bound of the 2-byte float, which is 2047 * 0.01 * 2^15.
      res = new Double (670760.96);
      break;
    case FLOAT_4B:
      res = new Double (Double.POSITIVE_INFINITY);
      break;
    }
    return res;
  }

  // retrieve numeric property from config. returns null no property exists but also return correct
  // values for scaled datatypes (UNSIGNED_1B, FLOAT_2b/4b) and the value format PERCENT_VALUE_FORMAT
  // only internal use and needs number object property type
  private static Number getProperty (ConfigNode node, String propName, Number def, int dpId)
  {
    try {

      Number res = (Number)node.getProperty (propName);

      if (res == null) {
        String dTypeStr = new StringBuffer (16).append ("$DP").append (dpId).append ("_DATATYPE").toString ();
        byte dpType = ((Byte)node.getProperty (dTypeStr)).byteValue ();

        if (propName.endsWith ("DISPLAY_MIN") || propName.endsWith ("VALUE_MIN"))
            res = getMinimum (dpType);
        else if (propName.endsWith ("DISPLAY_MAX") || propName.endsWith ("VALUE_MAX")) {
          String vFormatStr = new StringBuffer (20).append ("$DP").append (dpId).append ("_VALUE_FORMAT").toString ();
          // This is a recursive lookup of the format, defaulting to percent. VALUE_FORMAT matches
          // none of the min/max suffixes, so the recursion stops after one level.
          byte vFormat = getProperty (node, vFormatStr, new Byte (PERCENT_VALUE_FORMAT), dpId).byteValue ();

          res = getMaximum (dpType, vFormat);
        } else
          res = def;
      }

      return res;

    } catch (ClassCastException cce) {
      // This fires when the stored property is not a Number. It reads the property again only to
      // name its class in the message.
      throw new IllegalArgumentException ("Send Request to DataPoint[" + dpId + "] fails. " +
        "Type of property: " + propName + " must be java.lang.Number, " +
        "but is: " + node.getProperty (propName).getClass ());
    }
  }

  /* Clear the array. */
  private static final void clear (byte[] data)
  {
    for (int i = 0; i < data.length; ++i)
      data[i] = 0;
  }

  /**
   * Converts KNX raw data to the corresponding object. Handle all datatypes from DataPoint.
   *
   * @param dpId int: the related datapoint id
   * @param conf ConfigNode: the access to the datapoint configuration
   * @param defType String: the EIB definiton string
   * @param raw byte[] : the raw KNX data
   * @return Object: Boolean for bit > one Number for numbers > DPTime for time > DPValue for values
   * > String for text
   */
  public final static Object convertFromBytes (int dpId, ConfigNode conf, String defType, byte[] raw)
  {
    // All fixed-index reads below report a too-short raw array as an IllegalArgumentException,
    // which names the received length.
    try {

    // check for EIB defintion string first
    if (UINT1.equals (defType)) {
      // use BIT0
      return isBitSetB (raw[0], 0);

    } else if (UINT2.equals (defType)) {
      // format is normally string "control,value"
      return new DP2Bit (raw);

    } else if (UINT4.equals (defType)) {
      // format is normally string "control,value[0-7]"
      return new DPDimming (raw);

    } else if (MAXDATA.equals (defType)) {
      int len = 0;
      // determine length of otherwise "0" filled data
      for (; len < raw.length; ++len)
       if (raw[len] == 0)
         break;
      return (len == 0) ? EMPTY : bytesToString (raw, 0, len);
    }

    // value types
    String dTypeStr = new StringBuffer (16).append ("$DP").append (dpId).append ("_DATATYPE").toString ();
    Byte dpTypeO = (Byte)conf.getProperty (dTypeStr);
    if (dpTypeO == null)
      // should not occur, since property should exist
      throw new IllegalArgumentException ("Receive event on DataPoint[" + dpId + "] fails. " +
        "DPx_DATATYPE configuration property is missing.");
    byte dpType = dpTypeO.byteValue ();

    if (dpType == TIME_3B)
      return new DPTime (raw);
    else if (dpType == DATE_3B)
      return new DPDate (raw);
    else if (dpType == SCENE_1B)
      // format is normally string "value[0-63],action[0-3]"
      // this class supports value to be omitted: "action[0-3]"
      return new DPScene (raw);
    else if (dpType == LANGUAGE_4B)
      // format is normally string "language id"
      // this class supports value to be omitted: "-1"
      return new DPLanguage (raw);

    double rawValue;
    switch (dpType) {
    case UNSIGNED_1B:
      rawValue = raw[0] & 0x0ff;
      break;
    case SIGNED_1B:
      rawValue = raw[0];
      break;
    case UNSIGNED_2B:
      // The mask keeps the value unsigned. Without it, raw[0] >= 0x80 would sign-extend and give a
      // negative number.
      rawValue = (((raw[0] << 8) | (raw[1] & 0x0ff)) & 0xffff);
      break;
    case SIGNED_2B:
      rawValue = (raw[0] << 8) | (raw[1] & 0x0ff);
      break;
    case SIGNED_4B:
      rawValue = (raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff);
      break;
    case UNSIGNED_4B:
      // Widening to long before the shift keeps values at or above 2^31 positive.
      rawValue = (((long)(raw[0] & 0x0ff)) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff));
      break;
    case FLOAT_4B:
      {
        // 4 octet value following the standard IEEE-754
        int bits = (raw[0] & 0x0ff) << 24 | (raw[1] & 0x0ff) << 16 | (raw[2] & 0x0ff) << 8 | (raw[3] & 0x0ff);
        rawValue = Float.intBitsToFloat (bits);
        break;
      }
    case FLOAT_2B:
      rawValue = from2BytesFloat (raw);
      break;
    default:
      throw new IllegalArgumentException ("Receive event on DataPoint[" + dpId + "] fails. " +
        "Unexpected datatype in configuration: " + dpType);
    }

    // then get all the other parameters to calculate the displayed value
    // special value format (percent, degree) requires a mapping of raw value
    // properties have to be loaded from DPx_VALUE_MIN and DPx_VALUE_MAX
    double vMin = getProperty (conf, new StringBuffer (17).append ("$DP").append (dpId).append ("_VALUE_MIN").toString (), BYTE0, dpId).doubleValue ();
    double vMax = getProperty (conf, new StringBuffer (17).append ("$DP").append (dpId).append ("_VALUE_MAX").toString (), BYTE0, dpId).doubleValue ();

    byte vFormat = getProperty (conf, new StringBuffer (20).append ("$DP").append (dpId).append ("_VALUE_FORMAT").toString (), new Byte (PERCENT_VALUE_FORMAT), dpId).byteValue ();

    // for percent value the minimum and maximum is mapped to byte values
    if (dpType == UNSIGNED_1B && vFormat == PERCENT_VALUE_FORMAT) {
      // This mirrors the percent mapping in the send path. If the two differ, a received value
      // will not display as what was sent.
      vMin = Math.round ((vMin / 100) * 255);
      vMax = Math.round ((vMax / 100) * 255);
    }
    // for degree value maximum is 360 ...
    else if (dpType == UNSIGNED_1B && vFormat == DEGREE_VALUE_FORMAT) {
      vMin = Math.round ((vMin / 360) * 255);
      vMax = Math.round ((vMax / 360) * 255);
    }

    double fineValue = transferFromRaw (
      vMin,
      vMax,
      getProperty (conf, new StringBuffer (19).append ("$DP").append (dpId).append ("_DISPLAY_MIN").toString (), BYTE0, dpId).doubleValue (),
      getProperty (conf, new StringBuffer (19).append ("$DP").append (dpId).append ("_DISPLAY_MAX").toString (), BYTE0, dpId).doubleValue (),
      rawValue);

    byte decPlaces = getProperty (conf, new StringBuffer (18).append ("$DP").append (dpId).append ("_DEC_PLACES").toString (), BYTE0, dpId).byteValue ();
    // value is rounded only for values in long range -> keep decimal places otherwise
    if (fineValue > 9.223372036854776E18 || fineValue < -9.223372036854776E18)
        decPlaces = -1;

    // When decPlaces is zero, float types still return a Double with no fraction and integer types
    // return a Long.
    if (decPlaces == 0) {
      // This nudges a value that lies strictly between vMin and vMin+1 upward before rounding.
      // Example: with vMin 0, a fineValue of 0.3 becomes 0.8 and is returned as 1, so a small
      // non-zero raw value is not shown as the minimum.
      if (fineValue > vMin && fineValue < vMin +1) fineValue += 0.5;
      if (dpType == FLOAT_2B || dpType == FLOAT_4B)
        // convert back to double always with x.0 since we have no decimal places
        return new Double (Math.round (fineValue));
      else
        return new Long (Math.round (fineValue));
    } else if (decPlaces > 0) {
      // This rounds to decPlaces decimals by scaling. Example: 21.456 with 2 places becomes 2146
      // and then 21.46.
      fineValue = Math.round (fineValue * Math.pow (10, decPlaces));
      fineValue = fineValue / Math.pow (10, decPlaces);
      return new Double (fineValue);
    } else if (dpType == FLOAT_2B || dpType == FLOAT_4B)
      return new Double (fineValue);
    else
      return new Long (Math.round (fineValue));

    } catch (ArrayIndexOutOfBoundsException ex) {
      throw new IllegalArgumentException ("Receive event on DataPoint[" + dpId + "] fails. " +
        "Unsufficient bytes received: " + raw.length + " for EIB type: " + defType);
    }
  }

  /**
   * Sets boolean value at specific bitposition into byte value
   *
   * @param value byte: byte value, in which the bit will be set
   * @param bit byte: 0-7
   * @param set boolean: true->1 and false->0
   * @return byte: new byte value with changed bit set
   */
  public final static byte setBit (byte value, int bit, boolean set)
  {
    // Only the chosen bit is changed and the other seven are kept.
    int mask = 1 << bit;
    int cleared = value & ~mask;
    return (byte)(set ? (cleared | mask) : cleared);
  }

  /**
   * Gets boolean value at specific bitposition into byte value
   *
   * @param value byte: byte value, in which the bit is
   * @param bit byte: 0-7
   * @return boolean: true (1) or false (0)
   */
  public final static boolean isBitSet (int value, int bit)
  {
    int mask = 1 << bit;
    return (value & mask) != 0;
  }

  /**
   * Gets boolean value at specific bitposition into byte value (like isBitSet but different
   * return type)
   *
   * @param value byte: byte value, in which the bit is
   * @param bit byte: 0-7
   * @return Boolean: TRUE (1) or FALSE (0)
   */
  public final static Boolean isBitSetB (int value, int bit)
  {
    int mask = 1 << bit;
    return (value & mask) != 0 ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Calculate the EIB-Value, that should be send to the gateway based on an internal value
   *
   * @param valueMin double: EIB minimum
   * @param valueMax double: EIB maximum
   * @param displayMin double: configured display minimum
   * @param displayMax double: configured display maximum
   * @param val double: current internal display value
   * @return double : the raw KNX value
   */
  public static double transferToRaw (
    double valueMin,
    double valueMax,
    double displayMin,
    double displayMax,
    double val)
    {
    // Infinite limits, which getMinimum/getMaximum return for FLOAT_4B, mean no scaling, so the
    // value passes through unchanged and unchecked.
    if (valueMin == Double.NEGATIVE_INFINITY ||
        displayMin == Double.NEGATIVE_INFINITY ||
        valueMax == Double.POSITIVE_INFINITY ||
        displayMax == Double.POSITIVE_INFINITY)
        return val;

    // don't transfer because one value is below/above max/min FlOAT_4B -> use "as is"-value
    if (valueMin <= -Float.MAX_VALUE ||
        displayMin <= -Float.MAX_VALUE ||
        valueMax >= Float.MAX_VALUE ||
        displayMax >= Float.MAX_VALUE)
            return val;

    // Only the display value is range-checked, and it throws IllegalArgumentException with no
    // prefix text. The scaled result is clamped into [valueMin, valueMax] below.
    assertInRange (displayMin, displayMax, val, "");

    // Wert berechnen
    double factor = (valueMax - valueMin) / (displayMax - displayMin);
    double res = (val - displayMin) * factor + valueMin;

    return res < valueMin ? valueMin : (res > valueMax ? valueMax : res);
  }

  /**
   * Calculate the Displayvalue, that should be generated to the GUI based on an internal value
   *
   * @param valueMin double: EIB minimum
   * @param valueMax double: EIB maximum
   * @param displayMin double: configured display minimum
   * @param displayMax double: configured display maximum
   * @param val double: current KNX raw value
   * @return double : the displayed value
   */
  public static double transferFromRaw (
    double valueMin,
    double valueMax,
    double displayMin,
    double displayMax,
    double val)
    {
    if (valueMin == Double.NEGATIVE_INFINITY ||
        displayMin == Double.NEGATIVE_INFINITY ||
        valueMax == Double.POSITIVE_INFINITY ||
        displayMax == Double.POSITIVE_INFINITY)
        return val;

    // don't transfer because one value is below/above max/min FlOAT_4B -> use "as is"-value
    if (valueMin <= -Float.MAX_VALUE ||
        displayMin <= -Float.MAX_VALUE ||
        valueMax >= Float.MAX_VALUE ||
        displayMax >= Float.MAX_VALUE)
            return val;

    // The raw value is clamped into [valueMin, valueMax] before the inverse map, so out-of-range
    // bus data shows as the nearest display limit instead of failing.
    val = Math.max (valueMin, val);
    val = Math.min (valueMax, val);

    // Wert berechnen
    double factor = (valueMax - valueMin) / (displayMax - displayMin);
    // This is the inverse of transferToRaw. Example: raw 0..255 onto display 0..100 takes 255 to
    // 100 and 128 to about 50.2.
    double res = (val - valueMin) / factor + displayMin;

    return res < displayMin ? displayMin : (res > displayMax ? displayMax : res);
  }

    // throws an IAE when val lies outside of [displayMin, displayMax]
  private static void assertInRange (double displayMin, double displayMax, double val, String text)
  {
    if (val < displayMin)
      throw new IllegalArgumentException (text + "Value: " + val + " lower than displayMin: " + displayMin);
    else if (val > displayMax)
      throw new IllegalArgumentException (text + "Value: " + val + " greater than displayMax: " + displayMax);
  }

    // returns char sequence as byte sequence
  private static byte[] stringToBytes (String s)
  {
    // Each char maps to one Latin-1 byte. Chars of 256 and above become '?', so the byte count
    // always equals the char count.
    char[] chars = s.toCharArray ();
    byte[] ch = new byte[chars.length];

    // now the character bytes
    for (int i = 0; i < ch.length; ++i)
      if (chars[i] < 256)
        ch[i] = (byte)chars[i];
      else
        ch[i] = '?';

      return ch;
   }

    // builds string from byte sequence
  private static String bytesToString (byte[] chars, int off, int len)
  {
    char[] ch = new char[len];

    // now the character bytes
    for (int i = 0; i < len; ++i)
      ch[i] = (char)(chars[i + off] & 0xff);

    return new String (ch);
  }

// KNX specific conversion code: 2 byte float with sign bit, 4 bit exponent and 11 bit mantisse

  static byte[] to2BytesFloat (double f)
    {
    // The 2-byte float stores hundredths. The value is halved, with the exponent raised each time,
    // until the mantissa fits 11 bits plus sign. Example: 21.0 gives 2100, then 1050 with exponent
    // 1.
    double help = f * 100;
    int mantisse = 0;
    byte exponent = 0;
    boolean sign;

    if (f < 0)
      {
      sign = true;
      while (help < -2048)
        {
        help = help / 2;
        exponent++;
        }
      }
    else
      {
      sign = false;
      while (help > 2047)
        {
        help = help / 2;
        exponent++;
        }
      }
    mantisse = (int)Math.round (help);
    byte[] ret = new byte[2];
    // Only the sign bit is set here. The mantissa bits are the low 11 bits of the two's-complement
    // value, so for negatives they keep their complemented pattern, which from2BytesFloat undoes
    // by adding -2048.
    if (sign) ret[0] |= 0x80;
    // The exponent is masked to 4 bits. For magnitudes that need an exponent above 15 it wraps, so
    // values beyond getMinimum/getMaximum for FLOAT_2B do not encode correctly.
    ret[0] |= (exponent & 0x0F) << 3;
    ret[0] |= (mantisse & 0x700) >> 8;
    ret[1] |= (mantisse & 0xff);
    return ret;
    }

  /**
   * This has the same encoding as the array-returning variant, but it ORs into the caller's array.
   * The caller must clear it first, and the convertToBytes methods do so through clear().
   */
  static void to2BytesFloat (double f, byte[] ret)
    {
    double help = f * 100;
    int mantisse = 0;
    byte exponent = 0;
    boolean sign;

    if (f < 0)
      {
      sign = true;
      // This rounds before comparing, so a value slightly below -2048 (for example -2048.4) is
      // not halved. It is then rounded to -2048, which still fits the mantissa.
      while (Math.round (help) < -2048)
        {
        help = help / 2;
        exponent++;
        }
      }
    else
      {
      sign = false;
      while (help > 2047)
        {
        help = help / 2;
        exponent++;
        }
      }
    mantisse = (int)Math.round (help);
    // The two bytes are ORed in, not assigned, so any bits already in ret survive.
    if (sign) ret[0] |= 0x80;
    ret[0] |= (exponent & 0x0F) << 3;
    ret[0] |= (mantisse & 0x700) >> 8;
    ret[1] |= (mantisse & 0xff);
    }


  static double from2BytesFloat (byte[] data)
    {
    double ret = 0.0;
    int mantisse = 0;
    byte exponent = 0;
    boolean sign;

    if ((data[0] & 0x80) == 0x80) sign = true;
    else sign = false;
    exponent = (byte) ((data[0] & 0x78) >> 3);

    mantisse = ((data[0] & 0x07) << 8) | (data[1] & 0xff);

    // In the two's-complement 12-bit mantissa, adding -2048 to the 11 low bits gives the signed
    // value. Example: bytes 0x87 0xFF give sign 1, exponent 0 and low bits 2047, so the mantissa
    // is -1 and the result is -0.01.
    if (sign) mantisse = -2048 + (mantisse);
    ret = (double)mantisse * 0.01;
    // The value is 0.01 * mantissa * 2^exponent. Example: bytes 0x0C 0x1A give exponent 1 and
    // mantissa 1050, which is 10.50 * 2 = 21.0.
    ret = ret * Math.pow (2, (double)exponent);

    return ret;
    }
}
