package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import test.bje.cp.tool.ConfigToolTest;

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
    // Called only for its effect before the lookup; the returned context is not used.
    Panel.context();
    return WebAppActivator.getCPConfigurable(appType, -1);
  }

  /** Each test logs in with the default portal user and password (admin, admin). */
  @Before
  public void defaultPortalConfig() throws Exception {
    // A null configuration brings back the defaults, among them the admin/admin login.
    config("CP-WEBPORTAL").setConfig(null);
  }

  /** A page that waits for its configuration comes when the shell is inited, as after a project update. */
  private static void shellInited() {
    // The cast picks the Event constructor that takes a Dictionary; a bare null would match both
    // it and the Map one.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
  }

  /** A property of the configuration as text, or null. */
  private static String value(String appType, String name) throws Exception {
    ConfigNode root = config(appType).getConfig();
    // A type with no configuration yields null rather than failing.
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
    // The body is the failure message, so a missing field shows the page as it came.
    assertTrue(b.get(NETWORK).body, b.body.contains("name=\"IP_ADDR\"") && b.body.contains("value=\"192.168.5.20\""));

    // An octet of 300 and then an empty address are both refused, so the stored address stays
    // 192.168.5.20.
    postNetwork(b, "300.1.1.1");
    assertEquals("192.168.5.20", config("CP-SYS-NET").getConfig().getProperty("IP_ADDR"));
    postNetwork(b, "");
    assertEquals("192.168.5.20", config("CP-SYS-NET").getConfig().getProperty("IP_ADDR"));

    postNetwork(b, "192.168.5.30");
    // A post the page takes sends the content frame back to the network page.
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

    // A five-digit PIN and then an empty one are refused; LEVEL1 keeps 1234.
    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "12345");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));
    b.post("/wgui/main", "cId", "46099", "iId", "-1", "eId", "200", "LIST", "1", "$PIN", "");
    assertEquals(Integer.valueOf(1234), config("CP-PIN").getConfig().getChild("LEVEL1").getProperty("$PIN"));

    // Leading zeros are dropped: "0042" is stored as the Integer 42.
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
    // Read as text, so the comparisons hold whatever type the volume is stored as.
    String before = value("CP-SYS-PREFS", "DEFAULT_VOL");

    // 150 is out of range, so the volume does not change.
    b.post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DEFAULT_VOL", "150");
    assertEquals(before, value("CP-SYS-PREFS", "DEFAULT_VOL"));

    // Always differs from the current volume, so a stored post is seen to change it.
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

    // 20 is below the [30..100] the page shows in its title, so 80 stays.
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

    // NAME2 has no KEY2 node, so it is dropped and no node is made for it.
    b.post("/wgui/main", "cId", "14499", "iId", "-1", "eId", "200", "NAME1", "Door", "NAME2", "Garage");
    ConfigNode config = config("CP-SYS-HKEY").getConfig();
    assertEquals("Door", config.getChild("KEY1").getProperty("NAME"));
    assertNull(config.getChild("KEY2"));
  }

  /** The panel's clock as the firmware's date program (its stand-in) recorded the settings: one a line. */
  public static List<String> clock() throws Exception {
    File rtc = new File(Launcher.getRunDir(), "dev/rtc");
    // No file yet means the clock was never set: an empty list.
    return rtc.exists() ? Files.readAllLines(rtc.toPath()) : new ArrayList<String>();
  }

  /** The date program's argument for a time of the panel's zone: CCYYMMDDhhmm.ss in UTC, the seconds unpadded. */
  public static String dateArgument(Calendar time) {
    // Example: a Calendar at 10:15:07 in a zone one hour ahead of UTC gives "202612240915.7".
    SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm");
    utc.setTimeZone(TimeZone.getTimeZone("GMT"));
    return utc.format(time.getTime()) + "." + time.get(Calendar.SECOND);
  }

  /** The panel sets no clock within five minutes of midnight. */
  public static void awayFromMidnight() {
    Calendar now = Calendar.getInstance();
    // Minute of the day, 0 to 1439; the test runs only from 00:06 to 23:53.
    int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    Assume.assumeTrue(minute > 5 && minute < 23 * 60 + 54);
  }

  /** Date and time go to the firmware's date program once and on the bus (SEND_TIME 2); none is kept for the next start. */
  @Test
  public void sysprefsPageSetsTheClockOnceAndRefusesAWrongDate() throws Exception {
    awayFromMidnight();
    // 7/0/1 carries the time (10.001) and 7/0/2 the date (11.001), three bytes each.
    Panel.command("bje update CP-EIB -1 -f " + ConfigToolTest.file("time-eib.xml", "<config name='CP-EIB'>"
        + "<config name='7/0/1'><property key='$TYPE' value='BYTE3' type='string'/><property key='$FUNCTION' value='10.001' type='string'/><property key='$NAME' value='Panel time' type='string'/></config>"
        + "<config name='7/0/2'><property key='$TYPE' value='BYTE3' type='string'/><property key='$FUNCTION' value='11.001' type='string'/><property key='$NAME' value='Panel date' type='string'/></config></config>"));
    // DP17 is bound to the date address 7/0/2 and DP18 to the time address 7/0/1.
    Panel.command("bje update CP-SYS-PREFS -1 -f " + ConfigToolTest.file("time-prefs.xml", "<config name='CP-SYS-PREFS'>"
        + "<property key='TIMEZONE' value='Europe/Berlin' type='string'/><property key='USER_LANGUAGE' value='en' type='string'/>"
        + "<property key='SEND_TIME' value='2' type='byte'/><property key='SOURCE_SYNC_TIME' value='1' type='byte'/>"
        + "<property key='$DP17_DATATYPE' value='15' type='byte'/><property key='$DP18_DATATYPE' value='14' type='byte'/><config name='DATA_POINTS'>"
        + "<config name='DP17'><property key='$ADDR0' value='knx://7/0/2' type='string'/></config>"
        + "<config name='DP18'><property key='$ADDR0' value='knx://7/0/1' type='string'/></config></config></config>"));
    // Watching 7/0/1 makes its history count events; the finally block stops it on every path.
    Panel.command("bje ga 7/0/1 -watch");
    try {
      Browser b = new Browser().login("admin", "admin");
      for (int i = 0; i < 50 && !b.get(SYSPREFS).body.contains("name=\"DATE_VALUE\""); i++) {
        Thread.sleep(100);
      }
      int before = clock().size();
      // DATE_VALUE is day-month-year, so "24-12-26" is 24 December 2026, as set below.
      b.post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DATE_VALUE", "24-12-26", "TIME_VALUE", "10:15:00");
      Calendar set = Calendar.getInstance();
      set.set(2026, Calendar.DECEMBER, 24, 10, 15, 0);
      // Exactly one new line, and it is this time in UTC.
      assertEquals(Collections.singletonList(dateArgument(set)), clock().subList(before, clock().size()));
      // the time goes on the bus (SEND_TIME 2 also sends it each minute, which may fall in here)
      String history = "";
      // Polled up to about 5 s until the history counts at least one event.
      for (int i = 0; i < 50 && !history.matches("(?s).*total events: [1-9].*"); i++) {
        Thread.sleep(100);
        history = Panel.command("bje ga 7/0/1 -history");
      }
      assertTrue(history, history.matches("(?s).*total events: [1-9].*"));

      // Day 32 of month 13 is refused, and the clock gets no further line.
      b.post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DATE_VALUE", "32-13-26");
      assertEquals(before + 1, clock().size());
      String stored = Panel.command("bje load CP-SYS-PREFS -1");
      // The date and time set are never kept in the stored configuration.
      assertFalse(stored, stored.contains("DATE_VALUE") || stored.contains("TIME_VALUE"));
    } finally {
      Panel.command("bje ga 7/0/1 -nowatch");
    }
  }

  /** An SNTP server on UDP port 123 of the loopback address, its clock ahead by the seconds (null: it never answers). */
  private static DatagramSocket timeServer(String address, Long ahead, AtomicInteger asked) throws Exception {
    // Each server binds its own loopback address, so both can use port 123.
    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 123));
    Thread server = new Thread(() -> {
      try {
        // Runs until the socket is closed: receive() then throws, ending the thread.
        while (true) {
          // 48 bytes is the size of an SNTP packet without extensions.
          DatagramPacket request = new DatagramPacket(new byte[48], 48);
          socket.receive(request);
          // Counted before answering, so requests to the silent server are seen too.
          asked.incrementAndGet();
          if (ahead != null) {
            long ms = System.currentTimeMillis() + ahead * 1000;
            // NTP counts from 1900, 2208988800 s before 1970. Past 2036 the int goes negative, yet
            // putInt writes the same 32 unsigned bits.
            int seconds = (int) (ms / 1000 + 2208988800L);
            // Milliseconds become a 32-bit binary fraction: 500 ms gives 2^31, which the int keeps
            // as bits.
            int fraction = (int) ((ms % 1000 << 32) / 1000);
            // Byte 0 0x24 is leap indicator 0, version 4, mode 4 (server); byte 1 is stratum 2.
            // Offsets 32 and 40 are the receive and transmit stamps.
            ByteBuffer answer = ByteBuffer.allocate(48).put(0, (byte) 0x24).put(1, (byte) 2)
                .putInt(32, seconds).putInt(36, fraction).putInt(40, seconds).putInt(44, fraction);
            socket.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
          }
        }
      } catch (IOException closed) {
      }
    });
    // A daemon thread, so a server left running does not keep the JVM alive.
    server.setDaemon(true);
    server.start();
    return socket;
  }

  /** The system preferences' time servers, asked every second: one that doesn't answer changes nothing, one two hours ahead sets the clock. */
  @Test
  public void aTimeServerTwoHoursAheadSetsTheClockAndOneThatDoesNotAnswerNothing() throws Exception {
    awayFromMidnight();
    AtomicInteger asked = new AtomicInteger();
    DatagramSocket silent = timeServer("127.0.39.1", null, asked);
    DatagramSocket ahead = timeServer("127.0.39.2", 7200L, new AtomicInteger());
    try {
      // Both servers are checked directly before the preferences point at them.
      assertTrue(Panel.command("bje ntp 127.0.39.1").contains("Could not retrieve time."));
      assertTrue(Panel.command("bje ntp 127.0.39.2").contains("Date from server"));
      int before = clock().size();
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS NTPSERVER_URL1 127.0.39.1");
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS NTPSERVER_URL2 127.0.39.1");
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS NTPSERVER_SYNC_INTVL -1 -type int");
      // Only requests made after time sync is switched on below are counted.
      asked.set(0);
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS SOURCE_SYNC_TIME 3 -type byte");
      // both servers asked once, then the first again: a whole check is done
      for (int i = 0; i < 100 && asked.get() < 3; i++) {
        Thread.sleep(100);
      }
      assertTrue(asked.get() >= 3);
      // The silent server set no clock.
      assertEquals(before, clock().size());

      // The first server now answers two hours ahead.
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS NTPSERVER_URL1 127.0.39.2");
      for (int i = 0; i < 100 && clock().size() == before; i++) {
        Thread.sleep(100);
      }
      // The single "s" reads the unpadded seconds dateArgument() writes.
      SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm.s");
      utc.setTimeZone(TimeZone.getTimeZone("GMT"));
      long set = utc.parse(clock().get(before)).getTime();
      // The clock set is within one minute of two hours (7200000 ms) ahead.
      assertTrue(clock().get(before), Math.abs(set - System.currentTimeMillis() - 7200000) < 60000);
    } finally {
      // Restores these values for the tests that follow, even when the test fails.
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS SOURCE_SYNC_TIME 1 -type byte");
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS NTPSERVER_SYNC_INTVL 1440 -type int");
      silent.close();
      ahead.close();
      // a check under way may still set the clock: the next test starts once it has settled
      for (int i = 0, size = -1; i < 10 && size != clock().size(); i++) {
        size = clock().size();
        Thread.sleep(3000);
      }
    }
  }
}
