package com.zennotec.cp.app.energy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.energy.impl.EnergyWrapper;
import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The energy application (CP-ENERGY, 009) as the launcher starts it: its service and its console
 * group energy.
 */
public class EnergyTest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-ENERGY", -1);
  }

  @Test
  public void theConsoleGroupReachesTheEnergyService() throws Exception {
    Panel.context();
    ConfigNode config = AlarmClockTest.node("CP-ENERGY");
    config.addChild(AlarmClockTest.node("METER1", "METER_ACTIVE", Boolean.TRUE, "METER_ID", "1ESY1160"));
    ConfigDBUtils.saveConfig(new String[] {"CP-ENERGY_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-ENERGY", -1);
    EnergyWrapper energy = (EnergyWrapper) manager.getApplication("CP-ENERGY", -1);
    assertFalse(energy.isMucConnected());

    String out = Panel.command("energy connect");
    assertTrue(out, energy.isMucConnected());
    out = Panel.command("energy config CP-ENERGY/METER1/METER_ID");
    assertTrue(out, out.contains("current config value: 1ESY1160"));
  }
}
