package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

/**
 * A base class that implements some basic behavior
 * for a buttons window with two or three buttons that have a plus
 * and minus button on the sides, and one between them
 * that toggles between two or more maximum values.
 *
 */
public abstract class KPlusMinusControl extends KControlFrame {

	/**
	 * The minus button control for decreasing values.
	 */
	protected KIconButton minus;
	
	/**
	 * The control for the main button.
	 */
	protected KPushButton button;
	
	/**
	 * The plus button control for increasing values.
	 */
	protected KIconButton plus;
	
	/**
	 * Whether the state is text or value.
	 */
	protected int stateType;
	
	/**
	 * The state text, or if it is a value, the number formatted without unit.
	 */
	protected String stateText;

	/**
	 * The unit of the text.
	 */
	protected String stateUnit;

	/**
	 * The minimum value that can be set.
	 * Usually 0.
	 */
	protected double minValue;
	
	/**
	 * The current value.
	 */
	protected double value;

	/**
	 * The number of decimal places that should be shown.
	 */
	protected int decimalPlaces;

	/**
	 * Whether the raise function is in the normal or inverted position.
	 * Usually true, because the plus button usually should increase the value,
	 * and is therefore located on the right.
	 */
	protected boolean isIncreaseRight;

	/**
	 * Whether the button is managed by the application code,
	 * so we should not change it automatically.
	 */
	protected boolean isManualButton;

	/**
	 * The maximum value that can be set.
	 * Usually > 0.
	 */
	protected double maxValue;

	/**
	 * Whether setValue() enables or disables the plus and minus buttons
	 * depending on whether the value has reached the end of the range.
	 */
	protected boolean handleButtons;
	
	/**
	 * Creates a new button window.
	 * @param numCols 1 for one column or 2 for two columns.
	 */
	public KPlusMinusControl(int numCols, boolean iconAnimation, QColor functionLineColor) {
		// The three touch buttons are always created and added here.
		this(numCols, iconAnimation, functionLineColor, true);
	}

	/**
	 * Creates a new button window.
	 * @param numCols 1 for one column or 2 for two columns.
	 */
	protected KPlusMinusControl(int numCols, boolean iconAnimation, QColor functionLineColor, boolean addComps) {
		super(numCols, iconAnimation);
		
		stateText = "";
		stateUnit = "";
		minValue = 0;
		maxValue = 100;
		value = minValue;
		isIncreaseRight = true;
		isManualButton = false;
		handleButtons = true;
		this.setFunctionLineColor(functionLineColor);
		
		// Subclasses pass false to create and add their buttons themselves later.
		if (addComps) {
			createTouchButtons();
			addTouchButtons();
		}
	}
	
	/**
	 * If set to true, setValue() enables or disables the plus and minus buttons
	 * depending on whether the value has reached the end of the range.
	 */
	public void setHandleButtons(boolean value) {
		handleButtons = value;
	}

	static final int WIDTH_1_9 = 63;
	static final int WIDTH_1_12 = 80;

	/**
	 * One-column layouts use three equal slots for minus, main and plus.
	 */
	static final int[] WIDTHS_1_9 = { WIDTH_1_9, WIDTH_1_9, WIDTH_1_9 };
	static final int[] WIDTHS_1_12 = { WIDTH_1_12, WIDTH_1_12, WIDTH_1_12 };

	/**
	 * Two-column layouts use seven slots. The null entries in addTouchButtons are spacers, and
	 * each width lines up with the component at the same position.
	 */
	final static int[] WIDTHS_2_9 = { 63, 64, 18, 100, 18, 64, 63 };
	final static int[] WIDTHS_2_12 = { 82, 80, 25, 124, 25, 80, 82 };

	static final int PADDING_1_9 = 1;
	static final int PADDING_1_12 = 2;
	static final int PADDING_2 = 0;

	/**
	 * Adds the touch buttons to their panels.
	 * This method has to be overwritten in subclasses if additional buttons should be added.
	 */
	protected void addTouchButtons() {
		if (numCols == 1) {
			addTouchComponents(new KComponent[] {minus, button, plus},
					is9Inch ? WIDTHS_1_9 : WIDTHS_1_12, is9Inch ? PADDING_1_9 : PADDING_1_12);
		} else {
			addTouchComponents(new KComponent[] {null, minus, null, button, null, plus, null},
					is9Inch ? WIDTHS_2_9 : WIDTHS_2_12, PADDING_2);
		}
	}
	
