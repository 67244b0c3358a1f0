/*
 * Builds the IR remote control page: a title, a sortable three-column list of IR functions (name,
 * value, taught check box), reset and teach-in buttons in the last grid column, and a teach-in
 * progress panel. As IRRemoteControlListener it receives function lists and updates from the
 * remote control, and these callbacks hand their list work to the Qt thread through invokeAndWait
 * or invokeLater. Button state follows the taught flag of the selected or highlighted function,
 * and a teach-in keeps the progress panel visible until stopTimer hides it.
 */
package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.irda.IRFunction;
import com.zennotec.cp.app.irda.IRRemoteControlListener;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Comparator;

/**
 * Main panel class for application IR Remote Control
 * 
 * @see IRRemoteControlListener
 */
public class IRRemoteControlMainPanel extends KPanel implements IRRemoteControlListener {
    KList list;
    
    private KPushButton reset;
    private KPushButton teachIn;
    
    ProgressPanel progress;

    /**
     * Keys resolved through the localizer's getLocalizedProperty; the page title itself comes from
     * getTitle instead.
     */
    public final static String TITLE = "TITLE"; //$NON-NLS-1$
    public final static String FUNCTION = "HEADER.FUNCTION"; //$NON-NLS-1$
    public final static String VALUE = "HEADER.VALUE"; //$NON-NLS-1$
    public final static String ASSIGNED = "HEADER.ASSIGNED"; //$NON-NLS-1$
    public final static String RESET = "BUTTON.RESET"; //$NON-NLS-1$
    public final static String TEACH_IN = "BUTTON.TEACHIN"; //$NON-NLS-1$
    
    public IRRemoteControlMainPanel(ApplicationContext ctx) {
        super();
        
        this.setSize(GUIConstants.getApplicationPageSize());

        // get property strings
        ApplicationLocalizer localizer = ctx.getApplicationService().getLocalizer();
        // set app title
        final KPageTitle title = new KPageTitle(localizer.getTitle());
        title.setSize(GUIConstants.getPageTitleSize());
        this.add(title);
        
        // Column widths are 300, 200 and 100; each column gets its own comparator so the list can
        // sort by any of them.
        final KListColumn[] columns = new KListColumn[3];
        columns[0] = new KListColumn(localizer.getLocalizedProperty(FUNCTION), 300);
        columns[0].setSorter(new Comparator() {
            public int compare(Object element1, Object element2) {
                final IRFunction function1 = (IRFunction)element1;
                final IRFunction function2 = (IRFunction)element2;
                
                return compareFunctionNames(function1, function2);
            }
        });
        columns[1] = new KListColumn(localizer.getLocalizedProperty(VALUE), 200);
        // Values compare as strings, so ordering is lexicographic rather than numeric: "10" sorts
        // before "9" because '1' precedes '9'.
        columns[1].setSorter(new Comparator() {
            public int compare(Object element1, Object element2) {
                final String value1 = String.valueOf(((IRFunction)element1).getValueAsString());
                final String value2 = String.valueOf(((IRFunction)element2).getValueAsString());
                
                if(value1 == null) {
                    return value2 == null ? 0 : 1;
                }
                else {
                    return value2 == null ? -1 : value1.compareTo(value2);
                }
            }
        });
        columns[2] = new KListColumn(localizer.getLocalizedProperty(ASSIGNED), 100);
        // Untaught functions sort before taught ones, since a taught first element returns 1;
        // functions with the same flag fall back to name order, so two taught functions "Light"
        // and "Blind" come out Blind, Light.
        columns[2].setSorter(new Comparator() {
            public int compare(Object element1, Object element2) {
                final IRFunction function1 = (IRFunction)element1;
                final IRFunction function2 = (IRFunction)element2;
                
                final boolean value1 = function1.isTaught();
                final boolean value2 = function2.isTaught();
                return value1 == value2 ? compareFunctionNames(function1, function2) : (value1 ? 1 : -1);
            }
        });
        columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        // getCellComponent creates a KLabel for columns 0 and 1 and a KCheckBox for column 2, and
        // updateCellComponent casts reused components to those same types, so the two switches
        // must change together.
        final KListRenderer renderer = new KListRenderer() {
            public KScrollableComponent getCellComponent(KList list, Object element, int column) {
                IRFunction function = (IRFunction)element;
                switch(column) {
                case 0:
                    KLabel name = new KLabel();
                    // Scenes show the name the remote control localizes from the scene's unique
                    // id; other functions show their own name, matching the order used by
                    // compareFunctionNames.
                    if(function.isScene()) {
                        name.setText(Activator.irRemoteControl.localizeSceneName(function.getSceneUniqueId()));
                    }
                    else {
                        name.setText(function.getName());
                    }
                    return name;
                case 1:
                    return new KLabel(String.valueOf(function.getValueAsString()));
                case 2:
                    KCheckBox teached = new KCheckBox();
                    teached.setChecked(function.isTaught());
                    teached.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
                    teached.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
                    teached.setManualMode(true);
                    return teached;
                // Any column index other than 0 to 2 yields no component.
                default:
                    return null;
                }
            }
            
            public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
                IRFunction function = (IRFunction)element;
                switch(column) {
                case 0:
                    KLabel name = (KLabel)component;
                    if(function.isScene()) {
                        name.setText(Activator.irRemoteControl.localizeSceneName(function.getSceneUniqueId()));
                    }
                    else {
                        name.setText(function.getName());
                    }
                    break;
                case 1:
                    KLabel value = (KLabel)component;
                    value.setText(String.valueOf(function.getValueAsString()));
                    break;
                case 2:
                    KCheckBox teached = (KCheckBox)component;
                    teached.setChecked(function.isTaught());
                    break;
                }
            }
            
            @Override
            public int getInsetBetweenColumns() {
                return super.COLUMN_INSETS.left;
            }
        };
        list = new KList(columns, renderer, true);
        list.setBounds(AppMetrics.getListBounds());
        this.add(list);
       
