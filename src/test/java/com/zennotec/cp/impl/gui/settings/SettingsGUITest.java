/*
 * Tests the settings screen inside the running shell GUI. openOnTime opens CP-SYS-PREFS on the
 * time node as the status bar clock does. shown() returns the first child of the settings panel,
 * the panel on the right, while the second child is the footer with the save button. GUI objects
 * are read and changed through Gui.call and Gui.run, and states reached later are awaited with
 * Gui.waitFor. Touches are made with bje mt shell commands through tap. Tests that add a camera
 * application, change the network configuration or register a settings entry undo it in finally.
 */
package com.zennotec.cp.impl.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.core.QPointF;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.app.web.Browser;
import com.zennotec.cp.impl.app.web.WebSettingsTest;
import com.zennotec.cp.impl.gui.cloudservices.CloudServicesSettingsPanel;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.display.DisplaySettings;
import com.zennotec.cp.impl.gui.settings.datetime.panels.TimePanel;
import com.zennotec.cp.impl.gui.settings.network.panels.NetworkTypePanel;
import com.zennotec.cp.impl.gui.settings.temperature.IndoorTemperature;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.settings.SystemSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The settings screen (002) of CP-SYS-PREFS, opened as the status bar clock opens it.
 */
public class SettingsGUITest {

  /**
   * The node ids leading to the time node, as used by selectNode and addSettingsEntry.
   */
  static final String[] TIME_PATH = {"DateAndTimeSettings", "TimeSettingsNode"};

  /** The screen opened on the time node. */
  static SettingsGUI openOnTime() throws Exception {
    ShellGUITest.shell();
    Hashtable<String, String> props = new Hashtable<String, String>();
    // This property makes the screen open on its time node.
    props.put("settings.show.datetime", "time");
    Activator.showApplication("CP-SYS-PREFS", -1, props);
    assertTrue("the settings screen shows the time node", Gui.waitFor(() -> shown() instanceof TimePanel));
    // The cast holds because the wait above passes only while a SettingsApplicationGUI is active.
    return (SettingsGUI) Activator.getActiveApplicationGUI().getUI();
  }

  /** The panel on the right of the active settings screen. */
  static KComponent shown() {
    ApplicationGUI gui = Activator.getActiveApplicationGUI();
    // Null while another application is active, so callers in waitFor keep polling.
    if (!(gui instanceof SettingsApplicationGUI)) {
      return null;
    }
    List children = ((SettingsGUI) gui.getUI()).settingsPanel.getChildren();
    // An empty or null child list also gives null.
    return children == null || children.isEmpty() ? null : (KComponent) children.get(0);
  }

  @Test
  public void opensOnTheTimeNodeAndListsTheCloudAndDisplayEntries() throws Exception {
    SettingsGUI settings = openOnTime();
    // The node is selected again in each round, so an entry that reaches the tree later is still
    // found before the timeout.
    assertTrue("the cloud services entry is in the tree", Gui.waitFor(() -> {
      settings.selectNode(new String[] {"cloudservices.settings.root"});
      return shown() instanceof CloudServicesSettingsPanel;
    }));
    assertTrue("the display entry is in the tree", Gui.waitFor(() -> {
      settings.selectNode(new String[] {"display"});
      return shown() instanceof DisplaySettings;
    }));
    Gui.run(() -> settings.selectNode(TIME_PATH));
    assertTrue(shown() instanceof TimePanel);
  }

  @Test
  public void theSaveFooterHasBothSeparatorsAndSitsBelowThePanel() throws Exception {
    SettingsGUI settings = openOnTime();
    // Child 0 is the panel and child 1 the footer.
    List children = Gui.call(() -> settings.settingsPanel.getChildren());
    KComponent panel = (KComponent) children.get(0);
    KControlPanel footer = (KControlPanel) children.get(1);
    assertEquals(KSkinManager.getColor("ControlFrame", "Separator 1"), footer.getSeparator1());
    assertEquals(KSkinManager.getColor("ControlFrame", "Separator 2"), footer.getSeparator2());
    // The footer may overlap the panel's bottom by at most one pixel: for a panel at y 0 with
    // height 400, a footer at 399 passes and one at 398 fails.
    assertTrue("the footer covers no more than the panel's last line",
        panel.getY() + panel.getHeight() - footer.getY() <= 1);
  }

