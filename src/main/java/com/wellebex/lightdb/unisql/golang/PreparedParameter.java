/*
 * Record, built with the Lombok builder and read through getters, of one parameter-binding call:
 * the setter's name, the index, the value and the type, scale or length, calendar and stream
 * arguments that call took.
 */
package com.wellebex.lightdb.unisql.golang;

import java.io.InputStream;
import java.sql.SQLType;
import java.util.Calendar;

import lombok.Builder;
import lombok.Getter;

/**
 * 一次预编译参数绑定：调用的方法、参数下标及绑定的值
 */
@Getter
@Builder
public class PreparedParameter {
    private String methodName;
    private int parameterIndex;
    private int parameterCount;
    private Object x;
    private int vendorTypeNumber;
    private SQLType targetSqlType;
    private long scaleOrLength;
    private Calendar calendar;
    private InputStream inputStream;
    /**
     * x 为 base64 编码后的二进制或大字段内容
     */
    private boolean base64Flag;
}
