package com.zennotec.cp.impl.app.mobile;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mobile pairing (065, CP-MOBILE) as the launcher starts it: its resource servlet and its JSON
 * remote service, over loopback HTTP.
 */
public class MobileTest {

  @Before
  public void start() throws Exception {
    Panel.context();
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.deleteApplication("CP-MOBILE", -1);
    ConfigDBUtils.saveConfig(new String[] {"CP-MOBILE_-1"}, node("CP-MOBILE"));
    manager.createApplication("CP-MOBILE", -1);
  }

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-MOBILE", -1);
  }

  private static HttpURLConnection get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port") + path).openConnection();
    c.getResponseCode();
    return c;
  }

  @Test
  public void userImagesAreServedFromTheStorageOnly() throws Exception {
    File images = new File(System.getProperty("mbs.storage.root"), "resources/images");
    images.mkdirs();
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
    assertEquals(404, get("/bjemc?a=user&image=../secret.png").getResponseCode());
    assertEquals(400, get("/bjemc").getResponseCode());
  }
}
