/*
 * Stand-in for the maker's console command plug-in interface (com.zalnoren.util.pcommands).
 * A service of this type is a group of typed commands; the console stand-in
 * (com.zalnoren.util.pcommands.Console) runs them.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

  public String getGroupName();

  public String getGroupHelpMessage();

  public CommandInfo[] getCommandsInfo();

  public void executeCommand(String name, String[] params, PrintStream out);
}
