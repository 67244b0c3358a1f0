/*
 * Paints a KLabel either as a single icon or as text with an optional lock pixmap and edit cursor.
 * installDefaults pulls colours, font and the two lock pixmaps from the skin manager; paint needs
 * those pixmaps whenever it draws a lock icon. When the state-dependent icon is null, paint fits
 * the text into the width minus insets, either by word wrapping through getWordwrapedString (built
 * on getBreakPosition and cutString) or by eliding. It then draws the text and places the lock
 * icon and cursor relative to the rectangle the text actually covered. getAlignment mirrors left
 * and right flags for right-to-left layouts.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

import java.util.StringTokenizer;

public class KLabelUI extends KComponentUI implements KSections, KFonts, KColors  {

    /**
     * Only installDefaults sets these; paint uses locked when the current access level is below
     * the component's required level, otherwise unlocked.
     */
    private QPixmap locked;
    private QPixmap unlocked;

    @Override
    public void installDefaults(KComponent c) {
        KLabel label = (KLabel) c;

        label.backgroundImageDrawStyle = 1;
        label.foreground = KSkinManager.getColor("Defaults", "Foreground");
        label.disabledForeground = KSkinManager.getColor("Defaults",
                                                         "Disabled foreground");
        label.pressedForeground = KSkinManager.getColor("Defaults",
                                                        "Highlight Foreground");
        label.font = KSkinManager.getFont("Defaults", "Font");

        // Only the first frame of each skin image is kept.
        locked = KSkinManager.getImage("03", "110").getFrame(0);
        unlocked = KSkinManager.getImage("03", "111").getFrame(0);
    }

    @Override
    public void paint(QPainter g, KComponent c) {
        // The base class paints first, so the icon or text lands on top of whatever it drew.
        super.paint(g, c);

        KLabel label = (KLabel) c;

        // A non-null icon replaces the text entirely; that branch draws no text, lock icon or
        // cursor.
        QPixmap image = getIcon(label);

        if (image != null) {
            int realImageWidth = image.width();
            int realImageHeight = image.height();

            int iconX = label.getIconX();
            int iconY = label.getIconY();
            int iconWidth = label.getIconWidth();
            int iconHeight = label.getIconHeight();
            // -1 means "use the image's own size / center it"
            if (iconWidth == -1 ||
                iconHeight == -1) {
                iconWidth = realImageWidth;
                iconHeight = realImageHeight;
            }
            // If either coordinate is -1, both are recomputed to centre the image's real size; for
            // example, a 100x40 label with a 20x20 image gives (40, 10).
            if (iconX == -1 ||
                iconY == -1) {
                iconX = ((int) c.getWidth() - realImageWidth) / 2;
                iconY = ((int) c.getHeight() - realImageHeight) / 2;
            }
            g.drawPixmap(iconX, iconY, iconWidth, iconHeight, image);
            KUtils.refQObject(image);
        } else {
            g.setFont(c.getFont());

            // The lock icon is shown only when the component requires a positive access level, but
            // a pixmap is chosen in every case.
            boolean showLockIcon = c.getAccessLevel() > 0;
            QPixmap icon = null;
            if (AccessControl.getCurrentLevel() < c.getAccessLevel()) {
                icon = locked;
            } else {
                icon = unlocked;
            }

            g.setPen(getForeground(label));
            String contentText = label.getText();
            // Reversal happens before wrapping or eliding, so the width fitting measures the
            // reversed string.
            if (label.isTextReversed()) {
                contentText = new StringBuffer(contentText).reverse().toString();
            }
            KInsets textInsets = label.getTextInsets();
            // The fitting width is the component width minus the left and right insets, rounded.
            // Wrapped text may contain newlines and a trailing "...". Elided text loses its end,
            // or its start in right-to-left layouts.
            if (label.isWordwrapped()) {
                contentText =
                        getWordwrapedString(contentText, (int) Math.round(c.getWidth() -
                                                                          textInsets.left -
                                                                          textInsets.right),
                                            label.getWordwrapLines(), c.getFontMetrics(),
                                            c.isRTL());
            } else {
                contentText =
                        c.getFontMetrics().elidedText(contentText, c.isRTL() ?
                                                                   Qt.TextElideMode.ElideLeft :
                                                                   Qt.TextElideMode.ElideRight,
                                                      (int) Math.round(c.getWidth() -
                                                                       textInsets.left -
                                                                       textInsets.right));
            }
            QRect textBounds = new QRect();
            // The text rectangle starts after the lock icon width plus this gap: 4 pixels on the
            // 9-inch layout, 10 otherwise.
            int gapIconText = KUtils.is9Inch() ? 4 : 10;
            int lockIconTextXInset = showLockIcon ? (icon.width() + gapIconText) : 0;

            double textHeight =
                c.getHeight() - textInsets.top - textInsets.bottom;
            int moveDown = 0;

            // Bottom-aligned text is pushed down by the descent plus 1, capped at the bottom
            // inset. For example, descent 4.6 gives 5, and a bottom inset of 3 caps it to 3.
            if ((label.getVerticalAlignment() & KComponent.ALIGNMENT_BOTTOM) != 0) {
                moveDown =
                        (int) (c.getFontMetrics().descent() + 1);
                if (moveDown > textInsets.bottom) {
                    moveDown = textInsets.bottom;
                }
            }
            // drawText writes the rectangle the text actually covered into textBounds, and the
            // lock icon and cursor placement below depend on it.
            g.drawText(lockIconTextXInset + textInsets.left,
                                textInsets.top + moveDown,
                                (int) Math.round(c.getWidth() - textInsets.left -
                                                 textInsets.right - lockIconTextXInset),
                                (int) Math.round(textHeight),
                                getAlignment(label.getHorizontalAlignment() |
                                             label.getVerticalAlignment(), c.isRTL()),
                                contentText, textBounds);

            // The lock icon goes just before where the text started, at a fixed y of 3 or 6 rather
            // than one aligned to the text.
            if (showLockIcon) {
                g.drawPixmap(textBounds.x() - icon.width() - gapIconText,
                             KUtils.is9Inch() ? 3 : 6, icon);
                KUtils.refQObject(icon);
            }


            if (label.hasEditCursor()) {
                int gapCursor = KUtils.is9Inch() ? 4 : 5;
                QFontMetricsF fm = c.getFontMetrics();
                int ascent = (int) fm.ascent();
                int descent = (int) fm.descent();
                int x = 0;
                int baseline = 0;
                // With text, the cursor sits gapCursor past the trailing edge of the text (the
                // left edge in right-to-left layouts), with the baseline one descent above the
                // bounds' bottom.
                if (contentText.length() > 0) {
                    baseline = textBounds.bottom() - descent;
                    x = c.isRTL() ? textBounds.left() -
                        gapCursor : textBounds.right() + gapCursor;
                } else {
                    // Empty text gives no useful bounds, so x comes from the insets and lock
                    // inset, and the baseline from the vertical alignment. For example, a centred
                    // 40-pixel height with zero insets, ascent 12 and descent 4 gives
                    // (40-12-4-1)/2+12 = 23.
                    x = c.isRTL() ? (int) c.getWidth() -
                        textInsets.right -
                        lockIconTextXInset - gapCursor :
                        lockIconTextXInset +
                                                     textInsets.left + gapCursor;

                    if ((label.getVerticalAlignment() & KComponent.ALIGNMENT_BOTTOM) !=
                        0) {
                        // The bottom-aligned baseline is the height minus the larger of descent+1
                        // and the bottom inset.
                        baseline =
                                (int) c.getHeight() - ((descent >= textInsets.bottom) ?
                                                       (descent + 1) :
                                                       textInsets.bottom);
                    } else if ((label.getVerticalAlignment() & KComponent.ALIGNMENT_TOP) !=
                               0) {
                        baseline = textInsets.top + ascent;
                    } else {
                        baseline = ((int) c.getHeight() - textInsets.top -
                                    textInsets.bottom - ascent - descent - 1) /
                                   2 + ascent;
                    }
                }
                // The cursor line runs from y1 to y2, a length of ascent-descent+1. For example,
                // baseline 23, ascent 12 and descent 4 give y2 = 26 and y1 = 17.
                int y2 = baseline + descent - 1;
                int y1 = y2 - ascent + descent - 1;

                g.drawLine(x, y1, x, y2);
            }
            KUtils.refQObject(textBounds);
            KUtils.refQObject(icon);
        }
    }

    /**
     * Disabled labels always get the disabled icon; enabled ones get the highlighted icon while
     * highlighted. A null result makes paint draw text.
     */
    private static final QPixmap getIcon(KLabel label) {
        if (label.isEnabled()) {
            return label.isHighlighted() ? label.getHighlightedIcon() :
                   label.getIcon();
        } else {
            return label.getDisabledIcon();
        }
    }

    /**
     * This mirrors getIcon: the pressed foreground is used while highlighted, and the disabled
     * foreground whenever the label is disabled.
     */
    private static final QColor getForeground(KLabel label) {
        if (label.isEnabled()) {
            return label.isHighlighted() ?
                   label.getPressedForeground() : label.getForeground();
        } else {
            return label.getDisabledForeground();
        }
    }

    /**
     * In right-to-left layouts, a set left flag is turned into right, or else a set right flag
     * into left. XOR clears the bit because it was just tested as set. LEFT|RIGHT becomes RIGHT
     * alone.
     */
    private static final int getAlignment(int alignment, boolean isRTL) {
        if (isRTL) {
            if ((alignment & KComponent.ALIGNMENT_LEFT) != 0) {
                alignment ^= KComponent.ALIGNMENT_LEFT;
                alignment |= KComponent.ALIGNMENT_RIGHT;
            } else if ((alignment & KComponent.ALIGNMENT_RIGHT) != 0) {
                alignment ^= KComponent.ALIGNMENT_RIGHT;
                alignment |= KComponent.ALIGNMENT_LEFT;
            }
            return alignment;
        } else {
            return alignment;
        }
    }


    /**
     * Splits the text on runs of CR/LF and copies the original separators between paragraphs
     * verbatim. Each paragraph is broken at getBreakPosition with "\n", and the result stops with
     * "..." once the line limit is reached. Null text or a non-positive width returns "".
     */
    public static final String getWordwrapedString(String txt, int width,
                                                   int wordwrapLines,
                                                   QFontMetricsF fm,
                                                   boolean isRTL) {
        if (width > 0 && txt != null) {
            StringBuffer buff = new StringBuffer();
            StringTokenizer tokenizer = new StringTokenizer(txt, "\r\n", false);
            String txtP = null;
            int txtPrev = 0;


            // 0 and 1 mean no line limit
            wordwrapLines = (wordwrapLines == 0 ||
                             wordwrapLines == 1) ?
                            -1 : wordwrapLines;
            int lines = 0;
            int toInd;
            String toApp;
            while (tokenizer.hasMoreTokens()) {
                String prevT = txtP;
                txtP = tokenizer.nextToken();
                // The separator text between the previous paragraph and this one is located with
                // indexOf from txtPrev, so repeated paragraph strings are matched in order.
                if (prevT != null) {
                    // Reaching the limit at a paragraph boundary appends "..." and returns at
                    // once.
                    if (lines == wordwrapLines) {
                        buff.append("...");
                        return buff.toString();
                    }
                    int fromInd = txt.indexOf(prevT, txtPrev) + prevT.length();
                    toInd = txt.indexOf(txtP, fromInd);
                    toApp = txt.substring(fromInd, toInd);
                    buff.append(toApp);
                    txtPrev += prevT.length() + toApp.length();
                } else {
                    // Leading separators before the first paragraph are copied and count as one
                    // line.
                    toInd = txt.indexOf(txtP);
                    if (toInd != 0) {
                        toApp = txt.substring(0, toInd);
                        buff.append(toApp);
                        txtPrev += toApp.length();
                        lines++;
                    }
                }
                char[] txtC = txtP.toCharArray();
                int txtLength = txtP.length() - 1;
                int position = getBreakPosition(txtP, txtC, 0, width, fm);
                int oldPosition = 0;
                // The loop continues while the break falls before the paragraph's last character,
                // so more text remains.
                while (position <= txtLength - 1) {
                    // On the last allowed line, the rest of the paragraph is shortened by
                    // cutString, which adds "...", instead of being wrapped further.
                    if (lines + 1 == wordwrapLines) {
                        buff.append(cutString(fm,
                                              txtP.substring(oldPosition,
                                                             txtLength + 1),
                                              width, isRTL));
                        return buff.toString();
                    } else {
                        // Each wrapped line keeps its break character, usually the whitespace
                        // found, and then gets a "\n".
                        buff.append(new StringBuffer().append(txtP.substring(oldPosition,
                                                                             position + 1)).append("\n").toString());
                        lines++;
                        oldPosition = position + 1;
                        position = getBreakPosition(txtP, txtC, oldPosition, width, fm);
                    }
                }
                buff.append(txtP.substring(oldPosition, position + 1));
                lines++;
            }
            return buff.toString();
        } else {
            return "";
        }
    }


    /**
     * Returns "" for a non-positive width, and the source unchanged if it is null, empty or
     * already fits. Otherwise it builds a prefix chunk by chunk: a chunk that fits together with
     * "..." is accepted and the next chunk doubles in size, while one that does not fit is halved.
     * In right-to-left layouts the "..." goes in front.
     */
    private static String cutString(QFontMetricsF fm, String source,
                                    int cutWidth, boolean isRTL) {
        if (cutWidth <= 0) {
            return "";
        }

        int l = source != null ? source.length() : -1;
        if (l <= 0) {
            return source;
        }

        if (fm.width(source) <= cutWidth) {
            return source;
        }

        int start, end;
        int tmp;
        int sum;
        int curWidth;

        start = 0;
        // The first chunk is half the string rounded up; length 9 gives [0, 5).
        end = (l / 2 + (l % 2));

        curWidth = 0;
        StringBuffer sb = new StringBuffer();
        int dotWidth = (int) Math.round(fm.width("..."));

        while (start != end) {

            String tmpS = source.substring(start, end);
            tmp = (int) Math.round(fm.width(tmpS));
            sum = curWidth + tmp + dotWidth;
            if (sum <= cutWidth) {
                sb.append(tmpS);
                curWidth += tmp;
                tmp = end;
                end = end + (end - start);
                start = tmp;
                if (end > l) {
                    end = l;
                }
            } else {
                // Halving a one-character chunk makes end equal start, which ends the loop.
                end = ((end - start) / 2) + start;
            }
            // An exact fit cannot be improved, so the search stops.
            if (sum == cutWidth) {
                break;
            }
        }

        if (isRTL) {
            return "...".concat(sb.toString());
        } else {
            return sb.append("...").toString();
        }
    }


    /**
     * Returns the index of the last character for the current line starting at offset. That is the
     * final index when the rest fits. Otherwise it is the last whitespace before the overflow, or
     * the last fitting character when there is no whitespace. If the first character alone is
     * already at least the width, offset is returned, so each line takes at least one character.
     */
    private static final int getBreakPosition(String text, char[] str,
                                              int offset, int width,
                                              QFontMetricsF fm) {
        if (offset >= str.length ||
            fm.width(offset == 0 ? text : text.substring(offset)) < width) {
            return str.length - 1;
        }

        int smallLength = (int) Math.round(fm.width(str[offset]));
        if (smallLength >= width) {
            return offset;
        }
        int strLength = str.length;
        char lastSymb = 0;

        int myOffset = offset;
        while (smallLength < width) {
            myOffset++;
            if (myOffset >= strLength) {
                myOffset--;
                return myOffset;
            }
            lastSymb = str[myOffset];
            smallLength += fm.width(lastSymb);
        }

        // This drops the character that overflowed; myOffset becomes the last character that still
        // fits.
        smallLength -= fm.width(lastSymb);
        myOffset--;

        boolean foundSpace = false;
        int j;
        // The search excludes offset itself, so a line never breaks on its own first character.
        for (j = myOffset; j > offset; j--) {
            if (Character.isWhitespace(str[j])) {
                foundSpace = true;
                break;
            }
        }

        if (foundSpace) {
            return j;
        }

        return myOffset;
    }
}
