/*
 * Implements a drop-down selector: a push button showing the current string sits above a
 * single-column list of strings that stays hidden until a release on the button opens it through a
 * KSelectboxDialog. The KExpandable side (getMaxAnimationFrames, animateComponent and the
 * handleComponent hooks) sizes the list, grows it frame by frame, and swaps icons and background.
 * A picked row arrives as highlightChanged, which copies the text onto the button, closes the
 * dialog and notifies change listeners. The isOpen flag is set by the first animation frame above
 * 1 and cleared on close, and it decides whether a release opens or closes.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.basic.ui.KListRowUI;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.dialogs.KExpandable;
import com.zennotec.cp.app.gui.dialogs.KSelectboxDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QLine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KSelectbox extends KActionPanel implements KListActionListener, KExpandable, KListScrollListener {

	private final static int FUNCTION_LINE_HEIGHT = 1;

	/**
	 * Button insets for 9-inch screens and for other screens, picked with KUtils.is9Inch().
	 */
	private final static KInsets BUTTON_INSETS_9 = new KInsets(0, 12, 18, 44);
	private final static KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 56);
	
	/**
	 * Right-to-left copies of the button insets, built by passing the left-to-right instance's
	 * fields back in the order top, right, bottom, left.
	 */
	private final static KInsets BUTTON_INSETS_9_RTL = new KInsets(BUTTON_INSETS_9.top, 
			BUTTON_INSETS_9.right, BUTTON_INSETS_9.bottom, BUTTON_INSETS_9.left);
	private final static KInsets BUTTON_INSETS_12_RTL = new KInsets(BUTTON_INSETS_12.top, 
			BUTTON_INSETS_12.right, BUTTON_INSETS_12.bottom, BUTTON_INSETS_12.left);
	
	private final static KInsets LABEL_INSETS_9 = new KInsets(0, 12, 0, 12);
	private final static KInsets LABEL_INSETS_12 = new KInsets(0, 15, 0, 15);
  
    private KPushButton  	button;
    private KList 			list;
    private KListColumn 	listColumn;
    /**
     * Created lazily by addKChangeListener and nulled by release.
     */
    private List 			changeListeners;
    private boolean 		isOpen;
    
    /**
     * Created on the first expand and created again only once disposed, so one dialog is reused
     * across open/close cycles.
     */
    private KSelectboxDialog 	dialog;
    /**
     * Refreshed on every expand and read by getMaxAnimationFrames to bound the list height.
     */
    private KDialog 			parentDialog;
    	
    public KSelectbox() {
    	super("Selectbox");
    	
    	// The size must be set before the gradients below, which span getHeight().
    	setSize(GUIConstants.getApplicationButtonSize());
    	setFunctionLineHeight(FUNCTION_LINE_HEIGHT);
    	
    	setFont(KSkinManager.getFont("PushButton", "Font"));
    	setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Background",
				0, 0, 0, (int) getHeight())));
    	setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Disabled Background",
				0, 0, 0, (int) getHeight())));
    	
    	listColumn = new KListColumn("", 1);
    	// Each element is cast to String and shown as a KLabel, so the list may hold only strings.
    	final KListRenderer listRenderer = new KListRenderer() { 
    		public KScrollableComponent getCellComponent(final KList aList, final Object element, final int i) {
    			final KLabel label = new KLabel((String) element);
    			label.setTextInsets(KUtils.is9Inch() ? LABEL_INSETS_9 : LABEL_INSETS_12);
	    		return label;
	    	}
	    	
	    	public boolean isVisibleHeader() {
	    		return false;
	    	}
	    	
	    	public boolean hasRoundedEdges() {
	    		return false;
	    	}
	    	
	    	public boolean hasShadowEffect() {
	    		return false;
	    	}
    	};
    	
    	list = new KList(new KListColumn[]{ listColumn }, listRenderer, true);
    	list.setScrollListener(this);
    	list.setFont(getFont());
    	// The list sits directly below the panel's button area and stays hidden until the first
    	// animation frame above 1.
    	list.setPosition(0, getHeight());
    	list.setWidth(getWidth());
    	list.setVisible(false);
    	
    	list.addKListActionListener(this);
    	add(list);
    	
    	final boolean isRTL = isRTL();
    	
    	button = new KPushButton(null);
    	button.setBounds(0, 1, getWidth(), getHeight() - 1);
    	button.setPressedBackgroundBrush(getPressedBackgroundBrush());
    	button.setBackgroundBrush(getPressedBackgroundBrush());
    	button.setFont(getFont());
    	button.setVerticalArrangement(false);
    	button.setInsets(KUtils.is9Inch() ? isRTL ? BUTTON_INSETS_9_RTL : BUTTON_INSETS_9 : 
    											isRTL ? BUTTON_INSETS_12_RTL : BUTTON_INSETS_12);
    	button.setHorizontalAlignment(ALIGNMENT_LEFT);
    	button.setVerticalAlignment(ALIGNMENT_BOTTOM);
    	
    	final KMultipartImage icon = getOpenIcon();
    	button.setAdditionalIcon(icon);
    	
		// The icon is vertically centred; for example, a 59-pixel button and a 24-pixel icon give
		// posY = 35 / 2 = 17.
		final int posX = isRTL ? button.getInsets().right : 
								 (int) (button.getWidth() - (button.getInsets().right + icon.getWidth()) / 2);
		final int posY = (int) (button.getHeight() - icon.getHeight()) / 2;
    	
    	button.setAdditionalIconPos(new KPoint(posX, posY));
    	
    	add(button);
    	// Stays disabled until addElement accepts a first non-blank string.
    	button.setEnabled(false);
    }
    
    /**
     * Button and list are nulled here, so no other method may be called afterwards; a shown dialog
     * is hidden, an unshown one destroyed.
     */
    public void release() {
		button = null;
		list = null;
		listColumn = null;
		if (changeListeners != null) {
			changeListeners.clear();
			changeListeners = null;
		}
		
    	if (dialog != null) {
    		if (dialog.isShown()) {
    			dialog.hideDialog();
    		} else {
    			dialog.destroy();
    		}
    		
    		dialog = null;
    	}
    	
		super.release();
    }

    /**
     * Null or blank strings are ignored. While the button has no text, as after construction or
     * removeAllElements, the added element becomes the selected row and the button label.
     */
    public void addElement(final String element) {
    	if (element != null && element.trim().length() > 0) {
	        list.addElement(element);
	        if (button.getText() == null) {
	        	list.setSelectedRow(list.getElementsCount() - 1);
	        	button.setText(element);
	        }
	        
	        button.setEnabled(true);
    	}
    }

    public int getElementsCount() {
        return list.getElementsCount();
    }

    /**
     * Clearing the text makes the next addElement select its element.
     */
    public void removeAllElements() {
        list.removeAllElements();
        button.setText(null);
        button.setEnabled(false);
    }

    /**
     * Listeners fire only when the index differs from the current selection, with the event type
     * -1.
     */
    public void setSelection(final int index) {
    	if (index != list.getSelectedIndex()) {
    		list.setSelectedRow(index);
    		button.setText((String) list.getSelectedElement());
    		fireKChangeListeners(index);
    	}
    }

    /**
     * A natural String-order comparator is installed once and reused; sortDirection is passed to
     * KList unchanged.
     */
    public void sortElements(final int sortDirection) {
        if (listColumn.getSorter() == null) {
            listColumn.setSorter(new Comparator() {
                public int compare(final Object o1, final Object o2) {
                    return (((Comparable) (String) o1).compareTo(o2));
                }
            });
        }
        list.setSortedColumn(listColumn, sortDirection);    	
    }

    public int getSelection() {
        return list.getSelectedIndex();
    }
    
    public String getSelectedElement() {
    	return (String) list.getSelectedElement();
    }

    private KMultipartImage getOpenIcon() {
    	return KSkinManager.getImage("03", "072");
    }
    
    private KMultipartImage getCloseIcon() {
    	return KSkinManager.getImage("03", "073");        	
    }
    
    //
    // KListActionListener
    //
    public void highlightChanged(final KList source, final int row, final Object element) {
    	// User picks arrive here: the label is updated first, then the dialog closes, then
    	// listeners get the row index.
    	button.setText((String) element);
    	closeComponent();
    	fireKChangeListeners(row);
    }
    
    public void selectionChanged(final KList source, final int selectedRow, final int actionKey,
    		final Object element, final boolean isRepainted) {
    }
    
    //
    // KChangeListener
    //
    public void addKChangeListener(final KChangeListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null) {
            if (changeListeners == null) {
                changeListeners = new ArrayList(3);
            }

            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }  
        }
    }
    
    public void removeKChangeListener(final KChangeListener listener) {
        if (changeListeners != null) {
            changeListeners.remove(listener);
        }
    }

    void fireKChangeListeners(final int value) {
    	fireKChangeListeners(value, -1);
    }
    
    /**
     * One event is shared by all listeners; an exception from one listener is printed and the loop
     * carries on to the rest.
     */
    void fireKChangeListeners(final int value, final int type) {
        if (changeListeners != null) {
	        final KChangeEvent event = new KChangeEvent(this, -1, type, value);
	        for (int i = 0; i < changeListeners.size(); i++) {
	            try {
		            final KChangeListener listener = (KChangeListener) changeListeners.get(i);
		            if (listener != null) {
		                listener.stateChanged(event);
		            }
				} catch (Exception ex) {
					// omit: usercode
					ex.printStackTrace();
				}
	        }
        }
    }

    //
    // Component logic
    //
    public int getMaxAnimationFrames() {
        // Returns the list height the opening animation grows to. The full height is element count
        // × row height plus one cell. If that exceeds the visible height, the list gets visible
        // height minus one cell. Otherwise, without a parent dialog, the bottom is stepped in
        // cell+gap steps from the next cell boundary until it covers the full height, capped at
        // the visible height. Example: cell 60, row 50, 3 elements → 210; offset 20 gives top 80,
        // then 146, then 212, minus 60 → 152. Inside a dialog the result is 210 − 60 = 150.
        final int cellHeight = (int) Math.round(GUIConstants.getApplicationButtonSize().height());
        final int visibleHeight = (int) (parentDialog != null ? parentDialog.getHeight() :
        		Math.round(GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1)));
		// A row must be selected, as the first accepted addElement guarantees, since its UI
		// supplies the row height.
		final KListRowUI ui = (KListRowUI) list.getSelectedRow().getComponentUI();
		final int rowHeight = ui.ROW_HEIGHT;        	        
        final int totalHeight = list.getElementsCount() * rowHeight + cellHeight;
        
        final int adjustment = visibleHeight - cellHeight;
        if (totalHeight > visibleHeight) {
        	fixListBrush(adjustment);
            return adjustment;
		}
    	
        int top = totalHeight;
        if (parentDialog == null) {
        	top = cellHeight + getOffsetY(scenePos().y());
           	final int cellVGap = KUtils.is9Inch() ? 5 : 6;
        	while (top < totalHeight) {
        		top += cellHeight + cellVGap;
        	}
        
        	if (top > visibleHeight) {
    			top = visibleHeight;
    		}
		}
        
		top -= cellHeight;	                     				
		fixListBrush(top);	                     				        
	
        return top;
    }
    
    // distance from the selectbox's position within its cell raster to the next cell boundary
    private static int getOffsetY(final double sceneY) {
        // Example: page title height 59 and sceneY 200 give offset 140; with button 60 and gap 6
        // it drops to 74, then 8, and the result is 66 − 8 = 58.
        int offset = (int) Math.round(sceneY - (GUIConstants.getPageTitleSize().height() + 1.0));
        final int buttonHeight = (int) Math.round(GUIConstants.getApplicationButtonSize().height());
        	                       
       	final int cellVGap = KUtils.is9Inch() ? 5 : 6;
        
       	while (offset > buttonHeight) {
	      	offset -= buttonHeight + cellVGap;
	    }
	        		
	    return buttonHeight + cellVGap - offset;    
    }
    
    /**
     * The list gradient runs from 0 to the list's final height, so it is rebuilt whenever that
     * height is computed.
     */
    private void fixListBrush(final int maxBottomY) {
    	list.setBackgroundBrush(new QBrush(
                KSkinManager.getLinearGradient("SelectionList", "Background", 0, 0, 0, maxBottomY)));               	        	
    }
    
	private void expandComponent() {        		
		parentDialog = getParentDialog();
		
        // The bottom limit is the parent dialog's lower edge in scene coordinates, or else the
        // page title plus the cell rows down to the one after the last.
        final int height = (int) (parentDialog != null ?
        		parentDialog.scenePos().y() + parentDialog.getHeight() :
                	GUIConstants.getPageTitleSize().height() + 1.0 + 
                		GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1));

		if (dialog == null || dialog.isDisposed()) {
	    	dialog = new KSelectboxDialog(this);

    		// A newly created dialog gets its list rows repainted before opening.
    		final List children = list.getScrollPanel().getChildren();
    		for (int i = 0; i < children.size(); i++) {
				((KComponent) children.get(i)).repaint();
			}
		}

        dialog.openAnimated(height);
	}
    
	/**
	 * Walks up the parent chain and returns the nearest KDialog, or null at the top.
	 */
	public KDialog getParentDialog() {
		KComponent component = getParent();
		
		while (component != null) {
			if (component instanceof KDialog) {
				return (KDialog) component;
			}
			
			component = component.getParent();
		}
		
		return null;
	}
	
    private void closeComponent() {
        if (dialog != null) {
            dialog.closeAnimated();
        }
    }
    
    private boolean isOpen() {
    	return isOpen; 
    }
    
    /**
     * Null while closed; otherwise a full-width line one pixel above the list top, computed on
     * first use and then kept.
     */
    public QLine getSeparator() {
    	if (!isOpen()) {
    		return null;
    	}
    	
		if (separator == null) {
			final int y = (int) list.y() - 2 + 1;
			separator = new QLine(0, y, (int) getWidth(), y);
		}
		
		return separator;
    }

    /**
     * Frames of 1 or less hide the list; larger frames show it at that height, and the first one
     * marks it open and switches to the frame background. Returns the total height, e.g. button 60
     * + frame 150 = 210.
     */
    public int animateComponent(final int frame) {
        if (frame <= 1) {
        	list.setVisible(false);
        } else {
        	if (!isOpen) {
        		isOpen = true;
				setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame", "Background",
						0, 0, 0, (int) button.getHeight())));
			}
        	
        	list.setVisible(true);
            list.setHeight(frame);
        }
        
        return (int) GUIConstants.getApplicationButtonSize().height() + frame;
    }

    /**
     * Rows become selectable again once the animation ends, and the close icon replaces the open
     * icon.
     */
    public void handleComponentOpened() {
        list.setSelectable(true);
        button.setAdditionalIcon(getCloseIcon());
    }
    
    /**
     * Restores the hidden list, open icon and push-button background, and clears isOpen.
     */
    public void handleComponentClosed() {
    	list.setSelectable(true);
    	list.setVisible(false);
    	
    	button.setTransparent(true);
    	button.setAdditionalIcon(getOpenIcon());
		if (isOpen) {
			isOpen = false;
        	setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Background",
					0, 0, 0, (int) button.getHeight())));
		}
    }
    
    //
    // KActionListener logic
    //
    public void risingEdge(final KAction action) {
        // The button turns opaque while pressed; releasedShort makes it transparent again.
        button.setTransparent(false);
    }
    
    public void longPress(final KAction action) {
    	if (dialog != null) {
    		dialog.stopInactivityTimer();
    	}
    }

    public void releasedLong(final KAction action) { 
        releasedShort(action);
    }
    
    /**
     * A long release is handled the same as a short one, toggling the list by isOpen.
     */
    public void releasedShort(final KAction action) {
        button.setTransparent(true);
        if (isOpen()) {
            closeComponent();
        } else {
            expandComponent();
        }
    }
    
    protected KAction mapActionEvent(final int actionType, final KAction action) {
        return null;
    }    
    
	/**
	 * Rows cannot be picked while the list is animating in either direction.
	 */
	public void handleComponentOpening() {
		list.setSelectable(false);
	}
	
	public void handleComponentClosing() {
		list.setSelectable(false);
	}
	
	public void setHighlighted(final boolean isHighlighted) {
		super.setHighlighted(isHighlighted);
		button.setHighlighted(isHighlighted);
	}
	
	/**
	 * Scrolling pauses the dialog's inactivity timer, and endScroll restarts it.
	 */
	public void startScroll() {
   		if (dialog != null) {
   			dialog.stopInactivityTimer();
   		}
	}

	public void endScroll() {
   		if (dialog != null) {
   			dialog.startInactivityTimer();
   		}
	}    
}
