/*
 * Callback that is given a result set and returns whether processing succeeded.
 */
package com.wellebex.lightdb.unisql.sqlv2;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 处理二次查询结果集的回调
 */
public interface ResultSetHandler {
    boolean process(ResultSet resultSet) throws SQLException;
}
