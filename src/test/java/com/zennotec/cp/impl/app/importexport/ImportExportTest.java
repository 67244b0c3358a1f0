package com.zennotec.cp.impl.app.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Import and export (CP-IMPORT, CP-EXPORT) of a project file in a folder of the run folder, on the
 * file browser's configuration (CP-FILE); the results are posted as notifications.
 */
public class ImportExportTest {

  private final BlockingQueue<NotificationData> posted = new LinkedBlockingQueue<NotificationData>();
  private final NotificationCenterListener listener = new NotificationCenterListener() {
    public void categoryAdded(CategoryData category) {
    }

    public void categoryRemoved(CategoryData category) {
    }

    public void notificationAdded(CategoryData parentCategory, NotificationData notificationData) {
      posted.add(notificationData);
    }

    public void notificationRemoved(CategoryData parentCategory, NotificationData notificationData) {
    }

    public void notificationMarkedAsRead(CategoryData categoryData, NotificationData notificationData) {
    }
  };

  private File folder;

  @Before
  public void listen() throws Exception {
    Panel.service(NotificationCenter.class).addNotificationCenterListener(listener);
    folder = new File(Panel.context().getProperty("cp.run.dir"), "mnt/usb-export");
    folder.mkdirs();
    // the texts of the results
    File texts = new File(Panel.context().getProperty("cp.run.dir"), "resources");
    texts.mkdirs();
    Files.write(new File(texts, "CP-EXPORT.properties").toPath(),
        "Export.Message.EXPORT_SUCCESSFUL=exported\n".getBytes());
    Files.write(new File(texts, "CP-IMPORT.properties").toPath(),
        "Import.Message.INCORRECT_PROJECT_FILE=incorrect project file\n".getBytes());
    Panel.service(ResourceProvider.class).setLocale(Locale.getDefault());
  }

  @After
  public void stopListening() {
    Panel.service(NotificationCenter.class).removeNotificationCenterListener(listener);
  }

  static ApplicationService application(String type) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      ApplicationManager manager = Panel.service(ApplicationManager.class);
      ApplicationService service = manager == null ? null : manager.getApplication(type, -1);
      if (service != null) {
        return service;
      }
      Thread.sleep(100);
    }
    return null;
  }

  private static void setShare(ApplicationService files, String path) {
    ConfigNode config = new ConfigNode();
    config.setName("CP-FILE");
    ConfigNode share = new ConfigNode();
    share.setName("SHARE1");
    share.setProperty("NET_SHARE_PATH", path);
    config.addChild(share);
    files.setConfig(config);
  }

  /** The text of the last notification posted within 10 s. */
  private String lastPosted() throws InterruptedException {
    NotificationData data = posted.poll(10, TimeUnit.SECONDS);
    NotificationData next;
    while ((next = posted.poll(2, TimeUnit.SECONDS)) != null) {
      data = next;
    }
    assertNotNull("a notification was posted", data);
    return data.getDescription();
  }

  @Test
  public void anExportedProjectImportedGivesBackTheConfiguration() throws Exception {
    ApplicationService files = application("CP-FILE");
    setShare(files, "//127.0.0.1/projects");
    ((ImportExportApplicationImpl) application("CP-EXPORT")).exportConfig(folder, false);
    assertEquals("exported", lastPosted());
    File project = folder.listFiles()[0];
    assertTrue(project.getName(), project.getName().matches("panel.*\\.cp"));

    setShare(files, "//127.0.0.1/other");
    ((ImportExportApplicationImpl) application("CP-IMPORT")).importFile(project);
    lastPosted();
    assertEquals("//127.0.0.1/projects", application("CP-FILE").getConfig().getChild("SHARE1").getProperty("NET_SHARE_PATH"));
  }

  @Test
  public void aBrokenProjectIsRefused() throws Exception {
    File broken = new File(folder.getParentFile(), "broken.cp");
    Files.write(broken.toPath(), "PK no zip".getBytes());
    ((ImportExportApplicationImpl) application("CP-IMPORT")).importFile(broken);
    assertEquals("incorrect project file", lastPosted());
  }

  /** The version of a firmware image is the text after the marker that starts its header. */
  @Test
  public void aFirmwareImageTellsItsVersion() throws Exception {
    File image = new File(folder.getParentFile(), "panel.img");
    Files.write(image.toPath(), "#BJE-CP-Firmware#3.1.7\n\u0000\u0001".getBytes());
    File other = new File(folder.getParentFile(), "other.img");
    Files.write(other.toPath(), "no firmware".getBytes());
    ImportExportApplicationImpl importer = (ImportExportApplicationImpl) application("CP-IMPORT");
    assertEquals("3.1.7", importer.getFirmwareVersion(image.getPath()));
    assertNull(importer.getFirmwareVersion(other.getPath()));
  }
}
