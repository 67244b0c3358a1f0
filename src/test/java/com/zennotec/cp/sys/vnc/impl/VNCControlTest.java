/*
 * Drives the CP-REMOTE configuration service and checks its two outputs: the settings file named
 * by bje.cp.vnc.config, read as lines, and the server state kept in the same path plus .state.
 * Each test enables the server through setConfig with a node from config() and turns it off with
 * setConfig(null). After that call, provider() no longer finds a settings provider from
 * VNCControl.
 */
package com.zennotec.cp.sys.vnc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * Remote desktop (CP-REMOTE): its configuration is written to the VNC server settings file
 * (bje.cp.vnc.config) and the update script (bje.cp.vnc.script) starts or stops the server.
 */
public class VNCControlTest {

  private static CPConfigurable remote() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-REMOTE)");
    // Failing here gives an assertion instead of a NullPointerException when no CP-REMOTE service
    // is registered.
    assertNotNull(refs);
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  /**
   * DESKTOP_USER is not set here; the test that needs a user adds it to the returned node.
   */
  private static ConfigNode config(boolean active, String password, Object timeout) {
    ConfigNode node = new ConfigNode();
    node.setProperty("DESKTOP_ACTIVE", Boolean.valueOf(active));
    node.setProperty("DESKTOP_PWD", password);
    node.setProperty("DESKTOP_TIMEOUT", timeout);
    return node;
  }

  private static List<String> settings() throws Exception {
    return Files.readAllLines(new File(System.getProperty("bje.cp.vnc.config")).toPath());
  }

  private static String serverState() throws Exception {
    // The trimmed content is either stopped or running with its timeout and user, for example
    // running timeout=30 user=none.
    return new String(Files.readAllBytes(new File(System.getProperty("bje.cp.vnc.config") + ".state").toPath())).trim();
  }

  private static SystemSettingsProvider provider() {
    ServiceReference[] refs;
    try {
      refs = Panel.context().getServiceReferences(SettingsProvider.class.getName(), null);
    } catch (Exception e) {
      // Wrapping the checked exception lets provider() be called without a throws clause.
      throw new IllegalStateException(e);
    }
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object p = Panel.context().getService(refs[i]);
      // A prefix match also accepts nested or anonymous classes of VNCControl, whose names begin
      // with VNCControl$.
      if (p.getClass().getName().startsWith(VNCControl.class.getName())) {
        return (SystemSettingsProvider) p;
      }
    }
    return null;
  }

  @Test
  public void theConfigurationStartsAndStopsTheServer() throws Exception {
    CPConfigurable remote = remote();
    remote.setConfig(config(true, "se\"cret", Integer.valueOf(30)));
    List<String> lines = settings();
    assertTrue(lines.toString(), lines.contains("START=\"yes\""));
    // The password is written inside double quotes with its own quote escaped: se"cret becomes
    // "se\"cret".
    assertTrue(lines.toString(), lines.contains("PASSWORD=\"se\\\"cret\""));
    assertTrue(lines.toString(), lines.contains("CLIENT_TIMEOUT=\"30\""));
    assertEquals("running timeout=30 user=none", serverState());
    SystemSettingsProvider provider = provider();
    assertNotNull(provider);
    assertEquals("DESKTOP_ACTIVE", provider.getProperties()[0].getConfigKey());
    assertEquals(Boolean.TRUE, provider.getProperties()[0].getDefaultValue());

    remote.setConfig(null);
    assertTrue(settings().contains("START=\"no\""));
    assertEquals("stopped", serverState());
    assertNull(provider());
  }

  @Test
  public void theServerReadsBackTheConfiguredUserAndPassword() throws Exception {
    CPConfigurable remote = remote();
    try {
      ConfigNode node = config(true, "pa$$w0rd\\", Integer.valueOf(30));
      node.setProperty("DESKTOP_USER", "ad$min");
      remote.setConfig(node);
      List<String> lines = settings();
      // Both $ signs and the trailing backslash are escaped, so pa$$w0rd\ is written as
      // pa\$\$w0rd\\, while the state shows the user ad$min unescaped as the server read it back.
      assertTrue(lines.toString(), lines.contains("PASSWORD=\"pa\\$\\$w0rd\\\\\""));
      assertEquals("running timeout=30 user=ad$min", serverState());
    } finally {
      remote.setConfig(null);
    }
  }

  @Test
  public void aTimeoutOutOfRangeFallsBackTo120AndMinusOneLeavesItOut() throws Exception {
    CPConfigurable remote = remote();
    try {
      // 2000 is outside the accepted timeout range, so 120 is written instead; -1 then drops the
      // CLIENT_TIMEOUT line and the state reports timeout=none.
      remote.setConfig(config(true, "", Integer.valueOf(2000)));
      assertTrue(settings().contains("CLIENT_TIMEOUT=\"120\""));
      remote.setConfig(config(true, "", Integer.valueOf(-1)));
      for (String line : settings()) {
        assertFalse(line, line.startsWith("CLIENT_TIMEOUT"));
      }
      assertEquals("running timeout=none user=none", serverState());
    } finally {
      // setConfig(null) stops the server so the next test starts with it stopped.
      remote.setConfig(null);
    }
  }
}
