/*
 * Application types, where parse matches names ignoring case; OTHER is the only constant, so parse
 * always returns OTHER.
 */
package com.wellebex.lightdb.unisql.constant;

public enum AppTypeEnum {
    OTHER;

    /**
     * 忽略大小写匹配枚举名，匹配不到时为 OTHER
     */
    public static AppTypeEnum parse(String name) {
        for (AppTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return OTHER;
    }
}
