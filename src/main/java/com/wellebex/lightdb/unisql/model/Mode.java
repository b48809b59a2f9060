/*
 * Values of the url parameter mode; of maps a raw parameter value to a constant.
 */
package com.wellebex.lightdb.unisql.model;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

/**
 * url 参数 mode 的取值
 */
public enum Mode {
    MULTIPLEX("multiplex");

    private final String value;

    Mode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 忽略大小写按取值查找，空白或未知时为 null
     */
    public static Mode of(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (Mode mode : values()) {
            // The input is trimmed before the case-insensitive match: " MultiPlex " gives
            // MULTIPLEX, anything else gives null.
            if (mode.value.equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        return null;
    }
}
