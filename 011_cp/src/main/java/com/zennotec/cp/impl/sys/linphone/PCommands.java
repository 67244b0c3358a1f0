/*
 * Runs the linphone console commands by name. Two parallel static arrays do the work: sorted
 * command names and the matching CommandEx handler for each. Short aliases point to the same
 * handler instance as their full name. executeCommand finds a name by binary search and passes
 * this object to the handler, so handlers can reach the backend and service fields.
 * getCommandsInfo turns the handler array into one help entry per distinct handler, and main
 * prints regenerated source text for both arrays.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.impl.sys.linphone.commands.CommandEx;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExACCOUNT;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExADDLISTENER;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExANSWER;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExCALL;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExCRASH;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExDBG;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExDTMF;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExHOLD;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExPORT;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExRESUME;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExSTART;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExSTOP;
import com.zennotec.cp.impl.sys.linphone.commands.CommandExTEST;
import com.zennotec.cp.sys.linphone.SIPService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Linphone pluggable command set implementation class
 */
public class PCommands implements PluggableCommands
{

  /**
   * Registers a system-property flag with Logger, which caches its Boolean.getBoolean value; the
   * returned number is the slot index for Logger.isEnabled.
   */
  private static int ___dbgindex = Logger.addDebugProperty("bje.linphone.debug.PCommands");


  /*
   * The command names must stay sorted, since they are looked up with a binary search.
   * The main method prints the sorted names and a matching commands array.
   */
  private static String[] commandNames =
  {
    "ac",
    "account",
    "add_listener",
    "addl",
    "answer",
    "call",
    "crash",
    "dbg",
    "dtmf",
    "h",
    "hold",
    "port",
    "r",
    "resume",
    "start",
    "stop",
    "test" 
  };

  /*
   * Handlers in the same order as commandNames
   */
  private static CommandEx[] commands =
  {
    CommandExACCOUNT.getInstance(),
    CommandExACCOUNT.getInstance(),
    CommandExADDLISTENER.getInstance(),
    CommandExADDLISTENER.getInstance(),
    CommandExANSWER.getInstance(),
    CommandExCALL.getInstance(),
    CommandExCRASH.getInstance(),
    CommandExDBG.getInstance(),
    CommandExDTMF.getInstance(),
    CommandExHOLD.getInstance(),
    CommandExHOLD.getInstance(),
    CommandExPORT.getInstance(),
    CommandExRESUME.getInstance(),
    CommandExRESUME.getInstance(),
    CommandExSTART.getInstance(),
    CommandExSTOP.getInstance(),
    CommandExTEST.getInstance() 
  };
  
  /**
   * Public because handlers receive this PCommands instance in execute and read backend and svc
   * from it.
   */
  public Linphone backend;
  public SIPService svc;

  public PCommands(Linphone backend)
  {

    this.backend = backend;
    // svc keeps the value getService returned at construction time.
    svc = backend.getService();
  }

  public static void main(String[] args)
  {
    // Sorting first keeps the printed names valid for binarySearch. Each handler name is built by
    // uppercasing the command name, so the alias "h" prints CommandExH rather than CommandExHOLD,
    // and such lines need hand editing.
    Arrays.sort(commandNames);
    System.out
        .print("  /*\n   * WARNING! If you need to add new command just add it anywhere in the array and execute the main method!\n   * It will sort the array and generate the commands array below!\n   * Please note that this is not too smart and will generate new CommandEx* for the short commands too.\n  */\n");
    System.out.print("  private static String[] commandNames = { ");

    for (int i = 0; i < commandNames.length; i++)
    {
      if (i > 0)
      {
        System.out.print(", ");
      }
      String command = commandNames[i];
      System.out.print('"');
      System.out.print(command);
      System.out.print('"');
    }
    System.out.println(" };\n");
    System.out.print("  /*\n   * WARNING! See the comment for the COMMANDS constant\n   */\n");
    System.out.print("  private static CommandEx[] commands = { \n");

    for (int i = 0; i < commandNames.length; i++)
    {
      if (i > 0)
      {
        System.out.print(",\n");
      }
      System.out.print("    CommandEx".concat(commandNames[i].toUpperCase()).concat(".getInstance()"));
    }
    System.out.println("\n  };\n");

  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[],
   * java.io.PrintStream)
   */
  public void executeCommand(String name, String[] params, PrintStream pStream)
  {
    // binarySearch returns a negative value for an unknown name. For "hold" it returns 10, and
    // commands[10] is the HOLD handler. This only works while commandNames stays sorted and
    // commands stays aligned with it.
    int index = Arrays.binarySearch(commandNames,name);
    if (index > -1)
    {
      try
      {
        // Any Throwable from a handler is caught, and its stack trace goes to the caller's stream
        // instead of propagating.
        commands[index].execute(this, params, pStream);
      }
      catch (Throwable t)
      {
        t.printStackTrace(pStream);
      }
    }
    else
    {
      pStream.println("Unrecognized command: " + name);
    }
  }

  /**
   * Prints each parameter on its own line to standard output, not to a command's stream.
   */
  private void dump(String[] params)
  {
    for (int i = 0;i < params.length;i ++)
    {
      System.out.println(params[i]);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo()
  {
    CommandInfo[] infos = new CommandInfo[commands.length];
    CommandEx prev = null;
    int j = 0;
    // Duplicates are skipped only when they are adjacent. Sorting places every alias next to its
    // full name (ac/account, add_listener/addl, h/hold, r/resume), so each handler yields one
    // entry.
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i] != prev)
      {
        infos[j++] = commands[i].getCommandInfo();
      }
      prev = commands[i];
    }
    // drop the unused slots left by the shortcut aliases
    if (j < infos.length)
    {
      // With the current arrays, 17 slots hold 13 distinct handlers, so the result is trimmed to
      // 13 entries.
      CommandInfo[] tmp = new CommandInfo[j];
      System.arraycopy(infos, 0, tmp, 0, tmp.length);
      infos = tmp;
    }
    return infos;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public String getGroupHelpMessage()
  {
    return "Linphone Pluggable commands.";
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public String getGroupName()
  {
    return "lp";
  }

}
