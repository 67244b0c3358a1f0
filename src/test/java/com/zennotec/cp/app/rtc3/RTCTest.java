/*
 * Tests the room temperature controller end to end, and every test builds instance 1 through
 * create(), which saves a configuration with two bus data points and asks the application manager
 * to make the application. The @After method deletes that instance again, so the next test can
 * create it fresh. Values reach the controller in two ways: as console commands to the simulated
 * library, or as group writes on the bus communicator. Bus echoes arrive on another thread, so
 * tests poll until the current temperature is no longer NaN. The GUI tests start the GUI first and
 * do all widget work inside Gui.call or Gui.run.
 */
package com.zennotec.cp.app.rtc3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.bubbles.KDropDownControl;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.trolltech.qt.core.QEvent;
import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.rtc3.settings.RTCSettingsPanel;
import com.zennotec.cp.impl.gui.settings.SettingsApplicationGUI;
import com.zennotec.cp.impl.gui.settings.SettingsGUI;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.osgi.framework.ServiceReference;
import org.junit.Test;

/**
 * The room temperature controller (CP-RTC, 053) as the launcher starts it, on the library's
 * simulation (console group rtc1) and the KNX bus stand-in, with its screen and settings entry (122).
 */
public class RTCTest {

  /**
   * Every test in this class calls create(), so the instance is removed after each one and the
   * next create() starts from a saved configuration rather than leftover state.
   */
  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-RTC", 1);
  }

  /** CP-RTC 1, a substation whose fan the panel controls, with its current temperature on 1/2/50. */
  public static RTCApplication create() throws Exception {
    // Called only for its effect; the returned context is not used here.
    Panel.context();
    // Properties go to node() as name/value pairs, and the datatype and decimal-place keys refer
    // by number to the DP5 and DP34 children added below.
    ConfigNode config = AlarmClockTest.node("CP-RTC", "SUBSTATION", Byte.valueOf((byte) 2), "UI_FAN_CNTRL_COOL", Boolean.TRUE,
        "SHOW_CURRENT_TEMP", Boolean.TRUE, "$DP5_DATATYPE", Byte.valueOf((byte) 9), "$DP5_DEC_PLACES", Byte.valueOf((byte) 1),
        "$DP34_DATATYPE", Byte.valueOf((byte) 9), "$DP34_DEC_PLACES", Byte.valueOf((byte) 1));
    ConfigNode dps = AlarmClockTest.node("DATA_POINTS");
    // DP5 is bound to 1/2/50, which the tests write as the current temperature, and DP34 to
    // 1/2/51, which they write as the set point.
    dps.addChild(AlarmClockTest.node("DP5", "$ADDR0", "knx://1/2/50", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    dps.addChild(AlarmClockTest.node("DP34", "$ADDR0", "knx://1/2/51", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    config.addChild(dps);
    // The configuration is stored under type, underscore and instance id before createApplication,
    // so the new instance can read it when it is made.
    ConfigDBUtils.saveConfig(new String[] {"CP-RTC_1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-RTC", 1);
    return (RTCApplication) manager.getApplication("CP-RTC", 1);
  }

  /** The screen that CP-RTC's GUI factory makes in the shell's character type, shown in the scene. */
  private static KComponent screen(final ApplicationService app, final int characterType) throws Exception {
    // Scans every registered GUI factory, and the last one whose application types include
    // "CP-RTC" is kept.
    ApplicationGUIFactory found = null;
    for (ServiceReference ref : Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null)) {
      ApplicationGUIFactory f = (ApplicationGUIFactory) Panel.context().getService(ref);
      found = Arrays.asList(f.getApplicationTypes()).contains("CP-RTC") ? f : found;
    }
    final ApplicationGUIFactory factory = found;
    // A dynamic proxy stands in for the context: getApplicationService returns the given
    // application and every other method returns null, so the factory may call only that one
    // usefully.
    final ApplicationContext ctx = (ApplicationContext) Proxy.newProxyInstance(ApplicationContext.class.getClassLoader(),
        new Class[] {ApplicationContext.class}, (proxy, method, args) -> method.getName().equals("getApplicationService") ? app : null);
    // Gui.call hands the lambda's result back, so the widget is built and added to the scene on
    // the GUI thread and then returned to the test.
    return Gui.call(() -> {
      KComponent ui = factory.createApplicationGUI(ctx, characterType).getUI();
      KUtils.getScene().addItem(ui);
      return ui;
    });
  }

  @Test
  public void theSimulatedLibrarySetsTheFanLevel() throws Exception {
    RTCApplication rtc = create();
    // The fan level reads -1 until the library has reported one.
    assertEquals(-1, rtc.getFanLevel());
    // The first command switches the fan to manual by name, and the second addresses input 44 by
    // number; after it the controller reports 3.
    Panel.command("rtc1 send RIO_FAN_LEVEL_MAN 1");
    Panel.command("rtc1 send 44 3");
    assertEquals(3, rtc.getFanLevel());
  }

  @Test
  public void aSetPointFromTheBusIsTakenInComfortAndOneOutOfRangeIsRefused() throws Exception {
    RTCApplication rtc = create();
    // The controller is switched on and put in comfort, and the state is checked before any bus
    // write so the set point rule under test is the comfort one.
    Panel.command("rtc1 send RIO_ON_OFF 1");
    Panel.command("rtc1 send RIO_HVAC_STATUS 1"); // comfort
    assertEquals(RTCApplication.COMFORT_STATE, rtc.getCurrentState());
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    // An in-range value is followed by one out of range on the set point address, and the assert
    // expects the first to stay, which shows the second was refused.
    bus.sendGroupValueWrite("1/2/51", new byte[] {0x0C, 0x65}, 3, null, null); // 22.5
    bus.sendGroupValueWrite("1/2/51", new byte[] {0x16, (byte) 0xD6}, 3, null, null); // 70
    // The current temperature is written last, so the wait below, which ends when it is no longer
    // NaN, ends only after both set point writes were handled.
    bus.sendGroupValueWrite("1/2/50", new byte[] {0x0C, 0x33}, 3, null, null); // 21.5, last
    // Up to 50 polls 100 ms apart, about five seconds; the loop ends without failing and leaves
    // the verdict to the assert.
    for (int i = 0; i < 50 && Double.isNaN(rtc.getCurrentTemperature()); i++) {
      Thread.sleep(100); // the bus echoes on its own thread, in order
    }
    assertEquals(22.5, rtc.getTemperature(), 0);
  }

  /**
   * The simulation computes no heating output (the native library does): what the controller does
   * with a raised set point is hand it to the library as its set point input, in hundredths.
   */
  @Test
  public void aRaisedSetPointGoesToTheLibrary() throws Exception {
    RTCApplication rtc = create();
    Panel.command("rtc1 send RIO_ON_OFF 1");
    Panel.command("rtc1 send RIO_HVAC_STATUS 1"); // comfort
    // The library prints its inputs to standard output, so System.out is swapped for an
    // autoflushing buffer, and the finally block puts the old stream back even if waiting throws.
    PrintStream out = System.out;
    ByteArrayOutputStream lib = new ByteArrayOutputStream();
    System.setOut(new PrintStream(lib, true));
    try {
      DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
      bus.sendGroupValueWrite("1/2/51", new byte[] {0x0C, 0x7E}, 3, null, null); // 23, above
      bus.sendGroupValueWrite("1/2/50", new byte[] {0x0C, 0x33}, 3, null, null); // 21.5, last
      for (int i = 0; i < 50 && Double.isNaN(rtc.getCurrentTemperature()); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setOut(out);
    }
    assertEquals(23, rtc.getTemperature(), 0);
    // 23 degrees is passed as 2300 hundredths on input 38 from sender 1; the captured output is
    // the assert's message, so a failure shows what the library did get.
    assertTrue(lib.toString(), lib.toString().contains("dpInd: 38 senderId: 1 value: 2300"));
  }

  @Test
  public void theSettingsEntrySavesTheSummerCompensation() throws Exception {
    Gui.start();
    ApplicationService rtc = (ApplicationService) create();
    SingleEntry entry = null;
    // The entry whose tree path contains "rtc.1" is kept, and the last match wins.
    for (ServiceReference ref : Panel.context().getServiceReferences(SingleEntry.class.getName(), null)) {
      SingleEntry e = (SingleEntry) Panel.context().getService(ref);
      entry = Arrays.asList(e.getTreePath()).contains("rtc.1") ? e : entry;
    }
    final SingleEntry rtcEntry = entry;
    final RTCSettingsPanel panel = (RTCSettingsPanel) Gui.call(() -> rtcEntry.createPanel());
    List<KSelectbox> boxes = AlarmClockGUITest.find(panel, KSelectbox.class);
    // The last select box on the panel is taken as summer compensation, so this depends on the
    // panel's layout order.
    boxes.get(boxes.size() - 1).setSelection(0); // summer compensation: on
    // The save runs on the GUI thread; Gui.call needs a result, hence the null.
    Gui.call(() -> {
      panel.onSaveButtonPressed();
      return null;
    });
    // The saved choice shows up in the instance configuration as SETP_CRT set to true.
    assertEquals(Boolean.TRUE, rtc.getConfig().getProperty("SETP_CRT"));
  }

  /** CP-RTC 1 made while the settings screen is open: its entry comes into the open tree. */
  @Test
  public void theSettingsEntryComesIntoTheOpenSettingsScreen() throws Exception {
    // The settings screen is opened before the instance exists, so its entry has to be added to a
    // tree that is already built.
    SettingsGUI settings = (SettingsGUI) ShellGUITest.screen("CP-SYS-PREFS", -1, SettingsApplicationGUI.class).getUI();
    create();
    // Selection is retried inside waitFor because the entry arrives later; it succeeds once an
    // RTCSettingsPanel is found under the settings screen.
    assertTrue("the entry shows its panel", Gui.waitFor(() -> {
      settings.selectNode(new String[] {"rtc", "rtc.1"});
      return !AlarmClockGUITest.find(settings, RTCSettingsPanel.class).isEmpty();
    }));
  }

  @Test
  public void theCurrentTemperatureComesFromTheBusAndTheScreenShowsIt() throws Exception {
    Gui.start();
    RTCApplication rtc = create();
    // Character type 2 gives the screen that shows the current temperature.
    KComponent screen = screen((ApplicationService) rtc, 2);
    Panel.service(DPProtocolCommunicator.class).sendGroupValueWrite("1/2/50", new byte[] {0x0C, 0x33}, 3, null, null);
    for (int i = 0; i < 50 && Double.isNaN(rtc.getCurrentTemperature()); i++) {
      Thread.sleep(100); // the bus echoes on its own thread
    }
    assertEquals(21.5, rtc.getCurrentTemperature(), 0);
    List<String> texts = new ArrayList<String>();
    // The result of waitFor is ignored, and texts is cleared on each try, so the assert below
    // checks and reports the labels of the last pass; the pattern accepts either decimal
    // separator.
    Gui.waitFor(() -> { // the screen takes the temperature on the GUI thread
      texts.clear();
      for (KLabel label : AlarmClockGUITest.find(screen, KLabel.class)) {
        texts.add(label.getText());
      }
      return texts.stream().anyMatch(t -> t != null && t.matches("21[.,]5.*"));
    });
    assertTrue(texts.toString(), texts.stream().anyMatch(t -> t != null && t.matches("21[.,]5.*")));
  }

  @Test
  public void touchesStillReachTheSceneWhenAnOpenSwitchBubbleIsGone() throws Exception {
    Gui.start();
    // Character type 3 gives a component that is a KDropDownControl, as the cast below requires.
    final KComponent bubble = screen((ApplicationService) create(), 3);
    // The tap is 20 pixels in from the right edge and 20 down from the top.
    Gui.touch(bubble, bubble.getWidth() - 20, 20); // a tap on its header opens the list
    assertTrue(Gui.waitFor(() -> ((KDropDownControl) bubble).isExpanded()));
    // The bubble is destroyed while still expanded.
    Gui.run(() -> bubble.destroy()); // as its screen goes
    // A one-element array lets the anonymous listener record the press from inside its method.
    final boolean[] heard = new boolean[1];
    KMouseListener listener = new KMouseListener() {
      public void mousePressed(KMouseEvent e) {
        heard[0] = true;
      }

      public void mouseReleased(KMouseEvent e) {
      }
    };
    // Press and release are sent straight to the scene at 5,5 on the GUI thread, and the listener
    // is removed in the same block so it does not outlive the test.
    Gui.run(() -> {
      KUtils.getScene().addMouseListener(listener);
      KUtils.getScene().event(Gui.mouse(QEvent.Type.GraphicsSceneMousePress, 5, 5));
      KUtils.getScene().event(Gui.mouse(QEvent.Type.GraphicsSceneMouseRelease, 5, 5));
      KUtils.getScene().removeMouseListener(listener);
    });
    assertTrue("a later touch reaches the scene's listeners", heard[0]);
  }
}
