/*
 * Divides IN0 by IN1. evaluate gets the quotient from evaluateNumbers, which delegates the
 * arithmetic to op; a quotient goes to OUT2 with OUT3 cleared, while a zero divisor sets OUT3. It
 * then marks the function initialised, stamps the finish tick and logs, without calling the base
 * evaluate.
 */
package com.zennotec.cp.impl.sys.automation.logic.functions;

import com.zennotec.cp.impl.sys.automation.logic.LogicSchemeImpl;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.time.Time;

public class Div extends AlgebaicFunction {

    public static String type = "LOG-DIVIDE-1_0";

    public Div(final LogicSchemeImpl logicScheme, final ConfigNode funCN) {
        super(logicScheme, funCN);
    }

    public boolean evaluate() {
        Number n = evaluateNumbers();
        if (n != null) {
            setOutput(getResultOutput(), n);
            Boolean b = (Boolean)getValue("OUT3");
            // OUT3 is written only when it is unset or TRUE, so an OUT3 that is already FALSE is
            // left alone.
            if ((b == null) || (b.booleanValue() == true)) {
                setOutput("OUT3", Boolean.FALSE);            
            }
        } else {
            setOutput("OUT3", Boolean.TRUE);
        }

        if (!inited) inited = true;
        calculationFinishTime = Time.getTick();
        log(logicScheme.getLog(), properties);

        return true;
    }

    protected Number evaluateNumbers() {
        Object o = getValue("IN0");
        // A missing operand counts as 1: IN0 = 6 with no IN1 gives 6.0, and no inputs at all give
        // 1.0.
        double first = o != null ? this.typeConverter.toNumber(o).doubleValue() : 1;
        o = getValue("IN1");
        double second = o != null ? this.typeConverter.toNumber(o).doubleValue() : 1;
        // A zero divisor returns null, which evaluate turns into OUT3 = TRUE while OUT2 keeps its
        // previous value.
        if (second != 0.0) {
            double result = op(first, second);
            return this.getNumber(result);
        }
        return null;
    }

    protected double op(double first, double second) {
        return first/second;
    }

    public String getType() {
        return type;
    }

    protected String getInvalidResultOutput() {
        return "OUT3";
    }

    protected String getResultOutput() {
        return "OUT2";
    }

}
