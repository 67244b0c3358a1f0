package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCachedPixmap;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.UIUtil;
import com.zennotec.cp.app.gui.bubbles.KRGBSlider;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QPolygonF;

import java.util.ArrayList;
import java.util.List;

/**
 * RGBW (Red, Green, Blue, White) dialog or RGB (Red, Green, Blue) dialog or CW (Cool White, Warm White) dialog
 * @see KRGBSlider
 */
public class RGBLightDialog extends BaseDialog implements KActionListener {
	private final double HEADER_HEIGHT = KUtils.is9Inch() ? 22 : 32;
	private final double TABS_HEIGHT = KUtils.is9Inch() ? 58 : 84;
	private final double TABS_HORIZONTAL_INSET = KUtils.is9Inch() ? 6 : 8;

	private final double SLIDER_X = KUtils.is9Inch() ? 110 : 152;
	private final double SLIDER_Y_OFFSET1 = KUtils.is9Inch() ? 48 : 62;
	private final double SLIDER_Y_OFFSET2 = KUtils.is9Inch() ? 47 : 65;
	private final double SLIDER_Y_OFFSET3 = KUtils.is9Inch() ? 47 : 65;

	private final double LIGHT_ICON_GLOW_Y = KUtils.is9Inch() ? 8 : 3;

	final KMultipartImage ICON_RGB_COLOR = KSkinManager.getImage("11", "107");
	final KMultipartImage ICON_RGB_WHITE = KSkinManager.getImage("11", "108");

	// HSL sliders
	// Lightness, Hue, Saturation
	private KRGBSlider sliderLightness;
	private KRGBSlider sliderHue;
	private KRGBSlider sliderSaturation;

	// Lightness (white), Cool/warm colors brightness
	private KRGBSlider sliderWhiteLightness;
	private KRGBSlider sliderCoolWarm;

	/** "Color" and "White" buttons which are shown at the top */
	private KCellPanel rgbwButtons;

	/**
	 * tab1Button's highlight is the source of truth for which tab is active. isAdjustWhite() and
	 * all header updates read it.
	 */
	private KPushButton tab1Button;
	private KPushButton tab2Button;

	/** Light icon at the top of the dialog */
	private RGBLightIcon rgbLightIcon;

	private boolean isRGBW;
	private boolean coolWarm;

	private KActionListener listener;

	/** The dialog hides itself on its own button action */
	public RGBLightDialog() {
		super("");

		boolean is9Inch = KUtils.is9Inch();
		// The width must be set before initDialog(), because the layout built there reads
		// DIALOG_SIZE.
		DIALOG_SIZE.setWidth(is9Inch ? 700 : 960);

		initDialog();

		headerTitle.setX(is9Inch ?  12: 15);
		// Right-aligns the header info. On the larger screen its x is 960 - 15 -
		// getHeaderInfoMaxWidth().
		headerInfo.setX(DIALOG_SIZE.width() - (is9Inch ? 12: 15) - getHeaderInfoMaxWidth());

		addKActionListener(new KActionAdapter() {

			@Override
			public void releasedShort(KAction a) {
				hideDialog();
			}

			@Override
			public void releasedLong(KAction a) {
				releasedShort(a);
			}
		});
	}

	/// RGBW-brightness, HSL-brightness
	/** False means led is off. */
	private boolean isRGBActivated;

	/** False means led is off. */
	private boolean isWhiteActivated;

	/** Updates the icon and header only if the color tab is active */
	public void setRGBActivated(boolean isRGBActivated) {
		this.isRGBActivated = isRGBActivated;

		// The stored flag is always kept, so a later tab switch shows the right state. The icon
		// and header are touched only if this flag's tab is visible.
		if (tab1Button.isHighlighted()) {
			rgbLightIcon.setActivated(isRGBActivated);

			updateLight(true);
			updateHeaderInfo(isRGBActivated, getLightness());
		}
	}

	/** Updates the icon and header only if the "White" tab is active */
	public void setWhiteActivated(boolean isWhiteActivated) {
		this.isWhiteActivated = isWhiteActivated;

		if (tab2Button.isHighlighted()) {
			rgbLightIcon.setActivated(isWhiteActivated);

			rgbLightIcon.setLight(getWhiteLightness(), 0, 0, true);
			updateHeaderInfo(isWhiteActivated, getWhiteLightness());
		}
	}

