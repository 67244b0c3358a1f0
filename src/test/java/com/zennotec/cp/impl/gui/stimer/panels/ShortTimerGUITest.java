/*
 * Creates a CP-SRTTMR application from the console with one timer of DEFAULT_TIME 1. Its start and
 * end sequences send TEST commands, which are recorded in ran. The test then drives the
 * application's screen by touches. Starting runs the start scene and, when time is up, the end
 * scene. Unticking the start scene and pressing OK keeps it from running on the next start.
 * setTime on the timer control rounds for its spin button. The @After method re-enables the start
 * scene, deletes the application, unregisters the command recorder and removes the item left on
 * the scene.
 */
package com.zennotec.cp.impl.gui.stimer.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.launcher.Panel;
import test.bje.cp.tool.ConfigToolTest;

import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The short timer screens (CP-SRTTMR, 126) over the short timer service the application manager
 * created, driven through their widget tree.
 */
public class ShortTimerGUITest {

  /**
   * Assigned in the test and used again by delete() after it.
   */
  private ShortTimerService service;
  private ServiceRegistration provider;
  /** The commands the timer's scenes ran. */
  private final Vector<String> ran = new Vector<String>();

  @After
  public void delete() {
    // Reset because the test turns the start scene off.
    service.getShortTimers()[0].setStartSceneEnabled(true);
    Panel.service(ApplicationManager.class).deleteApplication("CP-SRTTMR", 1);
    provider.unregister();
    Gui.run(() -> KUtils.getScene().removeItem(AlarmClockGUITest.shown));
  }

  @Test
  public void startButtonStartsTheTimerAndItsScenesUnlessTheSceneIsOff() throws Exception {
    Gui.start();
    // Entries are recorded as the application type, '$' and the part after "TEST.". The start
    // sequence's "TEST.heating" shows up as "CP-SRTTMR$heating".
    provider = AlarmClockTest.recordCommands("TEST", ran);
    // created while the program runs, from the console: timer 1 of a second, its start and end scenes
    Panel.command("bje create CP-SRTTMR 1 -f " + ConfigToolTest.file("stimer.xml", "<config name='CP-SRTTMR'>"
        + "<config name='TIMER1'><property key='DEFAULT_TIME' value='1' type='int'/></config>"
        + "<config name='CP-AUTOMATION'><config name='SEQUENCES'>"
        + "<config name='SEQUENCE0'><property key='$DELAY0' value='0' type='long'/><property key='$STEP0' value='TEST.heating' type='string'/></config>"
        + "<config name='SEQUENCE1'><property key='$DELAY0' value='0' type='long'/><property key='$STEP0' value='TEST.off' type='string'/></config>"
        + "</config></config></config>"));
    service = (ShortTimerService) Panel.service(ApplicationManager.class).getApplication("CP-SRTTMR", 1);
    ShortTimerView view = (ShortTimerView) AlarmClockGUITest.screen((ApplicationService) service);
    ShortTimer timer = service.getShortTimers()[0];

    TimerControl control = AlarmClockGUITest.find(view.mainPanel, TimerControl.class).get(0);
    Gui.touch(control.startButton, 5, 5);
    assertTrue(timer.isStarted());
    // 300 ms is long enough to expect the start scene's command, but shorter than the timer, so
    // only one entry is expected.
    Thread.sleep(300);
    assertEquals("[CP-SRTTMR$heating]", ran.toString());
    // Polls for up to 30 * 100 ms = 3 s until the end scene's command arrives.
    for (int i = 0; i < 30 && ran.size() < 2; i++) {
      Thread.sleep(100);
    }
    assertEquals("the end scene runs when the time is up", "[CP-SRTTMR$heating, CP-SRTTMR$off]", ran.toString());
    assertFalse(timer.isStarted());

    // Child 1 of the first sorted row in the scenes list is taken as the start-scene checkbox.
    KCheckBox startScene = (KCheckBox) AlarmClockGUITest.find(view.scenesPanel, KList.class).get(0).getSortedRows()[0].getChild(1);
    Gui.touch(startScene, 5, 5);
    // The flag is checked only after OK is touched.
    Gui.touch(view.scenesPanel.okButton, 5, 5);
    assertFalse(timer.isStartSceneEnabled());
    Gui.touch(control.startButton, 5, 5);
    assertTrue(timer.isStarted());
    Thread.sleep(300);
    // The one run counted is the one from the first start.
    assertEquals("the start scene does not run again", 1, Collections.frequency(ran, "CP-SRTTMR$heating"));
    service.stopTimer((byte) 0);

    KSpinButton time = AlarmClockGUITest.find(control, KSpinButton.class).get(0);
    // 119600 ms is 119.6 s. The spin button is expected to show 2 and 0, so it rounds up to 120 s,
    // which is 2 minutes 0 seconds.
    Gui.run(() -> control.setTime(119600));
    assertEquals("119.6 s show as 2:00", "2:0", Gui.call(() -> time.getLeft() + ":" + time.getRight()));
  }
}
