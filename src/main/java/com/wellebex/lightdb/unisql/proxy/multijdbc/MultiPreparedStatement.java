/*
 * Wraps one source PreparedStatement together with a list of target statements, so that most JDBC
 * calls the application makes are first replayed on each target and then applied to the source.
 * Only the source's result is ever returned to the caller. Target failures are logged with the
 * current trace id and swallowed, while source failures propagate. Scalar setters pass each bound
 * value to MultiplexContext, and some setters put it directly into a map keyed by parameter index.
 * The parameterless execute() then hands the placeholder SQL, those recorded values and both sets
 * of statements to MultiplexContext for one traced run. Affected rows from that run are cached
 * until the next execution or result advance, so repeated getUpdateCount() calls keep the first
 * figure.
 */
package com.wellebex.lightdb.unisql.proxy.multijdbc;

import com.wellebex.lightdb.unisql.annotation.SuppressFBWarnings;
import com.wellebex.lightdb.unisql.constant.ErrorMessages;
import com.wellebex.lightdb.unisql.golang.PreparedParameter;
import com.wellebex.lightdb.unisql.model.ConnectionInfoDTO;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiQueryResultDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.model.UnisqlProperties;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlPreparedStatement;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiPreparedStatement;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;
import com.wellebex.lightdb.unisql.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多发源PreparedStatement实现类，代理各种setxxxx方法，同时转发到多发目标库
 */
@SuppressFBWarnings({"SQL_INJECTION_JDBC", "EXTERNAL_CONFIG_CONTROL"})
public class MultiPreparedStatement implements PreparedStatement, DelegateConnection.DelegatePreparedStatement {
    // Static logger shared by all instances. In most methods a target failure is logged here at
    // error level, with the trace id read from MultiplexContext at the moment of the failure and
    // the full stack trace rendered by ExceptionUtils.
    private static Logger log = LoggerFactory.getLogger(MultiPreparedStatement.class);

    /**
     * 原始数据库连接
     */
    private Connection nativeConnection;

    /**
     * 原始数据库操作类
     */
    private final PreparedStatement delegate;

    /**
     * 多发源PreparedStatement代理集合
     */
    private final List<PseudoMultiPreparedStatement> delegateMulti;

    /**
     * 参与多发的数据库集合
     */
    private final Set<DbDialect> multiDbDialects;

    /**
     * 数据库连接信息
     */
    private final ConnectionInfoDTO dataBaseInfo;

    /**
     * 原始带预编译变量的SQL
     */
    private String preparedSql;

    /**
     * 源库类型
     */
    private DbType sourceDbType;

    /**
     * 源库名称
     */
    private String sourceDbName;

    /**
     * 多发源的配置参数
     */
    private final UnisqlProperties properties = UnisqlProperties.getInstance();

    // Read once from the UnisqlProperties singleton when the statement is built and kept in a
    // final field, so changing the debug setting later does not affect statements that already
    // exist.
    private final boolean debug = UnisqlProperties.getInstance().isDebug();

    /**
     * 收集预编译参数集合
     */
    protected final TreeMap<Integer, PreparedParameter> comparePreparedBindingVariables;

    // Stores the collaborators exactly as given. The target list and the dialect set are kept by
    // reference and not copied, so later changes the caller makes to them are visible here. Only
    // the binding-variable map is created fresh and starts empty for each statement. sql is the
    // text with placeholders, and it is later combined with the recorded values to rebuild a
    // literal statement for comparison.
    public MultiPreparedStatement(Connection nativeConnection, PreparedStatement delegate, List<PseudoMultiPreparedStatement> delegateMulti, String sql, final DbType sourceDbType, final String sourceDbName, final Set<DbDialect> multiDbDialects, final ConnectionInfoDTO dataBaseInfo) {
        this.nativeConnection = nativeConnection;
        this.preparedSql = sql;
        this.delegate = delegate;
        this.delegateMulti = delegateMulti;
        this.comparePreparedBindingVariables = new TreeMap<>();
        this.sourceDbType = sourceDbType;
        this.sourceDbName = sourceDbName;
        this.multiDbDialects = multiDbDialects;
        this.dataBaseInfo = dataBaseInfo;
    }

