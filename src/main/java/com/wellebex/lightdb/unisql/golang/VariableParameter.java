/*
 * Lombok data holder for the conversion engine's input: source and business SQL, both dialects and
 * the mode.
 */
package com.wellebex.lightdb.unisql.golang;

import lombok.Data;

/**
 * 传给统一SQL转换引擎的参数
 */
@Data
public class VariableParameter {
    private String sourceSql;
    private String bizSql;
    private String sourceDialect;
    private String targetDialect;
    private String mode;
}
