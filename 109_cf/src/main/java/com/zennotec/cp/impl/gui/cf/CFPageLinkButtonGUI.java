/*
 * Shows a button that, on any short or long release, asks the application context to open another
 * application GUI, using the link service's type, ID and properties. The button text is read from
 * localized config during initialization. createKControlFrame then builds a KLinkButton and
 * applies background image, pressed color, function line color and text styling. getState reads
 * the widget's current text and bounds back into a state node under @DS_ keys.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFLinkButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KLinkButton;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

public class CFPageLinkButtonGUI extends CFControlFrameGUI {
	
	protected String buttonText;
	protected KLinkButton linkControl;
		
	public CFPageLinkButtonGUI(ApplicationContext appContext,
			CFApplicationGUIFactory objectFactory) {

		super(appContext, objectFactory);
	}

	public void initConfigProperties() {
		super.initConfigProperties();
		// The text is only stored here; applyButtonTextProperties puts it on the widget.
		buttonText = getLocalizedConfigProperty("BUTTON_TEXT_STATIC", false);
	}
	
	protected KControlFrame createKControlFrame() {
		// Each call builds a new widget, and getState and setEnabled act on the most recently
		// built one.
		linkControl= new KLinkButton(frameSize);
		linkControl.setAccessLevel(((DefaultCPConfigurable)appService).getAccessLevel());
		
		// Apply background and button text set to KControl
		Object userImage2 = getUserImage("BACKGROUND_RELEASED");
		// With no BACKGROUND_RELEASED image, the widget keeps its own default background.
		if (userImage2!= null ) {
			((KComponent) linkControl).setBackgroundBrush(new KBrush((QPixmap)userImage2));
		} 
		debug("  backgroundReleased: " +  userImage2);
		
		userImage2 = getColor("BACKGROUND_PRESSED");
		if (userImage2!= null) {
			// A pressed brush is set only for a color that is non-null and valid.
			if ( ((QColor)userImage2).isValid()){
				((KComponent) linkControl).setPressedBackgroundBrush(new QBrush((QColor)userImage2));
			}
		} 
		debug("  backgroundPressed: " +  userImage2);
		
		QColor functionColor = getColor(null, "FUNCTIONLINE");
		if(functionColor != null)
			((KPanel) linkControl).setFunctionLineColor(functionColor);

		applyButtonTextProperties(linkControl);
		
		return linkControl;
	}

	protected void applyButtonTextProperties(KLinkButton control) {
		control.setButtonText(buttonText);
		
		// The widget's current font size serves as the default, so an unset key leaves it
		// unchanged.
		int fontSize = getInt("BUTTONTEXT_FONTSIZE", control.getButtonTextFontSize());
		control.setButtonTextFontSize(fontSize);

		// Alignment defaults to 0x02 when the key is unset.
		byte alignment = getByte("BUTTONTEXT_ALIGNMENT", (byte)0x02);
		control.setButtonTextAlignment(alignment);

		QColor fontColor = getColor(null, "BUTTONTEXT_TEXTCOLOR");
		// Without a configured text color, the widget keeps its default color.
		if (fontColor != null)
			control.setButtonTextColor(fontColor);
		
	}
	
	/**
	 * Requires createKControlFrame to have run, since it reads linkControl.
	 */
	public StateNode getState() {
		StateNode frame = new StateNode();
		((ConfigNode) frame).setName(getType()); 
		
		// This local shadows the field and holds the widget's current text; a null text is left
		// out of the state.
		String buttonText = linkControl.getButtonText();
		if ( buttonText != null )
			((ConfigNode) frame).setProperty("@DS_BUTTON_TEXT_STATIC", buttonText);
		
		// Button coordinates are written with the same @DS_ prefix.
		setStateXY(frame, linkControl.getButtonBounds(), "@DS_");
			
		return frame;
	}

	/**
	 * Navigation happens on release only, so both release kinds call goToLink and the press itself
	 * does nothing.
	 */
	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		goToLink();
	}

	public void releasedShort(KAction action) {
		goToLink();
	}

	/**
	 * Assumes appService is a CFLinkButton; its link type, ID and properties are passed unchanged.
	 */
	private void goToLink() {
		// Just load the link
		CFLinkButton linkButton = (CFLinkButton)this.appService;
		appContext.showApplicationGUI(
				linkButton.getLinkType(),
				linkButton.getLinkId(),
				linkButton.getLinkProperties());
	}

	public void risingEdge(KAction action) {
	}

	public void setEnabled(CFControlFrame cf, boolean enabled) {
		((KControlFrame) linkControl).setEnabled(enabled);		
	}
}
