/*
 * Paints a horizontal temperature slider with heating and cooling set points, a
 * current-temperature marker and an eco mode. The constructor picks one of two layouts depending
 * on KUtils.is9Inch(), derives the track geometry and loads the skin images that depend on it;
 * installDefaults then sizes the component from that geometry. paint reads state from
 * KTemperatureSlider and draws in layers: background, heating fill, cooling fill, top lines, eco
 * overlay, current temperature, then set-point icons, texts and thumb. Positions from the slider
 * are pixel offsets from SLIDER_X. The rectangles held in fields are repositioned on every paint,
 * so an instance carries mutable drawing state between calls.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KTemperatureSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QLineF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Layout values are final but assigned in the constructor because they depend on which layout is
 * chosen. The slider and thumb geometry fields are public, so code outside this class can read
 * them.
 */
public class KTemperatureSliderUI extends KComponentUI{
    /**
     * Full component size: the track plus a SLIDER_X margin on each side and room above and below
     * for icons and texts.
     */
    private final double BOUNDS_WIDTH;
    private final double BOUNDS_HEIGHT;
    public final double SLIDER_WIDTH;
    public final double SLIDER_HEIGHT;
    /**
     * Left edge of the track in component coordinates; every slider position is added to it before
     * drawing.
     */
    public final int SLIDER_X;///x of top left corner
    public final int SLIDER_Y;

    /**
     * Baseline of the current temperature text, below the track.
     */
    private final int CURRENT_TEMP_Y;
    /**
     * Smallest allowed gap between the right edge of the heating icon and the left edge of the
     * cooling icon when both are shown.
     */
    private final int MIN_ICONS_DISTANCE;
    private final int TEXT_X_INSET;
    private final int ICONS_WIDTH;
    private final int ICONS_HEIGHT;
    /**
     * Extra shift past a track end used when the current temperature lies outside the track.
     */
    private final int CURRENT_X_BOUND_OFFSET;
    private final int SP_ICON_Y_OFFSET;
    private final int SP_WIDTH;
    private final int SP_TEXT_Y;
    /**
     * Subtracted from a set-point marker's x so the SP_WIDTH-wide marker sits about centred on its
     * position.
     */
    private final int SP_CENTER_X;

    private final QFont FONT = KSkinManager.getFont("TemperatureSlider", "Font");

    private final QColor FOREGROUND = KSkinManager.getColor("TemperatureSlider", "Foreground");
    private final QColor FOREGROUND_SP = KSkinManager.getColor("TemperatureSlider", "Highlight Foreground");
    private final QColor FUNCTION_LINE_ON_TOP = KSkinManager.getColor("Slider", "Function Line Enabled Top");
    private final QColor FUNCTION_LINE_ON_BOTTOM = KSkinManager.getColor("Slider", "Function Line Enabled Bottom");
    private final QColor FUNCTION_LINE_OFF_TOP = KSkinManager.getColor("Slider", "Function Line Disabled Top");
    private final QColor FUNCTION_LINE_OFF_BOTTOM = KSkinManager.getColor("Slider", "Function Line Disabled Bottom");
    private final QColor FILLED_SLIDER_AREA = KSkinManager.getColor("Slider", "Filled Slider Area");

    /**
     * Gradient strips are 1 pixel wide and SLIDER_HEIGHT tall, and drawPixmap stretches them to
     * the target width.
     */
    private final QPixmap PROGRESS_SLIDER_AREA;
    private final QPixmap HEATING_SLIDER_AREA1;
    private final QPixmap HEATING_SLIDER_AREA2;
    private final QPixmap COOLING_SLIDER_AREA1;
    private final QPixmap COOLING_SLIDER_AREA2;
    private final QPixmap ECO_SLIDER_AREA;

    /**
     * Frame 1 is drawn when the set point is highlighted and frame 0 otherwise.
     */
    private final QPixmap HEATING_PIX = KSkinManager.getImage("04", "005").getFrame(1);
    private final QPixmap HEATING_DISABLED_PIX = KSkinManager.getImage("04", "005").getFrame(0);

