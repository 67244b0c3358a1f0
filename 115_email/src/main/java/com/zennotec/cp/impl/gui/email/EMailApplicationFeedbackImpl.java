/*
 * Passes events from the e-mail application to the current EMailApplicationGUI and manages the
 * mail category in the notification center. The Activator creates it and calls activatedService
 * with the context, which createApplicationGUI then uses to build the GUI. After deactivatedGUI
 * clears the GUI, the event methods do nothing. The category is registered at activation, or
 * lazily in getNotificationCategoryId, and is removed on deactivation or when the center goes
 * away.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailApplicationFeedback;
import com.zennotec.cp.app.email.EMailMessage;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.notification.NotificationCenter;

public class EMailApplicationFeedbackImpl implements EMailApplicationFeedback
{

   private Activator activator;
   private ApplicationContext ctx;
   private EMailApplicationGUI gui;
   private Integer notifCategoryID;
   private EMailNotificationCategory notifCategory;

   public EMailApplicationFeedbackImpl( Activator activator )
   {
      this.activator = activator;
   }

   ApplicationGUI createApplicationGUI()
   {
      // Uses the context stored by activatedService; each call replaces the GUI that later events
      // go to.
      this.gui = new EMailApplicationGUI( ctx, this );
      return this.gui;
   }

   void activatedService( ApplicationContext ctx )
   {
      this.ctx = ctx;

      // Registers at most one category per feedback, and only while the Activator holds a center.
      if ( notifCategory == null && activator.getNotificationCenter() != null )
      {
         notifCategory = new EMailNotificationCategory( ctx.getApplicationService() );
         notifCategoryID = new Integer( activator.getNotificationCenter().addCategory( notifCategory ) );
         notifCategory.setAppContext( ctx );
      }
   }

   void deactivatedService()
   {
      this.ctx = null;
      removeCategory( activator.getNotificationCenter() );
   }

   void removeCategory( NotificationCenter notificationCenter )
   {
      // After removal both category fields are cleared, so a later activation or
      // getNotificationCategoryId registers a new category.
      if ( notifCategoryID != null && notificationCenter != null )
      {
         notificationCenter.removeCategory( notifCategoryID );
         notifCategoryID = null;
         notifCategory = null;
      }
   }

   void deactivatedGUI()
   {
      this.gui = null;
   }

   public void addEMails( EMailMessage[] messages )
   {
      // While no GUI exists, for example after the window closed, these events are dropped.
      if ( gui != null )
      {
         gui.addEMailsList( messages );
      }
   }

   public void removeEMails(  EMailMessage[] messages  )
   {
      if ( gui != null )
      {
         gui.removeEMailsList( messages );
      }
   }

   public void setSendingProgress( int workPerformed )
   {
      if ( gui != null )
      {
         gui.setSendingProgress( workPerformed );
      }
   }

   public void doSendingFinished()
   {
      if ( gui != null )
      {
         gui.doSendingFinished();
      }
   }

   public Integer getNotificationCategoryId( ApplicationService appService )
   {
      // Lazy path: registers a category built from appService when none exists, but unlike
      // activatedService it does not set the app context.
      if ( notifCategoryID == null && activator.getNotificationCenter() != null )
      {
         notifCategory = new EMailNotificationCategory( appService );
         notifCategoryID = new Integer( activator.getNotificationCenter().addCategory( notifCategory ) );
      }
      return notifCategoryID;
   }

}
