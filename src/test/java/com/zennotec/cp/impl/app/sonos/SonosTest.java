package com.zennotec.cp.impl.app.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.IPv4EntryDialog;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.impl.gui.sonos.settings.SonosSettingsProvider;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The Sonos service CP-SONOS (006) with its console group sonos and its Qt settings (125), on a loopback stand-in of a
 * speaker that answers the UPnP control requests and records them.
 */
public class SonosTest {

  private static ServerSocket speaker;
  /**
   * The accept thread appends while the test thread reads, so a copy-on-write list lets both run
   * without locking.
   */
  private static final List<String> received = new CopyOnWriteArrayList<String>();

  @BeforeClass
  public static void setUp() throws Exception {
    Panel.context();
    // Port 0 lets the system pick a free port, and the address is the same one saved below as
    // ROOM1's ADDRESS, so the service's requests to that room land here.
    speaker = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.4"));
    Thread t = new Thread(SonosTest::accept, "Sonos speaker stand-in");
    // As a daemon the blocking accept loop does not keep the JVM alive after the tests end.
    t.setDaemon(true);
    t.start();
    // The port is only known once the socket is bound, and the property is set before the
    // application is created below.
    System.setProperty("bje.cp.sonos.port", String.valueOf(speaker.getLocalPort()));

    ConfigNode config = new ConfigNode();
    config.setName("CP-SONOS");
    ConfigNode room = new ConfigNode();
    room.setName("ROOM1");
    room.setProperty("ADDRESS", "127.0.0.4");
    config.addChild(room);
    // The key is the type, an underscore and the instance number, matching the -1 passed to
    // createApplication.
    ConfigDBUtils.saveConfig(new String[] {"CP-SONOS_-1"}, config);
    // createApplication is expected to give back the instance number -1 it was asked to create.
    assertEquals(-1, Panel.service(ApplicationManager.class).createApplication("CP-SONOS", -1));
  }

