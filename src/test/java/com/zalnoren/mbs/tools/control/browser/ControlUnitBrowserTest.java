/*
 * Tests the control unit web pages over HTTP on the local port named by the
 * org.osgi.service.http.port property. open builds an unsent connection and adds a Basic
 * Authorization header when a user is given. read asserts status 200 and returns the body. The
 * first test checks the sign-in challenge and the script calls that list unit types and units. The
 * second test sets up group addresses and a value through Panel commands. It then follows one unit
 * from the left list through its device, state variable and action pages, posts the action form,
 * and checks the new value through a Panel command.
 */
package com.zalnoren.mbs.tools.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import test.bje.cp.tool.ConfigToolTest;

/**
 * The control unit browser (001) at /controlunit, behind the sign-in of the user admin stand-in
 * (admin, admin).
 */
public class ControlUnitBrowserTest {

  @Test
  public void asksForALoginRefusesAWrongOneAndListsTheControlUnits() throws Exception {
    // With no user there is no Authorization header, so the server must answer 401 with the Basic
    // challenge of its realm.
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

  @Test
  public void groupAddressShowsItsStateVariablesAndItsActionWritesIt() throws Exception {
    ConfigToolTest.groupAddresses();
    // Gives 1/1/7 a known value, so the state variable page can be expected to show exactly 40.
    Panel.command("bje ga 1/1/7 -value 40");
    String unit = "type=com.zalnoren.mbs.services.knx.dpt.UINT8&id=1/1/7";
    String page = read(open("/controlunit?page=left", "admin:admin"));
    assertTrue(page, page.contains("parent.addCU('com.zalnoren.mbs.services.knx.dpt.UINT8', '1/1/7', 'UINT8 [ID:1/1/7]', false, 'Dimmer');"));
    assertTrue(page, page.contains("cus['1/1/7'].addStateVar('value', 'Value');"));
    assertTrue(page, page.contains("cus['1/1/7'].addAction('invoke', 'Write the group address');"));
    page = read(open("/controlunit?page=device&" + unit, "admin:admin"));
    assertTrue(page, page.contains("Group address of the KNX bus, UINT8"));
    page = read(open("/controlunit?page=statevar&refresh=no&statevarid=value&" + unit, "admin:admin"));
    assertTrue(page, page.contains("Value of the State Variable<br><br><center>\n40\n</center>"));

    assertTrue(read(open("/controlunit?page=action&actionid=invoke&" + unit, "admin:admin")).contains("name='inputID' value='value'"));
    HttpURLConnection c = open("/controlunit?page=exec&actionid=invoke&" + unit, "admin:admin");
    // setDoOutput must come before getOutputStream, which turns the request into a POST carrying
    // the form body below.
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      // Passes one argument, named by inputID, with the value 80; the Panel query afterwards
      // proves the write reached the group address.
      out.write("numofargs=1&inputID=value&input=80".getBytes());
    }
    page = read(c);
    assertTrue(page, page.contains("Output from execution"));
    String ga = Panel.command("bje ga 1/1/7");
    assertTrue(ga, ga.contains("value:80"));
  }

  private static String read(HttpURLConnection c) throws Exception {
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes());
  }

  private static HttpURLConnection open(String path, String user) throws Exception {
    Panel.context();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
        + System.getProperty("org.osgi.service.http.port") + path).openConnection();
    // user is "name:password", Base64 encoded as Basic authentication requires; with null no
    // header is sent, which the 401 checks rely on.
    if (user != null) {
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
    }
    return c;
  }
}
