/*
 * Offers bundle configuration backup and restore as a BackupProvider service. backup exports the
 * configuration manager's data to the stream. restore accepts only data tagged with this version,
 * imports it, and either returns true or throws. Each call looks up the manager service again.
 * register and unregister check the held registration, so a repeated call does nothing.
 */
package com.zennotec.cp.impl.mprm.backup.agent;

import com.zennotec.cp.sys.config.CPConfigManager;
import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Backup/Restore internal implemenation
 */
public class CPConfigBackup implements BackupProvider {
  /**
   * getDataVersion returns this tag and restore compares it exactly, so any other string, such as
   * "1.1", is rejected.
   */
  private static final String VERSION = "1.0";

  private BundleContext bc = null;
  private ServiceRegistration reg = null;

  public CPConfigBackup(final BundleContext bc) {
    this.bc = bc;
  }

  public void register() {
    if (reg == null) {
      reg = bc.registerService(BackupProvider.class.getName(), this, null);
    }
  }

  public void unregister() {
    if (reg != null) {
      reg.unregister();
      reg = null;
    }
  }

  public void backup(final OutputStream os) throws Exception {
    Logger.debug("Start backup");
    CPConfigManager man = getCPConfigManagerService();
    try {
      man.exportCPConfig(os);
    } catch (Exception e) {
      Logger.error("Error exporting config: " + e.getMessage(), e);
      throw e;
    }
    Logger.debug("Config backup completed");
  }

  public String getDataVersion() {
    return VERSION;
  }

  public boolean restore(final InputStream is, final String version) throws Exception {
    Logger.debug("Start restore");
    // A null version throws NullPointerException here instead of the mismatch exception.
    if (!version.equals(VERSION)) {
      throw new Exception("Version mismatch");
    }
    CPConfigManager man = getCPConfigManagerService();
    try {
      // the backup is an R2 project (exportCPConfig), which only the R2 import takes
      if (man.importCPConfigR2(is) != CPConfigManager.PROJECT_STATUS_OK) {
        throw new Exception("INVALID project!");
      }
    } catch (Exception e) {
      Logger.error("Error importing config: " + e.getMessage(), e);
      throw e;
    }
    Logger.debug("Config restore completed");
    return true;
  }

  /**
   * The service is looked up again on each call. If the reference is missing or the service object
   * is null, the error is logged and then thrown.
   */
  private CPConfigManager getCPConfigManagerService() throws Exception {
    ServiceReference ref = bc.getServiceReference(CPConfigManager.class.getName());
    if (ref == null) {
      Logger.error("CPConfigManager service reference not found");
      throw new Exception("CPConfigManager service reference not found");
    }
    CPConfigManager man = (CPConfigManager) bc.getService(ref);
    if (man == null) {
      Logger.error("CPConfigManager service not found");
      throw new Exception("CPConfigManager service not found");
    }
    return man;
  }

}