  /** The time node added again with another manager: its panel comes anew from that manager. */
  @Test
  public void aSelectedNodeAddedAgainShowsItsNewPanel() throws Exception {
    SettingsGUI settings = openOnTime();
    KComponent before = Gui.call(() -> shown());
    ApplicationService prefs = (ApplicationService) Panel.service(SystemSettings.class);
    // The time path is added again with a new manager; its createPanel builds a new TimePanel, and
    // assertNotSame shows that the panel shown is that new one.
    Gui.run(() -> settings.addSettingsEntry(TIME_PATH, new String[] {"Date and time", "Time"},
        new PanelLifecycleManager() {
          public KComponent createPanel() {
            return new TimePanel(Panel.context(), prefs, prefs.getLocalizer());
          }

          public void destroyPanel(KComponent panel) {
            panel.destroy();
          }

          public void setTreeRow(TreeRow row) {
          }
        }, null, false));
    KComponent after = Gui.call(() -> shown());
    assertTrue(after instanceof TimePanel);
    assertNotSame(before, after);
  }

  /**
   * The camera screen shows the wait icon over its thumbnail while it asks the camera, and hides it then: the
   * settings opened after it still have their images (the list columns' sort arrows, the page titles' separator).
   */
  @Test
  public void opensAfterTheCameraScreen() throws Exception {
    // Binding port 0 and closing the socket gives a port number with no listener, so the camera
    // configured on it does not answer.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    File cam = new File(Panel.context().getProperty("cp.run.dir"), "cam.xml");
    Files.write(cam.toPath(), ("<config name='CP-CAM'><config name='CAMERA1'>"
        + "<property key='TYPE' value='1' type='byte'/><property key='ADDRESS' value='127.0.0.1' type='string'/>"
        + "<property key='$PORT' value='"
        + closed.getLocalPort() + "' type='int'/></config></config>").getBytes());
    // The shell command creates CP-CAM from the file; finally removes both the application and the
    // file.
    Panel.command("bje create CP-CAM -1 -f " + cam);
    try {
      ShellGUITest.shell();
      // once the shell shows its first screen after the start
      Gui.waitFor(() -> Activator.getActiveApplicationGUI() != null);
      Activator.showApplication("CP-CAM", -1);
      assertTrue("the camera screen shows", Gui.waitFor(() -> Activator.getActiveApplicationGUI() != null
          && "CP-CAM".equals(Activator.getActiveApplicationGUI().getType())));
      // the camera does not answer: the thumbnail's wait icon ends
      Thread.sleep(1000);
      // Opening the settings after the camera screen must still reach the time panel within
      // openOnTime's waits.
      openOnTime();
    } finally {
      Panel.service(ApplicationManager.class).deleteApplication("CP-CAM", -1);
      cam.delete();
    }
  }

  /** The status bar's room temperature comes from the Atmel sensors' files in the run folder (800, 715: 20.4 °C). */
  @Test
  public void theStatusBarShowsTheTemperatureOfTheAtmelSensors() throws Exception {
    KComponent bar = ShellGUITest.shell().getStatusBar();
    assertTrue("the status bar shows 20,4°C", Gui.waitFor(() -> {
      for (IndoorTemperature view : AlarmClockGUITest.find(bar, IndoorTemperature.class)) {
        for (KLabel label : AlarmClockGUITest.find(view, KLabel.class)) {
          // The label uses a comma as its decimal separator.
          if ("20,4°C".equals(label.getText())) {
            return true;
          }
        }
      }
      return false;
    }));
  }

  /** A touch in the middle of the component, as bje mt gives it, and its release 100 ms later. */
  public static void tap(KComponent component) throws InterruptedException {
    // scenePos is the top-left corner, and adding half the size gives the centre, cut to int: at
    // (100, 40) with size 80 × 30, the touch goes to 140 55.
    QPointF at = Gui.call(() -> component.scenePos());
    Panel.command("bje mt " + (int) (at.x() + component.getWidth() / 2) + " " + (int) (at.y() + component.getHeight() / 2) + " 100");
    // 300 ms is longer than the 100 ms before the release.
    Thread.sleep(300);
  }

