package com.zennotec.cp.impl.gui.philipshue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.impl.gui.philipshue.settings.PHBSettings;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The Philips Hue bridges CP-PHILIPSH (120) and their settings entry, with a loopback stand-in of
 * a bridge that answers its configuration, gives a user name and lists two bulbs.
 */
public class PhilipsHueTest {

  private static ServerSocket bridge;

  @BeforeClass
  public static void setUp() throws Exception {
    Panel.context();
    bridge = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.6"));
    Thread t = new Thread(PhilipsHueTest::accept, "Hue bridge stand-in");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Handles one request per connection: the request line is split into method and path, headers
   * are skipped up to the blank line, and the path (with the method for /api) picks the JSON body;
   * exceptions, including a closed socket's, are swallowed.
   */
  private static void accept() {
    while (!bridge.isClosed()) {
      try (Socket s = bridge.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        String[] request = in.readLine().split(" ");
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        }
        String body;
        // Tested first, so /api/config gets the bridge's name and id whatever the method.
        if (request[1].equals("/api/config")) {
          body = "{\"name\":\"Hue bridge\",\"bridgeid\":\"001788FFFE000001\"}";
        } else if (request[0].equals("POST") && request[1].equals("/api")) {
          // Only POST /api hands out the user name panel1, and the lights path below answers only
          // for that user.
          body = "[{\"success\":{\"username\":\"panel1\"}}]";
        } else if (request[1].equals("/api/panel1/lights")) {
          body = "{\"1\":{\"name\":\"Hall\"},\"2\":{\"name\":\"Kitchen\"}}";
        } else {
          // Any other path, such as another user's lights, gets an error array instead of data.
          body = "[{\"error\":{\"type\":1,\"description\":\"unauthorized user\"}}]";
        }
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        // Headers are encoded as ISO-8859-1 while the body is UTF-8; Content-Length counts the
        // body's UTF-8 bytes.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\n\r\n")
            .getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
      } catch (Exception e) {
        // closed
      }
    }
  }

  @Test
  public void searchFindsTheBridgeAndListsItsBulbs() throws Exception {
    // The search list names the old address (port 1) first and this server second; only the second
    // is expected to answer.
    System.setProperty("bje.cp.philipshue.search", "127.0.0.7:1,127.0.0.6:" + bridge.getLocalPort());
    ConfigNode config = new ConfigNode();
    config.setName("CP-PHILIPSH");
    ConfigNode old = new ConfigNode();
    old.setName("BRIDGE1");
    old.setProperty("IP_ADDRESS", "127.0.0.7:1");
    old.setProperty("NAME", "Old bridge");
    old.setProperty("USER", "gone");
    config.addChild(old);
    // Saved under the key built from the type and the instance number -1 used next.
    ConfigDBUtils.saveConfig(new String[] {"CP-PHILIPSH_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // createApplication returns the instance number, here -1.
    assertEquals(-1, manager.createApplication("CP-PHILIPSH", -1));
    PhilipsHueBridgeApp app = (PhilipsHueBridgeApp) manager.getApplication("CP-PHILIPSH", -1);

    boolean entry = false;
    for (ServiceReference ref : Panel.context().getServiceReferences(SingleEntry.class.getName(), null)) {
      entry |= Panel.context().getService(ref) instanceof PHBSettings;
    }
    assertTrue("the settings entry", entry);

    // the old bridge is not reachable: it keeps no bulbs
    PhilipsHueBridge configured = app.getConfiguredBridges()[0];
    assertEquals(0, configured.getAssociatedLightBulbs().length);

    final BlockingQueue<PhilipsHueBridge[]> found = new ArrayBlockingQueue<PhilipsHueBridge[]>(1);
    // found::offer receives the search result; with a capacity of 1 the queue keeps only the first
    // one handed over.
    app.performManualBridgeSearch(found::offer);
    // Waits up to 20 s; on a timeout bridges is null and the length check below throws.
    PhilipsHueBridge[] bridges = found.poll(20, TimeUnit.SECONDS);
    assertEquals(1, bridges.length);
    // The bridge's name followed by its address and port in parentheses, as the config answer and
    // the search list give them.
    assertEquals("Hue bridge (127.0.0.6:" + bridge.getLocalPort() + ")", Util.bridge2String(bridges[0]));

    // After the overwrite, index 0 holds the new bridge, whose bulbs come from the lights path,
    // and the stored BRIDGE1 child carries the user name from POST /api.
    app.overwriteBridge(configured, bridges[0]);
    PhilipsHueLightBulb[] bulbs = app.getConfiguredBridges()[0].getAssociatedLightBulbs();
    assertEquals(2, bulbs.length);
    assertEquals("Hall", bulbs[0].getName());
    assertEquals("2", bulbs[1].getId());
    assertEquals("panel1", ConfigDBUtils.loadConfig(new String[] {"CP-PHILIPSH_-1"}).getChild("BRIDGE1").getProperty("USER"));
  }
}
