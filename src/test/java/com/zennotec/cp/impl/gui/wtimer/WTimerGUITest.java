/*
 * Writes a CP-TPRG configuration with one periodical timer, WP0_T0, starting at 07:00, and a rule
 * that ties it to SEQUENCE0. The test creates the application from the console and opens its
 * screen. It then taps the program row, the time button, the hour's up arrow, and OK. While OK is
 * handled, System.out is captured. The test then checks that the stored start time is 08:00 and
 * that the output names no failed job. The @After method returns to the welcome screen before
 * deleting the application.
 */
package com.zennotec.cp.impl.gui.wtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.settings.SettingsGUITest;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The weekly timer's screen (128) of CP-TPRG, made with bje create and shown as the system menu
 * shows it.
 */
public class WTimerGUITest {

  @After
  public void delete() throws Exception {
    // Leaves the application's screen first, then deletes the application.
    ShellGUITest.welcomeScreen();
    Panel.service(ApplicationManager.class).deleteApplication("CP-TPRG", 1);
  }

  /**
   * Program, timer, its time, the hour one up, OK: the dialog saves the time in a job, and the
   * screen, rebuilt for the saved configuration, comes after the job, which ends without an error.
   */
  @Test(timeout = 60000)
  public void aTimeSetByTapsIsStoredAndItsJobEnds() throws Exception {
    // Written to the run directory named by the cp.run.dir property, and deleted at the end of the
    // test.
    File file = new File(Panel.context().getProperty("cp.run.dir"), "tprg.xml");
    Files.write(file.toPath(), ("<config name='CP-TPRG'><config name='CP-AUTOMATION'><config name='CONDITIONS'>"
        + "<config name='PERIODICAL_TIMERS'><config name='TIMERS'><config name='WP0_T0'>"
        + "<property key='$START_TIME' value='07:00' type='string'/></config></config></config></config>"
        + "<config name='SEQUENCES'><config name='SEQUENCE0'><property key='$NAME' value='On' type='string'/>"
        + "</config></config><config name='RULES'><config name='WP0_T0'>"
        + "<property key='$CONDITION_TYPE_ID' value='PERIODICAL_TIMER.WP0_T0' type='string'/>"
        + "<property key='$COMMAND_TYPE_ID' value='SEQUENCE.SEQUENCE0' type='string'/></config></config>"
        + "</config></config>").getBytes());
    Panel.command("bje create CP-TPRG 1 -f " + file);
    final KShell shell = Panel.service(KShell.class);
    ApplicationGUI gui = ShellGUITest.screen("CP-TPRG", 1, WTimerApplicationGUI.class);
    WTimerMainPanel panel = Gui.call(() -> AlarmClockGUITest.find(((WTimerApplicationGUI) gui).rootPanel,
        WTimerMainPanel.class).get(0));
    KListRow program = Gui.call(() -> AlarmClockGUITest.find(panel.programList, KListRow.class).get(0));
    SettingsGUITest.tap(program);
    assertTrue("the program's timers show", Gui.waitFor(() -> panel.circuitTimeButton.isVisible()));
    SettingsGUITest.tap(panel.circuitTimeButton);
    assertTrue("the time dialog opens", Gui.waitFor(() -> panel.triggerTimeDialog != null
        && panel.triggerTimeDialog.isVisible()));
    TriggerTimeDialog dialog = panel.triggerTimeDialog;
    KSpinButton spin = Gui.call(() -> AlarmClockGUITest.find(dialog, KSpinButton.class).get(0));
    // Raises the hour from 07; the following check expects 8.
    AlarmClockGUITest.up(spin, "07");
    assertTrue(Gui.waitFor(() -> spin.getLeft() == 8));
    // OK is taken as the lowest button, with ties broken by the rightmost. The key y * 1000 + x
    // ranks by row first, so (x 300, y 400) gives 400300 and beats (x 900, y 100) at 100900. This
    // ordering holds only while x stays under 1000.
    KPushButton ok = Gui.call(() -> AlarmClockGUITest.find(dialog, KPushButton.class).stream()
        .max((a, b) -> Double.compare(a.scenePos().y() * 1000 + a.scenePos().x(), b.scenePos().y() * 1000 + b.scenePos().x())).get());
    CPConfigurable tprg = (CPConfigurable) Panel.service(ApplicationManager.class).getApplication("CP-TPRG", 1);
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer at once. The original stream is restored in
    // finally even if a wait fails.
    System.setOut(new PrintStream(log, true));
    try {
      SettingsGUITest.tap(ok);
      // A different WTimerApplicationGUI instance shows that the screen was rebuilt rather than
      // reused.
      assertTrue("the screen is rebuilt", Gui.waitFor(() -> shell.getActiveApplicationGUI() != gui
          && shell.getActiveApplicationGUI() instanceof WTimerApplicationGUI));
      // A further second for the job to finish and write any error before capture stops.
      Thread.sleep(1000);
    } finally {
      System.setOut(out);
    }
    assertEquals("08:00", tprg.getConfig(new String[] {"CP-TPRG", "CP-AUTOMATION", "CONDITIONS",
        "PERIODICAL_TIMERS", "TIMERS", "WP0_T0"}).getProperty("$START_TIME"));
    // The captured output doubles as the failure message, so a failure shows what was logged.
    assertFalse(log.toString(), log.toString().contains("Error run InterruptableJob"));
    file.delete();
  }
}
