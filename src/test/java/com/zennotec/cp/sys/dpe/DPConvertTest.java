/*
 * Tests DPConvert's conversion of a data point value into bus bytes and back. The conversion is
 * chosen by the data type stored for data point 1 in a ConfigNode. Each round-trip test builds
 * that node with types(), fills a preallocated byte array with convertToBytes, and reads a value
 * back with convertFromBytes. The last two tests check that a missing type or too few bus bytes
 * raise IllegalArgumentException.
 */
package com.zennotec.cp.sys.dpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.Test;

/**
 * Conversion between data point values and bus bytes, by the data point's configured type.
 */
public class DPConvertTest {

  /**
   * Builds a node that holds only the data type, under the "$DP1_" key for data point 1, which is
   * the number every test passes first; without this property the conversion is rejected, as
   * missingDataTypeIsRejected shows.
   */
  private static ConfigNode types(byte dataType) {
    ConfigNode conf = new ConfigNode();
    conf.setName("CP-TEST");
    conf.setProperty("$DP1_DATATYPE", Byte.valueOf(dataType));
    return conf;
  }

  @Test
  public void percentMapsOntoTheFullByte() {
    ConfigNode conf = types(DPConvert.UNSIGNED_1B);
    byte[] raw = new byte[1];
    // 100 percent written into one byte gives 255, and reading 128 gives 50: 128 × 100 / 255 is
    // about 50.2, and the assertion expects exactly 50.
    DPConvert.convertToBytes(1, conf, "UINT8", raw, Long.valueOf(100));
    assertArrayEquals(new byte[] {(byte) 255}, raw);
    assertEquals(Long.valueOf(50), DPConvert.convertFromBytes(1, conf, "UINT8", new byte[] {(byte) 128}));
  }

  @Test
  public void bitTypesComeFromTheBusType() {
    byte[] raw = new byte[1];
    // For a one-bit type the bus type passed is DPConvert.UINT1; TRUE is written as the byte 1,
    // and the byte 0 reads back as FALSE.
    DPConvert.convertToBytes(1, types(DPConvert.BIT1), DPConvert.UINT1, raw, Boolean.TRUE);
    assertArrayEquals(new byte[] {1}, raw);
    assertEquals(Boolean.FALSE, DPConvert.convertFromBytes(1, types(DPConvert.BIT1), DPConvert.UINT1, new byte[] {0}));
  }

  @Test
  public void twoByteFloatKeepsTheValue() {
    ConfigNode conf = types(DPConvert.FLOAT_2B);
    // With one decimal place, 21.5 must survive the trip through the two bytes unchanged.
    conf.setProperty("$DP1_DEC_PLACES", Byte.valueOf((byte) 1));
    byte[] raw = new byte[2];
    DPConvert.convertToBytes(1, conf, "UINT16", raw, Double.valueOf(21.5));
    assertEquals(Double.valueOf(21.5), DPConvert.convertFromBytes(1, conf, "UINT16", raw));
  }

  @Test
  public void twoByteFloatJustBelowMinus2048HundredthsKeepsTheValue() {
    ConfigNode conf = types(DPConvert.FLOAT_2B);
    conf.setProperty("$DP1_DEC_PLACES", Byte.valueOf((byte) 2));
    byte[] raw = new byte[2];
    // With two decimal places, -20.487 is -2048.7 hundredths, just below -2048; the value read
    // back must lie within 0.001 of -20.48.
    DPConvert.convertToBytes(1, conf, "UINT16", raw, Double.valueOf(-20.487));
    assertEquals(-20.48, ((Number) DPConvert.convertFromBytes(1, conf, "UINT16", raw)).doubleValue(), 0.001);
  }

  @Test
  public void textTakesFourteenBytes() {
    byte[] raw = new byte[14];
    // The text type uses the bus type MAXDATA and a 14-byte buffer; "Hello" is shorter than the
    // buffer and must read back without trailing content.
    DPConvert.convertToBytes(1, types(DPConvert.TEXT_14B), DPConvert.MAXDATA, raw, "Hello");
    assertEquals("Hello", DPConvert.convertFromBytes(1, types(DPConvert.TEXT_14B), DPConvert.MAXDATA, raw));
  }

  @Test(expected = IllegalArgumentException.class)
  public void missingDataTypeIsRejected() {
    ConfigNode conf = new ConfigNode();
    conf.setName("CP-TEST");
    DPConvert.convertFromBytes(1, conf, "UINT8", new byte[] {1});
  }

  @Test(expected = IllegalArgumentException.class)
  public void shortBusDataIsRejected() {
    // A two-byte type given a single bus byte.
    DPConvert.convertFromBytes(1, types(DPConvert.UNSIGNED_2B), "UINT16", new byte[] {1});
  }
}
