package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;

public class KPanel extends PPanel {

    protected Color functionLine;

    protected int functionLineHeight = 2;

    protected Image watermark;
    
    /**
     * The access level required to use the application
     */
    private int accessLevel = 0; 
    
    /**
     * Defines whether the panel will draw if the user is not logged on
     * If true, the application will draw despite of its access level
     * If false, the application will draw only if the current access level
     * equals or is greater than its access level
     */
    private boolean paintIfLocked = true;
    
    /**
     * The name gets a trailing space appended because the default name is "".
     */
    public KPanel() {
        this(null);
    }

    public KPanel(LayoutManager layout) {
        this(layout, "");
    }

    public KPanel(LayoutManager lm, String name) {
        super(lm);
        super.setName(super.getName() + " " + name);
    }
    
    public void dispose() {
        watermark = null;
        super.dispose();
    }

    public boolean isStretchEnabled() {
        // Stretching means having any layout manager; a null layout disables it.
        return getLayout() != null;
    }

    public String toString() {
        return super.toString() + ", disposed: " + super.disposed
                + ", bounds: " + Rectangle.dumpRect(super._bounds);
    }

    public void paint( Graphics g ) {
        // When paintIfLocked is false the panel paints only if the current level is at least its
        // access level.
        if (paintIfLocked || ( AccessControl.getCurrentLevel() >= this.getAccessLevel() ) ) {
            try {
                super.paint(g);
            }catch (RuntimeException e) {
                // Errors while painting a disposed panel are ignored.
                if (!this.isDisposed()) {
                    LoggerEx.error(
                            "cannot paint panel " + this, e);
                }
            }
        }
    }

    protected void addImpl(
        PComponent comp, Object constraints, int index)
    {
        try {
            // Adding a component to the panel it already belongs to is refused.
            if (comp.getParent() == this) {
                throw new RuntimeException(
                        "Trying to add again "+
                        comp+", to parent "+this);
            }
            super.addImpl(comp, constraints, index);
            if(LoggerEx.isDebugOn()) {
                LoggerEx.debug(
                        "successfully added "+
                        comp+" to "+this);
            }
        } catch (RuntimeException t) {
            // Add failures, including the duplicate case, are logged and not passed to the caller.
            LoggerEx.error(
                    "cannot add component "+ comp+" in panel "+
                    this, t);
        }
    }

    public void setStretchEnabled( boolean status ) {
        setLayout( status ?
                new BorderLayout() : null);
    }

    public String getUIKey() {
        if( super.uiKey == null ) {
            super.uiKey = "PanelUI";
        }
        return super.uiKey;
    }

    public void addFunctionLine(Color f) {
        functionLine = f;
    }

    public Color getFunctionLine() {
        return functionLine;
    }

    public void setFunctionLineHeight(int fheight) {
        functionLineHeight = fheight;
    }

    public int getFunctionLineHeight() {
        return functionLineHeight;
    }

    public void setWatermark( com.zalnoren.mgui.gfx.Image image ) {
        watermark = image;
    }

    public Image getWatermark() {
        return watermark;
    }
    
    /**
     * Sets the application's access level
     * 
     * @param accessLevel
     *            the access level
     */
    public void setAccessLevel(int accessLevel){
        this.accessLevel = accessLevel;
    }
    
    /**
     * Returns the application's access level
     * 
     * @return panel's access level
     */
    public int getAccessLevel(){
        return this.accessLevel;
    }    

    /**
     * If paintIfLocked is set to true, the panel will draw despite whether the user is logged in
     * Otherwise, the component will draw only if the application's access level does
     * not exceed current application access level
     * 
     * @param paintIfLocked
     *           if the component should draw despite its access level
     */
    public void setPaintIfLocked(boolean paintIfLocked) {
        this.paintIfLocked = paintIfLocked;
    }
    
    /** 
     * Returns whether the panel will draw if the current access level is
     * not enough to display it to the end user 
     * 
     * @return whether the panel will draw if the current access level is
     * is not enough for the panel to draw
     */
    public boolean isPaintIfLocked(){
        return this.paintIfLocked;
    }
}
