/*
 * Converts values between the KNX datapoint classes (DPDate, DPTime, DP2Bit, DPDimming,
 * DPLanguage) and the toolkit's Boolean, Number, String, Time and Date values, on top of the
 * generic conversions in TypeConverterImpl. Each to* method asks the superclass first and handles
 * the KNX classes only when that returns null, often by turning the value into an intermediate
 * Date, Time or Number and handing that back to the superclass. toExternalObject goes the other
 * way: it picks the KNX target form from a dataType code and range-checks the value through the
 * private overflow helpers, which throw OverflowException instead of clipping.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.Date;
import com.zennotec.cp.sys.automation.OverflowException;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPConvert;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;

import java.util.Calendar;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;

/**
 * This class is used for type conversions between the internal data types of
 * the supported protocol and the internal ones of the toolkit. It should be
 * implemented in re-deployable bundle for each protocol supported
 *
 */
public class KNXTypeConverterImpl extends TypeConverterImpl {

  EventAdmin eventAdmin;

  public KNXTypeConverterImpl(BundleContext bc) {
  }
  

  public void release() {
    super.release();
  }

  
  /**
   * Dates and times go through toDate or toTime, the two bit-packed types through their packed
   * number from toNumber, and DPLanguage through its string form. Any other type the superclass
   * could not handle raises IllegalArgumentException; toNumber, toString, toTime and toDate follow
   * the same scheme.
   */
  public Boolean toBoolean(Object value) {
    Boolean result = super.toBoolean(value);
    if (result == null) {
      if (value instanceof DPDate) {
        result = super.toBoolean(this.toDate(value));
      } else if (value instanceof DPTime) {
        result = super.toBoolean(this.toTime(value));
      } else if (value instanceof DP2Bit) {
        Number n = this.toNumber(value);
        result = super.toBoolean(n);
      } else if (value instanceof DPDimming) {
        Number n = this.toNumber(value);
        result = super.toBoolean(n);
      } else if (value instanceof DPLanguage) {
        String s = value.toString();
        result = super.toBoolean(s);
      } else {
        throw new IllegalArgumentException("Unsuppotred type " + value.getClass().getName());
      }
    }
    return result;
  }
  
  public Number toNumber(Object value) {
    Number result = super.toNumber(value);
    if (result == null) {
      if (value instanceof DPDate) {
        result = super.toNumber(this.toDate(value));
      } else if (value instanceof DPTime) {
        result = super.toNumber(this.toTime(value));
      } else if (value instanceof DP2Bit) {
        DP2Bit dp2bit = (DP2Bit) value;
        // Packs control as bit 1 and value as bit 0, so control true with value false gives 2 and
        // both true give 3. getDP2BitObject reverses this packing.
        result = new Long(((dp2bit.getControl()?1:0) * 2) + (dp2bit.getValue()?1:0));
      } else if (value instanceof DPDimming) {
        DPDimming dpDimming = (DPDimming) value;
        // Packs control as bit 3 above the step, so control true with a step of 3 gives 8 + 3 =
        // 11. getDPDimmingObject splits it back.
        result = new Long(((dpDimming.getControl()?1:0) * 8) + (dpDimming.getValue()));
      } else if (value instanceof DPLanguage) {
        String s = value.toString();
        result = super.toNumber(s);
      } else {
        throw new IllegalArgumentException("Unsuppotred type " + value.getClass().getName());
      }
    }
    return result;
  }
  
  public String toString(Object value) {
    String result = super.toString(value);
    if (result == null) {
      if (value instanceof DPDate) {
        result = super.toString(this.toDate(value));
      } else if (value instanceof DPTime) {
        result = super.toString(this.toTime(value));
      } else if (value instanceof DP2Bit) {
        Number n = this.toNumber(value);
        result = super.toString(n);
      } else if (value instanceof DPDimming) {
        Number n = this.toNumber(value);
        result = super.toString(n);
      } else if (value instanceof DPLanguage) {
        String s = value.toString();
        result = super.toString(s);
      } else {
        throw new IllegalArgumentException("Unsuppotred type " + value.getClass().getName());
      }
    }
    return result;
  }

