package com.zennotec.cp.impl.app.mplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.BackgroundPlayer;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.launcher.Panel;

import java.io.ByteArrayInputStream;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The media player service CP-MEDIA (010) playing WAV files of a folder on the USB stick, whose
 * device is a folder in the run folder.
 */
public class MPlayerTest {

  private MPlayerService app;
  private File folder;

  /** A silent WAV file of the seconds. */
  static void wav(File file, double seconds) throws Exception {
    AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
    byte[] data = new byte[(int) (8000 * seconds)];
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
        AudioFileFormat.Type.WAVE, file);
  }

  /**
   * CP-FILE, as the media player's browser needs it.
   */
  public static void fileBrowser() throws Exception {
    assertTrue("CP-FILE registers the browser factory", Gui.waitFor(() -> Panel.service(FileBrowserFactory.class) != null));
  }

  @Before
  public void start() throws Exception {
    folder = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/usbdisk-part1/music");
    folder.mkdirs();
    wav(new File(folder, "a.wav"), 2);
    wav(new File(folder, "b.wav"), 2);
    wav(new File(folder, "c.wav"), 2);
    Writer list = new FileWriter(new File(folder, "list.m3u"));
    list.write("#EXTM3U\nb.wav\nmissing.wav\na.wav\n");
    list.close();
    fileBrowser();
    // the service reads the configuration of instance -1, whatever the instance asked for
    app = (MPlayerService) AlarmClockTest.create("CP-MEDIA", -1, AlarmClockTest.node("CP-MEDIA"));
  }

  @After
  public void stop() {
    if (app != null) {
      app.stop(true);
      app.internalStopApp();
      app.deleteApp();
    }
  }

  /** The files of the folder (USB stick, music), with the folder as the browser's path. */
  private CustomFile[] files() {
    FileBrowser browser = app.getFileBrowser();
    browser.setPath(null);
    CustomFile usb = null;
    CustomFile[] mounts = browser.getCurrentFiles();
    for (int i = 0; i < mounts.length; i++) {
      if (mounts[i] instanceof MountFile && ((MountFile) mounts[i]).getMountType() == 1) {
        usb = mounts[i];
      }
    }
    assertNotNull("the USB stick is a mount", usb);
    browser.setPath(new CustomFile[] {usb});
    CustomFile music = null;
    CustomFile[] files = browser.getCurrentFiles();
    for (int i = 0; i < files.length; i++) {
      if ("music".equals(files[i].getName())) {
        music = files[i];
      }
    }
    browser.setPath(new CustomFile[] {usb, music});
    return browser.getCurrentFiles();
  }

  static CustomFile named(CustomFile[] files, String name) {
    for (int i = 0; i < files.length; i++) {
      if (name.equals(files[i].getName())) {
        return files[i];
      }
    }
    throw new AssertionError(name + " is not listed");
  }

  @Test
  public void playsAPlaylistAndMovesToItsNextItem() throws Exception {
    FileBrowser browser = app.getFileBrowser();
    CustomFile playlist = named(files(), "list.m3u");
    CustomFile[] folder = browser.getPath();
    browser.setPath(new CustomFile[] {folder[0], folder[1], playlist});
    CustomFile[] tracks = browser.getCurrentFiles();
    // the playlist's tracks that are there, in its order
    assertEquals(2, tracks.length);
    assertEquals("b.wav", tracks[0].getName());
    browser.setSelected(tracks[0]);
    app.play(tracks[0]);
    assertEquals(1, app.getPlayerState());
    assertTrue("playing, it is the background player", Gui.waitFor(() -> Panel.service(BackgroundPlayer.class) != null));

    app.ffd();
    assertEquals("a.wav", app.getSelectedFile().getName());
    assertEquals(1, app.getPlayerState());
    app.pause();
    assertEquals(4, app.getPlayerState());
  }

  @Test
  public void aMissingFileIsReported() throws Exception {
    NotificationData data = notification("CP-MEDIA", () -> {
      CustomFile c = named(files(), "c.wav");
      new File(folder, "c.wav").delete();
      app.getFileBrowser().setSelected(c);
      app.play(c);
      return null;
    });
    assertNotNull("CP-MEDIA posts a notification", data);
    assertEquals("MPlayer2.Message.CANNOT_PLAY_FILE", ((SystemNotificationData) data).getAppSubType());
  }

  /** The first notification of the application type posted after the action started, or null after 10 s without one. */
  public static NotificationData notification(String type, Callable<?> action) throws Exception {
    final BlockingQueue<NotificationData> added = new LinkedBlockingQueue<NotificationData>();
    NotificationCenterListener listener = new NotificationCenterListener() {
      public void categoryAdded(CategoryData category) {
      }
      public void categoryRemoved(CategoryData category) {
      }
      public void notificationAdded(CategoryData parentCategory, NotificationData notificationData) {
        added.add(notificationData);
      }
      public void notificationRemoved(CategoryData parentCategory, NotificationData notificationData) {
      }
      public void notificationMarkedAsRead(CategoryData categoryData, NotificationData notificationData) {
      }
    };
    Panel.service(NotificationCenter.class).addNotificationCenterListener(listener);
    try {
      action.call();
      NotificationData data = added.poll(10, TimeUnit.SECONDS);
      while (data != null && !type.equals(data.getApplicationType())) {
        data = added.poll(10, TimeUnit.SECONDS);
      }
      return data;
    } finally {
      Panel.service(NotificationCenter.class).removeNotificationCenterListener(listener);
    }
  }

  /** A station's ASX playlist on a loopback server: its entry's stream is played, and read for its ICY info. */
  @Test
  public void aRadioStationPlaysTheStreamOfItsPlaylist() throws Exception {
    final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path + " " + exchange.getRequestHeaders().getFirst("Icy-MetaData"));
      byte[] body = (path.endsWith(".asx") ? "<asx version=\"3.0\"><entry><title>Live</title><ref href=\"" + base
          + "/stream\"/></entry></asx>" : "").getBytes("UTF-8");
      exchange.getResponseHeaders().add("icy-name", "Local radio");
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      app.setConfig(AlarmClockTest.tree(AlarmClockTest.node("CP-MEDIA"),
          AlarmClockTest.node("RADIO_STATION1", "URL", base + "/live.asx")));
      CustomFile radio = app.getWebRadios()[0];
      // the radio stations' folder as the browser's path, as a data point's play request sets it
      app.getFileBrowser().setPath(new CustomFile[] {radio.getParentFile()});
      app.getFileBrowser().setSelected(radio);
      app.play(radio);
      assertEquals(1, app.getPlayerState());
      assertEquals("/live.asx null", requests.poll(10, TimeUnit.SECONDS));
      assertEquals("/stream 1", requests.poll(10, TimeUnit.SECONDS));
    } finally {
      server.stop(0);
    }
  }
}
