/*
 * Stand-in for the maker's console command description (com.zalnoren.util.pcommands).
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {

  private String[] names;
  private String help;
  private String[] params;

  /**
   * @param names the command's name and its aliases
   * @param help one line of help
   * @param params pairs of parameter name and description, or null
   */
  public CommandInfo(String[] names, String help, String[] params) {
    this.names = names;
    this.help = help;
    this.params = params;
  }

  public String[] getNames() {
    return names;
  }

  public String getDescription() {
    return help;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(String.join("|", names));
    for (int i = 0; params != null && i + 1 < params.length; i += 2) {
      sb.append(" <").append(params[i]).append('>');
    }
    return sb.append(" - ").append(help).toString();
  }
}
