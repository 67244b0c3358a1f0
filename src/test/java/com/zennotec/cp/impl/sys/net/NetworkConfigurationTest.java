/*
 * Checks the panel's network configuration service and WLAN scanner against files in the run
 * folder. setUp makes sure etc/sysconfig/network exists and looks up the CP-SYS-NET
 * CPConfigurable. Each configuration test hands that service a node built by lan(), then reads the
 * written file back as Properties through written(). The scan test instead points the scan command
 * property at a prepared text file and checks what the WLANScanner parses from it.
 */
package com.zennotec.cp.impl.sys.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.net.WLAN;
import com.zennotec.cp.sys.net.WLANScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The network configuration (CPConfigurable of type CP-SYS-NET) writes the panel's network file,
 * etc/sysconfig/network in the run folder; the WLAN scanner reads the networks that the scan command
 * (bje.cp.wlanscan) lists.
 */
public class NetworkConfigurationTest {

  private File netFile;
  private CPConfigurable net;

  @Before
  public void setUp() throws Exception {
    BundleContext bc = Panel.context();
    netFile = new File(Launcher.getRunDir(), "etc/sysconfig/network");
    // The parent folders and an empty file are created so the configuration writes into an
    // existing file and written() can always open it.
    netFile.getParentFile().mkdirs();
    netFile.createNewFile();
    // getServiceReferences returns null when no service has appType CP-SYS-NET, so the lookup
    // below then fails with a NullPointerException.
    ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SYS-NET)");
    net = (CPConfigurable) bc.getService(refs[0]);
  }

  /**
   * Both configuration tests use this node and vary only address, mask and gateway; with WLAN_LAN
   * 2 and DHCP 1 they expect LAN_START 1, WLAN_START 0 and LAN_DHCP 0 in the file.
   */
  private ConfigNode lan(String ip, String mask, String gateway) {
    ConfigNode node = new ConfigNode();
    node.setName("CP-SYS-NET");
    node.setProperty("WLAN_LAN", Byte.valueOf((byte) 2));
    node.setProperty("DHCP", Byte.valueOf((byte) 1));
    node.setProperty("IP_ADDR", ip);
    node.setProperty("SUBNETMASK", mask);
    node.setProperty("GATEWAY", gateway);
    node.setProperty("PRIM_DNS", "192.168.5.2");
    node.setProperty("SEC_DNS", "192.168.5.3");
    return node;
  }

  private Properties written() throws Exception {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(netFile)) {
      p.load(in);
    }
    return p;
  }

  @Test
  public void staticLanConfigurationIsWrittenAndReadBack() throws Exception {
    net.setConfig(lan("192.168.5.20", "255.255.255.0", "192.168.5.1"));

    Properties p = written();
    assertEquals("1", p.getProperty("LAN_START"));
    assertEquals("0", p.getProperty("WLAN_START"));
    assertEquals("0", p.getProperty("LAN_DHCP"));
    assertEquals("192.168.5.20", p.getProperty("LAN_IP"));
    assertEquals("255.255.255.0", p.getProperty("LAN_NETMASK"));
    assertEquals("192.168.5.1", p.getProperty("LAN_GW"));
    // The two DNS servers end up in one quoted, space-separated value.
    assertEquals("\"192.168.5.2 192.168.5.3\"", p.getProperty("DNS"));

    assertEquals("192.168.5.20", net.getConfig().getProperty("IP_ADDR"));
  }

  @Test
  public void gatewayOutsideTheSubnetFallsBackToTheDefaultAddress() throws Exception {
    net.setConfig(lan("192.168.5.20", "255.255.255.0", "10.1.1.1"));

    Properties p = written();
    assertEquals("10.0.0.1", p.getProperty("LAN_IP"));
    assertEquals("255.255.0.0", p.getProperty("LAN_NETMASK"));
    assertNull(p.getProperty("LAN_GW"));
  }

  @Test
  public void networkOnAnUpperFiveGigahertzChannelIsScanned() throws Exception {
    File scan = new File(Launcher.getRunDir(), "tmp/wlanscan.txt");
    scan.getParentFile().mkdirs();
    Files.write(scan.toPath(), ("wlan0     Scan completed :\n"
        + "          Cell 01 - Address: 00:11:22:33:44:66\n"
        + "                    Channel:149\n"
        + "                    Encryption key:on\n"
        + "                    ESSID:\"home5g\"\n"
        + "                    Mode:Master\n"
        + "                    IE: IEEE 802.11i/WPA2 Version 1\n"
        + "                        Pairwise Ciphers (1) : CCMP\n").getBytes());
    // The scanner runs the command named in this property, so cat replays the prepared output;
    // clearing it in finally keeps the property out of later tests.
    System.setProperty("bje.cp.wlanscan", "cat " + scan);
    try {
      WLAN[] wlans = Panel.service(WLANScanner.class).scan();
      assertEquals(1, wlans.length);
      assertEquals("home5g", wlans[0].getSSID());
      // Channel 149 lies in the upper 5 GHz band, above the 2.4 GHz channel numbers.
      assertEquals(149, wlans[0].getChannel());
    } finally {
      System.clearProperty("bje.cp.wlanscan");
    }
  }
}
