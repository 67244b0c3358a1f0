/*
 * Starts a GreenMail server with SMTP and POP3 on free loopback ports, sends one text mail to a
 * user, then creates the CP-MAIL application pointing at the POP3 port and polls until it has
 * fetched a message. It then finds the EMailPanel in the application's screen, fills its list with
 * the fetched messages, touches the single row and waits for the message to be marked read and the
 * mail dialog to be shown. After each test, instance 1 of CP-MAIL is deleted and the server is
 * stopped.
 */
package com.zennotec.cp.impl.gui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.launcher.Panel;

import org.junit.After;
import org.junit.Test;

/**
 * The e-mail screen (115) over the CP-MAIL service the application manager created, with its
 * account on a loopback mail server, driven through its widget tree.
 */
public class EMailGUITest {

  /**
   * Created inside the test rather than in a setup method, and stopped after each test by stop().
   */
  private GreenMail server;

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-MAIL", 1);
    server.stop();
  }

  @Test
  public void touchedMailIsShownAndMarkedRead() throws Exception {
    // Port 0 with dynamicPort lets the server pick free ports, so the POP3 port has to be read
    // back from getPop3() when the application is configured below.
    server = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
        new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort()});
    server.start();
    // The login panel/secret is the same pair given to the application as USER_ID and
    // USER_PASSWORD.
    server.setUser("panel@localhost", "panel", "secret");
    GreenMailUtil.sendTextEmail("panel@localhost", "friend@localhost", "Hello panel", "Body of the mail",
        server.getSmtp().getServerSetup());
    final EMailApplication mail = (EMailApplication) AlarmClockGUITest.create(AlarmClockTest.node("CP-MAIL",
        "POP3_SERVER", "127.0.0.1", "POP3_PORT", new Integer(server.getPop3().getPort()),
        "ACCOUNT_NAME", "screen@localhost", "USER_ID", "panel", "USER_PASSWORD", "secret",
        "MAX_AGE", new Byte((byte) 0)));
    // Waits at most 100 × 100 ms = 10 s for the application's background fetch, leaving early once
    // one message is there; a timeout shows up in the row count asserted below.
    for (int i = 0; i < 100 && mail.getMessages().length == 0; i++) {
      Thread.sleep(100);
    }

    KComponent screen = AlarmClockGUITest.screen((ApplicationService) mail);
    final EMailPanel panel = AlarmClockGUITest.find(screen, EMailPanel.class).get(0);
    // The list is filled explicitly with the fetched messages on the GUI thread before its rows
    // are counted.
    Gui.run(() -> panel.initEmailsList(mail.getMessages()));
    KList list = panel.getEmailsList();
    assertEquals(1, list.getSortedRows().length);
    // Touches child 1 of the only row at offset (5,5); the read flag and the dialog change later,
    // so both are checked through waitFor.
    Gui.touch(list.getSortedRows()[0].getChild(1), 5, 5);
    assertTrue(Gui.waitFor(() -> mail.getMessages()[0].isRead()));
    assertTrue(Gui.waitFor(() -> panel.getEMailDialog().isVisible()));
  }
}
