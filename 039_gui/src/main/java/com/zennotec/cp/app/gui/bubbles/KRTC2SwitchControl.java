/*
 * Drives a drop-down switch control whose collapsed header shows the current mode, temperature
 * text and an optional pair of heating and cooling buttons, and whose expanded list holds typed
 * rows (off, standby, eco, temperature, fan) built from an int array. Touches flow two ways:
 * header presses go through validatePressEvent, then releasedShort or releasedLong, while taps
 * inside a selected row are turned by KRTC2SwitchItem into numeric codes fired on the control's
 * listeners. Two lazily created single-shot Qt timers share the control's state: one moves the
 * selection from the fan row back to the temperature row, the other alternates the header between
 * target and current temperature. setItemBounds must be called before setItems, and
 * setButtonsBounds before manual-switch touches arrive.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.RTCControl;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRTC2SwitchControlUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRTC2SwitchItemUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QPixmap;

/**
 * The many getters expose header state (mode, icons, texts, pressed side, heating and cooling
 * flags) to whatever paints the control; setters repaint only when a value actually changes.
 */
public class KRTC2SwitchControl extends KDropDownControl implements RTCControl {

    // Modes
    public static final int RTC_MODE_OFF = 0;
    /**
     * Mode constants run consecutively from 0 to 12 and double as indices into MODES_ICONS, which
     * has exactly 13 slots, so adding a mode means growing that array too.
     */
    public static final int RTC_MODE_STANDBY = RTC_MODE_OFF + 1;
    public static final int RTC_MODE_STANDBY_OVERRIDE = RTC_MODE_STANDBY + 1;
    public static final int RTC_MODE_ECO = RTC_MODE_STANDBY_OVERRIDE + 1;
    public static final int RTC_MODE_ECO_OVERRIDE = RTC_MODE_ECO + 1;
    public static final int RTC_MODE_COMFORT = RTC_MODE_ECO_OVERRIDE + 1;
    public static final int RTC_MODE_COMFORT_OVERRIDE = RTC_MODE_COMFORT + 1;
    public static final int RTC_MODE_COMFORT_NOFAN = RTC_MODE_COMFORT_OVERRIDE + 1;
    public static final int RTC_MODE_ANTIFREEZE = RTC_MODE_COMFORT_NOFAN + 1;
    public static final int RTC_MODE_DEWPOINT = RTC_MODE_ANTIFREEZE + 1;
    public static final int RTC_MODE_CONDENSE = RTC_MODE_DEWPOINT + 1;
    public static final int RTC_MODE_MALFUNCTION = RTC_MODE_CONDENSE + 1;
    public static final int RTC_MODE_NOT_INITIALIZED = RTC_MODE_MALFUNCTION + 1;

    /**
     * Item types use their own numbering, separate from modes; a row's type decides its mode icon
     * and whether its left and right zones act as minus and plus.
     */
    public static final int RTC_ITEM_OFF = 0;
    public static final int RTC_ITEM_STANDBY = RTC_ITEM_OFF + 1;
    public static final int RTC_ITEM_ECO = RTC_ITEM_STANDBY + 1;
    public static final int RTC_ITEM_TEMPERATURE = RTC_ITEM_ECO + 1;
    public static final int RTC_ITEM_FAN = RTC_ITEM_TEMPERATURE + 1;
    
    /**
     * Values of temperatureMode, flipped back and forth by the current-temperature timer slots.
     */
    public static final int RTC_TEMP_MODE_DEFAULT = 0;
    public static final int RTC_TEMP_MODE_CURRENT = 1;
    
    
    /**
     * Per-instance arrays, so setModeIcon changes only this control; the override and no-fan
     * variants reuse the base images, eco override takes frame 2 and malfunction frame 0.
     */
    final QPixmap MODES_ICONS[];
    final KMultipartImage FAN_ICON;
    
