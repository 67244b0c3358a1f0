/*
 * Stand-in for the maker's remote-management backup service interface
 * (com.zalnoren.mbs.services.backup): a provider registered under this name writes its data for a
 * backup and takes it back on a restore.
 */
package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;

public interface BackupProvider {

  public void backup(OutputStream os) throws Exception;

  public boolean restore(InputStream is, String version) throws Exception;

  public String getDataVersion();
}
