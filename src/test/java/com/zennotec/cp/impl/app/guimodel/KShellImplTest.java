/*
 * Tests the shell that the launcher registers as the KShell service. start() runs once for the
 * class, starts the GUI and keeps the shell in a static field, so all tests share one shell, and
 * what one leaves, such as the active application, is seen by the next. Switching finishes
 * asynchronously, so tests that switch poll with waitForActive. The PIN tests write both levels'
 * PINs into the CP-PIN configuration with setPins and log out before checking.
 */
package com.zennotec.cp.impl.app.guimodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.gui.QApplication;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.flag.TemporaryApplicationFlag;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.shell.DefaultEventInteractionGUI;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The shell (061) as the launcher starts it: applications, switching, inactivity and PIN access.
 */
public class KShellImplTest {

  /**
   * Held as the implementation class to reach guiManager and internalAccessControl.
   */
  private static KShellImpl shell;

  @BeforeClass
  public static void start() {
    Gui.start();
    shell = (KShellImpl) Panel.service(KShell.class);
  }

  @Test
  public void listsTheApplicationsAndSwitchesToOne() throws Exception {
    List<String> apps = new ArrayList<String>();
    for (ApplicationService app : Panel.service(ApplicationManager.class).getAllApplications()) {
      // Each application is listed as "type,instanceId", which is the form the asserts look for.
      apps.add(((CPConfigurable) app).getType() + "," + ((CPConfigurable) app).getInstanceId());
    }
    assertTrue(apps.toString(), apps.contains("CP-SHELL,-1"));
    assertTrue(apps.toString(), apps.contains("CP-SYS-CONT,-1"));
    assertTrue(apps.toString(), apps.contains("CP-NOTIF,-1"));

    shell.showApplicationGUI("CP-SYS-CONT", -1);
    ApplicationGUI active = waitForActive("CP-SYS-CONT");
    assertEquals(-1, active.getInstanceId());
  }

  @Test
  public void aChoiceTouchedAsTheSwitchWaitEndsDoesNotHangTheShell() throws Exception {
    // A one-second event timeout is put into the system preferences, and the finally block removes
    // it so later tests see the default.
    DefaultCPConfigurable prefs = (DefaultCPConfigurable) shell.guiManager.getApplicationService("CP-SYS-PREFS", -1);
    prefs.getConfig().setProperty("APP_EVENT_TIMEOUT", Integer.valueOf(1));
    Gui.waitFor(() -> shell.getActiveApplicationGUI() != null);
    shell.showApplicationGUI("CP-SYS-CONT", -1);
    waitForActive("CP-SYS-CONT");
    try {
      // The request is prepared on the preferences context, and start() runs on a worker thread
      // because it blocks until the user's choice or the timeout.
      final ApplicationSwitchingOperationImpl request = (ApplicationSwitchingOperationImpl) shell.guiManager
          .getApplicationContext("CP-SYS-PREFS", -1).prepareApplicationGUISwitching("CP-SYS-PREFS", -1);
      Thread worker = new Thread(request::start);
      worker.start();
      // eventInteractionGUI is set once the request shows its choice, and the OK flag is taken
      // from it.
      assertTrue(Gui.waitFor(() -> request.eventInteractionGUI != null));
      final TemporaryApplicationFlag flag = (TemporaryApplicationFlag) ((DefaultEventInteractionGUI) request.eventInteractionGUI).getFlag();
      // the GUI thread is busy as the one second wait ends, then takes the user's touch on OK
      QApplication.invokeLater(() -> {
        // The GUI thread sleeps 1.5 s, longer than the one-second wait, so the touch arrives only
        // after the wait has ended.
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        flag.mousePressEvent(Gui.mouse(QEvent.Type.GraphicsSceneMousePress, 10, 10));
        flag.mouseReleaseEvent(Gui.mouse(QEvent.Type.GraphicsSceneMouseRelease, 10, 10));
      });
      // Joins for at most five seconds; join returns quietly, so isAlive tells whether the request
      // hung.
      worker.join(5000);
      assertFalse("the request ends", worker.isAlive());
    } finally {
      prefs.getConfig().removeProperty("APP_EVENT_TIMEOUT");
    }
  }

