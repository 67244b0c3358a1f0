/*
 * Each test saves a CP-INTCOM configuration, creates the application and checks the engine from
 * outside. The first test uses the program's HTTP service, the second sends a console command. The
 * after-method deletes the instance so the next test creates a fresh one. Gui.start comes first in
 * both tests, before the application is created.
 */
package com.zennotec.cp.app.intercom.impl;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.impl.sys.bc.BcPanels;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The intercom (042, CP-INTCOM): its engine comes up with the application and serves the file
 * broadcast to the other panels at /intercom; a call from another panel reaches it.
 */
public class IntercomTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-INTCOM", -1);
  }

  private static HttpURLConnection message() throws Exception {
    // The port is the one the HTTP service was given through the org.osgi.service.http.port system
    // property.
    return (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port")
        + "/intercom/message.wav").openConnection();
  }

  @Test
  public void theBroadcastFileIsServedOnlyWhileItIsSet() throws Exception {
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-INTCOM_-1"}, node("CP-INTCOM", "TIMEOUT", Integer.valueOf(30)));
    Panel.service(ApplicationManager.class).createApplication("CP-INTCOM", -1);
    // Before any file is broadcast the path is refused with 403.
    assertEquals(403, message().getResponseCode());

    // A seven-byte file starting with RIFF, made under the target folder.
    File wav = Files.createTempFile(new File("target").toPath(), "message", ".wav").toFile();
    byte[] sound = {'R', 'I', 'F', 'F', 1, 2, 3};
    Files.write(wav.toPath(), sound);
    // Broadcasting to an empty panel array still makes the file the one served at the path.
    Activator.intercomManager.intercom.broadCastFile(new RemoteCP[0], wav);
    HttpURLConnection c = message();
    assertEquals(200, c.getResponseCode());
    // The body must be exactly the bytes written; try-with-resources closes the stream.
    try (InputStream in = c.getInputStream()) {
      assertArrayEquals(sound, in.readAllBytes());
    }
  }

  @Test
  public void aCallFromAnotherPanelReachesTheEngine() throws Exception {
    Gui.start();
    BcPanels.manager();
    ConfigDBUtils.saveConfig(new String[] {"CP-INTCOM_-1"}, node("CP-INTCOM", "STANDBY", Boolean.TRUE));
    Panel.service(ApplicationManager.class).createApplication("CP-INTCOM", -1);
    // the call as the other panel's console sends it, on the loopback broadcast both panels hear
    Panel.command("bjebc send ICOM docall panel:" + BcPanels.PANEL_NAME + ";callid:T1");
    // The call id T1 from the command must be registered with the engine within five seconds.
    assertTrue("the call is taken", Gui.waitFor(() -> Activator.intercomManager.intercom.isCallRegistered("T1")));
  }
}
