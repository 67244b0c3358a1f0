package com.zennotec.cp.launcher;

import com.zalnoren.util.pcommands.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.net.ServerSocket;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Test helper: boots the program once per test JVM through the launcher, in a run folder under
 * target/, and reaches what it registered.
 */
public class Panel {

  /**
   * Static: one framework per test JVM, shared by every test class. Tests that change its
   * configuration must restore it.
   */
  private static Framework framework;
  private static Console console;

  /**
   * Synchronized so that two first calls cannot start two frameworks.
   */
  public static synchronized BundleContext context() {
    if (framework == null) {
      try {
        // All properties must be set before Launcher.start reads them.
        System.setProperty(Launcher.RUN_DIR, new File("target/run").getAbsolutePath());
        // the wait cursor process gets the built classes only: the JDK reads a child's command line
        // to one page, and the whole test class path would push the cursor's class name past it
        System.setProperty("cp.anim.cursor.classpath", new File("target/classes").getAbsolutePath());
        // the panel's EEPROM (the file of the firmware stand-ins in stubs/bin) holds ten counters,
        // 1 to 10, and the error level 3 when the program starts
        File eeprom = new File("target/run/dev/eeprom");
        eeprom.getParentFile().mkdirs();
        Files.write(eeprom.toPath(), "1\n2\n3\n4\n5\n6\n7\n8\n9\na\n3\n".getBytes());
        // Set only when not given already, so a value passed to the test JVM takes precedence.
        // Port 0 lets the system choose a free port.
        if (System.getProperty("org.osgi.service.http.port") == null) {
          ServerSocket free = new ServerSocket(0);
          System.setProperty("org.osgi.service.http.port", String.valueOf(free.getLocalPort()));
          free.close();
        }
        if (System.getProperty("bje.cp.ncc.rm.port") == null) {
          ServerSocket free = new ServerSocket(0);
          System.setProperty("bje.cp.ncc.rm.port", String.valueOf(free.getLocalPort()));
          free.close();
        }
        if (System.getProperty("bje.cp.bc.port") == null) {
          ServerSocket free = new ServerSocket(0);
          System.setProperty("bje.cp.bc.port", String.valueOf(free.getLocalPort()));
          free.close();
        }
        framework = Launcher.start();
      } catch (Exception e) {
        // framework stays null after a failure, so the next call tries to start again.
        throw new IllegalStateException(e);
      }
      // Created once, together with the framework, so command() can rely on it after context().
      console = new Console(framework.getBundleContext(), System.in, System.out);
    }
    return framework.getBundleContext();
  }

  public static <T> T service(Class<T> type) {
    ServiceReference ref = context().getServiceReference(type.getName());
    // Null when no service of the type is registered.
    return ref == null ? null : type.cast(context().getService(ref));
  }

  /**
   * Runs a console line, as a user types it, and returns what it printed.
   */
  public static String command(String line) {
    // Makes sure the framework and the console exist.
    context();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out, true);
    console.execute(line, ps);
    ps.flush();
    return out.toString();
  }
}
