/*
 * Drives the running shell through the launcher's service registry and checks its desktop: the
 * status bar plug-ins, the navigation bar with start button and system menu, the login plug-in
 * tied to the access level, the separate wait cursor process and the shell's state node. The
 * static helpers shell, screen and welcomeScreen poll until the shell or a screen is ready, so
 * each test calls shell() first, before it reads fields such as statusBar or navigationBar. The
 * process checks look among this JVM's descendant processes and pick out the wait cursor by
 * finding CURSOR_CLASS in the full command line.
 */
package com.zennotec.cp.impl.gui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.impl.gui.shell.plugins.EventNotificationPlugin;
import com.zennotec.cp.impl.gui.shell.plugins.KClock;
import com.zennotec.cp.impl.gui.shell.plugins.KStatusbarPluginLogin;
import com.zennotec.cp.impl.gui.shell.plugins.KStatusbarPluginPinTop;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.StateNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The shell GUI (124) as the launcher starts it: its status bar with the plug-ins, the navigation
 * bar and the wait cursor process.
 */
public class ShellGUITest {

  /**
   * A descendant process counts as the wait cursor only if its command line contains this string;
   * cursorProcess and cursorCount both match on it.
   */
  static final String CURSOR_CLASS = "com.zennotec.cp.impl.gui.shell.waitcursor.LinCursor";

  /** The process's whole command line (ProcessHandle.Info cuts it at 4096 characters, within the class path). */
  static String commandLine(ProcessHandle p) {
    try {
      // In /proc/<pid>/cmdline the arguments are separated by NUL bytes, so each NUL becomes a
      // space and substring checks can span several arguments.
      return new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline"))).replace('\0', ' ');
    } catch (IOException e) {
      // Without /proc, or once the process has exited, the IOException falls back to the possibly
      // shortened command line, or to an empty string, so callers never get null.
      return p.info().commandLine().orElse("");
    }
  }

  /**
   * The shell GUI of the program, once it has built its desktop (status and navigation bar).
   */
  public static KShellGUI shell() throws InterruptedException {
    // Panel.context() is called first and its result is not used. The loop then polls for up to
    // 300 × 100 ms, about 30 seconds, until the ShellGUI service exists and both bars are built.
    Panel.context();
    for (int i = 0; i < 300; i++) {
      // The cast requires the registered ShellGUI to be a KShellGUI, because the tests read its
      // fields directly.
      KShellGUI shell = (KShellGUI) Panel.service(ShellGUI.class);
      if (shell != null && shell.statusBar != null && shell.navigationBar != null) {
        return shell;
      }
      Thread.sleep(100);
    }
    // fail throws AssertionError, so the return after it is reached only to satisfy the compiler.
    fail("the shell GUI did not build its desktop");
    return null;
  }

  /**
   * The application's screen, shown by the shell once it shows its first screen after the start,
   * after it has come in animated.
   */
  public static ApplicationGUI screen(String type, int id, Class<? extends ApplicationGUI> gui) throws InterruptedException {
    final KShell shell = Panel.service(KShell.class);
    shell();
    // Waits for some first screen to be active, so that the switch below comes after the start-up
    // screen.
    Gui.waitFor(() -> shell.getActiveApplicationGUI() != null);
    shell.showApplicationGUI(type, id);
    assertTrue(Gui.waitFor(() -> gui.isInstance(shell.getActiveApplicationGUI())));
    // The fixed one-second pause lets the screen finish its entry animation before the caller uses
    // it.
    Thread.sleep(1000);
    return shell.getActiveApplicationGUI();
  }

  /**
   * Back to the welcome screen, as after inactivity: deleting the screen on show leaves the shell without one.
   */
  public static void welcomeScreen() throws InterruptedException {
    final KShell shell = Panel.service(KShell.class);
    shell.showWelcomeScreen();
    // Passes only once the active screen is of type CP-WELCOME.
    assertTrue(Gui.waitFor(() -> shell.getActiveApplicationGUI() != null
        && "CP-WELCOME".equals(shell.getActiveApplicationGUI().getType())));
  }

