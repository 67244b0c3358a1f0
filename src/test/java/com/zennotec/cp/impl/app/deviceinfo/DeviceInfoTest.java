/*
 * Tests the device-info application as the running launcher provides it. The first test gives two
 * hotkeys names, asks the shell for the CP-DEVICE-INFO screen, and polls its component tree. It
 * waits until the label texts contain an IPv4 address together with that interface's MAC, and the
 * button texts contain both hotkey names. The second test points the application at its own
 * network-state file and checks the WLAN quality reported for three file contents. Both tests undo
 * their changes in finally blocks.
 */
package com.zennotec.cp.impl.app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.deviceinfo.DeviceInfo;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * Device info (033 service, 113 Qt screen) as the launcher starts it.
 */
public class DeviceInfoTest {

  /** The texts of the labels and buttons below the component. */
  static void texts(KComponent c, List<String> labels, List<String> buttons) {
    // Depth-first walk: a component's own text is collected before its children's, so the lists
    // keep tree order. Components that are neither labels nor buttons add nothing but are still
    // descended into.
    if (c instanceof KLabel) {
      labels.add(((KLabel) c).getText());
    } else if (c instanceof KPushButton) {
      buttons.add(((KPushButton) c).getText());
    }
    for (Object child : c.getChildren()) {
      texts((KComponent) child, labels, buttons);
    }
  }

  /** Whether the texts name an IPv4 address of this machine's network and its interface's MAC. */
  static boolean namesAnAddressOfThisMachine(String texts) throws Exception {
    for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      // Null for interfaces without a hardware address; the loop below then runs zero times and
      // hex stays empty.
      byte[] mac = nic.getHardwareAddress();
      StringBuilder hex = new StringBuilder();
      for (int i = 0; mac != null && i < mac.length; i++) {
        // Builds lower-case two-digit hex joined by colons; %02x prints a negative byte as its
        // unsigned value, so bytes 0x1A, 0xF0 give "1a:f0".
        hex.append(i > 0 ? ":" : "").append(String.format("%02x", mac[i]));
      }
      for (InetAddress ip : Collections.list(nic.getInetAddresses())) {
        // The address and the MAC of that same interface must both occur, so an address from one
        // interface and a MAC from another do not match.
        if (ip instanceof Inet4Address && texts.contains(ip.getHostAddress()) && texts.contains(hex)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void showsThePanelsAddressesAndTheHotkeyNames() throws Exception {
    ShellGUITest.shell();
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SYS-HKEY)");
    CPConfigurable hkeys = (CPConfigurable) Panel.context().getService(refs[0]);
    ConfigNode root = node("CP-SYS-HKEY", "$NUM_HKEYS", Byte.valueOf((byte) 4));
    root.addChild(node("KEY1", "NAME", "Lights"));
    root.addChild(node("KEY2", "NAME", "Blinds"));
    hkeys.setConfig(root);

    KShell shell = Panel.service(KShell.class);
    try {
      final List<String> labels = new ArrayList<String>();
      final List<String> buttons = new ArrayList<String>();
      boolean shown = Gui.waitFor(() -> {
        ApplicationGUI active = shell.getActiveApplicationGUI();
        // Cleared on every poll, so the lists hold only the texts of the latest attempt, which the
        // failure message then shows.
        labels.clear();
        buttons.clear();
        if (active == null || !"CP-DEVICE-INFO".equals(active.getType())) {
          // the shell drops a request while it is switching
          shell.showApplicationGUI("CP-DEVICE-INFO", -1);
          return false;
        }
        texts(active.getUI(), labels, buttons);
        String all = labels.toString();
        // True only when the joined label texts name this machine's address and also contain the
        // fixed "1.1.255" text.
        return namesAnAddressOfThisMachine(all) && all.contains("1.1.255");
      });
      assertTrue("the device info screen shows the addresses: " + labels, shown);
      assertTrue("the hotkey row: " + buttons, buttons.contains("Lights") && buttons.contains("Blinds"));
    } finally {
      // Runs even when waiting or an assertion fails, handing the hotkey service null in place of
      // the two-key tree set above.
      hkeys.setConfig(null);
    }
  }

  @Test
  public void wlanQualityIsScaledToFiveSteps() throws Exception {
    Panel.context();
    // the network state of a WLAN, read from a file of its own (the firmware's script writes this machine's)
    File netinfo = new File(Launcher.getRunDir(), "tmp/netinfo.wlan");
    netinfo.getParentFile().mkdirs();
    // an always present application: the application manager creates it at the start
    DeviceInfo info = (DeviceInfo) Panel.service(ApplicationManager.class).getApplication("CP-DEVICE-INFO", -1);
    // Set after the application is fetched and before the first read, and cleared in finally so
    // later reads are not pointed at this file.
    System.setProperty("bje.cp.netinfo", netinfo.getPath());
    try {
      // Each assertion rewrites the file just before asking, so each result must reflect the
      // content just written. 35 of 70, half the range, must give step 3; a bare 49 gives step 4;
      // an unparsable denominator gives no entry at all.
      Files.write(netinfo.toPath(), "WLAN_Q=35/70\n".getBytes());
      assertEquals(Integer.valueOf(3), info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
      Files.write(netinfo.toPath(), "WLAN_Q=49\n".getBytes());
      assertEquals(Integer.valueOf(4), info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
      Files.write(netinfo.toPath(), "WLAN_Q=35/0x\n".getBytes());
      assertNull(info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
    } finally {
      System.clearProperty("bje.cp.netinfo");
      netinfo.delete();
    }
  }
}
