package com.zennotec.cp.app.camera.impl;

import static com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.app.camera.CameraViewService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.app.guimodel.KShellImpl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The camera application (029, CP-CAM) and its view service (059) as the launcher starts them,
 * with a network camera on a loopback HTTP server and the SD card as a folder of the run folder.
 */
public class CameraSurveillanceTest {

  private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };

  private HttpServer camera;
  private ServiceRegistration sdCard;
  private AbstractApplicationFactory files;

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
    // the SD card (a device): a folder, through a firmware handler ranked above the panel's
    final File folder = Files.createTempDirectory(new File("target").toPath(), "sdcard").toFile();
    final FSMount mount = (FSMount) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {FSMount.class},
        (proxy, method, args) -> method.getName().equals("getLocalPath") ? folder
            : method.getName().equals("openOutput") ? new FileOutputStream(new File(folder, (String) args[0]))
            : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
    final FSMountManager mounts = (FSMountManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {FSMountManager.class}, (proxy, method, args) -> method.getName().equals("mountSDCardStorage") ? mount : null);
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(Constants.SERVICE_RANKING, Integer.valueOf(100));
    sdCard = Panel.context().registerService(FirmwareHandler.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {FirmwareHandler.class}, (proxy, method, args) -> method.getName().equals("getFSMountManager") ? mounts : null), props);
    // the file application's configuration (its shares), which the archive asks for
    files = new AbstractApplicationFactory() {
      public String[] getApplicationTypes() {
        return new String[] {"CP-FILE"};
      }
      public int getInstanceType(String type) {
        return INSTANCE_TYPE_ALWAYS_PRESENT;
      }
      public String getServicesFilter() {
        return null;
      }
      public ApplicationService createApplicationService(String type, int id) {
        return new ApplicationService(type, id, this) {
          public StateNode getState() {
            return null;
          }
          public void handleRequest(int dp, Object value) {
          }
        };
      }
      public Object addingService(org.osgi.framework.ServiceReference ref) {
        return null;
      }
      public void modifiedService(org.osgi.framework.ServiceReference ref, Object service) {
      }
      public void removedService(org.osgi.framework.ServiceReference ref, Object service) {
      }
    };
    ConfigDBUtils.saveConfig(new String[] {"CP-FILE_-1"}, node("CP-FILE"));
    // the panel's own file application (007), when it is there, serves instead
    if (Panel.service(ApplicationManager.class).getApplication("CP-FILE", -1) == null) {
      files.start(Panel.context());
    } else {
      files = null;
    }
  }

  @After
  public void stop() throws Exception {
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.deleteApplication("CP-CAM", -1);
    if (files != null) {
      files.stop(Panel.context());
    }
    sdCard.unregister();
    camera.stop(0);
  }

  /** CP-CAM with one camera at the port, archived every second on the SD card. */
  private CameraSurveillance cameras(int port) throws Exception {
    ConfigNode config = node("CP-CAM", "SNAPSHOT_INTVL_INT", Integer.valueOf(1));
    config.addChild(node("CAMERA1", "NAME", "Door", "TYPE", Byte.valueOf((byte) 1), "ADDRESS", "127.0.0.1",
        "$PORT", Integer.valueOf(port), "$ARCHIVE", Boolean.TRUE, "SHARE_NAME", "SD", "SHARE_PATH", "cams"));
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-CAM_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-CAM", -1);
    return (CameraSurveillance) manager.getApplication("CP-CAM", -1);
  }

  @Test
  public void snapshotsOfTheCameraAreListedInItsArchive() throws Exception {
    final CameraSurveillance cams = cameras(camera.getAddress().getPort());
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

  @Test
  public void aCameraThatDoesNotAnswerIsUnavailableAndNotArchived() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    CameraSurveillance cams = cameras(closed.getLocalPort());
    Camera door = cams.getAvailableCameras()[0];
    assertEquals(NetworkCameraControl.STATUS_UNAVAILABLE, door.getNetworkCameraControl().getStatus());
    Thread.sleep(1500);
    assertEquals(0, cams.getCameraArchiveItems(door).length);
    cams.closeCameraArchive();
  }

  @Test
  public void openCameraShowsTheCameraApplication() throws Exception {
    cameras(camera.getAddress().getPort());
    Panel.service(CameraViewService.class).openCamera(1);
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    assertTrue("CP-CAM is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() != null
        && "CP-CAM".equals(shell.getActiveApplicationGUI().getType())));
  }
}
