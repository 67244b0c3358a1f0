/*
 * Stand-in for the maker's mail header info (com.zalnoren.mbs.services.mailclient): the headers
 * of one message on the server, kept by the Storage; the local id is the server's unique id.
 */
package com.zalnoren.mbs.services.mailclient;

import java.io.Serializable;

public class ShortMessageInfo implements Serializable {

  private final String localMessageID;
  private final String from;
  private final String subject;
  private final long sentDate;
  private final boolean attachments;

  public ShortMessageInfo(String localMessageID, String from, String subject, long sentDate, boolean attachments) {
    this.localMessageID = localMessageID;
    this.from = from;
    this.subject = subject;
    this.sentDate = sentDate;
    this.attachments = attachments;
  }

  public String getLocalMessageID() {
    return localMessageID;
  }

  public String getFrom() {
    return from;
  }

  public String getSubject() {
    return subject;
  }

  public long getSentDate() {
    return sentDate;
  }

  public boolean hasAttachments() {
    return attachments;
  }
}
