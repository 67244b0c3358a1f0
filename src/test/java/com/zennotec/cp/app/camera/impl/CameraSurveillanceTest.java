package com.zennotec.cp.app.camera.impl;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.app.camera.CameraViewService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.app.guimodel.KShellImpl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The camera application (029, CP-CAM) and its view service (059) as the launcher starts them,
 * with a network camera on a loopback HTTP server and the SD card as a folder of the run folder.
 */
public class CameraSurveillanceTest {

  private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };

  private HttpServer camera;

  @Before
  public void start() throws Exception {
    camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // an Axis camera: its parameters (asked for its status) and its image
    camera.createContext("/", exchange -> {
      byte[] body = exchange.getRequestURI().getPath().endsWith("image.jpg") ? JPEG
          : "Properties.API.HTTP.Version=3\n".getBytes();
      exchange.getResponseHeaders().add("Connection", "close");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    camera.start();
    // the SD card (a device): a folder of the run folder, as the file browser's tests set up the USB stick;
    // its archive folder starts empty
    File archive = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/sdcard-part1/cams");
    archive.mkdirs();
    for (File snapshot : archive.listFiles()) {
      snapshot.delete();
    }
    // the file application's configuration (its shares), which the archive asks for
    Panel.service(ApplicationManager.class).getApplication("CP-FILE", -1).setConfig(node("CP-FILE"));
  }

  @After
  public void stop() throws Exception {
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.deleteApplication("CP-CAM", -1);
    camera.stop(0);
  }

  /** CP-CAM with one camera of the type at the port, archived every second on the SD card. */
  private CameraSurveillance cameras(byte type, int port) throws Exception {
    ConfigNode config = node("CP-CAM", "SNAPSHOT_INTVL_INT", Integer.valueOf(1));
    config.addChild(node("CAMERA1", "NAME", "Door", "TYPE", Byte.valueOf(type), "ADDRESS", "127.0.0.1",
        "$PORT", Integer.valueOf(port), "$ARCHIVE", Boolean.TRUE, "SHARE_NAME", "SD", "SHARE_PATH", "cams"));
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-CAM_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CAM", -1);
    return (CameraSurveillance) manager.getApplication("CP-CAM", -1);
  }

  @Test
  public void snapshotsOfTheCameraAreListedInItsArchive() throws Exception {
    final CameraSurveillance cams = cameras((byte) 1, camera.getAddress().getPort());
    final Camera door = cams.getAvailableCameras()[0];
    assertEquals(1, cams.getAvailableCameras().length);
    assertEquals("Door", door.getCameraName());
    assertTrue("a snapshot is archived", Gui.waitFor(() -> {
      CameraArchiveItem[] items = cams.getCameraArchiveItems(door);
      cams.closeCameraArchive();
      return items.length > 0;
    }));
    CameraArchiveItem[] items = cams.getCameraArchiveItems(door);
    assertTrue(items[0].getFileName().startsWith("CAMERA1-"));
    assertArrayEquals(JPEG, items[0].getSnapshot());
    cams.closeCameraArchive();
  }

  /** A gap in the numbering (CAMERA2 was deleted) leaves the cameras after it in the list. */
  @Test
  public void aCameraNumberedAfterAGapIsLoaded() throws Exception {
    ConfigNode config = node("CP-CAM");
    config.addChild(node("CAMERA1", "NAME", "Door", "TYPE", Byte.valueOf((byte) 1), "ADDRESS", "127.0.0.1",
        "$PORT", Integer.valueOf(camera.getAddress().getPort())));
    config.addChild(node("CAMERA3", "NAME", "Garden", "TYPE", Byte.valueOf((byte) 1), "ADDRESS", "127.0.0.1",
        "$PORT", Integer.valueOf(camera.getAddress().getPort())));
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-CAM_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CAM", -1);
    Camera[] cams = ((CameraSurveillance) manager.getApplication("CP-CAM", -1)).getAvailableCameras();
    assertEquals(2, cams.length);
    assertEquals("Garden", cams[1].getCameraName());
  }

  @Test
  public void aCameraThatDoesNotAnswerIsUnavailableAndNotArchived() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    CameraSurveillance cams = cameras((byte) 1, closed.getLocalPort());
    Camera door = cams.getAvailableCameras()[0];
    assertEquals(NetworkCameraControl.STATUS_UNAVAILABLE, door.getNetworkCameraControl().getStatus());
    Thread.sleep(1500);
    assertEquals(0, cams.getCameraArchiveItems(door).length);
    cams.closeCameraArchive();
  }

  /**
   * A camera of type 3 is another panel (here this one, on loopback), asked at its A/V server (062, 063): with its
   * camera installed and the camera device (its shutter open) in the run folder, its snapshots are archived.
   */
  @Test
  public void aCameraOfType3IsAskedAtThePanelsAVServer() throws Exception {
    File device = new File(Panel.context().getProperty("cp.run.dir"), "sys/class/video4linux/video0");
    device.mkdirs();
    Files.write(new File(device, "switch").toPath(), "1".getBytes());
    File av = new File(Panel.context().getProperty("cp.run.dir"), "av.xml");
    Files.write(av.toPath(), "<config name='CP-AV-SERVER'><property key='CAMERA_INSTALLED' value='true' type='boolean'/></config>"
        .getBytes());
    Panel.command("bje update CP-AV-SERVER -1 -f " + av);
    try {
      final CameraSurveillance cams = cameras((byte) 3, 0);
      final Camera panel = cams.getAvailableCameras()[0];
      assertEquals(NetworkCameraControl.STATUS_OK, panel.getNetworkCameraControl().getStatus());
      assertTrue("a snapshot is archived", Gui.waitFor(() -> {
        CameraArchiveItem[] items = cams.getCameraArchiveItems(panel);
        cams.closeCameraArchive();
        return items.length > 0;
      }));
      // a picture, as the snapshot program wrote it
      assertTrue(ImageIO.read(new ByteArrayInputStream(cams.getCameraArchiveItems(panel)[0].getSnapshot())) != null);
      cams.closeCameraArchive();
    } finally {
      new File(device, "switch").delete();
      av.delete();
      device.delete();
    }
  }

  @Test
  public void openCameraShowsTheCameraApplication() throws Exception {
    cameras((byte) 1, camera.getAddress().getPort());
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    // once the shell shows its first screen after the start
    Gui.waitFor(() -> shell.getActiveApplicationGUI() != null);
    Panel.service(CameraViewService.class).openCamera(1);
    assertTrue("CP-CAM is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() != null
        && "CP-CAM".equals(shell.getActiveApplicationGUI().getType())));
    // the player of the camera panel (059's CameraPlayer), once it is made
    final AtomicReference<Player> player = new AtomicReference<Player>();
    assertTrue("a player", Gui.waitFor(() -> {
      Object cameraPanel = field(field(shell.getActiveApplicationGUI(), "mainPanel"), "cameraPanel");
      player.set(cameraPanel == null ? null : (Player) field(field(cameraPanel, "camPlayer"), "player"));
      return player.get() != null;
    }));
    assertTrue("the video plays", Gui.waitFor(() -> player.get().getMediaTime() > 0));
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
