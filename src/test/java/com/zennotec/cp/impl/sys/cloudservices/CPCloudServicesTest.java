/*
 * Drives the cloud service through one connect and disconnect cycle and checks that three views of
 * it agree: the status a listener receives, the status getStatus returns, and the state of the
 * bundle that agent() finds by symbolic name. The nested States listener records each callback in
 * a bounded queue. The test can therefore read notifications in the order they arrive and also
 * show that no extra one followed.
 */
package com.zennotec.cp.impl.sys.cloudservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.cloudservices.CPCloudServices;
import com.zennotec.cp.sys.cloudservices.ConnectionListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The cloud connection: connect starts the mPRM agent bundles (here the stand-in core agent),
 * whose management agent service reports the panel online; disconnect stops the core agent.
 */
public class CPCloudServicesTest {

  /**
   * State changes are queued boxed as Integer and failures as the Exception itself, so a
   * comparison of next() against an Integer fails visibly if an exception arrived instead.
   */
  static class States implements ConnectionListener {
    /**
     * Capacity 20; add throws IllegalStateException once the queue is full, inside whichever
     * thread delivered the callback.
     */
    final BlockingQueue<Object> changes = new ArrayBlockingQueue<Object>(20);

    public void connectionStateChanged(int newState) {
      changes.add(Integer.valueOf(newState));
    }

    public void connectionStateException(Exception e) {
      changes.add(e);
    }

    /**
     * Returns null instead of blocking forever when nothing arrives within five seconds, so
     * assertEquals then reports null as the received value.
     */
    Object next() throws InterruptedException {
      return changes.poll(5, TimeUnit.SECONDS);
    }
  }

  @Test
  public void connectAndDisconnectThroughTheAgent() throws Exception {
    CPCloudServices cloud = Panel.service(CPCloudServices.class);
    assertEquals(CPCloudServices.STATUS_DISCONNECTED, cloud.getStatus());
    States states = new States();
    cloud.addConnectionListener(states);
    // The second registration of the same listener lets the poll at the end check that a listener
    // added again still hears each change only once.
    cloud.addConnectionListener(states);
    try {

      cloud.connect();
      assertEquals(Integer.valueOf(CPCloudServices.STATUS_CONNECTED), states.next());
      assertEquals(CPCloudServices.STATUS_CONNECTED, cloud.getStatus());
      assertEquals(Bundle.ACTIVE, agent().getState());

      cloud.disconnect();
      assertEquals(Integer.valueOf(CPCloudServices.STATUS_DISCONNECTED), states.next());
      assertEquals(CPCloudServices.STATUS_DISCONNECTED, cloud.getStatus());
      assertTrue(agent().getState() != Bundle.ACTIVE);
      assertNull("each change told once", states.changes.poll(300, TimeUnit.MILLISECONDS));
    } finally {
      // Removal in finally keeps this listener out of later tests even when an assertion fails.
      cloud.removeConnectionListener(states);
    }
  }

  /**
   * Linear scan over every installed bundle; returns null if none has that symbolic name, and the
   * caller's getState() then throws NullPointerException.
   */
  private static Bundle agent() {
    Bundle[] bundles = Panel.context().getBundles();
    for (int i = 0; i < bundles.length; i++) {
      if ("com.zalnoren.mprm.osgidm.core.agent".equals(bundles[i].getSymbolicName())) {
        return bundles[i];
      }
    }
    return null;
  }
}
