package com.zennotec.cp.app.alarmcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.alarmcu.impl.logic.AlarmCUWrapper;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The alarm control unit (CP-ALCU, 024) as the launcher starts it, its sensor and state on the
 * KNX bus stand-in.
 */
public class AlarmCUTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-ALCU", -1);
  }

  /**
   * CP-ALCU -1 as the program loads it from its DB: the window contact (sensor 0) in circuit 1, and
   * the given data points DPn on 1/6/n; the project's group addresses name 1/6/0 (the arm, a
   * switch), 1/6/14 (the state, a text) and 1/6/15 (the contact, a switch).
   */
  private static AlarmCUWrapper create(ConfigNode config, int... dataPoints) throws Exception {
    config.addChild(AlarmClockTest.node("INPUT0"));
    config.addChild(AlarmClockTest.node("MAPPING", "$CIRCUIT1", "0"));
    ConfigNode dps = AlarmClockTest.node("DATA_POINTS");
    for (int dp : dataPoints) {
      dps.addChild(AlarmClockTest.node("DP" + dp, "$ADDR0", "knx://1/6/" + dp, "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    }
    config.addChild(dps);
    ConfigNode functions = AlarmClockTest.node("CP-EIB");
    functions.addChild(AlarmClockTest.node("1/6/0", "$TYPE", "UINT1", "$FUNCTION", "1.001", "$NAME", "Arm"));
    functions.addChild(AlarmClockTest.node("1/6/14", "$TYPE", "MAXDATA", "$FUNCTION", "16.000", "$NAME", "Alarm state"));
    functions.addChild(AlarmClockTest.node("1/6/15", "$TYPE", "UINT1", "$FUNCTION", "1.019", "$NAME", "Window"));
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(functions);
    ConfigDBUtils.saveConfig(new String[] {"CP-ALCU_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-ALCU", -1);
    return (AlarmCUWrapper) manager.getApplication("CP-ALCU", -1);
  }

  @Test
  public void theArmDataPointArmsTheUnit() throws Exception {
    Panel.context();
    // one window contact (sensor 0, DP15 on 1/6/15) in circuit 1; the state text DP14 on 1/6/14;
    // arming by the arm data point DP0 on 1/6/0
    ConfigNode config = AlarmClockTest.node("CP-ALCU", "ARM_OBJ", Boolean.TRUE, "$DP0_DATATYPE", Byte.valueOf((byte) 1),
        "$DP14_DATATYPE", Byte.valueOf((byte) 13), "$DP15_DATATYPE", Byte.valueOf((byte) 1));
    AlarmCUWrapper alcu = create(config, 0, 14, 15);

    // the window is closed
    Panel.command("bje ga 1/6/15 -value false");
    for (int i = 0; i < 50 && !"Ready to arm".equals(alcu.getDataPointValue(14)); i++) {
      Thread.sleep(100); // the bus echoes on its own thread
    }
    assertEquals("Ready to arm", alcu.getDataPointValue(14));

    assertFalse(alcu.isArmed());
    Panel.command("bje ga 1/6/0 -value true");
    for (int i = 0; i < 50 && !alcu.isArmed(); i++) {
      Thread.sleep(100);
    }
    assertTrue(alcu.isArmed());
    assertEquals(Circuit.ARMED, alcu.getCircuits()[0].getState());
  }

  @Test
  public void anAlarmPlaysTheRingtone() throws Exception {
    File ringtone = File.createTempFile("alarm", ".wav");
    ringtone.deleteOnExit();
    // armed at once by DP0 on 1/6/0; the window contact (sensor 0, DP15 on 1/6/15) in circuit 1
    ConfigNode config = AlarmClockTest.node("CP-ALCU", "ARM_OBJ", Boolean.TRUE, "DELAY_ARM", Byte.valueOf((byte) 0),
        "RINGTONE", ringtone.getPath(), "$DP0_DATATYPE", Byte.valueOf((byte) 1), "$DP15_DATATYPE", Byte.valueOf((byte) 1));
    AlarmCUWrapper alcu = create(config, 0, 15);

    Panel.command("bje ga 1/6/15 -value false");
    Thread.sleep(500); // the bus echoes on its own thread
    Panel.command("bje ga 1/6/0 -value true");
    for (int i = 0; i < 50 && !alcu.isArmed(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(1000); // really armed after half a second
    // the sound device's stand-in plays nothing: it logs what it is told to play
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setProperty("bje.cp.sys.debug", "HALF_DUPLEX_LEVEL");
    System.setOut(new PrintStream(log, true));
    String played = "SoundChannel[system].doPlaySoundFile(" + ringtone.getPath() + ")";
    try {
      Panel.command("bje ga 1/6/15 -value true"); // the window opens
      for (int i = 0; i < 50 && !log.toString().contains(played); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setOut(out);
      System.clearProperty("bje.cp.sys.debug");
    }
    assertTrue(log.toString(), log.toString().contains(played));
  }
}
