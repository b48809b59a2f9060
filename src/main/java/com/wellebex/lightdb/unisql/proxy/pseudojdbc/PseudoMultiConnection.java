/*
 * Wraps one UnisqlConnection and forwards nearly every Connection call to it unchanged. The
 * statement factories are the exception: they wrap the delegate's statements in
 * PseudoMultiStatement or PseudoMultiPreparedStatement and pass this connection along, so those
 * statements can read the target dialect, schema name, participating dialects and connection info
 * from it. The schema name is resolved once, in the constructor, from the user name and URL. Only
 * the single-argument prepareStatement may rewrite an INSERT with a RETURNING clause to collect
 * key-sync columns. The other overloads leave the SQL to the delegate's own transformation.
 */
package com.wellebex.lightdb.unisql.proxy.pseudojdbc;

import com.wellebex.lightdb.unisql.golang.ReturnParameter;
import com.wellebex.lightdb.unisql.golang.Transformer;
import com.wellebex.lightdb.unisql.golang.VariableParameter;
import com.wellebex.lightdb.unisql.model.ConnectionInfoDTO;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.Mode;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiSqlMonitor;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.model.SyncDataParamater;
import com.wellebex.lightdb.unisql.proxy.MultiUnisqlConnectHookImpl;
import com.wellebex.lightdb.unisql.proxy.UnisqlConnectHookContext;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlConnection;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlPreparedStatement;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import multiplexshaded.org.apache.commons.collections4.CollectionUtils;
import multiplexshaded.org.apache.commons.lang3.StringUtils;

/**
 * 多发中一个目标库（或单发）的统一SQL连接，带上参与多发的方言和连接信息，它创建的语句会发送比对消息
 */
public class PseudoMultiConnection implements Connection, DelegateConnection {

    /**
     * Every non-factory method forwards here, and it also supplies the source and target dialects.
     */
    private final UnisqlConnection unisqlConnection;
    private final Mode mode;
    /**
     * Stored as given and returned by reference from getMultiDbDialects.
     */
    private final Set<DbDialect> multiDbDialects;
    private final ConnectionInfoDTO connectionInfo;
    private final UnisqlConnectHookContext context;
    /**
     * Resolved once in the constructor. setSchema and setCatalog forward to the delegate and do
     * not change it.
     */
    private final String dataBase;

    public PseudoMultiConnection(UnisqlConnection unisqlConnection, Mode mode, Set<DbDialect> multiDbDialects,
                                 ConnectionInfoDTO connectionInfo, UnisqlConnectHookContext context) {
        this.unisqlConnection = unisqlConnection;
        this.mode = mode;
        this.multiDbDialects = multiDbDialects;
        this.connectionInfo = connectionInfo;
        this.context = context;
        // connectionInfo must not be null here. Properties rejects null values, so the user key is
        // set only when a username exists; otherwise getSchemaName receives an empty Properties.
        Properties userProperties = new Properties();
        if (connectionInfo.getUsername() != null) {
            userProperties.setProperty("user", connectionInfo.getUsername());
        }
        // getTargetDialect reads unisqlConnection, so that field has to be assigned before this
        // line or it throws NullPointerException.
        this.dataBase = MultiUnisqlConnectHookImpl.getSchemaName(userProperties, connectionInfo.getUrl(), getTargetDialect());
    }

    @Override
    public UnisqlConnection getDelegateConnection() {
        return unisqlConnection;
    }

    public DbType getSourceDialect() {
        return unisqlConnection.getSourceDialect();
    }

    /**
     * Used in the constructor and in getReturningSyncData. Its type decides whether RETURNING
     * applies and whether INTO is added.
     */
    public DbDialect getTargetDialect() {
        return unisqlConnection.getTargetDialect();
    }

    public String getDataBase() {
        return dataBase;
    }

    public Set<DbDialect> getMultiDbDialects() {
        return multiDbDialects;
    }

    public ConnectionInfoDTO getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * No SQL is involved yet. The delegate's statement is wrapped with this connection as its
     * owner.
     */
    @Override
    public PseudoMultiStatement createStatement() throws SQLException {
        return new PseudoMultiStatement(this, unisqlConnection.createStatement());
    }

    @Override
    public PseudoMultiStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new PseudoMultiStatement(this, unisqlConnection.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public PseudoMultiStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new PseudoMultiStatement(this, unisqlConnection.createStatement(resultSetType, resultSetConcurrency,
                resultSetHoldability));
    }

