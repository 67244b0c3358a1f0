/*
 * Stand-in for the maker's process callback (com.zalnoren.util.process): told by a
 * MonitoredProcess when its process has ended, or did not end in time after destroy(long).
 */
package com.zalnoren.util.process;

public interface MonitoredProcessCallback {

  public void onClose(MonitoredProcess process);

  public void onCloseHang(MonitoredProcess process);
}
