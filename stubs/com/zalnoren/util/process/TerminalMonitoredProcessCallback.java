/*
 * Stand-in for the maker's terminal process callback (com.zalnoren.util.process): gets each line
 * a TerminalMonitoredProcess prints on its standard output and error.
 */
package com.zalnoren.util.process;

public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

  public void onOutLine(String line, TerminalMonitoredProcess process);

  public void onErrLine(String line, TerminalMonitoredProcess process);
}