    {
        FAN_ICON = KSkinManager.getImage("04", "009");
        MODES_ICONS = new QPixmap[13];
        MODES_ICONS[RTC_MODE_OFF] = KSkinManager.getImage("05", "058").getFrame(1);
        MODES_ICONS[RTC_MODE_STANDBY] = KSkinManager.getImage("05", "060").getFrame(1);
        MODES_ICONS[RTC_MODE_STANDBY_OVERRIDE] = KSkinManager.getImage("05", "060").getFrame(1);
        MODES_ICONS[RTC_MODE_ECO] = KSkinManager.getImage("05", "057").getFrame(1);
        MODES_ICONS[RTC_MODE_ECO_OVERRIDE] = KSkinManager.getImage("05", "057").getFrame(2);
        MODES_ICONS[RTC_MODE_COMFORT] = KSkinManager.getImage("05", "061").getFrame(1);
        MODES_ICONS[RTC_MODE_COMFORT_OVERRIDE] = KSkinManager.getImage("05", "061").getFrame(1);
        MODES_ICONS[RTC_MODE_COMFORT_NOFAN] = KSkinManager.getImage("05", "061").getFrame(1);
        MODES_ICONS[RTC_MODE_ANTIFREEZE] = KSkinManager.getImage("05", "067").getFrame(1);
        MODES_ICONS[RTC_MODE_DEWPOINT] = KSkinManager.getImage("05", "068").getFrame(1);
        MODES_ICONS[RTC_MODE_CONDENSE] = KSkinManager.getImage("05", "069").getFrame(1);
        MODES_ICONS[RTC_MODE_MALFUNCTION] = KSkinManager.getImage("05", "180").getFrame(0);
        MODES_ICONS[RTC_MODE_NOT_INITIALIZED] = KSkinManager.getImage("05", "181").getFrame(1);
    }

    /**
     * fanElidedText is computed once in setFanText from fanText, not on every paint.
     */
    private String fanText;
    private String fanElidedText;
    private String currentTemperatureText;

    /**
     * Shared by every row that setItems creates, so it must be set beforehand whenever the item
     * array is non-empty.
     */
    private QRectF itemBounds;
    private KRTC2SwitchItem[] items;

    /**
     * Only stored and returned here.
     */
    private boolean disableRTCFullscreen;

    /**
     * mode and isExpandEnabled change together through setCurrentMode.
     */
    private int mode;
    private int temperatureMode;
    private boolean isExpandEnabled;
    
    /**
     * True while the header shows the heating and cooling buttons; it is set only when manual
     * switching and expanding are both enabled and the selected row is the temperature row, and is
     * cleared by collapsing, setItems, or tapping the side that is already on.
     */
    private boolean isManualSwitch;
    private boolean isCurrentTemperatureEnabled;
    /**
     * Both timers are created on first use and disposed in release.
     */
    private QTimer fanSelectionTimer;
    private QTimer currentTemperatureTimer;
    
    private KMultipartImage leftIcon;
    private KMultipartImage rightIcon;
    
    /**
     * Hit areas of the header heating (left) and cooling (right) buttons, given by
     * setButtonsBounds.
     */
    private QRectF leftBounds;
    private QRectF rightBounds;
    /**
     * Kept mutually exclusive by releasedShort and the manual and active setters.
     */
    private boolean isManualHeating;
    private boolean isManualCooling;
    
    /**
     * Which header button is held, set by validatePressEvent and cleared on the following short
     * release.
     */
    private boolean isLeftClick;
    private boolean isRightClick;
    
    private boolean isActiveCooling;
    private boolean isActiveHeating;
    private boolean isCooling;
    
    @Override
    public void setHeadlineText(String text) {
        /* do nothing */
    }

    /**
     * Gives twice the shared timeout while the fan row is selected and the plain timeout
     * otherwise, including when nothing is selected (-1); the fan-selection timer uses the plain
     * timeout, so the selection returns to the temperature row before the longer interval ends.
     */
    protected int getActivatedTimerInterval() {
        final int currentSelection = getSelectedItem();
        if(currentSelection != -1 && getItem(currentSelection).getItemType()==RTC_ITEM_FAN) {
            return KStepSwitchControl.ACTIVE_TIMEOUT * 2; // fan item keeps the control active longer
        }
        return KStepSwitchControl.ACTIVE_TIMEOUT;
    }
    
