package com.zennotec.cp.impl.gui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.alarmclock.panels.AlarmControl;
import com.zennotec.cp.impl.gui.alarmclock.panels.ScenesPanel;
import com.zennotec.cp.impl.gui.deviceinfo.DeviceInfoGUI;
import com.zennotec.cp.impl.gui.settings.SettingsGUITest;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The alarm clock screens (CP-ALARM, 106) over the alarm clock service the application manager
 * created, driven through their widget tree.
 */
public class AlarmClockGUITest {

  /** The screen last shown by screen(), taken from the scene after the test: later tests tap the scene. */
  public static KComponent shown;

  static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-ALARM", 1);
    // Runs after the application is deleted, so later tests start with an empty scene.
    unshow();
  }

  /** Takes the screen last shown by screen() out of the scene. */
  public static void unshow() {
    if (shown != null) {
      // The scene is changed only on the GUI thread.
      Gui.run(() -> KUtils.getScene().removeItem(shown));
    }
  }

  /** Creates application 1 of the type from the configuration, as the application manager does. */
  public static ApplicationService create(ConfigNode config) throws Exception {
    Gui.start();
    // Saved under "<type>_1" before creation, so the application starts with this configuration.
    ConfigDBUtils.saveConfig(new String[] {config.getName() + "_1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication(config.getName(), 1);
    return manager.getApplication(config.getName(), 1);
  }

  /**
   * The screen that the registered GUI factory of the application's type makes for it, shown in
   * the scene as the shell shows it.
   */
  public static KComponent screen(final ApplicationService app) throws Exception {
    // A null filter returns every factory; no factory at all leaves refs null and ends in the
    // AssertionError.
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      final ApplicationGUIFactory factory = (ApplicationGUIFactory) Panel.context().getService(refs[i]);
      if (Arrays.asList(factory.getApplicationTypes()).contains(app.getType())) {
        // The context answers only the no-argument getApplicationService, with app. Every other
        // call gets null, which throws for a method that returns a primitive.
        final ApplicationContext ctx = (ApplicationContext) Proxy.newProxyInstance(ApplicationContext.class.getClassLoader(),
            new Class[] {ApplicationContext.class}, (proxy, method, args) -> args == null && method.getName().equals("getApplicationService") ? app : null);
        // The screen is built and added to the scene on the GUI thread.
        return Gui.call(() -> {
          KComponent ui = factory.createApplicationGUI(ctx).getUI();
          KUtils.getScene().addItem(ui);
          // Kept so unshow() can take it out of the scene again.
          return shown = ui;
        });
      }
    }
    throw new AssertionError("no GUI factory for " + app.getType());
  }

  /** The components of the type below root, depth first. */
  public static <T> List<T> find(KComponent root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Object child : root.getChildren()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      // Matches are searched too, so nested components of the type are found, each parent before
      // its children. Every child must be a KComponent.
      found.addAll(find((KComponent) child, type));
    }
    return found;
  }

  @Test
  public void uncheckedWakeUpIsSavedAsItsRuleOff() throws Exception {
    ConfigNode timers = node("TIMERS");
    ConfigNode rules = node("RULES");
    for (String day : DAYS) {
      // Every day starts enabled at 06:00, so Monday's box starts checked.
      timers.addChild(node(day, "$START_TIME", "06:00", "$ENABLED", Boolean.TRUE));
      rules.addChild(node(day, "$CONDITION_TYPE_ID", "PERIODICAL_TIMER." + day, "$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE1"));
    }
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(node("CONDITIONS"));
    automation.getChild("CONDITIONS").addChild(node("PERIODICAL_TIMERS"));
    automation.getChild("CONDITIONS").getChild("PERIODICAL_TIMERS").addChild(timers);
    automation.addChild(rules);
    ConfigNode config = node("CP-ALARM");
    config.addChild(automation);
    AlarmClockService alarm = (AlarmClockService) create(config);

    ScenesPanel scenes = find(screen((ApplicationService) alarm), ScenesPanel.class).get(0);
    // Child 1 of Monday's row, the first sorted row, is its wake-up box.
    KCheckBox mondayWakeUp = (KCheckBox) find(scenes, KList.class).get(0).getSortedRows()[0].getChild(1);
    assertTrue(mondayWakeUp.isChecked());
    Gui.touch(mondayWakeUp, 5, 5);
    assertFalse(mondayWakeUp.isChecked());
    List<KPushButton> buttons = find(scenes, KPushButton.class);
    // Save is the last push button found in the scenes panel.
    Gui.touch(buttons.get(buttons.size() - 1), 5, 5); // Save
    // Only Monday is turned off; Tuesday stays a wake-up.
    assertFalse(alarm.getScenes()[0].isWakeUp());
    assertTrue(alarm.getScenes()[1].isWakeUp());
    // The unchecked wake-up is stored as $ENABLED false on Monday's rule, not on its timer.
    assertEquals(Boolean.FALSE, ((ApplicationService) alarm).getConfig().getChild("CP-AUTOMATION").getChild("RULES")
        .getChild("Monday").getProperty("$ENABLED"));
  }

  /** CP-ALARM 1 made with bje create, each day's wake-up at 08:30; returns its file. */
  static File createWithBje() throws Exception {
    StringBuffer xml = new StringBuffer("<config name='CP-ALARM'><config name='CP-AUTOMATION'><config name='CONDITIONS'>"
        + "<config name='PERIODICAL_TIMERS'><config name='TIMERS'>");
    for (String day : DAYS) {
      xml.append("<config name='" + day + "'><property key='$START_TIME' value='08:30' type='string'/>"
          + "<property key='$ENABLED' value='true' type='boolean'/></config>");
    }
    xml.append("</config></config></config><config name='SEQUENCES'><config name='SEQUENCE1'/></config>"
        + "<config name='RULES'>");
    for (String day : DAYS) {
      xml.append("<config name='" + day + "'><property key='$CONDITION_TYPE_ID' value='PERIODICAL_TIMER." + day
          + "' type='string'/><property key='$COMMAND_TYPE_ID' value='SEQUENCE.SEQUENCE1' type='string'/></config>");
    }
    // Written to the run directory; each test deletes it at its end.
    File file = new File(Panel.context().getProperty("cp.run.dir"), "alarm.xml");
    Files.write(file.toPath(), xml.append("</config></config></config>").toString().getBytes());
    Panel.command("bje create CP-ALARM 1 -f " + file);
    return file;
  }

  /** Taps the spin's label that shows the text, then its plus (its rightmost button). */
  public static void up(KComponent spin, String text) throws Exception {
    // get() fails when no label shows the text.
    SettingsGUITest.tap(Gui.call(() -> find(spin, KLabel.class).stream().filter(l -> text.equals(l.getText()))
        .findFirst().get()));
    SettingsGUITest.tap(Gui.call(() -> find(spin, KPushButton.class).stream()
        .max((a, b) -> Double.compare(a.scenePos().x(), b.scenePos().x())).get()));
  }

  static String stored(int day) {
    CPConfigurable alarm = (CPConfigurable) Panel.service(ApplicationManager.class).getApplication("CP-ALARM", 1);
    return (String) alarm.getConfig(new String[] {"CP-ALARM", "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS",
        "TIMERS", DAYS[day]}).getProperty("$START_TIME");
  }

  /**
   * Monday's and Tuesday's minutes one up by taps, one after the other, on the screen the shell
   * shows for CP-ALARM made with bje create: the first save rebuilds the screen, which closes
   * the controls and so saves Tuesday's pending edit; both are stored and the screen comes back.
   */
  @Test(timeout = 60000)
  public void timesSetByTapsAreStoredAndTheScreenComesBack() throws Exception {
    File file = createWithBje();
    final KShell shell = Panel.service(KShell.class);
    ApplicationGUI gui = ShellGUITest.screen("CP-ALARM", 1, AlarmClockGUI.class);
    List<AlarmControl> controls = Gui.call(() -> find(gui.getUI(), AlarmControl.class));
    // Both spins show minute "30", so each goes to 08:31.
    for (int i = 0; i < 2; i++) {
      up(controls.get(i), "30");
    }
    Thread.sleep(5000); // AlarmControl.UPDATE_TIME after the last tap
    // A new AlarmClockGUI instance, not the one tapped, shows the screen was rebuilt.
    assertTrue("the screen is rebuilt", Gui.waitFor(() -> shell.getActiveApplicationGUI() != gui
        && shell.getActiveApplicationGUI() instanceof AlarmClockGUI));
    for (int i = 0; i < 2; i++) {
      // The day's name is the message, so a failure names the day.
      assertEquals(DAYS[i], "08:31", stored(i));
    }
    // Back to the welcome screen so the next test starts from it.
    ShellGUITest.welcomeScreen();
    file.delete();
  }

  /**
   * Monday's minute one up by taps and at once device info, as the system menu opens it: leaving
   * the screen saves the edit, and the screen opened is the one in the application area.
   */
  @Test(timeout = 60000)
  public void aTimeLeftPendingIsStoredAndTheNextScreenShows() throws Exception {
    File file = createWithBje();
    final KShell shell = Panel.service(KShell.class);
    ApplicationGUI gui = ShellGUITest.screen("CP-ALARM", 1, AlarmClockGUI.class);
    KComponent area = Gui.call(() -> gui.getUI().getParent());
    up(Gui.call(() -> find(gui.getUI(), AlarmControl.class).get(0)), "30");
    // Opened at once, before AlarmControl.UPDATE_TIME has passed, so only leaving the screen can
    // save the edit.
    shell.showApplicationGUI("CP-DEVICE-INFO", -1);
    assertTrue(Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof DeviceInfoGUI));
    Thread.sleep(1000);
    ApplicationGUI info = shell.getActiveApplicationGUI();
    // The same parent object: device info took the alarm clock's place in the application area.
    assertTrue("device info is in the application area", Gui.call(() -> info.getUI().getParent() == area));
    assertEquals("08:31", stored(0));
    ShellGUITest.welcomeScreen();
    file.delete();
  }
}
