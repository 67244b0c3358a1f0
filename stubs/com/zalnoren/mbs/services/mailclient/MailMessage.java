/*
 * Stand-in for the maker's mail message (com.zalnoren.mbs.services.mailclient): a message to send
 * (receivers, subject, text, attached files) or one received (its headers, its text in each
 * alternative type, its attachments' names), converted to and from Jakarta Mail's MimeMessage.
 */
package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.mime.Headers;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailMessage implements Headers {

  private String sender;
  private final Map receivers = new LinkedHashMap();
  private String subject;
  private String message;
  private String contentType = "text/plain";
  private String charset = "UTF-8";
  private long sentDate;
  private final List files = new ArrayList();
  private final List attachments = new ArrayList();
  private final Map alternatives = new LinkedHashMap();
  private final Map headers = new LinkedHashMap();

  MailMessage(String sender) {
    this.sender = sender;
  }

  public void setReceivers(String type, String addresses) {
    receivers.put(type, addresses);
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setMessageContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void addAttachment(String folder, String file, String disposition) {
    files.add(new String[] {folder, file, disposition});
    attachments.add(new Attachment(file));
  }

  public String getSender() {
    return sender;
  }

  public String getSubject() {
    return subject;
  }

  public long getSentDate() {
    return sentDate;
  }

  public String getCharset() {
    return charset;
  }

  public String getMessageContentType() {
    return contentType;
  }

  public Attachment[] getAttachmentInfos() {
    return (Attachment[]) attachments.toArray(new Attachment[attachments.size()]);
  }

  public String[] getAlternativeTypes() {
    return (String[]) alternatives.keySet().toArray(new String[alternatives.size()]);
  }

  public String getAlternativeMessage(String type) {
    return (String) alternatives.get(type);
  }

  public String getHeader(String name) {
    return (String) headers.get(name.toLowerCase());
  }

  MimeMessage toMimeMessage(Session session) throws Exception {
    MimeMessage mime = new MimeMessage(session);
    mime.setFrom(new InternetAddress(sender));
    for (java.util.Iterator i = receivers.keySet().iterator(); i.hasNext();) {
      String type = (String) i.next();
      Message.RecipientType recipientType = "Cc".equalsIgnoreCase(type) ? Message.RecipientType.CC
          : "Bcc".equalsIgnoreCase(type) ? Message.RecipientType.BCC : Message.RecipientType.TO;
      mime.setRecipients(recipientType, InternetAddress.parse((String) receivers.get(type)));
    }
    mime.setSubject(subject, charset);
    String subType = contentType.substring(contentType.indexOf('/') + 1);
    if (files.isEmpty()) {
      mime.setText(message == null ? "" : message, charset, subType);
    } else {
      MimeMultipart multipart = new MimeMultipart();
      MimeBodyPart text = new MimeBodyPart();
      text.setText(message == null ? "" : message, charset, subType);
      multipart.addBodyPart(text);
      for (int k = 0; k < files.size(); k++) {
        String[] file = (String[]) files.get(k);
        MimeBodyPart part = new MimeBodyPart();
        part.attachFile(new File(file[0], file[1]));
        part.setDisposition(file[2]);
        multipart.addBodyPart(part);
      }
      mime.setContent(multipart);
    }
    mime.setSentDate(new Date());
    return mime;
  }

  static MailMessage fromMimeMessage(MimeMessage mime) throws Exception {
    Address[] from = mime.getFrom();
    MailMessage mail = new MailMessage(from == null || from.length == 0 ? null
        : ((InternetAddress) from[0]).toUnicodeString());
    mail.subject = mime.getSubject();
    mail.sentDate = mime.getSentDate() == null ? 0 : mime.getSentDate().getTime();
    mail.contentType = new ContentType(mime.getContentType()).getBaseType();
    for (Enumeration e = mime.getAllHeaders(); e.hasMoreElements();) {
      Header header = (Header) e.nextElement();
      if (!mail.headers.containsKey(header.getName().toLowerCase())) {
        mail.headers.put(header.getName().toLowerCase(), header.getValue());
      }
    }
    mail.readPart(mime);
    return mail;
  }

  private void readPart(Part part) throws Exception {
    if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
      attachments.add(new Attachment(part.getFileName()));
    } else if (part.isMimeType("multipart/*")) {
      Multipart multipart = (Multipart) part.getContent();
      for (int k = 0; k < multipart.getCount(); k++) {
        readPart(multipart.getBodyPart(k));
      }
    } else if (part.isMimeType("text/*")) {
      ContentType type = new ContentType(part.getContentType());
      if (type.getParameter("charset") != null) {
        charset = type.getParameter("charset");
      }
      alternatives.put(type.getBaseType(), String.valueOf(part.getContent()));
    }
  }
}