    /**
     * Acts only while collapsed: a long press in manual mode behaves like a short release on the
     * button under the press position, otherwise it enters manual mode when the same conditions as
     * setManualSwitch hold.
     */
    @Override
    public void longPress(KAction keyCode) {
        if(!isExpanded()) {
            if(isManualSwitch) {
                releasedShort(keyCode);
            } else if(isManualSwitchEnabled && isExpandEnabled && getSelectedItemType() == RTC_ITEM_TEMPERATURE) {
                isManualSwitch = true;
                repaint();
            }
        }
    }
    
    /**
     * Ignored in manual mode; with expanding disabled it emits code 5 to the short-release
     * listeners instead of the superclass handling.
     */
    @Override
    public void releasedLong(KAction keyCode) {
        if(!isManualSwitch()) {
            if(!isExpandEnabled) {
                fireReleasedShortListeners(5);
            } else {
                super.releasedLong(keyCode);
            }
        }
    };
    
    /**
     * In manual mode the button is chosen from the press position, not the release position.
     * Tapping left turns manual heating on and cooling off and fires 0, and tapping left again
     * while heating is on leaves manual mode without firing; the right button mirrors this with 1.
     * A release outside both buttons only clears the pressed flags.
     */
    @Override
    public void releasedShort(KAction keyCode) {
        if(isManualSwitch()) {
            isLeftClick = false;
            isRightClick = false;
            
            double xx = pressPos.x();
            double yy = pressPos.y();
            
            if(leftBounds.contains(xx,yy)) {
                if(isManualHeating) {
                    isManualSwitch = false;
                } else {
                    isManualHeating = true;
                    isManualCooling = false;
                    
                    fireReleasedShortListeners(0);
                }
            } else if(rightBounds.contains(xx,yy)) {
                if(isManualCooling) {
                    isManualSwitch = false;
                } else {
                    isManualHeating = false;
                    isManualCooling = true;
                    
                    fireReleasedShortListeners(1);
                }
            }
            repaint(headerBounds);
        } else if(!isExpandEnabled) {
            fireReleasedShortListeners(5);
        } else {
            super.releasedShort(keyCode);
        }
    };

    /**
     * Header presses expand only when allowed and never in manual mode, where header touches are
     * left to the button handling.
     */
    @Override
    protected void performHeaderPress(QPointF touchPos, boolean isHeaderPress) {
        if(isExpandEnabled && !isManualSwitch) {
            performExpand();
        }
    }

    public boolean isManualSwitch() {
        return isManualSwitch;
    }

    /**
     * A request for true is dropped to false unless manual switching is enabled, expanding is
     * enabled and the temperature row is selected.
     */
    public void setManualSwitch(boolean isManualSwitch) {
        this.isManualSwitch = isManualSwitchEnabled && isExpandEnabled && getSelectedItemType() == RTC_ITEM_TEMPERATURE && isManualSwitch;
        repaint();
    }

    /**
     * Collapsing always leaves manual mode before the superclass collapses.
     */
    @Override
    void setCollapsed() {
        if(isManualSwitch) {
            isManualSwitch = false;
            repaint(headerBounds);
        }
        super.setCollapsed();
    }

