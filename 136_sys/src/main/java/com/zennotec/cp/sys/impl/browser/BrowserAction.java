/*
 * Runs a fixed list of webview commands one at a time, blocking the calling thread after each
 * write until a matching reply line arrives. exec writes each command and its parameter, then
 * waits; the process reader thread passes stdout lines to handleResponse, which records success or
 * failure, advances the index and wakes the waiter. cancel jumps the index to the end. The first
 * failing reply stops the remaining commands, and exec resets the index and success flag on exit
 * so the same instance can be run again.
 */
package com.zennotec.cp.sys.impl.browser;

import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.IOException;

/**
 * This class helps performing a sequence of actions that involve
 * communication with the webview process. The commands are sent
 * using the <code>stdin</code> mechanism.
 * For the execution of the action a <code>TerminalMonitoredProcess</code>
 * must be provided.
 */
public class BrowserAction
{
  private final String[] cmds;
  private final String[] prms;
  private int execIndex;
  private boolean isExecuting;
  private boolean isSuccessful;
  
  public BrowserAction(final String[] commands)
  {
    cmds = commands;
    // By default a command has no argument, only the newline that ends the line.
    prms = new String[cmds.length];
    for (int i = 0; i < prms.length; i++)
      prms[i] = "\n";
    execIndex = 0;
    isSuccessful = true;
  }
  
  public void setParam(final int cmdIndex, final String params)
  {
    // The parameter stays in place until it is set again; with "800x600+0+0" the line written for
    // geometry is "geometry 800x600+0+0\n".
    prms[cmdIndex] = " " + params + "\n";
  }
  
  public synchronized void exec(final TerminalMonitoredProcess process) 
    throws IOException, InterruptedException
  {
    try
    {
      while (isSuccessful && execIndex < cmds.length)
      {
        isExecuting = true;
        if (Logger.isDebugOn())
          Logger.debug("EXEC: " + cmds[execIndex] + prms[execIndex]);
        process.write(cmds[execIndex] + prms[execIndex]);
        do
        {
          // wait releases the monitor so handleResponse and cancel can enter, and the loop repeats
          // after a spurious wakeup; there is no timeout, so only a matching reply or cancel ends
          // the wait.
          wait();
        }
        while (isExecuting);
      }
    }
    finally
    {
      isSuccessful = true;
      execIndex = 0;
    }
  }
  
  public String handleResponse(final String response)
  {
    String result = null;
    if (Logger.isDebugOn())
      Logger.debug("RESP: " + response);
    // Lines that do not begin with the current command name are ignored, and exec goes on waiting.
    if (response.startsWith(cmds[execIndex]))
    {
      // Skips the command name and the single space after it; for "url OK", argStart is 4 and
      // status is "OK".
      final int argStart = cmds[execIndex].length() + 1;
      final int spaceIndex = response.indexOf(' ', argStart);
      final String status = response.substring(argStart);
      if (status.endsWith("OK") || response.startsWith("image OK"))
      {
        isSuccessful = true;
      }
      else
      {
        isSuccessful = false;
        // The text from the space after the status onward is returned only when more than five
        // characters remain from that space; otherwise a generic message naming the command is
        // returned.
        if (spaceIndex > 0 && response.length() - spaceIndex > 5)
          result = response.substring(spaceIndex);
        else
          result = "Error executing the: \"" + cmds[execIndex] + "\" command";
      }     
      synchronized(this)
      {
        isExecuting = false;
        execIndex++;
        notify();
      }
    }
    return result;
  }
  
  public synchronized void cancel()
  {
    isSuccessful = true;
    isExecuting = false;
    // Putting the index at the end makes exec's outer loop finish once the waiting thread wakes.
    execIndex = cmds.length;
    notify();
  }
}
