package com.zennotec.cp.impl.gui.mielecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.impl.gui.mielecf.settings.MieleSettingsGUI;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.mielegw.MieleManager;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The Miele frame CP-MIELE (004) and its Qt GUI (118) over the 018 gateway, which reads a
 * loopback stand-in of the Miele gateway: one washing machine that runs and can be stopped.
 */
public class MieleFramesTest {

  /**
   * Bound in setUp and closed in tearDown; closing it makes the blocked accept() throw, after
   * which the accept loop sees isClosed and ends.
   */
  private static ServerSocket gateway;
  /**
   * Base URL of this server, written into the URLs of the returned XML so that the follow-up
   * requests come back here.
   */
  private static String root;
  private static CPConfigurable config;
  /**
   * Each request target the server received, in arrival order; offer drops targets once the 100
   * slots are full instead of blocking the server thread.
   */
  private static final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(100);

  @BeforeClass
  public static void setUp() throws Exception {
    gateway = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.3"));
    // A daemon thread, so a blocked accept cannot keep the JVM alive.
    Thread t = new Thread(MieleFramesTest::accept, "Miele gateway stand-in");
    t.setDaemon(true);
    t.start();
    root = "http://127.0.0.3:" + gateway.getLocalPort() + "/";
    // Takes the first CPConfigurable registered with appType CP-MIELE-GW and gives it a
    // configuration aimed at this server.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-MIELE-GW)");
    config = (CPConfigurable) Panel.context().getService(refs[0]);
    ConfigNode node = new ConfigNode();
    node.setName("CP-MIELE-GW");
    node.setProperty("IP_ADDR", "127.0.0.3");
    node.setProperty("PORT", Integer.valueOf(gateway.getLocalPort()));
    node.setProperty("ROOT", "export");
    node.setProperty("POLL_CYCLE", Integer.valueOf(60));
    config.setConfig(node);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // The gateway configuration is cleared before the socket is closed.
    config.setConfig(null);
    gateway.close();
  }

  /**
   * Handles one request per connection, reads the target, skips the headers up to the blank line,
   * records the target and then answers; any exception, including the one from a closed socket, is
   * swallowed and the loop checks isClosed again.
   */
  private static void accept() {
    while (!gateway.isClosed()) {
      try (Socket s = gateway.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        // For "GET /export HTTP/1.0" the target is "/export"; a connection closed before any
        // request line gives null here, which the catch below absorbs.
        String target = in.readLine().split(" ")[1];
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        }
        // Recorded before the answer is written, so the test sees the request even if writing
        // fails.
        requests.offer(target);
        serve(target, s.getOutputStream());
      } catch (Exception e) {
        // closed
      }
    }
  }

  /**
   * The body is chosen by path prefix: /export lists one washing machine with a details URL,
   * /details gives its state keys and a stop action, and every other path gets a success result
   * for stop.
   */
  private static void serve(String target, OutputStream out) throws Exception {
    String body;
    if (target.startsWith("/export")) {
      body = "<DEVICES><device><class>" + MieleManager.Class_Washing_Machine + "</class><UID>000123456789</UID>"
          + "<name>W3889</name><action URL=\"" + root + "details?type=WM_W3889&amp;id=000123456789\"/></device></DEVICES>";
    } else if (target.startsWith("/details")) {
      // The remtime key's value "1:20 h" is what the test later expects as the frame's state.
      body = "<device><information>"
          + "<key name=\"State\" value=\"Running\" raw=\"5\" group=\"state\" type=\"state\"/>"
          + "<key name=\"Status\" value=\"On\" raw=\"1\" group=\"state\" type=\"status\"/>"
          + "<key name=\"Time left\" value=\"1:20 h\" raw=\"80\" group=\"state\" type=\"remtime\"/>"
          + "</information><actions><action name=\"Stop\" URL=\"" + root
          + "action?type=WM_W3889&amp;id=000123456789&amp;action=stop\" type=\"stop\"/></actions></device>";
    } else {
      body = "<result><ok/><action>stop</action><cu-type>WM_W3889</cu-type><cu-id>000123456789</cu-id></result>";
    }
    // The body is plain ASCII, so its ISO-8859-1 byte count, used as Content-Length, equals its
    // length in characters.
    byte[] bytes = body.getBytes("ISO-8859-1");
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\n\r\n")
        .getBytes("ISO-8859-1"));
    out.write(bytes);
    out.flush();
  }

  @Test
  public void frameShowsItsApplianceAndStopsIt() throws Exception {
    ConfigNode frame = new ConfigNode();
    frame.setName("CP-MIELE");
    frame.setProperty("UID", "000123456789");
    // Saved under the key built from the type and the instance number 1 that is created next.
    ConfigDBUtils.saveConfig(new String[] {"CP-MIELE_1"}, frame);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // createApplication returns the instance number, asserted to be 1.
    assertEquals(1, manager.createApplication("CP-MIELE", 1));
    final MieleControlFrame app = (MieleControlFrame) manager.getApplication("CP-MIELE", 1);
    assertTrue("the frame is bound to the washing machine", Gui.waitFor(() -> app.getHomebusDevice() != null));

    boolean entry = false;
    for (ServiceReference ref : Panel.context().getServiceReferences(SingleEntry.class.getName(), null)) {
      entry |= Panel.context().getService(ref) instanceof MieleSettingsGUI;
    }
    assertTrue("the Miele settings entry", entry);

    Gui.start();
    KShell shell = Panel.service(KShell.class);
    shell.showApplicationGUI("CP-MIELE", 1);
    assertTrue("the shell shows the frame", Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof MieleControlFrameGUI));
    final ApplicationGUI gui = shell.getActiveApplicationGUI();
    assertEquals("1:20 h", Gui.call(() -> ((KControlFrame) gui.getUI()).getState()));

    // Drops the requests made while binding and polling, so only those after the stop request are
    // examined.
    requests.clear();
    ((ApplicationService) app).handleRequest(2, Boolean.FALSE);
    // Each poll waits up to 10 s; the loop skips other targets such as /export or /details and
    // ends on the first /action target or on a timeout's null.
    String action = requests.poll(10, TimeUnit.SECONDS);
    while (action != null && !action.startsWith("/action")) {
      action = requests.poll(10, TimeUnit.SECONDS);
    }
    // The &amp; in the XML attribute is read as &, so the requested target carries plain
    // ampersands.
    assertEquals("/action?type=WM_W3889&id=000123456789&action=stop", action);
  }
}
