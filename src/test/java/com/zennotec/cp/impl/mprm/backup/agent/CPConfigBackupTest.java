/*
 * Waits for the configuration manager service, then creates CP-ALARM -1 from a small XML file and
 * backs up through the backup console commands. It deletes the application and checks that a
 * restore naming version 2.0 is refused and leaves the application absent. A restore naming 1.0
 * must bring it back with its NAME. The @After method removes the restored application.
 */
package com.zennotec.cp.impl.mprm.backup.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The remote-management backup of the panel's configuration (129's agent over 132's engine), as
 * the backup service (the stand-in's console group "backup") calls it.
 */
public class CPConfigBackupTest {

  @After
  public void delete() {
    Panel.command("bje delete CP-ALARM -1");
  }

  @Test
  public void aBackupOfItsVersionBringsBackADeletedApplication() throws Exception {
    // the engine registers once ConfigAdmin has handed it its configuration
    ServiceTracker tracker = new ServiceTracker(Panel.context(), CPConfigManager.class.getName(), null);
    tracker.open();
    try {
      assertNotNull("no CPConfigManager service", tracker.waitForService(10000));
    } finally {
      tracker.close();
    }
    File xml = new File(Launcher.getRunDir(), "alarm.xml");
    Files.write(xml.toPath(), "<config name='CP-ALARM'><property key='NAME' value='Morning' type='string'/></config>".getBytes());
    Panel.command("bje create CP-ALARM -1 -f " + xml);
    String backup = new File(Launcher.getRunDir(), "cp.bak").getPath();
    // The backup reports data version 1.0, the version the successful restore below has to name.
    assertTrue(Panel.command("backup backup " + backup).contains("data version 1.0"));
    Panel.command("bje delete CP-ALARM -1");
    ApplicationManager manager = Panel.service(ApplicationManager.class);

    assertTrue(Panel.command("backup restore " + backup + " 2.0").contains("Version mismatch"));
    // After the refused restore, the application must still be missing.
    assertNull(manager.getApplication("CP-ALARM", -1));
    assertTrue(Panel.command("backup restore " + backup + " 1.0").contains("Restore done"));
    assertEquals("Morning", manager.getApplication("CP-ALARM", -1).getConfig().getProperty("NAME"));
  }
}
