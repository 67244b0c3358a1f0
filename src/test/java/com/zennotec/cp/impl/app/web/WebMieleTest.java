/*
 * Checks the gateway page and the frames page. configurable finds the CPConfigurable registered
 * under an appType. gatewayAt clears the portal's configuration, gives CP-MIELE-GW a full gateway
 * configuration and sends shell-inited so both pages exist. The @After method sets the gateway's
 * configuration to null again, so no later test starts with a gateway. The frames test creates a
 * CP-MIELE instance 7 before calling gatewayAt, so it already exists when the inited event is
 * sent.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The Miele pages (087): the gateway settings of 018's CP-MIELE-GW and the appliance of each
 * CP-MIELE frame, through the launcher and real
 * HTTP.
 */
public class WebMieleTest {

  private static CPConfigurable configurable(String appType) throws Exception {
    // getServiceReferences returns null when nothing matches the filter, so refs[0] throws; when
    // several match, the first is used.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=" + appType + ")");
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  @After
  public void noGateway() throws Exception {
    configurable("CP-MIELE-GW").setConfig(null);
  }

  /** The gateway page is there once CP-MIELE-GW has a configuration when the shell is ready. */
  private static void gatewayAt(String address) throws Exception {
    configurable("CP-WEBPORTAL").setConfig(null);
    ConfigNode node = new ConfigNode();
    node.setProperty("IP_ADDR", address);
    node.setProperty("PORT", Integer.valueOf(80));
    node.setProperty("ROOT", "export");
    node.setProperty("POLL_CYCLE", Integer.valueOf(60));
    // The configuration is set before the inited event is sent, since the page only comes if
    // CP-MIELE-GW has one when the shell is ready.
    configurable("CP-MIELE-GW").setConfig(node);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
  }

  @Test
  public void gatewayPageStoresTheAddress() throws Exception {
    gatewayAt("127.0.0.9");
    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/mielegw?iId=-1").body;
    assertTrue(page, page.contains("name=\"IP_ADDR\" class=\"text\" value=\"127.0.0.9\""));

    // All four gateway fields are posted, not only IP_ADDR; PORT goes as the text "8081" and must
    // be stored as an Integer.
    b.post("/wgui/main", "cId", "62099", "iId", "-1", "eId", "200",
        "IP_ADDR", "127.0.0.10", "PORT", "8081", "ROOT", "export", "POLL_CYCLE", "60");
    assertEquals("127.0.0.10", configurable("CP-MIELE-GW").getConfig().getProperty("IP_ADDR"));
    assertEquals(Integer.valueOf(8081), configurable("CP-MIELE-GW").getConfig().getProperty("PORT"));
  }

  @Test
  public void framesPageShowsTheApplianceOfEachFrame() throws Exception {
    Panel.context();
    ConfigNode frame = new ConfigNode();
    frame.setName("CP-MIELE");
    frame.setProperty("UID", "000555000555");
    ConfigDBUtils.saveConfig(new String[] {"CP-MIELE_7"}, frame);
    // createApplication returns the instance number, 7, which matches the "CP-MIELE_7" key the
    // frame was saved under.
    assertEquals(7, Panel.service(ApplicationManager.class).createApplication("CP-MIELE", 7));
    gatewayAt("127.0.0.9");

    String page = new Browser().login("admin", "admin").get("/web/apps/mieleframes?iId=-1").body;
    // The page must list the frame's UID, which came only from the saved configuration.
    assertTrue(page, page.contains("000555000555"));
  }
}
