package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The dimmer1 control frame GUI.
 */
public class KDimmerControl1 extends KControlFrameGUI {

    protected KPushButton minus;
    protected KToggleButton toggle;
    protected KPushButton plus;

    protected int state1Type;
    protected int state2Type;

    protected Image state1Image;
    protected String state1Text;
    protected String state2Text = "";
    protected String state2Unit = "";

    protected Image minusImage;
    protected Image plusImage;
    protected Image minusImageDis;
    protected Image plusImageDis;
    protected boolean isIncreaseRight = true;

    /**
     * Creates dimmer1 control frame GUI with given number of touch areas.
     *
     * @param numCols the number of touch areas
     */
    public KDimmerControl1(int numCols) {
        // The function colour is set before the buttons exist; the buttons register this frame as
        // their listener, so they must be created before the touch areas are added.
        super(numCols);

        setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Light"));

        createTouchButtons();
        addTouchComps();
    }

    /**
     * Protected constructor used by subclasses for customized initialization.
     *
     * @param numCols       the number of touch areas
     * @param addComps      if touch components should be added
     */
    protected KDimmerControl1(int numCols, boolean addComps) {
        // Subclasses pass false so they can create their own touch buttons and lay out a different
        // set of touch areas.
        super(numCols);

        setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Light"));

        if (addComps) {
            createTouchButtons();
            addTouchComps();
        }
    }

    /**
     * Adds the touch components.
     */
    protected void addTouchComps() {

        // With one touch area each button fills one slot; otherwise each button spans two slots,
        // so the array lists every component twice in left-to-right order.
        if (super.numCols == 1) {
            addTouchAreaComps(new PComponent[] {minus, toggle, plus});
        } else {
            addTouchAreaComps(new PComponent[] {minus, minus, toggle, toggle, plus, plus});
        }
    }

    /**
     * Adds the touch components.
     *
     * @param newComps the touch components
     */
    protected void addTouchAreaComps(PComponent[] newComps) {
        super.addTouchAreaComps(newComps);
    }

    /**
     * Creates the touch buttons.
     */
    protected void createTouchButtons() {
        minus = new KPushButton();
        minus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_minus");
        // The minus button starts disabled; enableMinButton turns it on later.
        minus.setEnabled(false);
        minus.addKActionListener(this);

        toggle = new KToggleButton();
        toggle.addKActionListener(this);

        plus = new KPushButton();
        plus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_plus");
        plus.addKActionListener(this);
    }

    /**
     * Sets the raise position of the dimmer.
     * If orientation is normal (value true) for the plus increases the
     * level and for the minus decreases the level.
     *
     * @param normal if orientation is normal
     */
    public void setRaisePosition(boolean normal) {
        // change the button positions
        if (this.isIncreaseRight != normal) {
            // Only the bounds of the two buttons are swapped; the fields keep their meaning, so
            // minus still decreases and plus still increases wherever they are drawn.
            Rectangle minusOld = ((PComponent) minus).getBounds();
            Rectangle plusOld = ((PComponent) plus).getBounds();
            ((PComponent) minus).setBounds(plusOld.x, plusOld.y, plusOld.width, plusOld.height);
            ((PComponent) plus).setBounds(minusOld.x, minusOld.y, minusOld.width, minusOld.height);
        }
        // The flag is stored after the swap so that calling again with the same value leaves the
        // buttons where they are.
        this.isIncreaseRight = normal;
    }

    /**
     * Returns the type of this control frame GUI.
     * @return the type which is one of the supported KControlFrames.
     */
    public int getType() {
        return 4;
    }

    /**
     * Sets the toggle button state.
     *
     * @param st button's state
     */
    public void setToggled(boolean st) {
        toggle.setToggled(st);
    }

    /**
     * Returns the toggle button state.
     * @return true if the toggle button is pushed and false if it isn't
     */
    public boolean isToggled() {
        return toggle.isToggled();
    }

    /**
     * Sets the size of this control frame GUI.
     *
     * @param size new size; ignored if null
     */
    public void setFrameSize(Dimension size) {
        if (size != null) {
            setFrameSize(size.width, size.height);
        }
    }

    /**
     * Sets the size of this control frame GUI.
     *
     * @param width  new width
     * @param height new height
     */
    public void setFrameSize(int width, int height) {
        ((PComponent) this).setSize(width, height);
    }

    /**
     * Returns the size of this control frame GUI.
     *
     * @return size of this control frame GUI
     */
    public Dimension getFrameSize() {
        return ((PComponent) this).getSize();
    }

