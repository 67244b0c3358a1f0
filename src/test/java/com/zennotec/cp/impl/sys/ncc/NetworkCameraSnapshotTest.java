/*
 * Serves a fixed image from a loopback HTTP server that demands Basic credentials, then fetches it
 * through the camera control that the panel's registered handler builds for the given camera type.
 * Each request's Authorization header is recorded so tests can check what the client sent. A wrong
 * password has to surface as the handler's unauthorized error code. A fresh server on a free port
 * is started before each test and stopped after it.
 */
package com.zennotec.cp.impl.sys.ncc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A network camera on a loopback HTTP server, reached through the registered camera handler and
 * the Axis 215 driver.
 */
public class NetworkCameraSnapshotTest {

  /**
   * Short image body returned on success, which the snapshot test compares against the received
   * bytes exactly.
   */
  private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };

  private HttpServer camera;
  /**
   * Synchronized because the server's handler threads append to it while the test thread reads it.
   */
  private final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());

  @Before
  public void startCamera() throws Exception {
    // Port 0 lets the system pick a free port, which is read back later through getAddress.
    camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    camera.createContext("/jpg/image.jpg", exchange -> {
      // the panel's camera client reads a response up to the end of the connection
      exchange.getResponseHeaders().add("Connection", "close");
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      // String.valueOf records a missing header as the text "null", so the later startsWith check
      // runs on a string and not on null.
      authorizations.add(String.valueOf(auth));
      String expected = "Basic " + Base64.getEncoder().encodeToString("root:secret".getBytes());
      if (!expected.equals(auth)) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"AXIS\"");
        // A length of -1 sends the 401 with no body, alongside the Basic challenge header.
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
      exchange.sendResponseHeaders(200, JPEG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(JPEG);
      }
    });
    camera.start();
  }

  @After
  public void stopCamera() {
    camera.stop(0);
  }

  private NetworkCameraControl axis(String user, String password) {
    NetworkCameraHandler handler = Panel.service(NetworkCameraHandler.class);
    return handler.getNetworkCameraControl("AXIS215", "127.0.0.1", camera.getAddress().getPort(),
        user, password, null);
  }

  @Test
  public void snapshotFromAnAxisCamera() throws Exception {
    byte[] image = axis("root", "secret").captureSnapshot();
    assertArrayEquals(JPEG, image);
    // Index 0 is the first request, so the client sends its credentials without waiting for a 401
    // challenge.
    assertTrue(authorizations.get(0).startsWith("Basic "));
  }

  @Test
  public void wrongPasswordIsReportedAsUnauthorized() {
    try {
      axis("root", "wrong").captureSnapshot();
      fail("the camera refused the password");
    } catch (NetworkCameraException e) {
      assertEquals(NetworkCameraException.UNAUTHORIZED_HTTP_ERROR_CODE, e.getErrorCode());
    }
  }

  @Test
  public void bothCameraTypesAreOffered() {
    List<Object> types = Collections.list(Panel.service(NetworkCameraHandler.class).listCameraTypes());
    assertTrue(types.toString(), types.contains("AXIS215") && types.contains("MOBOTIX"));
  }
}
