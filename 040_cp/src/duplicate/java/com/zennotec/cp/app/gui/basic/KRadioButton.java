package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PRadioButton;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * RadioButton. A PRadioButton with some small changes like:
 *     <li>KRadioButton update current UI with "RadioButtonUI" as key</li>
 * */
public class KRadioButton extends PRadioButton {
	
	protected Image additionalIcon;
	
	protected Image disabledAdditionalIcon;
	
	/** List of ActionListeners for responding to user interface by this class * **/
	protected Vector kActionListeners = new Vector();
	protected Color disabledForeground;
 
	/**
	 * Blocks updateUI during superclass construction; set true just before the first real
	 * updateUI.
	 */
	private boolean created;
	
	public KRadioButton() {
		super();
		setTextMoveable(false);
		setIconMoveable(false);
		setFocusPainted(false);
		
		// Right-to-left follows the bje.cp.rtl.user system property.
		setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
		
		created = true;
		updateUI();
	}
	
	/**
 	 * Returns the key of the UI used by this component.
     *
     * @see com.zalnoren.mgui.PComponent#getUIKey
	 */
	public String getUIKey() {
		return uiKey==null? uiKey ="RadioButtonUI":uiKey;
	}

	/**
	 * Reset the UI property with a value from the current look and feel.
	 * @see com.zalnoren.mgui.PComponent#updateUI
	 */
	public void updateUI(){
		if(!created) return;
        super.updateUI();
    }
	
	/**
	 * Hit testing is false once disposed, before getWidth would throw.
	 */
	public boolean contains(int x, int y) {
		if ( disposed ) return false;
        // Bounds are half-open: x equal to the width misses.
        return x>=0 && y>=0 && x<getWidth() && y<getHeight();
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


		setAdditionalIcon(def);
		
		// Only the additional icons are set here; the button's own icon stays unchanged.
		setDisabledAdditionalIcon(dis);
	}
	
	public void setDisabledAdditionalIcon(Image disabledImage) {
		disabledAdditionalIcon = disabledImage;
	}
	
	public void setAdditionalIcon(Image defaultImage) {
		additionalIcon = defaultImage;	
	}

	public Image getAdditionalIcon() {
		return additionalIcon;
	}

	public Image getDisabledAdditionalIcon() {
		return disabledAdditionalIcon;
	}

	/**
	 * Sets the color to be used to draw the KRadioButton's text when it is disabled.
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

	public void addKActionListener(KActionListener l) {
		if (!kActionListeners.contains(l)) {
			kActionListeners.addElement(l);
		}
	}
	
	/**
	 * kType 0 rising edge, 1 long press, 2 long release, 3 short release; this class only ever
	 * sends 3.
	 */
	private void fireKActionEvent(int kType) {
		//fire only if the button is enabled.. 
		if (kActionListeners.size() == 0 || enabled == false) {
			return;
		}

		KAction newEvent = new KAction(this, 5);

		// A throwing listener is logged and the rest are still notified.
		for (int i = 0; i < kActionListeners.size(); i++) {
			try { 
			KActionListener listener = (KActionListener) kActionListeners.elementAt(i);

				if (kType == 0) { // rising edge
					listener.risingEdge(newEvent);
				} else if (kType == 1) { // long press
					listener.longPress(newEvent);
				} else if (kType == 2) { // long release
					listener.releasedLong(newEvent);
				} else if (kType == 3) { // short release
					listener.releasedShort(newEvent);
				}
			} catch (Throwable t) {
				LoggerEx.error(t.toString(), t);
			}
		}
	}
	
	protected void fireActionPerformed(ActionEvent evt) {
		super.fireActionPerformed(evt);
		// Every action on the radio button counts as a short release for KAction listeners.
		fireKActionEvent(3);
	}
	
	public void dispose() {
		// Superclass dispose runs first, then listeners and images are dropped.
		super.dispose();
		if (kActionListeners != null) {
			kActionListeners.removeAllElements();
			kActionListeners = null;
		}

		additionalIcon = null;
		disabledAdditionalIcon = null;
		disabledForeground = null;
	}
	
	public String toString() {
		return super.toString() + ", #" + hashCode() + ", icon: " + getIcon() + ", additional icon: " + additionalIcon 
			+ ", bounds: " + _bounds;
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
