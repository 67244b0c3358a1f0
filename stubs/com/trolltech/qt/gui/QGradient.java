// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGradient (draws nothing): colour stops and spread.
package com.trolltech.qt.gui;

import com.trolltech.qt.QPair;
import com.trolltech.qt.QtJambiObject;

import java.util.ArrayList;
import java.util.List;

public abstract class QGradient extends QtJambiObject {
    public enum Spread {
        PadSpread, ReflectSpread, RepeatSpread
    }

    private final List<QPair<Double, QColor>> stops = new ArrayList<QPair<Double, QColor>>();
    private Spread spread = Spread.PadSpread;

    public void setColorAt(double position, QColor color) {
        // Qt 4 ignores a position outside 0..1 with a warning; this stub stores it as a stop.
        int i = 0;
        while (i < stops.size() && stops.get(i).first < position) {
            i++;
        }
        if (i < stops.size() && stops.get(i).first == position) {
            stops.set(i, new QPair<Double, QColor>(position, color.clone()));
        } else {
            stops.add(i, new QPair<Double, QColor>(position, color.clone()));
        }
    }

    public List<QPair<Double, QColor>> stops() {
        List<QPair<Double, QColor>> copy = new ArrayList<QPair<Double, QColor>>();
        for (QPair<Double, QColor> stop : stops) {
            copy.add(new QPair<Double, QColor>(stop.first, stop.second.clone()));
        }
        return copy;
    }

    public void setStops(List<QPair<Double, QColor>> newStops) {
        stops.clear();
        for (QPair<Double, QColor> stop : newStops) {
            setColorAt(stop.first, stop.second);
        }
    }

    public void setSpread(Spread spread) {
        this.spread = spread;
    }

    protected void copyTo(QGradient target) {
        target.setStops(stops);
        target.spread = spread;
    }

    public abstract QGradient clone();
}