	private void updateHeaderInfo(boolean isLedOn, int brightness) {
		// An inactive light always shows 0%, whatever the slider says.
		headerInfo.setText((isLedOn? brightness : 0) + "%");
	}

	@Override
	protected QSizeF getDialogSize() {
		// This changes the shared DIALOG_SIZE height as a side effect, so the height follows the
		// current isRGBW value each time it is called.
		if (isRGBW()) {
			DIALOG_SIZE.setHeight(KUtils.is9Inch() ? 380 : 525);
		} else {
			DIALOG_SIZE.setHeight(KUtils.is9Inch() ? 316 : 433);
		}
		return DIALOG_SIZE;
	}

	public void setKActionListener(KActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Updates the light icon at the top of the dialog.
	 *
	 * @param animation true lets the glow animation repaint the icon, false repaints it immediately
	 */
	private void updateLight(boolean animation) {
		// Values are clamped to each slider's range before they reach the icon.
		int l = getLightness();
		int h = getHue();
		int s = getSaturation();

		rgbLightIcon.setLight(l, h, s, animation);
	}

	/**
	 * Initializes the main part of the dialog. See
	 * {@link #initDialog()} invocation
	 */
	@Override
	protected void initCustomContentUI(KPanel panelMainArea) {
		// initDialog() runs this from the constructor, before setRGBW() has been called, so
		// isRGBW() is still false here. setRGBW() later moves the icon and sliders to their RGBW
		// positions.
		double offsetY = HEADER_HEIGHT;
		if (isRGBW()) {
			offsetY += TABS_HEIGHT + TABS_HORIZONTAL_INSET;
		}

		//////////////////// LIGHTNESS ICON////////////////////
		if (KUtils.is9Inch()) {
			rgbLightIcon = new RGBLightIcon(21, offsetY + LIGHT_ICON_GLOW_Y, true);
		} else {
			rgbLightIcon = new RGBLightIcon(17, offsetY + LIGHT_ICON_GLOW_Y, true);
		}
		add(rgbLightIcon.getKComponent());
		//////////////////////////////////////

		// top buttons

		rgbwButtons = new KCellPanel(1, false);
		rgbwButtons.setVisible(isRGBW());

		rgbwButtons.setVSeparators(new int[] { (KUtils.is9Inch() ? 108 : 148)});
		rgbwButtons.setSeparatorsVisible(true);

		if (is9Inch) {
			rgbwButtons.setBounds(0, HEADER_HEIGHT, 210, 58);
		} else {
			rgbwButtons.setBounds(0, HEADER_HEIGHT, 294, 84);
		}
		add(rgbwButtons);

		// tab buttons: color and white
		tab1Button = new KPushButton(ICON_RGB_COLOR.getFrame(0), true);
		tab1Button.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
		if (is9Inch) {
			tab1Button.setInsets(new KInsets(18, 37, 0, 31));
			tab1Button.setSize(108, 58);	
		} else {
			tab1Button.setInsets(new KInsets(28, 48, 0, 44));
			tab1Button.setSize(148, 84);	
		}
		tab1Button.setHighlightedIcon(ICON_RGB_COLOR.getFrame(1));
		tab1Button.setHighlighted(true);

		tab2Button = new KPushButton(ICON_RGB_WHITE.getFrame(0), true);
		tab2Button.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
		if (is9Inch) {
			tab2Button.setSize(102, 58);
			tab2Button.setInsets(new KInsets(18, 31, 0, 31));	
		} else {
			tab2Button.setSize(144, 84);
			tab2Button.setInsets(new KInsets(28, 44, 0, 44));
		}

		tab2Button.setHighlightedIcon(ICON_RGB_WHITE.getFrame(1));
		tab2Button.setHighlighted(false);

		rgbwButtons.add(new KComponent[] { tab1Button, tab2Button });

		KActionAdapter tabButtonsListener = new KActionAdapter() {
			// Any source other than tab1Button selects the white tab.
			public void releasedShort(KAction action) {
				selectWhiteTab(action.getSource() != tab1Button);
			}

			// A long release goes to the adapter's own releasedShort, not to the one above, so it
			// does not switch tabs.
			public void releasedLong(KAction action) {
				super.releasedShort(action);
			}	
		};
		tab1Button.addKActionListener(tabButtonsListener);
		tab2Button.addKActionListener(tabButtonsListener);

		/////////////////// SLIDERS ////////////////////// 
		// lightness slider for color
		sliderLightness = new KRGBSlider(1, 0, 100);
		sliderLightness.setHiddenFunctionLine(true);	
		// Initial visibility follows the tab highlight set just above, so the tab buttons must be
		// created before the sliders.
		sliderLightness.setVisible(tab1Button.isHighlighted());
		sliderLightness.setActivated(true);
		sliderLightness.addKActionListener(this);

		// All sliders share the lightness slider's thumb height, both here and in
		// getSliderOffsetY().
		double sliderHeight = sliderLightness.getThumbBounds().height();
		sliderLightness.setBounds(SLIDER_X, getSliderOffsetY(0), KRGBSlider.getSliderWidth(), sliderHeight);
		add(sliderLightness);

		// hue slider for color
		sliderHue = new KRGBSlider(2, 0, 359);
		sliderHue.setHiddenFunctionLine(true);
		sliderHue.setVisible(tab1Button.isHighlighted());
		sliderHue.setActivated(true);
		sliderHue.addKActionListener(this);
		sliderHue.setBounds(SLIDER_X, getSliderOffsetY(1), KRGBSlider.getSliderWidth(), sliderHeight);
		add(sliderHue);

		// saturation slider for color
		sliderSaturation = new KRGBSlider(3, 0, 100);
		sliderSaturation.setHiddenFunctionLine(true);
		sliderSaturation.setVisible(tab1Button.isHighlighted());
		sliderSaturation.setActivated(true);
		sliderSaturation.addKActionListener(this);
		sliderSaturation.setBounds(SLIDER_X, getSliderOffsetY(2), KRGBSlider.getSliderWidth(), sliderHeight);
		add(sliderSaturation);

		// lightness slider for white light
		sliderWhiteLightness = new KRGBSlider(1, 0, 100);
		sliderWhiteLightness.setHiddenFunctionLine(true);
		sliderWhiteLightness.setVisible(tab2Button.isHighlighted());
		sliderWhiteLightness.setActivated(true);
		sliderWhiteLightness.addKActionListener(this);
		// The white sliders share slots 0 and 1 with the color sliders. Only one group is visible
		// at a time.
		sliderWhiteLightness.setBounds(SLIDER_X, getSliderOffsetY(0), KRGBSlider.getSliderWidth(), sliderHeight);
		add(sliderWhiteLightness);

		// CoolWarm slider for white light
		sliderCoolWarm = new KRGBSlider(4, 0, 100);
		sliderCoolWarm.setHiddenFunctionLine(true);
		sliderCoolWarm.setVisible(tab2Button.isHighlighted());
		sliderCoolWarm.setActivated(true);
		sliderCoolWarm.addKActionListener(this);
		sliderCoolWarm.setBounds(SLIDER_X, getSliderOffsetY(1), KRGBSlider.getSliderWidth(), sliderHeight);
		add(sliderCoolWarm);
	}

	/** Sets the step time of all sliders */
	public void setSlidersStepTime(int stepTime) {
		sliderLightness.setStepTime(stepTime);
		sliderHue.setStepTime(stepTime);
		sliderSaturation.setStepTime(stepTime);

		sliderWhiteLightness.setStepTime(stepTime);
		sliderCoolWarm.setStepTime(stepTime);
	}

	/**Slider step width in percent of the slider range*/
	public void setSlidersStepWidth(int stepWidth) {
		setSliderStepWidth(sliderLightness, stepWidth);
		setSliderStepWidth(sliderHue, stepWidth);
		setSliderStepWidth(sliderSaturation, stepWidth);

		setSliderStepWidth(sliderWhiteLightness, stepWidth);
		setSliderStepWidth(sliderCoolWarm, stepWidth);
	}

	/**Slider step width in percent of the slider range*/
	private void setSliderStepWidth(KSlider slider, int stepWidth) {
		// stepWidth is a percentage of each slider's own range, so one value gives every slider
		// the same relative step.
		double extent = (slider.getMaximum() - slider.getMinimum()) * stepWidth / 100.0;
		// Hue 0..359 with stepWidth 10 gives an extent of (359 - 0) * 10 / 100.0 = 35.9; lightness
		// 0..100 gives 10. The result is a double, so small ranges are not truncated to 0.
		slider.setExtent(extent);
	}

	private void selectWhiteTab(boolean isWhiteTab) {
		if (isWhiteTab) { // white light tab is selected
			rgbLightIcon.setEnableColor(false);
			rgbLightIcon.setActivated(isWhiteActivated);
			// White light is shown with hue and saturation 0. false repaints immediately, since no
			// glow animation is triggered by a tab switch.
			rgbLightIcon.setLight(getWhiteLightness(), 0, 0, false);

			tab1Button.setHighlighted(false);
			tab2Button.setHighlighted(true);

			// visibility
			sliderLightness.setVisible(false);
			sliderHue.setVisible(false);
			sliderSaturation.setVisible(false);

			sliderWhiteLightness.setVisible(true);
			// The cool/warm slider appears only when the light supports cool/warm.
			sliderCoolWarm.setVisible(coolWarm);

			// text info
			updateHeaderInfo(isWhiteActivated, getWhiteLightness());
		} else { // color tab is selected
			rgbLightIcon.setEnableColor(true);
			rgbLightIcon.setActivated(isRGBActivated);
			updateLight(false);

			tab1Button.setHighlighted(true);
			tab2Button.setHighlighted(false);

			// visibility
			sliderLightness.setVisible(true);
			sliderHue.setVisible(true);
			sliderSaturation.setVisible(true);

			sliderWhiteLightness.setVisible(false);
			sliderCoolWarm.setVisible(false);

			// text info
			updateHeaderInfo(isRGBActivated, getLightness());
		}
	}

	/**
	 * Computes sliders y-position
	 * @param pos slider index 0..2 from the top
	 * @return Thumbs sliders y- position
	 */
	private double getSliderOffsetY(int pos) {
		// Reads the thumb height from sliderLightness, so this may only be called after that
		// slider exists.
		double y = 0;

		double sliderHeight = sliderLightness.getThumbBounds().height();
		// The thumb is taller than the track, so half the difference is subtracted to line up the
		// track, not the thumb, with the offset. For example, with HEADER_HEIGHT 32,
		// SLIDER_Y_OFFSET1 62, a thumb of 40 and a track of 20, slot 0 sits at 32 + 62 - 10 = 84.
		y = HEADER_HEIGHT + SLIDER_Y_OFFSET1 - (sliderHeight - KRGBSlider.getSliderHeight()) / 2;

		if (isRGBW()) {
			// In RGBW mode the tab row sits between the header and the sliders, so every slot
			// moves down by the tab height plus its inset.
			y += (TABS_HEIGHT + TABS_HORIZONTAL_INSET);
		}
		if (pos == 0) {
			return y;
		}

		// sliderHeight - (sliderHeight - track) reduces to the track height, so each later slot is
		// one track height plus its offset below the previous one.
		y += SLIDER_Y_OFFSET2 + sliderHeight - (sliderHeight - KRGBSlider.getSliderHeight()); // includes 1. slider
		if (pos == 1) {
			return y;
		}

		y += SLIDER_Y_OFFSET3 + sliderHeight - (sliderHeight - KRGBSlider.getSliderHeight());  // includes 2. slider
		return y;
	}

	@Override
	protected boolean isCommonDialog() {
		return false;
	}

	/**Don't use predefined clock */
	@Override
	protected boolean isClock() {
		return false;
	}

	@Override
	protected int getButtonsCount() {
		return 1;
	}

	@Override
	protected String getButtonText(int i) {
		return null;
	}

	@Override
	protected KMultipartImage getButtonIcon(int i) {
		return null;
	}

	/**
	 * Selects the tab.
	 *
	 * @param isAdjustWhite true selects the white tab, false the color tab
	 */
	public void setAdjustWhite(boolean isAdjustWhite) {
		selectWhiteTab(isAdjustWhite);
	}

	/**
	 * @return True if the white tab is selected.
	 */
	public boolean isAdjustWhite() {
		return !tab1Button.isHighlighted();
	}

	/**
	 * @param isVisible true means that state text is displayed
	 */
	public void setStateDisplayVisible(boolean isVisible) {
		headerInfo.setVisible(isVisible);
	}

	/**
	 * Sets hue, saturation, lightness values for HSL tab. Also set the icon of the dialog.
	 *
	 * @param hue range 0..359
	 * @param saturation range 0..100 (%)
	 * @param lightness range 0..100 (%)
	 * 
	 * @see KRGBSlider
	 * @see #setLightIcon(int, int, int)
	 */
	public void setHSL(int hue, int saturation, int lightness) {
		// Every HSL slider gets all three values, so each can render its track for the current
		// color.
		sliderLightness.setHSL(hue, saturation, lightness);
		sliderHue.setHSL(hue, saturation, lightness);
		sliderSaturation.setHSL(hue, saturation, lightness);

		// Updates the icon even when the white tab is selected, which then shows the color
		// lightness.
		updateLight(false);

		if (tab1Button.isHighlighted()) {
			updateHeaderInfo(isRGBActivated, getLightness());
		}
	}
	
	/**
	 * Sets white light value.
	 *
	 * @param whiteLightness range 0..100 (%)
	 */
	public void setWhiteLightness(int whiteLightness) {
		sliderWhiteLightness.setLightness(whiteLightness);

		if (tab2Button.isHighlighted()) {
			updateHeaderInfo(isWhiteActivated, getWhiteLightness());
		}
	}

	public int getLightness() {
		return getValue(sliderLightness.getLightness(), (int) sliderLightness.getMinimum(), (int) sliderLightness.getMaximum());
	}

	public int getHue() {
		return getValue(sliderHue.getHue(), (int) sliderHue.getMinimum(), (int) sliderHue.getMaximum());
	}

	public int getSaturation() {
		return getValue(sliderSaturation.getSaturation(), (int) sliderSaturation.getMinimum(), (int) sliderSaturation.getMaximum());
	}

	public int getWhiteLightness() {
		return getValue(sliderWhiteLightness.getLightness(), (int) sliderWhiteLightness.getMinimum(), (int) sliderWhiteLightness.getMaximum());
	}

	public int getCoolWarm() {
		return getValue(sliderCoolWarm.getCoolWarm(), (int) sliderCoolWarm.getMinimum(), (int) sliderCoolWarm.getMaximum());
	}

	/**
	 * @param coolWarm range 0..100 (%)
	 */
	public void setCoolWarm(int coolWarm) {
		// Does not update the header or notify the listener.
		sliderCoolWarm.setValue(coolWarm, false); // (0..100) values are inclusive
	}

	/** If the cool/warm slider is used */
	public boolean isCoolWarm() {
		return coolWarm;
	}

	/**
	 * Clamps the value into the range.
	 *
	 * @param value to normalize
	 * @param min min value of range for this value
	 * @param max max value of range for this value
	 */
	private int getValue(int value, int min, int max) {
		// Clamps to min..max. For example, 120 on a 0..100 slider returns 100, and -5 returns 0.
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}

		return value;
	}

