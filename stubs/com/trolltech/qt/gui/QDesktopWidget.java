// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QDesktopWidget (draws nothing): the screen, whose geometry comes from the
// setting qt.screen.geometry ("x,y,width,height", default 0,0,800,480, the 9-inch panel).
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRect;

public class QDesktopWidget extends QWidget {
    QDesktopWidget() {
    }

    public QRect screenGeometry() {
        String[] parts = System.getProperty("qt.screen.geometry", "0,0,800,480").split(",");
        try {
            return new QRect(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (RuntimeException e) {
            return new QRect(0, 0, 800, 480);
        }
    }
}
