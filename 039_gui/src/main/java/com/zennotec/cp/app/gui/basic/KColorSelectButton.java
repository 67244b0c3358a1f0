package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.dialogs.RGBLightDialog;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;

/**
 * Button that shows a colour (as its background and as "#RRGGBB" text) and lets the user select a
 * new one in the {@link RGBLightDialog}. The dialog works with hue (0..359), saturation and
 * brightness (0..100 %); the button keeps the colour as red, green and blue (0..255).
 * <p>
 * The listener set with {@link #setKActionListener(KActionListener)} is told with a released
 * short action once a colour is confirmed with the dialog's OK button; a press on the button
 * itself only opens the dialog.
 */
public class KColorSelectButton extends KPushButton {

	/** Action type forwarded by the dialog for its own button */
	private static final int DIALOG_BUTTON_ACTION = KAction.ACTION_PUSH;

	private final String okText;

	private int red;
	private int green;
	private int blue;

	private KActionListener listener;

	private RGBLightDialog dialog;

	/**
	 * @param okText text of the dialog's confirmation button
	 */
	public KColorSelectButton(String okText) {
		super("", false, true);
		this.okText = okText;
		setSizeInCells(1, 1);
		// Pressing the button only opens the dialog. A long release acts like a short one.
		addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction event) {
				showColorDialog();
			}

			public void releasedLong(KAction event) {
				releasedShort(event);
			}
		});
		// The fields start at 0, so a new button shows "#000000" in white text.
		updateColor();
	}

	/**
	 * Sets the listener told when a colour was selected; replaces the previous one.
	 * @param listener the listener, null for none
	 */
	public void setKActionListener(KActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the shown colour; each component is kept within 0..255.
	 */
	public void setColor(int red, int green, int blue) {
		this.red = clamp(red);
		this.green = clamp(green);
		this.blue = clamp(blue);
		updateColor();
	}

	/**
	 * @return the colour as {red, green, blue}, each 0..255
	 */
	public int[] getColor() {
		return new int[] { red, green, blue };
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}

	/**
	 * Paints the colour as background and writes it as text, in black or white depending on how
	 * light the colour is.
	 */
	private void updateColor() {
		QColor color = new QColor(red, green, blue);
		setBackgroundBrush(new QBrush(color));
		// perceived brightness (ITU-R BT.601 weights), 0..255
		int luminance = (299 * red + 587 * green + 114 * blue) / 1000;
		setForeground(luminance > 127 ? new QColor(0, 0, 0) : new QColor(255, 255, 255));
		setText("#" + hex(red) + hex(green) + hex(blue));
	}

	private static String hex(int value) {
		String s = Integer.toHexString(value).toUpperCase();
		// Pads single digits, e.g. 10 becomes "A" and then "0A". Clamping keeps every value at two
		// digits or fewer.
		return s.length() < 2 ? "0" + s : s;
	}

	/**
	 * Opens the colour dialog with the current colour. The dialog is built on first use.
	 */
	private void showColorDialog() {
		// The dialog and its listener are created once and reused on later opens.
		if (dialog == null) {
			dialog = new RGBLightDialog();
			dialog.setRGBW(false, false);
			dialog.enableLightIconColor(true);
			if (okText != null) {
				dialog.setButtonText(okText);
			}
			dialog.setKActionListener(new KActionAdapter() {
				public void releasedShort(KAction event) {
					// slider moves only update the dialog; the dialog button confirms the colour
					if (event.getActionType() == DIALOG_BUTTON_ACTION) {
						colorSelected();
					}
				}
			});
		}
		// RGBtoHSB gives values in 0..1. Pure green has hue 1/3, which scales to 120 of 359.
		float[] hsb = java.awt.Color.RGBtoHSB(red, green, blue, null);
		dialog.setHSL(Math.round(hsb[0] * 359), Math.round(hsb[1] * 100), Math.round(hsb[2] * 100));
		dialog.setRGBActivated(true);
		dialog.showDialog(false);
	}

	/**
	 * Takes the colour from the dialog and tells the listener.
	 */
	private void colorSelected() {
		// Reverses the scaling. Hue and the percentages are whole numbers, so a colour can come
		// back slightly changed.
		int rgb = java.awt.Color.HSBtoRGB(dialog.getHue() / 359f, dialog.getSaturation() / 100f,
				dialog.getLightness() / 100f);
		// The masks drop the alpha byte of the packed ARGB value. The colour is stored before the
		// listener is told, so getColor already returns it.
		setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
		if (listener != null) {
			listener.releasedShort(new KAction(this, KAction.ACTION_OK));
		}
	}

	protected void release() {
		// The listener is cleared first, so a closing dialog cannot report a colour any more.
		listener = null;
		if (dialog != null) {
			dialog.hideDialog();
			((KComponent) dialog).destroy();
			dialog = null;
		}
		super.release();
	}
}
