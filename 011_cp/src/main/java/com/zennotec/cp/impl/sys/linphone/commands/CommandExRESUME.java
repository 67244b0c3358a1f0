/*
 * Takes a call off hold by passing the given call id and false to the back-end's toggleHold, as
 * the counterpart of the hold command. Unlike hold it has no active-call default and prints a
 * usage line when no id is given.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExRESUME implements CommandEx {
    private static CommandEx in = new CommandExRESUME();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            if (params != null && params.length > 0) {
                self.backend.toggleHold(params[0], false);
            } else {
                p.println("USAGE: resume callId\r\n");
            }
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"resume", "r"}, "resumes a call that is on hold", null);
    }
}
