package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;

/**
 * The look and feel implementation of the page title component.
 *
 */
public class KPageTitleUIImpl extends KLabelUIImpl {
    /**
     * Create a KPageTitle UI implementation of this object and return it.
     *
     * @param component
     *            A component to have UI installed.
     * @return UI object for this component.
     */
    public static ComponentUI createUI(final PComponent component) {
        return new KPageTitleUIImpl();
    }

    /**
     * Install the default properties for the component.
     *
     * @param component
     *            Component to have installed
     */
    protected void installDefaults(final PComponent component) {
        // If defaults are not needed this time, the flag is set again so the next installation
        // applies them.
        final PLabel label = (PLabel) component;

        if (label.isDefaultSetNeeded()) {
            component.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
            label.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
            // Also keeps the page title font in this class's own field, used for width and line
            // measurements.
            component.setFont(font = LookAndFeel.getLFFont("PageTitle", "Font"));
            component.setOpaque(false);
        } else {
            font = component.getFont();
            label.setDefaultSetNeeded(true);
        }

        super.disabledTextForeground = LookAndFeel.getLFColor("Defaults", "Disabled text foreground");

        lineColor = LookAndFeel.getLFColor("PageTitle", "Line Color");
    }

    /**
     * Paint the page title implementation.
     *
     * @param graphics
     *            Graphics used to paint the component
     * @param component
     *            KPageTitle that needs to be painted.
     */
    public void paint(final Graphics graphics, final PComponent component) {
        try {
            final KPageTitle label = (KPageTitle) component;
            // TITLE_FONTSIZE, TITLE_TEXTCOLOR and TITLE_ALIGNMENT are static overrides shared by
            // all page titles; -1 or null leaves the defaults in place.
            if (TITLE_FONTSIZE != -1 && font.getSize() != TITLE_FONTSIZE) {
                label.setFont(font = Env.getShared().getFont(font.getName(), TITLE_FONTSIZE, font.getStyle()));
            }

            if (TITLE_TEXTCOLOR != null && !label.getForeground().equals(TITLE_TEXTCOLOR)) {
                label.setForeground(TITLE_TEXTCOLOR);
            }

            label.fixTitle();

            boolean isRTL = component.isRightToLeft();

            int alignment = TITLE_ALIGNMENT;

            // Default alignment follows the text direction: right for right-to-left, left
            // otherwise.
            if (alignment == -1) {
                alignment = isRTL ? 3 : 1;
            }

            // Right-to-left is turned off during painting so the explicit alignment is used as
            // given, and it is restored after the line is drawn.
            component.setRightToLeft(false);

            // Maps alignment 1 to 10, 3 to 11 and any other value to 0 for the label.
            label.setHorizontalAlignment(alignment == 1 ? 10
                : alignment == 3 ? 11 : 0);

            final Insets insets = label.getTextInsets();

            final Rectangle r = component.getBounds();
            // Stretches the title to the full parent width on every paint.
            component.setBounds(r.x, r.y, component.getParent().getWidth(), r.height);

            if (font.getStringWidth(label.getText()) > (component.getWidth() - insets.left - insets.right)) {
                // Shortening is attempted once; a shortened text can still be wider than the
                // space.
                label.setText(fitText(label.getText()));
            }

            super.paint(graphics, component);

            graphics.setColor(this.lineColor);

            // The line fills the space beside the text at the baseline height; centred titles get
            // one line on each side.
            if (alignment == 3) {
                graphics.drawLine(
                    insets.left,
                    insets.top + font.getSize(),
                    label.getWidth() - insets.left - font.getStringWidth(label.getText()) - insets.right - 1,
                    insets.top + font.getSize());
            } else if (alignment == 1) {
                graphics.drawLine(
                    insets.left + font.getStringWidth(label.getText()) + insets.right,
                    insets.top + font.getSize(),
                    label.getWidth() - insets.left - 1,
                    insets.top + font.getSize());
            } else if (alignment == 2) {
                graphics.drawLine(
                    insets.left,
                    insets.top + font.getSize(),
                    (label.getWidth() - font.getStringWidth(label.getText())) / 2 - insets.right,
                    insets.top + font.getSize());

                graphics.drawLine(
                    (label.getWidth() + font.getStringWidth(label.getText())) / 2 + insets.right,
                    insets.top + font.getSize(),
                    label.getWidth() - insets.left - 1,
                    insets.top + font.getSize());
            }

            component.setRightToLeft(isRTL);

        } catch (final Throwable t) {
            LoggerEx.error("", t);
        }
    }

    /**
     * Shortens a path title by replacing everything between the first and the last
     * separator with "...". Text with fewer than two separators is returned unchanged.
     *
     * @param text
     *            The string that needs to be fixed.
     * @return The shortened string.
     */
    private String fitText(final String text) {
        // Different first and last positions mean at least two separators; e.g. "A>B>C>D" becomes
        // "A>...>D".
        if (text.indexOf(PATH_SEPARATOR) != text.lastIndexOf(PATH_SEPARATOR)) {
            return text.substring(0, text.indexOf(PATH_SEPARATOR)) + PATH_SEPARATOR + "..."
                + text.substring(text.lastIndexOf(PATH_SEPARATOR));
        }

        return text;
    }

    private static final char PATH_SEPARATOR = '>';

    public static int TITLE_FONTSIZE = -1;
    public static int TITLE_ALIGNMENT = -1;
    public static Color TITLE_TEXTCOLOR = null;

    protected Color lineColor = null;
    protected Font font = null;
}
