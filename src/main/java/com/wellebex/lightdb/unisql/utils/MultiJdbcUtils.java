/*
 * Runs a comparison query on one connection, captures its rows into a MultiQueryResultDTO and
 * sends that record through MultiplexContext. The rows are staged into a uniquely named table
 * through EnhanceSqlEngine. They are read back ordered by every column, and DbTypeSerializeUtil
 * turns each value into its JSON form. Source-side queries are read on a pool thread against a
 * copy of the record, and the future is appended to the caller's list; other queries are read on
 * the calling thread. Any failure marks the record COMPARE_FAIL and still sends it. A second group
 * of methods fills a record's result set with key-sync values, taken either from INSERT ...
 * RETURNING output or from values extracted from the INSERT text.
 */
package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.constant.CompareReportStateEnum;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.MultiCompletableFuture;
import com.wellebex.lightdb.unisql.model.MultiQueryResultSetDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.model.SyncDataParamater;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.sqlv2.EnhanceSqlEngine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import multiplexshaded.org.apache.commons.lang3.StringUtils;
import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import oracle.jdbc.internal.OraclePreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行多查SQL、读取其结果集并发送多查消息
 */
public class MultiJdbcUtils {
    private static final Logger log = LoggerFactory.getLogger(MultiJdbcUtils.class);

    /**
     * 正在读取结果集的多查记录，由读取线程设置，读取后移除
     */
    public static final ThreadLocal<com.wellebex.lightdb.unisql.model.MultiQueryResultDTO> CURRENT_MULTI_QUERY_RESULT = new ThreadLocal<>();

