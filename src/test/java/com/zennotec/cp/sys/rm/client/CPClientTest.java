/*
 * Tests CPClient against RemotePanel, a message handler bound through the platform's
 * CommunicationService on a free loopback TCP port for the whole class. Each test opens a
 * CPConnection with the right credentials, and closes it afterwards if it is still active.
 * RemotePanel reads the first byte of each message as an action code and serves login, a property
 * store, the current screen, and a KNX monitor. The monitor echoes sent telegrams back to the
 * connection that asked for them. A successful login records the connection as peer, so a test can
 * push messages to the client.
 */
package com.zennotec.cp.sys.rm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote-management client (CPClient) talks to a control panel over the platform's message
 * layer; here to a loopback stand-in of a remote panel, bound through the same
 * CommunicationService.
 */
public class CPClientTest {

  private static CommunicationService comm;
  private static Binding binding;
  private static int port;
  private static final RemotePanel panel = new RemotePanel();

  private CPConnection conn;

  @BeforeClass
  public static void bindRemotePanel() throws Exception {
    Panel.context();
    comm = Panel.service(CommunicationService.class);
    // Opening a server socket on port 0 picks a free port; the socket is closed again so the
    // communication service can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    binding = comm.bind("tcp://127.0.0.1:" + port);
    // The handler receives only these four message types.
    comm.registerMessageHandler(panel, new String[] {"LOGINX", "CONF", "SHELL", "KNX"});
  }

  @AfterClass
  public static void unbind() {
    comm.unregisterMessageHandler(panel);
    binding.close();
  }

  @Before
  public void login() throws Exception {
    conn = CPClient.openConnection("127.0.0.1", port, "admin", "secret");
  }

  @After
  public void logout() {
    // The check is needed because closedConnectionRefusesCalls closes the connection itself.
    if (conn.isActive()) {
      conn.close();
    }
  }

  @Test
  public void remoteConfigurationPropertyIsSetAndReadBack() throws Exception {
    CPConfigurationObject prefs = new CPConfigurationObject("CP-SYS-PREFS", 0);
    ConfigurationManager cm = conn.getConifgurationManager();
    cm.setProperty(prefs, new String[] {"CP-SYS-PREFS", "time"}, "NTP_SERVER", "ntp.example");

    // The value makes a round trip through RemotePanel's store: set is CONF action 7 and get is
    // action 8, under the same key.
    assertEquals("ntp.example", cm.getProperty(prefs, new String[] {"CP-SYS-PREFS", "time"}, "NTP_SERVER"));
  }

  @Test
  public void shellIsSentToAScreen() throws Exception {
    ShellManager shell = conn.getShellManager();
    // The screen is set with SHELL action 3 and read back with action 4, so type and instance must
    // match what was sent.
    shell.goToScreen(new CPConfigurationObject("CP-CONT", 7));

    CPConfigurationObject current = shell.getCurrentScreeen();
    assertEquals("CP-CONT", current.getConfigType());
    assertEquals(7, current.getInstanceId());
  }

  @Test
  public void knxMonitorGetsTheTelegramsOnTheBus() throws Exception {
    final BlockingQueue<KNXMessage> seen = new ArrayBlockingQueue<KNXMessage>(5);
    conn.addKNXMessageListener(seen::offer, "1/2/3");
    // RemotePanel echoes a KNX action 2 only after some connection has sent action 1, which makes
    // it the monitor; the telegram arrives only if the listener registration reached the panel.
    conn.sendKNXMessage(new KNXMessage("1/2/3", new byte[] {1}));

    KNXMessage m = seen.poll(10, TimeUnit.SECONDS);
    assertNotNull("no telegram from the monitor", m);
    assertEquals("1/2/3", m.getGroupAddress());
    assertArrayEquals(new byte[] {1}, m.getValue());
  }

