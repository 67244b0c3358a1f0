/*
 * Stand-in for the KNX service's utilities (the maker's com.zalnoren.mbs.services.knx): the bit
 * test of a data point value, as 008's DPObject does it.
 */
package com.zalnoren.mbs.services.knx;

import com.zennotec.cp.sys.dpe.DPObject;

public class KnxUtil {

  public static boolean isBitSet(int value, int bit) {
    return DPObject.isBitSet(value, bit);
  }
}
