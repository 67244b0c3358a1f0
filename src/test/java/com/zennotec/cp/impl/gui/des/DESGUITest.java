package com.zennotec.cp.impl.gui.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.core.QPointF;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.impl.des.DESApplicationTest;
import com.zennotec.cp.impl.app.guimodel.KShellImpl;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.impl.sys.linphone.Station;
import com.zennotec.cp.launcher.Panel;

import org.junit.After;
import org.junit.Test;

/**
 * The door-entry screen (112) of CP-DES: calls of the door stations, as the linphone back end
 * hands them to the phone application container, ring on it and are answered there.
 */
public class DESGUITest {

  @After
  public void delete() throws Exception {
    // The welcome screen is shown before CP-DES is deleted, so the next test starts with CP-DES
    // neither shown nor existing.
    ShellGUITest.welcomeScreen();
    Panel.service(ApplicationManager.class).deleteApplication("CP-DES", -1);
  }

  /** The door-entry screen, shown as its navigation button shows it. */
  private static GUIImpl screen() throws Exception {
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    shell.showApplicationGUI("CP-DES", -1);
    assertTrue("CP-DES is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof GUIImpl));
    return (GUIImpl) shell.getActiveApplicationGUI();
  }

  @Test
  public void aDoorCallIsAcceptedOnItsFlagAndTheDoorOpened() throws Exception {
    Station door = new Station("127.0.0.2");
    DESApplicationTest.des(door);
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    door.callPanel();
    // the accept flag above the status bar's notification button, tapped on its OK side
    Thread.sleep(1000);
    // Absolute screen coordinates; they hit the flag only with the current layout, and only once
    // it has appeared.
    Panel.command("bje mt 400 400 100");
    door.await("connected.");
    assertTrue("CP-DES is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof GUIImpl));
    final MainDESPanel screen = ((GUIImpl) shell.getActiveApplicationGUI()).desPanel;
    // An enabled button 1 is taken as the sign that the call was answered.
    assertTrue("the call is answered on it", Gui.waitFor(() -> screen.desControl.isButtonEnabled(1)));
    // the door button, the second of the four under the picture, once the answer's wait is over
    Thread.sleep(1000);
    Panel.command("bje mt 176 300 100");
    // The door button sends "1" then "#", and the station must receive them in that order.
    door.await("Receiving tone 1");
    door.await("Receiving tone #");
  }

  @Test
  public void twoStationsCallsAreKeptAndABlockedCallIsRefused() throws Exception {
    Station door = new Station("127.0.0.2");
    Station gate = new Station("127.0.0.4");
    final DESApplication des = DESApplicationTest.des(door, gate);
    GUIImpl screen = screen();
    // Each call is ended and its session gone before the next station calls, so the two never
    // overlap and each leaves one history entry.
    for (Station station : new Station[] {door, gate}) {
      station.callPanel();
      assertTrue("the call rings", Gui.waitFor(() -> des.getActiveSession() != null));
      station.type("terminate");
      station.await("ended.");
      assertTrue(Gui.waitFor(() -> des.getActiveSession() == null));
    }
    DESHistoryEvent[] history = des.getHistory();
    assertEquals(2, history.length);
    assertEquals(DESHistoryEvent.INCOMING, history[0].getDirection());

    // the block button's right half blocks incoming calls, and the status bar shows it
    QPointF block = Gui.call(() -> screen.desPanel.blockBtn.scenePos());
    final StatusBarPlugin sbar = screen.guiHandler.sbar;
    // Offsets from the block button's scene position; the coordinates are cut to int for the touch
    // command.
    Panel.command("bje mt " + (int) (block.x() + 150) + " " + (int) (block.y() + 20) + " 100");
    assertTrue(Gui.waitFor(() -> des.areIncomingCallsBlocked()));
    assertTrue(sbar.hasMainState(2));
    // A blocked call ends with an error at the station and adds no history entry, so the count
    // stays 2.
    door.type("call " + Station.panel());
    door.await("error.");
    assertEquals(2, des.getHistory().length);
  }

  @Test
  public void aCoreCallRingsOnTheScreen() throws Exception {
    // Set before CP-DES is made; it is never cleared, so later tests in this JVM see it too.
    System.setProperty("bje.cp.descore.commands", "true");
    DESApplicationTest.des(new Station("127.0.0.2"));
    final GUIImpl screen = screen();
    assertTrue(Panel.command("descore call 127.0.0.2:80 secret:door").contains("Signalling incoming call"));
    assertTrue("the screen rings", Gui.waitFor(() -> screen.desPanel.isRinging));
    assertTrue(Panel.command("descore list").contains("door@127.0.0.2"));
  }

  /**
   * The station select box opens over the screen, the second station is chosen in it and called with the dial
   * button.
   */
  @Test
  public void aStationChosenInTheSelectBoxIsCalled() throws Exception {
    Station door = new Station("127.0.0.2", "-a");
    Station gate = new Station("127.0.0.4", "-a");
    final DESApplication des = DESApplicationTest.des(door, gate);
    final MainDESPanel panel = screen().desPanel;
    QPointF box = Gui.call(() -> panel.stationBox.scenePos());
    Panel.command("bje mt " + (int) (box.x() + 95) + " " + (int) (box.y() + 24) + " 100");
    // the second row of the list below the box, once it has opened
    Thread.sleep(1000);
    // 49 + 36 + 18 = 103 below the box's scene position.
    Panel.command("bje mt " + (int) (box.x() + 95) + " " + (int) (box.y() + 49 + 36 + 18) + " 100");
    assertTrue("the gate is chosen", Gui.waitFor(() -> panel.curStation == des.getStations()[1]));
    // the dial button, the first of the four under the picture, once the list has closed
    Thread.sleep(1000);
    QPointF dial = Gui.call(() -> panel.desControl.scenePos());
    Panel.command("bje mt " + (int) (dial.x() + 42) + " " + (int) (dial.y() + 27) + " 100");
    // The gate, not the door, must receive the call, which shows the choice took effect.
    gate.await("Receiving new incoming call");
  }
}
