/*
 * Paints a skinned control frame. installDefaults picks the frame background from the skin and
 * copies the skin's colours into the frame. When the system property bje.cp.bg.gradient is "true"
 * the background is a vertical gradient; otherwise it is an image sized to CF_SIZE. paint runs
 * after the panel's own painting and adds three layers in order: the pressed highlight, the
 * progress fill and the separator lines. Because of that order, a later layer covers an earlier
 * one where they overlap.
 */
package com.zennotec.cp.app.gui.control.ui;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.ui.KPanelUI;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;

/**
 * Look of the control frame: skinned background, pressed highlight, progress
 * fill and separators.
 */
public class KControlFrameUI extends KPanelUI implements KSections, KImages,
		KColors {

	/**
	 * Computed once when the class loads and shared by all instances; its height sets the gradient
	 * span and both dimensions set the image size.
	 */
	private static final QSizeF CF_SIZE = GUIConstants.getControlFrameSize(1, 1);

	public void installDefaults(KComponent component) {
		super.installDefaults(component);
		KControlFrame controlFrame = (KControlFrame) component;

		// Boolean.getBoolean reads a system property, not a literal, and is true only when the
		// property equals "true" ignoring case. A missing or other value selects the image
		// background.
		if (Boolean.getBoolean("bje.cp.bg.gradient")) {
			/* OPTION 1: gradient background */
			component.setBackground(
					KSkinManager.getLinearGradient("ControlFrame", "Background", 0, 0, 0,
							(int) CF_SIZE.height()));
		} else {
			/* OPTION 2: image background */
			component.setBackground(KSkinManager
					.getGradientImage("ControlFrame", "Background", (int) CF_SIZE
							.width(), (int) CF_SIZE.height()));
		}

		component.setBackgroundImageDrawStyle(1);

		/* these attribute(s) are set using skin info */
		controlFrame.setBackgroundTouchColorPressed(KSkinManager.getColor(
				"ControlFrame", "Highlight Background"));
		controlFrame.setHeadlineTextColor(KSkinManager.getColor("ControlFrame",
				"Headline Activated"));
		controlFrame.setHeadlineTextColorDeactivated(KSkinManager.getColor(
				"ControlFrame", "Headline Deactivated"));
		controlFrame.setStatusTextColor(KSkinManager.getColor("ControlFrame",
				"State Display Color"));
	}

	public void paint(QPainter painter, KComponent component) {
		super.paint(painter, component);
		KControlFrame controlFrame=(KControlFrame) component;
		// The highlight needs both a pressed frame and a non-null pressed brush; otherwise nothing
		// extra is drawn.
		if (controlFrame.isPressed()) {
			QBrush pressedBackgroundBrush = component
					.getPressedBackgroundBrush();
			if (pressedBackgroundBrush != null) {
				QRectF bounds = component.boundingRect();
				// The function line band at the top is kept clear only when it has a colour. With
				// function line height 4 and bounds height 60, the fill starts at y 4 and is 56
				// high; with no colour it covers the full 60.
				int flHeight=controlFrame.getFunctionLineColor() == null ? 0 : controlFrame.getFunctionLineHeight();
				painter.fillRect((int) bounds.x(), flHeight,
						(int) bounds.width(), (int) bounds.height()-flHeight, pressedBackgroundBrush);
			}
		}
		//progress bar, if any, below the function line
		int progress=controlFrame.getProgress();
		QColor progressFill=controlFrame.getProgressFill();
		// progress is used directly as a pixel width from x 0, so 50 fills a 50-pixel-wide strip;
		// zero or negative draws nothing.
		if (progress > 0 && progressFill != null) {
			int functionLineHeight=controlFrame.getFunctionLineColor() != null ? controlFrame.getFunctionLineHeight() : 0;
			painter.fillRect(0, functionLineHeight, progress, (int) component.getHeight()-functionLineHeight, progressFill);
		}
		QRectF separator = controlFrame.getSeparator();
		if (separator != null) {
			// The order of tests decides the shape. A rectangle at most 2 wide is a single
			// vertical separator, even if it is also at most 2 high. A flat one is horizontal. A
			// full-width rectangle gets lines at its top and bottom edges, for example y 0 and y
			// 60 for a 300 by 60 rectangle. A full-height one gets its left and right edges. Any
			// other rectangle draws nothing.
			if (separator.width() <= 2) {
				paintVSeparator(painter, (int) separator.x(),
						(int) separator.y(), (int) separator.height());
			} else if (separator.height() <= 2) {
				paintHSeparator(painter, (int) separator.x(),
						(int) separator.y(), (int) separator.width());
			} else if (separator.width() == component.getWidth()) {
				// full width => draw top and bottom separators
				paintHSeparator(painter, (int) separator.x(),
						(int) separator.y(), (int) separator.width());
				paintHSeparator(painter, (int) separator.x(),
						(int) separator.bottomLeft().y(), (int) separator.width());
			} else if (separator.height() == component.getHeight()) {
				// full height => draw left and right separators
				paintVSeparator(painter, (int) separator.x(),
						(int) separator.y(), (int) separator.height());
				paintVSeparator(painter, (int) separator.topRight().x(),
						(int) separator.y(), (int) separator.height());
			}
		}
	}

	/**
	 * Draws a two-pixel separator as two one-pixel lines, Separator 1 at x and Separator 2 at x +
	 * 1. The painter keeps the Separator 2 pen afterwards.
	 */
	private static void paintVSeparator(QPainter painter, int separatorX,
			int separatorY, int separatorHeight) {
		painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 1"));
		painter.drawLine(separatorX, separatorY, separatorX, separatorY
				+ separatorHeight);
		painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 2"));
		painter.drawLine(separatorX + 1, separatorY, separatorX + 1, separatorY
				+ separatorHeight);
	}

	/**
	 * Same two-tone pair, but horizontal: the second line lies one pixel below the first.
	 */
	private static void paintHSeparator(QPainter painter, int separatorX,
			int separatorY, int separatorWidth) {
		painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 1"));
		painter.drawLine(separatorX, separatorY, separatorX + separatorWidth,
				separatorY);
		painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 2"));
		painter.drawLine(separatorX, separatorY + 1, separatorX
				+ separatorWidth, separatorY + 1);
	}
}
