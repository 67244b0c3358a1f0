package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * Room Temperature Control Frame
 */
public class KRoomTemperatureControl extends KControlFrameGUI {

	/**
	 * contains value display (temperature and module)
	 */
	protected KPanel valuePanel = null;
	/**
	 * temperature label
	 */
	protected KLabel textLabel = null;
	/**
	 * module label
	 */
	protected KLabel imageLabel = null;
	/**
	 * gray small room icon
	 */
	protected KLabel smallImageLabel = null;
	/**
	 * touch area
	 */
	protected KPushButton push = null;
	/**
	 * contains current state type during call
	 */
	protected int state1Type;
	/**
	 * contains current state2 type during call
	 */
	protected int state2Type;
	/**
	 * contains the <code>Image</code> for state icons
	 */
	protected Image state1Image;
	/**
	 * contains the text for state1 state type
	 */
	protected String state1Text;
	/**
	 * contains the text for state2 state type
	 */
	protected String state2Text;
	/** identifier of the image */
	private String imagePath;

	/**
	 * Constructor.
	 * Creates a new KRoomTemperatureControl.
	 *
	 * @param numCols
	 *            the number of columns in which the card is divided
	 */
	public KRoomTemperatureControl(int numCols) {
		// The base class builds topPanel1, statusPanel, bottomPanel and the state displays;
		// everything below rearranges them, so it must run first.
		super(numCols);

		setFlag(8, false);

		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(stateDisplay2, "West");
		statusPanel.add(stateDisplay1, "East");
		statusPanel.add(new KLabel(" "), "Center");

		// The base layout is discarded and replaced by absolute bounds, which is why
		// setLayout(null) follows and every child gets explicit bounds.
		removeAll();
		setLayout(null);

		// The bounds below stack within this size: top panel 2..27, value panel 26..106, bottom
		// panel 107..156, all 191 wide.
		setMinimumSize(191, 156);

		topPanel1.setBounds(0, 2, 191, 25);
		valuePanel = new KPanel(null, "ValuePanel");
		valuePanel.setBounds(0, 26, 191, 80);
		// The top inset of 26 pushes the temperature text down inside its 80-pixel-high area.
		textLabel = new KLabel("", new Insets(26, 0, 0, 0), 0);
		textLabel.setFont(LookAndFeel.getLFFont("RoomTemperatureControl", "Display Frame Font"));
		textLabel.setOpaque(false);
		// The text sits to the right of the 63-pixel module icon, so 64 + 127 fills the 191-pixel
		// width.
		textLabel.setBounds(64, 0, 127, 80);
		valuePanel.add(textLabel);
		imageLabel = new KLabel();
		imageLabel.setOpaque(false);
		imageLabel.setHorizontalAlignment(0);
		imageLabel.setBounds(0, 0, 63, 80);
		imageLabel.setIconSize(52, 52);
		valuePanel.add(imageLabel);
		// The small icon is sized but never added to this frame; it is handed out through
		// getSmallImageLabel and getRoomDisplay for placement elsewhere.
		smallImageLabel = new KLabel();
		smallImageLabel.setOpaque(false);
		smallImageLabel.setHorizontalAlignment(0);
		smallImageLabel.setSize(20, 20);
		smallImageLabel.setIconSize(20, 20);

		bottomPanel.setBounds(0, 107, 191, 49);
		add(topPanel1);
		add(valuePanel);
		add(bottomPanel);

		// Touch buttons are added before setDefaults, so any colour set while adding them is
		// overridden by the defaults.
		addTouchButtons();
		setDefaults();
	}

	/**
	 * set default values
	 */
	protected void setDefaults() {
		setFunctionColor(new Color(255, 102, 0));
		setHeadlineTextColor(new Color(166 , 166, 166));
		setHeadlineTextFontSize(16);
	}

	/**
	 * Adds the touch areas to the card.
	 */
	protected void addTouchButtons() {
		push = new KPushButton();
		push.addKActionListener(this);
		push.setLinkButton();
		addTouchAreaComps(new PComponent[]{push});
	}

	/**
	 * Get Type
	 */
	public int getType() {
		return 11;
	}

	/**
	 * set the visibility of the temperature text
	 * @param visible visible
	 */
	public void setTemperatureVisible(boolean visible) {
		textLabel.setVisible(visible);
	}

	/**
	 * set the text of the temperature
	 * @param text
	 *            temperature text
	 */
	public void setText(String text) {
		// A null text is ignored and the previous temperature text stays visible.
		if (text != null) {
			textLabel.setText(text);
		}
	}

	/**
	 * get the text of the temperature
	 * @return temperature text
	 */
	public String getText() {
		return textLabel.getText();
	}

	/**
	 * Set the text for the card touch area button
	 * @param text
	 *            new button text
	 */
	public void setButtonText(String text) {
		// Text painting is switched back on even when text is null, undoing setButtonIcon's
		// suppression.
		push.setTextPainted(true);
		if (text != null) {
			push.setText(text);
		}
	}

