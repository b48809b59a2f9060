/*
 * Wraps one source JDBC connection and a list of target pseudo-connections so that each statement,
 * transaction step and session setting applied through it is repeated on every target. Statement
 * factories build one statement per target plus one on the source, then bundle them in a
 * MultiStatement or MultiPreparedStatement together with the source type, name, dialects and
 * connection info. Setters and transaction calls run on the targets in list order and then on the
 * source. Most getters also call each target but return only the source's value. Savepoints are
 * tracked in a map from each source savepoint to the target savepoints taken with it, and commit
 * and rollback clear that map. Callable statements, metadata, catalog, isolation, holdability and
 * warning reads go to the source alone.
 */
package com.wellebex.lightdb.unisql.proxy.multijdbc;

import com.wellebex.lightdb.unisql.annotation.SuppressFBWarnings;
import com.wellebex.lightdb.unisql.model.ConnectionInfoDTO;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiConnection;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiPreparedStatement;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiStatement;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses two static-analysis warnings for the class; SQL text is forwarded as given to the
 * source and targets, except for the source-side trim in prepareStatement(String).
 */
@SuppressFBWarnings(value = { "SQL_INJECTION_JDBC" , "EXTERNAL_CONFIG_CONTROL" })
public class MultiConnection implements Connection, DelegateConnection {
    // Shared class logger; debug and error messages are built only after a level check.
    private static Logger logger = LoggerFactory.getLogger(MultiConnection.class);

    // The source connection; it alone answers getters and is the last to receive each forwarded
    // call.
    private final Connection delegate;

    // Target pseudo-connections; their order fixes the order of per-target statements and of each
    // savepoint list in targetSavepoints.
    private final List<PseudoMultiConnection> delegateMulti;

    // Passed unchanged to every statement wrapper built here.
    private final Set<DbDialect> multiDbDialects;

    // Handed to each statement wrapper and exposed through getConnectionInfo.
    private final ConnectionInfoDTO dataBaseInfo;

    public ConnectionInfoDTO getConnectionInfo() {
        return dataBaseInfo;
    }

    // Used in source-side error messages and passed to every statement wrapper.
    private DbType sourceDbType;

    private String sourceDbName;

    // A UUID with its hyphens removed, set only when debug logging is on and auto-commit is turned
    // off; it stays null until then, so the end-of-transaction log can print null.
    private String mark;

    // 源端保存点 -> 各目标端在同一时刻设置的保存点（与delegateMulti顺序一致）
    private final Map<Savepoint, List<Savepoint>> targetSavepoints = new HashMap<>();

    // Keeps the given references without copying, so the list and set stay shared with the caller;
    // delegateMulti must not be null because every forwarding method iterates it, and an empty
    // list makes this act on the source alone.
    public MultiConnection(Connection delegate , List<PseudoMultiConnection> delegateMulti , DbType sourceDbType , String sourceDbName , Set<DbDialect> multiDbDialects , ConnectionInfoDTO dataBaseInfo) {
        this.delegate = delegate;
        this.delegateMulti = delegateMulti;
        this.sourceDbType = sourceDbType;
        this.sourceDbName = sourceDbName;
        this.multiDbDialects = multiDbDialects;
        this.dataBaseInfo = dataBaseInfo;
    }

    @Override
    public Connection getDelegateConnection() {
        return delegate;
    }

    // Returns the live list, so changes made by a caller alter which targets later calls reach.
    public List<PseudoMultiConnection> getDelegateMulti() {
        return delegateMulti;
    }

    public Set<DbDialect> getMultiDbDialects() {
        return multiDbDialects;
    }

