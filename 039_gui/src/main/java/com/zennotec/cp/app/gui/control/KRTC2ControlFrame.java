package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSwipeNavigation;
import com.zennotec.cp.app.gui.basic.KSwipePanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.RTCControl;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KStepSwitchControl;
import com.zennotec.cp.app.gui.control.ui.KRTC2ControlFrameItemUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

public class KRTC2ControlFrame extends KControlFrame implements RTCControl {
   
    public static final int RTC_MODE_OFF = 0;
    public static final int RTC_MODE_STANDBY = 1;
    public static final int RTC_MODE_STANDBY_OVERRIDE = 2;
    public static final int RTC_MODE_ECO = 3;
    public static final int RTC_MODE_ECO_OVERRIDE = 4;
    public static final int RTC_MODE_COMFORT = 5;
    public static final int RTC_MODE_COMFORT_OVERRIDE = 6;
    public static final int RTC_MODE_COMFORT_NOFAN = 7;
    public static final int RTC_MODE_ANTIFREEZE = 8;
    public static final int RTC_MODE_DEWPOINT = 9;
    public static final int RTC_MODE_CONDENSE = 10;
    public static final int RTC_MODE_MALFUNCTION = 11;
    public static final int RTC_MODE_NOT_INITIALIZED = 12;
   
    public static final int RTC_ITEM_OFF = 0;
    public static final int RTC_ITEM_STANDBY = 1;
    public static final int RTC_ITEM_ECO = 2;
    public static final int RTC_ITEM_TEMPERATURE = 3;
    public static final int RTC_ITEM_FAN = 4;
    
    static final double DISABLED_OPACITY = 0.2;
    static final double ENABLED_OPACITY = 1.0;
		
    private final int RTC_CF_WIDTH;
    private final int RTC_CF_HEIGHT;
    private final int MAIN_AREA_HEIGHT;
    
    private final int HEADER_HEIGHT;
    private final int SWIPE_NAVIGATION_Y;
    
    private final int SWIPE_DOT_SPACE;
    private final int SWIPE_DOT_SIZE;
    private final int MANUAL_SWITCH_HEIGHT;
    
    final QPixmap[] MODES_ICONS = new QPixmap[13];                        
    final KMultipartImage FAN_ICON = KSkinManager.getImage("04", "009");

    /** Swipe area of this item */
    private KSwipePanel swipeArea;

    /** Minus button of this item */
    private KIconButton minus;

    /** Plus button of this item */
    private KIconButton plus;

    /** Current mode of this RTC */
    private int currentMode;

    /**
     * <code>true</code> if the user can change the
     * mode of this RTC, <code>false</code> if not
     */
    private boolean enableModeSelection;

    private String temperatureText;
    
    private boolean isCurrentTemperatureEnabled;
    private String currentTemperatureText;
    
    private String fanText;
    private boolean isManualSwitch;
    private boolean isActiveCooling;
    private boolean isActiveHeating;    
    
    private int[] itemsTypes;
    
    private QPixmap stateIcon;
    
   private String stateText;
	
    private boolean rigthToLeft;    
    
    private KSwipeNavigation navigation;
    
    private KMultipartImage fanImage;
    private KMultipartImage fanAutoImage;    
    
    private KLabel rtcStateDisplay;
    private QFontMetricsF fontMetrix;    

    private KRTC2ControlFrameItem noSwipeArea;
    
    /** Saved bounds of minus component, restored when leaving manual switch state */
    private QRectF minusBounds;
    
    /** Saved bounds of plus component, restored when leaving manual switch state */
    private QRectF plusBounds;
    
    /** Separator for manual switch state */
    private QLine separatorManualSwitch;
    
    private KMultipartImage leftManualSwitchIcon;
    private KMultipartImage rightManualSwitchIcon;
    
    /** Saved insets of minus component, restored when leaving manual switch state */
    private KInsets minusInsets;
    
    /** Saved insets of plus component, restored when leaving manual switch state */
    private KInsets plusInsets;
    
    private boolean isManualHeating;
    private boolean isManualCooling;
    
    /** Timer to reset manual switch state to normal */
    private QTimer manualSwitchTimer;
    
    /** Timer for choosing temperature item when FAN is selected */
    private QTimer fanSelectionTimer;

    private boolean isCooling;

    /**
     * Timer to switch betwen label and arrows when the current
     * temperature is shown and then hidden again
     */
    private QTimer currentTemperatureTimer;
    
