/*
 * Evaluates, at the x on IN0, a piecewise linear curve through two or four points. The type string
 * decides the count: LOG-GRAPH2-1_0 means two and any other value means four. evaluateGraph reads
 * the points, checks their x order, picks a segment and interpolates with calculateY into OUT5 or
 * OUT9. evaluate sets the error flag from that outcome, prints the values and runs the base
 * evaluation.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.FunctionImpl;
import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;

public class Graph extends FunctionImpl {

    private String type;

    public Graph(final LogicSchemeImpl logicScheme, final String type, final ConfigNode funCN) {
        super(logicScheme, funCN);
        this.type = type;
    }

    public boolean evaluate() {
        if (logicScheme == null) {
            return false;
        }
        int pointCount = "LOG-GRAPH2-1_0".equals(this.type) ? 2 : 4;
        boolean ok = evaluateGraph(pointCount);
        if (!ok) {            
            // A rejected point set raises the error flag and leaves the result output unchanged.
            setOutputAlways("LOG-GRAPH4-1_0".equals(this.type) ? "OUT10" : "OUT6", Boolean.TRUE);
        } else {
            setOutputAlways("LOG-GRAPH4-1_0".equals(this.type) ? "OUT10" : "OUT6", Boolean.FALSE, false);
        }

        printAll(logicScheme);

        super.evaluate();
        return true;
    }

    public String getType() {
        return this.type;
    }

    private boolean evaluateGraph(int pointCount) {
        double x = getNumberValue("IN0", 0);

        Point[] points = new Point[pointCount];
        for (int k = 0; k < pointCount; k++) {
            // Point k takes x from IN(2k+1) and y from IN(2k+2), so IN1 to IN4 or IN1 to IN8. A
            // missing coordinate defaults to k, giving (0,0), (1,1) and so on when nothing is
            // wired.
            int index = 2 * k + 1;
            points[k] = new Point();
            points[k].x = getNumberValue("IN" + index, k); // x
            points[k].y = getNumberValue("IN" + (index + 1), k); // y
        }

        if (!checkXCoordinates(points)) {
            return false;
        }

        int index = 0;
        if (pointCount > 2) {
            // find interval
            index = -1;
            // Uses the segment that ends at the first point whose x exceeds the input, so inputs
            // outside the range extrapolate from the first or last segment. With x 0, 10, 20, 30,
            // y 0, 100, 50, 50 and input 15, index is 2 and the result is 100 + 5 * (-50) / 10 =
            // 75.
            for (int k = 1; k < points.length; k++) {
                if (x < points[k].x) {
                    index = k;
                    break;
                }
            }
            if (index == -1)
                index = points.length - 1;
        } else {
            index = 1;
        }

        double result = calculateY(points[index - 1].x, points[index - 1].y, points[index].x, points[index].y, x);
        setOutputAlways(pointCount > 2 ? "OUT9" : "OUT5", new Double(result));

        return true;
    }

    private double getNumberValue(final String inId, int defaultValue) {
        Object value = getValue(inId);
        if (value == null) {
            return defaultValue;
        }
        return this.typeConverter.toNumber(value).doubleValue();
    }

    private double calculateY(double x1, double y1, double x2, double y2, double x) {
        if (x1 == x2) {
            return 0;
        }
        return ((x - x1) * (y2 - y1)) / (x2 - x1) + y1;
    }

    /**
     * Two points only need distinct x values, and more points need strictly rising x values.
     */
    private boolean checkXCoordinates(final Point[] points) {
        if (points.length == 2) {
            return points[0].x != points[1].x;
        }

        for (int k = 1; k < points.length; k++) {
            if (points[k].x <= points[k - 1].x) {
                return false;
            }
        }
        return true;
    }

    class Point implements Comparable {
        double x;
        double y;

        public int compareTo(final Object object) {
            if (object instanceof Point) {
                if (this.x < ((Point)object).x) {
                    return -1;
                } else if (this.x == ((Point)object).x) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

}