    private final QPixmap COOLING_PIX = KSkinManager.getImage("04", "007").getFrame(1);
    private final QPixmap COOLING_DISABLED_PIX = KSkinManager.getImage("04", "007").getFrame(0);

    /**
     * paint shows frame 1 or frame 0 of this image depending on heating, cooling and eco state.
     */
    private final KMultipartImage CURRENT_TEMP_PIX = KSkinManager.getImage("11", "039");

    private final QPixmap SLIDER_THUMB_ON = KSkinManager.getImage("03", "006").getFrame(1);
    private final QPixmap SLIDER_THUMB_OFF = KSkinManager.getImage("03", "006").getFrame(0);
    public final int SLIDER_THUMB_WIDTH;
    public final int SLIDER_THUMB_HEIGHT;
    public final double SLIDER_THUMB_X;//top left
    public final double SLIDER_THUMB_Y;

    private final QRectF SLIDER_BOUNDS;
    private final QLineF LINE_TOP;
    private final QLineF LINE_BOTTOM;

    /**
     * Narrow set-point markers; only their left edge changes, in paint.
     */
    private final QRectF heatingSPBounds;
    private final QRectF coolingSPBounds;
    ///movable part of progress slider area
    private final QRect heatingProgressBounds;
    /**
     * x and width of the progress rectangles are reset before each use in paint; y and height keep
     * the constructor values.
     */
    private final QRect coolingProgressBounds;

    /**
     * y stays as set in the constructor; x is recomputed on every paint.
     */
    private final QPointF currentTempPos;

