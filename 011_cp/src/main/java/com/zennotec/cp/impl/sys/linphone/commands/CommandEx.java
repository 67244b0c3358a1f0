/*
 * Contract for console commands that act on a PCommands context, print to a stream and describe
 * themselves through CommandInfo.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public interface CommandEx {
    public void execute(PCommands self, String[] params, PrintStream pStream);
    public CommandInfo getCommandInfo();
}
