// Stand-in for Qt Jambi 4 com.trolltech.qt.core.Qt (draws nothing): the Qt namespace enums.
package com.trolltech.qt.core;

public final class Qt {
    private Qt() {
    }

    public enum AlignmentFlag {
        AlignLeft(0x1), AlignRight(0x2), AlignHCenter(0x4), AlignTop(0x20), AlignBottom(0x40), AlignVCenter(0x80);

        private final int value;

        AlignmentFlag(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum AspectRatioMode {
        IgnoreAspectRatio, KeepAspectRatio
    }

    public enum FillRule {
        OddEvenFill, WindingFill
    }

    public enum KeyboardModifier {
        NoModifier(0x00000000), ShiftModifier(0x02000000), ControlModifier(0x04000000), AltModifier(0x08000000),
        MetaModifier(0x10000000);

        private final int value;

        KeyboardModifier(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * A set of keyboard modifiers; isSet holds when all the given ones are in it.
     */
    public static final class KeyboardModifiers {
        private final int value;

        public KeyboardModifiers(KeyboardModifier... modifiers) {
            int bits = 0;
            for (KeyboardModifier m : modifiers) {
                bits |= m.value();
            }
            value = bits;
        }

        public int value() {
            return value;
        }

        public boolean isSet(KeyboardModifier... modifiers) {
            int bits = new KeyboardModifiers(modifiers).value();
            return (value & bits) == bits;
        }
    }

    public enum ItemSelectionMode {
        ContainsItemShape, IntersectsItemShape, ContainsItemBoundingRect, IntersectsItemBoundingRect
    }

    /**
     * This enum and the others here declared without a constructor have no value() in this stub,
     * while Qt Jambi enums give Qt's numbers (StrongFocus is 0x0b in Qt, not its ordinal 3).
     */
    public enum FocusPolicy {
        NoFocus, TabFocus, ClickFocus, StrongFocus, WheelFocus
    }

    public enum Orientation {
        Horizontal, Vertical
    }

    public enum MouseButton {
        NoButton(0), LeftButton(1), RightButton(2), MidButton(4);

        private final int value;

        MouseButton(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** A set of mouse buttons: the bits of their values. */
    public static class MouseButtons {
        private final int value;

        public MouseButtons(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum ScrollBarPolicy {
        ScrollBarAsNeeded, ScrollBarAlwaysOff, ScrollBarAlwaysOn
    }

    public enum SizeMode {
        AbsoluteSize, RelativeSize
    }

    public enum TextElideMode {
        ElideLeft, ElideRight, ElideMiddle, ElideNone
    }

    public enum WidgetAttribute {
        WA_NativeWindow, WA_NoSystemBackground, WA_OpaquePaintEvent, WA_PaintOnScreen, WA_TranslucentBackground
    }

    /**
     * Only three of Qt's window types are listed in this stub, and they carry no flag values.
     */
    public enum WindowType {
        FramelessWindowHint, WindowStaysOnTopHint, SubWindow
    }
}
