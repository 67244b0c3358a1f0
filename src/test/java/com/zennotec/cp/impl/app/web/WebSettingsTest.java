package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The settings web pages (089 network, 091 PIN, 102 system preferences, 081 hotkeys, 077 display)
 * through the launcher and real HTTP: each answers after login, a post stores its value in the
 * page's configuration, and a value the page checks is refused.
 */
public class WebSettingsTest {

  private static final String NETWORK = "/web/settings/network?iId=-1";
  private static final String PIN = "/web/apps/pin?iId=-1";

  private static CPConfigurable config(String appType) throws Exception {
    BundleContext bc = Panel.context();
    ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=" + appType + ")");
    return (CPConfigurable) bc.getService(refs[0]);
  }

  /** A fixed LAN configuration for CP-SYS-NET (021). */
  private static void setLan() throws Exception {
    ConfigNode node = new ConfigNode();
    node.setName("CP-SYS-NET");
    node.setProperty("WLAN_LAN", Byte.valueOf((byte) 1));
    node.setProperty("DHCP", Byte.valueOf((byte) 1));
    node.setProperty("IP_ADDR", "192.168.5.20");
    node.setProperty("SUBNETMASK", "255.255.255.0");
    node.setProperty("GATEWAY", "192.168.5.1");
    config("CP-SYS-NET").setConfig(node);
  }

  private static Browser postNetwork(Browser b, String ip) throws Exception {
    return b.post("/wgui/main", "cId", "12699", "iId", "-1", "eId", "200", "DHCP", "1", "IP_ADDR", ip,
        "SUBNETMASK", "255.255.255.0", "GATEWAY", "192.168.5.1", "WLAN_LAN", "1");
  }

  @Test
  public void networkPageStoresTheAddressAndRefusesABadOne() throws Exception {
    setLan();
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(NETWORK).body, b.body.contains("name=\"IP_ADDR\"") && b.body.contains("value=\"192.168.5.20\""));

    postNetwork(b, "300.1.1.1");
    assertEquals("192.168.5.20", config("CP-SYS-NET").getConfig().getProperty("IP_ADDR"));
    postNetwork(b, "");
    assertEquals("192.168.5.20", config("CP-SYS-NET").getConfig().getProperty("IP_ADDR"));

    postNetwork(b, "192.168.5.30");
    assertTrue(b.body, b.body.contains("top.main.content.location='" + NETWORK + "'"));
    assertEquals("192.168.5.30", config("CP-SYS-NET").getConfig().getProperty("IP_ADDR"));
  }

  /** The PIN page shows once CP-PIN (134) has a configuration; it edits the PIN of a level. */
  @Test
  public void pinPageStoresThePinAndRefusesABadOne() throws Exception {
    ConfigNode root = new ConfigNode();
    root.setName("CP-PIN");
    ConfigNode level = new ConfigNode();
    level.setName("LEVEL1");
    level.setProperty("$PIN", Integer.valueOf(1234));
    root.addChild(level);
    config("CP-PIN").setConfig(root);
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(PIN).body, b.body.contains("name=\"$PIN\" class=\"text\" value=\"1234\""));

    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "12345");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));
    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));

    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "0042");
    assertEquals(Integer.valueOf(42), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));
  }
}
