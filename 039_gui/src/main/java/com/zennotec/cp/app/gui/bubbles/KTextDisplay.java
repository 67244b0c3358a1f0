package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KTextDisplayUI;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;

/**
 * A bubble that displays a text, e.g. a value with its unit. It has no action of its own; the text
 * is elided to the width of the text bounds the UI lays out.
 */
public class KTextDisplay extends KAbstractSwitch {

    private KTextDisplayUI uiComp;

    private String text;

    private QRectF textBounds;

    public KTextDisplay() {
        super();
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KTextDisplayUI();
        }
        return uiComp;
    }

    /**
     * @return the text shown, may be null.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text shown.
     * @param text the text, null for none
     */
    public void setText(String text) {
        // The same text, or null twice, skips the repaint; a null new text is compared without
        // calling equals on it.
        if (text == null ? this.text == null : text.equals(this.text)) {
            return;
        }
        this.text = text;
        repaint();
    }

    /**
     * @return the text elided to the width of the text bounds, on the side where reading ends;
     *         an empty string when there is no text.
     */
    public String getElidedText() {
        if (text == null) {
            return "";
        }
        // Before the UI has set text bounds, the whole text is returned.
        if (textBounds == null) {
            return text;
        }
        // Right-to-left text is elided at the left.
        return getFontMetrics().elidedText(text, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight,
                textBounds.width());
    }

    public void setTextBounds(QRectF bounds) {
        this.textBounds = bounds;
    }

    public QRectF getTextBounds() {
        return textBounds;
    }

    protected void release() {
        // Cleared before the superclass release; getElidedText then returns an empty string.
        text = null;
        textBounds = null;
        super.release();
    }
}
