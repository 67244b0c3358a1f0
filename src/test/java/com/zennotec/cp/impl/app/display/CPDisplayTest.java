/*
 * Checks that a value written on the bus to the display's brightness data point reaches the
 * backlight. The test configures CP-DSPL with one data point on 1/2/3, writes a byte there and
 * polls the Atmel handler until the backlight reads 60. It then restores the saved configuration.
 */
package com.zennotec.cp.impl.app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The display (064, CP-DSPL) as the launcher starts it: its data points drive the backlight.
 */
public class CPDisplayTest {

  @Test
  public void brightnessOnTheDataPointReachesTheBacklight() throws Exception {
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-DSPL)");
    assertNotNull("the display configuration is registered", refs);
    CPConfigurable display = (CPConfigurable) Panel.context().getService(refs[0]);
    // Saved so the finally block can put back whatever configuration the display had before.
    ConfigNode before = display.getConfig();
    try {
      ConfigNode root = new ConfigNode();
      root.setName("CP-DSPL");
      root.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5)); // unsigned byte, percent
      ConfigNode dps = new ConfigNode();
      dps.setName("DATA_POINTS");
      ConfigNode dp1 = new ConfigNode();
      dp1.setName("DP1");
      dp1.setProperty("$ADDR0", "knx://1/2/3");
      dp1.setProperty("$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)); // comm, write, transmit
      dps.addChild(dp1);
      root.addChild(dps);
      display.setConfig(root);

      // 153 of the unsigned byte's 0 to 255 range is 60 percent, the backlight value awaited
      // below.
      bus.sendGroupValueWrite("1/2/3", new byte[] {(byte) 153}, 3, null, null);
      AtmelHandler atmel = Panel.service(AtmelHandler.class);
      // Polls at most 50 times 100 ms, about 5 s, and stops early once the value arrives.
      for (int i = 0; i < 50 && atmel.getBacklightDisplay() != 60; i++) {
        Thread.sleep(100); // the bus echoes on its own thread
      }
      assertEquals(60, atmel.getBacklightDisplay());
    } finally {
      display.setConfig(before);
    }
  }
}