	/**
	 * Get the text of the card touch area button
	 * @return text of button
	 */
	public String getButtonText() {
		return push.getText();
	}

	/**
	 * Sets a button icon at the touch area and hides the button text.
	 * @param image
	 *            icon of the button
	 * @param disabledImage
	 *            icon of the disabled button
	 */
	public void setButtonIcon(Image image, Image disabledImage) {
		// The text is cleared as well as hidden so that getButtonText returns an empty string
		// while an icon is shown.
		push.setTextPainted(false);
		push.setText("");
		push.setIcon(image);
		push.setDisabledIcon(disabledImage);
	}

	/**
	 * set an image for the module label
	 * @param imageName
	 */
	public void setImage(String imageName) {
		imagePath = imageName;
		Image img = ImageManager.getImage("09_control-frames-CP_CF_HCF", imagePath);
		// derive the status bar icon name from the control frame icon name
		imageName = "CP_SB_RTC_" + imagePath.substring("CP_CF_HCF_RTC_".length());
		// replace everything from "man" on with "manual"
		if (imageName.indexOf("man") != -1) {
			// Only the first occurrence of "man" counts; for example "CP_SB_RTC_man_on" becomes
			// "CP_SB_RTC_manual".
			imageName = imageName.substring(0, imageName.indexOf("man")) + "manual";
		}
		Image smallImg = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", imageName);
		// A missing image keeps the previously shown icon rather than clearing it.
		if (img != null) {
			imageLabel.setIcon(img);
		}
		if (smallImg != null) {
			smallImageLabel.setIcon(smallImg);
		}
	}

	/**
	 * get the displayed image of the module
	 * @return displayed image of the module
	 */
	public Image getImage() {
		return imageLabel.getIcon();
	}

	/**
	 * get the gray small image room icon
	 * @return KLabel gray room icon
	 */
	public KLabel getSmallImageLabel() {
		return smallImageLabel;
	}

	/**
	 * Set the State display field 1 type.<br>
	 * The accepted types are:
	 * <ul>
	 * <li><code>0</code> (empty)</li>
	 * <li><code>2</code> (text)</li>
	 * <li><code>4</code> (icon)</li>
	 * </ul>
	 *
	 * @param type 
	 *            the new type
	 * @throws IllegalArgumentException
	 *             if unknown type
	 */
	public void setState1Type(int type) {
		if (type != 0 && type != 2 && type != 4) {
			throw new IllegalArgumentException("Unknown state type");
		}
		// Setting the same type again leaves the display untouched, so no reset or repaint
		// happens.
		if (state1Type == type) {
			return;
		}
		state1Type = type;
		
		// The old content is cleared so switching to type 0 leaves the field empty.
		stateDisplay1.setText("");
		stateDisplay1.setIcon(null);
		// set default icon space
		resetStateIconSpace();

		// The stored text or image is shown, so values set while the type did not match appear
		// once the type is switched.
		if (state1Type == 2) {
			setStateIcon(state1Text);
		} else if (state1Type == 4) {
			setStateIcon(state1Image);
		}
	}

	/**
	 * Set the State display field 2 type.<br>
	 * The accepted types are:
	 * <ul>
	 * <li><code>0</code> (empty)</li>
	 * <li><code>1</code> (text)</li>
	 * </ul>
	 * @param type 
	 *            the new type
	 * @throws IllegalArgumentException
	 *             if unknown type
	 */
	public void setState2Type(int type) {
		if (type != 0 && type != 1) {
			throw new IllegalArgumentException("Unknown state type");
		}
		// no change
		if (state2Type == type) {
			return;
		}
		state2Type = type;
		// Type 0 clears the visible text but keeps state2Text for a later switch back to 1.
		if (state2Type == 1) {
			setState(state2Text);
		} else if (state2Type == 0) {
			setState("");
		}
	}

	/**
	 * Set the text of the state display field 1. Here called state 1.
	 * @param state
	 *            new text
	 */
	public void setState1Text(String state) {
		// set default icon space
		resetStateIconSpace();
		// The text is always stored but only shown while the field is in text mode.
		if (state1Type == 2) {
			setStateIcon(state);
		}
		state1Text = state;
	}

	/**
	 * Set the image of the state display field 1.
	 * @param state
	 *            new image
	 */
	public void setState1Icon(Image state) {
		// set default icon space
		resetStateIconSpace();
		// The image is always stored but only shown while the field is in icon mode.
		if (state1Type == 4) {
			setStateIcon(state);
		}
		state1Image = state;
	}

	/**
	 * get the text of the state display field 1
	 * @return text
	 */
	public String getState1Text() {
		return state1Text;
	}

	/**
	 * get the image of the state display field 1
	 * @return image
	 */
	public Image getState1Icon() {
		return state1Image;
	}

	/**
	 * Set the text of the state display field 2. Here called state 2.
	 * @param state
	 *            new text
	 */
	public void setState2Text(String state) {
		state2Text = state;
		if (state2Type == 1) {
			setState(state2Text);
		}
	}

