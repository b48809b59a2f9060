/*
 * Singleton exposing the unisql.debug system property as an on or off flag.
 */
package com.wellebex.lightdb.unisql.model;

/**
 * 驱动的系统属性配置
 */
public class UnisqlProperties {
    private static final UnisqlProperties INSTANCE = new UnisqlProperties();

    public static UnisqlProperties getInstance() {
        return INSTANCE;
    }

    public boolean isDebug() {
        return isOpen(System.getProperty("unisql.debug"));
    }

    /**
     * 取值为 1 或 true（忽略大小写）时为开启
     */
    public static boolean isOpen(String value) {
        // Trimmed before comparing: " TRUE " and "1" are on, while null, "yes" and "0" are off.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
