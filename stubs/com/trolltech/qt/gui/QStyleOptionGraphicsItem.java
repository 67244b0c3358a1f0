// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QStyleOptionGraphicsItem (draws nothing): style parameters of an item's paint call.
package com.trolltech.qt.gui;

public class QStyleOptionGraphicsItem extends QStyleOption {
}