    public KRTC2ControlFrame() {
        super(2, false);
        
        RTC_CF_WIDTH = KUtils.is9Inch() ? 191 : 244;
        RTC_CF_HEIGHT = KUtils.is9Inch() ? 156 : 220;
        HEADER_HEIGHT = KUtils.is9Inch() ? 26 : 35;
        MAIN_AREA_HEIGHT = KUtils.is9Inch() ? 81 : 119;
        SWIPE_NAVIGATION_Y = KUtils.is9Inch() ? 70 : 99;
        
        SWIPE_DOT_SPACE = KUtils.is9Inch() ? 6 : 8;
        SWIPE_DOT_SIZE = KUtils.is9Inch() ? 3 : 4;
        MANUAL_SWITCH_HEIGHT = KUtils.is9Inch() ? 121 : 169;
        
        // Mode icons
        MODES_ICONS[RTC_MODE_OFF] = 
                KSkinManager.getImage("03", "058").getFrame(0);
        MODES_ICONS[RTC_MODE_STANDBY] = 
                KSkinManager.getImage("03", "060").getFrame(0);
        MODES_ICONS[RTC_MODE_STANDBY_OVERRIDE] = 
                KSkinManager.getImage("03", "060").getFrame(0);
        MODES_ICONS[RTC_MODE_ECO] = 
                KSkinManager.getImage("03", "057").getFrame(1);
        MODES_ICONS[RTC_MODE_ECO_OVERRIDE] = 
                KSkinManager.getImage("03", "057").getFrame(0);
        MODES_ICONS[RTC_MODE_COMFORT] =
                KSkinManager.getImage("03", "061").getFrame(0);
        MODES_ICONS[RTC_MODE_COMFORT_OVERRIDE] =
            KSkinManager.getImage("03", "061").getFrame(0);
        MODES_ICONS[RTC_MODE_COMFORT_NOFAN] =
            KSkinManager.getImage("03", "061").getFrame(0);
        MODES_ICONS[RTC_MODE_ANTIFREEZE] = 
                KSkinManager.getImage("03", "164").getFrame(0);
        MODES_ICONS[RTC_MODE_DEWPOINT] =
            KSkinManager.getImage("03", "165").getFrame(0);
        MODES_ICONS[RTC_MODE_CONDENSE] = 
                KSkinManager.getImage("03", "166").getFrame(0);
        MODES_ICONS[RTC_MODE_MALFUNCTION] = 
            KSkinManager.getImage("03", "180").getFrame(0);        
        MODES_ICONS[RTC_MODE_NOT_INITIALIZED] = 
                KSkinManager.getImage("03", "181").getFrame(1);
        
        leftManualSwitchIcon = KSkinManager.getImage("03", "067");
        rightManualSwitchIcon = KSkinManager.getImage("03", "066");
        
        // Set new size
        setSize(RTC_CF_WIDTH, RTC_CF_HEIGHT);
        
        // Function line color for temperature
        setFunctionLineColor(KSkinManager.getColor("ControlFrame",
                "Function Line Temperature"));
        
        // Item shown when mode selection is disabled
        noSwipeArea = new KRTC2ControlFrameItem(this, -1);
        // Same bounds as the swipe area; only one of the two is visible at a time.
        noSwipeArea.setBounds(0, HEADER_HEIGHT, RTC_CF_WIDTH, MAIN_AREA_HEIGHT);

        // Configure swipe area
        swipeArea = new KSwipePanel(false);
        swipeArea.setBounds(0, HEADER_HEIGHT, RTC_CF_WIDTH, MAIN_AREA_HEIGHT);
        
        // Item name
        add(super.headline);
  			        
        // Fan state display
		rtcStateDisplay = new KLabel("");
        rtcStateDisplay.setTextInsets(KUtils.is9Inch() ? new KInsets(2, 3, 1, 3) : new KInsets(3, 4, 3, 6));
        rtcStateDisplay.setHorizontalAlignment(KLabel.ALIGNMENT_RIGHT);
        rtcStateDisplay.setVerticalAlignment(KLabel.ALIGNMENT_BOTTOM);
        rtcStateDisplay.setZValue(7.0);
        rtcStateDisplay.setFont(KSkinManager.getFont("ControlFrame", "State Display Font"));
        rtcStateDisplay.setForeground(KSkinManager.getColor("ControlFrame","State Display Color"));
        rtcStateDisplay.setDisabledForeground(KSkinManager.getColor("ControlFrame","State Display Color Disabled"));
        add(rtcStateDisplay);        
        
		// Add swipe area
	    add(swipeArea);
	    add(noSwipeArea); 	    
				
		addTouchButtons();
		
		// Separator
		int separatorX = (int) (getWidth() - 2.0)
				/ 2;
		int separatorY = (int) getHeight()
				- (super.is9Inch ? 45 : 62);
		separator = new QLine(separatorX, separatorY, separatorX,
				(int) getHeight());				
	    					
		// Update timers and state when another item is swiped in
		swipeArea.addKChangeListener(new KChangeListener() {

			@Override
			public void stateChanged(KChangeEvent event) {

				// When the fan item is swiped in, a timer later returns to the temperature item;
				// any other item cancels it.
				int selectedItemType = getSelectedItemType();
				if (selectedItemType == RTC_ITEM_FAN) {
					startFanSelectionTimer();
				} else {
					stopFanSelectionTimer();
				}
				updateCurrentTemperature();
				updateSwipeState();
			}
		});
		
		// Called after the buttons exist, since setRTL swaps their bounds.
		if (isRTL()) {
			setRTL(true);
		}
		
		fanImage = KSkinManager.getImage("04", "009");
		fanAutoImage = KSkinManager.getImage("04", "011");
		
		stateIcon = fanImage.getFrame(0);
		
		setStateIcon(stateIcon);			
				
		fontMetrix = new QFontMetricsF(rtcStateDisplay.getFont());
	}
	
	/**
	 * Starts the timer switch
	 * between label and arrows when the current temperature is shown/hidden.
	 */
	private void updateCurrentTemperature() {
		if (isCurrentTemperatureEnabled) {
			int selectedItemType = getSelectedItemType();
			// The alternating display runs only on the temperature or fan item of a unit with a
			// fan item; elsewhere the current temperature text stays shown.
			if (hasFanCoil() && (selectedItemType == RTC_ITEM_TEMPERATURE || selectedItemType == RTC_ITEM_FAN)) {
				startCurrentTemperatureTimer();
				setState(null, stateIcon);
			} else {
				stopCurrentTemperatureTimer();
				setState(stateText, null);
			}
		}
	}
	
	/**
	 * Sets the state text and icon of the state display.
	 * A non-null icon is cleared first before it is set.
	 */
	
	private void setState(String stateText, QPixmap stateIcon) {		
		setState(stateText);
		if (stateIcon != null) {
			// The icon is set to null first, so setting the same pixmap again still counts as a
			// change and is redrawn.
			setStateIcon(null);
		}
		setStateIcon(stateIcon);
	}
			
	/**
	 * Returns true if this thermostat has fan coil configured. 
	 * 
	 * @return true if this thermostat has fan coil configured, <code>false</code> otherwise
	 */
	
