/*
 * Stand-in for the maker's mail client bundle (com.zalnoren.mbs.services.mailclient): registers
 * the MailClientFactory; each user's mail client keeps its storage in
 * <mbs.storage.root>/mails/<user>.
 */
package com.zalnoren.mbs.services.mailclient;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Activator implements BundleActivator, MailClientFactory {

  private ServiceRegistration reg;
  private final Map clients = new HashMap();

  public void start(BundleContext bc) {
    reg = bc.registerService(MailClientFactory.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
  }

  public synchronized MailClient getMailClient(User user) {
    MailClient client = (MailClient) clients.get(user.getName());
    if (client == null) {
      client = new MailClient(new File(System.getProperty("mbs.storage.root", "storage"), "mails/" + user.getName()));
      clients.put(user.getName(), client);
    }
    return client;
  }
}
