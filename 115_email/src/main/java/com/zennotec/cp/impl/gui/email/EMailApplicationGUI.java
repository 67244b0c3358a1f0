/*
 * Builds the e-mail page, a root KPanel holding a page title with an EMailPanel below it, and
 * applies application events to it. List changes run on the Qt thread through invokeAndWait, and
 * sending-dialog changes are queued with invokeLater. openMessaging creates a child image or voice
 * messaging GUI and calls initUI on its UI. onSuccess then sends the e-mail with the file that
 * comes back. Opening the window loads the list inside a wait-dialog job, closing it detaches the
 * application and feedback from this GUI, and deactivate destroys the components.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.email.EMailMessage;
import com.zennotec.cp.app.email.LocalizationConstants;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KComponentRemote;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;

public class EMailApplicationGUI implements ApplicationGUI, ApplicationWindowListener, LocalizationConstants,
        KComponentRemote.KComponentRemoteCallback
{

   /**
    * Mode passed to createApplicationGUI when a messaging GUI is created.
    */
   private static final int MESSAGING_TYPE = 1001;

   private ApplicationLocalizer localizer;
   private ApplicationContext applicationContext;
   private EMailApplication application;
   private String appType;

   private KPanel rootPanel;

   EMailPanel emailPanel;
   private EMailApplicationFeedbackImpl appFeedback;
   
   private ApplicationGUI imgMessagingGui;
   private ApplicationGUI voiceMessagingGui;

   EMailSendingDialog sendingDialog;

   // save the selected email sending info
   private String sendingAddress;
   private String sendingSubject;

   private int sendingWorkPerformed;
   
   
   public EMailApplicationGUI( ApplicationContext ctx, EMailApplicationFeedbackImpl appFeedback )
   {

      ApplicationService appService = ctx.getApplicationService();
      this.applicationContext = ctx;

      this.appFeedback = appFeedback;

      this.application = ( EMailApplication ) appService;
      this.appType = ( ( DefaultCPConfigurable ) appService ).getType();
      this.localizer = appService.getLocalizer();

      this.rootPanel = new KPanel( "EMail GUI Panel", true );
      this.rootPanel.setSize( GUIConstants.getApplicationPageSize() );
      this.rootPanel.add( new KPageTitle( localizer.getTitle() ) );

      QSizeF size = GUIConstants.getCellSize( GUIConstants.getLastCellRow() + 1, GUIConstants.getLastCellColumn() +
         1 );

      emailPanel = new EMailPanel( ctx, appService, this, size );
      // y is the title height plus one, so the panel starts just below the page title.
      emailPanel.setBounds( 0, GUIConstants.getPageTitleSize().height() + 1, size.width(), size.height() );
      rootPanel.add( emailPanel );

      sendingDialog = new EMailSendingDialog();
   }

   public StateNode getState()
   {
      return null;
   }

   public String getType()
   {
      return appType;
   }

   public int getInstanceId()
   {
      return -1;
   }

   public KComponent getUI()
   {
      return rootPanel;
   }

   /**
    * Returns only the messaging GUIs that exist, or null rather than an empty array when there are
    * none.
    */
   public ApplicationGUI[] getChildren()
   {
      if ( imgMessagingGui != null && voiceMessagingGui != null )
      {
         return new ApplicationGUI[] { imgMessagingGui, voiceMessagingGui };
      }

      else if ( imgMessagingGui != null )
      {
         return new ApplicationGUI[] { imgMessagingGui };

      }
      else if ( voiceMessagingGui != null )
      {
         return new ApplicationGUI[] { voiceMessagingGui };

      }
      else
      {
         return null;
      }

   }

   /**
    * Does nothing without a messaging service. Otherwise the new GUI goes into the image or voice
    * slot even when it is null, which replaces the slot's previous GUI.
    */
   public void openMessaging( String emailAddress, String emailSubject, ApplicationService messagingService,
                              boolean imageMessaging )
   {
      if ( messagingService != null )
      {

         ApplicationGUI messagingGui = applicationContext.createApplicationGUI( messagingService, MESSAGING_TYPE );

         // this boolean indicates if we will be saving the image or voice
         // messaging GUI object
         if ( imageMessaging )
         {
            this.imgMessagingGui = messagingGui;
         }
         else
         {
            this.voiceMessagingGui = messagingGui;
         }

         if ( messagingGui != null )
         {

            // the messaging GUI's UI is used through KComponentRemote
            //
            KComponentRemote drawCanvasInterface = ( KComponentRemote ) messagingGui.getUI();

            if ( drawCanvasInterface != null )
            {
               // Kept in fields because the result arrives later in onSuccess; a second
               // openMessaging before that callback overwrites them.
               sendingAddress = emailAddress;
               sendingSubject = emailSubject;

               // We'll get a callback through onSuccess(/onError())
               // After firing initUI() and when the GUI returns the requested image.
               drawCanvasInterface.initUI( new Object[] {}, this );
            }
         }
      }
   }

   /**
    * A null result is ignored. Otherwise result must be a String[] with the file path at index 0
    * and the file name at index 1.
    */
   public void onSuccess( Object result )
   {
      if ( result != null )
      {
         sendingDialog.setTitle( localizer.getLocalizedProperty( "Email.Label.Re.Progress",
            new String[] { sendingAddress } ) );

         String[] file = (String[]) result;

         String filePath = file[ 0 ];
         String fileName = file[ 1 ];

         application.sendEmail( sendingAddress, sendingSubject, filePath, fileName, true );
      }
   }

   public void onError( Object error )
   {
   }

   public ApplicationService getImageMessagingService()
   {
      // return the first instance found for the image messaging service in the system
      return applicationContext.getApplicationService( "CP-GFXMSG", -1 );
   }
   
   public ApplicationService getVoiceMessagingService()
   {
      // return the first instance found for the voice messaging service in the system
      return applicationContext.getApplicationService( "CP-VOICEMSG", -1 );
   }

   /**
    * Shows the dialog on the first progress update if it is hidden. The update is queued on the Qt
    * thread, so the caller does not wait, while the field is set at once on the caller's thread.
    */
   public void setSendingProgress( final int workPerformed )
   {

      QCoreApplication.invokeLater( new QTRunnable()
      {
         public void safeRun()
         {
            if ( !sendingDialog.isShown() )
            {
               sendingDialog.showDialogSync( true );
            }

            sendingDialog.setSendingProgress( workPerformed );

         }
      } );

      this.sendingWorkPerformed = workPerformed;
   }

   public void doSendingFinished()
   {

      QCoreApplication.invokeLater( new QTRunnable()
      {
         public void safeRun()
         {
            sendingDialog.hideDialogSync();
         }
      } );

   }

   /**
    * emailPanel is deactivated before the root panel is destroyed. Afterwards the panel fields are
    * null, so list events must not reach this object.
    */
   public void deactivate()
   {
       
      if ( imgMessagingGui != null )
      {
         imgMessagingGui = null;
      }
      if ( voiceMessagingGui != null )
      {
          voiceMessagingGui = null;
      }
      
      emailPanel.deactivate();
      rootPanel.destroy();

      if ( sendingDialog != null )
      {
         sendingDialog.destroy();
         sendingDialog = null;
      }

      this.rootPanel = null;

      this.emailPanel = null;

   }

   public void accessLevelChanged( int newLevel )
   {
   }

   public void showApplicationGUI( Dictionary props )
   {
      showEmailDialog( props, true );
   }

   /**
    * Finds the first message whose notification id equals the entry id in props and opens its
    * dialog; null or empty props, a missing key or no match do nothing. For example, an entry id
    * of 7 opens the message with notification id 7.
    */
   private void showEmailDialog( Dictionary props, boolean inOwnJob )
   {
      if ( props == null || props.isEmpty() )
      {
         return;
      }
      Integer entryId = ( Integer ) props.get( "props.email.notification_entry_id" );
      if ( entryId != null )
      {
         int notificationId = entryId.intValue();

         EMailMessage[] messages = application.getMessages();
         for ( int i = 0; i < messages.length; i++ )
         {
            if ( messages[ i ].getNotificationId() == notificationId )
            {
               emailPanel.showEmailDialog( messages[ i ], true, inOwnJob );
               return;
            }
         }

      }
   }

   /**
    * Loading runs as a job behind a wait dialog, and interrupt does nothing, so the load cannot be
    * cut short.
    */
   public void windowOpened()
   {
      InterruptableJob emailsListJob = new InterruptableJob()
      {
         public void run()
         {
            initEMailsList( application.getMessages() );
         }

         public void interrupt()
         {
         }
      };
      applicationContext.jobWaitDialog( emailsListJob, 0, "Open E-Mail List", "E-Mails list is loading...",
         emailPanel );
   }

   /**
    * The application and the feedback are told first, so no more list events come to this GUI; the
    * dialogs are then closed on the Qt thread.
    */
   public void windowClosing()
   {
      application.deactivateGUI();
      appFeedback.deactivatedGUI();
      QCoreApplication.invokeLater( new QTRunnable()
      {
         public void safeRun()
         {
            emailPanel.closeDialogs();
            sendingDialog.hideDialog();
         }
      } );
   }

   public void windowActivated()
   {
   }

   public void windowDeactivated()
   {
   }

   void initEMailsList( final EMailMessage[] messages )
   {

      // Waits until the list is filled, so the lookup below finds the message in the list.
      // inOwnJob is false because this already runs inside the loading job.
      QCoreApplication.invokeAndWait( new QTRunnable()
      {
         public void safeRun()
         {
            emailPanel.initEmailsList( messages );
         }
      } );

      // show the email if a notification is fired
      showEmailDialog( applicationContext.getActivationProperties(), false );
   }

   public void addEMailsList( final EMailMessage[] messages )
   {
      QCoreApplication.invokeAndWait( new QTRunnable()
      {
         public void safeRun()
         {
            KList emailsList = emailPanel.getEmailsList();
            emailsList.addElements( messages );

            // Re-applies the current sort column and direction so that the added messages take
            // their places in the sorted order.
            KListColumn sortColumn = emailsList.getSortedColumn();
            if ( sortColumn != null )
            {
               emailsList.setSortedColumn( sortColumn, sortColumn.getSortDirection() );
            }
         }
      } );
   }

   public void removeEMailsList( final EMailMessage[] messages )
   {
      // Blocks until every given message has been removed on the Qt thread.
      QCoreApplication.invokeAndWait( new QTRunnable()
      {
         public void safeRun()
         {
            KList emailsList = emailPanel.getEmailsList();

            for ( int i = 0; i < messages.length; i++ )
            {
               emailsList.removeElement( messages[ i ] );
            }

         }
      } );
   }

}