    /**
     * Measures text so labels can be centred or right-aligned against icons and the marker.
     */
    private final QFontMetricsF fontMetrix = new QFontMetricsF(FONT);
    public KTemperatureSliderUI(){
        // Example for the is9Inch layout: BOUNDS_WIDTH = 420 + 2*71 = 562, BOUNDS_HEIGHT = 46 + 44
        // + 56 = 146, CURRENT_TEMP_Y = 146 - 37 = 109.
        if(KUtils.is9Inch()){
            SLIDER_WIDTH = 420;
            SLIDER_HEIGHT = 44;
            SLIDER_X = 71;
            SLIDER_Y = 46;
            BOUNDS_WIDTH = SLIDER_WIDTH + 2*SLIDER_X;
            BOUNDS_HEIGHT = SLIDER_Y + SLIDER_HEIGHT + 56;

            CURRENT_TEMP_Y = (int) (BOUNDS_HEIGHT-37);
            MIN_ICONS_DISTANCE = 12;
            TEXT_X_INSET = 8;
            ICONS_WIDTH = 20;
            CURRENT_X_BOUND_OFFSET = 7;
            SP_WIDTH = 4;
            SP_ICON_Y_OFFSET = 6;
            SP_TEXT_Y = SLIDER_Y-10;
            SP_CENTER_X = 2;
        }
        else{
            // Example for the other layout: BOUNDS_WIDTH = 576 + 2*165 = 906, BOUNDS_HEIGHT = 75 +
            // 62 + 75 = 212, CURRENT_TEMP_Y = 212 - 49 = 163.
            SLIDER_WIDTH = 576;
            SLIDER_HEIGHT = 62;
            SLIDER_X = 165;
            SLIDER_Y = 75;
            BOUNDS_WIDTH = SLIDER_WIDTH + 2*SLIDER_X;
            BOUNDS_HEIGHT = SLIDER_Y + SLIDER_HEIGHT + 75;

            CURRENT_TEMP_Y = (int) (BOUNDS_HEIGHT-49);
            MIN_ICONS_DISTANCE = 15;
            TEXT_X_INSET = 8;
            ICONS_WIDTH = 26;
            CURRENT_X_BOUND_OFFSET = 10;
            SP_WIDTH = 5;
            SP_ICON_Y_OFFSET = 7;
            SP_TEXT_Y = SLIDER_Y-12;
            SP_CENTER_X = 3;
        }

        ICONS_HEIGHT = ICONS_WIDTH;

        // SLIDER_THUMB_ON is already loaded here because field initializers run before the
        // constructor body.
        SLIDER_THUMB_WIDTH = SLIDER_THUMB_ON.width();
        SLIDER_THUMB_HEIGHT = SLIDER_THUMB_ON.height();
        // Subtracting half the thumb width centres the thumb on the track start.
        SLIDER_THUMB_X = SLIDER_X - SLIDER_THUMB_WIDTH / 2.0d;
        SLIDER_THUMB_Y = SLIDER_Y+2;

        SLIDER_BOUNDS = new QRectF(SLIDER_X, SLIDER_Y, SLIDER_WIDTH, SLIDER_HEIGHT);
        // Two one-pixel lines on rows SLIDER_Y and SLIDER_Y+1; the end x of
        // SLIDER_X+SLIDER_WIDTH-1 keeps the last pixel inside the track.
        LINE_TOP = new QLineF(SLIDER_X, SLIDER_Y, SLIDER_X + SLIDER_WIDTH-1, SLIDER_Y);
        LINE_BOTTOM = new QLineF(SLIDER_X, SLIDER_Y+1, SLIDER_X + SLIDER_WIDTH-1, SLIDER_Y+1);

        // Markers and fills start one row below the track top with one row less height, so they
        // end on the track's bottom edge.
        heatingSPBounds = new QRectF(SLIDER_X, SLIDER_Y+1, SP_WIDTH, SLIDER_HEIGHT-1);
        coolingSPBounds = new QRectF(SLIDER_X, SLIDER_Y+1, SP_WIDTH, SLIDER_HEIGHT-1);
        heatingProgressBounds = new QRect(SLIDER_X, SLIDER_Y+1, SP_WIDTH, (int)SLIDER_HEIGHT-1);
        coolingProgressBounds = new QRect(SLIDER_X, SLIDER_Y+1, SP_WIDTH, (int)SLIDER_HEIGHT-1);

        // Places the marker's bottom on the track's bottom: with a 20-pixel frame in the is9Inch
        // layout, y = 46 + 44 - 20 = 70.
        currentTempPos = new QPointF(SLIDER_X, SLIDER_Y + SLIDER_HEIGHT - CURRENT_TEMP_PIX.getFrame(0).height());
        // These images are built here rather than as field initializers because their height comes
        // from SLIDER_HEIGHT, which is only known after the layout branch.
        PROGRESS_SLIDER_AREA = KSkinManager.getGradientImage("TemperatureSlider", "Progress Slider Area", 1, (int) SLIDER_HEIGHT);
        HEATING_SLIDER_AREA1 = KSkinManager.getGradientImage("TemperatureSlider", "Heating Slider Area1", 1, (int) SLIDER_HEIGHT);
        HEATING_SLIDER_AREA2 = KSkinManager.getGradientImage("TemperatureSlider", "Heating Slider Area2", 1, (int) SLIDER_HEIGHT);
        COOLING_SLIDER_AREA1 = KSkinManager.getGradientImage("TemperatureSlider", "Cooling Slider Area1", 1, (int) SLIDER_HEIGHT);
        COOLING_SLIDER_AREA2 = KSkinManager.getGradientImage("TemperatureSlider", "Cooling Slider Area2", 1, (int) SLIDER_HEIGHT);
        ECO_SLIDER_AREA = KSkinManager.getGradientImage("TemperatureSlider", "Eco Slider Area", 1, (int) SLIDER_HEIGHT);
    }

    @Override
    public void installDefaults(KComponent component) {
        component.setFont(FONT);
        component.setSize(BOUNDS_WIDTH, BOUNDS_HEIGHT);
    }

