package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.FogPanel;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.KSkinManager;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PDialog;
import com.zalnoren.mgui.PRootPane;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 *   Abstract dialog implementation which look like different from default
 */
public abstract class KDialog extends PDialog implements KSections {

    /**
     * Timer delay resource constant
     */
    public static final String TIMER_DELAY = "Timer Delay";
    
    /**
     * Title pane, it serves as request type identification part as well
     */
    protected KPanel titlePanel;

    /**
     * Fog panel if it is initialized for this dialog
     */
    protected FogPanel fogPanel;
    
    /**
     * Fog panel bounds
     */
    private Rectangle fogPanelBounds; 
    
    /**
     * Fog panel clickable state
     */
    private boolean isFogPanelClickable;
    
    /**
     * Timer started when the dialog is shown
     */
    protected Timer closeTimer;
    
    /**
     * Value of timer delay resource.
     */
    protected int delay = 0;
    
    /**
     * updateUI is called from the superclass constructor before the fields here exist; this flag
     * lets those early calls be skipped.
     */
    private boolean created;
    
    /**
     * Constructs new dialog. Use this constructor if possible
     *
     */
    public KDialog(String title) {
        this(title, true);
    }
    
    /**
     * Constructs new dialog
     *
     * @param modal modal state of dialog
     */
    public KDialog(String title, boolean modal) {
        super(title, modal);
        resizePanel = new KResizePanel();
        resizePanel.setRedirectInput(this);
        resizePanel.setVisible(isResizable());
        // The resize panel sits on the palette layer, above the dialog content.
        getRootPane().getLayeredPane().add(resizePanel,
                PComponent.PALETTE_LAYER, 0);
        initTimer();
        isFogPanelClickable = false;
        created = true;
        updateUI();
    }

    /**
     * Adds title pane - not used now 
     *
     */
    protected void addTitlePane() {
    }
    
    public void updateUI() {
        if (!created) {
            return; // skip calls made before construction is finished
        }
        super.updateUI();
        PRootPane root = getRootPane();
        if (root != null) {
            root.setBorder(null);
        }
    }
    
    /**
     * Sets the boundries of the fog panel in case the default ones are not OK. 
     * X and Y must be set in OS resolution.
     *
     * @param x bounds X coordinate 
     * @param y bounds Y coordinate 
     * @param w bounds Widht
     * @param h bounds Height
     */
    public void setFogPanelBounds(int x, int y, int w, int h) {
        fogPanelBounds = Rectangle.getRectangle(x, y, w, h);
    }
    
    /**
     * Sets the fog panel clickable state. If it is <tt>false</tt> the dialog is 
     * closed with fog effect animation, otherwise the fog panel consumed the 
     * input preventing the click to reach the components behind it.
     *
     * @param isFogPanelClickable whether the fog panel is clickable or not
     */
    public void setFogPanelClickable(boolean isFogPanelClickable) {
        this.isFogPanelClickable = isFogPanelClickable;
    }
    
    public void setVisible(boolean visible) {
        // Repeated calls with the same state return early, so the timer and the fog effect are not
        // triggered twice.
        if(isVisible() == visible) {
            return;
        }
        if(visible) {
            closeTimer.start();
        } else {
            // While the system is exiting, hiding is skipped completely and the timer keeps
            // running.
            if(KSkinManager.isSystemExiting()) {
                return;
            }
            closeTimer.stop();
        }
        
        // The fog panel is made once, when the dialog is first shown, using the bounds and
        // clickable state set before that moment.
        if(visible && fogPanel == null) {
            if (fogPanelBounds == null) {
                fogPanel = new FogPanel();
            } else {
                fogPanel = new FogPanel(fogPanelBounds);
            }
            fogPanel.setClickable(isFogPanelClickable);
        }
        if(fogPanel != null) {
            fogPanel.showEfect(visible);
        }
        super.setVisible(visible); 
    }
    
    /**
     * Initializes the timer
     */
    protected void initTimer() {	
        delay = LookAndFeel.getLFInt("Dialog", TIMER_DELAY);
        closeTimer = new Timer(delay, this);
        // Fires once after the look-and-feel delay; the dialog is its listener.
        closeTimer.setRepeats(false);
    }
    
    /**
     * Gets the title panel.
     *
     * @return the title panel.
     */
    public KPanel getTitlePanel() {
        return titlePanel;
    }
    
    public boolean isFocusBorderPainted() {
        return false;
    }
    
    /**
     * Resize panel for dialog
     *
     * @see com.zalnoren.mgui.AbstractWindow.ResizePanel
     */
    public static class KResizePanel extends AbstractWindow.ResizePanel {

        /**
         * Shadow color resources
         */
        protected Color shadowColor;
        
        /**
         * The default background color
         */
        protected Color backgroundColor;
        
        /**
         * Constructs resize panel
         */
        public KResizePanel() {
            setOpaque(false);
        }
        
        public boolean contains(int x, int y) {
            // Rejects the triangle near the top left corner where x + y <= 12, so clicks there
            // pass through.
            return super.contains(x, y) && y > 12 - x;  
        }
                
        protected void paintComponent(Graphics g) {
        }
        
        public void updateUI() {
            super.updateUI();
            
            shadowColor = LookAndFeel.getLFColor("Defaults", "Shadow");
            backgroundColor = LookAndFeel.getLFColor("Defaults", "Background");
            
        }
    }

    public void dispose() {
        // While the system is exiting nothing is released, and the early return keeps a second
        // call from doing anything.
        if(KSkinManager.isSystemExiting()) {
            return;
        }
        
        if (isDisposed()) {
            return;
        }
        // Hiding first stops the timer and removes the fog effect before the references are
        // cleared.
        if(visible) {
            setVisible(false);
        }
        titlePanel = null;
        if(fogPanel != null) {
            fogPanel = null;
        }
        if(fogPanelBounds != null) {
            fogPanelBounds.recycle();
            fogPanelBounds = null;
        }
        closeTimer = null;
        super.dispose();
    }
}
