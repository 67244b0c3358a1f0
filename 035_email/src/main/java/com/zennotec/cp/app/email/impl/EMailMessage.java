/*
 * Wraps either a ShortMessageInfo summary or a full MailMessage and presents both through one set
 * of getters. Sender, subject, time and attachment presence come straight from whichever object is
 * wrapped. Body, return address, charset, content type and attachments are filled lazily by
 * initMailMessageData, which fetches the full message through EMailControl when only the summary
 * is held. Messages sort newest first by sent time. The read flag and notification id are plain
 * state set from outside, and HTML alternatives are stripped of tags before HTMLUtils parses them.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.sys.utils.HTMLUtils;
import com.zalnoren.mbs.services.mailclient.Attachment;
import com.zalnoren.mbs.services.mailclient.MailMessage;
import com.zalnoren.mbs.services.mailclient.ShortMessageInfo;
import com.zalnoren.mbs.services.mime.Headers;

import java.util.StringTokenizer;

/**
 * E-mail message wrapper.
 * 
 */
public class EMailMessage implements com.zennotec.cp.app.email.EMailMessage, Comparable {
   private ShortMessageInfo shortInfo;
   private MailMessage mailMessage;
   private EMailControl control;
   /**
    * Kept only in memory; EMailDatabase.init sets it from the stored flags.
    */
   private boolean isRead = false;

   private String messageBody;
   private String id;
   private String returnAddress;
   private String charset;
   private String contentType;
   /**
    * True once initMailMessageData has filled the lazy fields; clearMessageBody resets it so they
    * are loaded again on the next access.
    */
   private boolean init;
   private Attachment[] attachments;
   /**
    * Stays -1 until setNotificationId is called.
    */
   private int notificationId = -1;
   /**
    * Line separator that escapeHTML inserts for br and p tags.
    */
   String eol = "\n";

   public EMailMessage(EMailControl control, Object mail) {
      this.control = control;
      // Any object that is not a ShortMessageInfo is cast to MailMessage, so a different type
      // throws ClassCastException here.
      if (mail instanceof ShortMessageInfo) {
         shortInfo = (ShortMessageInfo) mail;
      } else {
         mailMessage = (MailMessage) mail;
      }
      messageBody = null;
      returnAddress = null;
      charset = null;
      contentType = null;
      init = false;
   }

   /**
    * The next lazy getter loads the message again, which for a summary means another fetch through
    * the control.
    */
   public void clearMessageBody() {
      messageBody = null;
      returnAddress = null;
      charset = null;
      contentType = null;
      attachments = null;
      init = false;
   }

   public Attachment[] getAttachments() {
      if (!init)
         initMailMessageData();
      return attachments;
   }

   public int getNotificationId() {
      return notificationId;
   }

   public void setNotificationId(int notificationId) {
      this.notificationId = notificationId;
   }

   public String getCharset() {
      if (!init)
         initMailMessageData();
      return charset;
   }

   public String getContentType() {
      if (!init)
         initMailMessageData();
      return contentType;
   }

   /**
    * Loads the full message on demand and drops a message loaded here afterwards to limit memory use.
    */
   private void initMailMessageData() {
      boolean receiveMessages = false;
      try {
         if (mailMessage == null) {
            mailMessage = control.getMailMessage(shortInfo);
            receiveMessages = true;
         }

         if (mailMessage == null) {
            Logger.error("Can not load message body");
            return;
         }
         // Entries are trimmed in place. The first text/plain entry wins at once, otherwise the
         // last text/html seen is used, so for {text/html, text/plain; charset=x} the plain part
         // is chosen and for {text/html} alone the HTML part.
         String[] types = mailMessage.getAlternativeTypes();
         String type = null;
         for (int k = 0; types != null && k < types.length; k++) {
            if (types[k] != null) {
               types[k] = types[k].trim();
               if (types[k].startsWith("text/plain")) {
                  type = types[k];
                  break;
               } else if (types[k].startsWith("text/html")) {
                  type = types[k];
               }
            } else {
               // A null entry is logged and skipped.
               Logger.error("Incorrect email : " + getEmailAddress() + " "
                     + getId());
            }
         }
         if (type != null) {// use the alternative part if there is one,
                            // otherwise the body is empty
            if (type.startsWith("text/plain")) {
               messageBody = mailMessage.getAlternativeMessage(type);
            } else {
               // parseMessageBody returns null when HTML parsing fails, which leaves messageBody
               // null.
               messageBody = parseMessageBody(mailMessage
                     .getAlternativeMessage(type));
            }
         } else {
            messageBody = "";
         }
         // The cast requires the MailMessage object to implement Headers as well.
         Headers headers = (Headers) mailMessage;
         // The address falls back from Reply-To to Return-Path to the sender, each reduced by
         // parseAddress to the part inside angle brackets.
         returnAddress = headers.getHeader("Reply-To");
         if (returnAddress != null)
            returnAddress = parseAddress(returnAddress);
         else {
            returnAddress = headers.getHeader("Return-Path");
            if (returnAddress != null)
               returnAddress = parseAddress(returnAddress);
            else
               returnAddress = getEmailAddress();
         }
         charset = mailMessage.getCharset();
         contentType = mailMessage.getMessageContentType();
         attachments = mailMessage.getAttachmentInfos();
         init = true;

      } catch (Throwable t) {
         String msg = t.getMessage();
         Logger.error(msg, t);
         control.error(t);
         throw new RuntimeException(t.toString());
      } finally {
         if (receiveMessages) {
            control.cleanTemporary(shortInfo);
            // Only a message loaded here is dropped; a wrapped MailMessage is kept.
            mailMessage = null;
         }
      }
   }

