/*
 * Builds the fault-alarm page: a root panel holding a page title with a FAMPanel beneath it. It
 * also reacts to window events and selects a message when a notification entry is opened. When the
 * window opens, the message list loads inside a wait-dialog job. Later updates go through a
 * throttled refresh path: refreshMessages keeps only the newest list while a refresh is running,
 * and guiJob, on the Qt thread, either ends the refresh or schedules a Timer callback that applies
 * the pending list. Selection works by matching a message's notification id against the entry id
 * in the parameters.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.faultalarm.LocalizationConstants;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;
import java.util.Vector;

public class FAMApplicationGUI implements ApplicationGUI, ApplicationWindowListener, LocalizationConstants, TimerListener
{
	private KPanel rootPanel;
	FAMPanel famPanel;
    private ApplicationContext appContext;
    private FAMApplication app;
    private FAMFeedbackGUIImpl appFeedback;
    private String appType;
    private ApplicationLocalizer localizer;

    public FAMApplicationGUI(ApplicationContext ctx, FAMFeedbackGUIImpl appFeedback) 
	{
        ApplicationService appService = ctx.getApplicationService();
        this.appContext = ctx;
        this.appFeedback = appFeedback;
        this.app = (FAMApplication)appService;
        this.appType = ((DefaultCPConfigurable)appService).getType();
        this.localizer = appService.getLocalizer();
        this.appFeedback = appFeedback;

        this.rootPanel = new KPanel("FAM GUI Panel", true);
        ((KComponent)this.rootPanel).setSize(GUIConstants.getApplicationPageSize());
		
        ((KComponent)this.rootPanel).add((KComponent) new KPageTitle(this.localizer.getTitle()));
                        
		// The last row and column indices plus one give the cell counts, so the FAMPanel size
		// covers the whole cell grid.
		QSizeF sizeWithoutShadow = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, GUIConstants.getLastCellColumn() + 1);
		
		this.famPanel = new FAMPanel(ctx, appService, sizeWithoutShadow);
		
        QSizeF size = GUIConstants.getApplicationPageSize();
        // The panel starts one unit below the title and fills the rest of the page; for example, a
        // 40 high title on a 480 high page gives y 41 and height 439.
        double y = GUIConstants.getPageTitleSize().height() + 1.0;
        ((KScrollableComponent) famPanel).setBounds(0, y, size.width(), size.height() - y);  
        
        ((KComponent)this.rootPanel).add((KComponent) this.famPanel);        
    }

 
    public StateNode getState() 
	{
    	return null;
    }

    public String getType() 
	{    	
    	return this.appType;
    }

    public int getInstanceId() 
	{
        return ((DefaultCPConfigurable) appContext.getApplicationService()).getInstanceId();
    }

    public KComponent getUI() 
	{
    	return this.rootPanel;
    }

    public ApplicationGUI[] getChildren() 
	{
    	return null;
    }

    /**
     * Once famPanel is null, any refresh still queued on the Qt thread skips the panel update in
     * guiJob.
     */
    public void deactivate() 
	{
        ((KComponent)this.rootPanel).destroy();
        this.rootPanel = null;
    	this.famPanel = null;
    }

    public void accessLevelChanged(int newAccessLevel) 
	{
    }

    /**
     * Selects the message named by the parameters, if any, and removes its notification first.
     */
    public void showApplicationGUI(Dictionary newParams) 
	{
        FAMMessage notifMessage = getNotificationMessage(newParams, app.getMessages());
        if (notifMessage != null) 
		{
            notifMessage.removeNotification();
            this.famPanel.setSelectedMessage(notifMessage);
        }
    }

    /**
     * Returns null for null or empty parameters, a missing entry id or no match; otherwise the
     * first message whose notification id equals the entry id. The value must be an Integer.
     */
    public FAMMessage getNotificationMessage(Dictionary params, Vector messages)
	{
        if (params == null || params.isEmpty()) 
		{
            return null;
        }

        Integer entryId = (Integer) params.get(FAMNotificationCategory.NOTIFICATION_ENTRY_ID);
        if (entryId == null) 
		{
            return null;
        }

        int notificationId = entryId.intValue();
        for (int i = 0; i < messages.size(); i++) 
		{
            FAMMessage message = (FAMMessage)messages.get(i);
            if (message.getNotificationId() == notificationId) 
			{
                return message;
            }
        }
        return null;
    }

    public void windowOpened() 
	{    	
		// The load runs as a job inside a wait dialog; interrupt does nothing, so the job cannot
		// be cancelled.
		appContext.jobWaitDialog(new InterruptableJob(){
			public void run() 
			{
				FAMApplicationGUI.this.openMessages(FAMApplicationGUI.this.app.getMessages());
			}
			public void interrupt(){};
		}, 0, "Open Messages List", "FAM list is loading...", famPanel);
    }

    /**
     * After this, the feedback object drops its GUI reference, so later refreshMessages calls from
     * the application are ignored.
     */
    public void windowClosing() 
	{
        app.deactivateGUI();
    	appFeedback.deactivatedGUI();
    }

    public void windowActivated() 
	{
    }

    public void windowDeactivated() 
	{
    }


    void openMessages(final Vector messages) 
	{
        // The activation properties carry the entry id when the window is opened from a
        // notification entry, so that message is selected after the first load.
        final FAMMessage notifMessage = getNotificationMessage(appContext.getActivationProperties(), app.getMessages());
        QCoreApplication.invokeAndWait(new QTRunnable() 
		{
            public void safeRun() 
			{
                doRefresh(messages, true, true);        	
                if (notifMessage != null) 
				{
                    notifMessage.removeNotification();
                    famPanel.setSelectedMessage(notifMessage);
                }
            }
        });
    }
	
	/**
	 * isRefreshing is set by doRefresh and cleared by guiJob only when no newer list is pending;
	 * lastMessages holds the newest list that arrived during a refresh.
	 */
	private boolean isRefreshing = false;
	private Vector lastMessages;
	// While a refresh is running, only the newest list is kept and applied later by the timer.
	synchronized void refreshMessages(Vector messages)
	{
		if(isRefreshing)
		{
			lastMessages = messages;
			return;
		}
		doRefresh(messages, false, false);
	}
	
	/**
	 * Clears any pending list and marks a refresh as running, then posts guiJob to the Qt thread;
	 * wait chooses a blocking invokeAndWait over invokeLater.
	 */
	void doRefresh(final Vector messages, final boolean isInit, boolean wait)
	{
		synchronized(this)
		{
			lastMessages = null;
			isRefreshing = true;
		}
		if(wait)
		{
			QCoreApplication.invokeAndWait(new QTRunnable() 
			{
				 public void safeRun() 
				 {
					 guiJob(messages, isInit);
				 }
			});
		}else
		{
			QCoreApplication.invokeLater(new QTRunnable() 
			{
				 public void safeRun() 
				 {
					 guiJob(messages, isInit);
				 }
			});
		}
	}
	
	/**
	 * Runs on the Qt thread; the pending check happens after the panel update, so lists that
	 * arrive during the update are caught.
	 */
	void guiJob(Vector messages, boolean isInit)
	{
		if (famPanel != null) 
		{
			famPanel.refreshMessages(messages, isInit);
		}
    	synchronized(this)
    	{
    	// A newer list arrived during the update, so isRefreshing stays true and later calls keep
    	// replacing lastMessages until the Timer callback applies it.
    	if(lastMessages != null)
    	{
    		Timer tim = Activator.getTimer();
    		// With no Timer service the newest list is applied right away.
    		if(tim != null)
    			tim.addNotifyListener(this, 1, 0, 5 * 1000, 1);
    		else
    			doRefresh(lastMessages, false, false);
    	}else
    		isRefreshing = false;		
    	}
	}
	
	/**
	 * Timer callback: it applies the newest pending list, and doRefresh resets lastMessages to
	 * null before posting the GUI job.
	 */
	public synchronized void timer(int timerId)
	{
		doRefresh(lastMessages, false, false);
	}
}
