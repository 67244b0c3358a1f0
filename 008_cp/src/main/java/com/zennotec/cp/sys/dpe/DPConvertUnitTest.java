/*
 * Exercises the DPConvert conversions in both directions and stops at the first failure: every
 * assert helper throws an IllegalArgumentException on a mismatch, so main prints its success line
 * only when all checks have held. Two API shapes are covered: a string form that takes a numeric
 * type code, and an object form that takes an index, a ConfigNode, a type name and a byte buffer,
 * where convertToBytes fills the caller's buffer. The ConfigNode properties set before each call
 * choose the concrete type and an optional linear scaling between a raw range and a display range,
 * so later checks in a section depend on properties set earlier in it. The private helpers build
 * and read big-endian arrays without DPConvert, except the 2-byte float pair, which delegates to
 * it.
 */
package com.zennotec.cp.sys.dpe;

import com.zennotec.cp.sys.config.ConfigNode;

public class DPConvertUnitTest {

  /**
   * The four groups share no state, so their order only decides which failure is reported first;
   * any throw leaves main before the success message.
   */
  public static void main(String[] args)
  {
    testToBytes();
    testFromBytes();
    testToRaw();
    testToFine();
    System.out.println("All tests passed.");
  }

  /**
   * Test string to bytes conversion
   */
  private static void testToBytes()
  {
    // With type code 1, "true" gives 1 and the unrecognised text below gives 0.
    byte[] expected = new byte[]{1};
    assertEquals(expected, DPConvert.convertToBytes("true", (byte) 1));
    expected = new byte[]{0};
    assertEquals(expected, DPConvert.convertToBytes("wetgw4", (byte) 1));

    expected = new byte[]{0};
    // With code 2 the two comma-separated flags pack into bits 1 and 0, so "true, false" gives 2
    // and "false, true" gives 1; unrecognised words count as false.
    assertEquals(expected, DPConvert.convertToBytes("wege, weg", (byte) 2));
    expected = new byte[]{1};
    assertEquals(expected, DPConvert.convertToBytes("false, true", (byte) 2));
    expected = new byte[]{2};
    assertEquals(expected, DPConvert.convertToBytes("true, false", (byte) 2));
    expected = new byte[]{3};
    assertEquals(expected, DPConvert.convertToBytes("true, true", (byte) 2));

    expected = new byte[]{0};
    // Code 3 keeps a flag in bit 3 and a 3-bit number in bits 0 to 2, so "true, 7" is 8 + 7 = 15,
    // and "werg" again reads as false.
    assertEquals(expected, DPConvert.convertToBytes("werg, 0", (byte) 3));
    expected = new byte[]{7};
    assertEquals(expected, DPConvert.convertToBytes("werg, 7", (byte) 3));
    expected = new byte[]{8};
    assertEquals(expected, DPConvert.convertToBytes("true, 0", (byte) 3));
    expected = new byte[]{15};
    assertEquals(expected, DPConvert.convertToBytes("true, 7", (byte) 3));

    //Scene
    expected = new byte[]{28};
    // Code 6 keeps the number in the low bits and the action word in the top two: no word or start
    // adds 0, pause 64, save 128 and stop 192, so "28, save" is 156, stored as the signed byte
    // -100.
    assertEquals(expected, DPConvert.convertToBytes("28", (byte) 6));
    expected = new byte[]{28};
    assertEquals(expected, DPConvert.convertToBytes("28, start", (byte) 6));
    expected = new byte[]{92};
    assertEquals(expected, DPConvert.convertToBytes("28, pause", (byte) 6));
    expected = new byte[]{-100};
    assertEquals(expected, DPConvert.convertToBytes("28, save", (byte) 6));
    expected = new byte[]{-36};
    assertEquals(expected, DPConvert.convertToBytes("28, stop", (byte) 6));

    //Signed integer
    expected = new byte[]{100};
    // Code 4 is stored as a plain two's-complement byte, so -100 stays -100.
    assertEquals(expected, DPConvert.convertToBytes("100", (byte) 4));
    expected = new byte[]{-100};
    assertEquals(expected, DPConvert.convertToBytes("-100", (byte) 4));

    //Unsigned integer
    expected = new byte[]{100};
    // Code 5 reads the text as unsigned; 255 has the same bit pattern as the signed byte -1.
    assertEquals(expected, DPConvert.convertToBytes("100", (byte) 5));
    expected = new byte[]{-1};
    assertEquals(expected, DPConvert.convertToBytes("255", (byte) 5));

    //2 byte signed integer
    expected = to2Bytes(5680);
    // Multi-byte expectations come from the helpers below, so these checks pin DPConvert to
    // big-endian order: 5680 is {0x16, 0x30}.
    assertEquals(expected, DPConvert.convertToBytes("5680", (byte) 7));
    expected = to2Bytes(-15680);
    // -15680 as code 7 relies on the two's-complement pattern that to2Bytes keeps in its low 16
    // bits.
    assertEquals(expected, DPConvert.convertToBytes("-15680", (byte) 7));

    //2 byte unsigned integer
    expected = to2Bytes(5680);
    assertEquals(expected, DPConvert.convertToBytes("5680", (byte) 8));
    expected = to2Bytes(15680);
    // Code 8 shares the 16-bit layout; both inputs are below 32768, so they give the same bytes as
    // the signed case would.
    assertEquals(expected, DPConvert.convertToBytes("15680", (byte) 8));

    //2 byte floating
    expected = to2BytesFloat(5680.347f);
    // The expected bytes come from DPConvert's own 2-byte float encoder, so this checks the text
    // parser against that encoder rather than against an independent value.
    assertEquals(expected, DPConvert.convertToBytes("5680.347", (byte) 9));
    expected = to2BytesFloat(-2480.347f);
    assertEquals(expected, DPConvert.convertToBytes("-2480.347", (byte) 9));

    //4 byte signed integer
    expected = to4Bytes(2355680);
    // Code 10 is the 4-byte big-endian form of the int; -243733 keeps all four two's-complement
    // bytes.
    assertEquals(expected, DPConvert.convertToBytes("2355680", (byte) 10));
    expected = to4Bytes(-243733);
    assertEquals(expected, DPConvert.convertToBytes("-243733", (byte) 10));

    //4 byte unsigned integer
    expected = to4Bytes(45745478);
    // Code 11 uses the same layout; both samples stay below 2^31, so to4Bytes, which takes an int,
    // can build them.
    assertEquals(expected, DPConvert.convertToBytes("45745478", (byte) 11));
    expected = to4Bytes(123547864);
    assertEquals(expected, DPConvert.convertToBytes("123547864", (byte) 11));

    //4 byte floating
    expected = to4BytesFloat(568523.4f);
    // Code 12 rounds the text to the nearest float: "568523.347" and 568523.4f both land on
    // 568523.375, and the long negative input lands on -4.7568355E06f, which is -4756835.5.
    assertEquals(expected, DPConvert.convertToBytes("568523.347", (byte) 12));
    expected = to4BytesFloat(-4.7568355E06f);
    assertEquals(expected, DPConvert.convertToBytes("-4756835.33534", (byte) 12));

    //Time
    expected = new byte[]{74, 23, 46};
    // Code 14 packs four fields into three bytes, the first byte holding the leading field times
    // 32 plus the second, so "02:10:23:46" gives 2 * 32 + 10 = 74, then 23 and 46.
    assertEquals(expected, DPConvert.convertToBytes("02:10:23:46", (byte) 14));
    expected = new byte[]{10, 23, 46};
    // With only three fields the leading one counts as 0, leaving the first byte at 10.
    assertEquals(expected, DPConvert.convertToBytes("10:23:46", (byte) 14));

    //Date
    expected = new byte[]{8, 1, 15};
    // Code 15 writes the three dash-separated fields in reverse order, so "15-01-08" becomes {8,
    // 1, 15}.
    assertEquals(expected, DPConvert.convertToBytes("15-01-08", (byte) 15));
  }

