/*
 * Carries one SQL statement's text, operation type, table name, original and enhanced variants, a
 * DML-to-DQL rewrite flag and a count setting, through Lombok @Data plus hand-written accessors.
 */
package com.wellebex.lightdb.unisql.utils;

import lombok.Data;

@Data
/**
 *  bizSql: 执行的 sql
 *  BizSqlOperationType: sql 类型
 *  afterSql: 增强的 sql
 *  beforeSql: 原始 sql
 */
public class SqlInfo {

    String bizSql;
    String bizSqlOperationType;
    String bizSqlTableName;
    String beforeSql;
    String afterSql;
    boolean needDml2Dql;//=true说明是开启了DML改写DQL
    /**
     * A wrapper type, so it is null until set.
     */
    Integer onlyCount;

    //SELECT,INSERT(dml),UPDATE(dml),CREATE,DROP,DELETE(dml)
    public boolean isDql () {
        // Exact, case-sensitive match with the constant first, so "select" or a null type gives
        // false.
        return "SELECT".equals(bizSqlOperationType);
    }

    public boolean isDml () {
        // Reports the rewrite flag, not bizSqlOperationType, so an UPDATE with the flag unset
        // returns false.
        return needDml2Dql;
    }

    public void setNeedDml2Dql(boolean needDml2Dql){
        this.needDml2Dql = needDml2Dql;
    }

    public String getBizSql() {
        return bizSql;
    }

    public void setBizSql(String bizSql) {
        this.bizSql = bizSql;
    }

    public String getBizSqlOperationType() {
        return bizSqlOperationType;
    }

    public void setBizSqlOperationType(String bizSqlOperationType) {
        this.bizSqlOperationType = bizSqlOperationType;
    }

    public String getBizSqlTableName() {
        return bizSqlTableName;
    }

    public void setBizSqlTableName(String bizSqlTableName) {
        this.bizSqlTableName = bizSqlTableName;
    }

    public String getBeforeSql() {
        return beforeSql;
    }

    public void setBeforeSql(String beforeSql) {
        this.beforeSql = beforeSql;
    }

    public String getAfterSql() {
        return afterSql;
    }

    public void setAfterSql(String afterSql) {
        this.afterSql = afterSql;
    }

    public Integer getOnlyCount() {
        return onlyCount;
    }

    public void setOnlyCount(Integer onlyCount) {
        this.onlyCount = onlyCount;
    }
}
