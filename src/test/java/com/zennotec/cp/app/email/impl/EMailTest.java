/*
 * Runs the CP-MAIL application against a GreenMail SMTP and POP3 server on loopback ports chosen
 * at start. Before each test a server is started with one user. account then stores a
 * configuration that names the server's ports, creates the application through the registered
 * factory and keeps it in app so that stop can stop it. fetched polls the account until a fetch
 * brings messages. networkUp feeds the firmware's event pipe until the network reports up. The
 * server must be running before account runs, because account reads the server's ports.
 */
package com.zennotec.cp.app.email.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.email.EMailMessage;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The e-mail service (CP-MAIL) as the launcher starts it, with its account on a loopback SMTP and
 * POP3 server.
 */
public class EMailTest {

  /**
   * A new server for each test; its ports are dynamic, so they are only known after start.
   */
  private GreenMail server;
  /**
   * The last application created, stopped in stop; it stays null if a test fails before account.
   */
  private ApplicationService app;

  @Before
  public void startServer() {
    // Port 0 together with dynamicPort lets each protocol pick a free port.
    server = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
        new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort()});
    server.start();
    // The wrong-password test uses this same login "panel" with a different password.
    server.setUser("panel@localhost", "panel", "secret");
  }

  @After
  public void stop() {
    if (app != null) {
      app.internalStopApp();
    }
    server.stop();
  }

  /** The application made by the registered CP-MAIL factory from its stored configuration. */
  static ApplicationService create(int id, ConfigNode config) throws Exception {
    // The configuration is saved before the application is made, under "CP-MAIL_" + id; for
    // example, id 3 gives CP-MAIL_3.
    BundleContext bc = Panel.context();
    ConfigDBUtils.saveConfig(new String[] {"CP-MAIL_" + id}, config);
    // refs can be null when no factory is registered; the loop guard handles that and falls
    // through to the AssertionError.
    ServiceReference[] refs = bc.getServiceReferences(ApplicationFactory.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      ApplicationFactory factory = (ApplicationFactory) bc.getService(refs[i]);
      // The first factory whose types include CP-MAIL creates the application.
      if (Arrays.asList(factory.getApplicationTypes()).contains("CP-MAIL")) {
        ApplicationService a = factory.createApplicationService("CP-MAIL", id);
        // init is called here, not by the application manager; internalStopApp in stop is its
        // counterpart.
        a.init();
        return a;
      }
    }
    throw new AssertionError("no application factory for CP-MAIL");
  }

  private EMailApplication account(int id, String name, String password) throws Exception {
    ConfigNode config = new ConfigNode();
    config.setName("CP-MAIL");
    config.setProperty("POP3_SERVER", "127.0.0.1");
    // Read from the running server, because its ports are dynamic.
    config.setProperty("POP3_PORT", new Integer(server.getPop3().getPort()));
    config.setProperty("SMTP_SERVER", "127.0.0.1");
    config.setProperty("SMTP_PORT", new Integer(server.getSmtp().getPort()));
    config.setProperty("ACCOUNT_NAME", name);
    config.setProperty("USER_ID", "panel");
    config.setProperty("USER_PASSWORD", password);
    config.setProperty("MAX_AGE", new Byte((byte) 0));
    app = create(id, config);
    return (EMailApplication) app;
  }

  /** The messages of the account once a fetch brought any (or none after 10 s). */
  private static EMailMessage[] fetched(EMailApplication mail) throws Exception {
    // Up to 100 rounds of 100 ms, about 10 s; it returns as soon as any message is present, or an
    // empty array if none arrives.
    EMailMessage[] messages = mail.getMessages();
    for (int i = 0; i < 100 && messages.length == 0; i++) {
      mail.updateEMailList();
      Thread.sleep(100);
      messages = mail.getMessages();
    }
    return messages;
  }

  @Test
  public void sentMailIsFetchedBackAndMarkedRead() throws Exception {
    EMailApplication mail = account(1, "panel@localhost", "secret");
    mail.sendEmail("panel@localhost", "Hello panel", "Body of the mail", "text/plain", "UTF-8");
    // Waits up to 5 s (50 × 100 ms) for the SMTP server to receive the message.
    for (int i = 0; i < 50 && server.getReceivedMessages().length == 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(1, server.getReceivedMessages().length);
    assertEquals("Hello panel", server.getReceivedMessages()[0].getSubject());

    EMailMessage[] messages = fetched(mail);
    assertEquals(1, messages.length);
    assertEquals("Hello panel", messages[0].getSubject());
    assertEquals("panel@localhost", messages[0].getSender());
    assertTrue(messages[0].getMessageBody().contains("Body of the mail"));
    // A newly fetched message is unread; after setRead, reading getMessages again shows it as
    // read.
    assertFalse(messages[0].isRead());
    mail.setRead(messages[0]);
    assertTrue(mail.getMessages()[0].isRead());
  }

  @Test
  public void plainTextKeepsWhatStandsInAngleBrackets() throws Exception {
    // A separate id (3) keeps this stored configuration apart from the other tests' ids 1 and 2.
    EMailApplication mail = account(3, "panel@localhost", "secret");
    mail.sendEmail("panel@localhost", "Plain", "Write to Bob <bob@localhost> today", "text/plain", "UTF-8");
    EMailMessage[] messages = fetched(mail);
    assertEquals(1, messages.length);
    // The body is used as the failure message, so a mismatch shows what was fetched.
    assertTrue(messages[0].getMessageBody(), messages[0].getMessageBody().contains("Write to Bob <bob@localhost> today"));
  }

  /**
   * The panel's network up, as the firmware's event pipe reports it. It stays so: a network going
   * down stops the panel broadcast.
   */
  private static void networkUp() throws Exception {
    // Polls for up to 5 s and appends the up event on rounds 0, 10, 20, 30 and 40 (i % 10 == 0)
    // while the state is still down.
    FirmwareHandler firmware = Panel.service(FirmwareHandler.class);
    // written again while the state stays: the firmware rewrites the pipe once after its start
    for (int i = 0; i < 50 && !firmware.checkNetworkState(); i++) {
      if (i % 10 == 0) {
        Files.write(new File(Launcher.getRunDir(), "static/evpipe").toPath(), "#NET# eth0 up\n".getBytes(),
            StandardOpenOption.APPEND);
      }
      Thread.sleep(100);
    }
    assertTrue(firmware.checkNetworkState());
  }

  @Test
  public void wrongPasswordIsReportedAsIncorrectAccount() throws Exception {
    networkUp();
    // A synchronized list, because the listener adds to it from the notification centre's thread
    // while the test reads it.
    final Vector<String> posted = new Vector<String>();
    NotificationCenter center = Panel.service(NotificationCenter.class);
    NotificationCenterListener listener = new NotificationCenterListener() {
      public void categoryAdded(CategoryData category) {
      }
      public void categoryRemoved(CategoryData category) {
      }
      public void notificationAdded(CategoryData category, NotificationData notification) {
        // Ignores notifications that other applications post.
        if ("CP-MAIL".equals(notification.getApplicationType())) {
          // Expects CP-MAIL notifications to be SystemNotificationData and records only their
          // subtype.
          posted.add(((SystemNotificationData) notification).getAppSubType());
        }
      }
      public void notificationRemoved(CategoryData category, NotificationData notification) {
      }
      public void notificationMarkedAsRead(CategoryData category, NotificationData notification) {
      }
    };
    center.addNotificationCenterListener(listener);
    try {
      EMailApplication mail = account(2, "home@localhost", "wrong");
      // Waits up to 10 s for the first CP-MAIL notification.
      for (int i = 0; i < 100 && posted.isEmpty(); i++) {
        Thread.sleep(100);
      }
      assertEquals(0, mail.getMessages().length);
      // Comparing the whole list's text requires exactly one notification, with this subtype.
      assertEquals("[EMail.Message.INCORRECT_USER_ACCOUNT]", posted.toString());
    } finally {
      // Removed in finally, so the listener does not stay registered for later tests.
      center.removeNotificationCenterListener(listener);
    }
  }
}
