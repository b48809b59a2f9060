/*
 * Turns one column of the current row into a value that serializes to JSON the same way whichever
 * database produced it. getColumnType first folds BIT into BOOLEAN. The switch then picks a
 * conversion by JDBC type, and SQL NULL comes back as null in every branch.
 */
package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将结果集的列值转为可 JSON 序列化且各数据库一致的值
 */
public class DbTypeSerializeUtil {
    private static final Logger log = LoggerFactory.getLogger(DbTypeSerializeUtil.class);

    /**
     * 列的 JDBC 类型；BIT（MySQL 的 tinyint(1)/bit(1)、PostgreSQL 的 boolean）统一为 BOOLEAN
     */
    public static int getColumnType(ResultSetMetaData metaData, int column) throws SQLException {
        int columnType = metaData.getColumnType(column);
        // Example: a column reported as Types.BIT returns Types.BOOLEAN. Every other code passes
        // through unchanged.
        return columnType == Types.BIT ? Types.BOOLEAN : columnType;
    }

    /**
     * 大字段为文本或 base64，时间为毫秒时间戳，日期为 yyyy-MM-dd，数值为 BigDecimal
     */
    public static Object getResultSetValueBySqlTypeName(String traceId, String sql, ResultSet rs,
                                                        ResultSetMetaData metaData, int column, DbType dbType) throws SQLException {
        int columnType = getColumnType(metaData, column);
        try {
            switch (columnType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // All integer and floating types share one BigDecimal form. getBigDecimal
                    // returns null for SQL NULL.
                    return rs.getBigDecimal(column);
                case Types.BOOLEAN:
                    boolean value = rs.getBoolean(column);
                    // getBoolean yields false for NULL, so wasNull is what separates a real false
                    // from a missing value.
                    return rs.wasNull() ? null : value;
                case Types.DATE:
                    java.sql.Date date = rs.getDate(column);
                    return date == null ? null : date.toString();
                case Types.TIME:
                case Types.TIME_WITH_TIMEZONE:
                    return rs.getString(column);
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    Timestamp timestamp = rs.getTimestamp(column);
                    // Milliseconds since the epoch; digits finer than a millisecond are dropped.
                    return timestamp == null ? null : timestamp.getTime();
                case Types.BLOB:
                    Blob blob = rs.getBlob(column);
                    return blob == null ? null : Utils.byteArrayOutputStreamToBase64(Utils.blobToByteArrayOutputStream(blob));
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    byte[] bytes = rs.getBytes(column);
                    return bytes == null ? null : java.util.Base64.getEncoder().encodeToString(bytes);
                case Types.CLOB:
                case Types.NCLOB:
                    Clob clob = rs.getClob(column);
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    return clob == null ? null : Utils.clobToByteArrayOutputStream(clob).toString();
                default:
                    return rs.getString(column);
            }
        } catch (java.io.IOException e) {
            // Reached only through an IOException in the LOB helpers. SQLException from driver
            // calls propagates directly. The error is logged with column, database, trace id and
            // SQL, then rethrown wrapped.
            if (log.isErrorEnabled()) {
                log.error("读取结果集第{}列失败，数据库 [{}] traceId [{}] SQL [{}]", column, dbType, traceId, sql, e);
            }
            throw new SQLException(e);
        }
    }
}