	/**
	 * Sets icon for the top of the dialog.
	 *
	 * @param hue range 0..359
	 * @param saturation range 0..100 (%)
	 * @param brightness range 0..100 (%)
	 */
	public void setLightIcon(int hue, int saturation, int brightness) {
		rgbLightIcon.setLight(brightness, hue, saturation, false);
	}

	/** If tabs (RGB, white) are shown */
	public boolean isRGBW() {
		return isRGBW;
	}

	/** Switches the light icon between colored and white image */
	public void enableLightIconColor(boolean color) {
		if (rgbLightIcon != null) {
			rgbLightIcon.setEnableColor(color);
		}
	}

	/**
	 * Needs the sliders, icon and tab buttons that initCustomContentUI() creates. It recomputes
	 * the size and re-lays out the panels because the RGBW height differs from the plain one.
	 */
	public void setRGBW(boolean isRGBW, boolean isCool) {
		this.isRGBW = isRGBW;
		coolWarm = isCool;

		setSize(getDialogSize());

		// The main area takes the dialog height minus header, footer and function line. The footer
		// is then placed directly below it.
		mainAreaPanel.setBounds(0, getHeaderHeight(), getDialogSize().width(),
				getDialogSize().height() - (getHeaderHeight() + getFooterHeight() + FOOTER_FUNCTION_LINE_HEIGHT));
		footerPanel.setBounds(
				0, 
				getHeaderHeight() + mainAreaPanel.getHeight(),
				getDialogSize().width(),
				getFooterHeight() + FOOTER_FUNCTION_LINE_HEIGHT
				);

		if (isRGBW) {   // RGBW
			double offsetY = HEADER_HEIGHT;
			offsetY += TABS_HEIGHT + TABS_HORIZONTAL_INSET;

			rgbLightIcon.setEnableColor(true);
			// The icon moves down by the tab row height, matching the slider slots.
			rgbLightIcon.getKComponent().setY(offsetY + LIGHT_ICON_GLOW_Y);

			sliderLightness.setY(getSliderOffsetY(0));
			sliderHue.setY(getSliderOffsetY(1));
			sliderSaturation.setY(getSliderOffsetY(2));

			sliderWhiteLightness.setY(getSliderOffsetY(0));
			sliderCoolWarm.setY(getSliderOffsetY(1));

			// Keeps whichever tab was already selected. Only the white tab shows the cool/warm
			// slider, and only when coolWarm is true.
			if (tab1Button.isHighlighted()) { // RGB tab is selected
				sliderLightness.setVisible(true);
				sliderHue.setVisible(true);
				sliderSaturation.setVisible(true);

				sliderWhiteLightness.setVisible(false);
				sliderCoolWarm.setVisible(false);
			} else {
				sliderLightness.setVisible(false);
				sliderHue.setVisible(false);
				sliderSaturation.setVisible(false);

				sliderWhiteLightness.setVisible(true);
				sliderCoolWarm.setVisible(coolWarm);
			}

			rgbwButtons.setVisible(true);
		} else {
			rgbLightIcon.setEnableColor(false);
			rgbLightIcon.getKComponent().setY(HEADER_HEIGHT + LIGHT_ICON_GLOW_Y);

			if (coolWarm) { // CW
				sliderWhiteLightness.setVisible(true);
				sliderCoolWarm.setVisible(true);

				sliderLightness.setVisible(false);
				sliderHue.setVisible(false);
				sliderSaturation.setVisible(false);

				sliderWhiteLightness.setY(getSliderOffsetY(0));
				sliderCoolWarm.setY(getSliderOffsetY(1));

				// Without tabs, the highlight still marks which slider group is active.
				// isAdjustWhite() and the header updates depend on it.
				tab1Button.setHighlighted(false);
				tab2Button.setHighlighted(true);
			} else { // RGB
				sliderWhiteLightness.setVisible(false);
				sliderCoolWarm.setVisible(false);

				sliderLightness.setVisible(true);
				sliderHue.setVisible(true);
				sliderSaturation.setVisible(true);

				sliderLightness.setY(getSliderOffsetY(0));
				sliderHue.setY(getSliderOffsetY(1));
				sliderSaturation.setY(getSliderOffsetY(2));

				// Both highlights are set here, so only the color tab stays highlighted.
				tab1Button.setHighlighted(true);
				tab2Button.setHighlighted(false);
			}

			rgbwButtons.setVisible(false);
		}
	}

