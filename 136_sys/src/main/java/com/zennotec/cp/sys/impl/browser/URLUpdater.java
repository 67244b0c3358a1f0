/*
 * Implements a console command group named "browser" whose "update" command opens each URL
 * argument over HTTP and scans the page head for a charset, a title and a shortcut-icon link.
 * executeCommand first stores the caller's stream in the out field, which error traces and the
 * help listing then use, and dispatches on each CommandInfo's first name. The scanner reads one
 * byte at a time, keeps a partial-match counter per start marker, buffers the text after a matched
 * marker until that marker's end character, and stops at the closing head tag. "items" and
 * "dblclk" are accepted without action.
 */
package com.zennotec.cp.sys.impl.browser;

import com.zalnoren.mgui.gfx.Image;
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
	 * Compared against upper-cased input; entry i pairs with endMarks[i], and the last marker ends
	 * the scan.
	 */
	private final static char[][] startMarkers = new char[][] {
		"CHARSET=".toCharArray(), "<TITLE>".toCharArray(), 
		"<LINK".toCharArray(),	   "</HEAD>".toCharArray()
	};
	/**
	 * The text after a marker runs up to this character, e.g. a title ends at the next '<'.
	 */
	private final static char[] endMarks = new char[] { '"', '<',  '>',  ' ' };
	
	private static final String ICON_RELATION = "rel=\"shortcut icon\"";
	private static final String ICON_REF = "href=";
	
	private final static CommandInfo UPDATE_CMD = new CommandInfo(
			new String[]{"update"}, "Updates url thumb and title", 
			new String[] {});
	private final static CommandInfo ITEMS_CMD = new CommandInfo(
			new String[]{"items"}, "Show titles of items", 
			new String[] {});
	private final static CommandInfo DBLCLK_CMD = new CommandInfo(
			new String[]{"dblclk"}, "Simulates browser double click", 
			new String[] {});

	private final static CommandInfo[] COMMANDS = new CommandInfo[] {
		UPDATE_CMD, ITEMS_CMD, DBLCLK_CMD
	};

	public void executeCommand(String cmd, String[] args, PrintStream output) {
		this.out = output;
		Image img = null;

		if(UPDATE_CMD.getNames()[0].equalsIgnoreCase(cmd)) {
			for(int argIndex = 0; argIndex < args.length; argIndex++) {
				byte[] title = null; String charset = null; String iconURL = null;
				HttpURLConnection con = null;
				try {
					URL url = new URL(args[argIndex]);
					con = (HttpURLConnection) url.openConnection();
					InputStream input = con.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					// matchedIndex -1 means no marker is open; match[i] counts how many characters
					// of marker i have matched so far.
					int matchedIndex = -1; int[] match = new int[startMarkers.length];
					char endMark = ' ';

					// Scan the page for the charset, title and link markers until </HEAD> is reached
					int ch = input.read();
					parse:
					while(ch > 0) {
						if(matchedIndex < 0) {
							// Spaces are skipped without resetting the counters, so they can
							// appear inside a marker and still match.
							if(ch == ' ')
								ch = input.read();
							else {
								// Upper-cases lowercase letters, e.g. 't' (0x74) becomes 'T'
								// (0x54), so markers match in any case.
								if(ch > 0x60) ch -= 0x20;

								for(int i = 0; i < startMarkers.length; i++) {
									final char[] marker = startMarkers[i];
									if(marker[match[i]] == ch) {
										if(match[i] == marker.length - 1) {
											matchedIndex = i;
											endMark = endMarks[i];
											// Clearing the buffer here makes it hold only the text
											// that follows the marker.
											if(matchedIndex == startMarkers.length - 1) break parse;
											else {
												//reset
												buffer.reset();
											}
											break;
										}
										else match[i]++;
									}
									else match[i] = 0;
								}
								ch = input.read();
							}
						}
						else if(ch == endMark) {
							switch(matchedIndex) {
							case 0: charset = buffer.toString(); break;
							case 1: title = buffer.toByteArray(); break; //Title
							case 2: {
								/// Get link
								String value = buffer.toString().toLowerCase();
								// The lower-cased link text must contain both rel="shortcut icon"
								// and href= to yield an icon.
								int iconRelIndex = value.indexOf(ICON_RELATION);
								int iconRefIndex = value.indexOf(ICON_REF);
								if(iconRelIndex >= 0 && iconRefIndex >= 0) {
									iconRefIndex += ICON_REF.length();
									int i = iconRefIndex;
									char char_ = value.charAt(i);
									while(char_ == '"' || char_ == ' ') char_ = value.charAt(++i);
									iconRelIndex = i;
									iconRefIndex = value.length();
									char_ = value.charAt(i);
									// Scans to the closing quote, remembering the first space as
									// the end of an unquoted value; for an unquoted final
									// href=/f.ico no quote is found, so the value runs to the end
									// of the text.
									while(i < value.length() && (char_ = value.charAt(i)) != '"') {
										if(char_ == ' ' && iconRefIndex > i)
											iconRefIndex = i;
										i++;
									}
									char_ = (i < value.length()) ? value.charAt(i) : ' ';
									iconURL = value.substring(iconRelIndex, 
											(char_ == '"') ? i : iconRefIndex);
									
									// Relative values are resolved against the page URL.
									if(!iconURL.startsWith("http"))
										iconURL = new URL(url, iconURL).toString();
								}
								 
								break; //Icon 
							}
							}

							// Returns to searching so later markers can match from scratch.
							matchedIndex = -1;
							for(int i = 0; i < match.length; i++) match[i] = 0;
							ch = input.read();
						}
						else {
							buffer.write(ch);
							ch = input.read();
						}
					}
					input.close();
				}
				catch (Exception e) { e.printStackTrace(out); }
				finally {
					try {
						if(con != null) con.disconnect();
					} catch (Exception e) {
						e.printStackTrace(out);
					}
				}
			} //for each arg
		} //UPDATE_CMD
		else if(ITEMS_CMD.getNames()[0].equalsIgnoreCase(cmd)) {
			// recognized, nothing to do
		}
		else if(DBLCLK_CMD.getNames()[0].equalsIgnoreCase(cmd)) {
			// recognized, nothing to do
		} //DBLCLK_CMD
		else {
			// Lists each command's first name and description.
			out.println("Unrecognized BROWSER command !!! Available commands are: ");
			for(int i = 0; i < COMMANDS.length; i++) {
				CommandInfo command = COMMANDS[i];
				out.println(command.getNames()[0] + "   " + command.getDescription());
			}
		}
	}

	/**
	 * Returns a copy so callers cannot alter the shared static array.
	 */
	public CommandInfo[] getCommandsInfo() { return COMMANDS.clone(); }

	public String getGroupHelpMessage() { return "Browser related commands"; }

	public String getGroupName() { return "browser"; }
	
}