  /**
   * Takes a snapshot of the KStatusBarPlugin services registered at call time. A null reference
   * array, meaning no services, gives an empty list.
   */
  static List<KStatusBarPlugin> plugins() throws Exception {
    List<KStatusBarPlugin> plugins = new ArrayList<KStatusBarPlugin>();
    ServiceReference[] refs = Panel.context().getServiceReferences(KStatusBarPlugin.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      plugins.add((KStatusBarPlugin) Panel.context().getService(refs[i]));
    }
    return plugins;
  }

  static Optional<ProcessHandle> cursorProcess() {
    // Searches descendants at any depth and returns the first live one whose command line names
    // CURSOR_CLASS, or empty if there is none.
    return ProcessHandle.current().descendants()
        .filter(p -> p.isAlive() && commandLine(p).contains(CURSOR_CLASS)).findFirst();
  }

  @Test
  public void statusBarShowsTheClockPinAndNotificationPlugins() throws Exception {
    final KShellGUI shell = shell();
    Class[] expected = {KClock.class, KStatusbarPluginPinTop.class, EventNotificationPlugin.class};
    for (final Class type : expected) {
      // For each expected type, waits until some entry in statusBarPlugins maps an instance of
      // that type to a KComponent whose parent is the status bar itself.
      assertTrue(type.getSimpleName() + " is shown in the status bar", Gui.waitFor(() -> {
        // Iterates while holding the map's own monitor, so the shell cannot change the map partway
        // through the loop when it locks the same map.
        synchronized (shell.statusBarPlugins) {
          for (Object plugin : shell.statusBarPlugins.keySet()) {
            Object component = shell.statusBarPlugins.get(plugin);
            if (type.isInstance(plugin) && component instanceof KComponent
                && ((KComponent) component).getParent() == shell.statusBar) {
              return true;
            }
          }
        }
        return false;
      }));
    }
    boolean registered = false;
    // This second check asks the service registry, not the bar, whether a KClock is registered.
    for (KStatusBarPlugin plugin : plugins()) {
      registered |= plugin instanceof KClock;
    }
    assertTrue("the clock is a registered status bar plug-in", registered);
  }

  @Test
  public void navigationBarHoldsTheStartButtonAndTheSystemMenu() throws Exception {
    final KShellGUI shell = shell();
    assertNotNull(shell.navigationBar.getStartButton());
    KMenuGUI systemMenu = null;
    // Finds the CP-SYS-CONT menu among the shell's children. If more than one matches, the last
    // one is kept.
    for (ApplicationGUI menu : shell.getChildren()) {
      if ("CP-SYS-CONT".equals(menu.getType())) {
        systemMenu = (KMenuGUI) menu;
      }
    }
    assertNotNull("the system menu is in the navigation bar", systemMenu);
    final KComponent button = systemMenu.getUI();
    // Runs on the GUI thread and walks up the parent chain from the menu's component. It succeeds
    // if the navigation bar is that component or one of its ancestors.
    assertTrue(Gui.call(() -> {
      for (KComponent c = button; c != null; c = c.getParent()) {
        if (c == shell.navigationBar) {
          return true;
        }
      }
      return false;
    }));
  }

  @Test
  public void loginPluginComesWithAnAccessLevelAndGoesAtLevelZero() throws Exception {
    KShellGUI shell = shell();
    // Level 2 must register the login plug-in and level 0 must unregister it. The registry is read
    // right after each call, with no waiting.
    shell.accessLevelChanged(2);
    boolean shown = false;
    for (KStatusBarPlugin plugin : plugins()) {
      shown |= plugin instanceof KStatusbarPluginLogin;
    }
    assertTrue("a logged in user gets the logout plug-in", shown);
    shell.accessLevelChanged(0);
    for (KStatusBarPlugin plugin : plugins()) {
      assertTrue("level 0 removes it", !(plugin instanceof KStatusbarPluginLogin));
    }
  }

