/*
 * Tests the mobile pairing application over HTTP on loopback, at the port in
 * org.osgi.service.http.port. Before each test the instance is deleted, then recreated from a
 * configuration with one set that sees the shell's configuration. After each test the system
 * properties the tests set are removed and the instance is deleted. call() posts JSON-RPC requests
 * and keeps the first session cookie, so later calls in a test share one server session. JUnit
 * makes a new instance per test, so each test starts with no session.
 */
package com.zennotec.cp.impl.app.mobile;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.app.mobile.MobileDevicePairHandler;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mobile pairing (065, CP-MOBILE) as the launcher starts it: its resource servlet and its JSON
 * remote service, over loopback HTTP.
 */
public class MobileTest {

  private MobileApplication mobile;
  /**
   * The Set-Cookie value up to its first semicolon, sent back on every later call.
   */
  private String session;

  @Before
  public void start() throws Exception {
    Panel.context();
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // Deleting first lets createApplication succeed even when an earlier test or run left the
    // instance.
    manager.deleteApplication("CP-MOBILE", -1);
    ConfigNode config = node("CP-MOBILE");
    // the phones' set sees the shell's configuration
    config.addChild(AlarmClockTest.tree(node("SET1", "NAME", "Phones"), node("CONFIGS", "CP-SHELL", "-1")));
    ConfigDBUtils.saveConfig(new String[] {"CP-MOBILE_-1"}, config);
    manager.createApplication("CP-MOBILE", -1);
    mobile = (MobileApplication) manager.getApplication("CP-MOBILE", -1);
  }

  @After
  public void stop() {
    // System properties are global to the JVM, so they are cleared here to keep them from reaching
    // other tests.
    System.getProperties().remove("bje.cp.mobile.allow.unsecure");
    System.getProperties().remove(JSONHandler.EXPORT_CONFIGS_TYPE_KEY);
    Panel.service(ApplicationManager.class).deleteApplication("CP-MOBILE", -1);
  }

  private static HttpURLConnection get(String path) throws Exception {
    // getResponseCode sends the request and reads the status, so callers may check the code or
    // read the body.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port") + path).openConnection();
    c.getResponseCode();
    return c;
  }

  @Test
  public void userImagesAreServedFromTheStorageOnly() throws Exception {
    // The served image lies under resources/images of the storage root, while secret.png sits one
    // level up, outside that folder.
    File images = new File(System.getProperty("mbs.storage.root"), "resources/images");
    images.mkdirs();
    // The eight-byte PNG signature followed by three arbitrary bytes, so an exact byte comparison
    // shows the file was served unchanged.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    Files.write(new File(images, "door.png").toPath(), png);
    Files.write(new File(images.getParentFile(), "secret.png").toPath(), png);

    HttpURLConnection c = get("/bjemc?a=user&image=door.png");
    assertEquals(200, c.getResponseCode());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = c.getInputStream();
    for (int b = in.read(); b != -1; b = in.read()) {
      bytes.write(b);
    }
    assertArrayEquals(png, bytes.toByteArray());
    // A name that climbs out of the images folder must get 404, and a request with no parameters
    // 400.
    assertEquals(404, get("/bjemc?a=user&image=../secret.png").getResponseCode());
    assertEquals(400, get("/bjemc").getResponseCode());
  }

  /** A JSON-RPC call of the mobile connection manager, in the session of the earlier calls. */
  private JSONObject call(String method, Object... params) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port")
        + "/json-rpc").openConnection();
    // Enabling output makes the connection send the request as a POST.
    c.setDoOutput(true);
    if (session != null) {
      c.setRequestProperty("Cookie", session);
    }
    // The method name is prefixed with the service PID and a dot, and the varargs become the
    // params array, which is empty for getAllConfigs.
    JSONObject request = new JSONObject().put("id", 1).put("method", JSONService.PID + "." + method)
        .put("params", new JSONArray(params));
    c.getOutputStream().write(request.toString().getBytes("UTF-8"));
    // Reading a header sends the request, so the body must be written before this line.
    String cookie = c.getHeaderField("Set-Cookie");
    if (cookie != null) {
      session = cookie.substring(0, cookie.indexOf(';'));
    }
    return new JSONObject(new JSONTokener(c.getInputStream()));
  }

  @Test
  public void aPairedDeviceReadsTheConfigurations() throws Exception {
    System.setProperty("bje.cp.mobile.allow.unsecure", "true");
    // The device is removed first so pairing starts fresh even if an earlier run left it trusted.
    mobile.deleteTrustedMobileDevice("phone-1"); // paired in an earlier run of the run folder
    // the user on the panel gives the phone the first set
    mobile.setMobileDevicePairHandler(new MobileDevicePairHandler() {
      // Every pairing request gets 1 back, which gives the phone the first set.
      public int pairDevice(MobileDeviceInfo info, int remainingAttempts, int askForVerification) {
        return 1;
      }
    });
    // After pairing the device is in state 1 and getAllConfigs still returns an error.
    assertEquals("OK", call("pair", "phone-1").get("result"));
    assertEquals(1, mobile.getMobileDeviceState("phone-1"));
    assertTrue(call("getAllConfigs").has("error"));
    // the phone sends the PIN the panel shows
    String pin = mobile.getKnownMobileDeviceInfo("phone-1").getPinCode();
    // The PIN the panel holds for the device moves it to state 2, and only then are the
    // configurations returned.
    assertEquals("OK", call("certificate", pin, "").get("result"));
    assertEquals(2, mobile.getMobileDeviceState("phone-1"));
    JSONObject configs = call("getAllConfigs");
    assertTrue(configs.toString(), configs.has("result") && configs.get("result").toString().contains("CP-SHELL"));
    // the string form of the export names the EIB entry as the JSON form does
    System.setProperty(JSONHandler.EXPORT_CONFIGS_TYPE_KEY, "string");
    JSONObject types = new JSONObject(call("getAllConfigs").getString("result"));
    assertTrue(types.toString(), types.has("CP-EIB") && types.has("CP-SHELL"));
  }
}
