/*
 * Drives the message centre CP-MSGCNTR end to end in a single test. It starts a loopback mail
 * server, stores and creates the panel's CP-MAIL instance -1 through the application manager, and
 * builds a centre configuration with one channel and two data points. It then clears the stored
 * fault database, creates the centre through its factory and sets the CP-EIB functions of both
 * addresses. A group write on the fault address must then yield one current message, a mail to the
 * channel's address, and, after acknowledgement, a value on the acknowledgement address. create is
 * a factory lookup for any application type; stop stops the centre, deletes CP-MAIL -1 and stops
 * the server.
 */
package com.zennotec.cp.app.faultalarm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The message centre (CP-MSGCNTR) as the launcher starts it: a fault raised on a channel's data
 * point, acknowledged, and mailed through the e-mail service to a loopback mail server.
 */
public class FaultMessagesTest {

  private GreenMail server;
  /**
   * The message centre, which stop stops directly.
   */
  private ApplicationService app;

  @After
  public void stop() {
    if (app != null) {
      app.internalStopApp();
    }
    // CP-MAIL -1 was made by the application manager, so it is removed through the manager.
    Panel.service(ApplicationManager.class).deleteApplication("CP-MAIL", -1);
    server.stop();
  }

  static ApplicationService create(String type, int id, ConfigNode config) throws Exception {
    // Stored under type and id, for example CP-MSGCNTR_1, before the factory creates the
    // application.
    ConfigDBUtils.saveConfig(new String[] {type + "_" + id}, config);
    BundleContext bc = Panel.context();
    ServiceReference[] refs = bc.getServiceReferences(ApplicationFactory.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      ApplicationFactory factory = (ApplicationFactory) bc.getService(refs[i]);
      if (Arrays.asList(factory.getApplicationTypes()).contains(type)) {
        ApplicationService a = factory.createApplicationService(type, id);
        a.init();
        return a;
      }
    }
    throw new AssertionError("no application factory for " + type);
  }

  @Test
  public void faultOnTheDataPointIsListedAcknowledgedAndMailed() throws Exception {
    Panel.context();
    server = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
        new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort()});
    server.start();
    server.setUser("panel@localhost", "panel", "secret");
    // the e-mail application of the panel, made by the application manager
    ConfigDBUtils.saveConfig(new String[] {"CP-MAIL_-1"}, node("CP-MAIL", "POP3_SERVER", "127.0.0.1",
        "POP3_PORT", new Integer(server.getPop3().getPort()), "SMTP_SERVER", "127.0.0.1",
        "SMTP_PORT", new Integer(server.getSmtp().getPort()), "ACCOUNT_NAME", "panel@localhost",
        "USER_ID", "panel", "USER_PASSWORD", "secret"));
    // The manager's return value for the CP-MAIL instance is asserted to be -1.
    assertEquals(-1, Panel.service(ApplicationManager.class).createApplication("CP-MAIL", -1));

    // channel 0: a fault with its message on 1/5/0, acknowledged on 1/5/1, mailed
    ConfigNode config = node("CP-MSGCNTR", "CHANNELS", new Integer(1), "$DP0_DATATYPE", new Byte((byte) 1),
        "$DP1_DATATYPE", new Byte((byte) 1));
    config.addChild(node("CHANNEL0", "MSG_TYPE", new Byte((byte) 2), "EMAIL_ENABLE", Boolean.TRUE,
        "EMAIL_ADDR", "service@localhost", "SEND_ACK", new Byte((byte) 2)));
    ConfigNode dps = node("DATA_POINTS");
    // Data point indexes 0 and 1 match $DP0_DATATYPE and $DP1_DATATYPE above: 1/5/0 carries the
    // fault and 1/5/1 the acknowledgement.
    dps.addChild(node("DP0", "$ADDR0", "knx://1/5/0", "$FLAGS", new Integer(0x04 | 0x10 | 0x40 | 0x03)));
    dps.addChild(node("DP1", "$ADDR0", "knx://1/5/1", "$FLAGS", new Integer(0x04 | 0x10 | 0x40 | 0x03)));
    config.addChild(dps);
    // CP-AUTOMATION holds one empty SEQUENCE0.
    ConfigNode sequences = node("SEQUENCES");
    sequences.addChild(node("SEQUENCE0"));
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(sequences);
    config.addChild(automation);
    // no messages kept from an earlier run
    DBManager dbManager = Panel.service(DBManager.class);
    // Cleared before the centre is created, so the count of 1 below also holds on a rerun; the
    // handle is returned before create opens the centre.
    DB stored = dbManager.getCustomDB("bje_faults", ApplicationService.getDBRootFile("bje_faults"));
    stored.delete(new String[] {});
    dbManager.ungetCustomDB(stored);
    // Created after the database is cleared and before the functions are set.
    app = create("CP-MSGCNTR", 1, config);
    FAMApplication centre = (FAMApplication) app;

    // the project's functions: the fault and its acknowledgement are switches
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ConfigNode functions = node("CP-EIB");
    functions.addChild(node("1/5/0", "$TYPE", "UINT1", "$FUNCTION", "1.005", "$NAME", "Pump fault"));
    functions.addChild(node("1/5/1", "$TYPE", "UINT1", "$FUNCTION", "1.016", "$NAME", "Pump fault acknowledged"));
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(functions);
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    // Writes 1 on the fault address.
    bus.sendGroupValueWrite("1/5/0", new byte[] {1}, 3, null, null);
    // Waits up to 5 s for the centre to list the fault.
    for (int i = 0; i < 50 && centre.getMessages().isEmpty(); i++) {
      Thread.sleep(100); // the bus echoes on its own thread
    }
    assertEquals(1, centre.getMessages().size());
    FAMMessage message = (FAMMessage) centre.getMessages().get(0);
    assertTrue(message.isCurrent());
    // The web view lists the same single message.
    assertEquals(1, Panel.service(WebLogic.class).getMessages().size());

    // The mail goes out through CP-MAIL's SMTP connection; this waits up to 5 s for the server to
    // receive it.
    for (int i = 0; i < 50 && server.getReceivedMessages().length == 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(1, server.getReceivedMessages().length);
    // The recipient is channel 0's EMAIL_ADDR.
    assertEquals("service@localhost", server.getReceivedMessages()[0].getAllRecipients()[0].toString());

    message.acknowledge();
    assertTrue(message.isAcknowledged());
    // readGroupValue stays null until the acknowledgement is written; this waits up to 5 s for it.
    for (int i = 0; i < 50 && bus.readGroupValue("1/5/1") == null; i++) {
      Thread.sleep(100);
    }
    assertArrayEquals(new byte[] {1}, bus.readGroupValue("1/5/1"));
  }
}
