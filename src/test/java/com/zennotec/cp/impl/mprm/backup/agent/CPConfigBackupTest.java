package com.zennotec.cp.impl.mprm.backup.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The remote-management backup of the panel's configuration (129's agent over 132's engine), as
 * the mPRM backup service calls it.
 */
public class CPConfigBackupTest {

  @Test
  public void backupRestoresToTheSameConfiguration() throws Exception {
    BackupProvider backup = backup();
    setNetwork("SEC_DNS", "backed.up.test");
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    backup.backup(data);

    setNetwork("SEC_DNS", "changed");
    assertTrue(backup.restore(new ByteArrayInputStream(data.toByteArray()), backup.getDataVersion()));

    assertEquals("backed.up.test", network().getConfig().getProperty("SEC_DNS"));
  }

  @Test
  public void dataOfAnotherVersionIsRefused() throws Exception {
    BackupProvider backup = backup();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    backup.backup(data);
    setNetwork("SEC_DNS", "kept");
    try {
      backup.restore(new ByteArrayInputStream(data.toByteArray()), "2.0");
      fail("restored data of version 2.0");
    } catch (Exception e) {
      assertEquals("Version mismatch", e.getMessage());
    }
    assertEquals("kept", network().getConfig().getProperty("SEC_DNS"));
  }

  private static BackupProvider backup() throws Exception {
    // the engine registers once ConfigAdmin has handed it its configuration
    ServiceTracker tracker = new ServiceTracker(Panel.context(), CPConfigManager.class.getName(), null);
    tracker.open();
    try {
      assertNotNull("no CPConfigManager service", tracker.waitForService(10000));
    } finally {
      tracker.close();
    }
    BackupProvider backup = Panel.service(BackupProvider.class);
    assertNotNull("no BackupProvider service", backup);
    return backup;
  }

  private static CPConfigurable network() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SYS-NET)");
    assertNotNull("no CP-SYS-NET configurable", refs);
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  private static void setNetwork(String key, String value) throws Exception {
    CPConfigurable net = network();
    ConfigNode config = net.getConfig();
    config.setProperty(key, value);
    net.setConfig(config);
  }
}