  /**
   * Test bytes to string conversion
   */
  private static void testFromBytes()
  {
    byte[] raw = new byte[]{1};
    // The int overload returns display text; each case mirrors a testToBytes input and checks the
    // inverse direction.
    assertEquals("true", DPConvert.convertFromBytes(raw, 1));
    raw = new byte[]{0};
    assertEquals("false", DPConvert.convertFromBytes(raw, 1));

    raw = new byte[]{0};
    // Code 2 prints both flags, so 0 gives "false, false".
    assertEquals("false, false", DPConvert.convertFromBytes(raw, 2));
    raw = new byte[]{1};
    assertEquals("false, true", DPConvert.convertFromBytes(raw, 2));
    raw = new byte[]{2};
    assertEquals("true, false", DPConvert.convertFromBytes(raw, 2));
    raw = new byte[]{3};
    assertEquals("true, true", DPConvert.convertFromBytes(raw, 2));

    raw = new byte[]{0};
    // Code 3 prints the flag as a word even when the 3-bit number is zero.
    assertEquals("false, 0", DPConvert.convertFromBytes(raw, 3));
    raw = new byte[]{7};
    assertEquals("false, 7", DPConvert.convertFromBytes(raw, 3));
    raw = new byte[]{8};
    assertEquals("true, 0", DPConvert.convertFromBytes(raw, 3));
    raw = new byte[]{15};
    assertEquals("true, 7", DPConvert.convertFromBytes(raw, 3));

    //Scene
    raw = new byte[]{28};
    // Decoding code 6 splits off the top two bits: 28 prints with "start", and -100 (156) is 128 +
    // 28, printed with "save".
    assertEquals("28, start", DPConvert.convertFromBytes(raw, 6));
    raw = new byte[]{92};
    assertEquals("28, pause", DPConvert.convertFromBytes(raw, 6));
    raw = new byte[]{-100};
    assertEquals("28, save", DPConvert.convertFromBytes(raw, 6));
    raw = new byte[]{-36};
    assertEquals("28, stop", DPConvert.convertFromBytes(raw, 6));

    //Signed integer
    raw = new byte[]{100};
    assertEquals("100", DPConvert.convertFromBytes(raw, 4));
    raw = new byte[]{-100};
    // Code 4 decodes sign-extended, while code 5 below yields 0..255, so the byte -1 prints as
    // 255.
    assertEquals("-100", DPConvert.convertFromBytes(raw, 4));

    //Unsigned integer
    raw = new byte[]{100};
    assertEquals("100", DPConvert.convertFromBytes(raw, 5));
    raw = new byte[]{-1};
    assertEquals("255", DPConvert.convertFromBytes(raw, 5));

    //2 byte signed integer
    raw = to2Bytes(5680);
    assertEquals("5680", DPConvert.convertFromBytes(raw, 7));
    raw = to2Bytes(-15680);
    // The 2-byte round trip must keep the sign for code 7; the code 8 inputs are again
    // non-negative.
    assertEquals("-15680", DPConvert.convertFromBytes(raw, 7));

    //2 byte unsigned integer
    raw = to2Bytes(5680);
    assertEquals("5680", DPConvert.convertFromBytes(raw, 8));
    raw = to2Bytes(15680);
    assertEquals("15680", DPConvert.convertFromBytes(raw, 8));

    //2 byte floating
    raw = to2BytesFloat(5680.347f);
    // The 2-byte float holds too little precision to return 5680.347, so the expected strings are
    // the values it actually decodes to: 5678.08 and -2480.64.
    assertEquals("5678.08", DPConvert.convertFromBytes(raw, 9));
    raw = to2BytesFloat(-2480.347f);
    assertEquals("-2480.64", DPConvert.convertFromBytes(raw, 9));

    //4 byte signed integer
    raw = to4Bytes(2355680);
    assertEquals("2355680", DPConvert.convertFromBytes(raw, 10));
    raw = to4Bytes(-243733);
    assertEquals("-243733", DPConvert.convertFromBytes(raw, 10));

    //4 byte unsigned integer
    raw = to4Bytes(45745478);
    assertEquals("45745478", DPConvert.convertFromBytes(raw, 11));
    raw = to4Bytes(123547864);
    assertEquals("123547864", DPConvert.convertFromBytes(raw, 11));

    //4 byte floating
    raw = to4BytesFloat(568523.4f);
    // The expected text is the short form of each stored float: 568523.4 rather than the input's
    // 568523.347, and -4756835.5 for the negative sample.
    assertEquals("568523.4", DPConvert.convertFromBytes(raw, 12));
    raw = to4BytesFloat(-4.7568355E06f);
    assertEquals("-4756835.5", DPConvert.convertFromBytes(raw, 12));

    //Time
    raw = new byte[]{74, 23, 46};
    // 74 splits back into 2 and 10, and the leading field prints with two digits, reversing the
    // packing in testToBytes.
    assertEquals("02:10:23:46", DPConvert.convertFromBytes(raw, 14));

    //Date
    raw = new byte[]{8, 1, 15};
    // Decoding code 15 reverses the bytes again, giving back "15-01-08".
    assertEquals("15-01-08", DPConvert.convertFromBytes(raw, 15));
  }

