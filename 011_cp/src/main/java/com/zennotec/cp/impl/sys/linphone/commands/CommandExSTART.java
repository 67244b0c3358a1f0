/*
 * Activates the back-end through svc.setActivate(true), ignoring any arguments. Only Exception is
 * caught and printed, so an Error thrown by the service propagates to the caller.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExSTART implements CommandEx {
    private static CommandEx in = new CommandExSTART();
    public static CommandEx getInstance() { return in; }

    public void execute(PCommands self, String[] params, PrintStream pStream) {
        try {
            self.svc.setActivate(true);
        } catch (Exception e) {
            e.printStackTrace(pStream);
        }
    }
    
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"start","st"}, "Start the linphone back-end", null);
    }
}