	/**
	 * Creates the 3 buttons to be added as touch components.
	 * Creates the minus, plus and main button (of appropriate type)
	 * and adds this control as action listener to them.
	 * This method has to be overwritten in subclasses if additional buttons should be created.
	 */
	protected void createTouchButtons() {
		minus = new KIconButton();
		minus.setIcon(getMinusIcon());
		minus.addKActionListener(this);
		
		plus = new KIconButton();
		plus.setIcon(getPlusIcon());
		plus.addKActionListener(this);
		
		// createMainButton may return null, so every use of button checks for it.
		button = createMainButton();
		if (button != null) {
			button.addKActionListener(this);
		}
	}
	
	/**
	 * Returns the icon for the minus button.
	 */
	protected KMultipartImage getMinusIcon() {
		return KSkinManager.getImage("03", "051");
	}

	/**
	 * Returns the icon for the plus button.
	 */
	protected KMultipartImage getPlusIcon() {
		return KSkinManager.getImage("03", "050");
	}

	/**
	 * Creates the main button of the correct type, without listener.
	 * This method has to be overwritten in subclasses.
	 */
	protected abstract KPushButton createMainButton();

	/**
	 * Defines the direction of the raise function.
	 * @param normal If <code>true</code>, the plus button is on the right.<br>
	 * If <code>false</code>, the plus and minus buttons swap places.
	 */
	public void setRaisePosition(boolean normal) {
		// Swapping the two bounds once per change of direction keeps the button positions in line
		// with isIncreaseRight. Later calls with the same value do nothing.
		if (isIncreaseRight != normal && minus != null && plus != null) {
			QRectF minusOld = minus.getBounds();
			QRectF plusOld = plus.getBounds();
			
			minus.setBounds(plusOld);
			plus.setBounds(minusOld);
		}
		
		// The flag is updated even when the buttons do not exist yet, but then no positions are
		// swapped.
		isIncreaseRight = normal;
	}
	
	/**
	 * Sets the type of state that will be displayed.
	 * 
	 * @param type The type of return status, either
	 * 0 for text or 1 for value. If the status type is not
	 * supported, an <code>IllegalArgumentException</code> is
	 * thrown.
	 */
	public void setStateType(int type)
	{
		// Only 0 (text) and 1 (value) are accepted.
		if ((type != 0) &&
				(type != 1)) {
			throw new IllegalArgumentException
				("Unknown state type");
		}
        
		// Setting the same type again leaves the displayed state alone.
		if (stateType != type) {
			stateType = type;
            
			if (stateType == 1) {
				// switching to value type;
				// set the internal text and the unit string
				setState(stateText + stateUnit);
			} else {
				// When the control switches back to text type, the state is cleared.
				setState("");
			}
		}
	}
    
	/**
	 * Sets the displayed state to the given value, formatted
	 * with the configured number of decimal places.
	 * @see #setValue(double)
	 */
	public void setStateValue(double value) {
		setStateText(round(value));
	}
    
	/**
	 * Sets the current state text of the control.
	 * @see #setStateType(int)
	 */
	public void setStateText(String text) {
		stateText = text;
        
		// In text type the stored text is kept but not displayed.
		if (stateType == 1) {
			// Replace the state, with a value and a unit
			if ((stateText != null) && (stateUnit.length() > 0)) {
				text = stateText + stateUnit;
			}
			setState(text);
		}
	}
	
	/**
	 * Sets the unit of the text.
	 * @param unit unit to set; if <code>null</code>,
	 * then no unit is displayed on the control's state area.
	 * @see #setStateType(int)
	 */
	public void setStateUnit(String unit) {
		// A null unit is stored as an empty string, so stateUnit is never null.
		stateUnit = (unit != null) ? unit : "";
        
		if (stateType == 1 && stateText != null) {
			// replace the state, with a value and a unit
			setState(stateText + stateUnit);
		}
	}

	/**
	 * Returns the current unit text.
	 *
	 * @return The current unit text, or an empty string if
	 * there is no unit text set.
	 * @see #setStateUnit(String)
	 */
	public String getStateUnit()
	{
		return stateUnit;
	}
	
	/**
	 * Returns whether the main button is displayed.
	 * @return <code>true</code> if and only if the main button exists and is visible;
	 * <code>false</code> otherwise.
	 * @see #setMainButtonVisible(boolean)
	 */
	public boolean isMainButtonVisible() {
		return button != null ? button.isVisible() : false;
	}

	/**
	 * Sets whether the main button of this control should be visible or not.
	 * 
	 * @param visible <code>true</code> to make the main button visible; or
	 * <code>false</code> to hide the component.
	 * @see #isMainButtonVisible()
	 * @see #setMainButtonEnabled(boolean)
	 */
	public void setMainButtonVisible(boolean visible) {
		if (button != null) {
			button.setVisible(visible);
		}
	}

	/**
	 * Returns <code>true</code> or <code>false</code>, depending whether the main button is enabled.
	 * <p>If there is no main button, this function returns <code>false</code>.
	 */
	public boolean isMainButtonEnabled() {
		return button != null ? button.isEnabled() : false;
	}
	
