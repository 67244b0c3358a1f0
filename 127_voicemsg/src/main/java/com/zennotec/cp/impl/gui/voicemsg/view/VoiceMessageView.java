/*
 * Voice-message page: it shows a title, a "new message" button and a message browser. It also
 * holds an addressee-selection panel placed at the same position as the browser and hidden at
 * start. It registers itself with the VoiceMessageControl and reacts to two callbacks.
 * editAddressants swaps the browser out for the selection panel, and showMessage opens the
 * play/record dialog. Both run on the Qt GUI thread. Pressing either button of the selection panel
 * reloads the browser and swaps back. Recording and playback progress events are ignored here.
 * release closes any dialog and unregisters from the control.
 */
package com.zennotec.cp.impl.gui.voicemsg.view;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;
import com.zennotec.cp.impl.gui.voicemsg.view.browser.MessagesBrowser;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;

import org.osgi.framework.BundleContext;

public class VoiceMessageView extends KPanel implements VoiceMessageListener {
	
	private static final int LAST_ROW = GUIConstants.getLastCellRow();
    private static final int LAST_COLUMN = GUIConstants.getLastCellColumn();

    private final ApplicationLocalizer localizer;    
    final VoiceMessageControl control;

    private KPushButton newMessageButton;
    /**
     * At most one dialog is kept; getDialog reuses it while shown and destroys it otherwise.
     */
    PlayRecordDialog dialog;
    MessagesBrowser browser;
    SelectAddresseesPanel selectAddresseesPanel;
    
    private final BundleContext bc;
    private final ApplicationContext ctx;

    public VoiceMessageView(BundleContext bc, ApplicationContext ctx, boolean listRoot) {
        super("VoiceMessageView");
        this.bc = bc;
        // The application service is both cast to the control and asked for the localizer, so it
        // must implement VoiceMessageControl.
        this.control = (VoiceMessageControl)ctx.getApplicationService();
        this.localizer = ctx.getApplicationService().getLocalizer();
        this.ctx = ctx;
        
        setSize(GUIConstants.getApplicationPageSize());
        add(new KPageTitle(localizer.getTitle()));
        newMessageButton = addButton(localizer.getLocalizedProperty("TEXT.NEW_MESSAGE"), LAST_ROW);
        addNewMessageListener();

        browser = new MessagesBrowser(control, localizer, newMessageButton);
        browser.setPos(0d, GUIConstants.getPageTitleSize().height());
        browser.setSize(GUIConstants.getCellSize(LAST_ROW + 1, LAST_COLUMN));
        add(browser);
        
        selectAddresseesPanel = new SelectAddresseesPanel(control, localizer);
        selectAddresseesPanel.setPos(0d, GUIConstants.getPageTitleSize().height());
        // Both the Cancel and Save buttons of the panel get this listener, so either one returns
        // to the message list.
        selectAddresseesPanel.addButtonsListener(getToOverviewListener());
        add(selectAddresseesPanel);
        selectAddresseesPanel.setVisible(false);
        browser.loadMessages(listRoot);
        // Registering as listener comes last, after the browser and panel exist, since the
        // callbacks use both.
        control.addListener(this);
    }    
   
    private KActionListener getToOverviewListener() {
    	return new KActionAdapter() {
    		
    		@Override
    		public void releasedLong(KAction action) {
    			releasedShort(action);
    		}

    		@Override
    		public void releasedShort(KAction action) {
    			browser.reload();
    			switchAddressantsSelect(false);
    		}
    	};        
    }
    
    @Override
    protected void release() {
        closeDialog();
        
        // Unregisters before clearing the fields, so no later callback reaches the nulled browser
        // or panel.
        control.removeListener(this);        
        newMessageButton = null;
        browser = null;
        selectAddresseesPanel = null;
        super.release();
    }

    /**
     * Pads only single-digit values: 7 gives "07", while 42 and 125 are returned unchanged.
     */
    public static String formatDuration(int seconds) {
        return seconds < 10 ? "0" + seconds : Integer.toString(seconds);
    }
    
    public void playMessage(int messageID, int addressantID) {
        browser.playMessage(messageID, addressantID);
    }   

    public void editMessage(VoiceMessage message) {
        // Opens the dialog through showMessage with no message and index -2.
        showMessage(null, -2);
    }

	@Override
	public void showMessage(final VoiceMessage message, final int messageIndex) {
		// invokeAndWait blocks the calling thread until the dialog has been created and shown on
		// the Qt GUI thread.
		QCoreApplication.invokeAndWait(new QTRunnable() {
		    @Override
			public void safeRun() {
                dialog = getDialog(message, messageIndex);
		        dialog.showDialog(false);	    		
		    }
		});
	}
    
    /**
     * Recording and playback progress callbacks need no handling in this view; the dialog covers
     * them.
     */
    @Override
    public void recordingStarted() {
    }

    @Override
    public void recordingEnded(VoiceMessage message) {
    }

    @Override
    public void recordingFailed() {
    }

    @Override
    public void showRecordTime(long time) {
    }

    @Override
    public void showPlaybackTime(long time) {
    }

    @Override
    public void playbackStarted() {
    }

    @Override
    public void playbackEnded() {
    }

    @Override
    public void editAddressants(final VoiceMessage message) {
    	// invokeLater only queues the switch, so this callback returns at once. The panel is shown
    	// first and then filled from the message.
    	QCoreApplication.invokeLater(new QTRunnable() {
    	    @Override
    		public void safeRun() {
            	switchAddressantsSelect(true);
            	selectAddresseesPanel.setAddressees(message);
    	    }
    	});
    }
    
    final PlayRecordDialog getDialog(VoiceMessage message, int messageIndex) {
    	// A dialog still on screen is returned as is; a hidden one is destroyed so that a fresh
    	// dialog is built for the new message and index.
    	if(dialog != null) {
    		if(dialog.isShown()) {
    			return dialog;
    		}
    		dialog.destroy();
    		dialog = null;
    	}
        return new PlayRecordDialog(bc, ctx, message, messageIndex);
    }
    
    private void closeDialog() {
        if(dialog != null) {
            // Hides the dialog before destroying it, then drops the reference so getDialog builds
            // a new one next time.
            dialog.hideDialog();
            dialog.destroy();
            dialog = null;
        }
    }
    
    final void switchAddressantsSelect(boolean isVisible) {
    	// true hides the browser and the new-message button and shows the selection panel; false
    	// reverses this.
    	browser.setVisible(!isVisible);
    	newMessageButton.setVisible(!isVisible);
    	selectAddresseesPanel.setVisible(isVisible);
    }

    private void addNewMessageListener() {
        newMessageButton.addKActionListener(new KActionAdapter() {
            
            @Override
            public void releasedShort(KAction action) {
                control.composeNew();
            }

            @Override
            public void releasedLong(KAction action) {
                releasedShort(action);
            }
        });
    }


    private KPushButton addButton(String name, int row) {
        KPushButton button = new KPushButton(name, false, true);
        button.setSize(GUIConstants.getApplicationButtonSize());
        QPointF pos = GUIConstants.getCellLocation(row, GUIConstants.getLastCellColumn());
        // Cell coordinates are relative to the page body, so the title height is added to y.
        button.setPos(pos.x(), GUIConstants.getPageTitleSize().height() + pos.y());
        add(button);
        return button;
    }

}