  @Test
  public void remotePanelOpensTheScreenEditor() throws Exception {
    final BlockingQueue<String> shown = new ArrayBlockingQueue<String>(5);
    conn.addIPPHandler(new IPPHandler() {
      public void showNavigationEditor() {
        shown.offer("navigation");
      }

      public void showScreenEditor(String screenId) {
        shown.offer(screenId);
      }
    });
    // peer was recorded at login; the message carries the action byte 2 and a screen id, which the
    // client must pass to showScreenEditor.
    Message m = panel.peer.createMessage("IPPCTRL", false);
    m.getOutput().writeByte(2);
    m.getOutput().writeUTF("screen-7");
    m.send();

    assertEquals("screen-7", shown.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void wrongPasswordIsRefused() {
    try {
      // A wrong password makes RemotePanel answer LOGINX with the byte 1, which must surface as
      // LOGIN_FAILED_ERROR_CODE.
      CPClient.openConnection("127.0.0.1", port, "admin", "guess");
      fail("logged in with a wrong password");
    } catch (CPException e) {
      assertEquals(CPException.LOGIN_FAILED_ERROR_CODE, e.getErrorCode());
    }
  }

  @Test
  public void errorReplyOfThePanelIsThrownWithItsCode() {
    try {
      // MISSING was never set, so action 8 finds no key and the panel answers ERROR_RES with
      // BAD_ARGUMENTS_ERROR_CODE, which the client throws.
      conn.getConifgurationManager().getProperty(new CPConfigurationObject("CP-SYS-PREFS", 0),
          new String[] {"CP-SYS-PREFS"}, "MISSING");
      fail("no error for a missing property");
    } catch (CPException e) {
      assertEquals(CPException.BAD_ARGUMENTS_ERROR_CODE, e.getErrorCode());
    }
  }

  @Test
  public void closedConnectionRefusesCalls() {
    // The manager is obtained while the connection is open; calls through it after close must fail
    // with CONNECTION_CLOSED.
    ShellManager shell = conn.getShellManager();
    conn.close();

    assertFalse(conn.isActive());
    try {
      shell.getCurrentScreeen();
      fail("a closed connection was used");
    } catch (CPException e) {
      assertEquals(CPException.CONNECTION_CLOSED, e.getErrorCode());
    }
  }

  /**
   * The remote panel's side of the protocol: login, a property store, the current screen and a
   * KNX bus monitor that reports every telegram sent on the bus.
   */
  static class RemotePanel implements MessageHandler {

    /**
     * Set on a successful login and used by tests to send messages to the client.
     */
    volatile Connection peer;
    private volatile Connection monitor;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * The reported screen until a SHELL action 3 changes it; the id starts at 0.
     */
    private String screenType = "CP-SHELL";
    private int screenId;

    public void processMessage(Connection c, Message m, Packet response) {
      try {
        DataInputStream in = m.getInput();
        byte action = in.readByte();
        if ("LOGINX".equals(m.getType()) && action == 1) {
          // The non-short-circuit & makes both readUTF calls run, so user and password are always
          // consumed.
          boolean ok = "admin".equals(in.readUTF()) & "secret".equals(in.readUTF());
          if (ok) {
            peer = c;
          }
          // The reply byte is 0 on success and 1 on failure.
          response.beginMessage("LOGINX").getOutput().writeByte(ok ? 0 : 1);
        } else if ("CONF".equals(m.getType())) {
          // Four fields joined by "/"; a get finds a value only when it sends the same four fields
          // as the set did.
          String key = in.readUTF() + "/" + in.readInt() + "/" + in.readUTF() + "/" + in.readUTF();
          if (action == 7) {
            properties.put(key, ConfigUtils.readPropertyValue(in));
          } else if (action == 8 && properties.containsKey(key)) {
            ConfigUtils.writePropertyValue(response.beginMessage("CONF").getOutput(), properties.get(key));
          } else {
            // Any other CONF action, and a get of an unknown key, are answered with an error code.
            response.beginMessage("ERROR_RES").getOutput().writeInt(CPException.BAD_ARGUMENTS_ERROR_CODE);
          }
        } else if ("SHELL".equals(m.getType())) {
          if (action == 3) {
            screenType = in.readUTF();
            screenId = in.readInt();
          } else if (action == 4) {
            DataOutputStream out = response.beginMessage("SHELL").getOutput();
            out.writeUTF(screenType);
            out.writeInt(screenId);
          }
        } else if ("KNX".equals(m.getType())) {
          if (action == 1) {
            monitor = c;
          } else if (action == 2 && monitor != null) {
            String groupAddress = in.readUTF();
            // The value is length-prefixed and is forwarded to the monitor with the same layout as
            // the incoming telegram.
            byte[] value = new byte[in.readByte()];
            in.readFully(value);
            Message telegram = monitor.createMessage("KNX_MSG", false);
            telegram.getOutput().writeUTF(groupAddress);
            telegram.getOutput().writeByte(value.length);
            telegram.getOutput().write(value);
            telegram.send();
          }
        }
      } catch (IOException e) {
        // processMessage declares no checked exceptions, so read and write failures are rethrown
        // unchecked.
        throw new IllegalStateException(e);
      }
    }

    public void openChannel(Connection connection, Channel channel) {
      // Channels play no part in this protocol and are closed at once.
      channel.close();
    }
  }
}