  @Test
  public void leavingActivityArmsTheReturnToStartTimer() throws Exception {
    // A touch arms the return-to-start timer, whose state the shell publishes as strings in its
    // state table.
    shell.touchEvent();
    assertEquals("true", shell.getCPStateInfoTable().get("IH_RETURN_START_TIMER_TIMEOUT_STARTED"));
    // without system preferences the shell returns to its start screen after 60 seconds
    assertEquals("60", shell.getCPStateInfoTable().get("IH_RETURN_START_TIMER_TIMEOUT"));

    // Pinning on top disarms the timer and unpinning arms it again.
    shell.setPinnedOnTop(true);
    assertEquals("false", shell.getCPStateInfoTable().get("IH_RETURN_START_TIMER_TIMEOUT_STARTED"));
    shell.setPinnedOnTop(false);
    assertEquals("true", shell.getCPStateInfoTable().get("IH_RETURN_START_TIMER_TIMEOUT_STARTED"));
  }

  @Test
  public void pinAccessLetsTheRightPinInAndAWrongOneNot() throws Exception {
    setPins(1234, 5678);
    InternalAccessControl access = shell.internalAccessControl;
    access.logout();
    assertFalse(access.hasAccess(1));

    // A wrong PIN is refused and grants nothing.
    assertFalse(access.requestAccess(1, 1111));
    assertFalse(access.hasAccess(1));

    assertTrue(access.requestAccess(1, 1234));
    assertTrue(access.hasAccess(1));
    // The level 1 PIN opens level 1 only.
    assertFalse(access.hasAccess(2));
    access.logout();
  }

  @Test
  public void aHigherLevelPinOpensALowerLevelButNotTheReverse() throws Exception {
    setPins(1234, 5678);
    InternalAccessControl access = shell.internalAccessControl;
    access.logout();
    // The level 1 PIN cannot open level 2, but the level 2 PIN opens level 1 and leaves the
    // current level at 2.
    assertFalse(access.requestAccess(2, 1234));
    assertTrue(access.requestAccess(1, 5678));
    assertEquals(2, access.getCurrentLevel());
    access.logout();
    assertEquals(0, access.getCurrentLevel());
  }

  /**
   * Gives CPPinConfig (134) the PINs of levels 1 and 2, as the configuration engine does.
   */
  private static void setPins(int level1, int level2) throws Exception {
    BundleContext bc = Panel.context();
    // The filter picks the configurable of type CP-PIN; refs is null when none matches, hence the
    // check.
    ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-PIN)");
    assertNotNull("CPPinConfig is registered", refs);
    DefaultCPConfigurable pinConfig = (DefaultCPConfigurable) bc.getService(refs[0]);
    // The whole configuration is replaced: a CP-PIN root with LEVEL1 and LEVEL2 children, each
    // holding its PIN under InternalAccessControl.PIN.
    ConfigNode root = new ConfigNode();
    root.setName("CP-PIN");
    root.addChild(level("LEVEL1", level1));
    root.addChild(level("LEVEL2", level2));
    pinConfig.setConfig(root);
  }

  private static ConfigNode level(String name, int pin) {
    ConfigNode node = new ConfigNode();
    node.setName(name);
    node.setProperty(InternalAccessControl.PIN, Integer.valueOf(pin));
    return node;
  }

  private static ApplicationGUI waitForActive(String type) throws InterruptedException {
    // Up to 100 polls 100 ms apart, about ten seconds, and the error names whatever is active at
    // the end.
    for (int i = 0; i < 100; i++) {
      ApplicationGUI active = shell.getActiveApplicationGUI();
      if (active != null && type.equals(active.getType())) {
        return active;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the shell did not switch to " + type + "; active: " + shell.getActiveApplicationGUI());
  }
}
