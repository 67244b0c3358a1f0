/*
 * Typed value readable both as a decoded object and as raw bytes.
 */
package com.zennotec.cp.sys.automation.logic;

public interface Data {
    // 获取值
    Object getValue();

    // 返回原始字节数组
    byte[] getRawValue();

    // 获取值的类型
    int getType();

    // 是否是改变数据
    boolean isChange();
}
