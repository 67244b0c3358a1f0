/*
 * Frames are exercised on the DPProtocolCommunicator service. start() runs once per class: it
 * starts the GUI, takes the bus and gives the CP-EIB configurable two group addresses. create()
 * saves a frame's configuration to the DB and has the application manager build it. context()
 * lazily creates push button 11, has the shell show it and keeps that GUI's application context,
 * through which the tests build other frames' GUIs. Each test then touches a widget or writes to
 * the bus and polls for the effect.
 */
package com.zennotec.cp.impl.gui.cf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.zennotec.cp.app.gui.control.KPlusMinusControl;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The control frames (041) and their Qt GUIs (109) as the launcher starts them, on the KNX bus
 * stand-in: a frame is created from its configuration by the application manager; its GUI is shown
 * by the shell or made through an application context.
 */
public class ControlFramesTest {

  /**
   * Set only in start(); each test reads or writes group values through it to see what a frame
   * did.
   */
  private static DPProtocolCommunicator bus;
  /**
   * Cached across tests: filled by the first context() call and returned unchanged after that.
   */
  private static ApplicationContext context;

  /** DATA_POINTS with one data point on the group address: read, written, sent and updated. */
  public static ConfigNode dataPoint(int dp, String address) {
    ConfigNode dps = node("DATA_POINTS");
    // The OR of the flag bits is 0xD7 (215).
    dps.addChild(node("DP" + dp, "$ADDR0", "knx://" + address, "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x80 | 0x03)));
    return dps;
  }

  @BeforeClass
  public static void start() throws Exception {
    Gui.start();
    bus = Panel.service(DPProtocolCommunicator.class);
    // Stops the whole class early when no bus service is registered, instead of failing in each
    // test.
    assertNotNull("no KNX bus", bus);
    // the project's functions: a switch and a percent value
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ConfigNode eib = node("CP-EIB");
    eib.addChild(node("1/1/7", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Light hall"));
    eib.addChild(node("1/2/7", "$TYPE", "UINT8", "$FUNCTION", "5.001", "$NAME", "Dimmer hall"));
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(eib);
  }

  /** Creates the frame as the application manager does, from its configuration in the DB. */
  public static ApplicationService create(String type, int id, ConfigNode config) throws Exception {
    // The DB key is type plus id, for example "CP-DIM_12".
    ConfigDBUtils.saveConfig(new String[] {type + "_" + id}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // The manager must create the application under exactly the requested id, otherwise
    // getApplication below would look up the wrong one.
    assertEquals(id, manager.createApplication(type, id));
    return manager.getApplication(type, id);
  }

  /**
   * The application context of a switch push button on 1/1/7, which is created and shown by the
   * shell once; the frames are made through it as a control screen makes them.
   */
  static synchronized ApplicationContext context() throws Exception {
    // Being synchronized, the method builds and shows push button 11 at most once even if tests
    // call it concurrently.
    if (context == null) {
      ConfigNode config = node("CP-PB1");
      ConfigNode sw = node("SWITCH", "EDGE", Byte.valueOf((byte) 2), "VALUE1", Boolean.TRUE);
      sw.addChild(dataPoint(0, "1/1/7"));
      config.addChild(sw);
      create("CP-PB1", 11, config);
      KShell shell = Panel.service(KShell.class);
      shell.showApplicationGUI("CP-PB1", 11);
      // Polls the shell up to 100 times at 50 ms, about 5 s, since the GUI appears asynchronously
      // after showApplicationGUI.
      for (int i = 0; i < 100 && context == null; i++) {
        ApplicationGUI gui = shell.getActiveApplicationGUI();
        if (gui instanceof CFPushButton1GUI) {
          context = ((CFPushButton1GUI) gui).appContext;
        }
        Thread.sleep(50);
      }
      assertNotNull("the shell shows the push button", context);
    }
    return context;
  }

  /**
   * Depth first: returns c itself when it matches, otherwise the first match in child order, or
   * null when no component of the type exists.
   */
  public static KComponent find(KComponent c, Class<?> type) {
    if (type.isInstance(c)) {
      return c;
    }
    for (Object child : c.getChildren()) {
      KComponent found = find((KComponent) child, type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void pushButtonPressedSendsItsDataPoint() throws Exception {
    ApplicationContext context = context();
    ApplicationService app = Panel.service(ApplicationManager.class).getApplication("CP-PB1", 11);
    final KComponent frame = ((CFPushButton1GUI) context.createApplicationGUI(app, 2)).getUI();
    KComponent button = Gui.call(() -> find(frame, KLightButton.class));
    assertNotNull("the frame has its button", button);
    Gui.touch(button, 5, 5);
    // Waits up to about 5 s for the touch to reach the bus, because readGroupValue is null until a
    // value has been written.
    for (int i = 0; i < 100 && bus.readGroupValue("1/1/7") == null; i++) {
      Thread.sleep(50);
    }
    // The switch must have put the single byte 1 on 1/1/7.
    assertArrayEquals(new byte[] {1}, bus.readGroupValue("1/1/7"));
  }

  @Test
  public void dimmerShowsTheValueOfItsDataPoint() throws Exception {
    ConfigNode config = node("CP-DIM", "VALUE1", Boolean.FALSE, "VALUE2", Boolean.TRUE, "$DP2_DATATYPE", Byte.valueOf((byte) 5));
    config.addChild(dataPoint(2, "1/2/7"));
    final ApplicationService app = create("CP-DIM", 12, config);
    final KPlusMinusControl dimmer = (KPlusMinusControl) ((CFDimmerControlGUI) context().createApplicationGUI(app, 2)).getUI();

    // On a 5.001 percent data point, 128 of 255 is 50.2 %, which the dimmer shows as 50.
    bus.sendGroupValueWrite("1/2/7", new byte[] {(byte) 128}, 3, null, null);
    assertTrue("the dimmer shows 50 %", Gui.waitFor(() -> dimmer.getValue() == 50));
  }

  @Test
  public void linkFrameTouchedSwitchesToItsScreen() throws Exception {
    // A link frame that points at CP-SYS-CONT with link id -1.
    ApplicationService app = create("CP-LINK", 13, node("CP-LINK", "$LINK_TYPE", "CP-SYS-CONT", "$LINK_ID", Integer.valueOf(-1)));
    final KComponent frame = context().createApplicationGUI(app, 2).getUI();
    KComponent button = Gui.call(() -> find(frame, KPushButton.class));
    Gui.touch(button, 5, 5);
    KShell shell = Panel.service(KShell.class);
    // Polls up to about 5 s for the shell to switch its active screen to the link's target type.
    for (int i = 0; i < 100 && !"CP-SYS-CONT".equals(shell.getActiveApplicationGUI().getType()); i++) {
      Thread.sleep(50);
    }
    assertEquals("CP-SYS-CONT", shell.getActiveApplicationGUI().getType());
  }
}
