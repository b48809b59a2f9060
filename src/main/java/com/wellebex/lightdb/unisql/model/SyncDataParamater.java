/*
 * Lombok data holder naming a table and the columns to read back.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.List;

import lombok.Data;

/**
 * INSERT 需要通过 RETURNING 取回并同步的表及字段
 */
@Data
public class SyncDataParamater {
    private String tableName;
    private List<String> tableCols;
}
