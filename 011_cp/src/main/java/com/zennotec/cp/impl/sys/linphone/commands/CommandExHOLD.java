/*
 * Puts a call on hold. With an argument, the back-end's toggleHold receives that call id and true.
 * Otherwise activeToggleHold(true, p) acts on the active call and is given the output stream.
 * Failures are printed as stack traces.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExHOLD implements CommandEx {
    private static CommandEx in = new CommandExHOLD();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            if (params != null && params.length > 0) {
                self.backend.toggleHold(params[0], true);
            } else {
                self.backend.activeToggleHold(true, p);
            }
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"hold", "h"}, "puts a call on hold", new String[]{"[call id]", "the id of the call to put on hold. If omitted the active call is put on hold."});
    }
}
