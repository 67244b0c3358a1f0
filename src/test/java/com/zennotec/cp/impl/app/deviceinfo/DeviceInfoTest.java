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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * Device info (033 service, 113 Qt screen) as the launcher starts it.
 */
public class DeviceInfoTest {

  /** The texts of the labels and buttons below the component. */
  static void texts(KComponent c, List<String> labels, List<String> buttons) {
    if (c instanceof KLabel) {
      labels.add(((KLabel) c).getText());
    } else if (c instanceof KPushButton) {
      buttons.add(((KPushButton) c).getText());
    }
    for (Object child : c.getChildren()) {
      texts((KComponent) child, labels, buttons);
    }
  }

  @Test
  public void showsThePanelsAddressesAndTheHotkeyNames() throws Exception {
    ShellGUITest.shell();
    // the network state the firmware reads
    File netinfo = new File(Launcher.getRunDir(), "tmp/netinfo");
    netinfo.getParentFile().mkdirs();
    Files.write(netinfo.toPath(), "IP=192.0.2.7\nMAC=00:11:22:33:44:55\n".getBytes());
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
        labels.clear();
        buttons.clear();
        if (active == null || !"CP-DEVICE-INFO".equals(active.getType())) {
          // the shell drops a request while it is switching
          shell.showApplicationGUI("CP-DEVICE-INFO", -1);
          return false;
        }
        texts(active.getUI(), labels, buttons);
        String all = labels.toString();
        return all.contains("192.0.2.7") && all.contains("00:11:22:33:44:55") && all.contains("1.1.255");
      });
      assertTrue("the device info screen shows the addresses: " + labels, shown);
      assertTrue("the hotkey row: " + buttons, buttons.contains("Lights") && buttons.contains("Blinds"));
    } finally {
      hkeys.setConfig(null);
      netinfo.delete();
    }
  }

  @Test
  public void wlanQualityIsScaledToFiveSteps() throws Exception {
    Panel.context();
    File netinfo = new File(Launcher.getRunDir(), "tmp/netinfo");
    netinfo.getParentFile().mkdirs();
    // an always present application: the application manager creates it at the start
    DeviceInfo info = (DeviceInfo) Panel.service(ApplicationManager.class).getApplication("CP-DEVICE-INFO", -1);
    try {
      Files.write(netinfo.toPath(), "WLAN_Q=35/70\n".getBytes());
      assertEquals(Integer.valueOf(3), info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
      Files.write(netinfo.toPath(), "WLAN_Q=49\n".getBytes());
      assertEquals(Integer.valueOf(4), info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
      Files.write(netinfo.toPath(), "WLAN_Q=35/0x\n".getBytes());
      assertNull(info.getSystemInfo().get(DeviceInfo.WLAN_QUALITY));
    } finally {
      netinfo.delete();
    }
  }
}