	public void setTitle(String title) {
		headerTitle.setText(title);
	}

	public void setButtonText(String buttonText) {
		button1.setText(buttonText);
	}

	@Override
	public void releasedLong(KAction a) {
		releasedShort(a);
	}

	@Override
	public void risingEdge(KAction a) {
	}

	@Override
	public void longPress(KAction a) {
	}

	@Override
	public void releasedShort(KAction a) {
		// The code forwarded to the listener tells which slider changed. Any other source forwards
		// 5.
		int e = 5;

		if (a.getSource() == sliderLightness) {
			e = 24;
			// Lightness changes let the glow animation repaint the icon. Hue and saturation
			// repaint it immediately.
			updateLight(true);
			updateHeaderInfo(isRGBActivated, getLightness());
		} else if (a.getSource() == sliderHue) {
			e = 25;

			// keep the saturation slider in line with the new hue
			sliderSaturation.setHue(getHue());

			updateLight(false);
		} else if (a.getSource() == sliderSaturation) {
			e = 26;
			updateLight(false);
		} else if (a.getSource() == sliderWhiteLightness) {
			e = 28;
			// Only lightness changes update the header. Hue, saturation and cool/warm do not
			// change the shown percentage.
			updateHeaderInfo(isWhiteActivated, getWhiteLightness());
		} else if (a.getSource() == sliderCoolWarm) {
			e = 27;
		}

		// Without a listener, changes only update this dialog.
		if (listener != null) {
			listener.releasedShort(new KAction(this, e));
		}
	}

