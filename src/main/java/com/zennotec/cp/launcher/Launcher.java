package com.zennotec.cp.launcher;

import com.zalnoren.util.pcommands.Console;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the control panel: Apache Felix in-process, with the served OSGi services, the stand-in
 * platform and each part's activator as system bundle activators, in this order. Then the console
 * reads "<group> <command> <args>" lines from standard input.
 */
public class Launcher {

  /**
   * The run folder: framework cache, the panel's data and configuration.
   */
  public static final String RUN_DIR = "cp.run.dir";

  /**
   * The activators in start order: served services, stand-in platform, then the parts.
   */
  static final String[] ACTIVATORS = {
    // served OSGi services
    "org.apache.felix.eventadmin.impl.Activator",
    "org.apache.felix.cm.impl.Activator",
    // stand-in platform
    // parts
  };

  public static File getRunDir() {
    return new File(System.getProperty(RUN_DIR, "run")).getAbsoluteFile();
  }

  /**
   * Starts the framework with every activator of ACTIVATORS; an activator whose start fails is
   * reported and the others go on.
   */
  public static Framework start() throws Exception {
    File runDir = getRunDir();
    runDir.mkdirs();
    System.setProperty(RUN_DIR, runDir.getPath());
    List<BundleActivator> activators = new ArrayList<BundleActivator>();
    for (int i = 0; i < ACTIVATORS.length; i++) {
      activators.add(new Guarded(ACTIVATORS[i]));
    }
    Map<String, Object> config = new HashMap<String, Object>();
    config.put(Constants.FRAMEWORK_STORAGE, new File(runDir, "felix-cache").getPath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put("felix.systembundle.activators", activators);
    Framework framework = new Felix(config);
    framework.start();
    return framework;
  }

  public static void main(String[] args) throws Exception {
    Framework framework = start();
    System.out.println("Control panel started; type \"help\" for the command groups.");
    new Console(framework.getBundleContext(), System.in, System.out).run();
    framework.waitForStop(0);
  }

  /**
   * Starts one activator by class name, so that one part's failure does not stop the others.
   */
  static class Guarded implements BundleActivator {

    private String className;
    private BundleActivator activator;

    Guarded(String className) {
      this.className = className;
    }

    public void start(org.osgi.framework.BundleContext bc) {
      try {
        activator = (BundleActivator) Class.forName(className).getDeclaredConstructor().newInstance();
        activator.start(bc);
      } catch (Throwable t) {
        activator = null;
        System.err.println("Cannot start " + className + ": " + t);
        t.printStackTrace();
      }
    }

    public void stop(org.osgi.framework.BundleContext bc) {
      try {
        if (activator != null) {
          activator.stop(bc);
        }
      } catch (Throwable t) {
        System.err.println("Cannot stop " + className + ": " + t);
      }
    }
  }
}
