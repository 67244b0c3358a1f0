/*
 * Exercises the config store through separate DefaultCPConfigurable instances for the same type
 * and instance id, so what one instance writes has to be visible to a fresh one. It covers a round
 * trip of nested nodes with typed properties, the change event posted on the config topic, and
 * deletion. It also covers rejection of a path to a missing node and ordering by configuration
 * priority.
 */
package com.zennotec.cp.sys.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;

import java.io.File;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Configuration nodes of an application, kept in the config DB of the running panel.
 */
public class DefaultCPConfigurableTest {

  private static ConfigNode node(String name) {
    ConfigNode n = new ConfigNode();
    n.setName(name);
    return n;
  }

  @Test
  public void configIsStoredAndLoadedAgain() throws Exception {
    Panel.context();
    ConfigNode root = node("CP-TEST-STORE");
    root.setProperty("NAME", "Kitchen");
    root.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5));
    ConfigNode dps = node("DATA_POINTS");
    ConfigNode dp1 = node("DP1");
    dp1.setProperty("$ADDR0", "knx://1/2/3");
    dps.addChild(dp1);
    root.addChild(dps);

    // Each step uses a new instance, so the property added to DP1 afterwards has to join the
    // stored tree without losing NAME or the data point's address.
    new DefaultCPConfigurable("CP-TEST-STORE", 3).setConfig(root);
    new DefaultCPConfigurable("CP-TEST-STORE", 3).setProperty(
        new String[] {"CP-TEST-STORE", "DATA_POINTS", "DP1"}, "$FLAGS", Integer.valueOf(87));

    ConfigNode loaded = new DefaultCPConfigurable("CP-TEST-STORE", 3).getConfig();
    assertEquals("Kitchen", loaded.getProperty("NAME"));
    // The Byte and Integer values must come back with their own boxed types, since equals compares
    // type as well as number.
    assertEquals(Byte.valueOf((byte) 5), loaded.getProperty("$DP1_DATATYPE"));
    ConfigNode loadedDp = loaded.getChild("DATA_POINTS").getChild("DP1");
    assertEquals("knx://1/2/3", loadedDp.getProperty("$ADDR0"));
    assertEquals(Integer.valueOf(87), loadedDp.getProperty("$FLAGS"));
    // The database file may be written after the call returns, so a missing file is polled for up
    // to five seconds (50 tries of 100 ms).
    assertTrue(new File(System.getProperty("cp.run.dir"), "db/bje_config.db").exists()
        || waitForFile(new File(System.getProperty("cp.run.dir"), "db/bje_config.db")));
  }

  @Test
  public void changeIsAnnouncedOnTheConfigTopic() throws Exception {
    final BlockingQueue<Event> events = new ArrayBlockingQueue<Event>(10);
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, "com/zennotec/config/CP-TEST-EVENT");
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        events.add(event);
      }
    }, props);
    try {
      DefaultCPConfigurable config = new DefaultCPConfigurable("CP-TEST-EVENT", 1);
      config.setConfig(node("CP-TEST-EVENT"));
      // Drops any event the setConfig call posted, so the poll below sees the one for the property
      // change.
      events.clear();
      config.setProperty(new String[] {"CP-TEST-EVENT"}, "ICON", "091");

      // poll returns null after five seconds without an event, and the next assertion turns that
      // into a failure.
      Event event = events.poll(5, TimeUnit.SECONDS);
      assertNotNull(event);
      assertEquals("CP-TEST-EVENT", event.getProperty(DefaultCPConfigurable.CONFIG_TYPE_PROP));
      assertEquals(Integer.valueOf(1), event.getProperty(DefaultCPConfigurable.INSTANCE_ID_PROP));
      assertEquals("CP-TEST-EVENT", event.getProperty(DefaultCPConfigurable.CONFIG_TREE_PROP));
    } finally {
      reg.unregister();
    }
  }

  @Test
  public void deletedConfigIsGoneFromTheDB() {
    Panel.context();
    new DefaultCPConfigurable("CP-TEST-DELETE", 2).setConfig(node("CP-TEST-DELETE"));
    new DefaultCPConfigurable("CP-TEST-DELETE", 2).delete();
    // After delete, a fresh instance finds no stored tree and returns null rather than an empty
    // node.
    assertNull(new DefaultCPConfigurable("CP-TEST-DELETE", 2).getConfig());
  }

  @Test(expected = NoSuchElementException.class)
  public void missingNodeIsRejected() {
    Panel.context();
    DefaultCPConfigurable config = new DefaultCPConfigurable("CP-TEST-MISSING", 1, true);
    config.setConfig(node("CP-TEST-MISSING"));
    // The path names a child that the stored root does not have, and with this instance the lookup
    // throws.
    config.getProperty(new String[] {"CP-TEST-MISSING", "NO_SUCH_NODE"}, "NAME");
  }

  @Test
  public void lowerPriorityIsConfiguredFirst() {
    DefaultCPConfigurable early = new DefaultCPConfigurable("CP-TEST-A", 1, true);
    early.setConfigurationPriority(40);
    DefaultCPConfigurable normal = new DefaultCPConfigurable("CP-TEST-B", 1, true);
    // Priority 40 sorts before an instance left at its default, which the next line shows is 1000.
    assertTrue(early.compareTo(normal) < 0);
    assertEquals(1000, normal.getConfigurationPriority());
  }

  private static boolean waitForFile(File file) throws InterruptedException {
    for (int i = 0; i < 50 && !file.exists(); i++) {
      Thread.sleep(100);
    }
    return file.exists();
  }
}
