/*
 * Builds a small horizontal bar of push buttons inside a parent composite and keeps one bar per
 * workbench page in a static map. The constructor creates the bar composite and registers the view
 * under the active page, where getInstance and getActiveInstance later look it up. createButton
 * adds either a flat 20x20 icon button or a 70x20 text button. The bar type is fixed at
 * construction and is only reported back.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ToolBarView {
	public static final int PROJECT_BAR_TYPE = 0;
	public static final int ACTION_BAR_TYPE = 1;
	public static final int PROJECT_BAR_COLUMNS = 4;
	public static final int ACTION_BAR_COLUMNS = 3;
	/**
	 * A later view built under the same page replaces the earlier entry.
	 */
	private static HashMap<Integer, ToolBarView> toolBarViewInstances = new HashMap<Integer, ToolBarView>();

	Composite barComposite = null;
	private int type = PROJECT_BAR_TYPE;

	public ToolBarView(Composite parent) {
		this(parent, PROJECT_BAR_TYPE);
	}

	public ToolBarView(Composite parent, int type) {
		// Any type other than the two constants falls back to the project bar, so 7 becomes
		// PROJECT_BAR_TYPE.
		if ((type != PROJECT_BAR_TYPE) && (type != ACTION_BAR_TYPE)) {
			type = PROJECT_BAR_TYPE;
		}

		this.type = type;

		createPartControl(parent);
		// Kept under the page active now, where a workbench runs, for getInstance.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		if (window != null && window.getActivePage() != null) {
			// With no running workbench or no active page, the view is built but not registered,
			// so getInstance cannot find it.
			toolBarViewInstances.put(new Integer(window.getActivePage().hashCode()), this);
		}
	}

	public int getToolBarType() {
		return type;
	}

	public static ToolBarView getActiveInstance() {
    ToolBarView resultView = null;
    try {
      // Falls back to the first open window when none is active; with no windows, window stays
      // null and getInstance returns null.
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window == null) {
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        if (windows != null && windows.length > 0) {
          window = windows[0];
        }
      }
      resultView = getInstance(window);
    } catch (NullPointerException e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.help", e.getMessage(), null, e));
    }
    return resultView;
  }

	public static ToolBarView getInstance(IWorkbenchWindow window) {
		if (window != null) {
		  IWorkbenchPage activePage = window.getActivePage();
		  // Views are keyed by the hash code of the page, under which the constructor stores them.
		  return toolBarViewInstances.get(new Integer(activePage.hashCode()));
		}
		return null;
	}

	/**
	 * Copies the registered views into a new array in the map's iteration order, which need not
	 * match creation order.
	 */
	public static ToolBarView[] getToolBarViews() {
		Iterator<ToolBarView> iter = ToolBarView.toolBarViewInstances.values()
				.iterator();
		ToolBarView result[] = new ToolBarView[ToolBarView.toolBarViewInstances
				.size()];

		int i = 0;

		while (iter.hasNext()) {
			result[i++] = iter.next();
		}

		return result;
	}

	public void createPartControl(Composite parent) {
		parent.setBackground(ColorHolder.pushButtonColor);

		barComposite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();

		layout.numColumns = 3;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;

		// Buttons flow left to right in a RowLayout, each sized by the RowData given in
		// createButton.
		barComposite.setLayout(new RowLayout());
		barComposite.setBackground(ColorHolder.pushButtonColor);
	}

public Button createButton (Image iconImg) {
    
		Button button = new CButton(barComposite, SWT.PUSH | SWT.FLAT);
    
		button.setLayoutData(new RowData(20, 20));
		button.setBackground(ColorHolder.libraryBackgroundColor);
		button.setForeground(ColorHolder.libraryBackgroundColor);
		button.setImage(iconImg);
		return button;
	}

	
	public Button createButton (String title) {

		Button button = new Button(barComposite, SWT.PUSH);
        
		button.setLayoutData(new RowData(70, 20));
    
		button.setBackground(ColorHolder.libraryBackgroundColor);
		button.setForeground(ColorHolder.libraryBackgroundColor);
		button.setText(title);
		return button;
	}

    // flat button that draws its own frame
    public class CButton extends Button implements PaintListener {

    public CButton (Composite parent, int style) {
      super (parent, style);
      addPaintListener(this);
    }

    /**
     * SWT rejects subclasses of its widgets unless checkSubclass is overridden; the empty body
     * lets CButton extend Button.
     */
    public void checkSubclass () {
    }
    
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // A disabled button takes the system shadow colour, and its frame is redrawn at once.
      if(enabled)
        setForeground(ColorHolder.libraryBackgroundColor);
      else
        setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
      paint();
    }
    
    public void paintControl(PaintEvent e) {
      paint();
    }
    
    private void paint() {
      // Draws a 17 by 17 outline starting at pixel 1, inside the 20 by 20 size set by
      // createButton; the GC is freed after each paint.
      GC gc = new GC(this);
      gc.drawRectangle(1, 1, 17, 17);
      gc.dispose();
    }
  }  
}
