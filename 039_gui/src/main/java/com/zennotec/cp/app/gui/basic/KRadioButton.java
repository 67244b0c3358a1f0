/*
 * A radio button built on the check box that works with a KRadioGroup: turning one on, or joining
 * a group while checked, makes the group uncheck its other checked members. Pressing a button that
 * is already checked is ignored, so a click cannot uncheck it. When it is highlighted and enabled,
 * its icons come from a lazily created KRadioButtonUI.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KRadioButtonUI;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

public class KRadioButton extends KCheckBox {

	private KRadioButtonUI uiComp;

    private KRadioGroup group;

    public KRadioButton() {
        this(null);
    }

    public KRadioButton(String text) {
        this(text, true, false);
    }

    /**
     * The shorter constructors default to a transparent, non-standalone button.
     */
    public KRadioButton(String text, boolean isTransparent, boolean isStandalone) {
        super(text, isTransparent, isStandalone);
    }
    public KComponentUI getComponentUI() {
    	if(uiComp==null){
			uiComp=new KRadioButtonUI();		
		}
		return uiComp;
    }
    
    public void setToggled(boolean isToggled) {
        // Returns early when the state is unchanged, so the group is not reset again.
        if (isToggled == isToggled()) {
            return;
        }
        // The other group members are unchecked before this button's own state changes.
        if (isToggled && group != null) {
            group.resetGroupButtons(this);
        }
        super.setToggled(isToggled);
    }
    
    public void mousePressEvent(QGraphicsSceneMouseEvent event){
    	try{
			if(isChecked()){
				return;
			} 
			super.mousePressEvent(event);
			KUtils.refQObject(event);
		} catch(Throwable ex) {
			Logger.error("Exception in mousePressEvent: " + this, ex);
			if(KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
		}
    }
    
    public KRadioGroup getGroup() {
        return group;
    }

    public void setGroup(KRadioGroup group) {
        // A null group throws; the same group again does nothing; a different group first removes
        // this button from its old one.
        if (group == null) {
            throw new IllegalArgumentException("Radio Group is required.");
        } else if (group.equals(this.group)) {
            return;
        } else if (this.group != null) {
            this.group.removeRadioButton(this);
        }
        this.group = group;
        // Adds the button only if it is not already a member; if it is checked, the group's other
        // checked buttons are cleared first.
        if (!group.containsRadioButton(this)) {
            if (isChecked()) {
                group.resetGroupButtons(this);
            }
            group.addRadioButton(this);
        }
    }

    /**
     * Leaves the group on disposal so resetGroupButtons no longer reaches this button.
     */
    protected void disposed() {
        if (group != null) {
            group.removeRadioButton(this);
        }
        super.disposed();
    }
    
    public QPixmap getToggleIcon() {
        if (isHighlighted() && isEnabled()) {
            return ((KRadioButtonUI)getComponentUI()).getHighlightedIcon(true);
        } else {
            return super.getToggleIcon();
        }
    }

    public QPixmap getIcon() {
        if (isHighlighted() && isEnabled()) {
            return ((KRadioButtonUI)getComponentUI()).getHighlightedIcon(false);
        } else {
            return super.getIcon();
        }
    }

    public void setPressedBackgroundBrush(QBrush pressedBackgroundBrush) {
        // The pressed brush is applied only to standalone buttons; for other buttons the call is
        // ignored.
        if (isStandalone()) {
            super.setPressedBackgroundBrush(pressedBackgroundBrush);
        }
    }

    public boolean playTickAt(int x, int y) {
        // No tick is played only when the button is both checked and highlighted.
        return !isChecked() || !isHighlighted();
    }
    
}
