/*
 * Converts constant text, numbers and byte arrays to and from Data values, identifying types by
 * int codes or names.
 */
package com.zennotec.cp.sys.automation.logic;

public interface TypeConverter {
    Data parseConstant(String constant);

    int resolveType(int typeA, int typeB);

    Data getDefaultNumber();

    Data getDefaultBoolean();

    Object convertToObject(int type, double value);

    Object convertToObject(int type, byte[] value);

    byte[] convertToBytes(int type, Object value);
    String getTypeName(int varType);
    /**
     * Yields a byte code, where other methods take an int.
     */
    byte parseType(String typeName);
    // 辅助判断数据是否为真
    boolean convertToBoolean(Data data);
}
