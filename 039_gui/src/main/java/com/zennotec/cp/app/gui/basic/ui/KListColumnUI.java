/*
 * Skins list column headers. The constructor derives metrics for the 9-inch or standard layout and
 * loads skin fonts, gradients, colours and sort arrows, and installDefaults pushes these onto a
 * KListColumn. During painting, paintRect narrows the background when the list has header buttons
 * and draws separators between visible columns. paintText draws the sort arrow and elides text
 * that would overlap it, and paintAdditionalIcon draws a square icon button at the trailing edge
 * and records its bounds on the column.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KListColumnUI extends KPushButtonUI {
    private final QFont FONT = KSkinManager.getFont("SelectionList", "Headline Font");

    /**
     * Field initializers run before the constructor body, so these arrows and FONT are ready
     * there; only the ascending arrow's width is used for layout.
     */
    private final QPixmap ASCENDING_SORT_ARROW = KSkinManager.getImage("08", "007").getFrame(0);
    private final QPixmap DESCENDING_SORT_ARROW = KSkinManager.getImage("08", "008").getFrame(0);

    public final QColor SEPARATOR_HEADER1 = KSkinManager.getColor("SelectionList", "Separator 1");
    public final QColor SEPARATOR_HEADER2 = KSkinManager.getColor("SelectionList", "Separator 2");

    /**
     * BACKGROUND spans the header height, while BACKGROUND_ACTIVE spans only the headline font
     * height.
     */
    public final QBrush BACKGROUND;
    public final QBrush BACKGROUND_ACTIVE;
    public final QColor FOREGROUND = KSkinManager.getColor("SelectionList", "Headline Deactivated");

    public final int SORT_ICON_WIDTH;
    public final int SORT_ICON_RIGHT_OFFSET;

    public final int HEADER_HEIGHT;
    public final int HEADER_BUTTONS_HEIGHT;

    public final KInsets COLUMN_INSETS;
    public final int COLUMN_ICON_Y;
    public final int COLUMN_TEXT_BASELINE;
    public final int COLUMN_MIN_WIDTH;

    public KListColumnUI() {
        if (KUtils.is9Inch()) {
            HEADER_HEIGHT = 30;
            HEADER_BUTTONS_HEIGHT = 44;

            SORT_ICON_RIGHT_OFFSET = 12;
            COLUMN_ICON_Y = 5;
            COLUMN_TEXT_BASELINE = 10;
            COLUMN_INSETS = new KInsets(COLUMN_ICON_Y, SORT_ICON_RIGHT_OFFSET, 0,
                                        SORT_ICON_RIGHT_OFFSET);
        } else {
            HEADER_HEIGHT = 45;
            HEADER_BUTTONS_HEIGHT = 56;

            SORT_ICON_RIGHT_OFFSET = 15;
            COLUMN_ICON_Y = 9;
            COLUMN_TEXT_BASELINE = 16;
            COLUMN_INSETS = new KInsets(COLUMN_ICON_Y, SORT_ICON_RIGHT_OFFSET, 0,
                                        SORT_ICON_RIGHT_OFFSET);
        }

        QFontMetricsF fontMetrics = new QFontMetricsF(FONT);

        SORT_ICON_WIDTH = ASCENDING_SORT_ARROW.width();

        BACKGROUND =
                new QBrush(KSkinManager.getLinearGradient("SelectionList", "Headline Background",
                                                          0, 0, 0, HEADER_HEIGHT));
        BACKGROUND_ACTIVE =
                new QBrush(KSkinManager.getLinearGradient("SelectionList",
                                                          "Headline Activated", 0, 0,
                                                          0, (int) fontMetrics.height()));

        // The minimum width fits the sort arrow between the side insets; for example, insets of 12
        // on each side and a 16-pixel arrow give 40.
        COLUMN_MIN_WIDTH =
                COLUMN_INSETS.left + SORT_ICON_WIDTH + COLUMN_INSETS.right;
    }

    @Override
    public void installDefaults(KComponent c) {
        KListColumn column = (KListColumn) c;

        c.setFont(FONT);
        c.setBackgroundBrush(BACKGROUND);
        c.setPressedBackgroundBrush(BACKGROUND_ACTIVE);
        c.setForeground(FOREGROUND);
        // The column starts out as a square whose side is the header height.
        c.setSize(HEADER_HEIGHT, HEADER_HEIGHT);

        column.setInsets(COLUMN_INSETS);
        column.setTextBaseline(COLUMN_TEXT_BASELINE);
        column.setMinWidth(COLUMN_MIN_WIDTH);
        column.setIconGap(SORT_ICON_RIGHT_OFFSET);
    }

    protected void paintRect(QPainter g, KPushButton button,
                                      QRectF boundingRect, boolean isSelected) {
        KListColumn column = (KListColumn) button;

        // The header buttons panel width is taken off the background: from the left edge in
        // right-to-left lists via setLeft, otherwise from the right by shrinking the width.
        if (column.hasHeaderButtons()) {
            QRectF rect = boundingRect.clone();
            double buttonsWidth =
                column.getList().getHeaderButtonsPanel().getWidth();
            if (column.getList().isRTL()) {
                rect.setLeft(buttonsWidth);
            }
            rect.setWidth(boundingRect.width() - buttonsWidth);
            super.paintRect(g, button, rect, isSelected);
        } else {
            super.paintRect(g, button, boundingRect, isSelected);
        }
        if (column.isVisibleSeparator()) {
            KList list = column.getList();

            int colIndex = column.getChildIndex();

            int first_last[] = list.getFirstLastVisibleColumn();

            // first_last holds the first and last visible column indices. Every visible column
            // except the last gets a right-edge line, and the second colour appears at the left
            // edge only when the previous column also shows separators, forming a two-tone
            // divider.
            if (colIndex < first_last[1]) {
                int sepX = (int) column.getWidth() - 1;
                g.setPen(SEPARATOR_HEADER1);
                g.drawLine(sepX, 0, sepX, (int) column.getHeight());
            }

            if (colIndex > first_last[0] &&
                list.getColumn(colIndex - 1).isVisibleSeparator()) {
                g.setPen(SEPARATOR_HEADER2);
                g.drawLine(0, 0, 0, (int) column.getHeight());
            }
        }
    }

    @Override
    protected void paintText(QPainter g, KPushButton button,
                             QRect boundingText, String text, boolean hasIcon) {
        KListColumn column = (KListColumn) button;

        int sortDirection = column.getSortDirection();

        if (sortDirection != 0) {
            int sortIconRightOffset = SORT_ICON_RIGHT_OFFSET;
            // On the last column, the sort arrow moves inward by the header buttons panel width so
            // the panel does not cover it.
            if (button.getChildIndex() == column.getList().getColumnsCount() - 1) {
                KCellPanel headerButtonsPanel =
                        column.getList().getHeaderButtonsPanel();
                sortIconRightOffset += headerButtonsPanel == null ? 0 :
                                       headerButtonsPanel.getWidth();
            }

            QPixmap sortIcon =
                    sortDirection > 0 ? ASCENDING_SORT_ARROW : DESCENDING_SORT_ARROW;
            int sortIconX;

            if (button.isRTL()) {
                int additionalIconOffset = button.getAdditionalIcon() == null ?
                                           0 : (int) button.getHeight();

                // In right-to-left layouts the arrow sits after the additional icon square, whose
                // side is the button height. A negative gap to the text start elides the text by
                // that many pixels.
                sortIconX =
                        SORT_ICON_RIGHT_OFFSET + additionalIconOffset;

                int iconOverlap =
                        boundingText.x() - (sortIconX + SORT_ICON_WIDTH);

                if (iconOverlap < 0) {
                    text =
                            button.getActualFontMetrics().elidedText(text, button.isRTL() ?
                                                                           Qt.TextElideMode.ElideLeft :
                                                                           Qt.TextElideMode.ElideRight,
                                                                     boundingText.width() +
                                                                     iconOverlap);
                }
            } else {
                int additionalIconOffset = button.getAdditionalIcon() == null ?
                                           0 : (int) button.getHeight();

                // For example, a 200-pixel button, a 16-pixel arrow, offset 15 and no additional
                // icon give x = 169; text ending at 180 gives an overlap of -11, so the text is
                // elided to its width minus 11.
                sortIconX =
                        (int) button.boundingRect().width() - SORT_ICON_WIDTH -
                        sortIconRightOffset - additionalIconOffset;

                int iconOverlap =
                        sortIconX - (boundingText.x() + boundingText.width());

                if (iconOverlap < 0) {
                    text =
                            button.getActualFontMetrics().elidedText(text, Qt.TextElideMode.ElideRight,
                                                                     boundingText.width() +
                                                                     iconOverlap);
                }
            }

            g.drawPixmap(sortIconX, COLUMN_ICON_Y, sortIcon);

            KUtils.refQObject(sortIcon);
        }

        super.paintText(g, button, boundingText, text, hasIcon);
    }

    @Override
    protected void paintAdditionalIcon(QPainter g, KPushButton button) {
        QPixmap addIcon = button.getAdditionalIcon();

        if (addIcon != null) {

            // The additional icon sits in a square whose side is the button height, at the
            // trailing edge, with the same offset used to centre it vertically and to inset it
            // horizontally.
            int squareSize = (int) button.getHeight();
            int offset = (squareSize - addIcon.height()) / 2;

            int x;
            int y = offset;

            int sepX;
            QRect btnBounds;

            if (button.isRTL()) {
                x = offset;

                sepX = squareSize + 1;
                btnBounds = new QRect(1, 0, squareSize, squareSize);
            } else {
                x = (int)button.getWidth() - addIcon.width() - offset - 2;

                sepX = (int)button.getWidth() - squareSize - 3;
                btnBounds =
                        new QRect((int)button.getWidth() - squareSize - 1,
                                  0, squareSize, squareSize);
            }

            // The square is filled with the active gradient while the icon is pressed, then a
            // two-tone separator is drawn. Its bounds are stored on every paint, so they always
            // match the last drawn layout.
            g.fillRect(btnBounds, ((KListColumn) button).isMouseIconPressed() ?
                                  BACKGROUND_ACTIVE : BACKGROUND);

            g.drawPixmap(x, y, addIcon);

            g.setPen(SEPARATOR_HEADER1);
            g.drawLine(sepX, 0, sepX, squareSize - 1);
            g.setPen(SEPARATOR_HEADER2);
            g.drawLine(sepX + 1, 0, sepX + 1, squareSize - 1);

            ((KListColumn) button).setAdditionalIconBounds(btnBounds);

        }
    }
}
