/*
 * Tests parsing and validation of Netmask and IPAddress. Accepted cases are a contiguous mask, an
 * address and gateway in one subnet, and the expected string and bit-string forms. Rejected cases
 * are another subnet, a broadcast address, a gapped mask, an octet above 255, and an address with
 * only three parts.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The checks of the network settings: address and netmask in dot-decimal notation.
 */
public class NetmaskTest {

  @Test
  public void addressesInOneSubnetAreAccepted() throws Exception {
    Netmask mask = new Netmask("255.255.255.0");
    mask.validate();
    mask.validate(new IPAddress("192.168.1.10"), new IPAddress("192.168.1.1"));
    assertEquals("192.168.1.10", new IPAddress("192.168.1.10").toString());
    // Each octet is written as eight binary digits, with the octets separated by dots.
    assertEquals("11111111.11111111.11111111.00000000", mask.toBitString());
  }

  @Test(expected = Exception.class)
  public void addressesInOtherSubnetsAreRejected() throws Exception {
    // The gateway differs from the address in the third octet, which the mask covers.
    new Netmask("255.255.255.0").validate(new IPAddress("192.168.1.10"), new IPAddress("192.168.2.1"));
  }

  @Test(expected = Exception.class)
  public void broadcastAddressIsRejected() throws Exception {
    // 255 sets every host bit under a /24 mask, which makes it the broadcast address.
    new IPAddress("192.168.1.255").matchesNetmask(new Netmask("255.255.255.0"));
  }

  @Test(expected = Exception.class)
  public void gappedNetmaskIsRejected() throws Exception {
    // The set bits are not contiguous: 11111111.00000000.11111111.00000000.
    new Netmask("255.0.255.0").validate();
  }

  @Test(expected = Exception.class)
  public void numberAbove255IsRejected() throws Exception {
    new IPAddress("192.168.1.256");
  }

  @Test(expected = Exception.class)
  public void shorthandIsRejected() throws Exception {
    new IPAddress("192.168.10");
  }
}
