package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    assertEquals(51, help.trim().split("\n").length);
  }

  @Test
  public void configOfTheNetworkIsPrintedAndAPropertyChanged() {
    String config = Panel.command("bje config sys-net");
    assertTrue(config, config.contains("{name: CP-SYS-NET}") && config.contains("PRIM_DNS="));
    assertTrue(Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS dns.tool.test").contains("updated."));
    assertTrue(Panel.command("bje config sys-net").contains("PRIM_DNS=dns.tool.test"));
  }

  @Test
  public void exportedProjectIsImportedBack() throws Exception {
    ServiceTracker manager = new ServiceTracker(Panel.context(), CPConfigManager.class.getName(), null);
    manager.open();
    assertNotNull(manager.waitForService(10000));
    manager.close();
    File project = new File(System.getProperty("mbs.storage.root"), "tool-project.cp");
    Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS exported.test");
    assertTrue(Panel.command("bje exportproject -f " + project).contains("exported."));
    ZipFile zip = new ZipFile(project);
    assertTrue(zip.stream().anyMatch(e -> e.getName().contains("CP-SYS-NET")));
    zip.close();

    Panel.command("bje updateproperty sys-net -t CP-SYS-NET PRIM_DNS changed.test");
    assertTrue(Panel.command("bje importproject -f " + project).contains("imported."));
    String dns = Panel.command("bje getproperty sys-net -t CP-SYS-NET PRIM_DNS");
    assertTrue(dns, dns.contains("PRIM_DNS=exported.test"));
  }

  @Test
  public void mousePressReachesTheShellAndTheCurrentScreenIsNamed() throws Exception {
    ShellGUITest.shell();
    Object item = Gui.call(() -> KUtils.getScene().itemAt(400, 5));
    assertNotNull(item);
    assertTrue(Panel.command("bje mousepress 400 5").contains("mouse pressed."));
    // the item under the point takes the press, or the first of its parents that takes presses
    assertTrue(Gui.call(() -> {
      Object grabber = KUtils.getScene().mouseGrabberItem();
      for (QGraphicsItemInterface i = (QGraphicsItemInterface) item; i != null; i = i.parentItem()) {
        if (i == grabber) {
          return true;
        }
      }
      return false;
    }));
    Panel.command("bje mouserelease 400 5");
    assertNull(Gui.call(() -> KUtils.getScene().mouseGrabberItem()));

    KShell shell = Panel.service(KShell.class);
    shell.showApplicationGUI("CP-SYS-CONT", -1);
    assertTrue(Gui.waitFor(() -> {
      ApplicationGUI active = shell.getActiveApplicationGUI();
      return active != null && "CP-SYS-CONT".equals(active.getType());
    }));
    assertEquals("currents creen: CP-SYS-CONT -1", Panel.command("bje gcs").trim());
  }

  @Test
  public void anUnknownCommandIsReported() {
    assertEquals("Unknown command!", Panel.command("bje nosuchcommand").trim());
  }

  @Test
  public void aGroupAddressFilterChecksThePartAfterAMiddleStar() {
    // the firmware update control unit (022) is the one control unit of the program
    assertTrue(Panel.command("bje ga Firm*Update").contains("Found 1 group addresses"));
    assertTrue(Panel.command("bje ga Firm*Nothing").contains("Found 0 group addresses"));
  }

  @Test
  public void configPageListsTheServices() throws Exception {
    Panel.context();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
        + System.getProperty("org.osgi.service.http.port") + "/config?a=showall").openConnection();
    assertEquals(200, c.getResponseCode());
    String page = new String(c.getInputStream().readAllBytes());
    assertTrue(page, page.contains("<div class='node'>SERVICES</div>"));
    assertTrue(page, page.contains("href='?a=showcp&type=CP-SYS-NET&id=-1'"));
  }
}
