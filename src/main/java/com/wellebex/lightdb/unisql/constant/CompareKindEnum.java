/*
 * Query kinds for comparison messages; isBeforeQuery is a case-sensitive name match, so null or
 * "before_query" gives false.
 */
package com.wellebex.lightdb.unisql.constant;

/**
 * 比对消息的查询类型：业务查询本身、DML执行前查询、DML执行后查询
 */
public enum CompareKindEnum {
    RAW_BIZ_QUERY,
    BEFORE_QUERY,
    AFTER_QUERY;

    public static boolean isBeforeQuery(String compareKind) {
        return BEFORE_QUERY.name().equals(compareKind);
    }
}