    /**
     * Sets the state type for the first state.
     * @param type - state type
     */
    public void setState1Type(int type) {
        // Only types 0, 2 and 4 are accepted. Type 2 draws state1Text and type 4 draws
        // state1Image; type 0 leaves the display empty.
        if (type != 0
                && type != 2
                && type != 4) {
            throw new IllegalArgumentException("Unknown state type");
        }
        // Setting the same type again returns early and does not clear or redraw the display.
        if (this.state1Type == type) {
            return;
        }
        this.state1Type = type;
        // The text and icon are cleared first so the display never shows leftover content from the
        // previous type.
        super.stateDisplay1.setText("");
        ((PLabel) super.stateDisplay1).setIcon(null);

        if (this.state1Type == 2) {
            setStateIcon(this.state1Text);

        } else if (this.state1Type == 4) {
            setStateIcon(this.state1Image);
        }
    }

    public void setState2Type(int type) {
        // Only types 0 and 1 are accepted: 1 shows the text followed by its unit, and 0 clears the
        // state.
        if (type != 0
                && type != 1) {
            throw new IllegalArgumentException("Unknown state type");
        }
        if (this.state2Type == type) {
            return;
        }
        this.state2Type = type;
        if (this.state2Type == 1) {
            // Redraws from the stored text and unit, so values set while the type was 0 show up as
            // soon as it becomes 1.
            setState(state2Text + state2Unit);

        } else if (this.state2Type == 0) {
            setState("");
        }
    }

    /**
     * Sets the text of the first state.
     *
     * @param text to set
     */
    public void setState1Text(String text) {
        // ensure defined rendering and update
        if (this.state1Type == 2) {
            // The display is only updated when the first state shows text; the text is stored in
            // any case and is drawn later by setState1Type(2).
            setStateIcon(text);
        }
        this.state1Text = text;
    }

    /**
     * Sets the icon of the first state.
     *
     * @param state of image
     */
    public void setState1Icon(Image state) {
        // ensure defined rendering and update
        if (this.state1Type == 4) {
            // The display is only updated when the first state shows an image; the image is stored
            // in any case and is drawn later by setState1Type(4).
            setStateIcon(state);
        }
        this.state1Image = state;
    }

    public String getState1Text() {
        return this.state1Text;
    }

    public Image getState1Icon() {
        return this.state1Image;
    }

    public void setState2Text(String text) {
        this.state2Text = text;
        if (this.state2Type == 1) {
            // The unit is appended only to non-null text. A null text is passed on as null, e.g.
            // text "50" with unit "%" shows "50%".
            if (this.state2Text != null && this.state2Unit != null) {
                text += this.state2Unit;
            }
            setState(text);
        }
    }

    public String getState2Text() {
        return this.state2Text;
    }

    public void setState2Unit(String unit) {
        // A null unit is stored as "", so the concatenations never print the word "null".
        this.state2Unit = (unit == null) ? "" : unit;
        if (this.state2Type == 1 && this.state2Text != null) {
            setState(this.state2Text + this.state2Unit);
        }
    }

    public String getState2Unit() {
        return this.state2Unit;
    }

    /**
     * Sets the toggle button type.
     *
     * @param type one of KToggleButton.TYPE_... types .
     */
    public void setToggleType(int type) {
        toggle.setType(type);
    }

    /**
     * Returns the toggle button type.
     *
     * @return type one of KToggleButton.TYPE_... types.
     */
    public int getToggleType() {
        return toggle.getType();
    }

    /**
     * Sets the data type which describes how to display the assigned
     * buttons' data according to the button type.
     *
     * @param type one of KToggleButton.DATA_... types.
     */
    public void setToggleDataType(int type) {
        toggle.setDataType(type);
    }

    /**
     * Returns the data type which describes how to display the assigned
     * buttons' data according to the button type.
     *
     * @return data type of the assigned buttons.
     *
     * @see #setToggleDataType
     */
    public int getToggleDataType() {
        return toggle.getDataType();
    }

    public void hideToggleButton() {
        ((PComponent) toggle).setVisible(false);
    }

    public void setToggleTextStatic(String text) {
        toggle.setStaticText(text);
    }

    public String getToggleTextStatic() {
        return toggle.getStaticText();
    }

    public void setToggleTextNormal(String text) {
        toggle.setNormalText(text);
    }

    public String getToggleTextNormal() {
        return toggle.getNormalText();
    }

    public void setToggleTextToggled(String text) {
        toggle.setToggledText(text);
    }

