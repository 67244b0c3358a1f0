/*
 * Builds the shared browser panel: a Browser component, four navigation push buttons (backward,
 * forward, home, reload) and a hidden progress control, all added to this panel with labels from
 * the localizator. Subclasses only position, restyle or remove these children after this
 * constructor has run. A button release goes through buttonPressed, which identifies the button by
 * reference and forwards the matching request to the shared GUIEventListener. Callers drive the
 * view through the public setters to toggle the history buttons, the scrollbar, autofit and load
 * progress, and dispose releases every child and clears the references.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;
import com.zennotec.cp.app.browser.impl.controls.Browser;
import com.zennotec.cp.app.browser.impl.controls.ProgressControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.PComponent;

public class BasicWebView extends KPanel implements KActionListener {
	
	private static final String RESOURCE_BUTTON_PAGEBACKWARD = "Button.PageBackward" ;
	private static final String RESOURCE_BUTTON_PAGEFORWARD  = "Button.PageForward"  ;
	private static final String RESOURCE_BUTTON_HOME         = "Button.Home"         ;
	private static final String RESOURCE_BUTTON_RELOAD       = "Button.Reload"       ;

	/**
	 * Fields are protected so subclass constructors can lay out or remove these controls; dispose
	 * nulls each of them.
	 */
	protected GUIEventListener guiListener;
	protected Browser         browserComponent;
	protected KPushButton     backwardButton;
	protected KPushButton     forwardButton;
	protected KPushButton     homeButton;
	protected KPushButton     reloadButton;
	protected ProgressControl progress;
	
	public BasicWebView(GUIEventListener guiListener, Localizator localizator) {
		super(null,"Basic view");		

		this.guiListener = guiListener;        
        
        this.setLocation(0,0);        
        browserComponent = new Browser(guiListener);
        this.add(browserComponent);
		
		backwardButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_PAGEBACKWARD),false,true);
        // Backward and forward stay disabled until backwardEnabled or forwardEnabled turns them
        // on, while home and reload are usable from the start.
        backwardButton.setEnabled(false);
        backwardButton.addKActionListener(this);
        this.add(backwardButton);
        
        forwardButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_PAGEFORWARD),false,true);
        forwardButton.setEnabled(false);
        forwardButton.addKActionListener(this);
        this.add(forwardButton);
                
        homeButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_HOME),false,true);
        homeButton.addKActionListener(this);
        this.add(homeButton);
        
        reloadButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_RELOAD),false,true);
        reloadButton.addKActionListener(this);
        this.add(reloadButton);
        
        progress = new ProgressControl();
        // The progress control starts at 0 and hidden; only loadingStatus makes it visible.
        progress.setValue(0);
        progress.setVisible(false);
        this.add(progress);
	}
	
	/**
	 * Each child is disposed and then nulled, so the null checks make a second call skip children
	 * that are already released; the panel itself goes last through super.dispose.
	 */
	public void dispose() {
		if (browserComponent != null) {
			browserComponent.dispose();
			browserComponent = null;
		}
		if (backwardButton != null) {
			backwardButton.dispose();
			backwardButton = null;
		}
		if (forwardButton != null) {
			forwardButton.dispose();
			forwardButton = null;
		}
		if (homeButton != null) {
			homeButton.dispose();
			homeButton = null;
		}
		if (reloadButton != null) {
			reloadButton.dispose();
			reloadButton = null;
		}
		if (progress != null) {
			progress.dispose();
			progress = null;
		}
		guiListener = null;
		super.dispose();
	}

	public PComponent getBrowserComponent() {
		return browserComponent;
	}

	/**
	 * Call this before dispose, because dispose nulls the button and this method has no null
	 * check.
	 */
	public void backwardEnabled(boolean enable) {
		backwardButton.setEnabled(enable);
	}

	public void forwardEnabled(boolean enable) {
		forwardButton.setEnabled(enable);
	}

	/**
	 * Scrollbar and autofit calls are passed to the browser, and are silently ignored once dispose
	 * has released it.
	 */
	public void setScrollbarCurrentValue(int position) {
		if (browserComponent != null) {
			browserComponent.setScrollbarCurrentValue(position);
		}
	}

	public void setScrollbarMax(int max) {
		if (browserComponent != null) {
			browserComponent.setScrollbarMax(max);
		}
	}

	public void setAutofit(boolean autofit) {
		if (browserComponent != null) {
			browserComponent.setAutofit(autofit);
		}
	}

	/**
	 * Shows the control for any value below 100 and then sets the value; for example 40 makes it
	 * visible at 40, while 100 only sets the value and leaves visibility as it was.
	 */
	public void loadingStatus(int percent) {
		if (percent < 100) {
			progress.setVisible(true);
		}
		progress.setValue(percent);
	}

	public void newPageOpened() {		
	}

	/**
	 * Compares the event source by identity against each button and ignores a source that matches
	 * none of them; subclasses override this to add their own buttons and delegate the rest here.
	 */
	protected void buttonPressed(KAction action) {
		PComponent button = action.getSource();

		if (button == backwardButton) {
			guiListener.backwardPerformed();
		} else if (button == forwardButton) {
			guiListener.forwardPerformed();
		} else if (button == homeButton) {
			guiListener.goToHome();
		} else if (button == reloadButton) {
			guiListener.reloadPage();
		}
	}
	
	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
	}

	/**
	 * Short and long releases run the same action, so a button fires on release however long it
	 * was held, while rising edge and long press do nothing.
	 */
	public void releasedLong(KAction action) {
		buttonPressed(action);
	}

	public void releasedShort(KAction action) {
		buttonPressed(action);
	}		
}
