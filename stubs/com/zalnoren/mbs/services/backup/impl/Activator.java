/*
 * Stand-in platform activator for the maker's remote-management backup service
 * (com.zalnoren.mbs.services.backup), the host of the registered BackupProvider. The
 * remote-management server that asks it is not there: its requests are typed on the console
 * (group "backup"). "backup backup <file>" writes the provider's backup to the file and tells its
 * data version; "backup restore <file> <version>" hands the file back to the provider with the
 * data version the backup was made with.
 */
package com.zalnoren.mbs.services.backup.impl;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator, PluggableCommands {

  private BundleContext bc;

  public void start(BundleContext bc) {
    this.bc = bc;
    bc.registerService(PluggableCommands.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
  }

  public String getGroupName() {
    return "backup";
  }

  public String getGroupHelpMessage() {
    return "The remote-management backup service";
  }

  public CommandInfo[] getCommandsInfo() {
    return new CommandInfo[] {
      new CommandInfo(new String[] {"backup"}, "Backs up the provider's data", new String[] {"file", "the backup file"}),
      new CommandInfo(new String[] {"restore"}, "Restores the provider's data",
          new String[] {"file", "the backup file", "version", "the data version of the backup"})};
  }

  public void executeCommand(String name, String[] params, PrintStream out) {
    ServiceReference ref = bc.getServiceReference(BackupProvider.class.getName());
    if (ref == null) {
      out.println("No backup provider");
      return;
    }
    BackupProvider provider = (BackupProvider) bc.getService(ref);
    try {
      if (name.equals("backup")) {
        OutputStream os = new FileOutputStream(params[0]);
        try {
          provider.backup(os);
        } finally {
          os.close();
        }
        out.println("Backup done, data version " + provider.getDataVersion());
      } else if (name.equals("restore")) {
        InputStream is = new FileInputStream(params[0]);
        try {
          out.println(provider.restore(is, params[1]) ? "Restore done" : "Restore failed");
        } finally {
          is.close();
        }
      }
    } catch (Exception e) {
      out.println(name + " failed: " + e.getMessage());
    } finally {
      bc.ungetService(ref);
    }
  }
}
