/*
 * Declares one send call taking recipients, subject, text, content type, files, cc and bcc.
 */
package com.zennotec.cp.app.email;

/**
 * Send e-mail interface.
 * 
 */
public interface EMail {
   public void send(String recipients, String subject, String text,
         String contentType, String files, String cc, String bcc);
}
