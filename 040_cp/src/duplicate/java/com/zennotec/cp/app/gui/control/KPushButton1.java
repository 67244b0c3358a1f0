package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The push button 1 control frame GUI.
 */
public class KPushButton1 extends KControlFrameGUI {

    private KPushButton push;

    protected Image watermark;

    public KPushButton1(int numCols) {
        super(numCols);
        addTouchButtons();
    }

    protected void addTouchButtons() {
        push = new KPushButton();
        push.addKActionListener(this);

        // Sets default headline and button text; callers are expected to replace them.
        setHeadlineText("KPushButton1");
        setText("Start");

        addTouchAreaComps(new PComponent[] {push});
    }

    public int getType() {
        return 0;
    }

    /**
     * Returns the current assigned text.
     */
    public String getText() {
        return push.getText();
    }

    /**
     * Sets the text for normal text button.
     *
     * @param text button text
     */
    public void setText(String text) {
        // Null text is ignored and the current text stays.
        if (text != null) {
            push.setText(text);
        }
    }

    /**
     * Enables or disables the push button.
     *
     * @param value true to enable button
     */
    public void setButtonEnabled(boolean value){
        push.setEnabled(value);
    }

    /**
     * Sets the icons used for button.
     *
     * @param image the icon image that is displayed if the button is enables
     * @param disabledImage the icon image that is displayed if the button is in disables state
     */
    public void setIcon(Image image, Image disabledImage) {
        // Setting an icon clears the text, so only the icon is shown.
        push.setText("");
        push.setIcon(image);
        push.setDisabledIcon(disabledImage);
    }

    /**
     * Sets the LinkButton  property to Control Frame.
     *
     */
    public void setLinkButton() {
        push.setLinkButton();
    }


    /**
     * Returns the current assigned icon image.
     *
     * @return current assigned icon image
     */
    public Image getIcon() {
        return push.getIcon();
    }

    public Rectangle getButtonBounds() {
        return ((PComponent) push).getBounds();
    }

    /**
     * Sets the watermark used by this frame.
     */
    public void setWatermark(Image watermark) {
        this.watermark = watermark;
    }

    /**
     * Returns the watermark used by this frame. Returns null if this
     * frame does not use any watermark.
     */
    public Image getWatermark() {
        return this.watermark;
    }

    public void risingEdge(KAction action) {
        super.risingEdge(action);
        fireKActionEvent(0);
    }

    public void longPress(KAction action) {
        super.longPress(action);
        fireKActionEvent(1);
    }

    public void releasedLong(KAction action) {
        super.releasedLong(action);
        fireKActionEvent(2);
    }

    public void releasedShort(KAction action) {
        super.releasedShort(action);
        fireKActionEvent(3);
    }

    /**
     * Fires KActionEvents related to the action performed by the button
     * of this KControlFrameGUI.
     * @param kType specifies the type of KActionEvent
     */
    public void fireKActionEvent(int kType) {
        // A disposed frame sends no events, because its push field is already null.
        if (((PComponent) this).disposed) {
            return;
        }
        if (kActionListeners.size() == 0) {
            // do not perform heavy operations
            return;
        }

        // KActions occur always on the center button
        KAction newEvent = new KAction(this, 5);
		// Unlike the dimmer, one failing listener here stops the loop, so the listeners after it
		// are not called. The error is only logged if the frame was not disposed in the meantime.
		try {
	        for (int i = 0; i < kActionListeners.size(); i++) {
	            KActionListener listener = (KActionListener)kActionListeners.elementAt(i);
	            if (kType == 0) {
	                listener.risingEdge(newEvent);
	
	            } else if (kType == 1) {
	                listener.longPress(newEvent);
	
	            } else if (kType == 2) {
	                listener.releasedLong(newEvent);
	
	            } else if (kType == 3) {
	                listener.releasedShort(newEvent);
	            }
	        }
		} catch (Throwable e) {
			if (!((PComponent)this).disposed) {
				LoggerEx.error("Problem with firing action event  in " + toString(), e);
			}
		}		
    }

    /**
     * Disposes an GUI and all its childrens.
     */
    public void dispose() {
        super.dispose();
        push = null;		
    }
}
