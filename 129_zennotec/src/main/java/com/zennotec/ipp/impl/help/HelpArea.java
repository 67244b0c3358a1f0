/*
 * Builds the help side area as an expand bar with three sections: a help browser shown open, plus
 * notes and consistency check sections that start hidden. Whenever one section becomes visible,
 * all the others are collapsed. init must run after the constructor: it creates every widget,
 * registers a HelpSelectionListener on the editors composite when one exists, and finally opens
 * context help for the active editor object. Also customizes keyboard navigation for the help
 * browser, passing focus back to the bar.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.KeyboardNavigationCustomizer;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.gui.expand.IPExpandBarEvent;
import com.zennotec.ipp.core.gui.expand.IPExpandBarListener;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.help.Messages;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * This class represents the help/notes/consistency area of the interface panel
 * that displays the help, let's the user enter notes for objects 
 * and shows the consistency check results
 *
 */
public class HelpArea implements IPExpandBarListener, KeyboardNavigationCustomizer {
	
	private IPExpandBar bar;
	private Composite parent;
	private HelpComposite helpComposite;
	private MyNotesComposite myNotesComposite;
	private ConsistencyCheckComposite consistencyCheckComposite;
	
	/**
	 * Only stores the parent; init builds the widgets.
	 */
	public HelpArea(Composite parent) {
		this.parent = parent;
	}

	public void init() {
		HelpSelectionListener selListener = new HelpSelectionListener(this);
		Control editorRoot = GeneralView.getEditorsComposite();
		// With no editors composite no selection listener is registered, but the initial context
		// help is still opened below.
		if(editorRoot != null) {
			ActionRegistry.addSelectionListener(editorRoot, selListener);
		}
		parent.setLayout(new FillLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.setBackground(ColorHolder.libraryBackgroundColor);
		bar = new IPExpandBar(parent, SWT.V_SCROLL);
		bar.setData("kb_focus", "force");
		bar.setData("kb_keep_event", "true");
		bar.createHeaderComposite(Messages.getString("help.header"), true);
		helpComposite = new HelpComposite(bar.getControlComposite());
		helpComposite.browser.setData("kb_focus", "force");
		helpComposite.browser.setData("kb_customizer", this);
		helpComposite.browser.setData("kb_keep_event", "true");
		bar.addTitleControl(Messages.getString("help.header"), helpComposite.getControl());
		
		bar.createHeaderComposite(Messages.getString("my.notes.header"), false);
		myNotesComposite = new MyNotesComposite(bar.getControlComposite());
		bar.addTitleControl(Messages.getString("my.notes.header"), myNotesComposite.getControl());
		bar.setControlVisible(myNotesComposite.getControl(), false);
		bar.myNotesComposite = myNotesComposite;
		
		bar.createHeaderComposite(Messages.getString("consistency.check.header"), false);
		consistencyCheckComposite = new ConsistencyCheckComposite(bar.getControlComposite());
		bar.addTitleControl(Messages.getString("consistency.check.header"), consistencyCheckComposite.getControl());
		bar.setControlVisible(consistencyCheckComposite.getControl(), false);
		// ConsistencyCheckProjectAction reads this field from the bar to show and run the check
		// section.
		bar.consistencyCheckComposite = consistencyCheckComposite;
		
		bar.getControlComposite().setBackground(ColorHolder.libraryBackgroundColor);
		bar.addIPExpandBarListener(this);
		// Runs last, once the help browser exists to show the page.
		selListener.openContextHelp(EditorChanger.getActiveEditorObject());
	}

	public void openHelp(String id) {
		helpComposite.openContextHelp(id);
	}
	
	/**
	 * Reacts only when a section became visible; collapsing a section changes nothing else. Other
	 * sections are found by identity and hidden, and their headers' icons are updated.
	 */
	public void expandBarStateChanged(IPExpandBarEvent evt) {
		Composite source = (Composite)evt.getSource();
		boolean visible = source.isVisible();
		if(visible) {
			//Collapse all others in this area and adjust the header icons
			Hashtable<String, Composite> bars = bar.getExpandControls();
			Enumeration<String> keys = bars.keys();
			while(keys.hasMoreElements()) {
				String header = keys.nextElement();
				Composite control = bars.get(header);
				if(control != source) {
					bar.setControlVisible(control, false);
					bar.changeHeaderIcons(header);
				}
			}
		} 
	}
	
	/**
	 * Moved by focusNext and reset to -1 whenever focus is gained or lost.
	 */
	int focusItem = -1;

	public void focusNext(int code) {
		// Shift+Tab is matched as the combined mask SWT.SHIFT | SWT.TAB.
		if(code == SWT.ARROW_LEFT || code == (SWT.SHIFT | SWT.TAB)) {
			focusItem--;
		}
		if(code == SWT.ARROW_RIGHT || code == SWT.TAB) {
			focusItem++;
		}
	}

	/**
	 * Hands focus to the bar while the help browser has it, else returns null.
	 */
	public Widget next(int code) {
		Widget result = null;
		if(helpComposite.browser.isFocusControl()) {
			return bar;
		}
		return result;
	}
	public void update(MouseEvent event) {
	}
	public void focusGained(FocusEvent event) {
		focusItem = -1;
	}
	public void focusLost(FocusEvent event) {
		focusItem = -1;
	}
	public void focusedEnd(boolean first) {
	}

}
