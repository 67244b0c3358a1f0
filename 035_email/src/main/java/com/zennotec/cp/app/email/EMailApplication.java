package com.zennotec.cp.app.email;

/**
 * The e-mail application service (CP-MAIL): the messages of the current account, reading and
 * sending.
 */
public interface EMailApplication {

   public EMailMessage[] getMessages();

   public EMailAccount[] getAccounts();

   public EMailAccount getCurrentAccount();

   /**
    * Fetches the account's messages from the server in the background.
    */
   public void updateEMailList();

   public void setRead(EMailMessage message);

   /**
    * Sends one file as an attachment, on a pool thread when inThread; the progress goes to the
    * application feedback.
    */
   public void sendEmail(String to, String subject, String attachmentFolder,
         String attachmentFile, boolean inThread);

   /**
    * Sends the given body with its content type and charset instead of a file attachment.
    */
   public void sendEmail(String to, String subject, String body,
         String contentType, String charset);

   public void deactivateGUI();

   public EMailApplicationFeedback getApplicationFeedback();

   /**
    * Replaces the feedback that getApplicationFeedback returns.
    */
   public void setApplicationFeedback(EMailApplicationFeedback feedback);
}
