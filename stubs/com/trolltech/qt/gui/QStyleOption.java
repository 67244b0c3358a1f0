// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QStyleOption (draws nothing): style parameters of a paint call.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QStyleOption extends QtJambiObject {
}