    @Override
    public Statement createStatement() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("=====MultiConnection  createStatement======");
        }
        List<PseudoMultiStatement> pseudoMultiStatements = new ArrayList<>();
        for (PseudoMultiConnection pseudoMultiConnection : delegateMulti) {
            pseudoMultiStatements.add(pseudoMultiConnection.createStatement());
        }
        return new MultiStatement(delegate , delegate.createStatement() , pseudoMultiStatements , sourceDbType , sourceDbName , multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("=====MultiConnection  prepareStatement======");
        }
        // 如果关闭了比对链路，则修改为实际多发模式
        if(MultiProperties.isFilterDriverCompareMode()){
            MultiplexContext.getCurrentTraceId();
        } else {
            MultiplexContext.setRealMultiplexTraceId();
        }
        PreparedStatement sourcePrepared = null;
        try {
            // Only the source gets the trimmed SQL, while targets receive the text unchanged; a
            // source failure is logged and rethrown as an unchecked RuntimeException carrying the
            // full stack trace.
            sourcePrepared = delegate.prepareStatement(UnisqlCommonUtils.trimEndsWithSemicolon(sql));
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) {
                logger.error("源端[{}]多发预编译失败，sql[{}]",sourceDbType,sql);
            }
            throw new RuntimeException(String.format("源端[%s]多发预编译失败，sql[%s]，%s", sourceDbType, sql,
                    ExceptionUtils.getStackTrace(e)));
        }
        List<PseudoMultiPreparedStatement> pseudoMultiPreparedStatements = new ArrayList<>();
        for (PseudoMultiConnection pseudoMultiConnection : delegateMulti) {
            try {
                // At the first target that throws any Exception, the source statement and all
                // target statements built so far are closed and a RuntimeException naming both
                // dialects is thrown; later targets are never prepared.
                pseudoMultiPreparedStatements.add(pseudoMultiConnection.prepareStatement(sql));
            } catch (Exception e) {
                // 释放已创建的源端及目标端预编译语句
                sourcePrepared.close();
                for (PseudoMultiPreparedStatement prepared : pseudoMultiPreparedStatements) {
                    prepared.close();
                }
                if (logger.isErrorEnabled()) {
                    logger.error("源端[{}]到目标端[{}]多发预编译失败，sql[{}]",
                            pseudoMultiConnection.getSourceDialect(),
                            pseudoMultiConnection.getTargetDialect(),
                            sql);
                }
                throw new RuntimeException(String.format("源端[%s]到目标端[%s]多发预编译失败，%s", pseudoMultiConnection.getSourceDialect(),
                        pseudoMultiConnection.getTargetDialect(),
                        ExceptionUtils.getStackTrace(e)));
            }
        }
        // The wrapper keeps the original SQL text, not the trimmed form sent to the source.
        return new MultiPreparedStatement(delegate , sourcePrepared , pseudoMultiPreparedStatements , sql ,
                sourceDbType , sourceDbName , multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements exist on the source only; targets see none of these calls.
        return delegate.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return delegate.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (logger.isDebugEnabled() && !autoCommit) {
            mark = UUID.randomUUID().toString().replace("-", "");
            logger.debug("开启事务 [{}] [{}]" , mark , System.currentTimeMillis());
        }
        for (Connection connection : delegateMulti) {
            connection.setAutoCommit(autoCommit);
        }
        delegate.setAutoCommit(autoCommit);
        if (logger.isDebugEnabled() && autoCommit) {
            logger.debug("关闭事务 [{}] [{}]" , mark , System.currentTimeMillis());
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getAutoCommit();
        }
        return delegate.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.commit();
        }
        delegate.commit();
        // 事务结束，保存点随之失效
        targetSavepoints.clear();
    }

    @Override
    public void rollback() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.rollback();
        }
        delegate.rollback();
        targetSavepoints.clear();
    }

    @Override
    public void close() throws SQLException {
        for (Connection connection : delegateMulti) {
            if (!connection.isClosed()) {
                connection.close();
            }
        }
        if (!delegate.isClosed()) {
            delegate.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        boolean result = false;
        for (Connection connection : delegateMulti) {
            result |= connection.isClosed();
        }
        return result | delegate.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setReadOnly(readOnly);
        }
        delegate.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.isReadOnly();
        }
        return delegate.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // The catalog is set everywhere, while getCatalog reads the source only.
        for (Connection connection : delegateMulti) {
            connection.setCatalog(catalog);
        }
        delegate.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setTransactionIsolation(level);
        }
        delegate.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.clearWarnings();
        }
        delegate.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType , int resultSetConcurrency) throws SQLException {
        List<PseudoMultiStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : this.delegateMulti) {
            list.add(connection.createStatement(resultSetType , resultSetConcurrency));
        }
        return new MultiStatement(delegate , delegate.createStatement(resultSetType , resultSetConcurrency) , list , this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public PreparedStatement prepareStatement(String sql , int resultSetType , int resultSetConcurrency) throws SQLException {
        List<PseudoMultiPreparedStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : this.delegateMulti) {
            list.add(connection.prepareStatement(sql , resultSetType , resultSetConcurrency));
        }
        return new MultiPreparedStatement(delegate , delegate.prepareStatement(sql , resultSetType , resultSetConcurrency) , list , sql ,
                this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public CallableStatement prepareCall(String sql , int resultSetType , int resultSetConcurrency) throws SQLException {
        return delegate.prepareCall(sql , resultSetType , resultSetConcurrency);
    }

    @Override
    public Map<String , Class<?>> getTypeMap() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getTypeMap();
        }
        return delegate.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String , Class<?>> map) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setTypeMap(map);
        }
        delegate.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setHoldability(holdability);
        }
        delegate.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Each target gets a savepoint of its own, kept under the source's savepoint that is
        // returned.
        List<Savepoint> targets = new ArrayList<>();
        for (Connection connection : delegateMulti) {
            targets.add(connection.setSavepoint());
        }
        // The source savepoint is taken after all targets and becomes the map key; if a target
        // throws, nothing is stored and savepoints already set on earlier targets remain.
        Savepoint savepoint = delegate.setSavepoint();
        targetSavepoints.put(savepoint, targets);
        return savepoint;
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        List<Savepoint> targets = new ArrayList<>();
        for (Connection connection : delegateMulti) {
            targets.add(connection.setSavepoint(name));
        }
        Savepoint savepoint = delegate.setSavepoint(name);
        targetSavepoints.put(savepoint, targets);
        return savepoint;
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Each target rolls back to its own savepoint set with the source's one.
        Iterator<Savepoint> targets = targetSavepoints.get(savepoint).iterator();
        for (Connection connection : delegateMulti) {
            connection.rollback(targets.next());
        }
        delegate.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        Iterator<Savepoint> targets = targetSavepoints.remove(savepoint).iterator();
        for (Connection connection : delegateMulti) {
            connection.releaseSavepoint(targets.next());
        }
        delegate.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType , int resultSetConcurrency , int resultSetHoldability) throws SQLException {
        List<PseudoMultiStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : this.delegateMulti) {
            list.add(connection.createStatement(resultSetType , resultSetConcurrency , resultSetHoldability));
        }
        return new MultiStatement(delegate , delegate.createStatement(resultSetType , resultSetConcurrency , resultSetHoldability) , list , this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public PreparedStatement prepareStatement(String sql , int resultSetType , int resultSetConcurrency , int resultSetHoldability) throws SQLException {
        List<PseudoMultiPreparedStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : this.delegateMulti) {
            list.add(connection.prepareStatement(sql , resultSetType , resultSetConcurrency , resultSetHoldability));
        }
        return new MultiPreparedStatement(delegate , delegate.prepareStatement(sql , resultSetType , resultSetConcurrency , resultSetHoldability) , list , sql ,
                this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public CallableStatement prepareCall(String sql , int resultSetType , int resultSetConcurrency , int resultSetHoldability) throws SQLException {
        return delegate.prepareCall(sql , resultSetType , resultSetConcurrency , resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql , int autoGeneratedKeys) throws SQLException {
        List<PseudoMultiPreparedStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : delegateMulti) {
            list.add(connection.prepareStatement(sql , autoGeneratedKeys));
        }
        return new MultiPreparedStatement(delegate , delegate.prepareStatement(sql , autoGeneratedKeys) , list , sql , this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public PreparedStatement prepareStatement(String sql , int[] columnIndexes) throws SQLException {
        List<PseudoMultiPreparedStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : delegateMulti) {
            list.add(connection.prepareStatement(sql , columnIndexes));
        }
        return new MultiPreparedStatement(delegate , delegate.prepareStatement(sql , columnIndexes) , list , sql , this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public PreparedStatement prepareStatement(String sql , String[] columnNames) throws SQLException {
        List<PseudoMultiPreparedStatement> list = new ArrayList<>();
        for (PseudoMultiConnection connection : delegateMulti) {
            list.add(connection.prepareStatement(sql , columnNames));
        }
        return new MultiPreparedStatement(delegate , delegate.prepareStatement(sql , columnNames) , list , sql , this.sourceDbType , this.sourceDbName , this.multiDbDialects , this.dataBaseInfo);
    }

    @Override
    public Clob createClob() throws SQLException {
        // Target objects are created and freed; only the source's object is returned.
        for (Connection connection : delegateMulti) {
            connection.createClob().free();
        }
        return delegate.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.createBlob().free();
        }
        return delegate.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.createNClob().free();
        }
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.createSQLXML().free();
        }
        return delegate.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        boolean allValid = delegate.isValid(timeout);
        if (allValid) {
            for (Connection connection : delegateMulti) {
                if (!connection.isValid(timeout)) {
                    allValid = false;
                    break;
                }
            }
        }
        return allValid;
    }

    @Override
    public void setClientInfo(String name , String value) throws SQLClientInfoException {
        for (Connection connection : delegateMulti) {
            connection.setClientInfo(name , value);
        }
        delegate.setClientInfo(name , value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        for (Connection connection : delegateMulti) {
            connection.setClientInfo(properties);
        }
        delegate.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getClientInfo(name);
        }
        return delegate.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getClientInfo();
        }
        return delegate.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName , Object[] elements) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.createArrayOf(typeName , elements);
        }
        return delegate.createArrayOf(typeName , elements);
    }

    @Override
    public Struct createStruct(String typeName , Object[] attributes) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.createStruct(typeName , attributes);
        }
        return delegate.createStruct(typeName , attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setSchema(schema);
        }
        delegate.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getSchema();
        }
        return delegate.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.abort(executor);
        }
        delegate.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor , int milliseconds) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.setNetworkTimeout(executor , milliseconds);
        }
        delegate.setNetworkTimeout(executor , milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.getNetworkTimeout();
        }
        return delegate.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.unwrap(iface);
        }
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        for (Connection connection : delegateMulti) {
            connection.isWrapperFor(iface);
        }
        return delegate.isWrapperFor(iface);
    }
}