  /**
   * Test bytes to fine conversion
   */
  private static void testToFine()
  {
    // With a null ConfigNode the type name alone picks the result class, as the UINT1, UINT2,
    // UINT4 and MAXDATA checks below show.
    int dpIp = 0;
    ConfigNode conf = null;
    String defType = "UINT1";
    byte[] raw = new byte[1];

    raw[0] = (byte) 0x01;
    Object o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // UINT1 decodes to a Boolean, not a number, so assertEquals uses its equals branch.
    assertEquals(Boolean.TRUE, o);

    raw[0] = (byte) 0x00;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(Boolean.FALSE, o);

    defType = "UINT2";

    raw[0] = (byte) 0x03;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // UINT2 yields a DP2Bit whose first flag is bit 1 and second is bit 0, as in the string form:
    // 0x03 gives (true, true).
    assertEquals(new DP2Bit(true, true), o);

    raw[0] = (byte) 0x01;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new DP2Bit(false, true), o);

    defType = "UINT4";

    raw[0] = (byte) 0x0F;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // UINT4 yields a DPDimming: 0x0F splits into the flag from bit 3 and 7 from the low three
    // bits; 0x05 has bit 3 clear.
    assertEquals(new DPDimming(true, (byte) 0x07), o);

    raw[0] = (byte) 0x05;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new DPDimming(false, (byte) 0x05), o);

    defType = "MAXDATA";
    // Index 13 stays zero from array initialisation; the trailing zero bytes do not appear in the
    // decoded string, so only "hello" comes back.
    raw = new byte[14];
    raw[0] = (byte) 0x68;
    raw[1] = (byte) 0x65;
    raw[2] = (byte) 0x6C;
    raw[3] = (byte) 0x6C;
    raw[4] = (byte) 0x6F;
    raw[5] = (byte) 0x00;
    raw[6] = (byte) 0x00;
    raw[7] = (byte) 0x00;
    raw[8] = (byte) 0x00;
    raw[9] = (byte) 0x00;
    raw[10] = (byte) 0x00;
    raw[11] = (byte) 0x00;
    raw[12] = (byte) 0x00;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals("hello", o);

    defType = "BYTE3";
    // From BYTE3 on the type name is not enough: the $DP0_DATATYPE property, set as a Byte, picks
    // the concrete type, here 14 for a time.
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 14));
    raw = new byte[3];
    raw[0] = (byte) 0x4A;
    raw[1] = (byte) 0x17;
    raw[2] = (byte) 0x2E;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // 0x4A is 74, split as 2 * 32 + 10, the same layout as the string form's time.
    assertEquals(new DPTime(2, 10, 23, 46), o);
    // Encoding the decoded time into an empty buffer must throw; only the presence of an exception
    // is checked, not its type.
    raw = new byte[0];
    Exception ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //DPDate
    defType = "BYTE3";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 15));
    raw = new byte[3];
    raw[0] = (byte) 0x0F;
    raw[1] = (byte) 0x01;
    raw[2] = (byte) 0x63;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // For type 15 the bytes map to the DPDate fields in the same order, 0x63 giving 99 as the last
    // field.
    assertEquals(new DPDate(15, 1, 99), o);
    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //Scene
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 6));
    raw = new byte[1];
    raw[0] = (byte) 0xCA;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // 0xCA is 202 = 192 + 10, so DPScene takes the low six bits as the number and the top two bits
    // unshifted as the action; 0x4C is 64 + 12.
    assertEquals(new DPScene((byte) 10, (byte) 192), o);
    raw[0] = (byte) 0x4C;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new DPScene((byte) 12, (byte) 64), o);

    //Signed integer
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 4));
    raw = new byte[1];
    raw[0] = (byte) 0x84;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // Without range properties type 4 returns the raw signed byte: 0x84 is -124.
    assertEquals(new Integer(-124), o);
    // The four range properties switch on a linear map from the raw range -128..127 to the display
    // range 20..80, rounded to an Integer: 0x84 gives (-124 + 128) * 60 / 255 + 20 = 20.94, so 21.
    conf.setProperty("$DP0_VALUE_MIN", new Integer(-128));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(127));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(20));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(80));
    raw[0] = (byte) 0x84;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(21), o);
    raw[0] = (byte) 0x80;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(20), o);
    raw[0] = (byte) 0x00;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // 0x00 gives 128 * 60 / 255 + 20 = 50.12, so 50; the raw ends map exactly onto 20 and 80.
    assertEquals(new Integer(50), o);
    raw[0] = (byte) 0x7F;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(80), o);
    raw[0] = (byte) 0x7B;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(79), o);
    // $DP0_DEC_PLACES turns the result into a fractional value rounded to that many places: 0x7B
    // (123) gives 251 * 60 / 255 + 20 = 79.0588, so 79.06 instead of 79.
    conf.setProperty("$DP0_DEC_PLACES", new Integer(2));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(79.06), o);
    //float
    defType = "UINT8";
    conf = new ConfigNode();
    // Type 5 with no ranges scales the unsigned byte from 0..255 to 0..100: 0x14 is 20, and 20 *
    // 100 / 255 = 7.84, so 8.
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    raw = new byte[1];
    raw[0] = (byte) 0x14;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(8), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(20));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(60));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(0));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    // With $DP0_VALUE_FORMAT 1 the raw 20..60 maps straight onto 0..100, so 0x25 (37) gives (37 -
    // 20) * 100 / 40 = 42.5, rounded up to 43.
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 1));
    raw[0] = (byte) 0x14;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(0), o);
    raw[0] = (byte) 0x3C;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw[0] = (byte) 0x28;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(50), o);
    raw[0] = (byte) 0x25;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(43), o);
    // Raw values outside 20..60 are clamped: 0x00 gives 0 and 0x7B gives 100 rather than -50 and
    // 257.5.
    raw[0] = (byte) 0x00;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(0), o);
    raw[0] = (byte) 0x7B;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw[0] = (byte) 0x27;
    // Three places make 0x27 (39) give 19 * 100 / 40 = 47.5; the Float expectation matches any
    // Number type returned, because assertEquals compares doubleValue.
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Float(47.5), o);

    //Percent
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    raw = new byte[1];
    // Before ranges are set, 0x33 (51) is 20 percent of 255.
    raw[0] = (byte) 0x33;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(20), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(20));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(60));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(0));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    // With $DP0_VALUE_FORMAT 2 the bounds 20 and 60 act as percentages of 255 (51 and 153) before
    // the map onto 0..100: 0x67 (103) is 40.39 percent, so (40.39 - 20) * 100 / 40 = 50.98, giving
    // 51, and 0x15 (8.2 percent) is clamped to 0.
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 2));
    raw[0] = (byte) 0x33;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(0), o);
    raw[0] = (byte) 0x9A;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw[0] = (byte) 0x67;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(51), o);
    raw[0] = (byte) 0x15;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(0), o);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    // 0x48 (72) is 28.235 percent, so (28.235 - 20) * 100 / 40 = 20.588 at three places.
    raw[0] = (byte) 0x48;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(20.588), o);

    //Angle
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    // Format 3 with no ranges maps 0..255 onto 0..360: 0x9A (154) gives 217.4, so 217, and 0x15
    // (21) gives 29.6, so 30. The one-byte raw array left by the percent checks is reused here.
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 3));
    raw[0] = (byte) 0xFF;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(360), o);
    raw[0] = (byte) 0x9A;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(217), o);
    raw[0] = (byte) 0x67;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(145), o);
    raw[0] = (byte) 0x15;
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(30), o);

    //2 byte signed integer
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 7));
    // UINT16 with type 7 reads the two big-endian bytes as signed; without ranges -2000 comes back
    // unchanged.
    raw = to2Bytes(-2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-2000), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(-2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    raw = to2Bytes(-2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to2Bytes(6000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    // The map is -2000..6000 onto -250..100: 3943 gives (3943 + 2000) * 350 / 8000 - 250 = 10.006,
    // returned as 10 and, with three places, as 10.006.
    raw = to2Bytes(3943);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(10.006), o);

    // As in the time and date sections, encoding into a zero-length buffer must throw.
    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //2 byte unsigned integer
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 8));
    raw = to2Bytes(2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(2000), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    raw = to2Bytes(2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to2Bytes(6000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    // Type 8 maps 2000..6000 onto -250..100: 4971 gives 2971 * 350 / 4000 - 250 = 9.96, so 10, and
    // 4973 gives 10.1375, so 10.1 at one place.
    raw = to2Bytes(4971);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    raw = to2Bytes(4973);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(1));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(10.1), o);

    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //2 byte floating
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 9));

    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    // The places are set before any range, so this first check sees only the 2-byte float's own
    // precision: -1966.452 decodes as -1966.08.
    raw = to2BytesFloat(-1966.452f);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(-1966.08), o);
    // Places go back to 0 so the scaled results are Integers; the float bounds map
    // -2002.45..6005.89 onto -253.45..107.32, so about 2975.34 gives 4977.79 * 360.77 / 8008.34 -
    // 253.45 = -29.2, hence -29.
    conf.setProperty("$DP0_DEC_PLACES", new Integer(0));
    conf.setProperty("$DP0_VALUE_MIN", new Float(-2002.45));
    conf.setProperty("$DP0_VALUE_MAX", new Float(6005.89));
    conf.setProperty("$DP0_DISPLAY_MIN", new Float(-253.45));
    conf.setProperty("$DP0_DISPLAY_MAX", new Float(107.32));
    raw = to2BytesFloat(-1925);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to2BytesFloat(5841);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw = to2BytesFloat(2975.34f);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-29), o);
    raw = to2BytesFloat(3845);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    // About 3845 scales to just under 10, so one place gives 10.0; the 4-byte float case below
    // shows 9.973 with three.
    conf.setProperty("$DP0_DEC_PLACES", new Integer(1));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Float(10.0f), o);

    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4 byte signed integer
    defType = "FLOAT";
    // The FLOAT type name with type 10 carries a 4-byte big-endian signed int; the scaling matches
    // the 2-byte signed case, so the same samples give the same results.
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 10));
    raw = to4Bytes(-2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-2000), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(-2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    raw = to4Bytes(-2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to4Bytes(6000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw = to4Bytes(3943);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(10.006), o);

    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4 byte unsigned integer
    defType = "FLOAT";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 11));
    raw = to4Bytes(220001);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // Without range properties 220001 comes back unchanged, though it lies outside the range set
    // afterwards.
    assertEquals(new Integer(220001), o);
    conf.setProperty("$DP0_VALUE_MIN", new Integer(2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    raw = to4Bytes(2000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to4Bytes(6000);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw = to4Bytes(4971);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    raw = to4Bytes(4973);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(1));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(10.1), o);

    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4 byte floating
    defType = "FLOAT";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 12));
    // With three places and no ranges the 4-byte float returns -1925.234 in full, which the 2-byte
    // form could not.
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    raw = to4BytesFloat(-1925.234f);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Double(-1925.234), o);
    conf.setProperty("$DP0_VALUE_MIN", new Float(-2002.45));
    conf.setProperty("$DP0_VALUE_MAX", new Float(6005.89));
    conf.setProperty("$DP0_DISPLAY_MIN", new Float(-253.45));
    conf.setProperty("$DP0_DISPLAY_MAX", new Float(107.32));
    conf.setProperty("$DP0_DEC_PLACES", new Integer(0));
    raw = to4BytesFloat(-1925);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-250), o);
    raw = to4BytesFloat(5841);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(100), o);
    raw = to4BytesFloat(2975.34f);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(-29), o);
    raw = to4BytesFloat(3845);
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    assertEquals(new Integer(10), o);
    conf.setProperty("$DP0_DEC_PLACES", new Integer(3));
    o = DPConvert.convertFromBytes(dpIp, conf, defType, raw);
    // 3845 scales to 5847.45 * 360.77 / 8008.34 - 253.45 = 9.973 at three places.
    assertEquals(new Double(9.973), o);
    raw = new byte[0];
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
 }

  /**
   *
   * Test fine to bytes conversion
   */
  private static void testToRaw()
  {

    // Encoding writes into the caller's raw array, so each check reads the array after the call; a
    // value of the wrong class for the type must throw.
    int dpIp = 0;
    ConfigNode conf = null;
    String defType = "UINT1";
    byte[] raw = new byte[1];

    Object o = Boolean.TRUE;
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // assertEquals(1, raw[0]) widens both arguments and resolves to the double overload, comparing
    // the signed byte value.
    assertEquals(1, raw[0]);
    o = Boolean.FALSE;
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(0, raw[0]);
    o = new Integer(5);
    Exception ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    defType = "UINT2";
    o = new DP2Bit(true, true);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // DP2Bit(true, true) packs to 3, and (false, true) sets only bit 0.
    assertEquals(3, raw[0]);

    o = new DP2Bit(false, true);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(1, raw[0]);

    o = new Integer(5);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    defType = "UINT4";
    o = new DPDimming(true, (byte) 0x07);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(15, raw[0]);

    o = new DPDimming(false, (byte) 0x05);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(5, raw[0]);

    // A dimming value of 25 exceeds the 0..7 that the three low bits hold and must be rejected.
    o = new DPDimming(false, (byte) 25);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    o = new Integer(5);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    defType = "MAXDATA";
    o = "hello";
    raw = new byte[14];
    // The string bytes go to the start of the 14-byte buffer and every remaining slot is expected
    // to be zero.
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    byte[] test = new byte[14];
    test[0] = (byte) 0x68;
    test[1] = (byte) 0x65;
    test[2] = (byte) 0x6C;
    test[3] = (byte) 0x6C;
    test[4] = (byte) 0x6F;
    test[5] = (byte) 0x00;
    test[6] = (byte) 0x00;
    test[7] = (byte) 0x00;
    test[8] = (byte) 0x00;
    test[9] = (byte) 0x00;
    test[10] = (byte) 0x00;
    test[11] = (byte) 0x00;
    test[12] = (byte) 0x00;
    test[13] = (byte) 0x00;
    assertEquals(test, raw);

    o = new Integer(1);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //Time
    defType = "BYTE3";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 14));
    o = new DPTime(2, 10, 23, 46);
    raw = new byte[3];
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(46, raw[2]);
    assertEquals(23, raw[1]);
    // DPTime(2, 10, 23, 46) must pack to 74, 23, 46, the inverse of the decode above.
    assertEquals(74, raw[0]);

    o = new Integer(1);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    defType = "BYTE3";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 15));
    // DPDate fields are written in constructor order: 15, 1, 99.
    o = new DPDate(15, 1, 99);
    raw = new byte[3];
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(99, raw[2]);
    assertEquals(1, raw[1]);
    assertEquals(15, raw[0]);

    o = new Integer(1);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //scene
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 6));
    raw = new byte[1];
    o = new DPScene((byte) 10, (byte) 192);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // DPScene(10, 192) encodes 192 + 10 = 202, read back as the signed byte -54; (12, 64) gives
    // 76.
    assertEquals(-54, raw[0]);

    o = new DPScene((byte) 12, (byte) 64);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(76, raw[0]);

    //Signed integer
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 4));
    raw = new byte[1];
    o = new Integer(21);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // With no range properties an Integer is stored as its raw byte.
    assertEquals(21, raw[0]);

    conf.setProperty("$DP0_VALUE_MIN", new Integer(-128));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(127));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(20));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(80));

    o = new Integer(21);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // With ranges the inverse map applies: (21 - 20) * 255 / 60 - 128 = -123.75, rounded to -124;
    // 79 gives 122.75, so 123.
    assertEquals(-124, raw[0]);
    o = new Integer(20);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(-128, raw[0]);
    o = new Integer(50);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(0, raw[0]);
    o = new Integer(80);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(127, raw[0]);
    o = new Integer(79);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(123, raw[0]);
    // 100 lies outside the display range 20..80 and must throw, as must a Boolean.
    o = new Integer(100);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //float
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    raw = new byte[1];
    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // Type 5 without ranges scales 0..100 up to 0..255, so 100 becomes 255, the signed byte -1.
    assertEquals(-1, raw[0]);

    conf.setProperty("$DP0_VALUE_MIN", new Integer(20));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(60));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(0));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 1));

    o = new Integer(0);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(20, raw[0]);

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(60, raw[0]);

    o = new Integer(50);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(40, raw[0]);

    o = new Integer(43);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // Format 1 maps 0..100 back onto 20..60: 43 gives 20 + 43 * 40 / 100 = 37.2, so 37.
    assertEquals(37, raw[0]);

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //Percent
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    raw = new byte[1];
    o = new Integer(0);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(0, raw[0]);

    conf.setProperty("$DP0_VALUE_MIN", new Integer(20));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(60));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(0));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 2));

    o = new Integer(0);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // Format 2 turns the percentage bounds into 51..153, so 0 gives 51 and 50 gives 102; masking
    // with 0xFF compares results above 127 as unsigned.
    assertEquals(51, raw[0]);

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(153, raw[0] & 0xFF);

    o = new Integer(50);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(102, raw[0] & 0xFF);

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //Angle
    defType = "UINT8";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 5));
    raw = new byte[1];
    conf.setProperty("$DP0_VALUE_FORMAT", new Byte((byte) 3));

    o = new Integer(360);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // Angle 360 maps to 255, shown as -1; 100 gives 100 * 255 / 360 = 70.8, so 71, and 50 gives
    // 35.4, so 35.
    assertEquals(-1, raw[0]);

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(71, raw[0] & 0xFF);

    o = new Integer(50);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(35, raw[0] & 0xFF);

    //2 byte signed integer
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 7));
    raw = new byte[2];
    o = new Integer(6000);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // The helper readers decode the buffer without DPConvert, so these checks fix the byte order
    // as well as the value.
    assertEquals(6000, from2BytesSigned(raw));

    conf.setProperty("$DP0_VALUE_MIN", new Integer(-2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(-2000, from2BytesSigned(raw));

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(6000, from2BytesSigned(raw));
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // 10 maps back to (10 + 250) * 8000 / 350 - 2000 = 3942.86, so 3943.
    assertEquals(3943, from2BytesSigned(raw));

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //2 byte unsigned integer
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 8));
    raw = new byte[2];
    o = new Integer(25500);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(25500, from2BytesUnsigned(raw));

    conf.setProperty("$DP0_VALUE_MIN", new Integer(2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(2000, from2BytesUnsigned(raw));

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(6000, from2BytesUnsigned(raw));
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // 10 maps to (10 + 250) * 4000 / 350 + 2000 = 4971.4, so 4971.
    assertEquals(4971, from2BytesUnsigned(raw));

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //2 byte floating
    defType = "UINT16";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 9));
    raw = new byte[2];
    o = new Float(-250.45f);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // 2-byte float results are compared within 1 because the encoding is lossy.
    assertEquals(-250.45, from2BytesFloat(raw), 1);

    conf.setProperty("$DP0_VALUE_MIN", new Float(-2002.45f));
    conf.setProperty("$DP0_VALUE_MAX", new Float(6005.89f));
    conf.setProperty("$DP0_DISPLAY_MIN", new Float(-253.45f));
    conf.setProperty("$DP0_DISPLAY_MAX", new Float(107.32f));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // The float bounds send -250 to about -1925.9, and the tolerance absorbs the 2-byte rounding,
    // as with 5841 for 100 where the 4-byte case expects about 5843.
    assertEquals(-1926, from2BytesFloat(raw), 1);

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(5841, from2BytesFloat(raw), 1);
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(3845, from2BytesFloat(raw), 1);

    o = new Float(54.56f);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // A Float display value is accepted too: 54.56 gives 308.01 * 8008.34 / 360.77 - 2002.45 =
    // 4834.7.
    assertEquals(4835, from2BytesFloat(raw), 1);

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4 byte signed integer
    defType = "FLOAT";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 10));
    raw = new byte[4];
    o = new Integer(-2467);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // Type 10 without ranges stores -2467 as four two's-complement bytes.
    assertEquals(-2467, from4BytesSigned(raw));

    conf.setProperty("$DP0_VALUE_MIN", new Integer(-2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(-2000, from4BytesSigned(raw));

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(6000, from4BytesSigned(raw));
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(3943, from4BytesSigned(raw));

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4byte unsigned integer
    defType = "FLOAT";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 11));
    raw = new byte[4];
    o = new Integer(24672);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // from4BytesUnsigned returns a long, so a value with the top bit set still reads as positive.
    assertEquals(24672, from4BytesUnsigned(raw));

    conf.setProperty("$DP0_VALUE_MIN", new Integer(2000));
    conf.setProperty("$DP0_VALUE_MAX", new Integer(6000));
    conf.setProperty("$DP0_DISPLAY_MIN", new Integer(-250));
    conf.setProperty("$DP0_DISPLAY_MAX", new Integer(100));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(2000, from4BytesUnsigned(raw));

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(6000, from4BytesUnsigned(raw));
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // The same 4971 as the 2-byte unsigned case: the scaling does not depend on the byte width.
    assertEquals(4971, from4BytesUnsigned(raw));

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

    //4byte floating
    defType = "FLOAT";
    conf = new ConfigNode();
    conf.setProperty("$DP0_DATATYPE", new Byte((byte) 12));
    raw = new byte[4];
    o = new Float(25423.45f);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(25423.45, from4BytesFloat(raw), 1);

    conf.setProperty("$DP0_VALUE_MIN", new Float(-2002.45f));
    conf.setProperty("$DP0_VALUE_MAX", new Float(6005.89f));
    conf.setProperty("$DP0_DISPLAY_MIN", new Float(-253.45f));
    conf.setProperty("$DP0_DISPLAY_MAX", new Float(107.32f));

    o = new Integer(-250);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(-1925f, from4BytesFloat(raw), 1);

    o = new Integer(100);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    // 100 maps to 353.45 * 8008.34 / 360.77 - 2002.45 = 5843.3.
    assertEquals(5843f, from4BytesFloat(raw), 1);
    o = new Integer(10);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(3845f, from4BytesFloat(raw), 1);

    o = new Float(54.56f);
    DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    assertEquals(4834.72, from4BytesFloat(raw), 1);

    o = new Integer(1000);
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);
    o = Boolean.TRUE;
    ex = null;
    try {
      DPConvert.convertToBytes(dpIp, conf, defType, raw, o);
    } catch (Exception e) {
      ex = e;
    }
    assertNotNull(ex);

  }

  /**
   * Big-endian; data[0] is not masked, so its sign extends into the result, keeping it in
   * -32768..32767, while data[1] is masked so it cannot do the same.
   */
  private static int from2BytesSigned(byte[] data)
  {
    return (data[0] << 8 | (data[1] & 0xff));
  }

  /**
   * Same combination, then the mask keeps only 16 bits, so {0xFF, 0xFF} gives 65535 instead of -1.
   */
  private static int from2BytesUnsigned(byte[] data)
  {
    int bytes = (data[0] << 8 | (data[1] & 0xff));
    return (bytes & 0xFFFF);
  }

  /**
   * Casts DPConvert's decoded value to float; the callers compare it within a tolerance.
   */
  private static float from2BytesFloat(byte[] data)
  {
    return (float) DPConvert.from2BytesFloat(data);
  }

  /**
   * Every byte is masked before shifting, and shifting the top byte by 24 sets the int's sign bit
   * directly, so negative values need no extra handling.
   */
  private static int from4BytesSigned(byte[] data)
  {
    return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
            | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
  }

  /**
   * The top byte is widened to long before its shift, so a set top bit gives up to 4294967295
   * instead of a negative int; the other terms are non-negative ints.
   */
  private static long from4BytesUnsigned(byte[] data)
  {
    return (((long) (data[0] & 0xFF)) << 24) | ((data[1] & 0xFF) << 16)
            | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
  }

  /**
   * Reassembles the big-endian bit pattern and reinterprets it as an IEEE 754 float.
   */
  private static float from4BytesFloat(byte[] data)
  {
    return Float.intBitsToFloat(((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
            | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
  }

  /**
   * Writes the low 16 bits of val, high byte first; higher bits are dropped, so -15680 keeps its
   * two's-complement pattern 0xC2C0.
   */
  private static byte[] to2Bytes(int val)
  {
    byte[] res = new byte[2];
    res[1] = (byte) (val & 0xff);
    res[0] = (byte) ((val >> 8) & 0xff);
    return res;
  }

  /**
   * Uses DPConvert's own 2-byte float encoder, so expectations built with it test agreement with
   * that encoder.
   */
  private static byte[] to2BytesFloat(float val)
  {
    return DPConvert.to2BytesFloat(val);
  }

  /**
   * Big-endian four-byte form of val, index 0 holding bits 24..31.
   */
  private static byte[] to4Bytes(int val)
  {
    byte[] res = new byte[4];
    res[3] = (byte) (val & 0xff);
    res[2] = (byte) ((val >> 8) & 0xff);
    res[1] = (byte) ((val >> 16) & 0xff);
    res[0] = (byte) ((val >> 24) & 0xff);
    return res;
  }

  /**
   * Takes the float's IEEE 754 bits from Float.floatToIntBits and lays them out big-endian,
   * matching from4BytesFloat.
   */
  private static byte[] to4BytesFloat(float val)
  {
    byte[] res = new byte[4];
    int bits = Float.floatToIntBits(val);
    res[3] = (byte) (bits & 0xff);
    res[2] = (byte) ((bits >> 8) & 0xff);
    res[1] = (byte) ((bits >> 16) & 0xff);
    res[0] = (byte) ((bits >> 24) & 0xff);
    return res;
  }

  /**
   * Exact comparison; calls with an int and a byte resolve here through widening, and a NaN fails
   * because it never equals itself.
   */
  private static void assertEquals(double expected, double value)
  {
    if (!(expected == value)) {
      throw new IllegalArgumentException("Value: " + value
              + ", differs from expected value: " + expected);
    }

  }

  /**
   * For a Number expectation both sides are compared as doubles, so Integer 20, Double 20.0 and
   * Float 20.0f all match, and value must then be a Number or the cast throws ClassCastException.
   * Other expectations use equals, so checks against freshly built DP2Bit, DPDimming and similar
   * objects pass only if their equals compares content.
   */
  private static void assertEquals(Object expected, Object value)
  {
    if (expected instanceof Number) {
      if (!(((Number) expected).doubleValue() == ((Number) value).doubleValue())) {
        throw new IllegalArgumentException("Value: " + value
                + ", differs from expected value: " + expected);
      }
    } else {
      if (!expected.equals(value)) {
        throw new IllegalArgumentException("Value: " + value
                + ", differs from expected value: " + expected);
      }

    }
  }

  /**
   * Passes when the values differ by at most delta; a NaN difference fails the <= check.
   */
  private static void assertEquals(double expected, double value, double delta)
  {
    if (!(Math.abs(expected - value) <= delta)) {
      throw new IllegalArgumentException("Value: " + value
              + ", differs from expected value: " + expected);
    }
  }

  /**
   * Each try block hands over the caught exception, or null when none was thrown, so null here
   * means the expected throw did not happen.
   */
  private static void assertNotNull(Object o)
  {
    if (o == null) {
      throw new IllegalArgumentException("passed object is null!");
    }
  }

  /**
   * Both null or the same array count as equal; otherwise the lengths and then each byte must
   * match, and every mismatch throws the same message.
   */
  private static void assertEquals(byte[] a1, byte[] a2)
  {
    if ((a1 == null && a2 != null) || (a1 != null && a2 == null)) {
      throw new IllegalArgumentException("arrays not is equal!");
    }
    if (a1 == a2) {
      return;
    }
    if (a1.length != a2.length) {
      throw new IllegalArgumentException("arrays not is equal!");
    }
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] != a2[i]) {
        throw new IllegalArgumentException("arrays not is equal!");
      }
    }
  }
}
