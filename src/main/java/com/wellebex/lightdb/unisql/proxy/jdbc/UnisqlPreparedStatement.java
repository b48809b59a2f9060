/*
 * Maps a caller's parameter indexes onto the placeholders of the converted SQL. Each setter passes
 * the caller's index through slots and writes the value to every placeholder position it returns,
 * while executes, batches and metadata calls go straight to the native statement. Without an order
 * from the engine indexes pass through unchanged; with one, a caller's parameter can fill several
 * placeholders or none. Statement-level behaviour is inherited from UnisqlStatement.
 */
package com.wellebex.lightdb.unisql.proxy.jdbc;

import com.wellebex.lightdb.unisql.golang.ReturnParameter;
import com.wellebex.lightdb.unisql.model.DelegateConnection;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 统一SQL预编译语句：按转换后的 SQL 预编译。转换引擎给出占位符顺序时，调用方的参数下标按该顺序绑定到
 * 转换后 SQL 的各个占位符
 */
public class UnisqlPreparedStatement extends UnisqlStatement implements PreparedStatement,
        DelegateConnection.DelegatePreparedStatement {

    /**
     * All bindings and executions land here, at converted-SQL positions.
     */
    private final PreparedStatement delegate;
    private final String transformedSql;
    /**
     * Never null after construction, so slots and isCancelIndex can test isEmpty directly.
     */
    private final List<Integer> bindVariableOrder;

    public UnisqlPreparedStatement(UnisqlConnection connection, PreparedStatement delegate, ReturnParameter returnParameter) {
        super(connection, delegate);
        this.delegate = delegate;
        this.transformedSql = returnParameter.getTransformedSql();
        // A null order from the engine becomes an immutable empty list, which means one-to-one
        // mapping.
        this.bindVariableOrder = returnParameter.getBindVariableOrder() == null
                ? Collections.emptyList() : returnParameter.getBindVariableOrder();
    }

    /**
     * Lets wrapper-unwrapping code reach the native prepared statement.
     */
    @Override
    public PreparedStatement getDelegatePreparedStatement() {
        return delegate;
    }

    /**
     * Read from the owning UnisqlConnection held by the superclass.
     */
    public DbType getSourceDialect() {
        return connection.getSourceDialect();
    }

    public String getTransformedSql() {
        return transformedSql;
    }

    /**
     * 转换后 SQL 中各占位符对应的调用方参数下标（从1开始），顺序未变时为空
     */
    public List<Integer> getBindVariableOrder() {
        return bindVariableOrder;
    }

    /**
     * 转换后的 SQL 不再使用该参数时为 0，否则原样返回下标
     */
    public int isCancelIndex(int parameterIndex) {
        // With order [2, 2, 3], index 1 gives 0 because no placeholder uses it, while 2 and 3 come
        // back unchanged; with an empty order every index comes back unchanged.
        return !bindVariableOrder.isEmpty() && !bindVariableOrder.contains(parameterIndex) ? 0 : parameterIndex;
    }

    /**
     * 调用方参数下标对应的转换后 SQL 占位符位置
     */
    private List<Integer> slots(int parameterIndex) {
        // With no order from the engine, caller index n binds placeholder n.
        if (bindVariableOrder.isEmpty()) {
            return Collections.singletonList(parameterIndex);
        }
        List<Integer> slots = new ArrayList<>();
        // Every placeholder is scanned, so with order [3, 1, 3] index 3 yields slots [1, 3], index
        // 1 yields [2] and index 2 yields an empty list.
        for (int i = 1; i <= bindVariableOrder.size(); i++) {
            // The Integer entry is unboxed against the int index, so the comparison is by value.
            if (bindVariableOrder.get(i - 1) == parameterIndex) {
                slots.add(i);
            }
        }
        return slots;
    }

    /**
     * 时间点在 calendar 时区下的墙上时间，按默认时区表示为 Timestamp；calendar 为空时原样返回
     */
    public static Timestamp convertToRegularTimestamp(Timestamp timestamp, Calendar calendar) {
        if (timestamp == null || calendar == null) {
            return timestamp;
        }
        // The instant is read in the calendar's zone and that wall time is rebuilt in the default
        // zone: with a UTC+8 calendar and a UTC default zone, an instant at 00:00 UTC becomes a
        // Timestamp reading 08:00.
        return Timestamp.valueOf(timestamp.toInstant().atZone(calendar.getTimeZone().toZoneId()).toLocalDateTime());
    }

    /**
     * Records the delegate's current placeholder values as one batch entry.
     */
    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
    }

    /**
     * Clears every placeholder on the delegate, including those filled through repeated mappings.
     */
    @Override
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    /**
     * No remapping is needed here because every setter already wrote to converted-SQL positions.
     */
    @Override
    public boolean execute() throws SQLException {
        return delegate.execute();
    }

    /**
     * The count returned is the delegate's count for the converted SQL.
     */
    @Override
    public long executeLargeUpdate() throws SQLException {
        return delegate.executeLargeUpdate();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return delegate.executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        return delegate.executeUpdate();
    }

    /**
     * Columns describe the converted SQL's result, as the delegate reports it.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    /**
     * Describes the delegate's placeholders, so counts follow the converted SQL: order [1, 1]
     * reports two parameters for one caller index.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    /**
     * The same Array reference is bound at every slot of this index.
     */
    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setArray(slot, x);
        }
    }

    /**
     * An index the converted SQL no longer uses has no slots, so nothing is bound.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setAsciiStream(slot, x);
        }
    }

    /**
     * The length goes unchanged to every slot.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setAsciiStream(slot, x, length);
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setAsciiStream(slot, x, length);
        }
    }

    /**
     * With order [2, 1], setBigDecimal(1, v) binds placeholder 2.
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBigDecimal(slot, x);
        }
    }

    /**
     * The stream object is handed to each mapped placeholder in turn.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBinaryStream(slot, x);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBinaryStream(slot, x, length);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBinaryStream(slot, x, length);
        }
    }

    /**
     * Same slot mapping as the other setters; the stream is passed as given.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBlob(slot, x);
        }
    }

    /**
     * With an empty order the Blob goes to the caller's own index.
     */
    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBlob(slot, x);
        }
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBlob(slot, x, length);
        }
    }

    /**
     * With an empty order, setBoolean(4, true) binds placeholder 4 directly.
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBoolean(slot, x);
        }
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setByte(slot, x);
        }
    }

    /**
     * The same byte array reference is bound at every slot.
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setBytes(slot, x);
        }
    }

    /**
     * The reader goes to each slot returned for this index.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setCharacterStream(slot, x);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setCharacterStream(slot, x, length);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setCharacterStream(slot, x, length);
        }
    }

    /**
     * With order [1, 1], setClob(1, r) fills placeholders 1 and 2.
     */
    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setClob(slot, x);
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setClob(slot, x);
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setClob(slot, x, length);
        }
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setDate(slot, x);
        }
    }

    /**
     * The calendar is forwarded unchanged; no zone conversion happens here.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setDate(slot, x, cal);
        }
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setDouble(slot, x);
        }
    }

    /**
     * Order [3, 1, 2] sends setFloat(1, f) to placeholder 2.
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setFloat(slot, x);
        }
    }

    /**
     * With order [2, 1, 2], setInt(2, 7) writes 7 to placeholders 1 and 3.
     */
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setInt(slot, x);
        }
    }

    /**
     * A dropped index writes nothing and raises no error.
     */
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setLong(slot, x);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNCharacterStream(slot, x);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNCharacterStream(slot, x, length);
        }
    }

    /**
     * The NClob reader follows the same slot mapping.
     */
    @Override
    public void setNClob(int parameterIndex, Reader x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNClob(slot, x);
        }
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNClob(slot, x);
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNClob(slot, x, length);
        }
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNString(slot, x);
        }
    }

    /**
     * A null for a repeated parameter is written to each of its placeholders.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNull(slot, sqlType);
        }
    }

    /**
     * typeName is forwarded unchanged to every slot.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setNull(slot, sqlType, typeName);
        }
    }

    /**
     * Type inference is left to the native driver at each slot.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setObject(slot, x);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setObject(slot, x, targetSqlType);
        }
    }

    /**
     * The SQLType is forwarded as given at every slot.
     */
    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setObject(slot, x, targetSqlType);
        }
    }

    /**
     * scaleOrLength is forwarded unchanged to every slot.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setObject(slot, x, targetSqlType, scaleOrLength);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setObject(slot, x, targetSqlType, scaleOrLength);
        }
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setRef(slot, x);
        }
    }

    /**
     * The RowId is bound at each placeholder for this index.
     */
    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setRowId(slot, x);
        }
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setSQLXML(slot, x);
        }
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setShort(slot, x);
        }
    }

    /**
     * With order [2, 2], setString(2, s) fills both placeholders with s.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setString(slot, x);
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setTime(slot, x);
        }
    }

    /**
     * The calendar is forwarded unchanged to each slot.
     */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setTime(slot, x, cal);
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setTimestamp(slot, x);
        }
    }

    /**
     * The calendar goes to the delegate as is; convertToRegularTimestamp is not applied here.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setTimestamp(slot, x, cal);
        }
    }

    /**
     * Same mapping: each placeholder for this index receives the URL.
     */
    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setURL(slot, x);
        }
    }

    /**
     * Deprecated JDBC setter, still forwarded slot by slot.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (int slot : slots(parameterIndex)) {
            delegate.setUnicodeStream(slot, x, length);
        }
    }
}