    // Exposes the raw source statement. Calls made directly on it reach neither the targets nor
    // the binding-variable map, so the rebuilt SQL will not reflect them.
    public PreparedStatement getDelegatePreparedStatement() {
        return delegate;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Goes through execute(), so the query takes the traced multiplex path. A false result
        // means the source produced an update count instead of rows, and that case raises an
        // SQLException rather than returning null.
        if (!execute()) {
            throw new SQLException("SQL未返回任何查询结果集");
        }
        // The rows come from getResultSet(). That call also fetches each target's current result
        // set, but it discards them and returns only the source's.
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        // This is the inverse check: if the source produced rows, the call fails. Otherwise the
        // count comes from getUpdateCount(), which returns the affected-row figure cached by
        // executeByTraceId when that figure was non-null, instead of asking the source again.
        if(execute()){
            throw new SQLException("SQL返回未逾期的查询结果集");
        }
        return getUpdateCount();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Targets are bound first, each inside its own try block. One failing target therefore
        // stops neither the other targets nor the source binding; the failure is only logged.
        // Nearly every forwarding method below repeats this loop.
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNull(parameterIndex, sqlType);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // The value is recorded before the source is bound, so the map gets the null entry even if
        // the source call below throws. The null is tagged with the caller's sqlType rather than a
        // fixed type code.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setNull", parameterIndex, null, sqlType);
        delegate.setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBoolean(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setBoolean(parameterIndex, x);
        // The value is recorded after the source call, so a source failure skips recording and
        // leaves any earlier entry for this index in place. The map is keyed by parameter index,
        // and getPreparedParameters returns its entries in ascending key order.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBoolean", parameterIndex, x, Types.BOOLEAN);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setByte(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setByte(parameterIndex, x);
        // Each primitive setter passes a fixed java.sql.Types code with the value: byte as
        // TINYINT, short as SMALLINT, int as INTEGER and long as BIGINT.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setByte", parameterIndex, x, Types.TINYINT);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setShort(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setShort(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setShort", parameterIndex, x, Types.SMALLINT);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setInt(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setInt(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setInt", parameterIndex, x, Types.INTEGER);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setLong(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setLong(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setLong", parameterIndex, x, Types.BIGINT);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setFloat(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setFloat(parameterIndex, x);
        // A float is tagged Types.FLOAT; setDouble below uses Types.DOUBLE.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setFloat", parameterIndex, x, Types.FLOAT);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setDouble(parameterIndex, x);
            } catch (SQLException e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setDouble(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setDouble", parameterIndex, x, Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBigDecimal(parameterIndex, x);
            } catch (SQLException e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setBigDecimal(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBigDecimal", parameterIndex, x, Types.DECIMAL);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setString(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setString(parameterIndex, x);
        // The value is recorded as VARCHAR. A null string is passed unchanged to the targets, the
        // source and the recording call.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setString", parameterIndex, x, Types.VARCHAR);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBytes(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setBytes(parameterIndex, x);
        // The array is handed to collectPreparedParameter as it is, tagged BINARY. Unlike setBlob
        // and setArray, this method has no base64 step.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBytes", parameterIndex, x, Types.BINARY);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setDate(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setDate(parameterIndex, x);
        // Date, Time and Timestamp are recorded as the java.sql objects with the DATE, TIME and
        // TIMESTAMP codes. The Calendar overloads further down behave differently: the Date and
        // Time ones are not recorded, and the Timestamp one converts its value first.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setDate", parameterIndex, x, Types.DATE);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setTime(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setTime(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setTime", parameterIndex, x, Types.TIME);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setTimestamp(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setTimestamp(parameterIndex, x);
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setTimestamp", parameterIndex, x, Types.TIMESTAMP);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // The same InputStream object is passed to every target and then to the source.
                pseudoMultiPreparedStatement.setAsciiStream(parameterIndex, x, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Stream setters are forwarded but not recorded, and the warning is logged on each call
        // while warn logging is enabled. The map is left untouched, so the rebuilt SQL lacks this
        // parameter, or keeps a value recorded earlier for the same index.
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为：setAsciiStream(int parameterIndex, InputStream x, int length) ");
        }
        delegate.setAsciiStream(parameterIndex, x, length);
    }

    @Deprecated
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setUnicodeStream(parameterIndex, x, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setUnicodeStream(int parameterIndex, InputStream x, int length)");
        }
        // Still forwarded to every statement although JDBC deprecates this method; like the other
        // stream setters it is not recorded.
        delegate.setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBinaryStream(parameterIndex, x, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setBinaryStream(int parameterIndex, InputStream x, int length)");
        }
        // The length-int binary stream goes through the same unrecorded forwarding path as
        // setAsciiStream above.
        delegate.setBinaryStream(parameterIndex, x, length);

    }

    @Override
    public void clearParameters() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.clearParameters();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Targets are cleared first, then the source, and the local map last. If the source call
        // throws, the recorded values survive, and the next execute() would still rebuild SQL from
        // them.
        delegate.clearParameters();
        comparePreparedBindingVariables.clear();
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setObject(parameterIndex, x, targetSqlType);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setObject(int parameterIndex, Object x, int targetSqlType)");
        }
        delegate.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setObject(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setObject(parameterIndex, x);
        // The value is tagged Types.JAVA_OBJECT whatever the runtime class of x, so the type code
        // does not tell a String from a Long bound through this method.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setObject", parameterIndex, x, Types.JAVA_OBJECT);
    }

    // Runs the prepared statement once on the source and the targets under the given trace id, and
    // returns whether the source produced a result set. execute() calls it after choosing the
    // trace id.
    public boolean executeByTraceId(String traceId) throws SQLException {
        // Any count cached by a previous run is dropped first. If a step below throws,
        // getUpdateCount() therefore asks the source instead of returning the old figure.
        ignoreCachedUpdateCount();
        // The result holder carries the trace id, the source type and a dialect built from it, the
        // source name, the participating dialects and the connection info. Its target dialect's
        // type name is then passed to buildFullSql.
        MultiQueryResultDTO multiQueryResult = MultiplexContext.createMultiQueryResult(traceId, sourceDbType, new DbDialect(sourceDbType), sourceDbName, multiDbDialects, dataBaseInfo);
        // Inlines the recorded values into the placeholder SQL. The values come from
        // getPreparedParameters() in ascending index order: binding index 2 and then index 1 still
        // gives the list [1, 2]. Parameters bound through setters that do not record are absent
        // from this list.
        String fullSql = UnisqlCommonUtils.buildFullSql(preparedSql, getPreparedParameters(),DbDialect.getTypeName(multiQueryResult.getTargetDialect()));
        // The same placeholder text fills both the business SQL field and the transformed field,
        // and the same inlined text fills both the raw and the replaced field; this method
        // transforms nothing.
        multiQueryResult.setBizSql(preparedSql);
        multiQueryResult.setTransformedBizSql(preparedSql);
        multiQueryResult.setRawBizBindVarReplacedSql(fullSql);
        multiQueryResult.setBizBindVarReplacedSql(fullSql);
        // MultiplexContext performs the actual run against the native connection, the source
        // statement and every target statement. Its boolean is returned as this statement's JDBC
        // execute() result.
        boolean hasResultSet = MultiplexContext.executePreparedMultiplex(nativeConnection, delegate, delegateMulti, multiQueryResult);
        // The source's affected rows are cached so getUpdateCount() and executeUpdate() return
        // them without querying the source again. A null count leaves caching switched off.
        cacheUpdateCount(multiQueryResult.getBizSqlAffectedRows());
        return hasResultSet;
    }

    @Override
    public boolean execute() throws SQLException {
        ignoreCachedUpdateCount();
        String traceId = "";
        // In filter-driver compare mode, the trace id already held by MultiplexContext is reused,
        // tying this run to an existing trace. Otherwise setRealMultiplexTraceId supplies the id.
        // Either way it is passed on explicitly, so the whole run uses one value.
        if(MultiProperties.isFilterDriverCompareMode()){
            traceId = MultiplexContext.getCurrentTraceId();
        }else {
            traceId = MultiplexContext.setRealMultiplexTraceId();
        }
        return executeByTraceId(traceId);
    }

    @Override
    public void addBatch() throws SQLException {
        // Adds the current bindings to each target's batch and then to the source's. The recorded
        // map is neither snapshotted nor cleared here, and executeBatch never reads it.
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.addBatch();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.addBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // Unlike the no-length overload near the end, which reads the reader into a
                // string, this overload passes the same Reader object to every statement and
                // records nothing.
                pseudoMultiPreparedStatement.setCharacterStream(parameterIndex, reader, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setCharacterStream(int parameterIndex, Reader reader, int length)");
        }
        delegate.setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setRef(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setRef(int parameterIndex, Ref x)");
        }
        // A Ref is forwarded to all statements without being recorded; the map keeps any earlier
        // value for this index.
        delegate.setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBlob(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setBlob(parameterIndex, x);
        // Recording happens only when the compare service is enabled, and only after targets and
        // source are already bound. When the service is disabled, this method neither records a
        // value nor logs the not-collected warning.
        if (MultiProperties.getSendCompareService()) {
            try {
                // The Blob content is read through Utils into a byte stream and stored
                // base64-encoded with base64Flag set, so binary data is kept as text in the
                // recorded list.
                PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setBlob").parameterIndex(parameterIndex).x(Utils.byteArrayOutputStreamToBase64(Utils.blobToByteArrayOutputStream(x))).base64Flag(true).build();
                comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // Targets and source already hold the value at this point, so a read failure here
                // surfaces as an SQLException carrying LTU0007 and the index after the binding
                // itself has succeeded.
                throw new SQLException(ErrorMessages.format(ErrorMessages.LTU0007, parameterIndex, e.getMessage()));
            }
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setClob(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setClob(parameterIndex, x);
        if (MultiProperties.getSendCompareService()) {
            try {
                PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setClob").parameterIndex(parameterIndex).x(Utils.byteArrayOutputStreamToBase64(Utils.clobToByteArrayOutputStream(x))).base64Flag(true).build();
                comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new SQLException(ErrorMessages.format(ErrorMessages.LTU0007, parameterIndex, e.getMessage()));
            }
        }
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setArray(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setArray(parameterIndex, x);
        if (MultiProperties.getSendCompareService()) {
            // Create a ByteArrayOutputStream to hold the bytes
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
                // Write the array contents to the ObjectOutputStream
                objectOutputStream.writeObject(x.getArray());

                // Get the bytes from the ByteArrayOutputStream
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // The serialized bytes are base64-encoded into the recorded value with base64Flag
                // set; every three bytes become four characters.
                PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setArray").parameterIndex(parameterIndex).x(Base64.getEncoder().encodeToString(byteArray)).base64Flag(true).build();
                comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new SQLException(ErrorMessages.format(ErrorMessages.LTU0007, parameterIndex, e.getMessage()));
            }
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Target metadata is requested but the results are dropped; only the source's metadata is
        // returned.
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getMetaData();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getMetaData();
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setDate(parameterIndex, x, cal);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // The Calendar is forwarded to every statement but nothing is recorded. Compare
        // setTimestamp with a Calendar below, which converts first and is recorded.
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setDate(int parameterIndex, Date x, Calendar cal)");
        }
        delegate.setDate(parameterIndex, x, cal);
    }

    @Override

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setTime(parameterIndex, x, cal);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setTime(int parameterIndex, Time x, Calendar cal)");
        }
        delegate.setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        // Converts the timestamp with the calendar once, through UnisqlPreparedStatement, and then
        // calls the two-argument setTimestamp. Targets and source therefore receive the converted
        // value with no Calendar, and it is recorded as TIMESTAMP.
        setTimestamp(parameterIndex, UnisqlPreparedStatement.convertToRegularTimestamp(x, cal));
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNull(parameterIndex, sqlType, typeName);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setNull(int parameterIndex, int sqlType, String typeName)");
        }
        // The typed-null form is not recorded, so a null bound this way is missing from the
        // rebuilt SQL unless an earlier setter recorded this index.
        delegate.setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setURL(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setURL(int parameterIndex, URL x)");
        }
        delegate.setURL(parameterIndex, x);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getParameterMetaData();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Target parameter metadata is fetched and discarded; only the source's is returned.
        return delegate.getParameterMetaData();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setRowId(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setRowId(int parameterIndex, RowId x)");
        }
        delegate.setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNString(parameterIndex, value);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Recorded as NVARCHAR before the source call, as setNull does, so the entry exists even
        // if the source rejects the value.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setNString", parameterIndex, value, Types.NVARCHAR);
        delegate.setNString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNCharacterStream(parameterIndex, value, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // This overload is neither recorded nor accompanied by the warning that the other
        // unrecorded setters log.
        delegate.setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNClob(parameterIndex, value);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setNClob(parameterIndex, value);
        if (MultiProperties.getSendCompareService()) {
            try {
                // An NClob goes through the same Clob reader as setClob, since NClob extends Clob,
                // and is stored base64-encoded under the method name setNClob.
                PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setNClob").parameterIndex(parameterIndex).x(Utils.byteArrayOutputStreamToBase64(Utils.clobToByteArrayOutputStream(value))).base64Flag(true).build();
                comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new SQLException(ErrorMessages.format(ErrorMessages.LTU0007, parameterIndex, e.getMessage()));
            }
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setClob(parameterIndex, reader, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setClob(int parameterIndex, Reader reader, long length)");
        }
        // The Reader-based Clob overloads pass the same Reader to all statements and are not
        // recorded, in contrast to setClob(int, Clob).
        delegate.setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBlob(parameterIndex, inputStream, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setBlob(int parameterIndex, InputStream inputStream, long length)");
        }
        // The stream-based Blob overloads are only forwarded. Only setBlob(int, Blob) records
        // content, and only when the compare service is enabled.
        delegate.setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNClob(parameterIndex, reader, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setNClob(int parameterIndex, Reader reader, long length)");
        }
        delegate.setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setSQLXML(parameterIndex, xmlObject);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setSQLXML(int parameterIndex, SQLXML xmlObject)");
        }
        // SQLXML values are forwarded to all statements and are not recorded.
        delegate.setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)");
        }
        // The scale-or-length form of setObject is forwarded with its extra argument and is not
        // recorded.
        delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setAsciiStream(parameterIndex, x, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setAsciiStream(int parameterIndex, InputStream x, long length)");
        }
        delegate.setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBinaryStream(parameterIndex, x, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setBinaryStream(int parameterIndex, InputStream x, long length)");
        }
        // The long-length stream overloads behave like the int-length ones: the same stream object
        // goes to each statement, and nothing is recorded.
        delegate.setBinaryStream(parameterIndex, x, length);

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setCharacterStream(parameterIndex, reader, length);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setCharacterStream(int parameterIndex, Reader reader, long length)");
        }
        delegate.setCharacterStream(parameterIndex, reader, length);

    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setAsciiStream(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setAsciiStream(int parameterIndex, InputStream x");
        }
        delegate.setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBinaryStream(parameterIndex, x);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setBinaryStream(int parameterIndex, InputStream x)");
        }
        delegate.setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader value) throws SQLException {
        // The reader is drained into memory once here, because a Reader can be read only once
        // while the value must reach every target, the source and the map.
        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(value);
        String strValue = byteArrayOutputStream.toString();
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // 字符流已读成字符串，按字符串设置到目标库
                pseudoMultiPreparedStatement.setString(parameterIndex, strValue);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // The source also receives setString rather than setCharacterStream, so source and targets
        // see identical text.
        delegate.setString(parameterIndex, strValue);
        // Stored with put directly rather than through collectPreparedParameter, whatever the
        // compare-service flag says, and tagged VARCHAR under the method name setCharacterStream.
        PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setCharacterStream").parameterIndex(parameterIndex).x(strValue).vendorTypeNumber(Types.VARCHAR).build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        // Handled like setCharacterStream(int, Reader): drained to a string and bound with
        // setString, not setNString, on every statement, then recorded as VARCHAR rather than
        // NVARCHAR.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(value);
        String strValue = byteArrayOutputStream.toString();
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // 字符流已读成字符串，按字符串设置到目标库
                pseudoMultiPreparedStatement.setString(parameterIndex, strValue);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setString(parameterIndex, strValue);
        PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setNCharacterStream").parameterIndex(parameterIndex).x(strValue).vendorTypeNumber(Types.VARCHAR).build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setClob(parameterIndex, reader);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setClob(int parameterIndex, Reader reader)");
        }
        delegate.setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setBlob(parameterIndex, inputStream);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setBlob(int parameterIndex, InputStream inputStream)");
        }
        // The reader- and stream-only LOB setters are forwarded as they are, with the same object
        // handed to each statement, and are not recorded.
        delegate.setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setNClob(parameterIndex, reader);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setNClob(int parameterIndex, Reader reader)");
        }
        delegate.setNClob(parameterIndex, reader);
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // This SQLType overload is neither recorded nor followed by the not-collected warning that
        // its sibling below logs.
        delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setObject(parameterIndex, x, targetSqlType);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setObject(int parameterIndex, Object x, SQLType targetSqlType)");
        }
        delegate.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        // Bypasses executeByTraceId. Each target executes its own bindings and then the source
        // does, with no trace result built and no count cached. The count is returned straight
        // from the source, and getUpdateCount() will ask the source later.
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeUpdate();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeLargeUpdate();

    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeQuery(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // The raw sql is sent unchanged to every target and then to the source, outside
                // the traced path. This statement's own placeholder SQL and recorded values play
                // no part.
                pseudoMultiPreparedStatement.executeQuery(sql);
            } catch (SQLException e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // This note is logged at info level but only when debug is enabled, so with info-only
        // logging it never appears. The same guard recurs in every string-SQL and batch method
        // below.
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeQuery(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeQuery(sql);

    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // Each target's count is only logged at debug. This loop's failure log carries no
                // trace id, unlike the other forwarding loops.
                int result = pseudoMultiPreparedStatement.executeUpdate(sql);
                if (log.isDebugEnabled()) {
                    log.debug("multi preparedStatement executeUpdate result is {}", result);
                }
            } catch (Exception e) {
                log.error("多发目标库executeUpdate失败 [{}]", ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeUpdate(sql);
    }

    @Override
    public void close() throws SQLException {
        // The cache is reset, the targets are closed one by one with failures logged, and the
        // source is closed last. A source close failure propagates, but only after every target
        // has been attempted. The recorded map is not cleared here.
        ignoreCachedUpdateCount();
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.close();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.close();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getMaxFieldSize();
            } catch (SQLException e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setMaxFieldSize(max);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Row and size limits are pushed to each target so that they match the source's settings.
        delegate.setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getMaxRows();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getMaxRows();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setMaxRows(max);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setEscapeProcessing(enable);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        // Unlike the other Statement getters here, this one skips the targets entirely and returns
        // the source's timeout directly.
        return delegate.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setQueryTimeout(seconds);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setQueryTimeout(seconds);
    }

    @Override
    public void cancel() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // Cancellation runs in sequence, targets before the source, so the source is
                // cancelled only after every target cancel has returned or failed.
                pseudoMultiPreparedStatement.cancel();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.cancel();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getWarnings();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Target warnings are fetched and dropped; the caller sees only the source's warning
        // chain.
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.clearWarnings();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.clearWarnings();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setCursorName(name);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isWarnEnabled()) {
            log.warn("该方法不支持将预编译参数收集到 comparePreparedBindingVariables 变量中做SQL还原，后续会支持，方法签名为： setCursorName(String name)");
        }
        // The cursor name is forwarded to every statement; nothing about it is recorded.
        delegate.setCursorName(name);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // Each target's boolean is only logged at debug; the caller gets only the source's
                // answer.
                boolean execute = pseudoMultiPreparedStatement.execute(sql);
                if (log.isDebugEnabled()) {
                    log.debug("multi preparedStatement execute result is {}", execute);
                }
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }

        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出execute(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        // Nothing is cached here, so a later getUpdateCount() goes on to query the source.
        return delegate.execute(sql);

    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getResultSet();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Each target's current result set is fetched and dropped; only the source's is returned.
        return delegate.getResultSet();
    }

    /**
     * 是否使用缓存的UpdateCount
     */
    protected boolean useCachedUpdateCount = false;

    /**
     * 缓存的UpdateCount
     */
    protected int cachedUpdateCount;

    /**
     * 缓存UpdateCount 避免多次获取动态SQL第一个UpdateCount
     */
    protected int cacheUpdateCount(Integer updateCount) {
        // A null count changes nothing and returns whatever was cached before, which is 0 if
        // nothing ever was, and useCachedUpdateCount keeps its value. A non-null count such as 3
        // switches caching on and returns 3.
        if (Objects.nonNull(updateCount)) {
            useCachedUpdateCount = true;
            cachedUpdateCount = updateCount;
        }
        return cachedUpdateCount;
    }

    /**
     * 忽略缓存的UpdateCount 避免多次获取动态SQL第一个UpdateCount
     */
    public void ignoreCachedUpdateCount() {
        // Called at the start of each execute method, of getMoreResults and of close, so a count
        // from an earlier run or result is not returned for the new one.
        useCachedUpdateCount = false;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // Worked case: after a traced execute caches 5, repeated calls return 5 without reaching
        // the source. After getMoreResults resets the cache, the next call asks the source, caches
        // its answer, say -1, and keeps returning -1 until the next reset.
        if (useCachedUpdateCount) {
            return cachedUpdateCount;
        }
        //执行完execute()至少会执行一次，多次执行以第一次为准
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getUpdateCount();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // delegate.getUpdateCount() returns an int, which boxes to a non-null Integer, so this
        // path always switches caching on.
        return cacheUpdateCount(delegate.getUpdateCount());
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Resetting first makes the next getUpdateCount() read the new current result from the
        // source rather than the previously cached figure.
        ignoreCachedUpdateCount();
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getMoreResults();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getMoreResults();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setFetchDirection(direction);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Fetch direction and size are set on the targets as well so that their cursors are
        // configured like the source's; the getters below return only the source's values.
        delegate.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getFetchDirection();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setFetchSize(rows);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getFetchSize();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getResultSetConcurrency();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getResultSetType();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getResultSetType();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // The SQL string is added unchanged to each target's batch and then to the
                // source's.
                pseudoMultiPreparedStatement.addBatch(sql);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.addBatch(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.clearBatch();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.clearBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Like the string-SQL execute methods, batch execution skips the traced run: targets run
        // their own batches and the source's count array is returned. The counts are not cached,
        // so getUpdateCount() afterwards queries the source.
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeBatch();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeBatch();

    }

    @Override
    public Connection getConnection() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getConnection();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Returns whatever the source statement reports as its connection; target connections are
        // fetched and dropped.
        return delegate.getConnection();

    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // The current flag, for example Statement.CLOSE_CURRENT_RESULT, is passed unchanged to
        // every statement, and the cache is reset as in getMoreResults().
        ignoreCachedUpdateCount();
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getMoreResults(current);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getMoreResults(current);

    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getGeneratedKeys();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Only the source's generated keys are returned; target keys are fetched and discarded.
        return delegate.getGeneratedKeys();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeUpdate(sql, autoGeneratedKeys);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        // The source result is captured before the exit log, so that log fires after the source
        // call. The columnIndexes and columnNames variants log exit before calling the source.
        int executeUpdate = delegate.executeUpdate(sql, autoGeneratedKeys);
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return executeUpdate;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeUpdate(sql, columnIndexes);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeUpdate(sql, columnIndexes);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeUpdate(sql, columnNames);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeUpdate(sql, columnNames);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.execute(sql, autoGeneratedKeys);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        // The source's boolean is held so the debug log can run after the source call; that second
        // log reuses the entry wording.
        boolean execute = delegate.execute(sql, autoGeneratedKeys);
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return execute;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.execute(sql, columnIndexes);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出execute(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.execute(sql, columnIndexes);

    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.execute(sql, columnNames);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        boolean execute = delegate.execute(sql, columnNames);
        if (log.isDebugEnabled()) {
            log.debug("请求退出execute(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return execute;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getResultSetHoldability();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getResultSetHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.isClosed();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Reports the source's state only; whether the targets are closed does not affect the
        // answer.
        return delegate.isClosed();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setPoolable(poolable);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // The poolable hint is applied to each target as well as to the source.
        delegate.setPoolable(poolable);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.isPoolable();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                // Set on each target as well, so under JDBC rules each target may close itself
                // once all of its result sets are closed.
                pseudoMultiPreparedStatement.closeOnCompletion();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        delegate.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.isCloseOnCompletion();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.isCloseOnCompletion();
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getLargeUpdateCount();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Not served from the update-count cache, so after a traced execute it asks the source
        // directly rather than returning the cached affected-row figure.
        return delegate.getLargeUpdateCount();
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.setLargeMaxRows(max);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // The large row limit is mirrored onto the targets; the getter below returns only the
        // source's limit.
        delegate.setLargeMaxRows(max);
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.getLargeMaxRows();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        return delegate.getLargeMaxRows();
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        // Follows the same untraced path as executeBatch and returns the source's long counts
        // without caching them.
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeBatch();
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        long[] updateCounts = delegate.executeLargeBatch();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return updateCounts;
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        // The raw SQL goes to each target and then to the source; the long count is not cached.
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeUpdate(sql);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        long largeUpdate = delegate.executeLargeUpdate(sql);
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return largeUpdate;
    }

    @Override
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeUpdate(sql, autoGeneratedKeys);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeLargeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return delegate.executeLargeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeUpdate(sql, columnIndexes);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        // Column-index and column-name variants forward the arrays as they are to each statement.
        long largeUpdate = delegate.executeLargeUpdate(sql, columnIndexes);
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeLargeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return largeUpdate;
    }

    @Override
    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        ignoreCachedUpdateCount();
        if (log.isDebugEnabled()) {
            log.debug("请求进入executeLargeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.executeLargeUpdate(sql, columnNames);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("源库当前未支持比对");
        }
        long largeUpdate = delegate.executeLargeUpdate(sql, columnNames);
        if (log.isDebugEnabled()) {
            log.debug("请求退出executeLargeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId(), System.currentTimeMillis());
        }
        return largeUpdate;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.unwrap(iface);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Target unwrap results are discarded; this returns only what the source's unwrap returns,
        // never this wrapper itself.
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        for (PreparedStatement pseudoMultiPreparedStatement : delegateMulti) {
            try {
                pseudoMultiPreparedStatement.isWrapperFor(iface);
            } catch (Exception e) {
                log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
            }
        }
        // Answers only for the source statement. This wrapper's own type is not checked, so
        // isWrapperFor(MultiPreparedStatement.class) depends on the source alone.
        return delegate.isWrapperFor(iface);
    }

    public List<PreparedParameter> getPreparedParameters() {
        // Builds a new list from the map values in ascending parameter index, so callers may
        // reorder or trim it without changing the map; the PreparedParameter objects themselves
        // are shared.
        return new ArrayList<>(comparePreparedBindingVariables.values());
    }

    // Closes the given statement when it is non-null, then empties the recorded map when it has
    // entries, so the next run starts with no bound values.
    private void clearResoures(Statement currStat) throws SQLException {
        if (currStat != null) {
            currStat.close();
        }
        if (comparePreparedBindingVariables != null && comparePreparedBindingVariables.size() > 0) {
            comparePreparedBindingVariables.clear();
        }
    }
}