    @Override
    public void paint(QPainter painter, KComponent component) {
        KTemperatureSlider slider = (KTemperatureSlider)component;
        painter.setFont(FONT);

        // Enabled state is read through the QGraphicsItem interface.
        boolean isEnabled = ((QGraphicsItem) slider).isEnabled();
        boolean isEcoMode =  slider.isEcoMode();
        boolean isEnabledCooling = slider.isEnabledCooling();
        boolean isEnabledHeating = slider.isEnabledHeating();
        double currentPosition = slider.getCurrentTemperaturePos();

        // While a set point is being dragged, its event position is drawn instead of its stored
        // position, so the fill and icons follow the pointer.
        boolean moveHeating = slider.isMoveHeating();
        boolean moveCooling = slider.isMoveCooling();
        double heatingPosition;
        if(moveHeating && slider.isMoving()){
            heatingPosition = slider.getHeatingEventPos();
        }
        else{
            heatingPosition = slider.getHeatingTemperaturePos();
        }
        double coolingPosition;
        if(moveCooling && slider.isMoving()){
            coolingPosition = slider.getCoolingEventPos();
        }
        else{
            coolingPosition = slider.getCoolingTemperaturePos();
        }

        // The track background is filled first; every later layer draws over it.
        painter.fillRect(SLIDER_BOUNDS, FILLED_SLIDER_AREA);
        // Heating fill is drawn only when enabled, not in eco mode, and heating is enabled. Three
        // cases follow: heating alone with no temperature shown, active heating, and the default.
        if(isEnabled && !isEcoMode && isEnabledHeating){
            //only heating is enabled
            if(!isEnabledCooling && !slider.isVisibleTemperature()){
                // The fill runs from the track start to the heating position: a position of 120.7
                // gives a width of 120.
                heatingProgressBounds.setWidth((int) heatingPosition);
                painter.drawPixmap(heatingProgressBounds.x(), heatingProgressBounds.y(), heatingProgressBounds.width(), heatingProgressBounds.height(), HEATING_SLIDER_AREA2);
                // The marker is drawn here only at position 0 when not dragging; the ternary then
                // places it at SLIDER_X so it stays inside the track.
                if(!moveHeating && heatingPosition == 0){
                    double hPos = (heatingPosition==0?SLIDER_X:SLIDER_X-SP_CENTER_X)+heatingPosition;
                    heatingSPBounds.moveLeft(hPos);
                    painter.drawPixmap((int)heatingSPBounds.x(), (int)heatingSPBounds.y(), (int)heatingSPBounds.width(), (int)heatingSPBounds.height(), HEATING_SLIDER_AREA1);
                }
            }///active
            else if(slider.isActiveHeating()){
                // A negative current position is clamped to 0 and rounded. AREA1 covers the start
                // to current and AREA2 covers current to the set point: current 80.4 and heating
                // 150 give AREA1 width 80 and AREA2 at SLIDER_X+80 with width 70.
                int currentPositionX = (int)Math.round(currentPosition < 0? 0: currentPosition);
                heatingProgressBounds.setWidth(currentPositionX);
                painter.drawPixmap(heatingProgressBounds.x(), heatingProgressBounds.y(), heatingProgressBounds.width(), heatingProgressBounds.height(), HEATING_SLIDER_AREA1);
                painter.drawPixmap(SLIDER_X+currentPositionX, heatingProgressBounds.y(), (int)(heatingPosition-currentPositionX), heatingProgressBounds.height(), HEATING_SLIDER_AREA2);
            }
            else{
                // Example in the is9Inch layout: heatingPosition 100 gives hPos = 71 - 2 + 100 =
                // 169, so the 4-pixel marker spans 169 to 173 around x 171. At position 0 the
                // marker starts at SLIDER_X instead.
                heatingProgressBounds.setWidth((int) heatingPosition);
                painter.drawPixmap(heatingProgressBounds.x(), heatingProgressBounds.y(), heatingProgressBounds.width(), heatingProgressBounds.height(), PROGRESS_SLIDER_AREA);
                if(!moveHeating){
                    double hPos = (heatingPosition==0?SLIDER_X:SLIDER_X-SP_CENTER_X)+heatingPosition;
                    heatingSPBounds.moveLeft(hPos);
                    painter.drawPixmap((int)heatingSPBounds.x(), (int)heatingSPBounds.y(), (int)heatingSPBounds.width(), (int)heatingSPBounds.height(), HEATING_SLIDER_AREA1);
                }
            }
        }///not eco and enabled
        // Cooling mirrors heating: its fill runs from the cooling position to the right end of the
        // track.
        if(isEnabled && !isEcoMode && isEnabledCooling){
            int coolingPositionX = (int)Math.round(coolingPosition);
            //only cooling is enabled
            if(!isEnabledHeating && !slider.isVisibleTemperature()){
                // Example in the is9Inch layout: coolingPosition 300.6 rounds to 301, giving x =
                // 71 + 301 = 372 and width = 420 - 301 = 119.
                coolingProgressBounds.setX(SLIDER_X+coolingPositionX);
                coolingProgressBounds.setWidth((int) (SLIDER_WIDTH-coolingPositionX));
                painter.drawPixmap(coolingProgressBounds.x(), coolingProgressBounds.y(), coolingProgressBounds.width(), coolingProgressBounds.height(), COOLING_SLIDER_AREA2);
                // At the right end, cPos = 71 - 4 + 420 = 487 in the is9Inch layout, so the
                // marker's right edge meets the track end at 491.
                if(!moveCooling && coolingPosition == SLIDER_WIDTH){
                    double cPos = (coolingPosition==SLIDER_WIDTH?SLIDER_X-SP_WIDTH:SLIDER_X-SP_CENTER_X)+coolingPosition;
                    coolingSPBounds.moveLeft(cPos);
                    painter.drawPixmap((int)coolingSPBounds.x(), (int)coolingSPBounds.y(), (int)coolingSPBounds.width(), (int)coolingSPBounds.height(), COOLING_SLIDER_AREA1);
                }
            }
            ///active
            else if(slider.isActiveCooling()){
                // The current position is clamped to SLIDER_WIDTH. AREA2 spans current to the
                // right end and AREA1 spans the cooling set point to current.
                int currentPositionX = (int)Math.round(currentPosition > SLIDER_WIDTH? SLIDER_WIDTH: currentPosition);
                coolingProgressBounds.setX(SLIDER_X+currentPositionX);
                coolingProgressBounds.setWidth((int) SLIDER_WIDTH-currentPositionX);
                painter.drawPixmap(coolingProgressBounds.x(), coolingProgressBounds.y(), coolingProgressBounds.width(), coolingProgressBounds.height(), COOLING_SLIDER_AREA2);
                painter.drawPixmap(SLIDER_X+coolingPositionX, coolingProgressBounds.y(), currentPositionX-coolingPositionX, coolingProgressBounds.height(), COOLING_SLIDER_AREA1);
            }
            else{
                coolingProgressBounds.setX(SLIDER_X+coolingPositionX);
                coolingProgressBounds.setWidth((int) (SLIDER_WIDTH-coolingPositionX));
                painter.drawPixmap(coolingProgressBounds.x(), coolingProgressBounds.y(), coolingProgressBounds.width(), coolingProgressBounds.height(), PROGRESS_SLIDER_AREA);
                if(!moveCooling){
                    // Same placement as the heating marker, except at SLIDER_WIDTH, where the
                    // marker is shifted a full SP_WIDTH left to stay inside the track.
                    double cPos = (coolingPosition==SLIDER_WIDTH?SLIDER_X-SP_WIDTH:SLIDER_X-SP_CENTER_X)+coolingPosition;
                    coolingSPBounds.moveLeft(cPos);
                    painter.drawPixmap((int)coolingSPBounds.x(), (int)coolingSPBounds.y(), (int)coolingSPBounds.width(), (int)coolingSPBounds.height(), COOLING_SLIDER_AREA1);
                }
            }
        }
        // The lines are drawn after the fills so they stay visible on top; only the enabled state
        // picks their colours.
        painter.setPen(isEnabled?FUNCTION_LINE_ON_TOP:FUNCTION_LINE_OFF_TOP);
        painter.drawLine(LINE_TOP);
        painter.setPen(isEnabled?FUNCTION_LINE_ON_BOTTOM:FUNCTION_LINE_OFF_BOTTOM);
        painter.drawLine(LINE_BOTTOM);

        // In eco mode no fills were drawn, so this overlay lies over the plain background.
        if(isEcoMode){
            int xx = (int)SLIDER_BOUNDS.x();
            int yy = (int)SLIDER_BOUNDS.y() + 1;
            int ww = (int)SLIDER_BOUNDS.width();
            int hh = (int)SLIDER_BOUNDS.height();
            painter.drawPixmap(xx, yy, ww, hh, ECO_SLIDER_AREA);
        }

        ///current temperature text
        if(slider.isVisibleTemperature()){

            // Out-of-range positions are clamped just past the track end by half an icon plus the
            // offset: in the is9Inch layout 10 + 7 = 17, so -17 or SLIDER_WIDTH + 17. The clamped
            // value is also used by the frame choice and text below.
            if(currentPosition < 0){
                currentPosition = -(ICONS_WIDTH/2+CURRENT_X_BOUND_OFFSET);
            }
            else if(currentPosition > SLIDER_WIDTH){
                currentPosition = SLIDER_WIDTH+(ICONS_WIDTH/2+CURRENT_X_BOUND_OFFSET);
            }

            // Centres the marker horizontally on the current position.
            currentTempPos.setX(SLIDER_X - CURRENT_TEMP_PIX.getWidth()/2 + currentPosition);

            int ctpX = (int) currentTempPos.x();
            int ctpY = (int) currentTempPos.y();

            // With an unknown temperature no marker is drawn, but the text still is.
            if(!slider.isUnknownTemperature()){
                // Checked in order: disabled or out of the min-max range gives frame 0. Active
                // heating with its set point more than 0.1 pixel right of current, or active
                // cooling with current more than 0.1 pixel right of its set point, gives frame 1.
                // Eco mode gives frame 1, and all else frame 0.
                if(!isEnabled){
                    painter.drawPixmap(ctpX, ctpY, CURRENT_TEMP_PIX.getFrame(0));
                }
                else if(slider.getCurrentTemperature() < slider.getMinTemperature() || slider.getCurrentTemperature() > slider.getMaxTemperature()){
                    painter.drawPixmap(ctpX, ctpY, CURRENT_TEMP_PIX.getFrame(0));
                }
                else if(slider.isActiveHeating() && isEnabledHeating && heatingPosition-currentPosition>0.1 || slider.isActiveCooling() && isEnabledCooling &&  currentPosition-coolingPosition>0.1){
                    painter.drawPixmap(ctpX, ctpY, CURRENT_TEMP_PIX.getFrame(1));
                }
                else if(isEcoMode){
                    painter.drawPixmap(ctpX, ctpY, CURRENT_TEMP_PIX.getFrame(1));
                }
                else{
                    painter.drawPixmap(ctpX, ctpY, CURRENT_TEMP_PIX.getFrame(0));
                }
            }
            // The text is centred on the clamped position at CURRENT_TEMP_Y, so it follows the
            // marker.
            double currentTempWidth = fontMetrix.width(slider.getCurrentTemperatureText());
            painter.setPen(FOREGROUND);
            painter.drawText(SLIDER_X+(int)(currentPosition-currentTempWidth/2), CURRENT_TEMP_Y, slider.getCurrentTemperatureText());
        }


        // Set-point icons, texts and the thumb are drawn only when enabled and not in eco mode.
        if(!isEcoMode && isEnabled){
            //paint heating and cooling texts
            double heatingTextWidth = fontMetrix.width(slider.getHeatingTemperatureText())+TEXT_X_INSET;
            // The heating width above already includes TEXT_X_INSET, so the heating text ends that
            // many pixels left of its icon; the cooling text starts that many pixels after its
            // icon's right edge.
            double coolingTextWidth = fontMetrix.width(slider.getCoolingTemperatureText());

            // Each icon is centred on its position.
            int heatingIconX = SLIDER_X-ICONS_WIDTH/2+(int)heatingPosition;
            int coolingIconX = SLIDER_X-ICONS_WIDTH/2+(int)coolingPosition;

            int heatingTextX = heatingIconX-(int)heatingTextWidth;
            int coolingTextX = coolingIconX+ICONS_WIDTH+TEXT_X_INSET;

            // When both icons are shown, overlap is resolved in three steps: spread the icons
            // apart, then keep the heating text off the left edge, then keep the cooling text
            // inside BOUNDS_WIDTH.
            if(isEnabledHeating && isEnabledCooling){
                double iconsDistance = coolingIconX-heatingIconX-ICONS_WIDTH;
                // Example in the is9Inch layout: heating 100 and cooling 110 give icons at 161 and
                // 171 with a gap of -10. Each icon then moves (12 + 10) / 2 = 11, to 150 and 182,
                // leaving a gap of 12.
                if(iconsDistance < MIN_ICONS_DISTANCE){
                    iconsDistance = (MIN_ICONS_DISTANCE-iconsDistance)/2;
                    heatingIconX -= iconsDistance;
                    coolingIconX += iconsDistance;
                }

                heatingTextX = heatingIconX-(int)heatingTextWidth;
                // A negative text x is the overflow: -5 moves the heating icon 5 to the right, and
                // the cooling icon is pushed right if the gap drops below the minimum.
                if(heatingTextX < 0){
                    heatingIconX -= heatingTextX;
                    iconsDistance = coolingIconX-heatingIconX-ICONS_WIDTH;
                    if(iconsDistance < MIN_ICONS_DISTANCE){
                        coolingIconX += MIN_ICONS_DISTANCE-iconsDistance;
                    }
                    heatingTextX = heatingIconX-(int)heatingTextWidth;
                }

                coolingTextX = coolingIconX+ICONS_WIDTH+TEXT_X_INSET;
                // The excess past the right bound moves the cooling icon left; if the gap becomes
                // too small, the heating icon and its text move left by the shortfall.
                if(coolingTextX+coolingTextWidth > BOUNDS_WIDTH){
                    coolingIconX -= coolingTextX+coolingTextWidth-BOUNDS_WIDTH;
                    iconsDistance = coolingIconX-heatingIconX-ICONS_WIDTH;
                    if(iconsDistance < MIN_ICONS_DISTANCE){
                        heatingIconX -= MIN_ICONS_DISTANCE-iconsDistance;
                        heatingTextX = heatingIconX-(int)heatingTextWidth;
                    }
                    coolingTextX = coolingIconX+ICONS_WIDTH+TEXT_X_INSET;
                }
            }
            if(isEnabledHeating){
                // Heating is highlighted when cooling is not active and either heating is active
                // or the cooling set point is not being dragged.
                boolean hilightHeating = (slider.isActiveHeating() || !moveCooling) && !slider.isActiveCooling();
                painter.setPen(hilightHeating? FOREGROUND_SP: FOREGROUND);
                // Icons sit ICONS_HEIGHT + SP_ICON_Y_OFFSET above the track top: y = 46 - 20 - 6 =
                // 20 in the is9Inch layout.
                painter.drawPixmap(heatingIconX, SLIDER_Y - ICONS_HEIGHT - SP_ICON_Y_OFFSET, hilightHeating?HEATING_PIX:HEATING_DISABLED_PIX);
                painter.drawText(heatingTextX, SP_TEXT_Y, slider.getHeatingTemperatureText());
            }

            if(isEnabledCooling){
                // Mirror of the heating rule, with the roles of heating and cooling swapped.
                boolean hilightCooling = (slider.isActiveCooling() || !moveHeating) && !slider.isActiveHeating();
                painter.setPen(hilightCooling? FOREGROUND_SP: FOREGROUND);
                painter.drawPixmap(coolingIconX, SLIDER_Y - ICONS_HEIGHT - SP_ICON_Y_OFFSET, hilightCooling?COOLING_PIX:COOLING_DISABLED_PIX);
                painter.drawText(coolingTextX, SP_TEXT_Y, slider.getCoolingTemperatureText());
            }

            //paint thumb if needed
            if(moveHeating){
                // The thumb position comes from the slider; if both move flags are set, only the
                // heating thumb is drawn.
                QPointF tmp = slider.getHeatingThumbPos();
                int xx = (int)tmp.x();
                int yy = (int)tmp.y();
                painter.drawPixmap(xx, yy, isEnabled? SLIDER_THUMB_ON: SLIDER_THUMB_OFF);
            }
            else if(moveCooling){
                QPointF tmp = slider.getCoolingThumbPos();
                int xx = (int)tmp.x();
                int yy = (int)tmp.y();
                painter.drawPixmap(xx, yy, isEnabled? SLIDER_THUMB_ON: SLIDER_THUMB_OFF);
            }
        }///not eco and enabled
    }
}
