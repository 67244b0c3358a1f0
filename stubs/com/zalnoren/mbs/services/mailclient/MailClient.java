/*
 * Stand-in for the maker's mail client (com.zalnoren.mbs.services.mailclient): sends through SMTP
 * and reads through POP3 with Jakarta Mail (Angus Mail), to the servers, ports and logins of the
 * account dictionary (pop3_server, pop3_port, pop3_user, pop3_password, smtp_*, e_mail). A
 * refused login is a SessionException holding the protocol's exception, a failed connection one
 * holding the IOException.
 */
package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.mailclient.pop3.POP3Exception;
import com.zalnoren.mbs.services.mailclient.smtp.SMTPException;
import com.zalnoren.mbs.services.pm.ProgressMonitor;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.angus.mail.pop3.POP3Folder;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MailClient {

  private final File root;
  private final Map storages = new HashMap();

  MailClient(File root) {
    this.root = root;
  }

  public MailMessage createMessage(Dictionary account) {
    return new MailMessage((String) account.get("e_mail"));
  }

  public void sendMessage(Dictionary account, MailMessage mail, ProgressMonitor monitor) throws Exception {
    Session session = Session.getInstance(new Properties());
    MimeMessage mime = mail.toMimeMessage(session);
    if (monitor != null) {
      monitor.startTask("Send", 2);
    }
    Transport transport = session.getTransport("smtp");
    try {
      transport.connect((String) account.get("smtp_server"), Integer.parseInt((String) account.get("smtp_port")),
          (String) account.get("smtp_user"), (String) account.get("smtp_password"));
    } catch (AuthenticationFailedException e) {
      throw new SessionException(new SMTPException(e.getMessage(), 535));
    } catch (MessagingException e) {
      throw new SessionException(getIOException(e));
    }
    try {
      if (monitor != null) {
        monitor.workPerformed(1);
      }
      transport.sendMessage(mime, mime.getAllRecipients());
    } catch (SMTPSendFailedException e) {
      throw new SMTPException(e.getMessage(), e.getReturnCode());
    } finally {
      transport.close();
    }
    if (monitor != null) {
      monitor.workPerformed(2);
      monitor.done();
    }
  }

  /** The headers of the last maxCount messages in the account's POP3 inbox, oldest first. */
  public ShortMessageInfo[] receiveMessages(Dictionary account, ShortMessageInfo[] known, int maxCount)
      throws Exception {
    Store store = connect(account);
    try {
      POP3Folder folder = (POP3Folder) store.getFolder("INBOX");
      folder.open(Folder.READ_ONLY);
      Message[] messages = folder.getMessages();
      ArrayList list = new ArrayList();
      for (int k = Math.max(0, messages.length - maxCount); k < messages.length; k++) {
        MimeMessage mime = (MimeMessage) messages[k];
        InternetAddress[] from = (InternetAddress[]) mime.getFrom();
        list.add(new ShortMessageInfo(folder.getUID(mime), from == null || from.length == 0 ? null
            : from[0].toUnicodeString(), mime.getSubject(), mime.getSentDate() == null ? 0
            : mime.getSentDate().getTime(), mime.isMimeType("multipart/mixed")));
      }
      folder.close(false);
      return (ShortMessageInfo[]) list.toArray(new ShortMessageInfo[list.size()]);
    } finally {
      store.close();
    }
  }

  /** The whole messages of the given headers that are still in the account's POP3 inbox. */
  public MailMessage[] receiveMessages(Dictionary account, ShortMessageInfo[] infos, ProgressMonitor monitor)
      throws Exception {
    Store store = connect(account);
    try {
      POP3Folder folder = (POP3Folder) store.getFolder("INBOX");
      folder.open(Folder.READ_ONLY);
      Message[] messages = folder.getMessages();
      ArrayList list = new ArrayList();
      for (int k = 0; k < messages.length; k++) {
        String uid = folder.getUID(messages[k]);
        for (int i = 0; i < infos.length; i++) {
          if (uid != null && uid.equals(infos[i].getLocalMessageID())) {
            list.add(MailMessage.fromMimeMessage((MimeMessage) messages[k]));
          }
        }
      }
      folder.close(false);
      return (MailMessage[]) list.toArray(new MailMessage[list.size()]);
    } finally {
      store.close();
    }
  }

  public MailMessage loadMessage(File file) throws Exception {
    InputStream in = new FileInputStream(file);
    try {
      return MailMessage.fromMimeMessage(new MimeMessage(Session.getInstance(new Properties()), in));
    } finally {
      in.close();
    }
  }

  public synchronized Storage getStorage(String accountName) {
    Storage storage = (Storage) storages.get(accountName);
    if (storage == null) {
      storage = new Storage(new File(root, accountName));
      storages.put(accountName, storage);
    }
    return storage;
  }

  public synchronized void removeStorage(String accountName) {
    getStorage(accountName).remove();
    storages.remove(accountName);
  }

  private Store connect(Dictionary account) throws Exception {
    Store store = Session.getInstance(new Properties()).getStore("pop3");
    try {
      store.connect((String) account.get("pop3_server"), Integer.parseInt((String) account.get("pop3_port")),
          (String) account.get("pop3_user"), (String) account.get("pop3_password"));
    } catch (AuthenticationFailedException e) {
      throw new SessionException(new POP3Exception(e.getMessage()));
    } catch (MessagingException e) {
      throw new SessionException(getIOException(e));
    }
    return store;
  }

  private static Exception getIOException(MessagingException e) {
    return e.getNextException() instanceof IOException ? e.getNextException() : new IOException(e);
  }
}