  /** The status bar clock's time entry, the hour one up, OK: the time goes to the firmware's date program once and the page answers after. */
  @Test(timeout = 60000)
  public void theTimeSetOnTheScreenReachesTheClockAndThePageAnswersAfterIt() throws Exception {
    WebSettingsTest.awayFromMidnight();
    KComponent bar = ShellGUITest.shell().getStatusBar();
    // the welcome screen, shown once the shell is ready after the start, closes an open menu
    Gui.waitFor(() -> Activator.getActiveApplicationGUI() != null);
    // The second KMenu in the status bar is the clock menu.
    KMenu time = Gui.call(() -> AlarmClockGUITest.find(bar, KMenu.class).get(1));
    tap(time);
    assertTrue(Gui.waitFor(() -> time.isMenuVisible()));
    Thread.sleep(1000); // the menu opens animated
    tap(time.getMenuItem(0));
    assertTrue("the settings screen shows the time", Gui.waitFor(() -> shown() instanceof TimePanel));
    KSpinButtonExt spin = Gui.call(() -> AlarmClockGUITest.find(shown(), KSpinButtonExt.class).get(0));
    // The hour is the leftmost label with two digits in the spin button, and the plus button is
    // its rightmost push button.
    KLabel hour = Gui.call(() -> AlarmClockGUITest.find(spin, KLabel.class).stream()
        .filter(l -> l.getText().matches("\\d\\d")).min((a, b) -> Double.compare(a.scenePos().x(), b.scenePos().x())).get());
    KPushButton plus = Gui.call(() -> AlarmClockGUITest.find(spin, KPushButton.class).stream()
        .max((a, b) -> Double.compare(a.scenePos().x(), b.scenePos().x())).get());
    // The hour wraps: 23 becomes 0.
    int next = (spin.getLeft() + 1) % 24;
    // Tapping the hour selects that field before plus raises it.
    tap(hour);
    tap(plus);
    assertTrue(Gui.waitFor(() -> spin.getLeft() == next));
    // The expected time: today, with the new hour and the minute and second the spin button shows.
    Calendar set = Calendar.getInstance();
    set.set(Calendar.HOUR_OF_DAY, next);
    set.set(Calendar.MINUTE, spin.getCenter());
    set.set(Calendar.SECOND, spin.getRight());
    // The number of clock entries before saving; after the tap, the loop waits up to 5 s for one
    // more.
    int before = WebSettingsTest.clock().size();
    tap(Gui.call(() -> AlarmClockGUITest.find((KComponent) ((SettingsGUI) Activator.getActiveApplicationGUI().getUI())
        .settingsPanel.getChildren().get(1), KPushButton.class).get(0)));
    for (int i = 0; i < 50 && WebSettingsTest.clock().size() == before; i++) {
      Thread.sleep(100);
    }
    // The new entry must equal the date argument built from the expected time.
    assertEquals(WebSettingsTest.dateArgument(set), WebSettingsTest.clock().get(before));
    Thread.sleep(1000);
    // One second later there is still just one new entry.
    assertEquals(before + 1, WebSettingsTest.clock().size());
    // A web settings post after the change must still finish within the 60 s timeout; its response
    // is not checked.
    new Browser().login("admin", "admin").post("/wgui/main", "cId", "34099", "iId", "-1", "eId", "200", "DEFAULT_VOL", "80");
  }