	@Override
	protected void release(){
		super.release();
		// After release the slider and tab fields are null, so the public setters and getters must
		// not be called again.
		rgbLightIcon.dispose();
		sliderLightness = sliderHue = sliderSaturation = sliderWhiteLightness = sliderCoolWarm = null;
		rgbwButtons = null;
		tab1Button = tab2Button = null;
	}

	/**
	 * Light icon where brightness is rendered with glow (and color)
	 */
	public static class RGBLightIcon {
		private KLightButton lightIcon;
		private KIconAnimation iconAnimation;

		/** Light bulb images */
		public KMultipartImage lightImage;

		/** Glow images */
		public KMultipartImage glowImage;

		/** Area of the icon that is filled with the light color */
		private QPainterPath lightColorPath;

		/** Icon shown in confirmation mode */
		private QPixmap confirmIcon;

		/** Transparent pixmap used as glow in confirmation mode */
		private QPixmap emptyIcon;

		private QPixmap tmpIcon;

		private boolean tmpEnableColor;

		public RGBLightIcon(double x, double y, boolean bigGlow) {
			this(x, y, -1, -1, bigGlow);
		}

		/** Width and height &lt;= 0 use the size of the glow image */
		public RGBLightIcon(double x, double y, double width, double height, boolean bigGlow) {
			// bigGlow selects the larger image set. The bulb outline below must match the chosen
			// set.
			if (bigGlow) {
				this.lightImage = KSkinManager.getImage("03", "068");
				this.glowImage = KSkinManager.getImage("03", "007");
				this.confirmIcon = KSkinManager.getImage("03", "064").getFrame(1);
			} else {
				this.lightImage = KSkinManager.getImage("03", "019");
				this.glowImage = KSkinManager.getImage("03", "005");
				this.confirmIcon = KSkinManager.getImage("03", "101").getFrame(1);
			}

			// Non-positive sizes fall back to the glow image, so the transparent confirmation glow
			// matches the real glow's size.
			if (width <= 0) {
				width = glowImage.getWidth();
			}
			if (height <= 0) {
				height = glowImage.getHeight();
			}

			emptyIcon = KCachedPixmap.get(new QSize((int) width, (int) height));
			// A fully transparent pixmap hides the glow in confirmation mode without changing the
			// icon's size.
			emptyIcon.fill(QColor.transparent);

			iconAnimation = new KIconAnimation(
					lightImage.getFrame(2), 
					glowImage.getFrame(0),
					0, 100);

			iconAnimation.setEnabled(true);
			// The color starts empty. setLight() fills it in place through UIUtil.updateColor.
			iconAnimation.setLightColor(new QColor());

			iconAnimation.setIconBounds(new QRectF(0, 0, width, height));
			lightIcon = new KLightButton();
			lightIcon.setCanBeActivated(true);
			lightIcon.setImageGlow(glowImage.getFrame(0));
			lightIcon.setImageLightOn(lightImage.getFrame(0));
			lightIcon.setImageLightOff(lightImage.getFrame(2));
			lightIcon.setIconAnimation(iconAnimation);

			// outline of the colored bulb area
			List<QPointF> points = new ArrayList<QPointF>();
			lightColorPath = new QPainterPath();

			if (KUtils.is9Inch()) {
				if (bigGlow) {
					points.add(new QPointF(24, 10));
					points.add(new QPointF(35, 10));

					points.add(new QPointF(42, 17));
					points.add(new QPointF(42, 26));

					points.add(new QPointF(37, 33));
					points.add(new QPointF(34, 42));

					points.add(new QPointF(25, 42));
					points.add(new QPointF(22, 34));

					points.add(new QPointF(17, 25));
					points.add(new QPointF(17, 17));

					// The first point is repeated to close the outline. closeSubpath() below also
					// closes it.
					points.add(new QPointF(24, 10));

					lightColorPath.addPolygon(new QPolygonF(points));
				} else {
					points.add(new QPointF(15, 5));
					points.add(new QPointF(23, 5));

					points.add(new QPointF(28, 10));
					points.add(new QPointF(28, 17));

					points.add(new QPointF(25, 21));
					points.add(new QPointF(23, 29));

					points.add(new QPointF(15, 29));
					points.add(new QPointF(14, 23));

					points.add(new QPointF(10, 17));
					points.add(new QPointF(10, 10));

					points.add(new QPointF(15, 5));

					lightColorPath.addPolygon(new QPolygonF(points));
				}
			} else {
				if (bigGlow) {
					points.add(new QPointF(32, 14));
					points.add(new QPointF(46, 14));

					points.add(new QPointF(55, 23));
					points.add(new QPointF(55, 35));

					points.add(new QPointF(49, 45));
					points.add(new QPointF(45, 56));

					points.add(new QPointF(33, 56));
					points.add(new QPointF(30, 47));

					points.add(new QPointF(23, 34));
					points.add(new QPointF(23, 23));

					points.add(new QPointF(32, 14));

					lightColorPath.addPolygon(new QPolygonF(points));
				} else {
					points.add(new QPointF(22, 6));
					points.add(new QPointF(33, 6));

					points.add(new QPointF(41, 14));
					points.add(new QPointF(41, 22));

					points.add(new QPointF(35, 32));
					points.add(new QPointF(33, 40));

					points.add(new QPointF(22, 40));
					points.add(new QPointF(20, 32));

					points.add(new QPointF(14, 22));
					points.add(new QPointF(14, 14));

					points.add(new QPointF(22, 6));

					lightColorPath.addPolygon(new QPolygonF(points));
				}
			}

			lightIcon.setBounds(x, y, width, height);
			lightColorPath.closeSubpath();
		}