	/**
	 * get the text of the state display field 2
	 * @return text
	 */
	public String getState2Text() {
		return state2Text;
	}

	/**
	 * The display may be a <code>String</code> or an <code>Image</code>
	 *
	 * @param state
	 *            the new state
	 */
	public void setState(Object state) {
		// Null or any other type leaves the display unchanged, unlike setStateIcon, which clears
		// it.
		if (state instanceof String) {
			stateDisplay2.setIcon(null);
			stateDisplay2.setText((String) state);
		} else if (state instanceof Image) {
			stateDisplay2.setText("");
			stateDisplay2.setIcon((Image) state);
		}
	}

	/**
	 * Set the text of the state display field 2. Here called state 2.
	 * @param state 
	 *            new text 
	 */
	public void setState(String state) {
		setState((Object)state);
	}

	/**
	 * The display may be a <code>String</code> or an <code>Image</code>
	 *
	 * @param state 
	 *            new text or image
	 */
	public void setStateIcon(Object state) {
		if (state instanceof String) {
			stateDisplay1.setIcon(null);
			stateDisplay1.setText((String) state);
		} else if (state instanceof Image) {
			stateDisplay1.setText("");
			stateDisplay1.setIcon((Image) state);
		} else {
			stateDisplay1.setIcon(null);
			stateDisplay1.setText("");
		}
	}

	/** 
	 * Overwritten to set correct KAction and additionally fire
	 * KActionEvent.
	 * @see KControlFrameGUI#releasedShort(KAction)
	 */
	public void releasedShort(KAction event) {
		super.releasedShort(event);
		// Listeners of this frame always receive a short release, also after a long release.
		fireKActionEvent(3);
	}

	/** 
	 * Overwritten to set correct KAction and additionally fire
	 * KActionEvent.
	 * @see KControlFrameGUI#releasedLong(KAction)
	 */
	public void releasedLong(KAction event) {
		super.releasedLong(event);
		fireKActionEvent(3);
	}

	/** Notify listeners. */
	public void fireKActionEvent(int kType) {
		if (kActionListeners.size() == 0) {
			return;
		}
		// Every notification carries action type 5 regardless of kType.
		KAction newEvent = new KAction(this, 5);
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
				// A listener may dispose this frame during the callback; the loop then stops
				// instead of reading the cleared list.
				if (kActionListeners == null) {
					break; // this frame has been disposed
				}
			} catch (Throwable t) {}
		}
	}

	/** 
	 * Overwritten to delete all references.
	 * @see KControlFrameGUI#dispose()
	 */
	public void dispose() {
		super.dispose();
		textLabel = null;
		imageLabel = null;
		// Only the small icon label is disposed here, since it was never added to this frame and
		// so is not reached by the base dispose.
		if (smallImageLabel != null) {
			smallImageLabel.dispose();
			smallImageLabel = null;
		}
		push = null;
	}

	/** 
	 * Creates a new cross reference instance of the room temperature control.
	 *
	 * @return the cross reference instance
	 */
	public KRoomTemperatureControl createCrossRef() {
		KRoomTemperatureControl rtcFrame = new KRoomTemperatureControl(1);

		rtcFrame.setEnabled(this.isEnabled());
		rtcFrame.setHeadlineText(this.getHeadlineText());
		rtcFrame.setButtonText(getButtonText());
		// Only the first registered listener is carried over, if there is one.
		if (kActionListeners.size() > 0) {
			rtcFrame.addActionListener((KActionListener) kActionListeners.elementAt(0));
		}

		// Types are copied before the values so the setters below display them immediately.
		rtcFrame.setState1Type(state1Type);
		rtcFrame.setState2Type(state2Type);

		rtcFrame.setState1Text(getState1Text());
		rtcFrame.setState1Icon(getState1Icon());
		rtcFrame.setState2Text(getState2Text());

		// The icon currently shown in field 2 is copied after the text, which replaces a text
		// display when an icon is present; a null icon changes nothing.
		Image stateImage = stateDisplay2.getIcon();
		rtcFrame.setState(stateImage);

		rtcFrame.setImage(imagePath);
		rtcFrame.setTemperatureVisible(textLabel.isVisible());
		rtcFrame.setText(getText());
		
		Image icon = push.getIcon();
		Image disabledIcon = push.getDisabledIcon();
		// An icon takes precedence over the button text, matching setButtonIcon hiding the text.
		if (icon != null) {
			rtcFrame.setButtonIcon(icon, disabledIcon);
		} else {
			rtcFrame.setButtonText(getButtonText());
		}
		
		rtcFrame.setEnabled(this.isEnabled());
		rtcFrame.setAccessLevel(this.getAccessLevel());
		
		return rtcFrame;
	}

	/**
	 * Returns the small room icon label.
	 * @return small room icon label
	 */
	public KLabel getRoomDisplay() {
		return getSmallImageLabel();
	}
}