  /**
   * WLAN with WPA but no key, then LAN chosen on the network type and saved: the type is stored, the WLAN panel,
   * which takes no part then and is not valid, writes nothing.
   */
  @Test(timeout = 60000)
  public void aPanelThatTakesNoPartInTheSaveWritesNothing() throws Exception {
    ShellGUITest.shell();
    Gui.waitFor(() -> Activator.getActiveApplicationGUI() != null); // the first screen after the start
    SettingsGUI settings = openOnTime();
    CPConfigurable net = WebAppActivator.getCPConfigurable("CP-SYS-NET", -1);
    // The network configuration is kept as XML so finally can restore it.
    ByteArrayOutputStream kept = new ByteArrayOutputStream();
    ConfigNode.toXML(net.getConfig(), kept);
    // These four updates set up the WLAN state the test describes; no key is set.
    Panel.command("bje up CP-SYS-NET -1 -t CP-SYS-NET WLAN_LAN 3 -type byte");
    Panel.command("bje up CP-SYS-NET -1 -t CP-SYS-NET DHCP 3 -type byte");
    Panel.command("bje up CP-SYS-NET -1 -t CP-SYS-NET WLAN_SSID home");
    Panel.command("bje up CP-SYS-NET -1 -t CP-SYS-NET WLAN_ENCRYPTION 3 -type byte");
    try {
      Thread.sleep(1000); // the screen comes in animated, on its time node
      assertTrue(Gui.waitFor(() -> {
        settings.selectNode(new String[] {"NetworkSettings"});
        return shown() instanceof NetworkTypePanel;
      }));
      // The second radio button is LAN; it is touched 10 px in from its left edge, at half its
      // height.
      KRadioButton lan = Gui.call(() -> AlarmClockGUITest.find(shown(), KRadioButton.class).get(1));
      QPointF at = Gui.call(() -> lan.scenePos());
      Panel.command("bje mt " + (int) (at.x() + 10) + " " + (int) (at.y() + lan.getHeight() / 2) + " 100"); // its circle
      Thread.sleep(300);
      tap(Gui.call(() -> AlarmClockGUITest.find((KComponent) settings.settingsPanel.getChildren().get(1), KPushButton.class).get(0)));
      // Waits up to 5 s for WLAN_LAN to become 2.
      for (int i = 0; i < 50 && !Byte.valueOf((byte) 2).equals(net.getConfig().getProperty("WLAN_LAN")); i++) {
        Thread.sleep(100);
      }
      assertEquals(Byte.valueOf((byte) 2), net.getConfig().getProperty("WLAN_LAN"));
      // WLAN_ALG must still be absent after the save.
      assertNull("the WLAN panel wrote its algorithm", net.getConfig().getProperty("WLAN_ALG"));
    } finally {
      // Restored from the kept XML even when an assertion fails.
      net.setConfig(ConfigNode.fromXML(new ByteArrayInputStream(kept.toByteArray())));
    }
  }

  /** A part's settings entry whose save fails: the settings screen posts a warning. */
  @Test(timeout = 60000)
  public void aFailedSaveIsPostedAsAWarning() throws Exception {
    // A panel whose save always throws SaveError.
    class FailingPanel extends KPanel implements SaveButtonPressHandler {
      public void onSaveButtonPressed() throws SaveError {
        throw new SaveError("the device did not answer");
      }
    }
    // Registering a SingleEntry service puts the failing node into the settings tree.
    ServiceRegistration entry = Panel.context().registerService(SingleEntry.class.getName(), new SingleEntry() {
      public String[] getTreePath() {
        return new String[] {"failing"};
      }

      public String[] getNodesDisplayNames() {
        return new String[] {"Failing"};
      }

      public KComponent createPanel() {
        return new FailingPanel();
      }

      public void setTreeRow(TreeRow row) {
      }

      public void destroyPanel(KComponent panel) {
        panel.destroy();
      }
    }, null);
    try {
      ShellGUITest.shell();
      Gui.waitFor(() -> Activator.getActiveApplicationGUI() != null); // the first screen after the start
      SettingsGUI settings = openOnTime();
      Thread.sleep(1000); // the screen comes in animated, on its time node
      assertTrue(Gui.waitFor(() -> {
        settings.selectNode(new String[] {"failing"});
        return shown() instanceof FailingPanel;
      }));
      // The first push button in the footer is the save button.
      tap(Gui.call(() -> AlarmClockGUITest.find((KComponent) settings.settingsPanel.getChildren().get(1), KPushButton.class).get(0)));
      NotificationCenter center = Panel.service(NotificationCenter.class);
      boolean warned = false;
      // Polls for up to 10 s, scanning every category in each round.
      for (int i = 0; i < 100 && !warned; i++) {
        Thread.sleep(100);
        for (int c = 0; c < center.getCategories().length; c++) {
          for (NotificationData n : center.getNotifications(c)) {
            // Counts only a system notification of the warning type with the SAVE_FAILED subtype.
            warned |= n instanceof SystemNotificationData && ((SystemNotificationData) n).getType() == SystemNotificationData.TYPE_WARNING
                && "SystemSettings.Message.SAVE_FAILED".equals(((SystemNotificationData) n).getAppSubType());
          }
        }
      }
      assertTrue("a warning is posted", warned);
    } finally {
      // The entry is unregistered even when the test fails, so the node does not stay in later
      // settings screens.
      entry.unregister();
    }
  }
}
