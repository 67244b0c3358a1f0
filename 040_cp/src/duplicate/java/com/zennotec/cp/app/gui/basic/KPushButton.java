package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

/**
 * Basic Button. Can have Text, Image or both.
 * This class extends the PButton with some specific
 * attributes for the CP application.
 */
public class KPushButton extends PButton {
	/**
	 * Property name fired by setFunctionLineColor; the UI side listens for it.
	 */
	public static final String PROPERTY_FUNCTION_COLORS = "function colors";
	public static final String THREAD_SUFFIX_LONG_PRESS = " fastKNX LongPressAction";
	
	/** Time in ms a button has to be down to let the KPushButton 
	 * fire a LONG_PRESS action. */
	public static int LONG_PRESS_DELAY = 1000;

	/** List of ActionListeners for responding to user interface by this class * */
	protected Vector kActionListeners;

	/**
	 * Set on each press (id 501); release subtracts it to tell a long press from a short one.
	 */
	private long pressTime;

	private Timer longPressTimer;

	private boolean isLinkButton;

	private boolean hasFunctionLine;

	protected Color disabledForeground;

	/** Inner-offset of TEXT within the button * */
	protected Insets textInsets = null;

	protected int accessLevel;

	protected boolean wordwrap = true;

	protected boolean isTimerRunning = false;

	private boolean showLockIcon = false;
	
	/**
	 * True only while fireMouseEvent replays a press/release after access was granted.
	 */
	private boolean isEventFake = false;
	
	public KPushButton() {
		this(null, null);
	}

	/** Label only button. * */
	public KPushButton(String label) {
		this(label, null, false);
	}

	
	public KPushButton(String text, boolean transparentBG, boolean hasFunctionLine) {
		this(text, null, transparentBG, hasFunctionLine);
	}
	
	/** Image only button. * */
	public KPushButton(Image image) {
		this(null, image, true);
	}

	/** Text on top of image. * */
	public KPushButton(String label, Image image) {
		this(label, image, true);
	}

	public KPushButton(String label, Image image, boolean transparentBG) {
		this(label, image, transparentBG, false);
	}
	
