/*
 * Database types supported by the SQL conversion engine; of resolves a name to a type.
 */
package com.wellebex.lightdb.unisql.proxy.jdbc;

/**
 * 统一SQL支持的数据库类型
 */
public enum DbType {
    ORACLE,
    ORACLE_19C,
    DM,
    MYSQL,
    POSTGRESQL,
    LIGHTDB_MYSQL,
    OPENGAUSS_MYSQL,
    MITEREL_MYSQL,
    GAUSSDB_ORACLE,
    GAUSSDB500_ORACLE,
    GAUSSDB_MYSQL,
    KINGBASE_ORACLE;

    /**
     * 忽略大小写按名称查找，名称未知时抛出 IllegalArgumentException
     */
    public static DbType of(String name) {
        if (name != null) {
            for (DbType type : values()) {
                // Names are trimmed and matched ignoring case, so " mysql " gives MYSQL; null or
                // unknown names reach the throw.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("不支持的数据库类型: " + name);
    }
}
