// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QFrame (draws nothing): a widget with a frame shape.
package com.trolltech.qt.gui;

public class QFrame extends QWidget {
    public enum Shape {
        NoFrame, Box, Panel, StyledPanel
    }

    private Shape shape = Shape.NoFrame;

    public QFrame(QWidget parent) {
        super(parent);
    }

    public void setFrameShape(Shape shape) {
        this.shape = shape;
    }
}
