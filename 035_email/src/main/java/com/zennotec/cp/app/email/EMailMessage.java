package com.zennotec.cp.app.email;

import com.zalnoren.mbs.services.mailclient.Attachment;

/**
 * One received e-mail.
 */
public interface EMailMessage {

   public String getMessageId();

   public String getSender();

   public String getReturnEmailAddress();

   public String getSubject();

   /**
    * After clearMessageBody this loads the body again, so a call can cost a new read.
    */
   public String getMessageBody();

   public String getContentType();

   public long getTime();

   public boolean hasAttachment();

   public Attachment[] getAttachments();

   public boolean isRead();

   public int getNotificationId();

   /**
    * Frees the loaded body; the next getter loads it again.
    */
   public void clearMessageBody();
}