    /**
     * 开启主键同步且插入的表配置了同步字段时，PostgreSQL、Oracle 目标库的 INSERT 追加 RETURNING 取回这些字段
     */
    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql) throws SQLException {
        // Transforms the source SQL into the target dialect first. The resulting returnParameter
        // is edited in place if a RETURNING clause is added.
        ReturnParameter returnParameter = unisqlConnection.transform(sql);
        // Null unless key sync applies; see getReturningSyncData.
        SyncDataParamater syncData = getReturningSyncData(sql);
        if (syncData != null) {
            // Example: columns [id, code] give " RETURNING id, code".
            String columns = String.join(", ", syncData.getTableCols());
            String returning = " RETURNING " + columns;
            if (getTargetDialect().getType() == DbType.ORACLE) {
                // Oracle also needs INTO bind targets, one per column. With two columns
                // StringUtils.repeat yields "?, ?", which gives " RETURNING id, code INTO ?, ?".
                returning += " INTO " + StringUtils.repeat("?", ", ", syncData.getTableCols().size());
            }
            // A trailing semicolon is trimmed first so the clause does not land after it. For
            // example, "INSERT INTO t VALUES (1);" becomes "INSERT INTO t VALUES (1) RETURNING
            // id".
            String transformedSql = UnisqlCommonUtils.trimEndsWithSemicolon(returnParameter.getTransformedSql()) + returning;
            returnParameter.setTransformedSql(transformedSql);
            // Records the original and the rewritten SQL under the current trace id.
            MultiSqlMonitor.getInstance(MultiplexContext.getCurrentTraceId()).addConvertRetuningSql(sql, transformedSql);
        }
        // Prepared directly on the driver connection with the rewritten SQL, so the appended
        // clause is what the driver receives. returnParameter travels with the statement as its
        // transform result.
        UnisqlPreparedStatement delegate = new UnisqlPreparedStatement(unisqlConnection,
                unisqlConnection.getDelegateConnection().prepareStatement(returnParameter.getTransformedSql()), returnParameter);
        // syncData may be null here. The other overloads use the constructor without it.
        return new PseudoMultiPreparedStatement(this, delegate, sql, delegate.getTransformedSql(), syncData);
    }

    /**
     * Returns the table name and its configured sync columns for an INSERT. Returns null when the
     * key-sync flag is off, when the SQL is not an INSERT, when the target is neither PostgreSQL
     * nor Oracle, or when the table has no configured columns.
     */
    private SyncDataParamater getReturningSyncData(String sql) {
        DbType targetType = getTargetDialect().getType();
        if (!MultiProperties.SEND_UKSYNC_SERVER || !UnisqlCommonUtils.isInsertStmt(sql)
                || (targetType != DbType.POSTGRESQL && targetType != DbType.ORACLE)) {
            return null;
        }
        // Transformer takes the table name from the source SQL, using the source and target
        // dialect names.
        VariableParameter variableParameter = new VariableParameter();
        variableParameter.setSourceSql(sql);
        variableParameter.setSourceDialect(getSourceDialect().name());
        variableParameter.setTargetDialect(targetType.name());
        // Lowercased for the column lookup, so "ORDERS" and "orders" find the same entry.
        // StringUtils.lowerCase leaves a null name null.
        String tableName = StringUtils.lowerCase(Transformer.getTableName(variableParameter));
        List<String> columns = MultiplexContext.getSyncTableColumns(tableName);
        // A null or empty column list means no RETURNING is added.
        if (CollectionUtils.isEmpty(columns)) {
            return null;
        }
        SyncDataParamater syncData = new SyncDataParamater();
        syncData.setTableName(tableName);
        syncData.setTableCols(columns);
        return syncData;
    }

    /**
     * Unlike prepareStatement(String), this overload and the ones below add no RETURNING clause
     * and pass no sync data. The delegate transforms the SQL.
     */
    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return wrap(sql, unisqlConnection.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                                         int resultSetHoldability) throws SQLException {
        return wrap(sql, unisqlConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return wrap(sql, unisqlConnection.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return wrap(sql, unisqlConnection.prepareStatement(sql, columnIndexes));
    }

    @Override
    public PseudoMultiPreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return wrap(sql, unisqlConnection.prepareStatement(sql, columnNames));
    }

    /**
     * Pairs the caller's original SQL with the SQL the delegate produced.
     */
    private PseudoMultiPreparedStatement wrap(String sql, UnisqlPreparedStatement delegate) {
        return new PseudoMultiPreparedStatement(this, delegate, sql, delegate.getTransformedSql());
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        unisqlConnection.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        unisqlConnection.clearWarnings();
    }

    /**
     * Closes only the delegate. This class does not track the statements it has created.
     */
    @Override
    public void close() throws SQLException {
        unisqlConnection.close();
    }

    @Override
    public void commit() throws SQLException {
        unisqlConnection.commit();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return unisqlConnection.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return unisqlConnection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return unisqlConnection.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return unisqlConnection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return unisqlConnection.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return unisqlConnection.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return unisqlConnection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return unisqlConnection.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return unisqlConnection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return unisqlConnection.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return unisqlConnection.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return unisqlConnection.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return unisqlConnection.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return unisqlConnection.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return unisqlConnection.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return unisqlConnection.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return unisqlConnection.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return unisqlConnection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return unisqlConnection.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return unisqlConnection.isValid(timeout);
    }

    /**
     * Both isWrapperFor and unwrap are answered by the delegate; this class adds no check of its
     * own.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return unisqlConnection.isWrapperFor(iface);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return unisqlConnection.nativeSQL(sql);
    }

    /**
     * Callable statements come straight from the delegate with no Pseudo wrapper, so they hold no
     * reference to this connection.
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return unisqlConnection.prepareCall(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return unisqlConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return unisqlConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        unisqlConnection.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws SQLException {
        unisqlConnection.rollback();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        unisqlConnection.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        unisqlConnection.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        unisqlConnection.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        unisqlConnection.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        unisqlConnection.setClientInfo(name, value);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        unisqlConnection.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        unisqlConnection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        unisqlConnection.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return unisqlConnection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return unisqlConnection.setSavepoint(name);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        unisqlConnection.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        unisqlConnection.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        unisqlConnection.setTypeMap(map);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return unisqlConnection.unwrap(iface);
    }
}
