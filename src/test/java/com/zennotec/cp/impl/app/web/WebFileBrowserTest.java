package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Dictionary;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The file browser page (080) of the network shares of CP-FILE, through the launcher and real
 * HTTP.
 */
public class WebFileBrowserTest {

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

  /** A share added on the page, with its path typed in, is stored in CP-FILE's configuration. */
  @Test
  public void anAddedShareIsStored() throws Exception {
    ConfigNode config = new ConfigNode();
    config.setName("CP-FILE");
    files().setConfig(config);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/filebrowser?iId=-1").body;
    assertTrue(page, page.contains("name=\"NET_SHARE_PATH\""));
    b.post("/wgui/main", "cId", "12795", "iId", "-1");
    b.post("/wgui/main", "cId", "12799", "iId", "-1", "eId", "200",
        "NET_SHARE_NAME", "Music", "NET_SHARE_PATH", "//127.0.0.1/music", "NET_SHARE_USER", "ann");
    ConfigNode share = files().getConfig().getChild("SHARE1");
    assertEquals("//127.0.0.1/music", share.getProperty("NET_SHARE_PATH"));
    assertEquals("ann", share.getProperty("NET_SHARE_USER"));
  }
}
