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

    private final PreparedStatement delegate;
    private final String transformedSql;
    private final List<Integer> bindVariableOrder;

    public UnisqlPreparedStatement(UnisqlConnection connection, PreparedStatement delegate, ReturnParameter returnParameter) {
        super(connection, delegate);
        this.delegate = delegate;
        this.transformedSql = returnParameter.getTransformedSql();
        this.bindVariableOrder = returnParameter.getBindVariableOrder() == null
                ? Collections.emptyList() : returnParameter.getBindVariableOrder();
    }

    @Override
    public PreparedStatement getDelegatePreparedStatement() {
        return delegate;
    }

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
        return !bindVariableOrder.isEmpty() && !bindVariableOrder.contains(parameterIndex) ? 0 : parameterIndex;
    }

    /**
     * 调用方参数下标对应的转换后 SQL 占位符位置
     */
    private List<Integer> slots(int parameterIndex) {
        if (bindVariableOrder.isEmpty()) {
            return Collections.singletonList(parameterIndex);
        }
        List<Integer> slots = new ArrayList<>();
        for (int i = 1; i <= bindVariableOrder.size(); i++) {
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
        return Timestamp.valueOf(timestamp.toInstant().atZone(calendar.getTimeZone().toZoneId()).toLocalDateTime());
    }

    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
    }

    @Override
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    @Override
    public boolean execute() throws SQLException {
        return delegate.execute();
    }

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

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    @Override
    public void setArray(int p1, Array p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setArray(slot, p2);
        }
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setAsciiStream(slot, p2);
        }
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2, int p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setAsciiStream(slot, p2, p3);
        }
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setAsciiStream(slot, p2, p3);
        }
    }

    @Override
    public void setBigDecimal(int p1, BigDecimal p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBigDecimal(slot, p2);
        }
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBinaryStream(slot, p2);
        }
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2, int p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBinaryStream(slot, p2, p3);
        }
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBinaryStream(slot, p2, p3);
        }
    }

    @Override
    public void setBlob(int p1, InputStream p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBlob(slot, p2);
        }
    }

    @Override
    public void setBlob(int p1, Blob p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBlob(slot, p2);
        }
    }

    @Override
    public void setBlob(int p1, InputStream p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBlob(slot, p2, p3);
        }
    }

    @Override
    public void setBoolean(int p1, boolean p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBoolean(slot, p2);
        }
    }

    @Override
    public void setByte(int p1, byte p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setByte(slot, p2);
        }
    }

    @Override
    public void setBytes(int p1, byte[] p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setBytes(slot, p2);
        }
    }

    @Override
    public void setCharacterStream(int p1, Reader p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setCharacterStream(slot, p2);
        }
    }

    @Override
    public void setCharacterStream(int p1, Reader p2, int p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setCharacterStream(slot, p2, p3);
        }
    }

    @Override
    public void setCharacterStream(int p1, Reader p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setCharacterStream(slot, p2, p3);
        }
    }

    @Override
    public void setClob(int p1, Reader p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setClob(slot, p2);
        }
    }

    @Override
    public void setClob(int p1, Clob p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setClob(slot, p2);
        }
    }

    @Override
    public void setClob(int p1, Reader p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setClob(slot, p2, p3);
        }
    }

    @Override
    public void setDate(int p1, Date p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setDate(slot, p2);
        }
    }

    @Override
    public void setDate(int p1, Date p2, Calendar p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setDate(slot, p2, p3);
        }
    }

    @Override
    public void setDouble(int p1, double p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setDouble(slot, p2);
        }
    }

    @Override
    public void setFloat(int p1, float p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setFloat(slot, p2);
        }
    }

    @Override
    public void setInt(int p1, int p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setInt(slot, p2);
        }
    }

    @Override
    public void setLong(int p1, long p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setLong(slot, p2);
        }
    }

    @Override
    public void setNCharacterStream(int p1, Reader p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNCharacterStream(slot, p2);
        }
    }

    @Override
    public void setNCharacterStream(int p1, Reader p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNCharacterStream(slot, p2, p3);
        }
    }

    @Override
    public void setNClob(int p1, Reader p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNClob(slot, p2);
        }
    }

    @Override
    public void setNClob(int p1, NClob p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNClob(slot, p2);
        }
    }

    @Override
    public void setNClob(int p1, Reader p2, long p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNClob(slot, p2, p3);
        }
    }

    @Override
    public void setNString(int p1, String p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNString(slot, p2);
        }
    }

    @Override
    public void setNull(int p1, int p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNull(slot, p2);
        }
    }

    @Override
    public void setNull(int p1, int p2, String p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setNull(slot, p2, p3);
        }
    }

    @Override
    public void setObject(int p1, Object p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setObject(slot, p2);
        }
    }

    @Override
    public void setObject(int p1, Object p2, int p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setObject(slot, p2, p3);
        }
    }

    @Override
    public void setObject(int p1, Object p2, SQLType p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setObject(slot, p2, p3);
        }
    }

    @Override
    public void setObject(int p1, Object p2, int p3, int p4) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setObject(slot, p2, p3, p4);
        }
    }

    @Override
    public void setObject(int p1, Object p2, SQLType p3, int p4) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setObject(slot, p2, p3, p4);
        }
    }

    @Override
    public void setRef(int p1, Ref p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setRef(slot, p2);
        }
    }

    @Override
    public void setRowId(int p1, RowId p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setRowId(slot, p2);
        }
    }

    @Override
    public void setSQLXML(int p1, SQLXML p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setSQLXML(slot, p2);
        }
    }

    @Override
    public void setShort(int p1, short p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setShort(slot, p2);
        }
    }

    @Override
    public void setString(int p1, String p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setString(slot, p2);
        }
    }

    @Override
    public void setTime(int p1, Time p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setTime(slot, p2);
        }
    }

    @Override
    public void setTime(int p1, Time p2, Calendar p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setTime(slot, p2, p3);
        }
    }

    @Override
    public void setTimestamp(int p1, Timestamp p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setTimestamp(slot, p2);
        }
    }

    @Override
    public void setTimestamp(int p1, Timestamp p2, Calendar p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setTimestamp(slot, p2, p3);
        }
    }

    @Override
    public void setURL(int p1, URL p2) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setURL(slot, p2);
        }
    }

    @Override
    public void setUnicodeStream(int p1, InputStream p2, int p3) throws SQLException {
        for (int slot : slots(p1)) {
            delegate.setUnicodeStream(slot, p2, p3);
        }
    }
}
