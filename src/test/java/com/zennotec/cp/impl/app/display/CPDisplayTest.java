package com.zennotec.cp.impl.app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolListener;

import java.util.Dictionary;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The display (064, CP-DSPL) as the launcher starts it: its data points drive the backlight.
 */
public class CPDisplayTest {

  /** A bus that hands its listener out. */
  static class Bus implements DPProtocolCommunicator {
    DPProtocolListener listener;

    public void sendGroupValueWrite(String address, byte[] bytes, int priority, Object sender, Object senderInfo) {}
    public void sendGroupValueResponse(String address, byte[] bytes, int priority) {}
    public byte[] readGroupValue(String address) { return null; }
    public void sendGroupValueRead(String address, int priority) {}
    public void registerDPComunicator(DPProtocolListener l, String[] addresses) { listener = l; }
    public void unregisterDPComunicator(DPProtocolListener l) { if (listener == l) listener = null; }
    public String getType(String address) { return "UINT8"; }
    public String[] getFunctionAddresses() { return new String[0]; }
    public DPFunction getFunction(String address) { return null; }
    public DPFunction[] loadFunctions() { return new DPFunction[0]; }
    public DPFunction[] loadFunctions(String[] addresses) { return new DPFunction[0]; }
    public byte[] getInitialRawValue(String address) { return new byte[1]; }
    public Dictionary getGroupAddressValues() { return null; }
  }

  @Test
  public void brightnessOnTheDataPointReachesTheBacklight() throws Exception {
    Bus bus = new Bus();
    ServiceRegistration reg = Panel.context().registerService(DPProtocolCommunicator.CLASS, bus, null);
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-DSPL)");
    assertNotNull("the display configuration is registered", refs);
    CPConfigurable display = (CPConfigurable) Panel.context().getService(refs[0]);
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

      assertNotNull("the display listens on the bus", bus.listener);
      bus.listener.handleGroupValue("knx", "1/2/3", new byte[] {(byte) 153}, 128, null, null);
      assertEquals(60, Panel.service(AtmelHandler.class).getBacklightDisplay());
    } finally {
      display.setConfig(before);
      reg.unregister();
    }
  }
}