    /**
     * 执行多查SQL并发送结果；源端的结果集在线程池中异步读取和发送。失败记录在消息中发送，不抛出
     */
    public static void doPreparedQuery(Connection connection, String sql,
                                       com.wellebex.lightdb.unisql.model.MultiQueryResultDTO multiQueryResult,
                                       List<MultiCompletableFuture> multiFutures, Boolean sourceQuery) {
        // Blank SQL sends nothing and adds no future.
        if (StringUtils.isBlank(sql)) {
            return;
        }
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
        } catch (Exception e) {
            // Execution failed before any result set existed. The statement is closed, the SQL is
            // recorded because readAndSend never ran, and the failure is sent at once, even for a
            // source query.
            closeQuietly(statement);
            multiQueryResult.setMultiQuerySql(sql);
            fail(multiQueryResult, e);
            return;
        }
        // A null sourceQuery counts as false and takes the synchronous path.
        if (Boolean.TRUE.equals(sourceQuery)) {
            // The async task fills the copy returned by deepCopyFrom, not the caller's record.
            com.wellebex.lightdb.unisql.model.MultiQueryResultDTO copy =
                    com.wellebex.lightdb.unisql.model.MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
            // The key names both the worker pool and the future. It is the source dialect followed
            // by a fixed suffix.
            String targetKey = multiQueryResult.getSourceDialect() + "源端结果集异步遍历";
            Statement sourceStatement = statement;
            ResultSet sourceResultSet = resultSet;
            // The statement and result set stay open until the worker closes them. The caller must
            // therefore keep the connection open until this future completes.
            CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                readAndSend(sql, sourceStatement, sourceResultSet, copy);
                return targetKey;
            }, MultiplexContext.getOrCreateTargetPool(targetKey));
            multiFutures.add(new MultiCompletableFuture(targetKey, future));
        } else {
            readAndSend(sql, statement, resultSet, multiQueryResult);
        }
    }

    private static void readAndSend(String sql, Statement statement, ResultSet resultSet,
                                    com.wellebex.lightdb.unisql.model.MultiQueryResultDTO multiQueryResult) {
        CURRENT_MULTI_QUERY_RESULT.set(multiQueryResult);
        try {
            // Recorded before reading so that fail can log the SQL if reading throws.
            multiQueryResult.setMultiQuerySql(sql);
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            List<String> columnNames = new ArrayList<>();
            StringBuilder orderBy = new StringBuilder();
            // Column ordinals form the ordering. Three columns give " ORDER BY 1, 2, 3"; a result
            // with no columns gets no ORDER BY.
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(metaData.getColumnLabel(i));
                orderBy.append(i == 1 ? " ORDER BY " : ", ").append(i);
            }
            // 暂存表名每次唯一，按源端方言建表，两端得到相同的列类型、行序和数值格式
            String tableName = "MULTI_" + UUID.randomUUID().toString().replace("-", "");
            // The record must already hold a result set object, which is filled in place.
            MultiQueryResultSetDTO resultSetDTO = multiQueryResult.getMultiQueryResultSet();
            resultSetDTO.setColumnNames(columnNames);
            DbDialect sourceDialect = new DbDialect(multiQueryResult.getSourceDialect());
            // A false return is turned into an SQLException below and reported through fail. The
            // handler reads the select on the staged table.
            boolean success = EnhanceSqlEngine.executeSecondaryQueries(sourceDialect,
                    tableName, resultSet, multiQueryResult.getCompareKind(), "SELECT * FROM " + tableName + orderBy,
                    stageResultSet -> {
                        // Type names are read from the staged result, not from the original query.
                        ResultSetMetaData stageMetaData = stageResultSet.getMetaData();
                        List<String> columnDataTypes = new ArrayList<>();
                        for (int i = 1; i <= columnCount; i++) {
                            columnDataTypes.add(stageMetaData.getColumnTypeName(i));
                        }
                        List<List<Object>> dataRows = new ArrayList<>();
                        // All rows are held in memory before the record is sent.
                        while (stageResultSet.next()) {
                            List<Object> row = new ArrayList<>(columnCount);
                            for (int i = 1; i <= columnCount; i++) {
                                row.add(DbTypeSerializeUtil.getResultSetValueBySqlTypeName(multiQueryResult.getTraceId(),
                                        sql, stageResultSet, stageMetaData, i, sourceDialect.getType()));
                            }
                            dataRows.add(row);
                        }
                        resultSetDTO.setColumnDataTypes(columnDataTypes);
                        resultSetDTO.setDataRows(dataRows);
                        multiQueryResult.setMultiQueryRowCount(dataRows.size());
                        // Always true. A failure inside the loop surfaces as an exception instead.
                        return true;
                    });
            if (!success) {
                throw new SQLException("多查结果集暂存失败");
            }
            // Sent only after a successful read. On any exception, fail sends the record instead.
            MultiplexContext.sendMessage(multiQueryResult);
        } catch (Exception e) {
            fail(multiQueryResult, e);
        } finally {
            // Runs on success and on failure. It clears the thread-local, then closes the result
            // set before its statement.
            CURRENT_MULTI_QUERY_RESULT.remove();
            closeQuietly(resultSet);
            closeQuietly(statement);
        }
    }

    /**
     * Logs with the SQL stored on the record, marks the record COMPARE_FAIL, appends a description
     * naming the target dialect and the exception message, and sends it.
     */
    private static void fail(com.wellebex.lightdb.unisql.model.MultiQueryResultDTO multiQueryResult, Exception e) {
        if (log.isErrorEnabled()) {
            log.error("多查SQL执行失败，traceId [{}] SQL [{}] 异常信息 [{}]", multiQueryResult.getTraceId(),
                    multiQueryResult.getMultiQuerySql(), ExceptionUtils.getStackTrace(e));
        }
        multiQueryResult.setState(CompareReportStateEnum.COMPARE_FAIL.name());
        multiQueryResult.addStatusDescription(String.format("数据库%s 多查SQL执行失败，异常信息[%s]",
                multiQueryResult.getTargetDialect(), e.getMessage()));
        MultiplexContext.sendMessage(multiQueryResult);
    }

    /**
     * Null is ignored and a close error is only logged, so a failed result-set close cannot stop
     * the statement from being closed.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("关闭多查资源失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 读取 INSERT ... RETURNING 返回的字段值到记录的结果集
     *
     * @return 取到数据时为 true
     */
    public static boolean getReturingData(SyncDataParamater syncData, Statement statement, String bizSql,
                                          com.wellebex.lightdb.unisql.model.MultiQueryResultDTO syncResult) {
        // Oracle's RETURNING ... INTO rows are read from
        // OraclePreparedStatement.getReturnResultSet when the statement unwraps to it. Every other
        // case uses getResultSet.
        try {
            ResultSet resultSet;
            if (DbType.ORACLE.name().equals(DbDialect.getTypeName(syncResult.getTargetDialect()))
                    && statement.isWrapperFor(OraclePreparedStatement.class)) {
                resultSet = statement.unwrap(OraclePreparedStatement.class).getReturnResultSet();
            } else {
                resultSet = statement.getResultSet();
            }
            // With no returned rows available the method gives false and leaves the record as it
            // was.
            if (resultSet == null) {
                return false;
            }
            List<List<Object>> dataRows = new ArrayList<>();
            try (ResultSet rs = resultSet) {
                ResultSetMetaData metaData = rs.getMetaData();
                // DbType.valueOf throws IllegalArgumentException for an unknown name, which the
                // outer catch turns into false.
                DbType dbType = DbType.valueOf(DbDialect.getTypeName(syncResult.getTargetDialect()));
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // Reads exactly as many columns as are configured, in order. This matches the
                    // RETURNING list that prepareStatement builds from the same column list.
                    for (int i = 1; i <= syncData.getTableCols().size(); i++) {
                        row.add(DbTypeSerializeUtil.getResultSetValueBySqlTypeName(syncResult.getTraceId(), bizSql, rs, metaData, i, dbType));
                    }
                    dataRows.add(row);
                }
            }
            // The record's result set is replaced even when no row came back; the return value is
            // then false.
            setSyncResultSet(syncData.getTableName(), syncData.getTableCols(), dataRows, syncResult);
            return !dataRows.isEmpty();
        } catch (Exception e) {
            // Any failure is logged and reported as false. Nothing is thrown to the caller.
            if (log.isErrorEnabled()) {
                log.error("读取RETURNING返回数据失败，traceId [{}] SQL [{}] 异常信息 [{}]", syncResult.getTraceId(), bizSql,
                        ExceptionUtils.getStackTrace(e));
            }
            return false;
        }
    }

    /**
     * 从 INSERT 提取的值中取出配置字段的值，写入记录的结果集
     *
     * @param positions 与 columns 一一对应，为各字段在 INSERT 字段列表中的下标
     */
    public static void handleReturnSyncResultSet(String tableName, List<String> columns, List<Integer> positions,
                                                 SqlParserExtractor.ExtractResult extractData,
                                                 com.wellebex.lightdb.unisql.model.MultiQueryResultDTO syncResult) {
        // Example: INSERT columns (name, id, code), configured [id, code] and positions [1, 2];
        // the value group [a, 7, x] gives the row [7, x]. Each value group makes one row, and
        // values stay strings. A position past a group's end throws IndexOutOfBoundsException,
        // which is not caught here.
        List<List<Object>> dataRows = new ArrayList<>();
        for (List<String> valueGroup : extractData.getValueGroups()) {
            List<Object> row = new ArrayList<>();
            for (Integer position : positions) {
                row.add(valueGroup.get(position));
            }
            dataRows.add(row);
        }
        setSyncResultSet(tableName, columns, dataRows, syncResult);
    }

    /**
     * Replaces any result set already on the record. Columns are copied into a new list, and the
     * row count equals the number of rows given.
     */
    private static void setSyncResultSet(String tableName, List<String> columns, List<List<Object>> dataRows,
                                         com.wellebex.lightdb.unisql.model.MultiQueryResultDTO syncResult) {
        MultiQueryResultSetDTO resultSet = new MultiQueryResultSetDTO();
        resultSet.setBizSqlTableName(tableName);
        resultSet.setColumnNames(new ArrayList<>(columns));
        resultSet.setDataRows(dataRows);
        syncResult.setMultiQueryResultSet(resultSet);
        syncResult.setMultiQueryRowCount(dataRows.size());
    }
}
