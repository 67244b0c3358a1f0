package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The settings web pages (089 network, 091 PIN, 102 system preferences, 081 hotkeys, 077 display)
 * through the launcher and real HTTP: each answers after login, a post stores its value in the
 * page's configuration, and a value the page checks is refused.
 */
public class WebSettingsTest {

  private static final String NETWORK = "/web/settings/network?iId=-1";
  private static final String PIN = "/web/apps/pin?iId=-1";
  private static final String SYSPREFS = "/web/settings/sysprefs?iId=-1";
  private static final String HOTKEY = "/web/settings/hotkey?iId=-1";
  private static final String DISPLAY = "/web/settings/display?iId=-1";

  /** The configuration of the type, found as the pages find it (application manager, then services). */
  private static CPConfigurable config(String appType) throws Exception {
    Panel.context();
    return WebAppActivator.getCPConfigurable(appType, -1);
  }

  /** Each test logs in with the default portal user and password (admin, admin). */
  @Before
  public void defaultPortalConfig() throws Exception {
    config("CP-WEBPORTAL").setConfig(null);
  }

  /** A page that waits for its configuration comes when the shell is inited, as after a project update. */
  private static void shellInited() {
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
  }

  /** A property of the configuration as text, or null. */
  private static String value(String appType, String name) throws Exception {
    ConfigNode root = config(appType).getConfig();
    Object value = root == null ? null : root.getProperty(name);
    return value == null ? null : value.toString();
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
    shellInited();
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(PIN).body, b.body.contains("name=\"$PIN\" class=\"text\" value=\"1234\""));

    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "12345");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));
    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));

    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "0042");
    assertEquals(Integer.valueOf(42), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));
  }

  // The next three pages need the configurations of 056 (CP-SYS-PREFS), 064 (CP-DSPL) and the
  // hotkey names (CP-SYS-HKEY), which the program registers.

  @Test
  public void sysprefsPageStoresTheVolumeAndRefusesOneOutOfRange() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // the page comes with the application, which the application manager creates
    for (int i = 0; i < 50 && !b.get(SYSPREFS).body.contains("name=\"DEFAULT_VOL\""); i++) {
      Thread.sleep(100);
    }
    assertTrue(b.body, b.body.contains("name=\"DEFAULT_VOL\""));
    String before = value("CP-SYS-PREFS", "DEFAULT_VOL");

    b.post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DEFAULT_VOL", "150");
    assertEquals(before, value("CP-SYS-PREFS", "DEFAULT_VOL"));

    String volume = "40".equals(before) ? "41" : "40";
    b.post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DEFAULT_VOL", volume);
    assertEquals(volume, value("CP-SYS-PREFS", "DEFAULT_VOL"));
  }

  @Test
  public void displayPageStoresTheBrightnessForTheBacklightAndRefusesOneOutOfRange() throws Exception {
    ConfigNode root = new ConfigNode();
    root.setName("CP-DSPL");
    root.setProperty("DISPLAY_BRIGHTNESS", Byte.valueOf((byte) 80));
    config("CP-DSPL").setConfig(root);
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(DISPLAY).body, b.body.contains("name=\"DISPLAY_BRIGHTNESS\" class=\"text\" title=\"[30..100]\" value=\"80\""));

    b.post("/wgui/main", "cId", "59099", "iId", "-1", "eId", "200", "DISPLAY_BRIGHTNESS", "20");
    assertEquals("80", value("CP-DSPL", "DISPLAY_BRIGHTNESS"));

    b.post("/wgui/main", "cId", "59099", "iId", "-1", "eId", "200", "DISPLAY_BRIGHTNESS", "60");
    assertEquals("60", value("CP-DSPL", "DISPLAY_BRIGHTNESS"));
    // the Atmel handler keeps the backlight's level, 60 % of 255, in its brightness store file
    File store = new File(System.getProperty("bje.cp.amtel.brightness.store.file"));
    assertEquals("153", new String(Files.readAllBytes(store.toPath())));
  }

  /** The hotkey page shows once CP-SYS-HKEY has a configuration; a key without its node is not named. */
  @Test
  public void hotkeyPageStoresAKeyNameButNotOfAMissingKey() throws Exception {
    ConfigNode root = new ConfigNode();
    root.setName("CP-SYS-HKEY");
    ConfigNode key = new ConfigNode();
    key.setName("KEY1");
    key.setProperty("NAME", "Light");
    root.addChild(key);
    config("CP-SYS-HKEY").setConfig(root);
    shellInited();
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(HOTKEY).body, b.body.contains("name=\"NAME1\" class=\"text\" value=\"Light\""));

    b.post("/wgui/main", "cId", "14499", "iId", "-1", "eId", "200", "NAME1", "Door", "NAME2", "Garage");
    ConfigNode config = config("CP-SYS-HKEY").getConfig();
    assertEquals("Door", config.getChild("KEY1").getProperty("NAME"));
    assertNull(config.getChild("KEY2"));
  }
}