    /**
     * After any expand or collapse, a selected fan row is replaced by the temperature row; the
     * temperature alternation pauses while the list is open and restarts on collapse when enabled.
     */
    @Override
    void setExpandedInternal(boolean expand) {
        super.setExpandedInternal(expand);
        final int currentSelection = getSelectedItem();
        if(currentSelection != -1) {
            if(getItem(currentSelection).getItemType()==RTC_ITEM_FAN) {
                setSelectedItem(getItemIndex(RTC_ITEM_TEMPERATURE), true);
            }
        }
        if(expand) {
            stopCurrentTemperatureTimer();
        } else if(isCurrentTemperatureEnabled) {
            startCurrentTemperatureTimer();
        }
    }
    
    
    /**
     * Arms the fan timer as well when the fan row is selected, so the selection reverts after the
     * plain timeout.
     */
    @Override
    void startActivatedTimer() {
        super.startActivatedTimer();
        final int currentSelection = getSelectedItem();
        if(currentSelection != -1) {
            final KRTC2SwitchItem selectedItem = getItem(currentSelection);
            if(selectedItem.getItemType() == RTC_ITEM_FAN) {
                startFanSelectionTimer();
            } 
        }
    }
    
    @Override
    void stopActivatedTimer() {
        super.stopActivatedTimer();
        stopFanSelectionTimer();
    }
    
    /**
     * The same single-shot timer is reused; a repeated call stops and re-arms it, pushing the
     * revert back by a full timeout each time.
     */
    void startFanSelectionTimer() {
        if(fanSelectionTimer==null) {
            fanSelectionTimer = new QTimer();
            fanSelectionTimer.setSingleShot(true);
            fanSelectionTimer.timeout.connect(this, "chooseTemperatureItem()");
        } else {
            fanSelectionTimer.stop();
        }
        fanSelectionTimer.start(KStepSwitchControl.ACTIVE_TIMEOUT);
    }

    void stopFanSelectionTimer() {
        if(fanSelectionTimer!=null) {
            fanSelectionTimer.stop();
        }
    }
    
    /**
     * Connected by its signature string in startFanSelectionTimer, so renaming it breaks the timer
     * connection without a compile error.
     */
    void chooseTemperatureItem() {
        setSelectedItem(getItemIndex(RTC_ITEM_TEMPERATURE));
    }
    
    /**
     * Rebuilds every row from type codes and replaces the list contents. The first row's rectangle
     * is one unit taller at the bottom; the others reuse itemBounds as is. For example, {OFF, ECO,
     * TEMPERATURE, FAN} yields four rows with only index 3 flagged as the last item.
     */
    @Override
    public void setItems(int[] items) {
        isManualSwitch = false;
        this.items = new KRTC2SwitchItem[items.length];

        list.removeAll();
        
        if(this.items!=null && this.items.length!=0) {
            for(int i=0;i<this.items.length;i++) {
                this.items[i] = new KRTC2SwitchItem(this, items[i]);
                this.items[i].setBounds(i == 0 ? itemBounds.adjusted(0,0,0,1) : itemBounds);
                this.items[i].setPropagateMouseEvents(true);
                this.items[i].isLastItem = i == this.items.length-1;
            }
            list.add(this.items);
        }
    }
    
    public KRTC2SwitchItem getItem(int index) {
        return items[index];
    }

