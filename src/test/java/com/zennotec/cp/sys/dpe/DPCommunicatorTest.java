package com.zennotec.cp.sys.dpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * Data points of an application: the communicator converts values to and from the bus bytes of
 * the protocol communicator that sys.lib's activator tracks.
 */
public class DPCommunicatorTest {

  /** A bus that records what it is asked to send. */
  static class Bus implements DPProtocolCommunicator {
    final List<Object[]> writes = new ArrayList<Object[]>();
    final List<String> reads = new ArrayList<String>();
    DPProtocolListener listener;

    public void sendGroupValueWrite(String address, byte[] bytes, int priority, Object sender, Object senderInfo) {
      writes.add(new Object[] {address, bytes, Integer.valueOf(priority)});
    }
    public void sendGroupValueResponse(String address, byte[] bytes, int priority) {}
    public byte[] readGroupValue(String address) { return null; }
    public void sendGroupValueRead(String address, int priority) { reads.add(address); }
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

  /** An application's communicator that records the values it receives. */
  static class Received extends DPCommunicator {
    final List<Object> values = new ArrayList<Object>();

    Received() {
      super("CP-TEST-DP", 1);
    }

    public void handleRequest(int dpId, Object value) {
      values.add(dpId + "=" + value);
    }
  }

  private Bus bus;
  private ServiceRegistration reg;
  private Received app;

  @Before
  public void setUp() {
    bus = new Bus();
    reg = Panel.context().registerService(DPProtocolCommunicator.CLASS, bus, null);
    ConfigNode types = new ConfigNode();
    types.setName("CP-TEST-DP");
    types.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5)); // unsigned byte, percent
    ConfigNode dps = new ConfigNode();
    dps.setName("DATA_POINTS");
    ConfigNode dp1 = new ConfigNode();
    dp1.setName("DP1");
    dp1.setProperty("$ADDR0", "knx://1/2/3");
    dp1.setProperty("$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)); // comm, write, transmit
    dps.addChild(dp1);
    types.addChild(dps);
    app = new Received();
    app.setDataTypesConfigurations(types);
  }

  @After
  public void tearDown() {
    app.release();
    reg.unregister();
  }

  @Test
  public void sentValueGoesToTheBusAsBytes() throws Exception {
    assertNotNull("the communicator is registered with the bus", bus.listener);
    app.sendRequest(1, Long.valueOf(100));
    assertEquals(1, bus.writes.size());
    assertEquals("1/2/3", bus.writes.get(0)[0]);
    assertArrayEquals(new byte[] {(byte) 255}, (byte[]) bus.writes.get(0)[1]);
    assertEquals(Integer.valueOf(3), bus.writes.get(0)[2]);
  }

  @Test
  public void busValueReachesTheApplicationConverted() {
    bus.listener.handleGroupValue("knx", "1/2/3", new byte[] {(byte) 255}, 128, null, null);
    bus.listener.handleGroupValue("knx", "1/2/3", new byte[] {(byte) 128}, 128, null, null);
    assertEquals("[1=100, 1=50]", app.values.toString());
    assertEquals(Long.valueOf(50), app.getValue(1));
  }

  @Test
  public void readRequestAsksTheBus() {
    app.sendReadRequest(1);
    assertEquals("[1/2/3]", bus.reads.toString());
  }

  @Test
  public void unknownDataPointSendsNothing() throws Exception {
    app.sendRequest(2, Long.valueOf(1));
    app.sendReadRequest(2);
    assertEquals(0, bus.writes.size());
    assertEquals(0, bus.reads.size());
    assertNull(app.getValue(2));
  }

  @Test
  public void storedValueMarksThePersistentDataPoint() {
    DPDBUtils.saveDPValue(new String[] {"CP-TEST-DP_1", "1"}, new byte[] {42});
    assertEquals(true, app.hasPersistentStore(1));
    assertEquals(false, app.hasPersistentStore(2));
    DPDBUtils.saveDPValue(new String[] {"CP-TEST-DP_1", "1"}, null);
    assertEquals(false, app.hasPersistentStore(1));
  }

  @Test(expected = IllegalArgumentException.class)
  public void valueOfTheWrongTypeIsRejected() throws Exception {
    app.sendRequest(1, "hundred");
  }
}
