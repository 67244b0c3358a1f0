/*
 * Deactivates the back-end through svc.setActivate(false), ignoring any arguments. Exceptions are
 * printed to the stream, while Errors are not caught and reach the caller.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExSTOP implements CommandEx {
    private static CommandEx in = new CommandExSTOP();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream pStream) {
        try {
            self.svc.setActivate(false);
        } catch (Exception e) {
            e.printStackTrace(pStream);
        }
    }
    
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"stop"}, "Stop the linphone back-end", null);
    }
}
