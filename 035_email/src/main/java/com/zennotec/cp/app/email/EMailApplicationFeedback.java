/*
 * Callback through which the e-mail application gives its GUI added and removed messages, sending
 * progress and the end of sending, and asks for a notification category.
 */
package com.zennotec.cp.app.email;

import com.zennotec.cp.app.appmodel.ApplicationService;

/**
 * What the e-mail application reports to its GUI.
 */
public interface EMailApplicationFeedback {

   public void addEMails(EMailMessage[] messages);

   public void removeEMails(EMailMessage[] messages);

   public void setSendingProgress(int workPerformed);

   public void doSendingFinished();

   public Integer getNotificationCategoryId(ApplicationService appService);
}
