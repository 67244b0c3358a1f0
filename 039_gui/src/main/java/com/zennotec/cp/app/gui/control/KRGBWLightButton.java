/*
 * An RGBW variant that moves the expand button to a full-width strip at the bottom and puts two
 * light icons into a swipe panel, the first for RGB and the second for white with colour disabled.
 * Separate activation flags and a white lightness are kept for the two pages. The swipe listener
 * reapplies the activation and state text of whichever page is showing, and tapping either icon
 * toggles the whole control on or off. Saving also disables both icons until the confirmation
 * ends.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KSwipeNavigation;
import com.zennotec.cp.app.gui.basic.KSwipePanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.RGBLightDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

public class KRGBWLightButton extends KRGBLightButton {

    protected KLightButton swipeButton1;
    protected KLightButton swipeButton2;
    private RGBLightDialog.RGBLightIcon rgbLightIcon2;

    private KSwipePanel swipeArea;
    private KSwipeNavigation navigation;

    private boolean isRGBActivated;
    private boolean isWhiteActivated;
    private int whiteLightness;

    public KRGBWLightButton() {
        super();

        // Gradient height matches the touch strip, where the expand button now sits.
        expandBgBrush = new QBrush(KSkinManager.getLinearGradient("ControlFrame",
                "Function Area Background", 0, 0, 0, getTouchComponentHeight()));

        expand.setIcon(KSkinManager.getImage("03", "072"));

        final KInsets EXPAND_BUTTON_INSETS = (is9Inch ? new KInsets(14, 85, 14, 85) :
                new KInsets(19, 109, 19, 109));
        expand.setInsets(EXPAND_BUTTON_INSETS);
        expand.setVerticalAlignment(ALIGNMENT_TOP);
        // The expand button spans the full width at the touch strip's y, below the head and
        // graphics area.
        expand.setBounds(0, getTouchComponentY(), getWidth(), getTouchComponentHeight());

        expand.setBackgroundBrush(expandBgBrush);
        expand.setPressedBackgroundBrush(getPressedBackgroundBrush());
        expand.setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame",
                "Disabled Function Area Background", 0, 0, 0, getTouchComponentHeight())));

        swipeArea = new KSwipePanel(false);
        swipeArea.setBounds(0, getFunctionLineHeight(), KUtils.is9Inch() ? 191 : 244,
                HEAD_HEIGHT + (is9Inch ? 81 : 119));
        swipeArea.addKChangeListener(new KChangeListener() {
            public void stateChanged(KChangeEvent evt) {
                // On every page change, activation and state text come from the stored flag for
                // the page now shown, e.g. the white page with isWhiteActivated false shows "0%".
                if (isAdjustWhite()) {

                    KRGBWLightButton.this.setActivated(isWhiteActivated);
                    rgbLightIcon2.setActivated(isWhiteActivated);

                    KRGBWLightButton.this.setState(new StringBuffer().append(isWhiteActivated ?
                            String.valueOf(whiteLightness) : "0").append("%").toString());

                    rgbLightIcon2.getKComponent().repaint();
                } else {

                    KRGBWLightButton.this.setActivated(isRGBActivated);
                    rgbLightIcon.setActivated(isRGBActivated);

                    KRGBWLightButton.this.setState(new StringBuffer().append(isRGBActivated ?
                            String.valueOf(lightness) : "0").append("%").toString());
                }
            }
        });
        add(swipeArea);

        // Both icons take the swipe area's size; only the first has colour enabled.
        rgbLightIcon = new RGBLightDialog.RGBLightIcon(0, 0, swipeArea.getWidth(), swipeArea.getHeight(), true);
        swipeButton1 = (KLightButton) rgbLightIcon.getKComponent();
        swipeButton1.addKActionListener(this);
        rgbLightIcon.setEnableColor(true);

        rgbLightIcon2 = new RGBLightDialog.RGBLightIcon(0, 0, swipeArea.getWidth(), swipeArea.getHeight(), true);
        swipeButton2 = (KLightButton) rgbLightIcon2.getKComponent();
        swipeButton2.addKActionListener(this);
        rgbLightIcon2.setEnableColor(false);

        // The order of adding sets the pages, and isAdjustWhite treats page 1 as the white page.
        swipeArea.add(new KScrollableComponent[] {swipeButton1, swipeButton2});
        updateNavigation();
    }

    public void setSize(double width, double height) {
        // The height argument is ignored in favour of a fixed height per screen size.
        super.setSize(width, KUtils.is9Inch() ? 156 : 220);
    }

    protected int getTouchComponentY() {
        return HEAD_HEIGHT + GRAPHICS_OUTPUT_HEIGHT + 2;
    }

    /**
     * The icons are built in this constructor inside the swipe panel, so the base hooks do nothing
     * here.
     */
    protected void createTouchButtons() {
        // do nothing.
    }

    protected void addTouchButtons() {
        // do nothing.
    }

    private void updateNavigation() {
        final int SWIPE_NAVIGATION_Y = (is9Inch ? 93 : 131);
        final int SWIPE_DOT_SPACE = (is9Inch ? 6 : 8);
        final int SWIPE_DOT_SIZE = (is9Inch ? 3 : 4);
        //Dots swipe navigation, centered horizontally
        navigation = swipeArea.getSwipeNavigation(swipeArea);
        navigation.setDotSpace(SWIPE_DOT_SPACE);
        int childrenCount = swipeArea.getChildrenCount();
        // Dots plus the gaps between them, e.g. 2 pages on the larger screen give 4*2 + 8*1 = 16,
        // centred at (width - 16) / 2.
        int width = SWIPE_DOT_SIZE * (childrenCount) + SWIPE_DOT_SPACE * (childrenCount - 1);
        int x = (int) ((getWidth() - width) / 2);
        navigation.setBounds(x, SWIPE_NAVIGATION_Y, width, SWIPE_DOT_SIZE);
    }

    public QLine getSeparator() {
        // Horizontal line across the full width, 2 px above the touch strip.
        return new QLine(0, getTouchComponentY() - 2, (int) getWidth(),
                getTouchComponentY() - 2);
    }

    public int getType() {
        return 16;
    }

    @Override
    public boolean isRGBW() {
        return true;
    }

    public boolean isAdjustWhite() {
        return swipeArea.getCurrentPage() == 1;
    }

    protected KAction mapActionEvent(final int kType, final KAction event) {
        Object source = event.getSource();
        if (source == expand) {
            if (kType != 3 && kType != 2) {
                return null;
            }
            return new KAction(expand, KAction.ACTION_SLIDER);
        } else if (source == swipeButton1) {
            // Either icon toggles the whole control: ON when it is off, OFF when it is on. Other
            // sources give null without calling the base mapping.
            int eventType = (isActivated() ? KAction.ACTION_OFF : KAction.ACTION_ON);
            return new KAction(this, eventType);
        } else if (source == swipeButton2) {
            int eventType = (isActivated() ? KAction.ACTION_OFF : KAction.ACTION_ON);
            return new KAction(this, eventType);
        }
        return null;
    }

    public QRectF getRightButtonBounds() {
        return expand.getBounds();
    }

    public QPixmap getRightButtonIcon() {
        return KControlFrame.getButtonIcon(expand);
    }

    protected void startSavingTimer() {
        super.startSavingTimer();
        // Both icons stay disabled until confirmSaving re-enables them.
        swipeButton1.setEnabled(false);
        swipeButton2.setEnabled(false);
    }

    protected void startConfirmationTimer() {
        rgbLightIcon2.setConfirmation(true);
        super.startConfirmationTimer();
    }

    protected void confirmSaving() {
        super.confirmSaving();

        rgbLightIcon2.setConfirmation(false);
        swipeButton1.setEnabled(true);
        swipeButton2.setEnabled(true);
    }

    protected void release() {
        // The base release runs first and disposes the timers and the first icon; the second icon
        // is disposed here.
        super.release();
        swipeButton1 = null;
        swipeButton2 = null;
        swipeArea = null;
        rgbLightIcon2.dispose();
        navigation = null;
    }

    @Override
    public void setRGBActivated(boolean active) {

        // The flag is always stored, but the visible state changes only while the RGB page is
        // showing; otherwise the swipe listener applies it on the next page change.
        isRGBActivated = active;
        if (!isAdjustWhite()) {
            super.setActivated(active);
            setState(new StringBuffer().append(active ? String.valueOf(lightness) : "0").append("%").toString());
            rgbLightIcon.setActivated(active);
        }
    }

    @Override
    public void setWhiteActivated(boolean active) {

        // The flag is always stored, and applied now only while the white page is showing.
        isWhiteActivated = active;
        if (isAdjustWhite()) {
            super.setActivated(active);
            setState(new StringBuffer().append(active ? String.valueOf(whiteLightness) : "0").append("%").toString());
            rgbLightIcon2.setActivated(active);
        }
    }

    @Override
    public void setWhiteLightness(int whiteLight) {

        // Only stored and drawn on the white icon as hue 0 and saturation 0; the state text picks
        // it up on the next white activation or page change.
        this.whiteLightness = whiteLight;
        rgbLightIcon2.setLight(whiteLight, 0, 0, false);
    }
}
