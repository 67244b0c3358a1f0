// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QEasingCurve (draws nothing): computes the easing functions.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QEasingCurve extends QtJambiObject {
    /**
     * Types end at OutInBounce here; Qt's enum also has InCurve, OutCurve, SineCurve, CosineCurve
     * and Custom.
     */
    public enum Type {
        Linear,
        InQuad, OutQuad, InOutQuad, OutInQuad,
        InCubic, OutCubic, InOutCubic, OutInCubic,
        InQuart, OutQuart, InOutQuart, OutInQuart,
        InQuint, OutQuint, InOutQuint, OutInQuint,
        InSine, OutSine, InOutSine, OutInSine,
        InExpo, OutExpo, InOutExpo, OutInExpo,
        InCirc, OutCirc, InOutCirc, OutInCirc,
        InElastic, OutElastic, InOutElastic, OutInElastic,
        InBack, OutBack, InOutBack, OutInBack,
        InBounce, OutBounce, InOutBounce, OutInBounce;

        public int value() {
            return ordinal();
        }
    }

    private final Type type;

    public QEasingCurve(Type type) {
        this.type = type;
    }

    public double valueForProgress(double progress) {
        double t = Math.max(0, Math.min(1, progress));
        if (type == Type.Linear) {
            return t;
        }
        int family = (type.ordinal() - 1) / 4;
        switch ((type.ordinal() - 1) % 4) {
        case 0:
            return easeIn(family, t);
        case 1:
            return 1 - easeIn(family, 1 - t);
        case 2:
            return t < 0.5 ? easeIn(family, 2 * t) / 2 : 1 - easeIn(family, 2 - 2 * t) / 2;
        default:
            return t < 0.5 ? (1 - easeIn(family, 1 - 2 * t)) / 2 : 0.5 + easeIn(family, 2 * t - 1) / 2;
        }
    }

    private static double easeIn(int family, double t) {
        switch (family) {
        case 0:
            return t * t;
        case 1:
            return t * t * t;
        case 2:
            return t * t * t * t;
        case 3:
            return t * t * t * t * t;
        case 4:
            return 1 - Math.cos(t * Math.PI / 2);
        case 5:
            return t <= 0 ? 0 : t >= 1 ? 1 : Math.pow(2, 10 * (t - 1));
        case 6:
            return 1 - Math.sqrt(1 - t * t);
        case 7:
            // Elastic uses Qt's default amplitude 1 and period 0.3 as fixed values, and Back below
            // uses Qt's default overshoot; Qt lets setAmplitude, setPeriod and setOvershoot change
            // them.
            return t == 0 || t == 1 ? t : -Math.pow(2, 10 * (t - 1)) * Math.sin((t - 1.075) * 2 * Math.PI / 0.3);
        case 8:
            return t * t * (2.70158 * t - 1.70158);
        default:
            return 1 - bounceOut(1 - t);
        }
    }

    private static double bounceOut(double t) {
        if (t < 1 / 2.75) {
            return 7.5625 * t * t;
        } else if (t < 2 / 2.75) {
            t -= 1.5 / 2.75;
            return 7.5625 * t * t + 0.75;
        } else if (t < 2.5 / 2.75) {
            t -= 2.25 / 2.75;
            return 7.5625 * t * t + 0.9375;
        }
        t -= 2.625 / 2.75;
        return 7.5625 * t * t + 0.984375;
    }
}
