/*
 * Exercises the configuration manager service end to end through project ZIPs. An export captures
 * the network configurable's PRIM_DNS, and after the value is changed and the panel reset,
 * importing that export must bring it back. Malformed, wrong-version and path-escaping archives
 * are checked for their status codes and their effects on the storage folder. Helpers find the
 * manager through a ServiceTracker and the network configurable through a service filter, and the
 * tests share that live configuration, so a value set by one test stays for the next.
 */
package com.zennotec.cp.impl.sys.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.CPZipOutputStream2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The configuration engine (132) as the launcher starts it: export, reset and import of a project
 * ZIP, on the network configuration (CP-SYS-NET, a CPConfigurable service of 021).
 */
public class CPConfigManagerTest {

  /**
   * Runs once before the tests and registers an ApplicationManager with no applications only when
   * the framework offers none, so an existing one is left in place.
   */
  @BeforeClass
  public static void applicationManager() {
    // Export, reset and import ask the ApplicationManager for the applications. While the shell
    // part (061) that registers it is not in the build, one without applications takes its place.
    if (Panel.service(ApplicationManager.class) == null) {
      Panel.context().registerService(ApplicationManager.class.getName(), new NoApplications(), null);
    }
  }

  @Test
  public void exportedConfigurationComesBackAfterResetAndImport() throws Exception {
    CPConfigManager manager = manager();
    // This is the value the export must carry; it is changed again before the import, so the last
    // assertion passes only if the import restored it.
    setNetwork("PRIM_DNS", "dns.example.test");
    ByteArrayOutputStream project = new ByteArrayOutputStream();
    manager.exportCPConfig(project);

    setNetwork("PRIM_DNS", "changed");
    // The reset sits between export and import, so the import is applied to a reset panel rather
    // than to the changed value alone.
    manager.resetCP();
    assertEquals(CPConfigManager.PROJECT_STATUS_OK, manager.importCPConfigR2(new ByteArrayInputStream(project.toByteArray())));

    assertEquals("dns.example.test", network().getConfig().getProperty("PRIM_DNS"));
  }

  @Test
  public void aFileThatIsNoProjectIsRefusedAndChangesNothing() throws Exception {
    // A known value is set first so the last assertions can show that the refused import changed
    // nothing.
    setNetwork("PRIM_DNS", "kept");
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(zip);
    // The archive holds a config entry but is written with a plain ZipOutputStream, unlike the
    // CPZipOutputStream2 used for the other projects, and the manager must answer it with
    // PROJECT_STATUS_INCORRECT.
    out.putNextEntry(new ZipEntry("configuration/always_present/services/CP-SYS-NET/config.xml"));
    out.write("<node name=\"CP-SYS-NET\"/>".getBytes());
    out.close();

    assertEquals(CPConfigManager.PROJECT_STATUS_INCORRECT,
        manager().importCPConfigR2(new ByteArrayInputStream(zip.toByteArray())));
    assertEquals("kept", network().getConfig().getProperty("PRIM_DNS"));
    // The import's working folder and its ZIP under the storage root must both be gone after a
    // refusal.
    assertFalse(new File(storage(), "temp_in_prj").exists());
    assertFalse(new File(storage(), "temp_in_prj.zip").exists());
  }

  @Test
  public void aProjectOfAnotherVersionIsUnsupported() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // An empty archive written with the tag R1, where the accepted projects use R2, must yield
    // PROJECT_STATUS_UNSUPPORTED.
    new CPZipOutputStream2(zip, "R1").close();

    assertEquals(CPConfigManager.PROJECT_STATUS_UNSUPPORTED,
        manager().importCPConfigR2(new ByteArrayInputStream(zip.toByteArray())));
  }

  @Test
  public void otherFilesGoToTheDefaultFolderButNoneOutsideIt() throws Exception {
    CPConfigManager manager = manager();
    ByteArrayOutputStream exported = new ByteArrayOutputStream();
    manager.exportCPConfig(exported);
    // the exported project, with two more files, signed again
    ByteArrayOutputStream project = new ByteArrayOutputStream();
    ZipOutputStream out = new CPZipOutputStream2(project, "R2");
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(exported.toByteArray()));
    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
      // Copies every exported entry except META-INF/manifest.mf and notes/readme.txt; the readme
      // is written fresh below, and ZipOutputStream throws ZipException on a duplicate entry name.
      if (!e.getName().equals("META-INF/manifest.mf") && !e.getName().equals("notes/readme.txt")) {
        out.putNextEntry(new ZipEntry(e.getName()));
        // ZipInputStream stops reading at the end of the current entry, so transferTo copies only
        // this entry's bytes.
        in.transferTo(out);
        out.closeEntry();
      }
    }
    out.putNextEntry(new ZipEntry("notes/readme.txt"));
    out.write("inside".getBytes());
    // Resolved against the default folder, this name would land directly in the storage root,
    // which the last assertion checks stays empty of it while the import still reports OK.
    out.putNextEntry(new ZipEntry("../escaped.txt"));
    out.write("outside".getBytes());
    out.close();

    assertEquals(CPConfigManager.PROJECT_STATUS_OK, manager.importCPConfigR2(new ByteArrayInputStream(project.toByteArray())));

    // Files outside the configuration tree are expected under the default folder of the storage
    // root, keeping their relative path.
    assertTrue(new File(storage(), "default/notes/readme.txt").isFile());
    assertFalse(new File(storage(), "escaped.txt").exists());
  }

  private static File storage() {
    // The program is started first, then the root is read from the system property
    // mbs.storage.root; new File throws NullPointerException if that property is unset.
    Panel.context();
    return new File(System.getProperty("mbs.storage.root"));
  }

  private static CPConfigManager manager() throws Exception {
    // registered once ConfigAdmin has handed the engine its configuration (PID bje.cpconfig)
    ServiceTracker tracker = new ServiceTracker(Panel.context(), CPConfigManager.class.getName(), null);
    tracker.open();
    try {
      CPConfigManager manager = (CPConfigManager) tracker.waitForService(10000);
      assertNotNull("no CPConfigManager service", manager);
      return manager;
    } finally {
      tracker.close();
    }
  }

  private static CPConfigurable network() throws Exception {
    // getServiceReferences returns null, not an empty array, when nothing matches, hence the
    // assertNotNull; with several matches the first one is used.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-SYS-NET)");
    assertNotNull("no CP-SYS-NET configurable", refs);
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  /**
   * Read, change and write back: the node from getConfig is modified and passed to setConfig, and
   * the tests later read the value back through getConfig.
   */
  private static void setNetwork(String key, String value) throws Exception {
    CPConfigurable net = network();
    ConfigNode config = net.getConfig();
    config.setProperty(key, value);
    net.setConfig(config);
  }

  /**
   * Getters return null or empty arrays, creation and type lookup return -1, and deletions do
   * nothing.
   */
  static class NoApplications implements ApplicationManager {

    public int createApplication(String applicationType, int instanceType) {
      return -1;
    }

    public ApplicationService getApplication(String applicationType, int instanceType) {
      return null;
    }

    public void deleteApplication(String applicationType, int instanceType) {
    }

    public void deleteAllApplications() {
    }

    public ApplicationService[] getAllApplications() {
      return new ApplicationService[0];
    }

    public ApplicationService[] getApplications(int instanceType) {
      return new ApplicationService[0];
    }

    public ApplicationService[] getApplications(String applicationType) {
      return new ApplicationService[0];
    }

    public int getInstanceType(String applicationType) {
      return -1;
    }

    public ApplicationFactory getFactory(String applicationType) {
      return null;
    }
  }
}
