/*
 * Controls Logger's debug output from the console. on and off set the global debug and console
 * flags, while all and none also set every registered per-class flag. ls lists the flags, export
 * copies them into system properties, and numeric arguments toggle single flags. With no arguments
 * both global flags are flipped. Per-class flags are the ones registered through
 * Logger.addDebugProperty, listed by one-based position.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.Logger;
import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExDBG implements CommandEx {
    private static CommandEx in = new CommandExDBG();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream pStream) {
        try {
            // A null params array throws here, and the outer catch prints it.
            if (params.length > 0) {
                if ("on".equals(params[0])) {
                    Logger.setDebug(true);
                    Logger.onConsole(true);
                } else if ("off".equals(params[0])) {
                    Logger.setDebug(false);
                    Logger.onConsole(false);
                } else {
                    // on and off work even before any debug property exists; the remaining
                    // subcommands are skipped without output when dbgProps is null.
                    if (Logger.dbgProps == null) return;
                    
                    if ("all".equals(params[0])) {
                        Logger.setDebug(true);
                        Logger.onConsole(true);
                        for (int i = 0; i < Logger.dbgPropsCount; ++i) {
                            // The assignment inside the string sets the flag and prints its new
                            // value in one step.
                            pStream.println((i+1) + ". " + Logger.dbgPropsNames[i] + " = " + (Logger.dbgProps[i] = true));
                        }
                    } else if ("none".equals(params[0])) {
                        Logger.setDebug(false);
                        Logger.onConsole(false);
                        for (int i = 0; i < Logger.dbgPropsCount; ++i) {
                            pStream.println((i+1) + ". " + Logger.dbgPropsNames[i] + " = " + (Logger.dbgProps[i] = false));
                        }
                    } else if ("ls".equals(params[0])) {
                        for (int i = 0; i < Logger.dbgPropsCount; ++i) {
                            pStream.println((Logger.dbgProps[i] ? "* " : "  ") + (i+1) + ". " + Logger.dbgPropsNames[i] + " = " + Logger.dbgProps[i]);
                        }
                    } else if ("export".equals(params[0])) {
                        for (int i = 0; i < Logger.dbgPropsCount; ++i) {
                            // Stores each flag as the string true or false under its property
                            // name, e.g. bje.linphone.debug.CommandExCALL = false.
                            System.getProperties().put(Logger.dbgPropsNames[i], String.valueOf(Logger.dbgProps[i]));
                        }
                    } else {
                        try {
                            // Each argument is a one-based number, so dbg 2 5 toggles indexes 1
                            // and 4. An out-of-range number prints a message and the loop
                            // continues. A non-number ends the loop, leaving earlier toggles in
                            // effect, and the message quotes the first argument.
                            for (int i = 0; i < params.length; ++i) {
                                int num = Integer.parseInt(params[i]) - 1;
                                if (num >= 0 && num < Logger.dbgPropsCount) {
                                    pStream.println((num+1) + ". " + Logger.dbgPropsNames[num] + " = " + (Logger.dbgProps[num] = !Logger.dbgProps[num]));
                                } else {
                                    pStream.println("There is no debug property with number " + (num+1));
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            pStream.println("\"" + params[0] + "\" is not a number ");
                        }
                    }
                }
            } else {
                // Flips the two fields directly rather than through setDebug or onConsole, so each
                // is inverted independently of the other.
                Logger.DEBUG = !Logger.DEBUG;
                Logger.onConsole = !Logger.onConsole;
                pStream.println("Toggle DEBUG: " + (Logger.DEBUG ? "on" : "off") + " ON CONSOLE: " + (Logger.onConsole ? "on" : "off"));
            }
        } catch (Throwable e) {
            e.printStackTrace(pStream);
        }
    }
    
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"dbg"}, "Switches ON/OFF debug messages.",
                new String[]{"[on/off]", "Switches the debug ON ot OFF.",
                             "[ls]", "lists possible debug properties.",
                             "[id]", "toggle debug for specified property id (see ls).",
                             "[all]", "enables debugl for all debug properties.",
                             "[none]", "disables debug for all properties.",
                             "[export]", "saves the current state in system properties so it will persist bundle restart and updates."
        });
    }
}
