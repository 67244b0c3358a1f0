package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The Miele pages (087): the gateway settings of 018's CP-MIELE-GW, through the launcher and real
 * HTTP.
 */
public class WebMieleTest {

  private static CPConfigurable configurable(String appType) throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=" + appType + ")");
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  @After
  public void noGateway() throws Exception {
    configurable("CP-MIELE-GW").setConfig(null);
  }

  @Test
  public void gatewayPageStoresTheAddress() throws Exception {
    configurable("CP-WEBPORTAL").setConfig(null);
    ConfigNode node = new ConfigNode();
    node.setProperty("IP_ADDR", "127.0.0.9");
    node.setProperty("PORT", Integer.valueOf(80));
    node.setProperty("ROOT", "export");
    node.setProperty("POLL_CYCLE", Integer.valueOf(60));
    configurable("CP-MIELE-GW").setConfig(node);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/mielegw?iId=-1").body;
    assertTrue(page, page.contains("name=\"IP_ADDR\" class=\"text\" value=\"127.0.0.9\""));

    b.post("/wgui/main", "cId", "62099", "iId", "-1", "eId", "200",
        "IP_ADDR", "127.0.0.10", "PORT", "8081", "ROOT", "export", "POLL_CYCLE", "60");
    assertEquals("127.0.0.10", configurable("CP-MIELE-GW").getConfig().getProperty("IP_ADDR"));
    assertEquals(Integer.valueOf(8081), configurable("CP-MIELE-GW").getConfig().getProperty("PORT"));
  }
}
