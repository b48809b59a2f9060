package com.wellebex.lightdb.unisql.proxy.jdbc;

import com.wellebex.lightdb.unisql.model.DelegateConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * 统一SQL语句：执行的每条 SQL 先经所属连接转换为目标端方言
 */
public class UnisqlStatement implements Statement, DelegateConnection.DelegateStatement {

    protected final UnisqlConnection connection;
    private final Statement delegate;

    public UnisqlStatement(UnisqlConnection connection, Statement delegate) {
        this.connection = connection;
        this.delegate = delegate;
    }

    @Override
    public Statement getDelegateStatement() {
        return delegate;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    private String translate(String sql) throws SQLException {
        return connection.transform(sql).getTransformedSql();
    }

    @Override
    public void addBatch(String x) throws SQLException {
        delegate.addBatch(translate(x));
    }

    @Override
    public void cancel() throws SQLException {
        delegate.cancel();
    }

    @Override
    public void clearBatch() throws SQLException {
        delegate.clearBatch();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        delegate.closeOnCompletion();
    }

    @Override
    public boolean execute(String x) throws SQLException {
        return delegate.execute(translate(x));
    }

    @Override
    public boolean execute(String p1, int[] p2) throws SQLException {
        return delegate.execute(translate(p1), p2);
    }

    @Override
    public boolean execute(String p1, String[] p2) throws SQLException {
        return delegate.execute(translate(p1), p2);
    }

    @Override
    public boolean execute(String p1, int p2) throws SQLException {
        return delegate.execute(translate(p1), p2);
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return delegate.executeBatch();
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        return delegate.executeLargeBatch();
    }

    @Override
    public long executeLargeUpdate(String x) throws SQLException {
        return delegate.executeLargeUpdate(translate(x));
    }

    @Override
    public long executeLargeUpdate(String p1, int[] p2) throws SQLException {
        return delegate.executeLargeUpdate(translate(p1), p2);
    }

    @Override
    public long executeLargeUpdate(String p1, String[] p2) throws SQLException {
        return delegate.executeLargeUpdate(translate(p1), p2);
    }

    @Override
    public long executeLargeUpdate(String p1, int p2) throws SQLException {
        return delegate.executeLargeUpdate(translate(p1), p2);
    }

    @Override
    public ResultSet executeQuery(String x) throws SQLException {
        return delegate.executeQuery(translate(x));
    }

    @Override
    public int executeUpdate(String x) throws SQLException {
        return delegate.executeUpdate(translate(x));
    }

    @Override
    public int executeUpdate(String p1, int[] p2) throws SQLException {
        return delegate.executeUpdate(translate(p1), p2);
    }

    @Override
    public int executeUpdate(String p1, String[] p2) throws SQLException {
        return delegate.executeUpdate(translate(p1), p2);
    }

    @Override
    public int executeUpdate(String p1, int p2) throws SQLException {
        return delegate.executeUpdate(translate(p1), p2);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return delegate.getGeneratedKeys();
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        return delegate.getLargeMaxRows();
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        return delegate.getLargeUpdateCount();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int x) throws SQLException {
        return delegate.getMoreResults(x);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return delegate.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return delegate.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    @Override
    public boolean isWrapperFor(Class<?> x) throws SQLException {
        return delegate.isWrapperFor(x);
    }

    @Override
    public void setCursorName(String x) throws SQLException {
        delegate.setCursorName(x);
    }

    @Override
    public void setEscapeProcessing(boolean x) throws SQLException {
        delegate.setEscapeProcessing(x);
    }

    @Override
    public void setFetchDirection(int x) throws SQLException {
        delegate.setFetchDirection(x);
    }

    @Override
    public void setFetchSize(int x) throws SQLException {
        delegate.setFetchSize(x);
    }

    @Override
    public void setLargeMaxRows(long x) throws SQLException {
        delegate.setLargeMaxRows(x);
    }

    @Override
    public void setMaxFieldSize(int x) throws SQLException {
        delegate.setMaxFieldSize(x);
    }

    @Override
    public void setMaxRows(int x) throws SQLException {
        delegate.setMaxRows(x);
    }

    @Override
    public void setPoolable(boolean x) throws SQLException {
        delegate.setPoolable(x);
    }

    @Override
    public void setQueryTimeout(int x) throws SQLException {
        delegate.setQueryTimeout(x);
    }

    @Override
    public <T> T unwrap(Class<T> x) throws SQLException {
        return delegate.unwrap(x);
    }
}
