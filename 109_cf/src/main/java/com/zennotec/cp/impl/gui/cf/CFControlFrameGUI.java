/*
 * Base for control frame GUIs that reads a frame size and applies the shared look settings.
 * Subclasses build the frame in createKControlFrame, which the final createControlFrameComponent
 * calls and keeps. The final initControlFrameComponent hands off to initKControlFrame, which
 * subclasses can extend. Subclasses also answer the KActionListener callbacks.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

public abstract class CFControlFrameGUI extends AbstractControlFrameGUI implements KActionListener {
	
	protected int frameSize;
	
	private KControlFrame control;

    public CFControlFrameGUI(ApplicationContext appContext, CFApplicationGUIFactory factory)
    {
    	super(appContext, factory);
    }
	
// BEGIN: Interface Configurable //////////////////////////////////////////////////////////////////	

	protected void initConfigProperties() {
		super.initConfigProperties();
        // The bounds are 1 and getMaxFrameSize(), with fallback 1, so a subclass can widen the
        // range by overriding getMaxFrameSize.
        this.frameSize = getByte("FRAME_SIZE", 1, getMaxFrameSize(), (byte) 1);
	}

// END: Interface Configurable ////////////////////////////////////////////////////////////////////

// BEGIN: ControlFrameComponent Lifecycle /////////////////////////////////////////////////////////
	
	protected byte getMaxFrameSize() {
		// Default upper bound for FRAME_SIZE; subclasses override it.
		return 3;
	}
	
	/** Create the control frame component */
	protected final KComponent createControlFrameComponent() {
		control = createKControlFrame();
		return control;
	}

	/** Create the KControlFrame.
	 *  
	 * @return The new KControlFrame.
	 */
	protected abstract KControlFrame createKControlFrame();

	/** Initialize the KControlFrame */
	protected final void initControlFrameComponent() {
		// Final so the lifecycle order is fixed, while initKControlFrame stays open to overriding.
		initKControlFrame();
	}

	/** Initialize the KControlFrame */
	protected void initKControlFrame() {
		// Calls the superclass version directly, because this class's own
		// initControlFrameComponent calls back here and would recurse.
		super.initControlFrameComponent();
	}

// END: ControlFrameComponent Lifecycle ///////////////////////////////////////////////////////////

	/**
	 * Configures the given KControlFrame with the config parameters.
	 */
	protected void applyGeneralParams(KControlFrame control) {
		// A null frame leaves nothing to configure.
		if (control == null) {
			return;
		}
		control.setAccessLevel(((DefaultCPConfigurable) (super.appService)).getAccessLevel());
		
		// set background image
		Object backgroundReleased = getUserImage("BACKGROUND_RELEASED");
		if (backgroundReleased != null) {
			control.setBackgroundBrush( new KBrush( (QPixmap)backgroundReleased ) );
		}
		debug("  backgroundReleased: " + backgroundReleased);
		// set pressed color
		Object backgroundPressed = getColor("BACKGROUND_PRESSED"); 
		// The pressed colour also has to be a valid QColor; otherwise the frame keeps its current
		// pressed brush.
		if (backgroundPressed != null && ((QColor)backgroundPressed).isValid() ) {
			control.setPressedBackgroundBrush( new QBrush( (QColor)backgroundPressed ) );
		}
		debug("  backgroundPressed: " + backgroundPressed);

		QColor functionColor = getColor(null, "FUNCTIONLINE");
		if( functionColor != null ) {
			((KPanel)control).setFunctionLineColor(functionColor);
		}
		
		String headlineText = getLocalizedConfigProperty("HEADLINE_TEXT", true);
		// Applied even when the property is unset and the value is null.
		control.setHeadlineText( headlineText );

		// Uses the frame's current size as fallback, so an unset key keeps the size unchanged.
		int headlineFontsize = getInt( "HEADLINE_FONTSIZE", control.getHeadlineTextFontSize() );
		control.setHeadlineTextFontSize( headlineFontsize );

		// Falls back to alignment 1 when the key is unset.
		byte headlineAlignment = getByte("HEADLINE_ALIGNMENT", (byte) 1);
		control.setHeadlineTextAlignment(headlineAlignment);

		QColor headlineTextcolor = getColor(null, "HEADLINE_TEXTCOLOR");
		if (headlineTextcolor != null) {
			control.setHeadlineTextColor(headlineTextcolor);
		}
	}
	
// BEGIN: Interface KActionListener ///////////////////////////////////////////////////////////////

	public abstract void releasedShort(KAction action);

	/**
	 * Subclasses must give each action callback its own meaning; this class leaves them all
	 * abstract.
	 */
	public abstract void releasedLong(KAction action);

	public abstract void longPress(KAction action);

	public abstract void risingEdge(KAction action);
	
// END: Interface KActionListener /////////////////////////////////////////////////////////////////

}