	public KPushButton(String label, Image image, boolean transparentBG, boolean hasFunctionLine) {
			super(label, image);

		this.hasFunctionLine = hasFunctionLine;

		if (!transparentBG) {
			// Only opaque buttons get the default background image; transparent ones keep none.
			setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
			setBackgroundImageDrawStyle(5);
		}
		// Stays non-opaque until pressed, so the pressed background is drawn only while the button
		// is held.
		setOpaque(false); // Default

		kActionListeners = new Vector();
		//Specify to PButton not to move icon or text, on pressed
		setTextMoveable(false);
		setIconMoveable(false);

		setPressedBackground(LookAndFeel.getLFColor("Defaults", "Highlight Background"));
		setJustification(getHorizontalAlignment());
	}

	
	protected void init(String text, Image icon, Image selectedIcon, String backgroundImageKey, String pressedBackgroundImageKey) {
		isLinkButton = false;
		// Right-to-left layout follows the system property bje.cp.rtl.user; unset means false.
		setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));

		super.init(text, icon, selectedIcon, backgroundImageKey, pressedBackgroundImageKey);
	}

	/**
	 * Sets the color to be used to draw the PButton's text when it is disabled.
	 */
	public void setDisabledForeground(Color disForeground) {
		disabledForeground = disForeground;
	}
  
	public Color getForeground() {
		if (!isEnabled() && disabledForeground != null) {
			return disabledForeground;
		}
		return super.getForeground();
	}

	public void setWordwrap(boolean wordwrap) {
		this.wordwrap = wordwrap;
	}

	public boolean isWordwrap() {
		return wordwrap;
	}

	public boolean hasFunctionLine() {
		return hasFunctionLine;
	}
	
	public void setFunctionLineColor(Color enabled, Color disabled) {
		// A null disabled color falls back to the enabled color.
		firePropertyChange(PROPERTY_FUNCTION_COLORS, enabled, disabled == null ? enabled:disabled);
	}
	
	public void setLinkButton() {
		isLinkButton = true;
	}

	public boolean isLinkButton() {
		return isLinkButton;
	}

	public void setHorizontalAlignment(int alignment) {
		setJustification(alignment);
		super.setHorizontalAlignment(alignment);
	}

	public String getUIKey() {
		// Keeps any UI key already set and only defaults to ButtonUI when none is.
		return uiKey==null? uiKey ="ButtonUI":uiKey;
	}

	/*
	 * Set icons from an image group. Two images of the group are used:
	 * the default image and the disabled image.
	 * 
	 * @param imageBundle the image group for current button
	 * @param key the key associated to the concrete image
	 */
	public void setIcons(String imageBundle, String key) {
		Image def = ImageManager.getImage(imageBundle, "def", key);
		Image dis = ImageManager.getImage(imageBundle, "dis", key);

		setIcon(def);
		setDisabledIcon(dis);
		// The disabled image is also used for the disabled-selected state.
		setDisabledSelectedIcon(dis);
	}

	/**
	 * Sets custom inner-insets within the button used by text.
	 */
	public void setTextInsets(Insets insets) {
		textInsets = insets;
	}

	public Insets getTextInsets() {
		return textInsets;
	}

	/**
	 * The focus border is not needed.
	 */
	public boolean isFocusBorderPainted() {
		return false;
	}

	public void addKActionListener(KActionListener l) {
		// Duplicate listeners are ignored, so each listener receives an event once.
		if (!kActionListeners.contains(l)) {
			kActionListeners.addElement(l);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Only while the long-press timer runs, opacity tracks the enabled state, so disabling a
		// held button hides its pressed background.
		if (getPressedBackground() != null && isTimerRunning) {
			setOpaque(enabled);
		}
	}

	/** Added for the access-control to the MGUI. * */
	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	/** Overrides the fireMouseEvent from PComponent class. * */
	public void fireMouseEvent(MouseEvent e) {
		// Events that arrive after dispose are dropped.
		if (disposed) {
			return;
		}
		
		// check for access level
		try {
			int id = e.getID();
			switch (id) {
				// Mouse ids 500-502 are gated by access level; other ids pass straight through.
				case 500:
				case 501:
				case 502:
					if (accessLevel <= AccessControl.getCurrentLevel()) {
						break;
					}
					
					// A granted check replays a press then a release, the press dated 10 ms
					// earlier, so a short release fires instead of the original event.
					if (AccessControl
							.checkAccess(accessLevel)) {
						// access granted: replay the press and release
						setEventFake(true);
						// The recursive calls pass the gate because the current level now covers
						// accessLevel.
						MouseEvent fe = new MouseEvent((PComponent)e.getSource(), 501, (long)(System.currentTimeMillis()-10), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
						fireMouseEvent(fe);
						fe = new MouseEvent((PComponent)e.getSource(), 502, (long)System.currentTimeMillis(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
						fireMouseEvent(fe);
						setEventFake(false);
						return;
					}
					// Denied access swallows the event entirely.
					return;
			}
		} catch (Throwable t) {
			LoggerEx.error(t.toString(), t);			
			return;
		}
		
		Thread th = Thread.currentThread();
		String name = th.getName();
		// Thread name is tagged with this button while events are handled, for log diagnostics;
		// restored at the end.
		th.setName(name + " KPushButton: #" + hashCode() + " [\"" + getText() + "\"]");

		try {
			super.fireMouseEvent(e);
			int id = e.getID();
			switch (id) {
			case 502 : // released
				// Measured before anything else so listener time does not count toward the press
				// length.
				long timePressed = System.currentTimeMillis() - pressTime;

				if (longPressTimer != null) {
					longPressTimer.stop();
					isTimerRunning = false;
				}

				//Check button-clicked time if Normal or Long
				if (timePressed > LONG_PRESS_DELAY) {
					fireKActionEvent(2);
				} else {
					fireKActionEvent(3);
				}

				if (getPressedBackground() != null) {
					setOpaque(false);
					try {
						// A NullPointerException from painting here is deliberately swallowed.
						paintImmediately(); 
					} catch (NullPointerException ne) {
						// ignored
					}
				}

				break;

			case 501 : // pressed
				// show the pressed effect only if a pressed background is set
				if (getPressedBackground() != null && isEnabled()) {
					setOpaque(true);
					paintImmediately();
				}

				// Listeners get the rising edge before the press time and timer are set.
				fireKActionEvent(0);

				// remember the press time to detect a long press
				pressTime = System.currentTimeMillis();

				// The timer is created once and reused; a later press stops and restarts it.
				if (longPressTimer == null) {
					longPressTimer = new Timer(LONG_PRESS_DELAY, LONG_PRESS_DELAY, false, new LongPressDelayAction(this), -1);
				} else {
					if (longPressTimer != null) {
						longPressTimer.stop();
						isTimerRunning = false;
					}
				}
				longPressTimer.start();
				isTimerRunning = true;

				break;
			}
		} catch (Throwable t) {
			LoggerEx.error(t.toString(), t);
		}
		// Not in a finally block; it is reached because both catch blocks above swallow every
		// Throwable.
		th.setName(name);
	}

	/**
	 * kType: 0 rising edge, 1 long press, 2 long release, 3 short release; other values notify no
	 * one.
	 */
	private void fireKActionEvent(int kType) {
		if (disposed) {
			return;
		}
		
		//fire only if the button is enabled.. 
		if (kActionListeners.size() == 0 || enabled == false) {
			return;
		}

		try { 
			KAction newEvent = new KAction(this, 5);
	
			for (int i = 0; i < kActionListeners.size(); i++) {
				KActionListener listener = (KActionListener) kActionListeners.elementAt(i);
				try {	
	
					switch (kType) {
						case 0 : // rising edge
							listener.risingEdge(newEvent);
							break;
						case 1 : // long press
							listener.longPress(newEvent);
							break;
						case 2 : // long release
							listener.releasedLong(newEvent);
							break;
						case 3 : // short release
							listener.releasedShort(newEvent);
							break;
					}
					// A listener may dispose the button; the loop stops then, since the listener
					// list becomes null.
					if (disposed) {
						return;
					}
				} catch (Throwable t) {
					if (!disposed) {
						LoggerEx.error(t.toString(), t);
					}
				}
			}
		} catch (Throwable t) {
			if (disposed) {
				return;
			}
			LoggerEx.error(t.toString(), t);
		}
	}

	/**
	 * Listeners and timer are cleared first so no event or timer callback reaches a half-disposed
	 * button.
	 */
	public void dispose() {
		try {
			if (kActionListeners != null) {
				kActionListeners.removeAllElements();
				kActionListeners = null;
			}

			if (longPressTimer != null) {
				longPressTimer.stop();
			}
			longPressTimer = null;
			isTimerRunning = false;
	
			// Model links are cut before super.dispose so the controller no longer receives model
			// events.
			isCreated = false;
	
			if (model != null) {
				model.setOwner(null);
				model.removeActionListener(buttonController);
				model.removeChangeListener(buttonController);
			}
	
			super.dispose();
	
			removeImages();
			
			if (buttonController != null) {
				buttonController.setTarget(null);
				buttonController.setLinkedAction(null);
				buttonController = null;
			}
		} catch (Throwable t) {
			LoggerEx.error("Cannot dispose KPushButton " + this, t);
		}
	}

	private void removeImages() {
        setIcon(null);
        setPressedIcon(null);
        setDisabledIcon(null);
        setSelectedIcon(null);
        setDisabledSelectedIcon(null);

        setPressedBackgroundImage(null);
    }

	/** Delayed action delivery * */
	public static class LongPressDelayAction extends ActionImpl {

		private final KPushButton button;

		public LongPressDelayAction(KPushButton button) {
			this.button = button;
		}

		/** Fires the action after predefined time * */
		public void actionPerformed(ActionEvent e) {
			Thread th = Thread.currentThread();
			String name = th.getName();
			// hashCode and getText here belong to this action, not to the button.
			th.setName(name + THREAD_SUFFIX_LONG_PRESS + " KPushButton: #" + hashCode() + " [\"" + getText() + "\"]");

			button.fireKActionEvent(1);
			
			th.setName(name);
		}
	}

	public String toString() {
		return super.toString() + ", #" + hashCode() + ", icon: " + getIcon() + ", bounds: " + Rectangle.dumpRect(_bounds);
	}
	
	public Image getDisabledIcon() {
		return super.getDisabledIcon();
	}
	
	public boolean isShowLockIcon() {
		return showLockIcon;
	}
	
	public void setShowLockIcon(boolean showLockIcon) {
		this.showLockIcon = showLockIcon;
	}
	
	public void setEventFake(boolean isEventFake) {
		this.isEventFake = isEventFake;
	}
	
	public boolean isEventFake() {
		return isEventFake;
	}
	
	// override PComponent.getWidth() to check for disposed member
	public int getWidth() {
		if (disposed) {
			// Any width query after dispose throws, naming the button and parent.
			throw new RuntimeException("Already disposed button: " + toString() + ", in parent: " + parent);
		}
		return super.getWidth();
	}
}