	private boolean hasFanCoil() {
		if (itemsTypes != null) {
			for (int i = 0; i < itemsTypes.length; i++) {
				if (itemsTypes[i] == RTC_ITEM_FAN) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Implemented to fire a released short action event. If we are in
	 * ManualSwitchMode event is consumed.
	 * 
	 * @param event
	 *            The QGraphicsSceneMouseEvent which describes the event.
	 */

	@Override
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		// In manual switch the release is consumed; the frame fires no action of its own.
		if (!isManualSwitch()) {
			fireKActionEvent(3, new KAction(this,
					KAction.ACTION_PUSH, event));
			KUtils.refQObject(event);
		}
	}
	
    /**
     * If control frame is in manual switch mode we need different separator. 
     * 
     * @return line or <code>null</code> if there is none
     */
    
    @Override
  	public QLine getSeparator() {
  		if (isManualSwitch()) {
  			if (separatorManualSwitch == null) {
  				int separatorX = (int) (getWidth() - 2.0)/ 2; 				

  				// The manual switch separator runs from the top of the button area down to the
  				// bottom of the frame; it is built once and reused.
  				int manualSwitchY = (int) (getHeight() - MANUAL_SWITCH_HEIGHT);
  				separatorManualSwitch = new QLine(separatorX, manualSwitchY, separatorX,
  				  				(manualSwitchY +  MANUAL_SWITCH_HEIGHT));
  			}
  			return separatorManualSwitch;  			
  		}
  		return super.separator;
  	}
        
    	@Override
	public void setRTL(boolean rigthToLeft) {
		// Swapping the buttons only on a real change keeps repeated calls from swapping them back;
		// the saved bounds are dropped because they describe the old side.
		if (rigthToLeft != this.rigthToLeft) {
			QRectF minusOld = minus.getBounds();
			QRectF plusOld = plus.getBounds();
			
			minus.setBounds(plusOld);
			plus.setBounds(minusOld);			
			
			minusBounds = null;
			plusBounds = null;			
		}
		
		this.rigthToLeft = rigthToLeft;
		super.setRTL(rigthToLeft);
	}

	void updateManualSwitch() {
		// In manual switch both buttons cover the whole lower area, so the swipe area, the mode
		// item, navigation and fan label are all hidden.
		if (isManualSwitch()) {
			minus.setEnabled(true);
			plus.setEnabled(true);
			stateDisplay.setVisible(isCurrentTemperatureEnabled);
			rtcStateDisplay.setVisible(false);
			if (navigation != null) {
				navigation.setVisible(false);
			}
			swipeArea.setVisible(false);
			noSwipeArea.setVisible(false);
		} else {
			updateSwipeState();
		}
	}		
	
	void updateSwipeState()	{
		
		int selectedItem = getSelectedItemType();
		
		// The buttons act only on the temperature and fan items; on mode items they are disabled
		// and the fan state label is hidden.
		if (selectedItem != RTC_ITEM_TEMPERATURE && selectedItem != RTC_ITEM_FAN) {
			minus.setEnabled(false);
			plus.setEnabled(false);
			stateDisplay.setVisible(isCurrentTemperatureEnabled);
			rtcStateDisplay.setVisible(false);			
		} else {
			minus.setEnabled(true);
			plus.setEnabled(true);
			stateDisplay.setVisible(true);
			rtcStateDisplay.setVisible(true);		
		}
		
		if (navigation != null) {
			navigation.setVisible(enableModeSelection);
		}
		swipeArea.setVisible(enableModeSelection);
		// The swipe area and the single mode icon item are shown exclusively, depending on
		// enableModeSelection.
		noSwipeArea.setVisible(!enableModeSelection);
	}
	
	/**
     * Adds the minus and plus touch buttons to this control frame.
     */
    protected void addTouchButtons() {
    	
        // Add touch buttons
        minus = new KIconButton();
        minus.setIcon(getMinusIcon());
        minus.setHighlighted(true);
        minus.addKActionListener(this);
                
        plus = new KIconButton();
        plus.setIcon(getPlusIcon());
        plus.setHighlighted(true);
        plus.addKActionListener(this);   
        
        // Both buttons take half the frame width, side by side.
        addTouchComponents(new KComponent[] { minus, plus },
        	new int[] { RTC_CF_WIDTH / 2, RTC_CF_WIDTH / 2 }, 0);
    }
 
	private boolean releasedManualSwitch(KAction action) {
		
		if (action.getSource() == minus) {
			if (isManualSwitch()) {
				startManualSwitchTimer();
				// A second press on the already active heating side closes manual switch and
				// returns false, so the base class gets no release event for that press.
				if (isManualHeating()) {
					setManualSwitch(false);
					return false;
				}
				// The first press on a side selects it; the timer restart above keeps manual
				// switch open while the user keeps pressing.
				setManualHeating(true);
			} else {
				// Outside manual switch, a plus or minus press restarts the fan selection timer,
				// so the fan item stays selected while it is being adjusted.
				startFanSelectionTimer();
			}
			
		} else if (action.getSource() == plus) {
			
			if (isManualSwitch()) {
				startManualSwitchTimer();
				
				if (isManualCooling()) {
					setManualSwitch(false);
					return false;
				}
				
				setManualCooling(true);
				
			} else {
				startFanSelectionTimer();
			}
		}
		
		return true;
	}

	@Override
	public void releasedShort(KAction action) {
		if (releasedManualSwitch(action)) {
			super.releasedShort(action);
		}
	}

	@Override
	public void releasedLong(KAction action) {
		if (releasedManualSwitch(action)) {
			super.releasedLong(action);
		}
	}

    @Override
    protected int getTouchComponentY() {
    	return super.HEAD_HEIGHT + super.GRAPHICS_OUTPUT_HEIGHT + 2; 
    }
            
    protected KMultipartImage getMinusIcon() {
    	return KSkinManager.getImage("03", "051");
    }
    
    protected KMultipartImage getPlusIcon() {
    	return KSkinManager.getImage("03", "050");
    }    

    @Override
    public void release() {
        minus = null;
        plus = null;
        swipeArea = null;
        if (fanSelectionTimer != null) {
            fanSelectionTimer.dispose();
            fanSelectionTimer = null;
        }
        if (currentTemperatureTimer != null) {
            currentTemperatureTimer.dispose();
            currentTemperatureTimer = null;
        }
        if (manualSwitchTimer != null) {
            manualSwitchTimer.dispose();
            manualSwitchTimer = null;
        }
        super.release();
    }

	@Override
	public void setAccessLevel(int newLevel) {
		minus.setAccessLevel(newLevel);
		plus.setAccessLevel(newLevel);
		
		swipeArea.setAccessLevel(newLevel);
		
		super.setAccessLevel(newLevel);
	}
	
    @Override
	public void setEnabled(boolean enabled) {
        double opacity = enabled ? ENABLED_OPACITY : DISABLED_OPACITY;
        swipeArea.setOpacity(opacity);
        stateDisplay.setOpacity(opacity);
        rtcStateDisplay.setOpacity(opacity);
         
        super.setEnabled(enabled);
    }
	    	
    public void setSelected(int pageIndex) {
		// Out of range indexes and the current page are ignored; the page changes without
		// animation.
		if (pageIndex != swipeArea.getCurrentPage()
				&& 0 <= pageIndex
				&& pageIndex < swipeArea.getChildrenCount()) {
			swipeArea.setCurrentPage(pageIndex, false);
			updateSwipeState();
		}
	}
    
    /**
     * Returns the selected item of this RTC. The index of the item
     * is in the range <code>0 &lt;= result &lt; <i>total items</i></code>.
     * This method will return <code>-1</code> if this RTC is in a special mode.
     *  
     * @return The selected item of this RTC
     */
    public int getSelectedItem() {
    	// In special modes the swipe page is kept but reported as -1, so getSelectedItemType also
    	// yields -1 and the plus and minus buttons are disabled.
    	return !isSpecialMode() ? swipeArea.getCurrentPage() : -1;
    }
    
    /**
     * Returns the selected item type of this RTC.
     * This method will return <code>-1</code> if this RTC is in a special mode,
     * or if there are no items.
     *  
     * @return The selected item type of this RTC
     */
    public int getSelectedItemType() {
    	if (getItemsCount() == 0) {
    		return -1;
    	}
    	
    	int selectedItem = getSelectedItem();
    	
    	return selectedItem == -1 ? -1 : getItem(selectedItem).getItemType();
    }
    
	public int getType() {
		return 14;
	}

	/**
	 * Sets the items for this control frame.
	 * 
	 * @param rtcItemTypes An array with integer elements that correspond to the item 
	 * types. Values can be :
	 * KRTC2ControlFrame.RTC_ITEM_TEMPERATURE, 
	 * KRTC2ControlFrame.RTC_ITEM_FAN, 
	 * KRTC2ControlFrame.RTC_ITEM_STANDBY, 
	 * KRTC2ControlFrame.RTC_ITEM_ECO
	 * KRTC2ControlFrame.RTC_ITEM_OFF 
	 */
	public void setItems(int[] rtcItemTypes) {
		// The array is kept, not copied; hasFanCoil reads it later, so later changes by the caller
		// affect that result.
		itemsTypes = rtcItemTypes;
		// Replacing the items leaves manual switch, restoring button icons and bounds.
		setManualSwitch(false);
		KRTC2ControlFrameItem[] items = new KRTC2ControlFrameItem[rtcItemTypes.length];			
		
		for (int i = 0; i < items.length; i++) {
			items[i] = new KRTC2ControlFrameItem(this, rtcItemTypes[i]);
		}
		
		// This will set the items and remove any existing items
		swipeArea.setComponents(items);
		updateNavigation();
		updateSwipeState();
	}
	
	/**
	 * Returns the items count of this RTC.
	 * 
	 * @return The items count of this RTC.
	 */
	public int getItemsCount() {
		return swipeArea.getChildrenCount();
	}
	
	/**
	 * Returns the item at the specified index.
	 * 
	 * @param itemIndex The index of the item that should be returned
	 * @return The item at the specified index
	 */
	public KRTC2ControlFrameItem getItem(int itemIndex) {
	    return (KRTC2ControlFrameItem) swipeArea.getChild(itemIndex);
	}
	
	/**
	 * Updates the navigation dots
	 */
	
	private void updateNavigation()	{
		navigation = swipeArea.getSwipeNavigation(swipeArea);
		navigation.setDotSpace(SWIPE_DOT_SPACE);
		int itemsCount = swipeArea.getChildrenCount();
		// Width is n dots and n - 1 gaps. With 4 items on the large screen: 4*4 + 8*3 = 40,
		// centred at x = (244 - 40)/2 = 102.
		int navigationWidth = SWIPE_DOT_SIZE * itemsCount
				+ SWIPE_DOT_SPACE * (itemsCount - 1 );
		int navigationX = (RTC_CF_WIDTH - navigationWidth)/2;
		navigation.setBounds(navigationX, SWIPE_NAVIGATION_Y,
				navigationWidth, SWIPE_DOT_SIZE);
	}
	
	/**
	 * Adds the specified change listener to the swipe area of this RTC.
	 * 
	 * @param listener The listener that should be added
	 */
	public void addKChangeListener(KChangeListener listener) {
		swipeArea.addKChangeListener(listener);		
	}
    
    /**
     * Sets the current mode of this RTC. 
     * 
     * @param currentMode The mode that should be displayed
     * @param enableModeSelection <code>true</code> to show the swipe area,
     * <code>false</code> to show only the mode icon
     * 
     * @see KRTC2ControlFrame#MODES_ICONS
     */
    public void setCurrentMode(int currentMode, boolean enableModeSelection) {
    	// Changes only when the mode or the selection flag differs, so repeated identical updates
    	// cost no relayout.
    	if (this.currentMode != currentMode 
    			|| this.enableModeSelection != enableModeSelection) {
    		
    		this.currentMode = currentMode;
    		this.enableModeSelection = enableModeSelection;
    		
    		// currentMode indexes MODES_ICONS directly, so it must lie in 0..12
    		// (RTC_MODE_OFF..RTC_MODE_NOT_INITIALIZED).
    		noSwipeArea.setModeIcon(MODES_ICONS[currentMode]);
    		updateSwipeState();
    	}
    }

    /**
     * Returns the current mode of this RTC
     * 
     * @return The current mode of this RTC
     */
    public int getCurrentMode() {
    	return currentMode;
    }
    
    /**
     * Returns if the current mode is a special mode in which
     * no item is selected.
     * 
     * @return <code>true</code> if the current mode is a special mode,
     * <code>false</code> if normal items are used
     */
    private boolean isSpecialMode() {
    	return currentMode == KRTC2ControlFrame.RTC_MODE_ANTIFREEZE
    				|| currentMode == RTC_MODE_DEWPOINT
    				|| currentMode == RTC_MODE_CONDENSE
    				|| currentMode == RTC_MODE_COMFORT_OVERRIDE
    				|| currentMode == RTC_MODE_ECO_OVERRIDE
    				|| currentMode == RTC_MODE_MALFUNCTION
    				|| currentMode == RTC_MODE_NOT_INITIALIZED
    				|| currentMode == RTC_MODE_STANDBY_OVERRIDE;
    }
    
    /**
     * Sets the text that should be displayed as the
     * target temperature to this RTC.
     * 
     * @param temperatureText The target temperature text
     */
    public void setTemperatureText(String temperatureText) {
    	if (temperatureText != null && !temperatureText.equals(this.temperatureText)) {
    		this.temperatureText = temperatureText;
    		repaintItem(RTC_ITEM_TEMPERATURE);
    	}
    }    	   
    
    public void setCurrentTemperatureEnabled(boolean enabled) {
    	isCurrentTemperatureEnabled = enabled;
    	// The state display is always made visible here, even when the current temperature is
    	// being disabled.
    	this.stateDisplay.setVisible(true);
    	if (!enabled) {
    		stopCurrentTemperatureTimer();
    		setState(null, stateIcon);
    	}
    	updateCurrentTemperature();
    }
    
    public void setCurrentTemperatureText(String currentTemperatureText) {
    	if (currentTemperatureText != null && !currentTemperatureText.equals(this.currentTemperatureText)) {
    		stateText = currentTemperatureText;
    		this.currentTemperatureText = currentTemperatureText;
    		if (isCurrentTemperatureEnabled) {
    			int selectedItemType = getSelectedItemType();
    			if (!(selectedItemType == RTC_ITEM_TEMPERATURE || selectedItemType == RTC_ITEM_FAN)) {
    				// Outside the temperature and fan items the current temperature is shown directly
    				setState(stateText, null);	
    			}			
    		}
    		updateCurrentTemperature();
    	}    	
    }    
    

    /**
     * Returns the target temperature text that's set on this RTC.
     * 
     * @return The target temperature text that's set on this RTC
     */
    public String getTemperatureText() {
    	return temperatureText;
    }

    /**
     * Returns the fan text that's set on this RTC.
     * 
     * @return The fan text that's set on this RTC
     */
    public String getFanText() {
    	return fanText;
    }
    
    /**
	 * Sets the fan text of this RTC and shows it in the state display.
	 * 
	 * @param fanText
	 *            The text that should be displayed
	 */
	public void setFanText(String fanText) {
		setFanText(fanText, true);
	}    

	/**
	 * Sets the fan text of this RTC.
	 * 
	 * @param fanText
	 *            The text that should be displayed
	 * @param showInState true if the text should be shown in the state display
	 */    
	
	public void setFanText(String fanText, boolean showInState) {
		 // Null or unchanged text is ignored, so no repaint and no timer update take place.
		 if (fanText != null && !fanText.equals(this.fanText)) {
		    	this.fanText = fanText;
		    	if (showInState) {
		    		// Width is the text width plus 1 and the label insets; the label is
		    		// right-aligned to end at the left edge of the state display. With a width of
		    		// 40 and the 9 inch insets 3 + 3, the label spans 46 + 6 pixels.
		    		int textWidth = (int) (fontMetrix
							.width(fanText) + 1);
			     	// After the +1 above, textWidth is never 0 for text that measures at least 0,
			     	// so the label is laid out for every non-null new text.
			     	if (textWidth != 0) {
		    			textWidth += rtcStateDisplay.getTextInsets().right
		    					+ rtcStateDisplay.getTextInsets().left;
		    			rtcStateDisplay.setBounds(stateDisplay.getX() - textWidth,
		    					super.FUNCTION_LINE_HEIGHT, textWidth + 6, stateDisplay.getHeight());
		    			rtcStateDisplay.setText(fanText);
		    		}       			
		    	}
		    	else {
		    		rtcStateDisplay.setText("");
		    	}
		    	
	    		repaintItem(RTC_ITEM_FAN);
	    		
		    	updateCurrentTemperature();
		    }  
	}

	private boolean isFanStateVisible() {
		// The fan text counts as visible unless it is null, blank or exactly "auto".
		return !(fanText == null || fanText.trim().length() == 0
				|| "auto".equals(fanText));
	}    	
		
	public void switchFanIcon(boolean isAuto) {
		KMultipartImage image = isAuto ? fanAutoImage : fanImage;
		stateIcon = image.getFrame(0);
				
		int selectedItemType = getSelectedItemType();
		if (selectedItemType == RTC_ITEM_TEMPERATURE
				|| selectedItemType == RTC_ITEM_FAN) {
			setState(null, stateIcon);
		}
	}    	    
   		       
	/**
	 * Repaints the item in this control frame with the specified type.
	 * 
	 * @param itemType The type of the item which should be repainted
	 */
	private void repaintItem(int itemType) {
		// Get item specified by the itemType
		int itemIndex = getItemIndex(itemType);
		
		if (itemIndex != -1) {		
			KRTC2ControlFrameItem item = getItem(itemIndex);				
			if (item != null) {		
				item.repaint();
			}
		}
	}
	
	/**
	 * Maps the action events from the minus and plus buttons.
	 * 
	 * @return The touch button event with replaced source component
	 */
	protected KAction mapActionEvent(int kType, KAction action) {
		KAction newEvent = null;

		Object source = action.getSource();
		if (source == minus) {
			newEvent = new KAction(minus, KAction.ACTION_MINUS);
		} else if (source == plus) {
			newEvent = new KAction(plus, KAction.ACTION_PLUS);
		} else {
			newEvent = new KAction(this, KAction.ACTION_PUSH);
		}
		
		return newEvent;
	}
	
	/**
	 * Returns if manual switch mode is active.
	 * 
	 * @return true if manual switch mode is active.
	 */
	public boolean isManualSwitch() {
		return isManualSwitch;
	}	
	
	/**
	 * Enables or disables manual switch on all items.
	 * 
	 * @param enabled <code>true</code> to enable, <code>false</code> to disable.
	 */
	public void setManualSwitchEnabled(boolean enabled) {
		for (int i = 0; i < getItemsCount(); i++) {
			getItem(i).setLongPressEnabled(enabled);
		}
	}
	
	/**
	 * Sets the manual switch mode.
	 * 
	 * @param isManualSwitch <code>true</code> to enable, <code>false</code> to disable.
	 */
	public void setManualSwitch(boolean isManualSwitch) {
		if (this.isManualSwitch != isManualSwitch) {
			this.isManualSwitch = isManualSwitch;
			
			if (isManualSwitch) {					
				
				// Save minus/plus bounds if needed
				if (minusBounds == null && plusBounds == null) {
					// Bounds and insets are saved only once, while both saved fields are null;
					// setRTL clears them after swapping, so the next entry saves the swapped
					// positions instead of stale ones.
					minusBounds = minus.getBounds().clone();
					plusBounds = plus.getBounds().clone();
					
					// Insets are set to null, save them before disabling them
					minusInsets = minus.getInsets();
					plusInsets = plus.getInsets();
				}
				
				// Buttons take the full manual switch height
				double manualSwitchY = getHeight()- MANUAL_SWITCH_HEIGHT;					

				minus.setIcon(leftManualSwitchIcon.getFrame(isManualHeating() ? 1 : 0));
				plus.setIcon(rightManualSwitchIcon.getFrame(isManualCooling() ? 1 : 0));

				// Disable inset and set highlighted to false
				minus.setInsets(null);
				plus.setInsets(null);
				minus.setHighlighted(false);
				plus.setHighlighted(false);
				
				if (isRTL()) {
					// In RTL the buttons swap positions
					minus.setBounds(plusBounds.x(), manualSwitchY, plusBounds.width(), MANUAL_SWITCH_HEIGHT);
					plus.setBounds(minusBounds.x(), manualSwitchY, minusBounds.width(), MANUAL_SWITCH_HEIGHT);
				} else {
					minus.setBounds(minusBounds.x(), manualSwitchY, minusBounds.width(), MANUAL_SWITCH_HEIGHT);
					plus.setBounds(plusBounds.x(), manualSwitchY, plusBounds.width(), MANUAL_SWITCH_HEIGHT);
				}
				
				startManualSwitchTimer();
								
			} else {
				minus.setIcon(getMinusIcon());
				plus.setIcon(getPlusIcon());
				
				minus.setHighlighted(true);
				plus.setHighlighted(true);
				
				minus.setInsets(minusInsets);
				plus.setInsets(plusInsets);
				
				// Restores the geometry saved on entry; this assumes manual switch was entered at
				// least once, otherwise the saved bounds are still null.
				minus.setBounds(minusBounds);
				plus.setBounds(plusBounds);
				
				stopManualSwitchTimer();
			}		
									
			updateManualSwitch();			
			this.repaint();
		}
	}
	
	/**
	 * Returns true if manual heating is active
	 */
	public boolean isManualHeating() {
		return isManualHeating;
	}
	
	/**
	 * Returns true if manual cooling is active
	 */
	public boolean isManualCooling() {
		return isManualCooling;
	}
	
	/**
	 * Heating and cooling are exclusive: switching heating on clears both manual and active
	 * cooling. Returns true only when the heating flag really changed.
	 */
	public boolean setManualHeating(boolean isManualHeating) {
		if (isManualHeating) {
			isManualCooling = false;
			isActiveCooling = false;
		}
		
		if (this.isManualHeating != isManualHeating) {	
			this.isManualHeating = isManualHeating;
			
			if (isManualSwitch) {
				minus.setIcon(leftManualSwitchIcon.getFrame(isManualHeating ? 1 : 0));
				plus.setIcon(rightManualSwitchIcon.getFrame(isManualCooling ? 1 : 0));
				this.repaint();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Mirror of setManualHeating: switching cooling on clears manual and active heating. Returns
	 * true only when the cooling flag changed.
	 */
	public boolean setManualCooling(boolean isManualCooling) {		
		if (isManualCooling) {
			isManualHeating = false;
			isActiveHeating = false;
		}
		
		if (this.isManualCooling != isManualCooling) {	
			this.isManualCooling = isManualCooling;
			
			if (isManualSwitch) {
				minus.setIcon(leftManualSwitchIcon.getFrame(isManualHeating ? 1 : 0));
				plus.setIcon(rightManualSwitchIcon.getFrame(isManualCooling ? 1 : 0));
				this.repaint();
			}
			return true;
		}
		return false;
	}
	
	void startManualSwitchTimer() {
		if (manualSwitchTimer == null) {
			manualSwitchTimer = new QTimer();
			manualSwitchTimer.setSingleShot(true);
			manualSwitchTimer.setInterval(KStepSwitchControl.ACTIVE_TIMEOUT);
			// One-shot timer; each start restarts the full interval, so manual switch closes after
			// a period without presses.
			manualSwitchTimer.timeout.connect(this, "setManualSwitchOff()");
		}		
		manualSwitchTimer.start();
	}
	
	public void setManualSwitchOff() {
		setManualSwitch(false);
	}
	
	void stopManualSwitchTimer() {
		if (manualSwitchTimer != null) {
			manualSwitchTimer.stop();
		}
	}	
	
	/**
	 * Creates and starts timer for state change between temperature to arrows
	 * and vice versa.
	 */
	private void startCurrentTemperatureTimer() {
		startCurrentTemperatureTimer(false);
	}
	
	/**
	 * Creates and starts timer for state change between temperature to arrows and vice versa.
	 * 
	 * @param isShowingCurrentTemp
	 *            <code>true</code> if we are showing current temperatures,
	 *            false if we show target temperature.
	 */
	private void startCurrentTemperatureTimer(boolean isShowingCurrentTemp) {
		if (currentTemperatureTimer == null) {
			currentTemperatureTimer = new QTimer();
			currentTemperatureTimer.setSingleShot(true);
		}
		// The interval is how long the next state stays: the target time before showing the
		// current temperature, the current time before hiding it.
		currentTemperatureTimer.setInterval(isShowingCurrentTemp ? RTCControl.CURRENT_TEMPERATURE_SHOW_TIME
						: RTCControl.TARGET_TEMPERATURE_SHOW_TIME);
		// Disconnects the previous slot before connecting a new one; otherwise both show and hide
		// would fire on the same timeout after a few cycles.
		currentTemperatureTimer.timeout.disconnect(this);
		currentTemperatureTimer.timeout.connect(this, 
				isShowingCurrentTemp ? "hideCurrentTemperature()" : "showCurrentTemperature()");
		currentTemperatureTimer.start();
	}

	/**
	 * Stops timer for change between temperature and arrows if it is started.
	 */
	private void stopCurrentTemperatureTimer() {
		if (currentTemperatureTimer != null) {
			currentTemperatureTimer.stop();
		}
	}

	/**
	 * Timer event handler to show the current temperature for the RTC.
	 */
	public void showCurrentTemperature() {
		int selectedItemType = getSelectedItemType();
		// While the current temperature is shown, the fan text is blanked so the two texts never
		// overlap; hideCurrentTemperature puts it back.
		if ((selectedItemType == RTC_ITEM_FAN || selectedItemType == RTC_ITEM_TEMPERATURE) && isFanStateVisible()) {
			rtcStateDisplay.setText("");  			 			
		}
		
		setState(stateText, null);
		// Show and hide chain into each other, so the display alternates between current
		// temperature and icon until stopCurrentTemperatureTimer is called.
		startCurrentTemperatureTimer(true);
	}

	/**
	 * Timer event handler to hide the current temperature for the RTC.
	 */
	public void hideCurrentTemperature() {
		int selectedItemType = getSelectedItemType();		
		if ((selectedItemType == RTC_ITEM_FAN || selectedItemType == RTC_ITEM_TEMPERATURE) && isFanStateVisible()) {
			rtcStateDisplay.setText(fanText);
		} 
		
		setState(null, stateIcon);
		startCurrentTemperatureTimer(false);
	}	   
    
	public boolean isCooling() {
		return isCooling;
	}
	
	/**
	 * Sets the cooling state and repaints the temperature and fan items.
	 * 
	 * @param isCooling true if cooling
	 */
	public void setCooling(boolean isCooling) {
		if (this.isCooling != isCooling) {
			this.isCooling = isCooling;
			repaintItem(RTC_ITEM_TEMPERATURE);
			repaintItem(RTC_ITEM_FAN);
		}
	}
	
	public boolean isActiveCooling() {
		return isActiveCooling;
	}
	
	public void setActiveCooling(boolean isActiveCooling) {
		// Switching active cooling on also clears manual heating, so the two directions never show
		// as active together.
		if (isActiveCooling) {
			this.isActiveHeating = false;
			this.isManualHeating = false;
		}
		
		if (this.isActiveCooling != isActiveCooling) {
			this.isActiveCooling = isActiveCooling;
			repaintItem(RTC_ITEM_TEMPERATURE);			
		}
	}
	
	public boolean isActiveHeating() {
		return isActiveHeating;
	}
	
	public void setActiveHeating(boolean isActiveHeating) {
		// Switching active heating on also clears manual cooling, mirroring setActiveCooling.
		if (isActiveHeating) {
			this.isActiveCooling = false;
			this.isManualCooling = false;
		}
		
		if (this.isActiveHeating != isActiveHeating) {
			this.isActiveHeating = isActiveHeating;
			repaintItem(RTC_ITEM_TEMPERATURE);
		}
	}
	
	@Override
	public void longPress(KAction action) {
		// Long presses on the minus and plus buttons are ignored
		if (action.getSource() != minus && action.getSource() != plus) {
			super.longPress(action);
		}
	}	

	void startFanSelectionTimer() {
		if (fanSelectionTimer == null) {
			fanSelectionTimer = new QTimer();
			fanSelectionTimer.setSingleShot(true);
			fanSelectionTimer.setInterval(KStepSwitchControl.ACTIVE_TIMEOUT);
			fanSelectionTimer.timeout.connect(this, "chooseTemperatureItem()");
		} else {
			// Stopping before start restarts the full interval on each press.
			fanSelectionTimer.stop();
		}
		fanSelectionTimer.start();
	}
	
	void stopFanSelectionTimer() {
		if (fanSelectionTimer != null) {
			fanSelectionTimer.stop();
		}
	}
	
	/**
	 * Timer event handler that switches back from the fan item
	 * to the temperature item.
	 */
	void chooseTemperatureItem() {
		// Acts only if the fan item is still selected when the timer fires, and only if a
		// temperature item exists.
		if (getSelectedItemType() == RTC_ITEM_FAN) {
			int temperatureItemIndex = getItemIndex(RTC_ITEM_TEMPERATURE);
			if (temperatureItemIndex != -1) {
				setSelected(temperatureItemIndex);
				updateCurrentTemperature();
			}
		}
	}
	
	/**
	 * Returns the index of the first item with the specified type.
	 * 
	 * @param itemType The type of the item
	 * @return The index of the item or <code>-1</code> if there is none
	 */
	private int getItemIndex(int itemType) {
		for (int i = 0; i < swipeArea.getChildrenCount(); i++) {
			KRTC2ControlFrameItem item = getItem(i);
			if (item.getItemType() == itemType) {
				return i;
			}
		}
		return -1;
	}

	public static class KRTC2ControlFrameItem extends KActionComponent {

		private KRTC2ControlFrame control;
		private KRTC2ControlFrameItemUI itemUI;
		private final int itemType;
		private QPixmap modeIcon;
		private boolean isLongPressTimerIsStarted;
		private QTimer longPressTimer;
		private boolean isLongPressEnabled = true;
		
		public KRTC2ControlFrameItem(KRTC2ControlFrame control, int itemType) {
			super(null);
			this.setPropagateMouseEvents(true);
			this.control = control;
			this.itemType = itemType;
			
			// Only the off, eco and standby items carry a mode icon; temperature, fan and the mode
			// item (-1) start with none.
			if (itemType == KRTC2ControlFrame.RTC_ITEM_OFF) {
				modeIcon = control.MODES_ICONS[KRTC2ControlFrame.RTC_MODE_OFF];
			} else if (itemType == KRTC2ControlFrame.RTC_ITEM_ECO) { 
				modeIcon = control.MODES_ICONS[KRTC2ControlFrame.RTC_MODE_ECO];
			} else if (itemType == KRTC2ControlFrame.RTC_ITEM_STANDBY) { 
				modeIcon = control.MODES_ICONS[KRTC2ControlFrame.RTC_MODE_STANDBY];
			} else {
				modeIcon = null;
			}
		}
		
		public KComponentUI getComponentUI() {
			if (itemUI == null) {
				itemUI = new KRTC2ControlFrameItemUI();
			}

			return itemUI;
		}		
		
		/**
		 * Returns the parent control frame of this item.
		 *  
		 * @return The parent control frame of this item
		 */
		public KRTC2ControlFrame getControl() {
			return control;
		}
		
		protected void release() {
			control = null;
			super.release();
		}			
		
		public int getItemType() {
			return itemType;
		}
		
		public void setModeIcon(QPixmap modeIcon) {
			this.modeIcon = modeIcon;
			repaint();
		}
		
		public QPixmap getModeIcon() {
			return modeIcon;
		}

		public void setLongPressEnabled(boolean isLongPressEnabled) {
			this.isLongPressEnabled = isLongPressEnabled;
		}
		
		private void startLongPressTimer() {
			
			if (isLongPressEnabled == false) {
				return;
			}
			
			// Guarded by the started flag so repeated press events while held do not restart the
			// countdown, and no long press starts while manual switch is already shown.
			if (!isLongPressTimerIsStarted && isEnabled() && !control.isManualSwitch()) {
				isLongPressTimerIsStarted = true;						
				if (longPressTimer == null) {
					longPressTimer = new QTimer();
					longPressTimer.setSingleShot(true);
					longPressTimer.setInterval(KPushButton.LONG_PRESS_TIMEOUT);
					longPressTimer.timeout.connect(this, "fireLongPressed()");				
				}
							
				longPressTimer.start();
			}
		}
		
		private void stopLongPressTimer() {
			if (isLongPressTimerIsStarted) {
				isLongPressTimerIsStarted = false;
				
				if (longPressTimer != null) {
					longPressTimer.stop();
				}
			}
		}
		
		void fireLongPressed() {
			if (isLongPressTimerIsStarted) {
				isLongPressTimerIsStarted = false;
				// A long press opens manual switch only while the temperature item is selected; in
				// any other item the timer expires without effect.
				if (!control.isManualSwitch() && control.getSelectedItemType() == RTC_ITEM_TEMPERATURE) {
					control.setManualSwitch(true);					
					control.fireKActionEvent(1, 
							new KAction(this, KAction.ACTION_SWITCH));
				}
			}
		}
		
		@Override
		public void mousePressEvent(QGraphicsSceneMouseEvent event) {
			super.mousePressEvent(event);
			startLongPressTimer();
		}
		
        @Override
		public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
			super.mouseMoveEvent(event);
			// Any move cancels the pending long press, so dragging to swipe between items never
			// opens manual switch.
			stopLongPressTimer();
        }
        
       @Override 
		public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        	super.mouseReleaseEvent(event);
			stopLongPressTimer();	       	
		}
	}
}