	/**
	 * Enables or disables the main button of the control.
	 * 
	 * <p>If <code>true</code>, the main button is enabled.<br>
	 * If <code>false</code>, the main button is disabled.
	 */
	public void setMainButtonEnabled(boolean enabled) {
		if (button != null) {
			button.setEnabled(enabled);
		}
	}
	
	/**
	 * Sets the icon of the minus button.
	 */
	public void setMinusButtonIcon(KMultipartImage icon) {
		if (minus != null) {
			minus.setIcon(icon);
		}
	}
	
	/**
	 * Sets the icon of the plus button.
	 */
	public void setPlusButtonIcon(KMultipartImage icon) {
		if (plus != null) {
			plus.setIcon(icon);
		}
	}
	
	/**
	 * @return the icon of the main button,
	 * or <code>null</code> if there is no visible main button.
	 */
	public QPixmap getMainButtonIcon() {
		// A hidden main button reports no icon, even if it has one.
		return button != null && button.isVisible() ? getButtonIcon(button) : null;
	}

	/**
	 * @return the icon of the left button (minus or plus button,
	 * depending on whether <code>isIncreaseRight</code> is specified or not),
	 * or <code>null</code> if there is no icon.
	 */
	public QPixmap getLeftButtonIcon() {
		return getButtonIcon(isIncreaseRight ? minus : plus);
	}

	/**
	 * @return the icon of the right button (minus or plus button,
	 * depending on whether <code>isIncreaseRight</code> is specified or not),
	 * or <code>null</code> if there is no icon.
	 */
	public QPixmap getRightButtonIcon() {
		return getButtonIcon(isIncreaseRight ? plus : minus);
	}

	/**
	 * Returns the location of the control's center button.
	 * @return the QRectF that defines the bounds of the button,
	 * or <code>null</code> if the control does not have a center button.
	 */
	public QRectF getMainButtonBounds() {
		return button != null ? button.getBounds() : null;
	}

	/**
	 * Returns the location of the control's left button.
	 * This is either the minus or the plus button,
	 * depending on whether <code>isIncreaseRight</code> is specified or not.
	 * If you want the center button of the control, use {@link #getMainButtonBounds()} instead.
	 * @return the QRectF that defines the bounds of the left button.
	 */
	public QRectF getLeftButtonBounds() {
		// Unlike the main button getters, this assumes that minus and plus exist.
		return isIncreaseRight ? minus.getBounds() : plus.getBounds();
	}

	/**
	 * Returns the location of the control's right button.
	 * This is either the plus or the minus button,
	 * depending on whether <code>isIncreaseRight</code> is specified or not.
	 * If you want the center button of the control, use {@link #getMainButtonBounds()} instead.
	 * @return the QRectF that defines the bounds of the right button.
	 */
	public QRectF getRightButtonBounds() {
		return isIncreaseRight ? plus.getBounds() : minus.getBounds();
	}

	protected KAction mapActionEvent(int kType, KAction event) {
		KAction newEvent = null;
		Object source = event.getSource();
		// Minus is reported as type 0 and plus as type 1. The main button is reported as 3 if the
		// control is already activated, otherwise 2. The source is compared, not the position, so
		// swapped buttons keep their meaning.
		if (source == minus) {
			// minus button pressed --> minus button event
			newEvent = new KAction(this, KAction.ACTION_MINUS);
		} else if (source == button) {
			// middle button pressed --> main button event
			int type = isActivated()
					? KAction.ACTION_OFF
					: KAction.ACTION_ON;
			newEvent = new KAction(this, type);
		} else if (source == plus) {
			newEvent = new KAction(this, KAction.ACTION_PLUS);
		} else { // other source: pass the action type through
			newEvent = new KAction(this, event.getActionType());
		}
		
		return newEvent;
	}

	/**
	 * Enables or disables the plus button.
	 */
	public void enablePlusButton(boolean b) {
		if (plus != null) {
			plus.setEnabled(b);
		}
	}

	/**
	 * Enables or disables the minus button.
	 */
	public void enableMinusButton(boolean b) {
		if (minus != null) {
			minus.setEnabled(b);
		}
	}

	/**
	 * Enables or disables the main button of this control.
	 * Does nothing if the control itself is disabled.
	 * @param b If <code>true</code>, the main button is enabled. If <code>false</code>,
	 * the main button is disabled.
	 */
	public void enableMainButton(boolean b) {
		// A disabled control leaves the main button unchanged, so it cannot be enabled while the
		// control is off.
		if (!isEnabled()) {
			return;
		}
		
		if (button != null) {
			button.setEnabled(b);
		}
	}

