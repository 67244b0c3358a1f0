/*
 * Runs the IR remote control end to end. Each test swaps in a CP-EIB project with one named
 * function and builds CP-CONTROL with a data point on that address mapped to a key. It then starts
 * the service with "irda start", sends the key as Ctrl+Alt key events to the GUI view and polls
 * the bus until the address holds 255. finally stops the service, deletes CP-CONTROL instance 1
 * and restores the project read at the start.
 */
package com.zennotec.cp.gui.impl.irda;

import static com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest.create;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QKeyEvent;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The IR remote control (CP-CONTROL: 043's service, 060's console group and simulator) as the
 * launcher starts it: a key of the remote runs the function mapped to it.
 */
public class IrdaTest {

  private static CPConfigurable eib() throws Exception {
    // OSGi returns null when no service matches the filter, so a missing CP-EIB application ends
    // in a NullPointerException. Otherwise the first reference is used.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  /** Ctrl+Alt+key pressed and released shortly: the simulator sends the remote's key; its function sets the address to 100 %. */
  private static void pressKeyAndWaitForFull(final int key, String address) throws Exception {
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    final Qt.KeyboardModifiers mods = new Qt.KeyboardModifiers(Qt.KeyboardModifier.ControlModifier,
        Qt.KeyboardModifier.AltModifier);
    // The press and then the release are sent on the GUI thread to the view that KUtils.getView()
    // returns.
    Gui.run(() -> {
      QCoreApplication.sendEvent(KUtils.getView(), new QKeyEvent(QEvent.Type.KeyPress, key, mods));
      QCoreApplication.sendEvent(KUtils.getView(), new QKeyEvent(QEvent.Type.KeyRelease, key, mods));
    });
    // Polls readGroupValue up to 50 times at 100 ms. The assertion after it reads once more, so a
    // timeout fails with both arrays shown.
    for (int i = 0; i < 50 && !Arrays.equals(new byte[] {(byte) 255}, bus.readGroupValue(address)); i++) {
      Thread.sleep(100);
    }
    assertArrayEquals(new byte[] {(byte) 255}, bus.readGroupValue(address));
  }

  @Test
  public void keyOfTheRemoteRunsItsMappedFunction() throws Exception {
    CPConfigurable eib = eib();
    // Keeps the current project so that finally can put it back.
    ConfigNode project = eib.getConfig();
    try {
      ConfigNode functions = node("CP-EIB");
      functions.addChild(node("7/1/1", "$TYPE", "UINT8", "$FUNCTION", "5.001", "$NAME", "Dimmer hall"));
      eib.setConfig(functions);
      ConfigNode config = node("CP-CONTROL", "$DP0_DATATYPE", Byte.valueOf((byte) 5)); // unsigned byte, percent
      ConfigNode dps = node("DATA_POINTS");
      // DP0's value 100 is mapped to key 65 with event 1, which the list checked next shows as
      // "Key: 65@1".
      dps.addChild(node("DP0", "$ADDR0", "knx://7/1/1", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03),
          "$VALUE", Long.valueOf(100), "$MAPPING_KEY", Integer.valueOf(65), "$MAPPING_EVENT", Byte.valueOf((byte) 1)));
      config.addChild(dps);
      create(config);

      String list = Panel.command("irda list");
      assertTrue(list, list.contains("ID: 0, Name: Dimmer hall, Key: 65@1"));
      Panel.command("irda start");
      pressKeyAndWaitForFull(65, "7/1/1");
      // a later change of the configuration (as at a restart) reads the mapping back from its DB
      Panel.command("bje up CP-CONTROL 1 -t CP-CONTROL/DATA_POINTS/DP0 $VALUE 50 -type long");
      // After the update the list shows the new value 50 with the same key mapping.
      list = Panel.command("irda list");
      assertTrue(list, list.contains("ID: 0, Name: Dimmer hall, Key: 65@1, Value: 50"));
    } finally {
      Panel.command("irda stop");
      Panel.service(ApplicationManager.class).deleteApplication("CP-CONTROL", 1);
      eib.setConfig(project);
    }
  }

  @Test
  public void keyRunsItsFunctionAfterAnInvalidDataPoint() throws Exception {
    CPConfigurable eib = eib();
    ConfigNode project = eib.getConfig();
    try {
      ConfigNode functions = node("CP-EIB");
      functions.addChild(node("7/1/2", "$TYPE", "UINT8", "$FUNCTION", "5.001", "$NAME", "Dimmer stairs"));
      eib.setConfig(functions);
      ConfigNode config = node("CP-CONTROL", "$DP1_DATATYPE", Byte.valueOf((byte) 5));
      ConfigNode dps = node("DATA_POINTS");
      dps.addChild(node("DP0", "$VALUE", Long.valueOf(100))); // no address: left out
      // DP1 carries the mapping, key 66, so the key must still run even though DP0 before it has
      // no address.
      dps.addChild(node("DP1", "$ADDR0", "knx://7/1/2", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03),
          "$VALUE", Long.valueOf(100), "$MAPPING_KEY", Integer.valueOf(66), "$MAPPING_EVENT", Byte.valueOf((byte) 1)));
      config.addChild(dps);
      create(config);

      Panel.command("irda start");
      pressKeyAndWaitForFull(66, "7/1/2");
    } finally {
      Panel.command("irda stop");
      Panel.service(ApplicationManager.class).deleteApplication("CP-CONTROL", 1);
      eib.setConfig(project);
    }
  }
}
