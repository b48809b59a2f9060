/*
 * Lombok data holder for a query result: table name, parallel lists of column names and types, row
 * values and a count.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.List;

import lombok.Data;

/**
 * 多查SQL的查询结果集
 */
@Data
public class MultiQueryResultSetDTO {
    private String bizSqlTableName;
    private List<String> columnNames;
    private List<String> columnDataTypes;
    private List<List<Object>> dataRows;
    private Integer onlyCount;
}
