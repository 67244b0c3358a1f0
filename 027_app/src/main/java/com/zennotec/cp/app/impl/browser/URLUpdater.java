/*
 * Provides a "browser" console command group. "update" fetches each URL argument over HTTP and
 * scans the raw page for head markers, pulling out a shortcut-icon link and resolving it against
 * the page URL. "items" and "dblclk" are accepted and do nothing, and any other name prints the
 * command list. The output stream is kept in a field so that exception traces go to the caller's
 * console.
 */
package com.zennotec.cp.app.impl.browser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLUpdater implements PluggableCommands {

  protected PrintStream out;

  /**
   * Each marker pairs by index with endMarks: CHARSET= ends at '"', <TITLE> at '<', <LINK at '>',
   * and </HEAD> stops the scan.
   */
  private static final char[][] startMarkers = { "CHARSET=".toCharArray(), "<TITLE>".toCharArray(),
      "<LINK".toCharArray(), "</HEAD>".toCharArray() };
  private static final char[] endMarks = new char[] { '"', '<', '>', ' ' };
  private static final String ICON_RELATION = "rel=\"shortcut icon\"";
  private static final String ICON_REF = "href=";

  private static final CommandInfo UPDATE_CMD =
      new CommandInfo(new String[] { "update" }, "Updates url thumb and title", new String[0]);
  private static final CommandInfo ITEMS_CMD =
      new CommandInfo(new String[] { "items" }, "Show titles of items", new String[0]);
  private static final CommandInfo DBLCLK_CMD =
      new CommandInfo(new String[] { "dblclk" }, "Simulates browser double click", new String[0]);
  private static final CommandInfo[] COMMANDS = { UPDATE_CMD, ITEMS_CMD, DBLCLK_CMD };

  public void executeCommand(String cmd, String[] args, PrintStream output) {
    out = output;
    if (UPDATE_CMD.getNames()[0].equalsIgnoreCase(cmd)) {
      for (int argIndex = 0; argIndex < args.length; argIndex++) {
        String iconURL = null;

        HttpURLConnection con = null;
        try {
          URL url = new URL(args[argIndex]);
          con = (HttpURLConnection) url.openConnection();

          InputStream in = con.getInputStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();

          int matchedIndex = -1;
          // Per-marker count of characters matched so far; a mismatch resets that marker's counter
          // to zero.
          int[] match = new int[startMarkers.length];
          char endMark = ' ';
          // Reads one byte at a time and ends at end of stream (-1) or at a zero byte.
          read: for (int ch = in.read(); ch > 0; ch = in.read()) {
            if (matchedIndex < 0) {
              // Spaces are skipped only while searching, so "< LINK" still matches; after a match
              // they go into the buffer.
              if (ch == ' ') continue;
              // Lowercase letters are shifted by 32 to upper case so markers match in any case,
              // e.g. 'l' (108) becomes 'L' (76).
              if (ch > 96) ch -= 32;
              for (int i = 0; i < startMarkers.length; i++) {
                char[] c = startMarkers[i];
                if (c[match[i]] == ch) {
                  if (match[i] == c.length - 1) {
                    matchedIndex = i;
                    endMark = endMarks[i];
                    // end of the head section stops reading
                    if (matchedIndex == startMarkers.length - 1) {
                      break read;
                    }
                    // The buffer collects only the text after the marker just found.
                    buffer.reset();
                    break;
                  }
                  match[i] += 1;
                } else {
                  match[i] = 0;
                }
              }
            } else {
              if (ch == endMark) {
                switch (matchedIndex) {
                  case 2:
                    // "<LINK".toCharArray()
                    String value = buffer.toString().toLowerCase();
                    int mark1 = value.indexOf(ICON_RELATION);
                    int mark2 = value.indexOf(ICON_REF);
                    if (mark1 >= 0 && mark2 >= 0) {
                      int i = mark2 + ICON_REF.length();
                      char chr = value.charAt(i);
                      // Skips quotes and spaces after href= to reach the first character of the
                      // link.
                      while (chr == '"' || chr == ' ') {
                          i++;
                          chr = value.charAt(i);
                      }

                      mark1 = i;
                      mark2 = value.length();
                      char chr1 = value.charAt(i);
                      
                      // Scans to the closing quote, remembering the first space as the end for
                      // unquoted values that run to the end of the buffer.
                      for (; i < value.length() && (chr1 = value.charAt(i)) != '"'; i++) {
                        if (chr1 == ' ' && mark2 > i) {
                          mark2 = i;
                        }
                      }
                      
                      iconURL = value.substring(mark1, i < value.length() ? i : mark2);
                      if (!iconURL.startsWith("http")) {
                        iconURL = new URL(url, iconURL).toString();
                    }

                    }
                    break;
                  default:
                }
                // Clearing the state lets the scan go on searching for the next marker.
                matchedIndex = -1;
                for (int i = 0; i < match.length; i++) {
                  match[i] = 0;
                }
              } else {
                buffer.write(ch);
              }
            }
          }

          in.close();
        } catch (Exception e) {
          // A failing URL is reported and the loop moves on to the next argument.
          e.printStackTrace(out);
        } finally {
          try {
            if (con != null) con.disconnect();
          } catch (Exception e) {
            e.printStackTrace(out);
          }
        }
      }
    } else if (ITEMS_CMD.getNames()[0].equalsIgnoreCase(cmd)
        || DBLCLK_CMD.getNames()[0].equalsIgnoreCase(cmd)) {
      
        // no action for these commands

    } else {
      out.println("Unrecognized BROWSER command !!! Available commands are: ");
      for (int i = 0; i < COMMANDS.length; i++) {
        CommandInfo command = COMMANDS[i];
        out.println(command.getNames()[0] + "   " + command.getDescription());
      }
    }
  }

  /**
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo() {
    // A copy is returned so that callers cannot replace entries in the shared array.
    return COMMANDS.clone();
  }

  /**
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public String getGroupHelpMessage() {
    return "Browser related commands";
  }

  /**
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public String getGroupName() {
    return "browser";
  }

}
