package com.zalnoren.mbs.tools.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;

/**
 * The control unit browser (001) at /controlunit, behind the sign-in of the user admin stand-in
 * (admin, admin).
 */
public class ControlUnitBrowserTest {

  @Test
  public void asksForALoginRefusesAWrongOneAndListsTheControlUnits() throws Exception {
    HttpURLConnection c = open("/controlunit", null);
    assertEquals(401, c.getResponseCode());
    assertEquals("Basic realm=\"mBedded Server\"", c.getHeaderField("WWW-Authenticate"));
    assertEquals(401, open("/controlunit", "admin:wrong").getResponseCode());

    c = open("/controlunit?page=left", "admin:admin");
    assertEquals(200, c.getResponseCode());
    String page = new String(c.getInputStream().readAllBytes());
    assertTrue(page, page.contains("parent.addType('osgi.firmware.update');"));
    assertTrue(page, page.contains("parent.addCU('osgi.firmware.update', 'FirmwareUpdate', "));
  }

  private static HttpURLConnection open(String path, String user) throws Exception {
    Panel.context();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
        + System.getProperty("org.osgi.service.http.port") + path).openConnection();
    if (user != null) {
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
    }
    return c;
  }
}
