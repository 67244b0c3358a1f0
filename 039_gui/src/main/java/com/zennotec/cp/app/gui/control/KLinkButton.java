package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPixmap;

/**
 * MGUI implementation of Panel Control Link Button (type 13).
 *
 */
public class KLinkButton extends KControlFrame {

	/**
	 * The push button itself.
	 */
	protected KPushButton button;

	/**
	 * Create a new KLinkButton.
	 * @param numCols 1 or 2
	 */
	public KLinkButton(int numCols) {
		super(numCols, false);
		
		// The superclass constructor already added its own components; they are cleared so this
		// control holds only the link button and the headline.
		removeAll();
		
		this.setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Neutral"));
		
		button = new KPushButton("Link Button");
		button.addKActionListener(this);
		
		// The button is the only touch component, so actions from it reach mapActionEvent through
		// this frame.
		comps = new KComponent[] {
			button
		};
		
		button.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		button.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		
		((KScrollableComponent)button).setBounds(0, 0, this.getWidth(), this.getHeight());
		
		add(button);
		
		finishAddTouchCompoments();
		// A single space keeps the headline present without showing any text.
		headline.setText(" ");
		this.add(headline);
	}
	
	/**
	 * Called when the size of the Link Button is changed.
	 * 
	 * <p>Updates the size of the button.
	 */
	protected void handleSizeChanged (boolean isWidthChanged, boolean isHeightChanged,
			double oldWidth, double oldHeight) {
		super.handleSizeChanged(isWidthChanged, isHeightChanged, oldWidth, oldHeight);
		
		// The superclass can report a size change before the constructor has created the button,
		// so the field may still be null here.
		if (button != null) {
			((KScrollableComponent)button).setBounds(0, 0, this.getWidth(), this.getHeight());
		}
	}

	/**
	 * @return An int flag with one of the BJE Virtual Panel
	 * control type constants.
	 */
	public int getType() {
		return 13;
	}

	/**
	 * Returns the location of the button.
	 * 
	 * @return the QRectF that defines the bounds of the button.
	 * This assumes that the origin of this is at the top-left corner.
	 */
	public QRectF getButtonBounds() {
		return button.getBounds();
	}


	protected KAction mapActionEvent(int kType, KAction action) {
		// Every action from this control is reported as type 5, whatever the source or kind of
		// event.
		return new KAction(this, KAction.ACTION_PUSH);
	}

	/**
	 * Sets the text on the button.
	 */
	public void setButtonText(String text) {
		button.setText(text);
		// Text and icon are exclusive: setting text removes any icon, and setting an image clears
		// the text.
		button.setIcon((QPixmap)null);
		
		this.setFunctionLineHeight(FUNCTION_LINE_HEIGHT);
	}

	/**
	 * Sets the image on the button.
	 * <p>The image is scaled appropriately to fit on the button.
	 */
	public void setButtonImage(QPixmap image) {
		setButtonImage(image, true);
	}
	
	/**
	 * Sets the image on the button.
	 * @param scale If true, the image is scaled appropriately for the button.
	 * If false, no scaling is performed.
	 */
	public void setButtonImage(QPixmap image, boolean scale) {
		// A null image is ignored, so the current text or icon stays as it was.
		if (image != null) {
			if (scale) {
				image = getScaledImage(image, (int)this.getWidth(), (int)this.getHeight());
			}
			
			button.setIcon(image);
			button.setText(null);
			
			// A scaled image fills the whole control, so the function line is hidden; an unscaled
			// image keeps the normal line height.
			this.setFunctionLineHeight(scale ? 0 : FUNCTION_LINE_HEIGHT);
		}
	}
	
	/**
	 * Scale and crop the image appropriately.
	 */
	private static QPixmap getScaledImage(QPixmap image, int width, int height) {
		// An image that already matches the area is returned unchanged, without a copy.
		if (image.width() == width && image.height() == height) {
			return image;
		}

		// For example, a 200x100 image on an 80x60 area scales to a height of 40, which is below
		// 60, so it is stretched to 80x60.
		double scaledHeight = image.height() * (double)width / image.width();
		if (scaledHeight < height) {
			// image is not tall enough when scaled to the width,
			// stretch it to fill the area (ignoring the aspect ratio)
			return image.scaled(width, height, Qt.AspectRatioMode.IgnoreAspectRatio);
		}
		
		// scaling so that the width of the scaled image = width of the area
		QPixmap result = image.scaledToWidth(width);
		
		// For example, a 100x200 image on an 80x60 area scales to 80x160 and is cropped to its top
		// 80x60.
		if (result.height() > height) {
			// image is too tall, cut off the excess at the bottom
			return result.copy(0, 0, width, height);
		}
		
		// image fits the area, display it whole
		return result;
	}

	/**
	 * Returns the text displayed on the button.
	 * @return the text that is displayed on the button.
	 * If an image is displayed on the button instead of text,
	 * <code>null</code> is returned.
	 */
	public String getButtonText() {
		return button.getText();
	}
	
	/**
	 * Sets the color of the button text.
	 */
	public void setButtonTextColor(QColor c) {
		button.setForeground(c);
	}

	/**
	 * Returns the color of the button text.
	 */
	public QColor getButtonTextColor() {
		return button.getForeground();
	}

	/**
	 * Sets the font size of the button text.
	 */
	public void setButtonTextFontSize(int size) {
		// No new font is built when the pixel size is already the requested one.
		if (getButtonTextFontSize() == size) {
			return;
		}
		
		// create new font of given size (and same properties as current font)
		QFont newFont = button.getFont().clone();
		newFont.setPixelSize(size);
		button.setFont(newFont);
	}

	/**
	 * Returns the font size of the button text.
	 */
	public int getButtonTextFontSize() {
		return button.getFont().pixelSize();
	}

	/**
	 * Sets the text alignment for the button text.
	 * @param bjeAlignment the BJE text alignment value.
	 */
	public void setButtonTextAlignment(int bjeAlignment) {
		// Any other value is converted by alignmentBJE2MGUI.
		if (bjeAlignment == 4) {
			// alignment 4 is ignored
			return;
		}
		
		// Right-to-left is always reset, so the mapped alignment is applied in left-to-right
		// terms.
		button.setRTL(false);
		
		button.setHorizontalAlignment(alignmentBJE2MGUI(bjeAlignment));
	}
	
	/**
	 * Returns the text alignment for the button text.
	 * @return the BJE text alignment value.
	 */
	public int getButtonTextAlignment() {
		int mguiAlignment = button.getHorizontalAlignment();
		
		return alignmentMGUI2BJE(mguiAlignment);
	}

	public KPushButton getButton() {
		return button;
	}
}
