package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The file browser page (080) of the network shares of CP-FILE, through the launcher and real
 * HTTP.
 */
public class WebFileBrowserTest {

  /**
   * Waits up to 300 tries of 100 ms, about 30 s, for the manager and CP-FILE instance -1. Returns
   * null if they never appear.
   */
  private static ApplicationService files() throws Exception {
    for (int i = 0; i < 300; i++) {
      ApplicationManager manager = Panel.service(ApplicationManager.class);
      if (manager != null && manager.getApplication("CP-FILE", -1) != null) {
        return manager.getApplication("CP-FILE", -1);
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** The value the page shows in a text field. */
  private static String shown(String page, String name) {
    // Captures the value attribute up to the next quote. A field not rendered this way fails at
    // the find.
    Matcher m = Pattern.compile("name=\"" + name + "\" class=\"text\" value=\"([^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  /**
   * A share added on the page, with its path typed in, is stored in CP-FILE's configuration; the USB stick's
   * and SD card's names, sent as the page shows them, stay their defaults.
   */
  @Test
  public void anAddedShareIsStored() throws Exception {
    ConfigNode config = new ConfigNode();
    config.setName("CP-FILE");
    // Starts from an empty CP-FILE configuration, so the share added here is the one found under
    // SHARE1.
    files().setConfig(config);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/filebrowser?iId=-1").body;
    assertTrue(page, page.contains("name=\"NET_SHARE_PATH\""));
    // A post without an event comes before the save of the fields.
    b.post("/wgui/main", "cId", "12795", "iId", "-1");
    // The USB and SD names are posted as the page showed them.
    b.post("/wgui/main", "cId", "12799", "iId", "-1", "eId", "200", "STORAGE_USB", shown(page, "STORAGE_USB"),
        "STORAGE_SD", shown(page, "STORAGE_SD"), "NET_SHARE_NAME", "Music", "NET_SHARE_PATH", "//127.0.0.1/music",
        "NET_SHARE_USER", "ann");
    ConfigNode share = files().getConfig().getChild("SHARE1");
    assertEquals("//127.0.0.1/music", share.getProperty("NET_SHARE_PATH"));
    assertEquals("ann", share.getProperty("NET_SHARE_USER"));
    // Sending the shown names back leaves both properties unset, so defaults are not written into
    // the configuration.
    assertNull(files().getConfig().getProperty("STORAGE_USB"));
    assertNull(files().getConfig().getProperty("STORAGE_SD"));
  }
}
