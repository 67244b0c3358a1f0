/*
 * Stand-in for the maker's mail client factory service (com.zalnoren.mbs.services.mailclient):
 * the mail client of a user.
 */
package com.zalnoren.mbs.services.mailclient;

import org.osgi.service.useradmin.User;

public interface MailClientFactory {

  MailClient getMailClient(User user) throws Exception;
}