    public String getToggleTextToggled() {
        return toggle.getToggledText();
    }

    /**
     * Sets the icon used when this button is in static mode.
     *
     * @param image - the Image or null if the previously added image
     * has to be removed
     *
     * @param disabledImage - disabled the Image or null if the previously added image
     * has to be removed
     */
    public void setToggleIconStatic(Image image, Image disabledImage) {
        // Each icon setter switches the data type to 4 first. All three setters write the same
        // shared disabled icon, so the last call decides it.
        toggle.setDataType(4);
        toggle.setStaticImage(image);
        toggle.setDisabledIcon(disabledImage);
        toggle.setDisabledSelectedIcon(disabledImage);
    }

    public Image getToggleIconStatic() {
        return toggle.getStaticImage();
    }

    /**
     * Sets the icon used when this button is in normal/released mode.
     *
     * @param image - the Image or null if the previously added image
     * has to be removed
     *
     * @param disabledImage - disabled the Image or null if the previously added image
     * has to be removed
     */
    public void setToggleIconNormal(Image image, Image disabledImage) {
        toggle.setDataType(4);
        toggle.setNormalImage(image);
        toggle.setDisabledIcon(disabledImage);
        toggle.setDisabledSelectedIcon(disabledImage);
    }

    public Image getToggleIconNormal() {
        return toggle.getNormalImage();
    }

    /**
     * Sets the icon used when the button is in toggled/pressed mode.
     *
     * @param image - the Image or null if the previously added image
     * has to be removed
     *
     * @param disabledImage - disabled the Image or null if the previously added image
     * has to be removed
     */
    public void setToggleIconToggled(Image image, Image disabledImage) {
        toggle.setDataType(4);
        toggle.setToggledImage(image);
        toggle.setDisabledIcon(disabledImage);
        toggle.setDisabledSelectedIcon(disabledImage);
    }

    public Image getToggleButtonIcon() {
        return toggle.getIcon();
    }

    public Image getToggleIconToggled() {
        return toggle.getToggledImage();
    }

    public void setToggleButtonManual(boolean manualMode) {
        toggle.setManualMode(manualMode);
    }

    /**
     * Sets the left button text.
     *
     * @param text - button text
     */
    public void setLeftButtonText(String text) {
        minus.setText(text);
        // Text and icon exclude each other: setting the text clears the icon, and setting an icon
        // clears the text.
        minus.setIcon(null);
    }

    /**
     * Sets the Icon drawn on the left button when it is enabled.
     *
     * @param icon - the default Icon
     * @param disabledIcon - icon used when the button is in disabled state
     */
    public void setLeftButtonIcon(Image icon, Image disabledIcon) {
        // A null icon is ignored completely, so it cannot be used to remove an icon; use
        // setLeftButtonText instead.
        if (icon == null) {
            return;
        }
        minus.setIcon(icon);
        minus.setDisabledIcon(disabledIcon);
        minus.setDisabledSelectedIcon(disabledIcon);
        minus.setText("");
    }

    /**
     * Sets the right button text.
     *
     * @param text - button text
     */
    public void setRightButtonText(String text) {
        plus.setText(text);
        plus.setIcon(null);
    }

    /**
     * Sets the Icon drawn on the right button when it is enabled.
     *
     * @param icon - the default Icon
     * @param disabledIcon - icon used when the button is in disabled state
     */
    public void setRightButtonIcon(Image icon, Image disabledIcon) {
        if (icon == null) {
            return;
        }
        plus.setIcon(icon);
        plus.setDisabledIcon(disabledIcon);
        plus.setDisabledSelectedIcon(disabledIcon);
        plus.setText("");
    }

    /**
     * Returns the text sent to the left button
     * @return the text to be displayed on the button
     */
    public String getLeftButtonText() {
        // "Left" means the on-screen side. After the buttons are swapped in reverse orientation,
        // the left one is plus.
        return (isIncreaseRight) ? minus.getText() : plus.getText();
    }

    /**
     * Returns the icon sent to the left button
     * @return the icon to be displayed on button
     */
    public Image getLeftButtonIcon() {
        if (isIncreaseRight) {
            // Returns the icon that is actually drawn, which is the disabled icon while the button
            // is disabled.
            return (minus.isEnabled()) ? minus.getIcon() : minus.getDisabledIcon();
        } else {
            return (plus.isEnabled()) ? plus.getIcon() : plus.getDisabledIcon();
        }
    }

    public String getRightButtonText() {
        return (isIncreaseRight) ? plus.getText() : minus.getText();
    }