	/**
	 * Defines the mode of operation of the control.
	 * @param isManualMode If <code>true</code>, the control is placed in manual button mode.
	 * Now, change of the button state is managed entirely by the application code.<br>
	 * If <code>false</code>, the control is placed in automatic button mode.
	 * Now, the button state follows the value set with {@link #setValue(double)}.
	 */
	public void setButtonManual(boolean isManualMode) {
		this.isManualButton = isManualMode;
	}

	private String round(double value) {
		return NumberUtils.toStringDouble(value, false, decimalPlaces);
	}
	
	/**
	 * Define the range of values that can be set.
	 * @param min The minimum value for the control, usually 0.
	 * @param max The maximum value for the control.
	 */
	public void setRange(double min, double max) {
		// The range is not checked for min <= max.
		minValue = min;
		maxValue = max;
		
		// The value is reset to the minimum, but nothing is redrawn and the buttons are not
		// updated until setValue is called.
		value = min;
	}
	
	/**
	 * Sets the number of decimal places that should be shown on the label.
	 */
	public void setDecimalPlaces(int decimalPlaces) {
		// Negative counts are stored as 0.
		this.decimalPlaces = decimalPlaces > 0 ? decimalPlaces : 0;
	}

	/**
	 * Sets this control to be activated or deactivated.
	 * 
	 * <p>In automatic button mode this sets the value to the maximum or minimum.
	 * 
	 * @param activated If <code>true</code>, sets the control to report as activated
	 * (which usually means that it is displaying "on");
	 * if <code>false</code>, sets the control to be deactivated.
	 */
	public void setActivated(boolean activated) {
		// In automatic mode activation goes through setValue, so the button, the state text and
		// the plus/minus enabling all follow the value.
		if (!isManualButton) {
			setValue(activated ? maxValue : minValue);
		} else {
			setActivated0(activated);
		}
	}
	
	/**
	 * Sets the current value of the control.
	 * This will set the main button accordingly, and display
	 * the value as state text.
	 * @param value The value to display.
	 */
	public void setValue(double value) {
		// The stored value is not clamped; only the local copy used for display is limited to the
		// range.
		this.value = value;
		
		if (!isManualButton) {
			// The control counts as activated for any value above the minimum.
			setActivated0(value > minValue);
			
			if (button != null) {
				// update button
				setMainButtonValue(value);
			}
		}
		
		if (handleButtons) {
			// check if buttons should be dimmed
	        if (value <= minValue) {
	        	// disable minus button
	             value = minValue;
	             enableMinusButton(false);
	        } else {
	        	enableMinusButton(true);
	        }
	        if (value >= maxValue) {
	        	// disable plus button
	        	value = maxValue;
	        	enablePlusButton(false);
	        } else {
	        	enablePlusButton(true);
	        }
		}

        // The state text is always updated, whether the buttons are handled or not.
        setStateValue(value);
	}
	
	/**
	 * Returns the current value.
	 * This is the value last set with {@link #setValue(double)}, or the minimum after {@link #setRange(double, double)}.
	 * @return the current value.
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Sets the current value of the main button.
	 * <p>This has to be implemented in subclasses.
	 */
	public abstract void setMainButtonValue(double value);

	/**
	 * Sets this control to be activated or deactivated,
	 * without changing the value.
	 * 
	 * @param activated If <code>true</code>, sets the control to report as activated
	 * (which usually means that it is displaying "on");
	 * if <code>false</code>, sets the control to be deactivated.
	 */
	protected void setActivated0(boolean activated) {
		super.setActivated(activated);
	}

	/**
	 * Change the state of the button without displaying an animation.
	 */
	protected void setStateNoAnimation(double value)
	{
		// The cast assumes the main button is a KMultiStateButton when it is not null.
		KMultiStateButton b = (KMultiStateButton) button;
		if (b == null) {
			return;
		}
		
		// Exact comparison: only values equal to the range ends select OFF or ON, and everything
		// else is intermediate.
		if (value == minValue) {
			b.setState(KMultiStateButton.STATE_OFF);
		} else if (value == maxValue) {
			b.setState(KMultiStateButton.STATE_ON);
		} else {
			b.setState(KMultiStateButton.STATE_INTERMEDIATE);
		}
	}

	/**
	 * Set the icon to be used for the main button of this control,
	 * for the given state.
	 * @param state One of the KMultiStateButton.STATE_ constants,
	 * or possibly a different int value if the button supports more than
	 * the 3 default states.
	 * @param image the KMultipartImage to use for the given state,
	 * or <code>null</code> to clear the icon for that state.
	 */
	public void setIcon(int state, KMultipartImage image) {
		if (button != null) {
			((KMultiStateButton)button).setIcon(state, image);
		}
	}
}
