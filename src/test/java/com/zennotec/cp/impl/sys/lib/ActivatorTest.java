/*
 * Checks that, once the program is running, the static fields of ConfigDBUtils and the getters and
 * fields of this package's Activator hold the platform services.
 */
package com.zennotec.cp.impl.sys.lib;

import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.Test;

/**
 * sys.lib's activator hands the platform services to the core classes.
 */
public class ActivatorTest {

  @Test
  public void platformServicesReachTheCore() {
    // Called for its side effect of starting the program before the static fields are read.
    Panel.context();
    assertNotNull("DB manager", ConfigDBUtils.dbm);
    assertNotNull("event admin", ConfigDBUtils.eventAdmin);
    assertNotNull("timer", Activator.getTimerService());
    assertNotNull("thread pool", Activator.getThreadPoolManager());
    assertNotNull("resources", Activator.resourceProvider);
  }
}
