package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

/**
 * Base KDialog from which all standard dialogs inherit.
 * Implements default behaviour. 
 */
class BaseDialog extends KDialog implements KSections, KFonts, KColors, BaseDialogInterface {
    /**
     * Fixed dialog geometry in pixels, shared by all standard dialogs.
     */
    protected static final int DIALOG_X      = 177;
    protected static final int DIALOG_Y      = 18;
    protected static final int DIALOG_WIDTH  = 446;
    protected static final int DIALOG_HEIGHT = 202;
    
    protected static final int FUNCTION_LINE_HEIGHT = 14;

    protected static final int TITLE_X      = 15;
    protected static final int TITLE_Y      = 41;
    protected static final int TITLE_TEXT_RIGHT = 4;
    protected static final int TITLE_WIDTH   = 416;
    
    protected static final int BUTTON_Y     = 147;
    
    protected static final int ICON_X       = 20;
    protected static final int ICON_Y       = 62;
    
    /**
     * Background panel for all dialogs.
     */
    protected DialogBackgroundPanel mainPanel;
    private KActionListener applicationListener;
    
    /**
     * Current dialog info. 
     */
    protected DialogInfo info;
    
    private DialogManager dialogManager;
    
    /**
     * Auto-hide flag set together with the dialog manager.
     */
    protected boolean autohide;
    
    /**
     * Monitor used only by blockCurrentThread and unblockCurrentThread.
     */
    private Object threadLock = new Object();
    
    /**
     * Set by unblockCurrentThread and consumed by blockCurrentThread, guarded by threadLock.
     */
    private boolean unblockPending;
    
    /**
     * Constructs a new instance of this class
     * @param title dialog title
     */
    protected BaseDialog(String title) {
        super(title);
        mainPanel = new DialogBackgroundPanel();
        // This runs the subclass override of init before the subclass constructor body, so
        // subclass fields set there are not yet initialised.
        init();
    }
    
    /**
     * Blocks current thread calling wait() method for threadLock object.
     */
    protected void blockCurrentThread() {
        try {
            synchronized (threadLock) {
                // Waits until an unblock is pending, so an unblock sent before this wait is kept.
                while (!unblockPending) {
                    threadLock.wait();
                }
                unblockPending = false;
            } // end of synchronized block
        } catch (InterruptedException e) {
            LoggerEx.errorDialog("The current thread is not blocked", e);
        } // end of try-catch
    }
    
    /**
     * Unblocks waiting threads calling notifyAll() method for threadLock object.
     */
    protected void unblockCurrentThread() {
        synchronized (threadLock) {
            unblockPending = true;
            threadLock.notifyAll();
        } // end of synchronized block
    }
    
    /**
     * Internal basic initialization: adds the background panel
     * and sets the dialog bounds.
     */
    protected void init() {
        getContentPane().add(mainPanel, "Center");
        setBounds(DIALOG_X, DIALOG_Y, DIALOG_WIDTH, DIALOG_HEIGHT);
    }
    
    /**
     * Initialization method - some inheritors have title text
     * and function line above it.
     * Sets the look and feel properties of the background panel.
     * @param section look and feel section prefix
     * @param icon dialog type icon
     */
    protected void init(String section, Image icon) {
        Font titleFont = LookAndFeel.getLFFont(section, "Headline Font");
        
        Color backgroundColor = LookAndFeel.getLFColor(section, "Background");
        
        Color functionLineColor = LookAndFeel.getLFColor(section, "Function Line Default");
        
        Color titleLineColor = LookAndFeel.getLFColor(section, "Line Color");
        
        Color titleColor = LookAndFeel.getLFColor(section, "Headline Color");
        
        mainPanel.setBackground(backgroundColor);
        mainPanel.setFunctionLine(functionLineColor, DIALOG_WIDTH, FUNCTION_LINE_HEIGHT);
        setTitle(titleFont, titleColor, titleLineColor, TITLE_X, TITLE_Y, TITLE_WIDTH, TITLE_TEXT_RIGHT);
        mainPanel.setIcon(icon, ICON_X, ICON_Y);
    }
    
