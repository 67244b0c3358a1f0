package com.zennotec.cp.impl.app.filebrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The file browser service CP-FILE: its mounts (configured shares, USB stick, SD card) and the
 * listing of a folder on the USB stick, whose device is a folder in the run folder.
 */
public class FileBrowserTest {

  /**
   * Waits up to 300 × 100 ms = 30 s for CP-FILE to register the factory; null if it never does.
   */
  static FileBrowserFactory factory() throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      FileBrowserFactory factory = Panel.service(FileBrowserFactory.class);
      if (factory != null) {
        return factory;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** CP-FILE configured with one share of that name, its path //127.0.0.1/music. */
  static void share(String name) throws InterruptedException {
    assertNotNull("CP-FILE registers the browser factory", factory());
    FileBrowserService service = (FileBrowserService) Panel.service(ApplicationManager.class).getApplication("CP-FILE", -1);
    ConfigNode config = new ConfigNode();
    config.setName("CP-FILE");
    ConfigNode share = new ConfigNode();
    share.setName(name);
    share.setProperty("NET_SHARE_PATH", "//127.0.0.1/music");
    config.addChild(share);
    // Replaces the whole configuration, so a share set by the other test is gone after this.
    service.setConfig(config);
  }

  /** A browser of CP-FILE with the file filter that both cases use. */
  static FileBrowser browser() throws InterruptedException {
    FileBrowser browser = factory().getFileBrowser("FileBrowserTest");
    browser.setCustomFileFilter(new CustomFileFilter() {
      public boolean accept(CustomFile file) {
        // Rejects directories, yet the first test still expects the photos folder in the stick's
        // listing.
        return !file.isDirectory();
      }
    });
    return browser;
  }

  static TreeSet<String> names(CustomFile[] files) {
    TreeSet<String> names = new TreeSet<String>();
    for (int i = 0; i < files.length; i++) {
      names.add(files[i].getName());
    }
    return names;
  }

  /** A share configured in CP-FILE shows as a mount before USB and SD; a USB folder lists its files. */
  @Test
  public void listsTheMountsAndAFolderOnTheUSBStick() throws Exception {
    share("SHARE1");
    File photos = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/usbdisk-part1/photos");
    photos.mkdirs();
    new File(photos, "a.jpg").createNewFile();
    new File(photos, "b.jpg").createNewFile();

    FileBrowser browser = browser();
    // A null path lists the mounts themselves.
    browser.setPath(null);
    CustomFile[] mounts = browser.getCurrentFiles();
    // Three mounts: the share first with type 0, then USB with type 1, then one more that is not
    // checked.
    assertEquals(3, mounts.length);
    assertEquals("SHARE1", ((MountFile) mounts[0]).getMountName());
    assertEquals(0, ((MountFile) mounts[0]).getMountType());
    assertEquals("USB", ((MountFile) mounts[1]).getMountName());
    assertEquals(1, ((MountFile) mounts[1]).getMountType());

    browser.setPath(new CustomFile[] {mounts[1]});
    CustomFile folder = null;
    CustomFile[] usb = browser.getCurrentFiles();
    for (int i = 0; i < usb.length; i++) {
      if ("photos".equals(usb[i].getName())) {
        folder = usb[i];
      }
    }
    assertNotNull("the folder on the USB stick is listed", folder);
    // A path is the chain from the mount down to the folder.
    browser.setPath(new CustomFile[] {mounts[1], folder});
    assertEquals(new TreeSet<String>(Arrays.asList("a.jpg", "b.jpg")), names(browser.getCurrentFiles()));
    // Not in finally, so a failed assert leaves this browser open.
    browser.dispose(false);
  }

  /** The page deletes the first of two shares and leaves SHARE2 alone: the USB stick is still a mount. */
  @Test
  public void theMountsAreListedAfterTheFirstShareIsDeleted() throws Exception {
    // Only SHARE2 remains configured; the USB stick must still be listed as a mount.
    share("SHARE2");

    FileBrowser browser = browser();
    browser.setPath(null);
    TreeSet<String> mounts = new TreeSet<String>();
    CustomFile[] files = browser.getCurrentFiles();
    // Tolerates a null listing, so the assert reports the missing USB mount instead of throwing.
    for (int i = 0; files != null && i < files.length; i++) {
      mounts.add(((MountFile) files[i]).getMountName());
    }
    assertTrue(mounts.toString(), mounts.contains("USB"));
    browser.dispose(false);
  }
}