        // reset button
        reset = new KPushButton(localizer.getLocalizedProperty(RESET), false, true);
        // Both buttons stay disabled until a list selection or highlight runs updateButtons.
        reset.setEnabled(false);     // disabled by default
        reset.setBounds(AppMetrics.getResetButtonBounds());

        reset.addKActionListener(new KActionListener() {

            public void risingEdge(KAction e) {
                // not used
            }

            public void releasedShort(KAction e) {
                // Resets the selected function on the remote control, then switches the buttons to
                // the untaught state at once without waiting for an update from the remote
                // control.
                Activator.irRemoteControl.reset((IRFunction)list.getSelectedElement());
                
                reset.setEnabled(false);
                teachIn.setEnabled(true);
            }

            // A long release does the same as a short one; risingEdge and longPress do nothing.
            public void releasedLong(KAction e) {
                releasedShort(e);
            }

            public void longPress(KAction e) {
                // not used
            }
            
        });
        
        this.add(reset);

        // teach-in button
        teachIn = new KPushButton(localizer.getLocalizedProperty(TEACH_IN), false, true);
        teachIn.setEnabled(false);   // disabled by default
        teachIn.setBounds(AppMetrics.getTeachInButtonBounds());

        teachIn.addKActionListener(new KActionListener() {

            public void risingEdge(KAction e) {
                // not used
            }

            public void releasedShort(KAction e) {
                // Starts learning for the selected function's id and shows the progress panel;
                // teach-in stays disabled until stopTimer, which teachInTimeout also calls, hides
                // the progress and recomputes the buttons from the current selection.
                Activator.irRemoteControl.learn(((IRFunction)list.getSelectedElement()).getId());

                progress.showProgress();
                teachIn.setEnabled(false);
            }

            public void releasedLong(KAction e) {
                releasedShort(e);
            }

            public void longPress(KAction e) {
                // not used
            }
            
        });
        
        this.add(teachIn);

        progress = new ProgressPanel(localizer);
        
        // The progress panel sits at the x of the last grid column's first cell, directly below
        // the title.
        progress.setPos(GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn()).x(), title.getHeight());
        
        this.add(progress);
        
        // Selection and highlight changes both refresh the buttons from the element at that row.
        list.addKListActionListener(new KListActionListener() {

            public void selectionChanged(KList source, int row, int column, Object element, boolean isHighlighted) {
                updateButtons((IRFunction)element);
            }

            public void highlightChanged(KList source, int row, Object element) {
                updateButtons((IRFunction)element);
            }
            
        });
    }

	/**
	 * Orders by displayed name, using the same localized scene name as the renderer; null names
	 * sort last, and non-null names use String.compareTo, which is case-sensitive, so "TV" sorts
	 * before "fan" because uppercase letters have lower code points.
	 */
	private static int compareFunctionNames(
		IRFunction function1,
		IRFunction function2) {
		final String name1 = function1.isScene() ? Activator.irRemoteControl.localizeSceneName(function1.getSceneUniqueId()) : function1.getName();
		final String name2 = function2.isScene() ? Activator.irRemoteControl.localizeSceneName(function2.getSceneUniqueId()) : function2.getName();
		
		if(name1 == null) {
		    return name2 == null ? 0 : 1;
		}
		else {
		    return name2 == null ? -1 : name1.compareTo(name2);
		}
	}
    
    /**
     * Initialize IR function list
     * 
     * @param functions
     */
    public void setFunctions(final IRFunction[] functions) {
        // invokeAndWait blocks the calling thread until the list is refilled and sorted on column
        // 0, so the load job in IRRemoteControlGUI.windowOpened finishes only after the rows are
        // in place.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                list.removeAllElements();
                list.addElements(functions);
                list.setSortedColumn(0, 1);
            }
        });
    }
    
    /**
     * Update IR function value
     * 
     * @param function
            [in] Updated IR function
     */
    public void setFunction(final IRFunction function) {
        // Runs asynchronously, so the caller does not wait for the row to be redrawn.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                list.updateElement(function);
            }
        });
    }
    
    /**
     * Hide the teach-in progress and update the buttons for the selected function
     */
    public void stopTimer() {
        // Queued on the Qt thread; the buttons are recomputed from whatever element is selected
        // when it runs.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                progress.hideProgress();
                updateButtons((IRFunction)list.getSelectedElement());
            }
        });
    }
    
    /**
     * Runs on the calling thread without marshalling; callers here are the list listener callbacks
     * and the Qt-thread runnables in this class. A taught function enables reset only, an untaught
     * one enables teach-in only.
     */
    final void updateButtons(final IRFunction function) {
        if(function.isTaught()) {
            reset.setEnabled(true);
            teachIn.setEnabled(false);
        }
        else {
            reset.setEnabled(false);
            teachIn.setEnabled(true);
        }
    }
	public void setHighlightedFunction(final IRFunction function) {
		QCoreApplication.invokeLater(new QTRunnable() {

			public void safeRun() {
				// An index of -1 means the function is not in the list, and then neither the
				// selection nor the buttons change.
				int index = list.getElementIndex(function);
				if(index != -1) {
					list.setSelectedRow(index);
					list.scrollToChild(index);
					updateButtons(function);
				}
			}
			
		});
	}
	
    protected void teachInTimeout() {
        stopTimer();
    }
    
    /**
     * Used by IRRemoteControlGUI as the component passed to the wait dialog while functions load.
     */
    protected KComponent getList() {
        return list;
    }
}
