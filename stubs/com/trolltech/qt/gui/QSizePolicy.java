// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QSizePolicy (draws nothing): a widget's horizontal and vertical size policy.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;

public class QSizePolicy extends QtJambiObject {
    public enum Policy {
        Fixed, Minimum, Maximum, Preferred, MinimumExpanding, Expanding, Ignored
    }

    private final Policy horizontal;
    private final Policy vertical;

    public QSizePolicy(Policy horizontal, Policy vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
