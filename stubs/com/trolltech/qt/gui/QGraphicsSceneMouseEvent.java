// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsSceneMouseEvent (draws nothing): a mouse event with item and scene positions.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.Qt;

import java.util.EnumMap;
import java.util.Map;

public class QGraphicsSceneMouseEvent extends QGraphicsSceneEvent {
    private QPointF pos = new QPointF();
    private QPointF scenePos = new QPointF();
    private QPointF lastPos = new QPointF();
    private QPointF lastScenePos = new QPointF();
    private Qt.MouseButton button = Qt.MouseButton.NoButton;
    private final Map<Qt.MouseButton, QPointF> buttonDownScenePos = new EnumMap<Qt.MouseButton, QPointF>(Qt.MouseButton.class);

    public QGraphicsSceneMouseEvent(Type type) {
        super(type);
    }

    public QPointF pos() {
        return pos.clone();
    }

    public void setPos(QPointF pos) {
        this.pos = pos.clone();
    }

    public QPointF scenePos() {
        return scenePos.clone();
    }

    public void setScenePos(QPointF pos) {
        scenePos = pos.clone();
    }

    public QPointF lastPos() {
        return lastPos.clone();
    }

    public void setLastPos(QPointF pos) {
        lastPos = pos.clone();
    }

    public QPointF lastScenePos() {
        return lastScenePos.clone();
    }

    public void setLastScenePos(QPointF pos) {
        lastScenePos = pos.clone();
    }

    public Qt.MouseButton button() {
        return button;
    }

    public void setButton(Qt.MouseButton button) {
        this.button = button;
    }

    public QPointF buttonDownScenePos(Qt.MouseButton button) {
        QPointF p = buttonDownScenePos.get(button);
        return p == null ? new QPointF() : p.clone();
    }

    public void setButtonDownScenePos(Qt.MouseButton button, QPointF pos) {
        buttonDownScenePos.put(button, pos.clone());
    }
}
