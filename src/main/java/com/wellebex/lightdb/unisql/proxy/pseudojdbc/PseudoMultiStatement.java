package com.wellebex.lightdb.unisql.proxy.pseudojdbc;

import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiQueryResultDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多发中一个目标库（或单发）的语句：开启比对且 traceId 有效时，执行经 MultiplexContext 并发送比对消息
 */
public class PseudoMultiStatement implements Statement, DelegateConnection.DelegateStatement {
    private static final Logger log = LoggerFactory.getLogger(PseudoMultiStatement.class);

    private final PseudoMultiConnection connection;
    private final UnisqlStatement delegate;

    PseudoMultiStatement(PseudoMultiConnection connection, UnisqlStatement delegate) {
        this.connection = connection;
        this.delegate = delegate;
    }

    @Override
    public Statement getDelegateStatement() {
        return delegate;
    }

    public DbType getSourceDialect() {
        return connection.getSourceDialect();
    }

    public DbDialect getTargetDialect() {
        return connection.getTargetDialect();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * @param traceId 追踪id
     */
    public boolean execute(String sql, String traceId) throws SQLException {
        if (!MultiProperties.getSendCompareService() || MultiplexContext.inValidTraceId(traceId)) {
            return delegate.execute(sql);
        }
        MultiQueryResultDTO multiQueryResult = MultiplexContext.createMultiQueryResult(traceId, getSourceDialect(),
                getTargetDialect(), connection.getDataBase(), connection.getMultiDbDialects(), connection.getConnectionInfo());
        // 只转换一次，原生语句直接执行转换后的SQL
        String transformedSql = connection.getDelegateConnection().transform(sql).getTransformedSql();
        multiQueryResult.setBizSql(sql);
        multiQueryResult.setTransformedBizSql(transformedSql);
        multiQueryResult.setRawBizBindVarReplacedSql(sql);
        multiQueryResult.setBizBindVarReplacedSql(transformedSql);
        Connection nativeConnection = DelegateConnection.getRawConnection(connection,
                exception -> log.warn("获取被包装的真实驱动连接失败 {}", exception.getMessage()));
        return MultiplexContext.execute(nativeConnection, delegate.getDelegateStatement(), transformedSql,
                multiQueryResult, new ArrayList<>(), false);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return execute(sql, MultiplexContext.getCurrentTraceId());
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        execute(sql);
        return delegate.getResultSet();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        return delegate.getUpdateCount();
    }

    @Override
    public void addBatch(String x) throws SQLException {
        delegate.addBatch(x);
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
    public boolean execute(String p1, int[] p2) throws SQLException {
        return delegate.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, String[] p2) throws SQLException {
        return delegate.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, int p2) throws SQLException {
        return delegate.execute(p1, p2);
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
        return delegate.executeLargeUpdate(x);
    }

    @Override
    public long executeLargeUpdate(String p1, int[] p2) throws SQLException {
        return delegate.executeLargeUpdate(p1, p2);
    }

    @Override
    public long executeLargeUpdate(String p1, String[] p2) throws SQLException {
        return delegate.executeLargeUpdate(p1, p2);
    }

    @Override
    public long executeLargeUpdate(String p1, int p2) throws SQLException {
        return delegate.executeLargeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, int[] p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, String[] p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, int p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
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
