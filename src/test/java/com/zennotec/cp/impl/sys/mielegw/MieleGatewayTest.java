package com.zennotec.cp.impl.sys.mielegw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleListener;
import com.zennotec.cp.sys.mielegw.MieleManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The Miele gateway service reads the appliances of the homebus from the gateway that the
 * CP-MIELE-GW configuration names; here a loopback stand-in of the gateway that serves the XML.
 */
public class MieleGatewayTest {

  /**
   * Bound to port 0, so the system picks a free port; that number goes into root and into the PORT
   * property.
   */
  private static ServerSocket gateway;
  private static String root;
  private static CPConfigurable config;
  private static ServiceRegistration listenerReg;
  /**
   * Holds 10 lists; offer drops any further ones rather than blocking the thread that calls
   * devicesUpdated.
   */
  private static final BlockingQueue<HomebusDevice[]> updates = new ArrayBlockingQueue<HomebusDevice[]>(10);

  @BeforeClass
  public static void setUp() throws Exception {
    BundleContext bc = Panel.context();
    gateway = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
    Thread t = new Thread(MieleGatewayTest::accept, "Miele gateway stand-in");
    // A daemon thread, so the blocked accept does not keep the JVM alive after the tests.
    t.setDaemon(true);
    t.start();
    root = "http://127.0.0.2:" + gateway.getLocalPort() + "/";

    listenerReg = bc.registerService(MieleListener.class.getName(), new MieleListener() {
      public void devicesUpdated(HomebusDevice[] devices) {
        // Null lists are skipped so that a poll in the tests returns only real device arrays.
        if (devices != null) {
          updates.offer(devices);
        }
      }

      public void deviceUpdated(HomebusDevice device) {
      }

      public void setGatewayConfiguration(boolean valid) {
      }

      public void populateError(String message) {
      }
    }, null);

    ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-MIELE-GW)");
    config = (CPConfigurable) bc.getService(refs[0]);
    ConfigNode node = new ConfigNode();
    node.setName("CP-MIELE-GW");
    node.setProperty("IP_ADDR", "127.0.0.2");
    // PORT and POLL_CYCLE are set as Integer objects, IP_ADDR and ROOT as strings; ROOT export
    // matches the /export path the server answers with the device list.
    node.setProperty("PORT", Integer.valueOf(gateway.getLocalPort()));
    node.setProperty("ROOT", "export");
    node.setProperty("POLL_CYCLE", Integer.valueOf(60));
    config.setConfig(node);
  }

  @AfterClass
  public static void tearDown() {
    // The configuration is cleared before the socket closes; closing makes the blocked accept
    // throw, which ends the server loop.
    config.setConfig(null);
    listenerReg.unregister();
    try {
      gateway.close();
    } catch (IOException e) {
    }
  }

  /**
   * Serves each request on its own; like the device, it takes request lines ended by LF or CRLF
   * and answers in HTTP/1.0, closing the connection after the body.
   */
  private static void accept() {
    // Once tearDown closes the socket, accept throws, the exception is swallowed and isClosed ends
    // the loop.
    while (!gateway.isClosed()) {
      try (Socket s = gateway.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        // Takes the target from a request line such as GET /export HTTP/1.0; if the client sends
        // nothing, readLine gives null and the resulting exception just closes that connection.
        URI uri = new URI(in.readLine().split(" ")[1]);
        // Reads and discards header lines up to the empty line that ends them; a request body is
        // never read.
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        }
        serve(uri, s.getOutputStream());
      } catch (Exception e) {
        // closed
      }
    }
  }

  /** The gateway stand-in: overview, appliance details, actions; /html/ answers a web page. */
  private static void serve(URI uri, OutputStream out) throws IOException {
    String path = uri.getPath();
    String body;
    String type = "text/xml";
    // The device list holds a washing machine and an oven, each with a details URL that carries
    // its control-unit type and UID.
    if (path.startsWith("/export")) {
      body = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><DEVICES>"
          + device(MieleManager.Class_Washing_Machine, "000123456789", "W3889", "WM_W3889")
          + device(MieleManager.Class_Oven, "000987654321", "H5000", "OV_H5000_BM")
          + "</DEVICES>";
    } else if (path.startsWith("/details")) {
      String query = uri.getQuery();
      // State is Running when the query names a WM_ control unit and Off otherwise, so only the
      // washer shows as running.
      body = "<device><information>"
          + "<key name=\"State\" value=\"" + (query.contains("WM_") ? "Running" : "Off") + "\" group=\"state\" type=\"state\"/>"
          + "</information><actions>"
          + "<action name=\"Stop\" URL=\"" + root + "action?" + query.replace("&", "&amp;") + "&amp;action=stop\" type=\"stop\"/>"
          + "</actions></device>";
    } else if (path.startsWith("/action")) {
      // Every action is answered with OK, stop and the washer's identifiers, whichever device was
      // addressed.
      body = "<result><ok/><action>stop</action><cu-type>WM_W3889</cu-type><cu-id>000123456789</cu-id></result>";
    } else {
      body = "<html><body>Not a homebus</body></html>";
      type = "text/html";
    }
    // Content-Length counts ISO-8859-1 bytes, one per character, and matches the bytes written
    // after the header.
    byte[] bytes = body.getBytes("ISO-8859-1");
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n\r\n")
        .getBytes("ISO-8859-1"));
    out.write(bytes);
    out.flush();
  }

  private static String device(int cls, String uid, String name, String cuType) {
    // &amp; separates type and id because the URL is written into an XML attribute.
    return "<device><class>" + cls + "</class><UID>" + uid + "</UID><name>" + name + "</name>"
        + "<action URL=\"" + root + "details?type=" + cuType + "&amp;id=" + uid + "\"/></device>";
  }

  private static HomebusDevice byUID(HomebusDevice[] devices, String uid) {
    for (HomebusDevice d : devices) {
      if (uid.equals(d.getUID())) {
        return d;
      }
    }
    return null;
  }

  @Test
  public void appliancesAreListedFromTheGateway() throws Exception {
    // Waits up to 20 seconds for the service's first read of the gateway; the list must hold
    // exactly the two devices from /export.
    HomebusDevice[] devices = updates.poll(20, TimeUnit.SECONDS);
    assertNotNull("no appliances from the gateway", devices);
    assertEquals(2, devices.length);

    MieleGateway gw = Panel.service(MieleGateway.class);
    assertTrue(gw.hasGatewayConfiguration());
    HomebusDevice washer = byUID(gw.getHomebusDevices(), "000123456789");
    assertEquals("W3889", washer.getName());
    assertEquals("WM_W3889", washer.getCuType());
    assertEquals(MieleManager.Class_Washing_Machine, washer.getDeviceClass());
    // The first info line is the State key from /details, Running because the washer's
    // control-unit type starts with WM_.
    assertEquals("Running", ((InfoLine) washer.getInfoLines().elementAt(0)).getValue());
    // The CP-MIELE-GW configurable also exposes state, where @DS_IS_CONNECTED is expected to be
    // TRUE after the successful read.
    assertEquals(Boolean.TRUE, ((CPState) config).getState().getProperty("@DS_IS_CONNECTED"));
  }

  @Test
  public void actionIsExecutedOnTheGateway() throws Exception {
    MieleGateway gw = Panel.service(MieleGateway.class);
    // Filtered to washing machines; the washer's first action is the Stop action whose URL points
    // at /action with its type and id.
    HomebusDevice washer = byUID(gw.scanAvailableHomebusDevices(MieleManager.Type_Washing_Machine), "000123456789");
    ActionInfo stop = (ActionInfo) washer.getActions().elementAt(0);

    ActionExecutionInfo info = gw.executeAction(stop.getUrl());
    assertEquals(ActionExecutionInfo.OK, info.getResponseCode());
    assertEquals("stop", info.getAction());
    assertEquals("000123456789", info.getCuId());
  }

  @Test
  public void microwaveIsToldApartFromTheOvenByItsControlUnit() {
    MieleManager manager = (MieleManager) Panel.service(MieleGateway.class);
    // The oven's control-unit type OV_H5000_BM must scan as MW, so its UID is expected under the
    // microwave oven type and not under the oven type.
    assertEquals("MW", manager.scanApplianceType("000987654321"));
    assertEquals(0, manager.scanAvailableUIDs(MieleManager.Type_Oven).length);
    assertEquals("000987654321", manager.scanAvailableUIDs(MieleManager.Type_Oven_Microwave)[0]);
  }

  @Test
  public void answerThatIsNoXMLGivesNoAppliances() {
    MieleGatewayImpl gw = (MieleGatewayImpl) Panel.service(MieleGateway.class);
    // The /html/ path answers with an HTML page, and parse must give null for it.
    assertNull(gw.parse(root + "html/", "en"));
  }
}
