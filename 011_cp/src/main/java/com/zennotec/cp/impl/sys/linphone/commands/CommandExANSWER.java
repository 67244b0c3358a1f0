/*
 * Answers the call captured by the add_listener command, reading it from that command's shared
 * instance. It does nothing and prints nothing when no call is held.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExANSWER implements CommandEx {
    private static CommandEx in = new CommandExANSWER();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream pStream) {
        // Reads the singleton from getInstance; a separately constructed CommandExADDLISTENER
        // would hold its own call field.
        CommandExADDLISTENER al = (CommandExADDLISTENER) CommandExADDLISTENER.getInstance();
        if (al.call != null) {
            try {
                al.call.answer();
            } catch (Exception e) {
                e.printStackTrace(pStream);
            }
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"answer"}, "Answers an incomming call if you have added a listener and it has intercepted the call. See add_listner command.", null);
    }
}
