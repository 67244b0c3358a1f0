/*
 * Checks that a property set through the CP-SYS-HKEY configurable is seen both by the live service
 * and by a fresh DefaultCPConfigurable for the same type and id -1. The configuration is cleared
 * afterwards.
 */
package com.zennotec.cp.impl.sys.hotkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The hotkey names' configuration (CP-SYS-HKEY) that 021 registers beside its hotkeys.
 */
public class HotkeyConfigTest {

  @Test
  public void hotkeyNamesAreRegisteredAndKept() throws Exception {
    // The filter requires appId=-1; getServiceReferences yields null when no such service exists.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(&(appType=CP-SYS-HKEY)(appId=-1))");
    assertNotNull("CP-SYS-HKEY is registered", refs);
    CPConfigurable hkeys = (CPConfigurable) Panel.context().getService(refs[0]);
    ConfigNode root = new ConfigNode();
    root.setName("CP-SYS-HKEY");
    ConfigNode key = new ConfigNode();
    key.setName("KEY1");
    root.addChild(key);
    // A root with a single KEY1 child gives setProperty the path CP-SYS-HKEY/KEY1 to write into.
    hkeys.setConfig(root);
    try {
      hkeys.setProperty(new String[] {"CP-SYS-HKEY", "KEY1"}, "NAME", "Lights");
      assertEquals("Lights", hkeys.getConfig().getChild("KEY1").getProperty("NAME"));
      // kept in the configuration DB, as the next start reads it
      assertEquals("Lights", new DefaultCPConfigurable("CP-SYS-HKEY", -1).getConfig().getChild("KEY1").getProperty("NAME"));
    } finally {
      // Cleared in finally so that KEY1 and its name do not carry over into later tests.
      hkeys.setConfig(null);
    }
  }
}
