package com.zennotec.cp.app.gui.additional.editor;

import com.zennotec.cp.sys.dpe.DPFunction;

/**
 * Information about the data point whose value is shown and edited in the
 * {@link ValueEditorPanel}.
 */
public interface IDPInfo
{
    /**
     * @return the function of the data point, which gives the data type
     */
    DPFunction getDPFunction();

    /**
     * @return the current value, of the type the data type needs (Boolean, DP2Bit, Long, Double,
     *         String, DPTime, DPDate, DPLanguage, DPColor)
     */
    Object getValue();

    /**
     * Sets a new value.
     * @param value the value, of the type the data type needs
     */
    void setValue(Object value);

    /**
     * @return true if the value may be edited
     */
    boolean isReleased();

    /**
     * @return the KNX group address of the data point; null if the data point has none, in which
     *         case no value is shown
     */
    String getKNXAddress();
}
