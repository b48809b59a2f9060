/*
 * Parses a dialect string into a DbType and an optional version, and serves as a key where one
 * database type stands for all its versions.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;

/**
 * 数据库方言：数据库类型加可选的版本号，写作 TYPE 或 TYPE:VERSION。
 * 排序、相等和哈希只看类型，同一数据库的不同版本视为同一方言。
 */
public class DbDialect implements Comparable<DbDialect> {
    private static final String SEPARATOR = ":";

    private final DbType type;
    private final String version;

    public DbDialect(String dialect) {
        if (dialect == null) {
            throw new IllegalArgumentException("方言不能为空");
        }
        // Only the first colon splits: "ORACLE:19:1" gives type ORACLE and version "19:1", and the
        // text before the colon goes through DbType.of, which throws for unknown names.
        int index = dialect.indexOf(SEPARATOR);
        if (index < 0) {
            this.type = DbType.of(dialect);
            this.version = null;
        } else {
            this.type = DbType.of(dialect.substring(0, index));
            String v = dialect.substring(index + 1).trim();
            // "ORACLE:" or "ORACLE: " leaves a blank version, stored as null, so toString prints
            // just ORACLE.
            this.version = v.isEmpty() ? null : v;
        }
    }

    public DbDialect(DbType type) {
        this.type = type;
        this.version = null;
    }

    public DbType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public static String getTypeName(String dialect) {
        return new DbDialect(dialect).getType().name();
    }

    @Override
    public int compareTo(DbDialect other) {
        return type.compareTo(other.type);
    }

    @Override
    public boolean equals(Object o) {
        // ORACLE:11 equals ORACLE:19 and shares its hash code; compareTo follows the enum's
        // declaration order.
        return o instanceof DbDialect && ((DbDialect) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return version == null ? type.name() : type.name() + SEPARATOR + version;
    }
}