  public Time toTime(Object value) {
    Time result = super.toTime(value);
    if (result == null) {
      if (value instanceof DPDate) {
        result = super.toTime(this.toDate(value));
      } else if (value instanceof DPTime) {
        DPTime dpTime = (DPTime) value;
        // Only here is a DPTime read field by field; every other path reaches the superclass
        // through a Date, a Number or a String.
        result = new TimeImpl(dpTime.getHours(), dpTime.getMinutes(), dpTime.getSeconds());
      } else if (value instanceof DP2Bit) {
        Number n = this.toNumber(value);
        result = super.toTime(n);
      } else if (value instanceof DPDimming) {
        Number n = this.toNumber(value);
        result = super.toTime(n);
      } else if (value instanceof DPLanguage) {
        String s = value.toString();
        result = super.toTime(s);
      } else {
        throw new IllegalArgumentException("Unsuppotred type " + value.getClass().getName());
      }
    }
    return result;
  }

  public Date toDate(Object value) {
    Date result = super.toDate(value);
    if (result == null) {
      if (value instanceof DPDate) {
        DPDate dpDate = (DPDate) value;
        // Only the last two digits of the KNX year are used, so a raw year of 5 gives 2005 and 95
        // gives 1995. This matches the 1990..2089 window enforced in toExternalObject case 15.
        int year = dpDate.getYear() % 100;
        // two-digit years 90..99 map to 19xx, the rest to 20xx
        year += year >= 90 ? 1900 : 2000;
        result = new DateImpl(dpDate.getDay(), dpDate.getMonth(), year);
      } else if (value instanceof DPTime) {
        // A DPTime carries no date, so it is turned into a Time first and the superclass derives
        // the Date from that.
        result = super.toDate(this.toTime(value));
      } else if (value instanceof DP2Bit) {
        Number n = this.toNumber(value);
        result = super.toDate(n);
      } else if (value instanceof DPDimming) {
        Number n = this.toNumber(value);
        result = super.toDate(n);
      } else if (value instanceof DPLanguage) {
        String s = value.toString();
        result = super.toDate(s);
      } else {
        throw new IllegalArgumentException("Unsuppotred type " + value.getClass().getName());
      }
    }
    return result;
  }

