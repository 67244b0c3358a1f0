/*
 * Stand-in platform activator for the maker's mPRM core agent bundle
 * (com.zalnoren.mprm.osgidm.core.agent), the device's connection to the remote management
 * server. Plain: no server is called. It installs an empty bundle with the agent's symbolic name
 * (not started), and while that bundle is active it registers a ManagementAgentAdmin whose
 * "online.status" is "status.connected", so starting and stopping the agent bundle connects and
 * disconnects the panel.
 */
package com.zalnoren.mprm.osgidm.core.agent;

import com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

public class Activator implements BundleActivator, SynchronousBundleListener {

  /**
   * The symbolic name of the agent bundle.
   */
  public static final String AGENT_NAME = "com.zalnoren.mprm.osgidm.core.agent";

  private BundleContext bc;
  private Bundle agent;
  private ServiceRegistration admin;

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;
    bc.addBundleListener(this);
    Bundle[] bundles = bc.getBundles();
    for (int i = 0; i < bundles.length && agent == null; i++) {
      if (AGENT_NAME.equals(bundles[i].getSymbolicName())) {
        agent = bundles[i];
      }
    }
    if (agent == null) {
      agent = bc.installBundle("stand-in:" + AGENT_NAME, new ByteArrayInputStream(agentJar()));
    }
    if (agent.getState() == Bundle.ACTIVE) {
      online();
    }
  }

  public void stop(BundleContext bc) {
    bc.removeBundleListener(this);
    offline();
  }

  public void bundleChanged(BundleEvent event) {
    if (event.getBundle() == agent) {
      if (event.getType() == BundleEvent.STARTED) {
        online();
      } else if (event.getType() == BundleEvent.STOPPING) {
        offline();
      }
    }
  }

  private synchronized void online() {
    if (admin == null) {
      Hashtable props = new Hashtable();
      props.put("online.status", "status.connected");
      admin = bc.registerService(ManagementAgentAdmin.class.getName(), new ManagementAgentAdmin() {
      }, props);
    }
  }

  private synchronized void offline() {
    if (admin != null) {
      admin.unregister();
      admin = null;
    }
  }

  private static byte[] agentJar() throws IOException {
    Manifest mf = new Manifest();
    Attributes a = mf.getMainAttributes();
    a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    a.putValue("Bundle-ManifestVersion", "2");
    a.putValue("Bundle-SymbolicName", AGENT_NAME);
    a.putValue("Bundle-Version", "1.0.0");
    a.putValue("Bundle-Name", "mPRM core agent (stand-in)");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new JarOutputStream(bytes, mf).close();
    return bytes.toByteArray();
  }
}
