/*
 * Hooks a test application's communicator to the bus service the panel registers and checks value
 * conversion in both directions. Setup writes a CP-EIB configuration that gives group address
 * 1/2/3 an unsigned byte type. It also builds a data point tree mapping data point 1 to that
 * address with a percent data type and its flags. Values sent by the application must appear as
 * bus bytes, and bus writes must reach handleRequest scaled back to percent. An unknown data point
 * must send nothing, and a value of the wrong type must be rejected.
 */
package com.zennotec.cp.sys.dpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * Data points of an application on the KNX bus the launcher starts: the communicator converts
 * values to and from the bus bytes, with the function types of the project's CP-EIB
 * configuration.
 */
public class DPCommunicatorTest {

  /** An application's communicator that records the values it receives. */
  static class Received extends DPCommunicator {
    /**
     * Filled by handleRequest and read by await, both synchronized on the same instance.
     */
    final List<Object> values = new ArrayList<Object>();

    Received() {
      super("CP-TEST-DP", 1);
    }

    public synchronized void handleRequest(int dpId, Object value) {
      values.add(dpId + "=" + value);
      // Wakes await so it can recheck the count without sitting out its full wait slice.
      notifyAll();
    }

    synchronized String await(int count) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      // Returns whatever has arrived after five seconds, even if fewer than count, leaving the
      // caller's string comparison to fail.
      while (values.size() < count && System.currentTimeMillis() < end) {
        wait(100);
      }
      return values.toString();
    }
  }

  private DPProtocolCommunicator bus;
  private Received app;

  @Before
  public void setUp() throws Exception {
    bus = Panel.service(DPProtocolCommunicator.class);
    assertNotNull("no KNX bus", bus);
    // the project's functions: 1/2/3 is an unsigned byte (percent)
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ConfigNode eib = new ConfigNode();
    eib.setName("CP-EIB");
    ConfigNode f = new ConfigNode();
    f.setName("1/2/3");
    f.setProperty("$TYPE", "UINT8");
    f.setProperty("$FUNCTION", "5.001");
    f.setProperty("$NAME", "Dimmer kitchen");
    eib.addChild(f);
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(eib);

    ConfigNode types = new ConfigNode();
    types.setName("CP-TEST-DP");
    types.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5)); // unsigned byte, percent
    ConfigNode dps = new ConfigNode();
    dps.setName("DATA_POINTS");
    ConfigNode dp1 = new ConfigNode();
    dp1.setName("DP1");
    dp1.setProperty("$ADDR0", "knx://1/2/3");
    dp1.setProperty("$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x80 | 0x03)); // comm, write, transmit, update
    dps.addChild(dp1);
    types.addChild(dps);
    app = new Received();
    app.setDataTypesConfigurations(types);
  }

  @After
  public void tearDown() {
    app.release();
  }

  @Test
  public void sentValueGoesToTheBusAsBytes() throws Exception {
    app.sendRequest(1, Long.valueOf(100));
    // 100 percent becomes the full byte 255.
    assertArrayEquals(new byte[] {(byte) 255}, bus.readGroupValue("1/2/3"));
    // the bus echoes in order: its own write is not handed back, the next one is
    bus.sendGroupValueWrite("1/2/3", new byte[] {(byte) 128}, 3, null, null);
    // 128 of 255 is about 50.2 percent and arrives as 50, the only entry in the list since the
    // application's own write is not echoed.
    assertEquals("[1=50]", app.await(1));
  }

  @Test
  public void groupValueWrittenOnTheBusReachesTheDataPointConverted() throws Exception {
    bus.sendGroupValueWrite("1/2/3", new byte[] {(byte) 255}, 3, null, null);
    bus.sendGroupValueWrite("1/2/3", new byte[] {(byte) 128}, 3, null, null);
    assertEquals("[1=100, 1=50]", app.await(2));
    assertEquals(Long.valueOf(50), app.getValue(1));
  }

  @Test
  public void readRequestIsAnsweredWithTheLastValue() throws Exception {
    bus.sendGroupValueWrite("1/2/3", new byte[] {(byte) 51}, 3, null, null);
    // 51 of 255 is exactly 20 percent.
    assertEquals("[1=20]", app.await(1));
    app.sendReadRequest(1);
    // The read request is answered with the last value, which arrives through handleRequest as a
    // second entry of 20.
    assertEquals("[1=20, 1=20]", app.await(2));
  }

  @Test
  public void unknownDataPointSendsNothing() throws Exception {
    int known = bus.getGroupAddressValues().size();
    app.sendRequest(2, Long.valueOf(1));
    app.sendReadRequest(2);
    // The count of group addresses holding values is unchanged, so data point 2, which has no
    // address, put nothing on the bus.
    assertEquals(known, bus.getGroupAddressValues().size());
    assertNull(app.getValue(2));
  }

  @Test
  public void storedValueMarksThePersistentDataPoint() {
    // The key joins the application type and instance with an underscore and then names the data
    // point; saving null clears the entry again.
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
