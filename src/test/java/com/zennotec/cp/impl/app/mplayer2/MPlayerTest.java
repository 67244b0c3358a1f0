package com.zennotec.cp.impl.app.mplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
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
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import test.bje.cp.tool.ConfigToolTest;

import java.io.ByteArrayInputStream;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Map;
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
 * The media player service CP-MEDIA (010), created from the console, playing on the requests of its
 * data points written on the bus: a playlist of WAV files and an MP3 file on the USB stick, whose
 * device is a folder in the run folder, and a web radio.
 */
public class MPlayerTest {

  /**
   * Null until create() runs; stop() skips the cleanup then.
   */
  private MPlayerService app;
  private File folder;

  /** A silent WAV file of the seconds. */
  static void wav(File file, double seconds) throws Exception {
    // 8000 Hz, 8-bit, mono, signed, little-endian: one byte per sample, so all zeros is silence
    // and 2 s is 16000 bytes.
    AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
    byte[] data = new byte[(int) (8000 * seconds)];
    // The stream length is counted in frames; with one byte per frame it equals the byte count.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
        AudioFileFormat.Type.WAVE, file);
  }

  /**
   * CP-FILE, as the media player's browser needs it.
   */
  public static void fileBrowser() throws Exception {
    // The media player's browser is made by this factory, so each test waits for CP-FILE to
    // register it before CP-MEDIA is created.
    assertTrue("CP-FILE registers the browser factory", Gui.waitFor(() -> Panel.service(FileBrowserFactory.class) != null));
  }

  @Before
  public void start() throws Exception {
    // Favourite 1's music/list.m3u and favourite 2's tags both lie under this folder's parent, the
    // stick's root.
    folder = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/usbdisk-part1/music");
    folder.mkdirs();
    // c.wav is in the folder but not in the playlist; aMissingFileIsReported deletes it.
    wav(new File(folder, "a.wav"), 2);
    wav(new File(folder, "b.wav"), 2);
    wav(new File(folder, "c.wav"), 2);
    Writer list = new FileWriter(new File(folder, "list.m3u"));
    // Order b, missing, a: the missing entry is skipped and c.wav never plays, so the expected
    // sequence is b.wav, a.wav, then stop.
    list.write("#EXTM3U\nb.wav\nmissing.wav\na.wav\n");
    list.close();
    fileBrowser();
  }

  /** CP-MEDIA created from the console: favourites 1 and 2, web radio 1 and their data points 5, 6 and 15. */
  private void create(String radio) throws Exception {
    // CP-EIB gets the three group addresses before CP-MEDIA is created with data points on them.
    Panel.command("bje update CP-EIB -1 -f " + ConfigToolTest.file("media-eib.xml", "<config name='CP-EIB'>"
        + ga("5/0/1") + ga("5/0/2") + ga("5/0/3") + "</config>"));
    // The tests write 5/0/1 to start favourite 1 (DP5), 5/0/3 for favourite 2 (DP6) and 5/0/2 for
    // the radio (DP15); tests that play no radio pass an empty URL.
    Panel.command("bje create CP-MEDIA -1 -f " + ConfigToolTest.file("media.xml", "<config name='CP-MEDIA'>"
        + "<property key='$DP5_DATATYPE' value='1' type='byte'/><property key='$DP6_DATATYPE' value='1' type='byte'/>"
        + "<property key='$DP15_DATATYPE' value='1' type='byte'/>"
        + "<config name='FAVORITE1'><property key='FAVORITE' value='music/list.m3u' type='string'/><property key='$FAVORITE_PATH' value='USB' type='string'/></config>"
        + "<config name='FAVORITE2'><property key='FAVORITE' value='tags' type='string'/><property key='$FAVORITE_PATH' value='USB' type='string'/></config>"
        + "<config name='RADIO_STATION1'><property key='URL' value='" + radio + "' type='string'/></config>"
        + "<config name='DATA_POINTS'><config name='DP5'><property key='$ADDR0' value='knx://5/0/1' type='string'/></config>"
        + "<config name='DP6'><property key='$ADDR0' value='knx://5/0/3' type='string'/></config>"
        + "<config name='DP15'><property key='$ADDR0' value='knx://5/0/2' type='string'/></config></config></config>"));
    app = (MPlayerService) Panel.service(ApplicationManager.class).getApplication("CP-MEDIA", -1);
  }

  private static String ga(String address) {
    return "<config name='" + address + "'><property key='$TYPE' value='UINT1' type='string'/>"
        + "<property key='$FUNCTION' value='1.001' type='string'/><property key='$NAME' value='Media' type='string'/></config>";
  }

  @After
  public void stop() {
    if (app != null) {
      // Stopped first, then deleted, so the next test's create starts from nothing.
      app.stop(true);
      Panel.service(ApplicationManager.class).deleteApplication("CP-MEDIA", -1);
    }
  }

  private boolean plays(String name) throws Exception {
    // State 1 is playing; the name check keeps a file that is only selected, or the previous
    // track, from counting.
    return Gui.waitFor(() -> app.getPlayerState() == 1 && app.getSelectedFile() != null
        && name.equals(app.getSelectedFile().getName()));
  }

  /** The files of the folder (USB stick, music), with the folder as the browser's path. */
  private CustomFile[] files() {
    FileBrowser browser = app.getFileBrowser();
    // A null path lists the mounts; the path is then set one level at a time, the USB mount and
    // then music.
    browser.setPath(null);
    CustomFile usb = null;
    CustomFile[] mounts = browser.getCurrentFiles();
    for (int i = 0; i < mounts.length; i++) {
      // Only a mount of type 1 is used; with several, the last one listed wins.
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
    // Fails the test with the missing name instead of returning null.
    throw new AssertionError(name + " is not listed");
  }

  @Test
  public void aFavouritePlaylistPlaysItsFilesOneAfterTheOther() throws Exception {
    create("");
    Panel.command("bje ga 5/0/1 -value true");
    // the playlist's tracks that are there, in its order, each to its end
    assertTrue("b.wav plays", plays("b.wav"));
    assertTrue("playing, it is the background player", Gui.waitFor(() -> Panel.service(BackgroundPlayer.class) != null));
    assertTrue("then a.wav", plays("a.wav"));
    // State 2 after the last track: the playlist does not start over.
    assertTrue("then the player stops", Gui.waitFor(() -> app.getPlayerState() == 2));
  }

  /** An MP3 file of 40 silent frames with its ID3v2 tag. */
  static void mp3(File file, String title, String artist) throws Exception {
    // Frames go to a temporary file first; Mp3File reads it, save() writes the tagged copy to the
    // target path, and the temporary file is removed.
    File raw = File.createTempFile("frames", ".mp3");
    FileOutputStream out = new FileOutputStream(raw);
    for (int i = 0; i < 40; i++) {
      // Each frame is a three-byte header and zeros; 40 frames of 417 bytes make 16680 bytes.
      byte[] frame = new byte[417];
      frame[0] = (byte) 0xFF;
      frame[1] = (byte) 0xFB;
      frame[2] = (byte) 0x90;
      out.write(frame);
    }
    out.close();
    Mp3File mp3 = new Mp3File(raw);
    ID3v24Tag tag = new ID3v24Tag();
    tag.setTitle(title);
    tag.setArtist(artist);
    mp3.setId3v2Tag(tag);
    mp3.save(file.getPath());
    raw.delete();
  }

  @Test
  public void theTagsOfAPlayedMp3AreRead() throws Exception {
    // tags lies beside music under the stick's root, matching favourite 2's value.
    File tags = new File(folder.getParentFile(), "tags");
    tags.mkdirs();
    mp3(new File(tags, "song.mp3"), "Morning Song", "The Testers");
    create("");
    Panel.command("bje ga 5/0/3 -value true");
    // a pass over it is short: it is the file the player took
    assertTrue("song.mp3 is played", Gui.waitFor(() -> app.getSelectedFile() != null
        && "song.mp3".equals(app.getSelectedFile().getName())));
    // as the player's screen asks for the playing file's tags
    Map meta = app.getMediaMeta(app.getSelectedFile().getAbsolutePath());
    assertEquals("Morning Song", meta.get("title"));
    assertEquals("The Testers", meta.get("artist"));
  }

  @Test
  public void aMissingFileIsReported() throws Exception {
    create("");
    // The listener is in place before the action runs, so the report the play triggers cannot be
    // missed.
    NotificationData data = notification("CP-MEDIA", () -> {
      CustomFile c = named(files(), "c.wav");
      // Deleted after it was listed, so the browser still holds c.wav and the failure comes only
      // when it is played.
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
    // Unbounded; the notification callbacks add to it and the test thread polls it.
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
      // Each poll waits up to 10 s, so skipping other types' notifications can stretch the total
      // wait past 10 s.
      NotificationData data = added.poll(10, TimeUnit.SECONDS);
      while (data != null && !type.equals(data.getApplicationType())) {
        data = added.poll(10, TimeUnit.SECONDS);
      }
      return data;
    } finally {
      // Removed even when the action throws, so later tests get no stray listener.
      Panel.service(NotificationCenter.class).removeNotificationCenterListener(listener);
    }
  }

  /** A station's ASX playlist on a loopback server: its entry's stream is played, and read for its ICY info. */
  @Test
  public void aRadioStationPlaysTheStreamOfItsPlaylist() throws Exception {
    final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    // Port 0 takes a free port; the base URL is built from the one actually bound.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The playlist request is expected without Icy-MetaData (null), the stream request with 1.
      requests.add(path + " " + exchange.getRequestHeaders().getFirst("Icy-MetaData"));
      byte[] body = (path.endsWith(".asx") ? "<asx version=\"3.0\"><entry><title>Live</title><ref href=\"" + base
          + "/stream\"/></entry></asx>" : "").getBytes("UTF-8");
      exchange.getResponseHeaders().add("icy-name", "Local radio");
      // -1 tells HttpServer there is no body, as for /stream; 0 would mean a chunked body of
      // unknown length.
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      create(base + "/live.asx");
      Panel.command("bje ga 5/0/2 -value true");
      // The playlist comes first, then its entry's ref, so the order of the two requests is
      // checked.
      assertEquals("/live.asx null", requests.poll(10, TimeUnit.SECONDS));
      assertEquals("/stream 1", requests.poll(10, TimeUnit.SECONDS));
      assertTrue("the station plays", Gui.waitFor(() -> app.getPlayerState() == 1));
    } finally {
      // stop(0) closes at once, also after a failed assertion.
      server.stop(0);
    }
  }
}