  @Test
  public void waitCursorRunsAsItsOwnProcess() throws Exception {
    shell();
    Optional<ProcessHandle> cursor = cursorProcess();
    assertTrue("the wait cursor process runs", cursor.isPresent());
    String commandLine = commandLine(cursor.get());
    // The expected path is the mbs.storage.root system property followed by /loading.png. If the
    // property is unset, string concatenation makes the expected text start with "null".
    assertTrue(commandLine, commandLine.contains(System.getProperty("mbs.storage.root") + "/loading.png"));
  }

  @Test
  public void aWaitCursorProcessThatEndsIsStartedAgain() throws Exception {
    shell();
    // get() throws when no cursor process runs, which fails the test early.
    ProcessHandle first = cursorProcess().get();
    first.destroy();
    // Waits until the old process has really exited, so the polling below cannot see it as still
    // alive.
    first.onExit().get();
    for (int i = 0; i < 100 && !cursorProcess().isPresent(); i++) {
      Thread.sleep(100);
    }
    assertTrue("a new wait cursor process runs", cursorProcess().isPresent());
    // The differing pid shows that the process found is a new one and not the one that was
    // destroyed.
    assertTrue(cursorProcess().get().pid() != first.pid());
  }

  static long cursorCount() {
    // Counts live cursor processes, so that an extra cursor's process can be told apart from the
    // one the shell already runs.
    return ProcessHandle.current().descendants()
        .filter(p -> p.isAlive() && commandLine(p).contains(CURSOR_CLASS)).count();
  }

  @Test
  public void theWaitCursorProcessTakesCommandsAndQuitsWhenReleased() throws Exception {
    shell();
    long before = cursorCount();
    // Creating a LinAnimatedCursor should start one more process. Polls up to 100 × 50 ms for the
    // count to rise.
    LinAnimatedCursor cursor = new LinAnimatedCursor();
    for (int i = 0; i < 100 && cursorCount() == before; i++) {
      Thread.sleep(50);
    }
    assertEquals("the cursor starts its own process", before + 1, cursorCount());
    cursor.showWaitIcon(null, AnimatedCursor.IMPORT_TYPE);
    // Hiding with OPERATION_TYPE while IMPORT_TYPE is shown leaves currentType at IMPORT_TYPE.
    // Only hiding with the shown type returns it to HIDDEN_TYPE.
    cursor.hideWaitIcon(AnimatedCursor.OPERATION_TYPE);
    assertEquals("a lower type leaves the icon up", AnimatedCursor.IMPORT_TYPE, cursor.currentType);
    cursor.hideWaitIcon(AnimatedCursor.IMPORT_TYPE);
    assertEquals(AnimatedCursor.HIDDEN_TYPE, cursor.currentType);
    cursor.release();
    // Gives the released process 2.5 seconds to end. The count must drop back to its starting
    // value, which also shows it was not restarted, unlike a process that dies on its own in the
    // test above.
    Thread.sleep(2500);
    assertEquals("a released cursor's process ends and is not started again", before, cursorCount());
  }

  @Test
  public void shellStateHoldsCpuUsageFreeRamAndFreeFlashEach() throws Exception {
    shell();
    // the state as the shell's snapshot (bje ss, states.txt) takes it
    StateNode state = Panel.service(KShell.class).getStateNode("CP-SHELL", -1);
    assertNotNull(state.getProperty("@DS_CPU_USAGE"));
    assertNotNull(state.getProperty("@DS_FREE_RAM"));
    assertNotNull(state.getProperty("@DS_FREE_FLASH"));
    // The property is read as a String, so a value that is not numeric fails here with
    // NumberFormatException; a numeric value must be greater than zero.
    assertTrue(Long.parseLong((String) state.getProperty("@DS_FREE_RAM")) > 0);
  }
}