    /**
     * Sets title text.
     * @param titleFont title font
     * @param titleColor title color
     * @param titleLineColor title line color
     * @param titleX title X position
     * @param titleY title Y position
     * @param titleWidth title width
     * @param titleTextRight gap between the title text and the title line
     */
    public void setTitle(Font titleFont, Color titleColor, Color titleLineColor, int titleX, int titleY, int titleWidth, int titleTextRight) {
        mainPanel.setTitle(titleFont, titleColor, titleLineColor, titleX, titleY, titleWidth, titleTextRight);
    }

    /**
     * Each call wraps the action code in a KAction with this dialog as source; listener errors are
     * logged and not thrown on.
     */
    public void risingEdge(int action) {
        if(applicationListener != null) {
            KAction event = new KAction(this, action);
            try {
                applicationListener.risingEdge(event);
            } catch (Throwable t) {
                LoggerEx.errorDialog(t.getMessage(), t);
            } // end of try-catch
        } // end of if ()
    }

    public void longPress(int action) {
        if(applicationListener != null) {
            KAction event = new KAction(this, action);
            try {
                applicationListener.longPress(event);
            } catch (Throwable t) {
                LoggerEx.errorDialog(t.getMessage(), t);
            } // end of try-catch
        } // end of if ()
    }

    public void releasedLong(int action) {
        if(applicationListener != null) {
            KAction event = new KAction(this, action);
            try {
                applicationListener.releasedLong(event);
            } catch (Throwable t) {
                LoggerEx.errorDialog(t.getMessage(), t);
            } // end of try-catch
        } // end of if ()
    }

    public void releasedShort(int action) {
        if(applicationListener != null) {
            KAction event = new KAction(this, action);
            try {
                applicationListener.releasedShort(event);
            } catch (Throwable t) {
                LoggerEx.errorDialog(t.getMessage(), t);
            } // end of try-catch
        } // end of if ()
    }

    public void setInfo(DialogInfo info) {
        this.info = info;
        // info must not be null; title, listener and direction are all read from it.
        mainPanel.setTitle(info.getTitle());
        this.applicationListener = info.getListener();
        boolean isRightToLeft;
        
        // System dialogs and user dialogs read their direction from different system properties; a
        // missing property means left to right.
        if(info.isSystemDialog()) {
            // right to left for system dialogs comes from the system property
            isRightToLeft = Boolean.getBoolean("bje.cp.rtl.system");
            if(isRightToLeft) {
                setRightToLeft(true);
            } else {
                setRightToLeft(false);
            } // end of if ()
        } else {
            // right to left for user dialogs comes from the user property
            isRightToLeft = Boolean.getBoolean("bje.cp.rtl.user");
            setRightToLeft(isRightToLeft);
        }
    }

    public void setRightToLeft(boolean r) {
        super.setRightToLeft(r);
        if(r) {
            // The panel is only switched to right to left here, never back.
            mainPanel.setRightToLeft(true);
        } // end of if ()
    }

    public DialogInfo getInfo() {
        return info;
    }

    public void setDialogManager(DialogManager dialogManager, boolean autohide) {
        this.dialogManager = dialogManager;
        this.autohide = autohide;
    }
    /**
     * Method to call when the current dialog must be hidden.
     * Delegates the hiding to the dialog manager.
     */
    protected void hideDialog() {
        // The thread name is tagged while hiding, so stack dumps show which dialog is being
        // hidden, and the old name is then restored.
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        th.setName(oldName + " HideDialog->" + this);
        // Throws if no dialog manager was set, or after dispose has cleared it.
        dialogManager.hideDialog(this);
        th.setName(oldName);
    }
    
    public void actionPerformed(ActionEvent evt) {
        if(evt.getSource().equals(closeTimer)) {
            inactivityTimerElapsed();
        } else {
            super.actionPerformed(evt);
        }
    }
    /**
     * Method to be called when the close timer elapsed
     * to process user inactivity in the dialog
     */
    protected void inactivityTimerElapsed() {
        // inheritors override this method
        // so that the user inactivity is processed
        // in a different way for each of the standard dialogs
    }
    
    public void dispose() {
        // Waiting threads are released before the disposed check, so a second dispose still wakes
        // them.
        unblockCurrentThread();
        if(isDisposed()) {
            return;
        }
        super.dispose();
        mainPanel = null;
        applicationListener = null;
        info = null;
        dialogManager = null;
    }
    
    public String toString() {
        return "KDialog: #" + this.hashCode() + " [\"" + getTitle() + "\"], modal: " + isModal() + " " + info;
        
    }
}
