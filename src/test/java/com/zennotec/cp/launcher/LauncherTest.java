/*
 * Checks that the shared boot leaves the framework's system bundle active, an EventAdmin service
 * registered, and the console answering an unknown command group with an error.
 */
package com.zennotec.cp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.event.EventAdmin;

public class LauncherTest {

  @Test
  public void startsTheFrameworkWithItsServicesAndConsole() {
    assertEquals(Bundle.ACTIVE, Panel.context().getBundle().getState());
    assertNotNull(Panel.service(EventAdmin.class));
    assertTrue(Panel.command("nosuchgroup x").contains("Unknown command group: nosuchgroup"));
  }
}
