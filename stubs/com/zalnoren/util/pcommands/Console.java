/*
 * Stand-in for the maker's platform console. Reads "<group> <command> <args>" lines from an
 * input stream and runs them through the registered PluggableCommands services; "help" lists the
 * groups, "help <group>" a group's commands.
 */
package com.zalnoren.util.pcommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Console implements Runnable {

  private ServiceTracker commands;
  private InputStream in;
  private PrintStream out;

  public Console(BundleContext bc, InputStream in, PrintStream out) {
    this.in = in;
    this.out = out;
    commands = new ServiceTracker(bc, PluggableCommands.class.getName(), null);
    commands.open();
  }

  public void run() {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        execute(line, out);
        out.flush();
      }
    } catch (IOException e) {
      e.printStackTrace(out);
    }
  }

  /**
   * Runs one typed line and prints its answer to the given stream.
   */
  public void execute(String line, PrintStream ps) {
    StringTokenizer st = new StringTokenizer(line);
    if (!st.hasMoreTokens()) {
      return;
    }
    String group = st.nextToken();
    String command = st.hasMoreTokens() ? st.nextToken() : null;
    String[] params = new String[st.countTokens()];
    for (int i = 0; i < params.length; i++) {
      params[i] = st.nextToken();
    }
    Object[] services = commands.getServices();
    for (int i = 0; services != null && i < services.length; i++) {
      PluggableCommands pc = (PluggableCommands) services[i];
      if ("help".equals(group)) {
        if (command == null) {
          ps.println(pc.getGroupName() + " - " + pc.getGroupHelpMessage());
        } else if (command.equals(pc.getGroupName())) {
          CommandInfo[] infos = pc.getCommandsInfo();
          for (int j = 0; j < infos.length; j++) {
            ps.println("  " + infos[j]);
          }
        }
      } else if (group.equals(pc.getGroupName())) {
        if (command == null) {
          execute("help " + group, ps);
        } else {
          try {
            pc.executeCommand(command, params, ps);
          } catch (Throwable t) {
            t.printStackTrace(ps);
          }
        }
        return;
      }
    }
    if (!"help".equals(group)) {
      ps.println("Unknown command group: " + group);
    }
  }

  public void close() {
    commands.close();
  }
}
