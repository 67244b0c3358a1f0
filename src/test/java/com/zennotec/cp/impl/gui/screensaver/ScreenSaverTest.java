/*
 * Drives the CP-SCR screen saver the launcher already created. Each test saves the service's
 * configuration, sets a start timeout of -2 and takes the screen from the GUI factory that lists
 * CP-SCR. It then waits for the saver to start and restores the old configuration in finally. One
 * test checks that the analog clock shows and that a touch ends the saver. One checks that a clock
 * without seconds changes position. One checks that reported activity holds the saver back.
 * ScreenSaverControl is the shared switch the tests read and stop.
 */
package com.zennotec.cp.impl.gui.screensaver;

import static com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest.find;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The screen saver (CP-SCR: 055's service, 123's screen) as the launcher starts it.
 */
public class ScreenSaverTest {

  @Test
  public void afterTheTimeoutTheConfiguredClockShowsUntilATouch() throws Exception {
    Gui.start();
    ApplicationService service = Panel.service(ApplicationManager.class).getApplication("CP-SCR", -1);
    assertNotNull("the screen saver is always there", service);
    final ScreenSaverControl control = Panel.service(ScreenSaverControl.class);
    ConfigNode before = service.getConfig();
    try {
      // as the settings screen saves it: a start timeout of -2 is two seconds; the analog clock
      service.setConfig(node("CP-SCR", "TIMEOUT_START", Byte.valueOf((byte) -2), "TIMEOUT_DISPLAY_OFF", Byte.valueOf((byte) 1),
          "TYPE", Byte.valueOf((byte) 3), "CLOCK_TYPE", Byte.valueOf((byte) 1), "CLOCK_SHOW_SECS", Boolean.TRUE));
      // the screen the shell made for CP-SCR at the start
      final ScreenSaverWidgetGui gui = (ScreenSaverWidgetGui) factory().createApplicationGUI(null);
      // All three must hold at once: the control reports started, and the widget exists and is
      // shown.
      assertTrue(Gui.waitFor(() -> control.isStarted() && gui.ssWidget != null && gui.ssWidget.isShown()));
      // find returns every AnalogClockPanel in the widget's tree; exactly one is expected.
      assertEquals(1, find(gui.ssWidget, AnalogClockPanel.class).size());

      Panel.command("bje mt 400 240 100"); // a touch on the shell's screen
      // After the touch, both the control and the widget must report the saver gone.
      assertTrue(Gui.waitFor(() -> !control.isStarted() && !gui.ssWidget.isShown()));
    } finally {
      // Restores the previous configuration even when an assertion fails.
      service.setConfig(before);
    }
  }

  @Test
  public void aClockWithoutSecondsMovesAfterTenSeconds() throws Exception {
    Gui.start();
    ApplicationService service = Panel.service(ApplicationManager.class).getApplication("CP-SCR", -1);
    final ScreenSaverControl control = Panel.service(ScreenSaverControl.class);
    ConfigNode before = service.getConfig();
    try {
      service.setConfig(node("CP-SCR", "TIMEOUT_START", Byte.valueOf((byte) -2), "TIMEOUT_DISPLAY_OFF", Byte.valueOf((byte) 1),
          "TYPE", Byte.valueOf((byte) 3), "CLOCK_TYPE", Byte.valueOf((byte) 1), "CLOCK_SHOW_SECS", Boolean.FALSE));
      final ScreenSaverWidgetGui gui = (ScreenSaverWidgetGui) factory().createApplicationGUI(null);
      assertTrue(Gui.waitFor(() -> control.isStarted() && gui.ssWidget != null && gui.ssWidget.isShown()));
      final AnalogClockPanel clock = find(gui.ssWidget, AnalogClockPanel.class).get(0);
      // The position is captured as "x,y" text on the GUI thread so later reads compare by value.
      final String centre = Gui.call(() -> clock.pos().x() + "," + clock.pos().y());
      // it moves every 10 seconds, so the screen does not keep one image
      boolean moved = false;
      // Repeats the wait up to five times, stopping once the position differs from the first one;
      // moved stays false if every round times out.
      for (int i = 0; i < 5 && !moved; i++) {
        moved = Gui.waitFor(() -> !centre.equals(Gui.call(() -> clock.pos().x() + "," + clock.pos().y())));
      }
      assertTrue(moved);
    } finally {
      // Stops a saver that may still be shown, then restores the configuration.
      control.stop();
      service.setConfig(before);
    }
  }

  @Test
  public void itWaitsWhileTheShellReportsActivity() throws Exception {
    Gui.start();
    ApplicationService service = Panel.service(ApplicationManager.class).getApplication("CP-SCR", -1);
    final ScreenSaverControl control = Panel.service(ScreenSaverControl.class);
    ConfigNode before = service.getConfig();
    try {
      // Only the two timeouts are set here, with no type or clock settings.
      service.setConfig(node("CP-SCR", "TIMEOUT_START", Byte.valueOf((byte) -2), "TIMEOUT_DISPLAY_OFF", Byte.valueOf((byte) 1)));
      // the shell's first screen is up (showing it ends the shell's activity), then an application is busy
      for (int i = 0; i < 100 && !Panel.command("bje gcs").contains("currents creen"); i++) {
        Thread.sleep(100);
      }
      control.setActivityState(true); // as the shell does for an application that is busy
      // Three seconds outlast the two-second start timeout, so a saver started despite the
      // activity would be seen here.
      Thread.sleep(3000);
      assertFalse(control.isStarted());
      // With the activity cleared, the saver is expected to start, which the wait below checks.
      control.setActivityState(false);
      final ScreenSaverWidgetGui gui = (ScreenSaverWidgetGui) factory().createApplicationGUI(null);
      assertTrue(Gui.waitFor(() -> control.isStarted() && gui.ssWidget != null && gui.ssWidget.isShown()));
    } finally {
      control.stop();
      service.setConfig(before);
    }
  }

  /**
   * Returns the first registered GUI factory whose application types include CP-SCR, casting every
   * service; AssertionError is thrown if none lists it.
   */
  private static ApplicationGUIFactory factory() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    for (int i = 0; i < refs.length; i++) {
      ApplicationGUIFactory factory = (ApplicationGUIFactory) Panel.context().getService(refs[i]);
      if (Arrays.asList(factory.getApplicationTypes()).contains("CP-SCR")) {
        return factory;
      }
    }
    throw new AssertionError("no GUI factory for CP-SCR");
  }
}
