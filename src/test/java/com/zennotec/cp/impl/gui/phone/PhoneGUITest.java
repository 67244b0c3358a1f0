package com.zennotec.cp.impl.gui.phone;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.core.QPointF;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.phone.HistoryCall;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.impl.app.guimodel.KShellImpl;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.impl.sys.linphone.Station;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The telephone (047, CP-PHONE) and its screen over the phone application container (137) and the
 * linphone back end (011), with a SIP account on loopback and the other phones there.
 */
public class PhoneGUITest {

  /** CP-PHONE with the account alice at the loopback registrar and the contacts given. */
  public static TelephoneApplication phone(ConfigNode... contacts) throws Exception {
    Gui.start();
    // The back end is set up before CP-PHONE is created.
    Station.panel();
    ConfigNode config = node("CP-PHONE", "SIP_REGISTRY", "127.0.0.1", "SIP_ID", "alice", "SIP_PASSWORD", "secret");
    for (ConfigNode contact : contacts) {
      config.addChild(contact);
    }
    // The account is saved before the application is created, so it starts with it.
    ConfigDBUtils.saveConfig(new String[] {"CP-PHONE_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-PHONE", -1);
    return (TelephoneApplication) manager.getApplication("CP-PHONE", -1);
  }

  @After
  public void delete() throws Exception {
    // Back to the welcome screen first, since deleting the shown application leaves the shell
    // without a screen.
    ShellGUITest.welcomeScreen();
    Panel.service(ApplicationManager.class).deleteApplication("CP-PHONE", -1);
  }

  /**
   * A tap in the middle of the component's upper left, as a finger does, once the wait cursor of a
   * job (which keeps the screen from taking taps) is gone.
   */
  private static void tap(KComponent component) throws InterruptedException {
    // Taps made while the wait cursor is up are not taken, so they would be lost.
    Gui.waitFor(() -> KUtils.getScene().acceptsMouseEvents());
    QPointF at = Gui.call(() -> component.scenePos());
    // 20 px in from the top left corner, cut to ints, held 100 ms; a component at (300.7, 120.2)
    // is tapped at (320, 140).
    Panel.command("bje mt " + (int) (at.x() + 20) + " " + (int) (at.y() + 20) + " 100");
  }

  @Test
  public void aContactIsDialledAndACallAnsweredOnThePhoneScreen() throws Exception {
    // Bob's port goes into the contact's SIP number.
    Station bob = new Station("127.0.0.3", "-a");
    Station carol = new Station("127.0.0.4");
    final TelephoneApplication phone = phone(node("CONTACT1", "NUMBER", "sip:bob@127.0.0.3:" + bob.port));
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    // the welcome screen, shown once the shell is ready after the start, would replace the phone's (an
    // earlier test that deleted the shown application leaves no screen: then this only waits)
    Gui.waitFor(() -> shell.getActiveApplicationGUI() != null);
    shell.showApplicationGUI("CP-PHONE", -1);
    assertTrue("CP-PHONE is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof PhoneGUI));
    final PhoneGUI screen = (PhoneGUI) shell.getActiveApplicationGUI();
    assertTrue("the account is registered", Gui.waitFor(() -> phone.isAccountRegistered()));

    tap(screen.contactBtns[0]);
    // The call has reached bob once his output shows this line.
    bob.await("Receiving new incoming call");
    assertTrue("the call panel is shown", Gui.waitFor(() -> screen.hangupBtn.isVisible() && phone.getActiveCall() != null));
    // The newest call is first in the history.
    assertEquals(HistoryCall.STATUS_OUTGOING, phone.getHistory()[0].callStatus);
    tap(screen.hangupBtn);
    bob.await("ended.");

    carol.callPanel();
    assertTrue("the phone rings", Gui.waitFor(() -> screen.acceptBtn.isVisible()));
    tap(screen.acceptBtn);
    carol.await("connected.");
    // The accept button is hidden only once the call is taken; the history is read after that.
    assertTrue(Gui.waitFor(() -> !screen.acceptBtn.isVisible()));
    assertEquals(HistoryCall.STATUS_ACCEPTED, phone.getHistory()[0].callStatus);
    tap(screen.hangupBtn);
    carol.await("ended.");
    assertTrue("the history is shown", Gui.waitFor(() -> screen.historyPanel.isVisible()));
  }
}
