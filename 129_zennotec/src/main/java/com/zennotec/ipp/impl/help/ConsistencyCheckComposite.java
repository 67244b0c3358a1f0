/*
 * Shows consistency check results in an expandable help section. Three buttons run a check on the
 * current view, the panel or the whole project through ConsistencyChecker. Each run disposes the
 * previous results, then builds one row per object and severity, with errors before warnings and
 * up to 100 rows. Two hashtables keyed by the object's hashCode hold the rows, so further messages
 * for an object are merged into its row. A click on a row heading opens that object in an editor.
 * After rows change, layoutCheckComposite resizes the scroll area to the content.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.ConsistencyCheckError;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.help.Messages;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ConsistencyCheckComposite extends DefaultExpandComposite implements SelectionListener, MouseListener {
	private Button currentViewButton;
	private Button panelButton;
	private Button projectButton;
	private Composite checkComposite;
	/**
	 * Error rows by object hashCode; addLink fills this table, and only removeErrorLinks empties
	 * it, disposing the rows as it does.
	 */
	private Hashtable<Integer, Composite> errorComposites = new Hashtable<Integer, Composite>();
	private Hashtable<Integer, Composite> warningComposites = new Hashtable<Integer, Composite>();
	/**
	 * Non-null only while the '...' marker is shown after the row limit was reached.
	 */
	private Label dotsLabel;
	private Label okLabel;
	private ScrolledComposite sc;
	/**
	 * One cursor shared by all heading labels, released in dispose().
	 */
	private Cursor handCursor = new Cursor(null, SWT.CURSOR_HAND);
	
	public ConsistencyCheckComposite(Composite parent) {
		super(parent);
	}

	protected void init() {
		super.init();
		expandComposite.setBackground(ColorHolder.helpBackgroundColor);
		expandComposite.setLayout(new GridLayout(1, false));
		
		sc = new ScrolledComposite(expandComposite, SWT.V_SCROLL|SWT.H_SCROLL);
		GridLayout scLayout = new GridLayout();
		scLayout.marginWidth = 0;
		scLayout.marginHeight = 0;
		sc.setLayout(scLayout);
		GridData scData = new GridData(GridData.FILL_BOTH);
		scData.grabExcessHorizontalSpace = true;
		scData.grabExcessVerticalSpace = true;
		sc.setLayoutData(scData);
		
		checkComposite = new Composite(sc, SWT.NONE);
		checkComposite.setBackground(ColorHolder.helpViewsBackgroundColor);
	    GridData gd0 = new GridData(GridData.FILL_BOTH);
	    checkComposite.setLayoutData(gd0);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 30;
		layout.marginTop = 17;
		layout.verticalSpacing = 8;
		checkComposite.setLayout(layout);
		
		currentViewButton = new Button(checkComposite, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.widthHint = 135;
		gd1.heightHint = 20;
		currentViewButton.setLayoutData(gd1);
		currentViewButton.setText(Messages.getString("check.current.view.button"));
		currentViewButton.addSelectionListener(this);
		currentViewButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		panelButton = new Button(checkComposite, SWT.NONE);
		GridData gd2 = new GridData();
		gd2.widthHint = 135;
		gd2.heightHint = 20;
		panelButton.setLayoutData(gd2);
		panelButton.setText(Messages.getString("check.panel.button"));
		panelButton.addSelectionListener(this);
		panelButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		projectButton = new Button(checkComposite, SWT.NONE);
		GridData gd3 = new GridData();
		gd3.widthHint = 135;
		gd3.heightHint = 20;
		projectButton.setLayoutData(gd3);
		projectButton.setText(Messages.getString("check.project.button"));
		projectButton.addSelectionListener(this);
		projectButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
	    // With expand set both ways the content fills the viewport; scroll bars appear only when
	    // the viewport is smaller than the minimum size set by layoutCheckComposite.
	    sc.setContent(checkComposite);
	    gd0.grabExcessHorizontalSpace = true;
	    gd0.grabExcessVerticalSpace = true;
	    sc.setExpandHorizontal(true);
	    sc.setExpandVertical(true);
	    sc.setBackground(ColorHolder.helpBackgroundColor);
	    sc.getVerticalBar().setIncrement(20);
	    sc.getHorizontalBar().setIncrement(20);
	}
	
	/**
	 * Old rows must go first; otherwise addLink would find them in the tables and append the new
	 * messages to stale rows.
	 */
	private void checkCurrentView() {
		removeErrorLinks();
		Vector<ConsistencyCheckError> errors = ConsistencyChecker.checkCurrentView();
		showErrors(errors);
	}
	
	private void checkPanel() {
		removeErrorLinks();
		Vector<ConsistencyCheckError> errors = ConsistencyChecker.checkPanel();
		showErrors(errors);
	}

	/**
	 * Disposes every result row, the '...' marker and the no-errors message, empties both tables
	 * and relayouts so the scroll area shrinks back to the buttons.
	 */
	private void removeErrorLinks() {
		Enumeration<Integer> errorKeys = errorComposites.keys();
		while(errorKeys.hasMoreElements()) {
			Composite errorNext = errorComposites.get(errorKeys.nextElement());
			if(errorNext != null && !errorNext.isDisposed()) {
				errorNext.dispose();
			}
		}
		Enumeration<Integer> keys = warningComposites.keys();
		while(keys.hasMoreElements()) {
			Composite errorNext = warningComposites.get(keys.nextElement());
			if(errorNext != null && !errorNext.isDisposed()) {
				errorNext.dispose();
			}
		}
		if(dotsLabel != null) {
			dotsLabel.dispose();
			dotsLabel = null;
		}
		if(okLabel != null) {
			okLabel.dispose();
			okLabel = null;
		}
		errorComposites.clear();
		warningComposites.clear();
		layoutCheckComposite();
	}
	
	/**
	 * Adds a message for an object and returns true only when a new row was created, which
	 * showErrors counts. The heading prefixes the name with the parent's name for screens and
	 * containers, and with the subtype for types other than applications and panels; a screen
	 * Start under a parent Main reads 'Main Start'. When layout is false the caller relayouts once
	 * later.
	 */
	private boolean addLink(String message, IObject object, boolean isError, boolean layout) {
		String heading = object.getName();
		IObject.Type type = object.getType();
		boolean result = false;
		if(type == IObject.Type.SCREEN || type == IObject.Type.CONTAINER) {
			heading = object.getParent().getName() + " " + heading;
		} else if(type == IObject.Type.APPLICATION || type == IObject.Type.PANEL) {			
		} else {
			String subType = object.getSubType();
			heading = subType + " " + heading;
		}
		if((isError && !errorComposites.containsKey(object.hashCode())) 
				|| (!isError && !warningComposites.containsKey(object.hashCode()))) {
			Composite errorComposite = new Composite(checkComposite, SWT.NONE);
			GridLayout layout1 = new GridLayout();
			layout1.numColumns = 2;
			errorComposite.setLayout(layout1);
			GridData errorData = new GridData(GridData.FILL_HORIZONTAL);
			errorData.verticalIndent = 20;
			errorComposite.setLayoutData(errorData);
			errorComposite.setBackground(ColorHolder.helpViewsBackgroundColor);
			
			Label labelIcon = new Label(errorComposite, SWT.NONE);
			if(isError) {
				labelIcon.setImage(ResourceManager.getImage("IP_HELP_warning.png", null));
				labelIcon.setBackground(ColorHolder.helpViewsBackgroundColor);
			} else {
				labelIcon.setImage(ResourceManager.getImage("IP_HELP_info.png", null));
				labelIcon.setBackground(ColorHolder.helpViewsBackgroundColor);
			}
			GridData iconData = new GridData();
			iconData.widthHint = 16;
			iconData.heightHint = 16;
			labelIcon.setLayoutData(iconData);
			
			Label labelText = new Label(errorComposite, SWT.NONE);
			labelText.setText(heading);
			GridData textData = new GridData();
			labelText.setLayoutData(textData);
			labelText.setData(object);
			labelText.setBackground(ColorHolder.helpViewsBackgroundColor);
			labelText.addMouseListener(this);
			labelText.setCursor(handCursor);
			labelText.setFont(FontsHolder.BASIC_GROUP_FONT);
			
			// The message spans both columns and must stay the third child, since merging finds it
			// by index 2.
			Label messageText = new Label(errorComposite, SWT.NONE);
			messageText.setText(message);
			GridData msgData = new GridData(GridData.FILL_HORIZONTAL);
			msgData.horizontalSpan = 2;
			messageText.setLayoutData(msgData);
			messageText.setBackground(ColorHolder.helpViewsBackgroundColor);
			messageText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			if(isError) {
				errorComposites.put(object.hashCode(), errorComposite);
			} else {
				warningComposites.put(object.hashCode(), errorComposite);
			}
			result = true;
		} else {
			Composite comp = null;
			if(isError) {
				comp = errorComposites.get(object.hashCode());
			} else {
				comp = warningComposites.get(object.hashCode());
			}
			Label messageText = (Label)comp.getChildren()[2];
			// The check is a substring match: a message 'missing' is skipped when the row already
			// reads 'missing target', and an identical message is never added twice.
			if(messageText.getText().indexOf(message) == -1) {
				messageText.setText(messageText.getText().trim() + System.getProperty("line.separator") + message);
			}
			if(isError) {
				errorComposites.put(object.hashCode(), comp);
			} else {
				warningComposites.put(object.hashCode(), comp);
			}
		}
		if(layout) {
			layoutCheckComposite();
		}
		return result;
	}

	/**
	 * Uses the content's freshly computed preferred size as the scroll area's minimum size, then
	 * lays out the rows.
	 */
	private void layoutCheckComposite() {
		Point p = checkComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		sc.setMinHeight(p.y);
		sc.setMinWidth(p.x);
		checkComposite.layout();
	}
	public void checkProject() {
		removeErrorLinks();
		Vector<ConsistencyCheckError> errors = ConsistencyChecker.checkProject();
		showErrors(errors);
	}
	/**
	 * Makes two passes, errors then warnings, skipping blank messages. Only new rows count toward
	 * the limit of 100, so three errors on one object count once. When the 100th new row is built
	 * the '...' marker is added and the method returns, so 100 errors on distinct objects leave no
	 * room for warnings.
	 */
	public void showErrors(Vector<ConsistencyCheckError> errors) {
		int count = 0;
		int maxShowing = 100;
		for(int i = 0; i < errors.size(); i++) {
			ConsistencyCheckError error = errors.elementAt(i);
			if(error.isError && !error.message.trim().equals("")) {
				boolean added = addLink(error.message, error.object, true, false);
				if(added) {
					count++;
				}
				if(count == maxShowing) {
					showDotsLabel();
					return;
				}
			}
		}
		for(int i = 0; i < errors.size(); i++) {
			ConsistencyCheckError error = errors.elementAt(i);
			if(!error.isError && !error.message.trim().equals("")) {
				boolean added = addLink(error.message, error.object, false, false);
				if(added) {
					count++;
				}
				if(count == maxShowing) {
					showDotsLabel();
					return;
				}
			}
		}
		// The no-errors message appears only for an empty list; a list whose messages are all
		// blank shows nothing.
		if(errors.size() == 0) {
			showOKLabel();
		}
		layoutCheckComposite();
	}
	private void showDotsLabel() {
		dotsLabel = new Label(checkComposite, SWT.NONE);
		dotsLabel.setText("...");
		dotsLabel.setBackground(ColorHolder.helpViewsBackgroundColor);
		layoutCheckComposite();
	}
	private void showOKLabel() {
		okLabel = new Label(checkComposite, SWT.NONE);
		GridData gd = new GridData();
		gd.verticalIndent = 25;
		okLabel.setLayoutData(gd);
		okLabel.setText(Messages.getString("consistency.check.no.errors"));
		okLabel.setBackground(ColorHolder.helpViewsBackgroundColor);
		layoutCheckComposite();
	}
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Runs the chosen check synchronously under a wait cursor, then restores the shell's previous
	 * cursor and disposes the wait cursor created for this click.
	 */
	public void widgetSelected(SelectionEvent e) {
		Cursor standard = Display.getDefault().getActiveShell().getCursor();
		Cursor busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
		Display.getCurrent().getActiveShell().setCursor(busy);
		if(e.getSource().equals(currentViewButton)) {
			checkCurrentView();
		} else if(e.getSource().equals(panelButton)) {
			checkPanel();
		} else if(e.getSource().equals(projectButton)) {
			checkProject();
		}
		Display.getCurrent().getActiveShell().setCursor(standard);
		busy.dispose();
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Opens the object stored on the clicked heading. Applications in a panel or container, and
	 * cross-referenced applications or operations, open in the template editor. Other applications
	 * open the page editor on their parent. Containers open the navigation editor on their parent
	 * and panels on themselves, while screens open the page editor. Operations under a screen
	 * first get their sub page selected; other operations open nothing.
	 */
	public void mouseDown(MouseEvent e) {
		if(e.getSource() instanceof Label) {
			IObject obj = (IObject)((Label)e.getSource()).getData();
			//Open the object in context
			if(obj instanceof IApplication && (obj.getParent() instanceof IPanel
					|| obj.getParent() instanceof IContainer
					|| obj.isCrossReference())) {
				EditorChanger.setActiveEditor("template.editor", obj);
			} else if(obj instanceof IOperation && obj.isCrossReference()) {
				EditorChanger.setActiveEditor("template.editor", obj);
			} else if(obj instanceof IApplication) {
				EditorChanger.setActiveEditor("page.editor", obj.getParent());
			} else if(obj instanceof IOperation) {
				if(obj.getParent() instanceof IScreen){
					IScreen parent = (IScreen)obj.getParent();
					int index = -1;
					Vector<IObject> children = null;
					// Selects sub pages 0, 1, 2 and on until one lists the operation among its
					// children, so an operation on the third sub page stops at index 2. When
					// selectSubPage fails, page 0 is selected again and the loop ends.
					do {
						index = index + 1;
						boolean opened = parent.selectSubPage(null, index);
						if(!opened) {
							parent.selectSubPage(null, 0);
							break;
						}
						children = parent.getCurrentPageChildren();
					} while(children == null || !children.contains(obj));
					EditorChanger.setActiveEditor("page.editor", parent);
				return;
				}
			} else if(obj instanceof IContainer) {
				EditorChanger.setActiveEditor("navigation.editor", obj.getParent());
			} else if(obj instanceof IPanel) {
				EditorChanger.setActiveEditor("navigation.editor", obj);
			} else if(obj instanceof IScreen) {
				EditorChanger.setActiveEditor("page.editor", obj);
			}
		}
	}

	public void mouseUp(MouseEvent e) {

	}

	/**
	 * Disposes the content with all buttons and rows, and the shared hand cursor; fields are
	 * nulled so a second call does nothing.
	 */
	public void dispose() {
		if(checkComposite != null) {
			checkComposite.dispose();
			checkComposite = null;
		}
		if(handCursor != null) {
			handCursor.dispose();
			handCursor = null;
		}
		
	}

}
