/*
 * Exercises the bje console commands through Panel.command, whose returned text the tests search,
 * and the /config web page through plain HTTP requests on the port in org.osgi.service.http.port.
 * The tests share the panel's state: the group address tests first load the same three addresses
 * through groupAddresses(), and tests that create a dimmer or start a watch undo it in finally.
 * The public helpers file() and groupAddresses() write input files under mbs.storage.root and load
 * them as an installer would.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.zennotec.cp.sys.config.CPConfigManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The service tools (145) as the launcher starts them: the "bje" console commands and the /config
 * page.
 */
public class ConfigToolTest {

  @Test
  public void helpListsTheCommands() {
    String help = Panel.command("help bje");
    assertTrue(help, help.contains("exportproject <-f> <file> - Export project ZIP"));
    assertTrue(help, help.contains("getcurrentscreen - Get current screen"));
    // The trimmed help text has 51 lines, so adding or removing a command changes this count.
    assertEquals(51, help.trim().split("\n").length);
  }

  @Test
  public void configOfTheNetworkIsPrintedAndAPropertyChanged() {
    String config = Panel.command("bje config sys-net");
    assertTrue(config, config.contains("{name: CP-SYS-NET}") && config.contains("PRIM_DNS="));
    // updateproperty takes the service name, -t with its type, then key and value; the following
    // config call shows the stored change.
    assertTrue(Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS dns.tool.test").contains("updated."));
    assertTrue(Panel.command("bje config sys-net").contains("PRIM_DNS=dns.tool.test"));
  }

  @Test
  public void exportedProjectIsImportedBack() throws Exception {
    ServiceTracker manager = new ServiceTracker(Panel.context(), CPConfigManager.class.getName(), null);
    manager.open();
    // Waits up to 10 seconds for a CPConfigManager to register before exporting; null here means
    // none appeared in time.
    assertNotNull(manager.waitForService(10000));
    manager.close();
    File project = new File(System.getProperty("mbs.storage.root"), "tool-project.cp");
    Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS exported.test");
    assertTrue(Panel.command("bje exportproject -f " + project).contains("exported."));
    ZipFile zip = new ZipFile(project);
    // The exported file is a ZIP whose entry names include the CP-SYS-NET configuration.
    assertTrue(zip.stream().anyMatch(e -> e.getName().contains("CP-SYS-NET")));
    zip.close();

    Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS changed.test");
    // Changing the value after the export and then importing must bring back exported.test, so the
    // import has overwritten the live value.
    assertTrue(Panel.command("bje importproject -f " + project).contains("imported."));
    String dns = Panel.command("bje getproperty sys-net -t CP-SYS-NET PRIM_DNS");
    assertTrue(dns, dns.contains("PRIM_DNS=exported.test"));
  }

  @Test
  public void mousePressReachesTheShellAndTheCurrentScreenIsNamed() throws Exception {
    ShellGUITest.shell();
    // The point 400,5 must lie on some item of the shell's scene, or the press below would hit
    // nothing.
    Object item = Gui.call(() -> KUtils.getScene().itemAt(400, 5));
    assertNotNull(item);
    assertTrue(Panel.command("bje mousepress 400 5").contains("mouse pressed."));
    // the item under the point takes the press, or the first of its parents that takes presses
    assertTrue(Gui.call(() -> {
      Object grabber = KUtils.getScene().mouseGrabberItem();
      // Walks from the item up through parentItem until null, comparing each one with the scene's
      // mouse grabber.
      for (QGraphicsItemInterface i = (QGraphicsItemInterface) item; i != null; i = i.parentItem()) {
        if (i == grabber) {
          return true;
        }
      }
      return false;
    }));
    Panel.command("bje mouserelease 400 5");
    // After the release no item holds the mouse grab.
    assertNull(Gui.call(() -> KUtils.getScene().mouseGrabberItem()));

    KShell shell = Panel.service(KShell.class);
    shell.showApplicationGUI("CP-SYS-CONT", -1);
    // The test waits until the shell reports CP-SYS-CONT as active before asking gcs, so the
    // answer reflects the new GUI.
    assertTrue(Gui.waitFor(() -> {
      ApplicationGUI active = shell.getActiveApplicationGUI();
      return active != null && "CP-SYS-CONT".equals(active.getType());
    }));
    // gcs prints the active GUI's type and its id, here the -1 passed to showApplicationGUI.
    assertEquals("currents creen: CP-SYS-CONT -1", Panel.command("bje gcs").trim());
  }

  @Test
  public void anUnknownCommandIsReported() {
    assertEquals("Unknown command!", Panel.command("bje nosuchcommand").trim());
  }

  @Test
  public void aGroupAddressFilterChecksThePartAfterAMiddleStar() {
    // the firmware update control unit (022) is the one whose id matches; the group addresses are units too
    assertTrue(Panel.command("bje ga Firm*Update").contains("Found 1 group addresses"));
    // Keeping the part before the star and changing only the part after it to a word no id
    // contains finds nothing.
    assertTrue(Panel.command("bje ga Firm*Nothing").contains("Found 0 group addresses"));
  }

  /** A file of the run folder with the text, as an installer writes it for the console. */
  public static File file(String name, String text) throws Exception {
    Panel.context();
    File file = new File(System.getProperty("mbs.storage.root"), name);
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  /** The project's group addresses, as an installer loads them: a switch, a percent value, a scene control. */
  public static void groupAddresses() throws Exception {
    // update CP-EIB -1 -f loads the XML as the CP-EIB configuration; each inner config is one
    // group address named by its address, with $TYPE, $FUNCTION and $NAME properties.
    Panel.command("bje update CP-EIB -1 -f " + file("tool-eib.xml", "<config name='CP-EIB'>"
        + "<config name='1/2/0'><property key='$TYPE' value='UINT8' type='string'/><property key='$FUNCTION' value='5.010' type='string'/><property key='$NAME' value='Scene control' type='string'/></config>"
        + "<config name='1/1/3'><property key='$TYPE' value='UINT1' type='string'/><property key='$FUNCTION' value='1.001' type='string'/><property key='$NAME' value='Wake light' type='string'/></config>"
        + "<config name='1/1/7'><property key='$TYPE' value='UINT8' type='string'/><property key='$FUNCTION' value='5.001' type='string'/><property key='$NAME' value='Dimmer' type='string'/></config></config>"));
  }

  @Test
  public void groupAddressesWrittenFromTheConsoleReachTheDataPointsOfADimmer() throws Exception {
    groupAddresses();
    // Creates dimmer 31 with DP0 bound to the switch 1/1/3 and DP2 to the percent value 1/1/7, so
    // writes to those addresses reach getDataPointValue(0) and getDataPointValue(2).
    assertTrue(Panel.command("bje create CP-DIM 31 -f " + file("tool-dim.xml", "<config name='CP-DIM'><property key='$DP2_DATATYPE' value='5' type='byte'/>"
        + "<config name='DATA_POINTS'><config name='DP0'><property key='$ADDR0' value='knx://1/1/3' type='string'/></config>"
        + "<config name='DP2'><property key='$ADDR0' value='knx://1/1/7' type='string'/></config></config></config>")).contains("create."));
    ApplicationService dimmer = Panel.service(ApplicationManager.class).getApplication("CP-DIM", 31);
    try {
      assertTrue(Panel.command("bje ga 1/1/3 -value").contains("[0] (value) = Boolean"));
      // A switch value true is sent as the single byte 1.
      assertTrue(Panel.command("bje ga 1/1/3 -value true").contains("bytes:{1}, value:true"));
      // switched on at its minimum, the dimmer goes to its maximum first
      for (int i = 0; i < 50 && !Long.valueOf(100).equals(dimmer.getDataPointValue(2)); i++) {
        Thread.sleep(100);
      }
      // A percent value is scaled to one byte: 40 × 255 / 100 = 102.
      assertTrue(Panel.command("bje ga 1/1/7 -value 40").contains("bytes:{102}, value:40"));
      // Like the loop above, polls every 100 ms for at most 50 rounds, about 5 seconds, because
      // the data point follows the write later; the assertions after the loops fail if the value
      // never arrives.
      for (int i = 0; i < 50 && !Long.valueOf(40).equals(dimmer.getDataPointValue(2)); i++) {
        Thread.sleep(100);
      }
      assertEquals(Boolean.TRUE, dimmer.getDataPointValue(0));
      assertEquals(Long.valueOf(40), dimmer.getDataPointValue(2));
      // what doesn't fit the type is refused: a switch takes true or false, a percent 0 to 100
      assertTrue(Panel.command("bje ga 1/1/3 -value 1").contains("Not a Boolean (true or false): 1"));
      String refused = Panel.command("bje ga 1/1/7 -value 150");
      // 150 is over 100, so the write is refused and the reported bytes stay {102} from the last
      // accepted value.
      assertTrue(refused, refused.contains("Cannot change GA value") && refused.contains("bytes:{102}"));
    } finally {
      // Deleting the dimmer lets a later run create id 31 again.
      Panel.command("bje delete CP-DIM 31");
    }
  }

  @Test
  public void watchedGroupAddressListsItsWrites() throws Exception {
    groupAddresses();
    // The watch reply names the address, its type and its name as loaded by groupAddresses().
    assertTrue(Panel.command("bje ga 1/1/3 -watch").contains("start watching for GA 1/1/3 [UINT1], (Wake light)"));
    try {
      Panel.command("bje ga 1/1/3 -value true");
      Panel.command("bje ga 1/1/3 -value false");
      String history = "";
      for (int i = 0; i < 50 && !history.contains("total events: 2"); i++) {
        Thread.sleep(100);
        history = Panel.command("bje ga 1/1/3 -history");
      }
      assertTrue(history, history.contains("total events: 2"));
      // on > 0 shows that the true write was recorded, and comparing the indexes shows it comes
      // before the false write's PDU {0}.
      int on = history.indexOf("var: PDU = {1}");
      assertTrue(history, on > 0 && on < history.indexOf("var: PDU = {0}"));
    } finally {
      // Stops the watch so later writes to 1/1/3 are not recorded.
      Panel.command("bje ga 1/1/3 -nowatch");
    }
  }

  @Test
  public void aReadOptionWithAWordAfterItWritesNothingToTheGroupAddress() throws Exception {
    groupAddresses();
    Panel.command("bje ga 1/1/3 -value false");
    // -history followed by the word true only reads the history, so the value stays false, where
    // -value true would switch it on.
    Panel.command("bje ga 1/1/3 -history true");
    String ga = Panel.command("bje ga 1/1/3");
    assertTrue(ga, ga.contains("value:false"));
  }

  @Test
  public void configPageListsTheServices() throws Exception {
    Panel.context();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
        + System.getProperty("org.osgi.service.http.port") + "/config?a=showall").openConnection();
    // a=showall lists the services under a SERVICES node, with a link per configuration service,
    // such as CP-SYS-NET with id -1.
    assertEquals(200, c.getResponseCode());
    String page = new String(c.getInputStream().readAllBytes());
    assertTrue(page, page.contains("<div class='node'>SERVICES</div>"));
    assertTrue(page, page.contains("href='?a=showcp&type=CP-SYS-NET&id=-1'"));
  }

  @Test
  public void configPageShowsAGroupAddressPropertyUpdatedThere() throws Exception {
    groupAddresses();
    String page = "http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port")
        + "/config?type=CP-EIB&id=-1&path=CP-EIB%7C1%2F1%2F3";
    assertTrue(new String(new URL(page + "&a=showup").openStream().readAllBytes()).contains("value='Wake light'"));
    // %24NAME decodes to $NAME and + to a space, so this Update sets the name to Bed light.
    String updated = new String(new URL(page + "&a=prop&sub=Update&key=%24NAME&value=Bed+light&objType=string")
        .openStream().readAllBytes());
    assertTrue(updated, updated.contains("value='Bed light'"));
    // Removing $FUNCTION drops its value 1.001 from the page while the updated name remains.
    String removed = new String(new URL(page + "&a=prop&sub=Remove&key=%24FUNCTION").openStream().readAllBytes());
    assertTrue(removed, removed.contains("value='Bed light'") && !removed.contains("value='1.001'"));
  }
}
