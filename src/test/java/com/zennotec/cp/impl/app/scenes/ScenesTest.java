/*
 * Tests scenes instance 1. start() registers a recorder for command type TEST that appends each
 * command it runs to ran, saves a configuration with two one-step sequences and two data points,
 * and creates the application. stop() deletes the instance and unregisters the recorder, so every
 * test has to call start(). Sequences run asynchronously, so tests wait with waitForRun or poll
 * the configuration console.
 */
package com.zennotec.cp.impl.app.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.scenes.Scene;
import com.zennotec.cp.app.scenes.ScenesApplication;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import test.bje.cp.tool.ConfigToolTest;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The scenes service (CP-SCN) as the application manager creates it: its standard scenes are the
 * sequences of its configuration, run by the automation engine.
 */
public class ScenesTest {

  /**
   * Set by start() and unregistered by stop().
   */
  private ServiceRegistration provider;
  /** The commands the sequence steps ran. */
  private final Vector<String> ran = new Vector<String>();

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication(ScenesApplication.TYPE, 1);
    provider.unregister();
  }

  /** CP-SCN_1 with two standard scenes, each a sequence of one step of the command type TEST. */
  private ScenesApplication start() throws Exception {
    Panel.context();
    provider = AlarmClockTest.recordCommands("TEST", ran);
    // each step writes data point 1 (group address 1/1/3) through its command; data point 0 is the scene control
    ConfigNode sequences = node("SEQUENCES");
    // Each sequence has zero delay and one step, "TEST.light" or "TEST.blinds", which names
    // command type TEST and a command under DP_COMMANDS.
    sequences.addChild(node("SEQUENCE0", "$DELAY0", Long.valueOf(0), "$STEP0", "TEST.light"));
    sequences.addChild(node("SEQUENCE1", "$DELAY0", Long.valueOf(0), "$STEP0", "TEST.blinds"));
    ConfigNode commands = node("DP_COMMANDS");
    // light writes true to DP1 and blinds writes false, so scenes[1], the blinds sequence, carries
    // the value false.
    commands.addChild(node("light", "$DP1", Boolean.TRUE));
    commands.addChild(node("blinds", "$DP1", Boolean.FALSE));
    ConfigNode automation = node("CP-AUTOMATION");
    automation.addChild(sequences);
    automation.addChild(node("COMMANDS"));
    automation.getChild("COMMANDS").addChild(commands);
    ConfigNode dataPoints = node("DATA_POINTS");
    dataPoints.addChild(node("DP0", "$ADDR0", "knx://1/2/0"));
    dataPoints.addChild(node("DP1", "$ADDR0", "knx://1/1/3"));
    // The datatype keys refer by number to the DP0 and DP1 children below.
    ConfigNode config = node(ScenesApplication.TYPE, "$DP0_DATATYPE", Byte.valueOf((byte) 6), "$DP1_DATATYPE", Byte.valueOf((byte) 1));
    config.addChild(automation);
    config.addChild(dataPoints);
    ConfigDBUtils.saveConfig(new String[] {ScenesApplication.TYPE + "_1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication(ScenesApplication.TYPE, 1);
    return (ScenesApplication) manager.getApplication(ScenesApplication.TYPE, 1);
  }

  private void waitForRun() throws InterruptedException {
    // Waits up to five seconds for the first recorded command, then 200 ms more so that an extra
    // run would also be recorded and break the exact string compare.
    for (int i = 0; i < 50 && ran.isEmpty(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(200);
  }

  @Test
  public void startedSceneRunsItsSequence() throws Exception {
    ScenesApplication app = start();
    assertTrue(app.getSceneProviders()[0] instanceof StandardScenesProvider);
    // Provider 0, group 0: the standard scenes in sequence order.
    Scene[] scenes = app.getScenes(0, 0);
    assertEquals(2, scenes.length);
    assertEquals(Boolean.FALSE, scenes[1].getCommands()[0].getValue());
    scenes[1].start();
    waitForRun();
    // A recorded entry is the application type, a dollar sign and the command name.
    assertEquals("[CP-SCN$blinds]", ran.toString());
    assertEquals(Scene.STATE_STOPPED, scenes[1].getState());
  }

  @Test
  public void dataPointOfAStandardSceneStartsIt() throws Exception {
    ApplicationService app = (ApplicationService) start();
    // By the rule in the comment, data point 1 starts scene 0, the light sequence.
    app.handleRequest(1, Boolean.TRUE); // data point n starts standard scene n - 1
    waitForRun();
    assertEquals("[CP-SCN$light]", ran.toString());
  }

  @Test
  public void sceneControlValueTeachesTheBusValuesIn() throws Exception {
    ConfigToolTest.groupAddresses();
    start();
    // The bus value false is set on 1/1/3 before the scene control write, so the saved command
    // should take false in place of its configured true.
    Panel.command("bje ga 1/1/3 -value false");
    Panel.command("bje ga 1/2/0 -value 128"); // save scene 0
    String commands = "";
    for (int i = 0; i < 50 && !commands.contains("{name: light} {properties: {$DP1=false}}"); i++) {
      Thread.sleep(100);
      // Whitespace is collapsed so the match does not depend on the console's line layout.
      commands = Panel.command("bje config CP-SCN 1 -t CP-SCN CP-AUTOMATION COMMANDS DP_COMMANDS").replaceAll("\\s+", " ");
    }
    assertTrue(commands, commands.contains("{name: light} {properties: {$DP1=false}}"));
  }

  @Test
  public void sceneOfAProviderReadsTheConfigurationOfItsOwnInstance() throws Exception {
    // Cast to the implementation for getProviderIndex.
    ScenesApplicationImpl app = (ScenesApplicationImpl) start();
    Vector<ServiceRegistration> regs = new Vector<ServiceRegistration>();
    try {
      // two instances of one type, registered as configurations the application manager does not hold
      for (int id = 1; id <= 2; id++) {
        ConfigNode automation = node("CP-AUTOMATION");
        automation.addChild(node("SEQUENCES"));
        automation.getChild("SEQUENCES").addChild(node("SEQUENCE0", "$NAME", "instance " + id));
        ConfigNode config = node("CP-TEST-SCN");
        config.addChild(automation);
        DefaultCPConfigurable instance = new DefaultCPConfigurable("CP-TEST-SCN", id, true);
        instance.setConfig(config);
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(CPConfigurable.CONFIG_TYPE, "CP-TEST-SCN");
        props.put(CPConfigurable.CONFIG_ID, Integer.valueOf(id));
        // The configuration type and id go in as service properties, so a lookup by type and
        // instance can find each one.
        regs.add(Panel.context().registerService(CPConfigurable.class.getName(), instance, props));
      }
      for (int id = 1; id <= 2; id++) {
        final int providerId = id;
        // On each pass one provider with that id is registered, the first scene of its group is
        // read, and the provider is unregistered before the assert so a failure does not leave it
        // behind.
        ServiceRegistration provider = Panel.context().registerService(ScenesAndSequencesProvider.class.getName(), new ScenesAndSequencesProvider() {
          public String[] getGroups() { return new String[] {"all"}; }
          public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupId) {
            // Both providers return the same sequence reference, so only the provider id differs,
            // and the $NAME value shows which instance's configuration was read.
            return new SceneAndSequenceInfo[] {new SceneAndSequenceInfo("scene", "CP-TEST-SCN$SEQUENCE0")};
          }
          public String getApplicationLocalizedName() { return "CP-TEST-SCN"; }
          public String getApplicationType() { return "CP-TEST-SCN"; }
          public int getApplicationId() { return providerId; }
          public ApplicationService getApplicationService() { return null; }
        }, null);
        Scene scene = app.getScenes(app.getProviderIndex("CP-TEST-SCN"), 0)[0];
        provider.unregister();
        assertEquals("instance " + id, ((SimpleSceneImpl) scene).getProperty("$NAME"));
      }
    } finally {
      // The two configuration services are unregistered even if an assert failed.
      for (ServiceRegistration reg : regs) {
        reg.unregister();
      }
    }
  }
}