   /**
    * Get message id.
    * 
    * @return
    */
   public String getMessageId() {
      // Cached after the first call: a summary gives its local message id, a full message the
      // header-derived id.
      if (id == null) {
         if (shortInfo != null) {
            id = shortInfo.getLocalMessageID();
         } else {
            id = getId();
         }
      }
      return id;
   }

   /**
    * Get message sender.
    * 
    * @return
    */
   public String getSender() {
      if (shortInfo != null) {
         return shortInfo.getFrom();
      } else {
         return mailMessage.getSender();
      }
   }

   public String getReturnEmailAddress() {
      if (!init)
         initMailMessageData();
      return returnAddress;
   }

   public String getEmailAddress() {
      return parseAddress(getSender());
   }

   private String parseAddress(String mail) {
      if (mail == null) {
         return null;
      }
      int index1 = mail.indexOf("<");
      int index2 = mail.indexOf(">");
      if (index1 == -1) {
         return mail;
      }
      if (index2 == -1 || index2 <= index1 + 1) {
         Logger.error("Invalid sendler '" + mail + "'");
         return mail;
      }
      return mail.substring(index1 + 1, index2);
   }

   /**
    * Get message body.
    * 
    * @return
    */
   public String getMessageBody() {
      // Unlike the other lazy getters this tests messageBody rather than init, so a load that left
      // the body null is attempted again on each call.
      if (messageBody == null) {
         initMailMessageData();
      }
      return messageBody;
   }

   /**
    * Get message subject.
    * 
    * @return
    */
   public String getSubject() {
      if (shortInfo != null) {
         return shortInfo.getSubject();
      } else {
         return mailMessage.getSubject();
      }
   }

   public long getTime() {
      if (shortInfo != null) {
         return shortInfo.getSentDate();
      } else {
         return mailMessage.getSentDate();
      }
   }

   /**
    * Returns true if there is an attachment.
    * 
    * @return
    */
   public boolean hasAttachment() {
      if (shortInfo != null) {
         return shortInfo.hasAttachments();
      } else {
         try {
            // For a full message, presence is taken from the attachment list; an error is logged
            // and counts as no attachment.
            Attachment[] attachments = mailMessage.getAttachmentInfos();
            return attachments != null && attachments.length > 0;
         } catch (Exception e) {
            Logger.error(e.getMessage(), e);
         }
      }
      return false;
   }

   public boolean isRead() {
      return isRead;
   }

   public void setRead() {
      isRead = true;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("\n EMailMessage");
      sb.append("\ntype:"
            + (shortInfo == null ? "MailMessage" : "ShortMessageInfo"));
      sb.append("\nmessageId:" + getMessageId());
      sb.append("\nsender:" + getSender());
      sb.append("\ntime:" + getTime());
      sb.append("\nisRead:" + isRead());
      sb.append("\nsubject:" + getSubject());
      sb.append("\nattachment:" + hasAttachment());
      // Uses the field directly without triggering a load, so it shows null until the body has
      // been read.
      sb.append("\nbody:" + messageBody);
      return sb.toString();
   }

   private String getId() {
      String msgID = ((Headers) mailMessage).getHeader("Message-ID");
      if (msgID == null) {
         msgID = ((Headers) mailMessage)
               .getHeader("x-qmail-scanner-message-id");
         if (msgID == null) {
            msgID = ((Headers) mailMessage).getHeader("resent-message-id");
         }
         if (msgID == null) {
            msgID = generateID(mailMessage.getSentDate() / 1000, mailMessage
                  .getSender());
         }
      }
      return msgID;
   }

   private String generateID(long date, String from) {
      StringBuffer res = new StringBuffer();
      res.append("<");
      res.append(date);
      res.append(".");
      res.append(from);
      res.append(">");
      return res.toString();
   }

   /**
    * A later message compares as smaller, so sorting puts the newest first; an argument that is
    * not an EMailMessage compares as equal.
    */
   public int compareTo(Object o) {
      if (o instanceof EMailMessage) {
         long time1 = getTime();
         long time2 = ((EMailMessage) o).getTime();
         if (time1 == time2) {
            return 0;
         } else if (time1 < time2) {
            return 1;
         } else {
            return -1;
         }
      } else {
         return 0;
      }
   }

   private String parseMessageBody(String body) {
      try {
         // Tags are removed here before HTMLUtils.parse; any exception along the way yields null.
         String e = escapeHTML(body);
         String p = null;
         if (e != null) {
            p = HTMLUtils.parse(e);
         }
         return p;
      } catch (Exception e) {
         Logger.error("Error parsing message body", e);
         return null;
      }
   }

   private String escapeHTML(String str) {
      StringBuffer sb = new StringBuffer();
      // Splits on < and >, keeping the delimiters as tokens; text is kept only at the start or
      // right after '>', so tag contents are dropped. For "Hi<br>there" the result is "Hi", a
      // newline, then " there".
      StringTokenizer st = new StringTokenizer(str, "<>", true);
      String token = null;
      String lastToken = null;
      while (st.hasMoreTokens()) {
         token = st.nextToken().trim();
         if (!(token.equals("<") || token.equals(">"))) {
            if (lastToken == null || ">".equals(lastToken)) {
               {
                  sb
                        .append((sb.length() > 0 ? " " : "") + token);
               }
            }
         }
         // The token after '<' is the trimmed tag content: "br" or "BR" adds one line break, and a
         // tag such as "p class=x" adds two, while a bare "p" matches neither test.
         if ("<".equals(lastToken)) {
            if ("br".equals(token) || "BR".equals(token)) {
               sb.append(eol);
            }
            if (token.startsWith("P ") || token.startsWith("p ")) {
               sb.append(eol + eol);
            }
         }
         lastToken = token;
      }
      return sb.toString();
   }
}
