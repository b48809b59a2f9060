/*
 * Lombok data holder for the SQL conversion engine's reply: state, message, SQL type, before and
 * after SQL, converted SQL and placeholder order.
 */
package com.wellebex.lightdb.unisql.golang;

import java.util.List;

import lombok.Data;

/**
 * 统一SQL转换引擎的返回值
 */
@Data
public class ReturnParameter {
    private String state;
    private String message;
    private String sqlType;
    private Integer onlyCount;
    private String before;
    private String after;
    private String transformedSql;
    /**
     * 转换后SQL中各占位符对应的原始参数下标（从1开始），顺序未变时为空
     */
    private List<Integer> bindVariableOrder;
}