    public Image getRightButtonIcon() {
        if (isIncreaseRight) {
            return (plus.isEnabled()) ? plus.getIcon() : plus.getDisabledIcon();
        } else {
            return (minus.isEnabled()) ? minus.getIcon() : minus.getDisabledIcon();
        }
    }

    public Rectangle getButtonBounds() {
        return ((PComponent) toggle).getBounds();
    }

    public Rectangle getLeftButtonBounds() {
        return (isIncreaseRight) ? ((PComponent) minus).getBounds() : ((PComponent) plus).getBounds();
    }

    public Rectangle getRightButtonBounds() {
        return (isIncreaseRight) ? ((PComponent) plus).getBounds() : ((PComponent) minus).getBounds();
    }

    public void risingEdge(KAction action) {
        super.risingEdge(action);
        fireKActionEvent(0, action.getSource());
    }

    public void longPress(KAction action) {
        super.longPress(action);
        fireKActionEvent(1, action.getSource());
    }

    public void releasedLong(KAction action) {
        super.releasedLong(action);
        fireKActionEvent(2, action.getSource());
    }

    public void releasedShort(KAction action) {
        super.releasedShort(action);
        fireKActionEvent(3, action.getSource());
    }

    /**
     * Fires KActionEvents regarding the action performed by a button
     * in this KControlFrameGUI.
     * @param kType specifies the type of KActionEvent
     * @param source is the button that was pressed to perform the event
     */
    public void fireKActionEvent(int kType, Object source) {
        // The event is dropped when nobody listens or when the frame is disabled.
        if (kActionListeners.size() == 0 || !((PComponent) this).enabled) {
            // do not perform heavy operations
            return;
        }

        KAction newEvent = null;
        // Action codes: minus 0, plus 1, toggle 2 or 3. A source that matches none of these leaves
        // the event null.
        if (source == minus) {
            newEvent = new KAction(this, 0);

        } else if (source == toggle) {
            boolean toggled = toggle.isToggled();
            // A toggled button normally reports 3; in manual mode the button state is not flipped
            // on press, so the mapping is reversed.
            int type = toggled ? 3 : 2;
            // manual mode inverts the reported toggle state
            if (toggle.isManualMode()) {
                type = toggled ? 2 : 3;
            }
            newEvent = new KAction(this, type);

        } else if (source == plus) {
            newEvent = new KAction(this, 1);
        }

        // Each listener gets its own try block, so one failing listener does not stop the others
        // from being called.
        for (int i = 0; i < kActionListeners.size(); i++) {
            try {
                KActionListener listener = (KActionListener) kActionListeners.elementAt(i);
                if (kType == 0) {
                    listener.risingEdge(newEvent);

                } else if (kType == 1) {
                    listener.longPress(newEvent);

                } else if (kType == 2) {
                    listener.releasedLong(newEvent);

                } else if (kType == 3) {
                    listener.releasedShort(newEvent);
                }
            } catch (Throwable e) {
                // listener failures are ignored
            }
        }
    }

    /**
     * Enables or disables the max button.
     *
     * @param b true to enable the max button
     */
    public void enableMaxButton(boolean b) {
        // While the whole frame is disabled, requests to enable or disable a button are ignored
        // rather than stored, so the button keeps its old state.
        if (!((PComponent) this).enabled) {
            return;
        }
        if (plus != null) {
            plus.setEnabled(b);
        }
    }

    /**
     * Enables or disables the min button.
     *
     * @param b true to enable the min button
     */
    public void enableMinButton(boolean b) {
        if (!((PComponent) this).enabled) {
            return;
        }
        if (minus != null) {
            minus.setEnabled(b);
        }
    }

    /**
     * Enables or disables the toggle button.
     *
     * @param b true to enable the toggle button
     */
    public void enableToggleButton(boolean b) {
        if (!((PComponent) this).enabled) {
            return;
        }
        if (toggle != null) {
            toggle.setEnabled(b);
        }
    }

    /**
     * Sets whether the toggle button activates on the rising edge.
     *
     * @param risingEdge true to activate the toggle button on the rising edge
     */
    public void activateToggleOnRisingEdge(boolean risingEdge) {
        if (toggle != null) {
            toggle.activateOnRisingEdge(risingEdge);
        }
    }

    /**
     * Disposes an GUI and all its children.
     */
    public void dispose() {
        // The button fields are cleared after the parent has disposed the children; the null
        // checks in the enable methods rely on this.
        super.dispose();
        minus = null;
        toggle = null;
        plus = null;
    }
}