  /** The speaker: each request's path, SOAP action and body are recorded; the action answers empty. */
  private static void accept() {
    // Serves one connection per pass and closes it through try-with-resources, until the server
    // socket is closed.
    while (!speaker.isClosed()) {
      try (Socket s = speaker.accept()) {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The header is read a byte at a time up to the blank line; ISO-8859-1 maps each byte to
        // exactly one char, so the text matches the bytes read.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
          head.write(in.read());
        }
        String h = head.toString("ISO-8859-1");
        // The request line reads like "POST /MediaRenderer/AVTransport/Control HTTP/1.1", so its
        // second token is the path.
        String path = h.split(" ")[1];
        String action = "";
        int length = 0;
        for (String line : h.split("\r\n")) {
          if (line.toLowerCase().startsWith("soapaction:")) {
            // A header such as SOAPAction: "urn:schemas-upnp-org:service:AVTransport:1#Play"
            // leaves Play once the text up to '#' and the quotes are removed.
            action = line.substring(line.indexOf('#') + 1).replace("\"", "").trim();
          } else if (line.toLowerCase().startsWith("content-length:")) {
            // 15 is the length of "content-length:"; without that header length stays 0 and no
            // body is read.
            length = Integer.parseInt(line.substring(15).trim());
          }
        }
        byte[] body = in.readNBytes(length);
        // An entry reads "path action body", which is what last() hands the tests.
        received.add(path + " " + action + " " + new String(body, "UTF-8"));
        // The reply holds only an empty element named after the action plus "Response", so no
        // answer from here carries a value.
        byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
            + "Response xmlns:u=\"urn:schemas-upnp-org:service:x:1\"></u:" + action + "Response></s:Body></s:Envelope>")
            .getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        // Content-Length counts the reply's bytes, and Connection: close tells the client this
        // connection carries one exchange only.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply);
        out.flush();
      } catch (Exception e) {
        // closed
      }
    }
  }

  private static String last() {
    // Gives "" when nothing was recorded, so a startsWith check fails with a readable message
    // instead of an index exception.
    return received.isEmpty() ? "" : received.get(received.size() - 1);
  }

  @Test
  public void consoleListsTheRoomPlaysAndSetsTheVolume() {
    assertEquals("Service running: true", Panel.command("sonos running").trim());
    assertTrue(Panel.command("sonos ls").startsWith("Room 1: 127.0.0.4"));

    assertEquals("play", Panel.command("sonos play 127.0.0.4").trim());
    assertTrue(last(), last().startsWith("/MediaRenderer/AVTransport/Control Play "));

    assertEquals("volume", Panel.command("sonos volume 127.0.0.4 30").trim());
    assertTrue(last(), last().startsWith("/MediaRenderer/RenderingControl/Control SetVolume "));
    assertTrue(last(), last().contains("<DesiredVolume>30</DesiredVolume>"));
    // The server's replies carry no values, so the 30 shown here cannot come from the speaker's
    // answer.
    assertEquals("Volume: 30", Panel.command("sonos volume 127.0.0.4").trim());
  }

  @Test
  public void roomAddressesAreSavedFromTheSettings() throws Exception {
    MultipleEntries entries = null;
    for (ServiceReference ref : Panel.context().getServiceReferences(MultipleEntries.class.getName(), null)) {
      // If several providers match, the last one found is used.
      if (Panel.context().getService(ref) instanceof SonosSettingsProvider) {
        entries = (MultipleEntries) Panel.context().getService(ref);
      }
    }
    assertNotNull("the Sonos settings", entries);
    final MultipleEntries sonos = entries;
    Gui.start();
    KComponent panel = Gui.call(() -> sonos.createPanel("SonosIPConfigs"));
    KList rooms = (KList) Gui.call(() -> find(panel, KList.class));
    // The one entry is ROOM1 from setUp.
    assertEquals(1, rooms.getElementsCount());

    ((SaveButtonPressHandler) panel).onSaveButtonPressed();
    assertEquals("Service running: true", Panel.command("sonos running").trim());
    assertTrue(Panel.command("sonos ls").startsWith("Room 1: 127.0.0.4"));
  }

  @Test
  public void theAddressDialogOpensAgainAfterAnEmptyEntry() throws Exception {
    MultipleEntries entries = null;
    for (ServiceReference ref : Panel.context().getServiceReferences(MultipleEntries.class.getName(), null)) {
      if (Panel.context().getService(ref) instanceof SonosSettingsProvider) {
        entries = (MultipleEntries) Panel.context().getService(ref);
      }
    }
    // Unlike the previous test, there is no null check here, so a missing provider fails inside
    // the Gui.call below.
    final MultipleEntries sonos = entries;
    Gui.start();
    KComponent panel = Gui.call(() -> sonos.createPanel("SonosIPConfigs"));
    // The push button is searched inside the labeled component, not in the whole panel.
    KPushButton button = (KPushButton) Gui.call(() -> find(find(panel, KLabeledComponent.class), KPushButton.class));
    IPv4EntryDialog dialog = Gui.call(IPv4EntryDialog::getInstance);
    Gui.touch(button, 5, 5);
    assertTrue(Gui.waitFor(() -> dialog.isShown()));
    // every field emptied, then OK: the dialog gives no address
    Gui.run(() -> dialog.setAddress(null));
    Gui.run(() -> dialog.releasedShort(7));
    // After an entry with no address the button shows a single space.
    assertTrue(Gui.waitFor(() -> !dialog.isShown() && " ".equals(button.getText())));
    Gui.touch(button, 5, 5);
    assertTrue("the dialog opens again", Gui.waitFor(() -> dialog.isShown()));
    Gui.run(() -> dialog.releasedShort(6));
  }

  /**
   * Searches depth-first, the node itself before its children and children in their order, so the
   * first match in that order wins; null means no match, and a child that is not a KComponent
   * fails the cast.
   */
  static KComponent find(KComponent c, Class<?> type) {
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
  public void ringtonesAreServedOverHttp() throws Exception {
    File sounds = new File(System.getProperty("mbs.storage.root"), "resources/sounds");
    sounds.mkdirs();
    // The file goes under the storage root's resources/sounds, and the same bytes are expected
    // back from the /sonos/ringtones path.
    Files.write(new File(sounds, "bell.wav").toPath(), "RIFF".getBytes("ISO-8859-1"));
    URL url = new URL("http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port") + "/sonos/ringtones/bell.wav");
    try (InputStream in = url.openStream()) {
      assertEquals("RIFF", new String(in.readAllBytes(), "ISO-8859-1"));
    }
  }

  @Test
  public void unreachableSpeakerIsNotPlayed() {
    RoomImpl room = new RoomImpl("127.0.0.5");
    try {
      room.play();
      // fail throws an AssertionError, which the catch of Exception below does not take, so a play
      // that succeeds fails the test.
      fail("no speaker there");
    } catch (Exception e) {
      assertFalse(room.isOnline());
    }
  }
}
