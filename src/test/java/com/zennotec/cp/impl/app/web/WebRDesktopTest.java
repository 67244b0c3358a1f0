/*
 * Tests the remote desktop settings page of CP-REMOTE over real HTTP. Before each test, the portal
 * login is reset, and CP-REMOTE gets a configuration with the server off and a known user and
 * password, followed by a shell-inited event. Tests post the form and then check CP-REMOTE's
 * stored configuration and the files at the path held in system property bje.cp.vnc.config.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The remote desktop page (094) of the VNC server settings of CP-REMOTE (140), through the
 * launcher and real HTTP.
 */
public class WebRDesktopTest {

  private static final String RDESKTOP = "/web/apps/rdesktop?iId=-1";

  /**
   * Returns the first CPConfigurable registered with the given appType; with none registered, refs
   * is null and the index access throws.
   */
  private static CPConfigurable configurable(String appType) throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=" + appType + ")");
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  private static CPConfigurable remote() throws Exception {
    return configurable("CP-REMOTE");
  }

  /**
   * Each test starts from a configured, stopped server and the default portal login. The page is
   * there once CP-REMOTE has a configuration when the shell reports it is ready.
   */
  @Before
  public void stoppedServer() throws Exception {
    configurable("CP-WEBPORTAL").setConfig(null);
    ConfigNode node = new ConfigNode();
    node.setProperty("DESKTOP_ACTIVE", Boolean.FALSE);
    node.setProperty("DESKTOP_USER", "ann");
    node.setProperty("DESKTOP_PWD", "old");
    remote().setConfig(node);
    // EventAdmin.sendEvent returns only after the handlers have run, so whatever reacts to the
    // event has finished before the test's first request.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));
  }

  @Test
  public void turningTheServerOnStoresItAndStartsTheServer() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    String page = b.get(RDESKTOP).body;
    assertTrue(page, page.contains("name=\"DESKTOP_ACTIVE\""));
    assertTrue(page, page.contains("name=\"DESKTOP_USER\" class=\"text\" value=\"ann\""));
    // The element with id c51004 appears at most once: its first and last index are the same.
    assertEquals(page, page.indexOf("id=\"c51004\""), page.lastIndexOf("id=\"c51004\""));

    b.post("/wgui/main", "cId", "51099", "iId", "-1", "eId", "200",
        "DESKTOP_ACTIVE", "true", "DESKTOP_USER", "joe", "DESKTOP_PWD", "new", "DESKTOP_PWD_CONFIRM", "new");
    assertEquals(Boolean.TRUE, remote().getConfig().getProperty("DESKTOP_ACTIVE"));
    // The VNC settings file holds the new password, and the .state file beside it holds the
    // running state, timeout and user.
    String settings = new String(Files.readAllBytes(new File(System.getProperty("bje.cp.vnc.config")).toPath()));
    assertTrue(settings, settings.contains("PASSWORD=\"new\""));
    assertEquals("running timeout=120 user=joe",
        new String(Files.readAllBytes(new File(System.getProperty("bje.cp.vnc.config") + ".state").toPath())).trim());
  }

  @Test
  public void aUserNameBeyondAsciiIsRefused() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    b.post("/wgui/main", "cId", "51099", "iId", "-1", "eId", "200",
        "DESKTOP_ACTIVE", "true", "DESKTOP_USER", "jos\u00e9", "DESKTOP_PWD", "old", "DESKTOP_PWD_CONFIRM", "old");
    assertTrue(b.body, b.body.contains("username.error"));
    assertEquals(Boolean.FALSE, remote().getConfig().getProperty("DESKTOP_ACTIVE"));
    assertEquals("ann", remote().getConfig().getProperty("DESKTOP_USER"));
  }
}