    /**
     * Returns the first row of the given type, so with duplicates the earlier one wins; -1 when
     * the type is absent.
     */
    private int getItemIndex(int type) {
        for(int i=0;i<items.length;i++) {
            if(items[i].itemType == type) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public int getItemsCount() {
        return items!=null ? items.length : 0;
    }

    @Override
    public void setSelected(int item) {
        setSelectedItem(item);
    }

    /**
     * Returns -1 when there are no rows.
     */
    public int getSelectedItemType() {
        if(getItemsCount()==0)return -1;
        return items[getSelectedItem()].itemType;
    }
    
    /**
     * Repaints only on an actual change; turning expanding off also collapses an open list.
     */
    @Override
    public void setCurrentMode(int mode, boolean isExpandEnabled) {
        if(this.mode != mode || this.isExpandEnabled != isExpandEnabled) {
            this.mode = mode;
            this.isExpandEnabled = isExpandEnabled;
            
            if(!isExpandEnabled) {
                setExpanded(false);
            }
            
            repaint();
        }
    }

    public int getCurrentMode() {
        return mode;
    }

    public int getTemperatureMode() {
        return temperatureMode;
    }

    /**
     * Only the upper bound of the index is checked here.
     */
    public QPixmap getModeIcon(int mode) {
        if(mode >= MODES_ICONS.length) {
            throw new IllegalArgumentException("Incorect mode index.");
        }
        return MODES_ICONS[mode];
    }

    /**
     * Rows created earlier keep the icon they copied in their constructor; only rows built by a
     * later setItems see the new one.
     */
    public void setModeIcon(int mode, QPixmap icon) {
        if(mode >= MODES_ICONS.length) {
            throw new IllegalArgumentException("Incorect mode index.");
        }
        MODES_ICONS[mode] = icon;
    }

    @Override
    public void setTemperatureText(String temperatureText) {
        setText(temperatureText);
    }
    
    /**
     * Enabling starts with the target-temperature phase, so the current temperature first appears
     * after TARGET_TEMPERATURE_SHOW_TIME.
     */
    public void setCurrentTemperatureEnabled(boolean enabled) {
        isCurrentTemperatureEnabled = enabled;
        if(enabled) {
            startCurrentTemperatureTimer();
        } else {
            stopCurrentTemperatureTimer();
        }
    }
    
    public void setCurrentTemperatureText(String temperatureText) {
        currentTemperatureText = temperatureText;
        repaint(headerBounds);
    }
    
    private void startCurrentTemperatureTimer() {
        startCurrentTemperatureTimer(false);
    }
    
    /**
     * Disconnecting before connecting leaves exactly one slot on the timeout; without it both show
     * and hide would fire. Each slot re-arms the timer for the other phase, giving an endless
     * target, current, target cycle until it is stopped.
     */
    private void startCurrentTemperatureTimer(boolean isShowingCurrentTemp) {
        if(currentTemperatureTimer==null) {
            currentTemperatureTimer = new QTimer();
            currentTemperatureTimer.setSingleShot(true);
        }
        
        currentTemperatureTimer.setInterval(isShowingCurrentTemp ? 
                                RTCControl.CURRENT_TEMPERATURE_SHOW_TIME 
                                : RTCControl.TARGET_TEMPERATURE_SHOW_TIME);
        
        currentTemperatureTimer.timeout.disconnect(this);
        currentTemperatureTimer.timeout.connect(this, isShowingCurrentTemp ? "hideCurrentTemperature()" : "showCurrentTemperature()");
        
        currentTemperatureTimer.start();
    }
    
    /**
     * Stopping leaves the slot connected; the next start replaces it anyway.
     */
    private void stopCurrentTemperatureTimer() {
        if(currentTemperatureTimer!=null) {
            currentTemperatureTimer.stop();
        }
    }
    
    /**
     * Invoked by the timer through its signature string; it switches the header to the current
     * temperature and schedules the switch back.
     */
    public void showCurrentTemperature() {
        temperatureMode = RTC_TEMP_MODE_CURRENT;
        startCurrentTemperatureTimer(true);
        repaint(headerBounds);
    }
    
    public void hideCurrentTemperature() {
        temperatureMode = RTC_TEMP_MODE_DEFAULT;
        startCurrentTemperatureTimer(false);
        repaint(headerBounds);
    }
    
    public String getTemperatureText() {
        return getText();
    }
    
    public String getCurrentTemperatureText() {
        return currentTemperatureText;
    }

    public String getFanElidedText() {
        return fanElidedText;
    }

    public String getFanText() {
        return fanText;
    }

    public void setFanText(String fanText) {
        setFanText(fanText, true);
    }
    
    /**
     * Null or unchanged text is ignored. Elision trims the left end in right-to-left layouts and
     * the right end otherwise, to fit HEADER_TEXT_WIDTH.
     */
    public void setFanText(String fanText, boolean reRender) {
        if(fanText != null && !fanText.equals(this.fanText)) {
            this.fanText = fanText;
            this.fanElidedText = uiComp.fontMetrix.elidedText(fanText, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, uiComp.HEADER_TEXT_WIDTH);
            repaint(headerBounds);
        }
    }

    @Override
    public void switchFanIcon(boolean on) {
    }

    /**
     * Returns null when no fan row exists or nothing is selected; otherwise frame 1 of the fan
     * image while the fan row is selected and frame 0 for any other row.
     */
    public QPixmap getTextIcon() {
        if(!hasFanItem()) {
            return null;
        }
        final int currentSelection = getSelectedItem();
        if(currentSelection != -1) {
            final KRTC2SwitchItem selectedItem = getItem(currentSelection);
            return FAN_ICON.getFrame(selectedItem.getItemType()==RTC_ITEM_FAN ? 1 : 0);
        }
        return null;
    }

    private boolean hasFanItem() {
        for(int i=0;i<items.length;i++) {
            if(items[i].getItemType() == RTC_ITEM_FAN) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public KComponentUI getComponentUI() {
        if(uiComp==null) {
            uiComp = new KRTC2SwitchControlUI();
        }
        return uiComp;
    }

    public void setItemBounds(QRectF itemBounds) {
        this.itemBounds = itemBounds;
    }

    /**
     * Repaints the old and the new row when they are valid indices, so -1 is skipped, and always
     * repaints the header.
     */
    protected final void changeSelection(int oldSelection, int newSelection, boolean byUser) {
        if(oldSelection>=0 && oldSelection<items.length) {
            items[oldSelection].repaint();
        }
        if(newSelection>=0 && newSelection<items.length) {
            items[newSelection].repaint();
        }
        repaint(headerBounds);
    }
    
    public boolean isDisableRTCFullscreen() {
        return disableRTCFullscreen;
    }

    public void setDisableRTCFullscreen(boolean disableRTCFullscreen) {
        this.disableRTCFullscreen = disableRTCFullscreen;
    }

    public KMultipartImage getLeftIcon() {
        return leftIcon;
    }

    public KMultipartImage getRightIcon() {
        return rightIcon;
    }

    /**
     * A null icon is ignored, so an icon cannot be cleared through this setter; an equal icon
     * causes no repaint.
     */
    public void setLeftIcon(KMultipartImage icon) {
        if(icon!=null && !icon.equals(leftIcon)) {
            leftIcon = icon;
            repaint();
        }
    }
    
    public void setRightIcon(KMultipartImage icon) {
        if(icon!=null && !icon.equals(rightIcon)) {
            rightIcon = icon;
            repaint();
        }
    }

    public boolean isManualHeating() {
        return isManualHeating;
    }

    public boolean isManualCooling() {
        return isManualCooling;
    }
    
    private boolean isManualSwitchEnabled;

    public void setManualSwitchEnabled(boolean enabled) {
        isManualSwitchEnabled = enabled;
    }
    public void setManualSwitchOff() {
        
    }
    
    /**
     * Turning heating on clears manual and active cooling even when heating was already on; the
     * return value reports only whether the heating flag changed, e.g. true on an already-heating
     * control returns false without repainting.
     */
    public boolean setManualHeating(boolean heating) {
        if(heating) {
            isManualCooling= false;
            isActiveCooling = false;
        }
        if(isManualHeating != heating) {
            isManualHeating = heating;
            repaint();
            return true;
        }
        return false;
    }
    
    /**
     * Mirror of setManualHeating: turning cooling on clears manual and active heating, and the
     * result reports only a change of the cooling flag.
     */
    public boolean setManualCooling(boolean cooling) {
        if(cooling) {
            isManualHeating= false;
            isActiveHeating = false;
        }
        if(isManualCooling != cooling) {
            isManualCooling = cooling;
            repaint();
            return true;
        }
        return false;
    }

    public boolean isCooling() {
        return isCooling;
    }

    public void setCooling(boolean isCooling) {
        if(this.isCooling != isCooling) {
            this.isCooling = isCooling;
            repaint();
        }
    }

    /**
     * Both rectangles are read by validatePressEvent and releasedShort while in manual mode.
     */
    public void setButtonsBounds(QRectF leftBounds, QRectF rightBounds) {
        this.leftBounds = leftBounds;
        this.rightBounds = rightBounds;
    }

    /**
     * In manual mode a press is accepted only inside one of the two buttons, marking that side as
     * held; presses elsewhere are rejected, so they lead to no release handling.
     */
    @Override
    protected boolean validatePressEvent(QPointF touchPos) {
        if(isManualSwitch()) {
            double xx = touchPos.x();
            double yy = touchPos.y();
            
            if(leftBounds.contains(xx,yy)) {
                isLeftClick = true;
                isRightClick = false;
                repaint(headerBounds);
                return true;
            }
            if(rightBounds.contains(xx,yy)) {
                isLeftClick = false;
                isRightClick = true;
                repaint(headerBounds);
                return true;
            }
            return false;
        }
        return super.validatePressEvent(touchPos);
    }
    public boolean isLeftClick() {
        return isLeftClick;
    }

    public boolean isRightClick() {
        return isRightClick;
    }

    public boolean isActiveCooling() {
        return isActiveCooling;
    }

    /**
     * Turning active cooling on clears active and manual heating; turning it off leaves the
     * heating flags as they are.
     */
    public void setActiveCooling(boolean isActiveCooling) {
        if(isActiveCooling) {
            this.isActiveHeating = false;
            this.isManualHeating = false;
        }
        if(this.isActiveCooling != isActiveCooling) {
            this.isActiveCooling = isActiveCooling;
            repaint();
        }
    }

    public boolean isActiveHeating() {
        return isActiveHeating;
    }

    /**
     * Mirror of setActiveCooling for the heating side.
     */
    public void setActiveHeating(boolean isActiveHeating) {
        if(isActiveHeating) {
            this.isActiveCooling = false;
            this.isManualCooling = false;
        }
        if(this.isActiveHeating != isActiveHeating) {
            this.isActiveHeating = isActiveHeating;
            repaint();
        }
    }
    /**
     * One row of the drop-down list with a fixed type. Off, eco and standby rows carry a mode
     * icon; temperature and fan rows have none and use their left and right zones as minus and
     * plus. Their left, right and center bounds are set from outside and must exist before
     * releases reach the row.
     */
    public static class KRTC2SwitchItem extends KDropDownItem {
        private KRTC2SwitchItemUI itemUI;
        private final int itemType;
        
        private KMultipartImage leftIcon;
        private KMultipartImage rightIcon;
        private final QPixmap modeIcon;
        
        private QRectF leftBounds;
        private QRectF rightBounds;
        private QRectF centerBounds;
        boolean isLastItem;
        
        /**
         * The mode icon is copied from the control's array once, at construction.
         */
        public KRTC2SwitchItem(KRTC2SwitchControl control, int type) {
            super(control);
            itemType = type;
            
            if(type == RTC_ITEM_OFF) {
                modeIcon = control.MODES_ICONS[RTC_MODE_OFF];
            } else if(type == RTC_ITEM_ECO) {
                modeIcon = control.MODES_ICONS[RTC_MODE_ECO];
            } else if(type == RTC_ITEM_STANDBY) {
                modeIcon = control.MODES_ICONS[RTC_MODE_STANDBY];
            } else {
                modeIcon = null;
            }
        }
        
        @Override
        public KComponentUI getComponentUI() {
            if(itemUI == null) {
                itemUI = new KRTC2SwitchItemUI();
            }
            return itemUI;
        }

        public int getItemType() {
            return itemType;
        }

        public QPixmap getModeIcon() {
            return modeIcon;
        }

        public KMultipartImage getLeftIcon() {
            return leftIcon;
        }

        public void setLeftIcon(KMultipartImage leftIcon) {
            this.leftIcon = leftIcon;
        }

        public KMultipartImage getRightIcon() {
            return rightIcon;
        }

        public void setRightIcon(KMultipartImage rightIcon) {
            this.rightIcon = rightIcon;
        }

        public void setLeftBounds(QRectF leftBounds) {
            this.leftBounds = leftBounds;
        }

        public QRectF getLeftBounds() {
            return leftBounds;
        }

        public QRectF getRightBounds() {
            return rightBounds;
        }

        public void setRightBounds(QRectF rightBounds) {
            this.rightBounds = rightBounds;
        }
        
        /**
         * Rising-edge and long-press events are swallowed, so rows report only releases.
         */
        @Override
        public void fireRisingEdgeListeners(QPointF touchPos) {
            // do nothing
        }
        
        @Override
        public void fireLongPressListeners(QPointF touchPos) {
            // do nothing
        }
        
        /**
         * Acts only when this row is already the selected one. On temperature and fan rows the
         * left zone fires 0 and the right zone 1, swapped in right-to-left layouts; the center
         * fires 5 on any row. The left zone is tested before the center, so an overlap counts as
         * left; e.g. a right-to-left tap in the fan row's left zone fires 1.
         */
        @Override
        public void fireReleasedShortListeners(QPointF touchPos) {
            KRTC2SwitchControl rtcControl = (KRTC2SwitchControl)getControl();
            final int oldSelectedItem = rtcControl.getSelectedItem();
            if(oldSelectedItem==getChildIndex()) {
                double xx = touchPos.x();
                double yy = touchPos.y();
                boolean isMinusPlus = itemType == RTC_ITEM_TEMPERATURE || itemType == RTC_ITEM_FAN;
                if(isMinusPlus && leftBounds.contains(xx,yy)) {
                    rtcControl.fireReleasedShortListeners(rtcControl.isRTL() ? 1 : 0);
                } else {
                    if(centerBounds.contains(xx,yy)) {
                        rtcControl.fireReleasedShortListeners(5);
                    } else if(isMinusPlus && rightBounds.contains(xx,yy)) {
                        rtcControl.fireReleasedShortListeners(rtcControl.isRTL() ? 0 : 1);
                    }
                }
            }
        }
        
        /**
         * Same zone mapping as the short release, sent to the control's long-release listeners
         * instead.
         */
        @Override
        public void fireReleasedLongListeners(QPointF touchPos) {
            KRTC2SwitchControl rtcControl = (KRTC2SwitchControl)getControl();
            final int oldSelectedItem = rtcControl.getSelectedItem();
            if(oldSelectedItem==getChildIndex()) {
                double xx = touchPos.x();
                double yy = touchPos.y();
                boolean isMinusPlus = itemType == RTC_ITEM_TEMPERATURE || itemType == RTC_ITEM_FAN;
                if(isMinusPlus && leftBounds.contains(xx,yy)) {
                    rtcControl.fireReleasedLongListeners(rtcControl.isRTL() ? 1 : 0);
                } else {
                    if(centerBounds.contains(xx,yy)) {
                        rtcControl.fireReleasedLongListeners(5);
                    } else if(isMinusPlus && rightBounds.contains(xx,yy)) {
                        rtcControl.fireReleasedLongListeners(rtcControl.isRTL() ? 0 : 1);
                    }
                }
            }
        }

        public QRectF getCenterBounds() {
            return centerBounds;
        }

        public void setCenterBounds(QRectF centerBounds) {
            this.centerBounds = centerBounds;
        }

        public boolean isLastItem() {
            return isLastItem;
        }
        
    }
    public void setStateIcon(QPixmap stateIcon) {
    }//no need to implement
    /**
     * The fan-selection and current-temperature timers are disposed so they cannot call back into
     * a released control.
     */
    @Override
    protected void release() {
        super.release();
        if(fanSelectionTimer!=null) {
            // Nulling after disposal lets the lazy creation in the start methods build a fresh
            // timer if the control is used again.
            fanSelectionTimer.dispose();
            fanSelectionTimer = null;
        }
        if(currentTemperatureTimer!=null) {
            currentTemperatureTimer.dispose();
            currentTemperatureTimer = null;
        }
    }
}