		public void setActivated(boolean activated) {
			lightIcon.setActivated(activated);
		}

		/**Colored or white light image*/
		public void setEnableColor(boolean enableColor) {
			lightIcon.setEnableColor(enableColor);
			lightIcon.setIcon(enableColor ? lightImage.getFrame(2) : lightImage.getFrame(0));

			// translate() changes the path itself, so it runs only while the animation has no path
			// yet. A second translation would shift the colored area.
			if (iconAnimation.getLightPath() == null) {
				lightColorPath.translate(lightIcon.getIconBoundingRect().topLeft());
				iconAnimation.setLightPath(lightColorPath);
			}
		}

		public KComponent getKComponent() {
			return lightIcon;
		}

		/**
		 * @param animationGlow false means to repaint component, else the glow animation does it implicitly
		 */
		public void setLight(int lightness, int hue, int saturation, boolean animationGlow) {
			// Updates the existing color object, so the animation sees the new color without a
			// setter call.
			UIUtil.updateColor(iconAnimation.getLightColor(), hue, saturation, lightness);
			lightIcon.setValue(lightness);

			// With animationGlow true, the glow animation is expected to repaint. Otherwise the
			// repaint must happen here.
			if (!animationGlow) {
				lightIcon.repaint();
			}
		}

		/** Switches the icon into or out of confirmation mode */
		public void setConfirmation(boolean identified) {
			if (identified) {
				// Saves the color flag and the current icon so that leaving confirmation mode can
				// restore them. Calling true twice in a row overwrites the saved state with the
				// confirmation state.
				tmpEnableColor = lightIcon.isEnableColor();

				lightIcon.setEnableColor(false);

				lightIcon.setImageGlow(emptyIcon);

				lightIcon.setImageLightOn(confirmIcon);
				lightIcon.setImageLightOff(confirmIcon);

				tmpIcon = lightIcon.getIcon();
				lightIcon.setIcon(confirmIcon);
			} else {
				// restore the saved state
				lightIcon.setEnableColor(tmpEnableColor);
				// Glow and on/off images come back from the skin sets, not from a saved copy.
				lightIcon.setImageGlow(glowImage.getFrame(0));
				lightIcon.setImageLightOn(lightImage.getFrame(0));
				lightIcon.setImageLightOff(lightImage.getFrame(2));

				lightIcon.setIcon(tmpIcon);
			}

			lightIcon.repaint();
		}

		/**
		 * Drops the button reference and disposes the animation. The icon must not be used
		 * afterward.
		 */
		public void dispose() {
			lightIcon = null;
			if (null != iconAnimation) {
				iconAnimation.dispose();
				iconAnimation = null;
			}
		}
	}
}
