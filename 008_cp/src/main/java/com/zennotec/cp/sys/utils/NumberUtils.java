package com.zennotec.cp.sys.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/***
 * NumberUtils: Integer, Long, Double and Float toString methods for using
 * thousands separator and for using fractions separator. Default values are "."
 * for thousands and "," for fractions separators. The separators can be changed
 * by setting a new value to these:
 * NumberUtils.setFractionSeparator('x'); NumberUtils.setThousandsSeparator('y');
 * @see getDecimalFormat
 */
public class NumberUtils
{

  /**
   * Separators are static and shared by all callers; changing them affects every later format
   * call.
   */
  private static char fractionSeparator = ',';
  private static char thousandsSeparator = '.';

  public static void setFractionSeparator(final char c)
  {
    NumberUtils.fractionSeparator = c;
  }

  public static void setThousandsSeparator(final char c)
  {
    NumberUtils.thousandsSeparator = c;
  }

  public static char getFractionSeparator()
  {
    return NumberUtils.fractionSeparator;
  }

  public static char getThousandsSeparator()
  {
    return NumberUtils.thousandsSeparator;
  }

  /**
   * Formats the number: Float and Double values with the given number of
   * decimals, Long and Integer values without decimals. Thousands separators
   * are used if useThousandSeparator is true. Other Number types are
   * formatted with their toString().
   * @see getDecimalFormat
   */
  public static String toString(final Number number,
                                final boolean useThousandSeparator,
                                final int decimalNumbers)
  {
    if (number instanceof Float)
    {
      return toStringFloat(((Float) number).floatValue(), useThousandSeparator, decimalNumbers);
    }
    if (number instanceof Double)
    {
      return NumberUtils.toStringDouble(((Double) number).doubleValue(), useThousandSeparator, decimalNumbers);
    }
    if (number instanceof Long)
    {
      return NumberUtils.toStringLong(((Long) number).longValue(), useThousandSeparator);
    }
    if (number instanceof Integer)
    {
      return NumberUtils.toStringInt(((Integer) number).intValue(), useThousandSeparator);
    }

    return number.toString();
  }

  public static String toStringLong(final long value,
                                    final boolean useThousandSeparator)
  {
    if (!useThousandSeparator)
    {
      return String.valueOf(value);
    }

    final boolean negative = value < 0;
    // Math.abs(Long.MIN_VALUE) stays negative, so that value gives a string with a misplaced '-'.
    final long absv = Math.abs(value);
    final String _v = "" + absv;
    int jmax = _v.length();
    int j = jmax;

    // formatted the absolute value, then add '-' and return
    String str = "";
    // Groups of three are cut from the right: 54321 becomes "54" + "." + "321".
    while (j > 3)
    { // set separators  first from right
      j -= 3;
      str = thousandsSeparator +
          _v.substring(j, jmax) + str;
      jmax = j;
    }
    str = _v.substring(0, j) + str;  // rest from left

    if (negative)
    {
      str = '-' + str;
    }
    return str;
  }

  public static String toStringInt(final int value,
                                   final boolean useThousandSeparator)
  {
    return toStringLong(value, useThousandSeparator);
  }

  public static String toStringFloat(final float value,
                                     final boolean useThousandSeparator,
                                     final int decimalNumbers)
  {
    final DecimalFormat format = getDecimalFormat(useThousandSeparator, decimalNumbers);
    return format.format(value);
  }

  public static String toStringDouble(final double value,
                                      final boolean useThousandSeparator,
                                      final int decimalNumbers)
  {
    return getDecimalFormat(useThousandSeparator, decimalNumbers).format(value);
  }

  /**
   * create DecimalFormat object using the current fraction and thousands
   * separators.
   * @param useThousandSeparator	use thousand separators
   * @param decimalNumbers		number of fraction digits; the decimal separator
   *                            is shown only if it is greater than 0
   */
  public static DecimalFormat getDecimalFormat(final boolean useThousandSeparator,
                                                final int decimalNumbers)
  {
    // Locale.ENGLISH fixes the base pattern; only the two separators are replaced afterwards.
    final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
    final DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
    final DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
    symbols.setDecimalSeparator(NumberUtils.fractionSeparator);
    symbols.setGroupingSeparator(NumberUtils.thousandsSeparator);
    decimalFormat.setDecimalFormatSymbols(symbols);
    // With decimalNumbers 0 the fraction and its separator are both hidden; with 2, -2 formats as
    // "-2,00".
    decimalFormat.setDecimalSeparatorAlwaysShown(decimalNumbers > 0);
    decimalFormat.setMinimumFractionDigits(decimalNumbers);
    decimalFormat.setMaximumFractionDigits(decimalNumbers);
    // numberFormat and decimalFormat are the same object, so grouping applies to the returned
    // format.
    numberFormat.setGroupingUsed(useThousandSeparator);
    return decimalFormat;
  }

  private static String getFractionString(String valueStr)
  {
    final int decimalIndex = valueStr.indexOf('.');
    if (decimalIndex != -1)
    {
      valueStr = valueStr.substring(decimalIndex + 1);
    }
    else
    {
      valueStr = "0";
    }
    return "" + fractionSeparator + valueStr;
  }

  private static void test(final Number number,
                           final boolean useThousandSeparator,
                           final int decimalNumbers)
  {
    System.out.println(number + " >>> " + NumberUtils.toString(number, useThousandSeparator, decimalNumbers) +
                       " (" + number.getClass().getName().substring("java.lang.".length()) +
                       ", grouping:" + useThousandSeparator + ", decimalNumbers: " + decimalNumbers + ")");
  }

  static public void main(final String[] args)
  {
    test(new Integer(0), true, 0);
    test(new Integer(21), true, 0);
    test(new Integer(321), true, 0);
    test(new Integer(54321), false, 0);
    test(new Integer(-54321), true, 0);
    test(new Long(87654321), true, 0);
    test(new Long(876543210987654321L), true, 0);
    test(new Long(-876543210987654321L), true, 0);
    test(new Float(-0.0), true, 3);
    test(new Float(-2), true, 2);
    test(new Float(-0.1234), true, 4);
    test(new Float(4321.1234), true, 3);
    test(new Float(54321.123456), true, 3);
    test(new Float(-54321.123456), true, 3);
    test(new Double(-0.1234), true, 4);
    test(new Double(-0.1234), true, 0);
    test(new Double(54321.123456789), true, 9);
    test(new Double(8.7654321123456E07), true, 3);
    test(new Double(9.876543210987655E18), true, 3);
  }

}