  /**
   * For numeric codes the value is turned into a Number, narrowed by getLong or getDouble, then
   * checked against the range of that KNX type. Out-of-range values throw OverflowException, and
   * unknown codes raise IllegalArgumentException.
   */
  public Object toExternalObject(Object value, int dataType, int valueFormat) throws OverflowException {
    //clone provided object if it is a Date
    if (value instanceof Date) {
      DateImpl d = (DateImpl) value;
      try {
        // normalize runs on a copy, so the caller's Date object is not the one that gets
        // normalized.
        d = (DateImpl) d.clone();
        value = d.normalize();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }
    Object result;
    Long l, l1;
    switch (dataType) {
      case 1: // boolean
        result = this.toBoolean(value);
        break;
      case 2: // 2 bit
        result = null;
        // A String is first tried as DP2Bit text. If the constructor throws, the value falls back
        // to the numeric route, with the bits packed as in toNumber; case 3 does the same for
        // DPDimming.
        if (value instanceof String) {
          try {
            result = new DP2Bit((String) value);
          } catch (Exception e) {
            result = null;
          }
        }
        if (result == null) {
          Number n = this.toNumber(value);
          result = this.getDP2BitObject(n);
        }
        break;
      case 3: // dimming
        result = null;
        if (value instanceof String) {
          try {
            result = new DPDimming((String) value);
          } catch (Exception e) {
            result = null;
          }
        }
        if (result == null) {
          Number n = this.toNumber(value);
          result = this.getDPDimmingObject(n);
        }
        break;
      case 4: // signed 1 byte
        l = this.getLong(this.toNumber(value));
        // Example: 200 does not fit one signed byte and throws, while -100 passes.
        result = this.checkSignOverflow(l, 1);
        break;
      case 8: // unsigned 2 bytes
        l1 = this.getLong(this.toNumber(value));
        result = this.checkUnsignOverflow(l1, 0xFFFF);
        break;
      case 11: // unsigned 4 bytes
        l1 = this.getLong(this.toNumber(value));
        result = this.checkUnsignOverflow(l1, 0xFFFFFFFFL);
        break;
      case 7: // signed 2 bytes
        l = this.getLong(this.toNumber(value));
        result = this.checkSignOverflow(l, 2);
        break;
      case 10: // signed 4 bytes
        l = this.getLong(this.toNumber(value));
        result = this.checkSignOverflow(l, 4);
        break;
      case 9: // 2 byte float
        result = this.getDouble(this.toNumber(value));
        this.checkFloatOverflow((Double)result, (byte) 9);
        break;
      case 12: // 4 byte float
        result = this.getDouble(this.toNumber(value));
        this.checkFloatOverflow((Double)result, (byte) 12);
        break;
      case 5: // 1 byte value, range depends on the value format
        // Format 1 accepts 0..255 through the 0xFF mask, format 3 accepts 0..360, and every other
        // format accepts 0..100.
        if (valueFormat == 1) {
          l = this.getLong(this.toNumber(value));
          result = this.checkUnsignOverflow(l, 0xFF);
        } else if (valueFormat == 3) {
          Long l2 = this.getLong(this.toNumber(value));
          long val = l2.longValue();
          if (val >= 0 && val <= 0x168) {
            result = l2;
          } else {
            throw new OverflowException();
          }
        } else {
          l1 = this.getLong(this.toNumber(value));
          long val = l1.longValue();
          if (val >= 0 && val <= 100) {
            result = l1;
          } else {
            throw new OverflowException();
          }
        }
        break;
      case 13: // string
        String s = this.toString(value);
        byte[] bArr = s.getBytes();
        // The limit counts bytes in the platform default charset from getBytes, not characters.
        // Strings longer than 14 bytes raise OverflowException.
        if (bArr.length > 14) {
          byte[] bArr2 = new byte[14];
          System.arraycopy(bArr, 0, bArr2, 0, 14);
          s = new String(bArr2);
          throw new OverflowException();
        }
        result = s;
        break;
      case 15: // date
        DPDate dpDate;
        Date date = this.toDate(value);
        Calendar c = date.getCalendar();
        int year = c.get(Calendar.YEAR);
        if (year >= 1990 && year <= 2089) {
          // Calendar months are zero-based, hence the +1. The year is stored as two digits, so
          // 2005 becomes 5, which toDate maps back to 2005.
          dpDate = new DPDate(c.get(Calendar.DATE), c.get(Calendar.MONTH)+1, year%100);
          result = dpDate;
        } else {
          throw new OverflowException("The year of date:" + date + " is not into interval:[1990..2089]");
        }
        break;
      case 14: // time
        Time time = this.toTime(value);
        DPTime dpTime = new DPTime(0, time.getHour(), time.getMinute(), time.getSecond());
        result = dpTime;
        break;
      case 16: // language
        String lang = this.toString(value);
        result = new DPLanguage(lang);
        break;
      case 127: // any type
        result = this.toString(value);
        break;
      default:
        throw new IllegalArgumentException("Unsupported KXN type:" + dataType);
    }
    return result;
  }
  
  /**
   * Rebuilds a DP2Bit from the packed number, with bit 1 as control and bit 0 as value, so 2 gives
   * control true and value false. A Number that is not a Long is treated as overflow, as is a byte
   * value outside 0..3.
   */
  private DP2Bit getDP2BitObject(Number n) throws OverflowException {
    boolean isOverflow = false;
    Long l;
    if (n instanceof Long) {
      l = (Long) n;
    } else {
      isOverflow = true;
      l = this.getLong(n);
    }
    byte value = l.byteValue();
    if (value < 0 || value > 3) {
      isOverflow = true;
    }
    boolean c = (value & 2) != 0;
    boolean v = (value & 1) != 0;
    if (isOverflow) {
      throw new OverflowException();
    }
    return new DP2Bit(c, v);
  }
  
  /**
   * Uses the same scheme for dimming, with bit 3 as control and the low three bits as the step, so
   * 11 gives control true and step 3. Non-Long input, or a byte value outside 0..15, throws
   * OverflowException.
   */
  private DPDimming getDPDimmingObject(Number n) throws OverflowException {
    boolean isOverflow = false;
    Long l;
    if (n instanceof Long) {
      l = (Long) n;
    } else {
      isOverflow = true;
      l = this.getLong(n);
    }
    byte value = l.byteValue();
    if (value < 0 || value > 15) {
      isOverflow = true;
    }
    boolean c = (value & 8) != 0;
    byte v = (byte)(value & 7);
    if (isOverflow) {
      throw new OverflowException();
    }
    return new DPDimming(c, v);
  }
  
  /**
   * Accepts the value only when masking leaves it unchanged. With 0xFFFF, 70000 becomes 4464 and
   * -1 becomes 65535, so both throw, while 65535 itself passes.
   */
  private Long checkUnsignOverflow(Long value, long mask) throws OverflowException {
    long l = value.longValue();
    long l1 = l & mask;
    if (l == l1) {
      return value;
    } else {
      throw new OverflowException();
    }
  }

  /**
   * Casts to the signed type of the given width and compares the result with the original. For 1
   * byte, 200 casts to -56 and throws, while -100 survives unchanged. Widths other than 1, 2 or 4
   * raise IllegalArgumentException.
   */
  private Long checkSignOverflow(Long value, int bytes) throws OverflowException {
    long l = value.longValue();
    long l1 = 0;
    switch (bytes) {
      case 1:
        l1 = (byte) l;
        break;
      case 2:
        l1 = (short) l;
        break;
      case 4:
        l1 = (int) l;
        break;
      default:
        throw new IllegalArgumentException("Unsupported byte numbers! " + bytes);
    }
    if (l != l1) {
      throw new OverflowException();
    }
    return new Long(l1);
  }
  
  /**
   * Controls the float overflow of the experssed as a double value.
   * @param value a value for check
   * @param type the float type whose limits are checked
   * @throws OverflowException 
   */
  private void checkFloatOverflow(Double value, byte type) throws OverflowException {
    double dValue = value.doubleValue();
    // The limits come from DPConvert for the given type code. Values above the maximum or below
    // the minimum throw, and in-range values pass through untouched, because the caller keeps its
    // own Double.
    if (dValue > DPConvert.getMaximum(type, (byte) -1).doubleValue() ||
        dValue < DPConvert.getMinimum(type).doubleValue()) {
      throw new OverflowException();
    }
  }
  
  /**
   * Converts the given Number to a Double
   * @param n the Number to convert.
   * @return a Double equal to the current Number.
   */
  private Double getDouble(Number n) {
    if (n instanceof Double) {
      return (Double) n;
    } else {
      // Non-Double numbers are converted through doubleValue(), so any fractional part of a Float is
      // kept.
      return new Double(n.doubleValue());
    }
  }

  /**
   * Converts the given Number to a Long
   * @param n the Number to convert.
   * @return a Long equal to the current Number.
   */
  private Long getLong(Number n) {
    // Doubles are rounded to the nearest whole number, so 2.5 becomes 3. Other non-Long numbers go
    // through longValue, which truncates a Float of 2.7 to 2.
    if (n instanceof Long) {
      return (Long) n;
    } else if (n instanceof Double) {
      return new Long(Math.round(n.doubleValue()));
    } else {
      return new Long(n.longValue());
    }
  }

  
}
