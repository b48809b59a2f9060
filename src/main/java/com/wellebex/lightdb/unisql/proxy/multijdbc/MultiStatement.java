/*
 * Wraps a primary JDBC Statement together with a list of mirror statements, so that each call made
 * on it is repeated against every mirror before it reaches the primary. Nearly every method loops
 * over the mirrors, logs and swallows any exception a mirror throws, then calls the primary and
 * returns its result or lets its exception propagate, so callers see only the primary's behaviour.
 * execute(String), and through it executeQuery and executeUpdate(String), instead hands both the
 * primary and the mirrors to MultiplexContext.executeMultiplex under a trace id. The update count
 * from that path is cached in two instance fields. Every execute variant, close and getMoreResults
 * reset those fields before getUpdateCount can read them again.
 */
package com.wellebex.lightdb.unisql.proxy.multijdbc;

import com.wellebex.lightdb.unisql.annotation.SuppressFBWarnings;
import com.wellebex.lightdb.unisql.model.ConnectionInfoDTO;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiQueryResultDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.model.UnisqlProperties;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the JDBC Statement contract and DelegateConnection.DelegateStatement; the second
 * exposes the primary statement through getDelegateStatement.
 */
@SuppressFBWarnings(value = {
        "SQL_INJECTION_JDBC" //Sql自主拼接
        ,"EXTERNAL_CONFIG_CONTROL"//来自外部配置的输入
    })
public class MultiStatement implements Statement, DelegateConnection.DelegateStatement {

    // Static, so all instances share it; each swallowed mirror failure is written through it at
    // error level with the current trace id and the full stack trace.
    private static Logger log = LoggerFactory.getLogger(MultiConnection.class);
    // Used only as the first argument to executeMultiplex in execute(String); getConnection does
    // not return it.
    private Connection nativeConnection;
    // Primary statement; its return values and its SQLExceptions are the ones the caller receives.
    private final Statement delegate;
    // Mirror statements, visited in list order before the primary on each call; with an empty list
    // each method behaves as a plain pass-through to the delegate, and a null list fails with a
    // NullPointerException on the first loop.
    private final List<PseudoMultiStatement> delegateMulti;
    // Passed unchanged into each MultiQueryResultDTO built by execute(String).
    private final Set<DbDialect> multiDbDialects;
    // Passed unchanged into each MultiQueryResultDTO built by execute(String).
    private final ConnectionInfoDTO dataBaseInfo;
    // Singleton read once, when the instance is created.
    private final UnisqlProperties properties = UnisqlProperties.getInstance();
	// Captured at construction as a primitive, so later changes to the properties are not seen by
	// this instance.
	protected final boolean debug = properties.isDebug(); //debug模式
    // Used twice per execute(String): as the source type and to build a fresh DbDialect for the
    // result DTO.
    private DbType sourceDbType;
    private String sourceDbName;
    
	// Stores every reference as given, with no copying or null checks; the mirror list and the
	// delegate must be non-null before any statement method is called.
	public MultiStatement(final Connection nativeConnection, final Statement delegate,
    		final List<PseudoMultiStatement> delegateMulti, final DbType sourceDbType, final String sourceDbName,
    		final Set<DbDialect> multiDbDialects, final ConnectionInfoDTO dataBaseInfo) {
		this.nativeConnection = nativeConnection;
		this.delegate = delegate;
		this.delegateMulti = delegateMulti;
		this.sourceDbType = sourceDbType;
		this.sourceDbName = sourceDbName;
		this.multiDbDialects = multiDbDialects;
		this.dataBaseInfo = dataBaseInfo;
    }
	
    // Returns the primary alone, so work done directly on it skips the mirrors, the trace id and
    // the update-count cache.
    public Statement getDelegateStatement() {
        return delegate;
    }
	
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Goes through execute(String), so the query takes the multiplex path; the returned
		// ResultSet is the delegate's, fetched by getResultSet, which also touches each mirror.
		this.execute(sql);
		return this.getResultSet();
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {		
		// The count normally comes from the cache that execute(String) filled from the affected
		// rows; if that value was null, the flag stays false and getUpdateCount asks the mirrors
		// and the delegate instead.
		this.execute(sql);
        return this.getUpdateCount();
	}

	@Override
	public void close() throws SQLException {
        // Reset first so that a count cached before close is not returned afterwards; a failing
        // mirror does not stop the loop, but an exception from delegate.close reaches the caller
        // after all mirrors were tried.
        ignoreCachedUpdateCount();
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.close();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.close();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		// Mirror values are read and discarded; only the delegate's size is returned.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getMaxFieldSize();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		// A mirror that rejects the value is logged and skipped, while a rejection by the delegate
		// propagates, so mirrors and delegate can end up with different limits.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setMaxFieldSize(max);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException {
		// Mirror limits are read and dropped; the delegate's limit is the result.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getMaxRows();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		// Same fan-out as setMaxFieldSize: mirror failures are logged, and a failure on the
		// delegate is thrown.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setMaxRows(max);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setMaxRows(max);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		// Applied to the mirrors first, then to the delegate.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setEscapeProcessing(enable);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setEscapeProcessing(enable);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		// Only the delegate's timeout is returned, even if a mirror holds another value.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getQueryTimeout();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		// A timeout refused by a mirror leaves that mirror on its old value, with only a log entry
		// to show it.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setQueryTimeout(seconds);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setQueryTimeout(seconds);
	}

	@Override
	public void cancel() throws SQLException {
		// Mirrors are cancelled first, one after another, so the delegate's cancel is sent only
		// after each mirror call has returned or failed.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.cancel();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Returns only the delegate's warning chain; mirror warnings are fetched but not merged
		// in.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getWarnings();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Clears warnings on each mirror, then on the delegate.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.clearWarnings();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.clearWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		// Cursor name is set on each mirror and on the delegate with the same value.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setCursorName(name);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setCursorName(name);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
        // Reset before anything else, so if executeMultiplex throws, getUpdateCount falls back to
        // the delegate instead of returning the count of an earlier statement.
        ignoreCachedUpdateCount();
        String traceId = ""; 
		// In filter-driver compare mode the trace id already in the context is reused; otherwise
		// setRealMultiplexTraceId supplies a new one, and that id is carried by the DTO for this
		// call.
		if(MultiProperties.isFilterDriverCompareMode()){
			traceId = MultiplexContext.getCurrentTraceId();
		}else{
			traceId = MultiplexContext.setRealMultiplexTraceId();
		}
		
		// A fresh result DTO is built on each call, with a new DbDialect made from sourceDbType.
		MultiQueryResultDTO multiQueryResult = MultiplexContext.createMultiQueryResult(traceId, sourceDbType,
			new DbDialect(sourceDbType), sourceDbName, multiDbDialects, dataBaseInfo);
        // All four SQL fields get the same caller text, because this plain-Statement path has no
        // bind variables to replace and does no transformation here.
        multiQueryResult.setBizSql(sql);
        multiQueryResult.setTransformedBizSql(sql);
        multiQueryResult.setRawBizBindVarReplacedSql(sql);
        multiQueryResult.setBizBindVarReplacedSql(sql);
        
		// The mirrors are not looped over here; executeMultiplex receives the delegate and the
		// mirror list together, and its boolean is returned with the meaning of Statement.execute.
		boolean hasResultSet = MultiplexContext.executeMultiplex(nativeConnection
			, delegate, delegateMulti, multiQueryResult);
        // Example: if the DTO reports 5 affected rows, the flag becomes true and the next
        // getUpdateCount returns 5 without calling the delegate; a null leaves the flag false from
        // the reset above.
        cacheUpdateCount(multiQueryResult.getBizSqlAffectedRows());
        return hasResultSet;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// The delegate's ResultSet is returned; each mirror's result set is requested and dropped
		// without being closed here.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getResultSet();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getResultSet();
	}

    // Per-instance cache shared by execute(String), getUpdateCount and the reset calls;
    // cachedUpdateCount is meaningful only while the flag is true.
    protected boolean useCachedUpdateCount = false;
    protected int cachedUpdateCount;

    // Example: cacheUpdateCount(3) sets the flag and returns 3; a later cacheUpdateCount(null)
    // leaves flag and value alone and still returns 3.
    protected int cacheUpdateCount(final Integer updateCount) {
        //null表示未指定，保留原缓存值
        if (Objects.nonNull(updateCount)) {
            useCachedUpdateCount = true;
            cachedUpdateCount = updateCount;
        }
        return cachedUpdateCount;
    }

    //复位标记，getUpdateCount()不再返回缓存的更新计数
    public void ignoreCachedUpdateCount() {
        useCachedUpdateCount = false;
    }

	@Override
	public int getUpdateCount() throws SQLException {
        // A cache hit returns at once and does not call the mirrors or the delegate.
        if (useCachedUpdateCount) {
            return cachedUpdateCount;
        }

		// Reached only when nothing is cached; the mirrors are asked first and their counts
		// ignored.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getUpdateCount();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
        // The int from the delegate is boxed and so is never null, which means this call always
        // fills the cache; a delegate value of -1 is cached too and returned on repeat calls until
        // the next reset.
        return cacheUpdateCount(delegate.getUpdateCount());
	}

	@Override
	public boolean getMoreResults() throws SQLException {
        // Reset because moving to the next result makes the cached count belong to the previous
        // one.
        ignoreCachedUpdateCount();
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getMoreResults();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// Direction is set on the mirrors first, then on the delegate, whose rejection propagates.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setFetchDirection(direction);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		// Only the delegate's direction is returned.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getFetchDirection();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getFetchDirection();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// Fetch size goes to each mirror and then to the delegate.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setFetchSize(rows);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setFetchSize(rows);
	}

	@Override
	public int getFetchSize() throws SQLException {
		// Mirror fetch sizes are read and ignored.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getFetchSize();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		// Result is the delegate's concurrency alone.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getResultSetConcurrency();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		// Result is the delegate's result-set type alone.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getResultSetType();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getResultSetType();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		// Each mirror queues the SQL in its own batch; a mirror that fails here is logged and
		// keeps a batch that differs from the delegate's.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.addBatch(sql);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.addBatch(sql);
	}

	@Override
	public void clearBatch() throws SQLException {
		// Clears the mirror batches before the delegate's.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.clearBatch();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
        // This path does not use MultiplexContext: the mirrors run their own batches first and
        // their counts are discarded, then the delegate's counts are returned; the cache is reset
        // and not refilled.
        ignoreCachedUpdateCount();
		// Entry and exit lines carry the trace id and a timestamp so the time spent in the batch
		// can be read from the log.
		if(log.isDebugEnabled()){
			log.debug("请求进入executeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeBatch();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		int[] executeBatch = delegate.executeBatch();
		if(log.isDebugEnabled()){
			log.debug("请求退出executeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return executeBatch;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the delegate's own connection, not nativeConnection and not any wrapper built
		// around it.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getConnection();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getConnection();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
        // Reset for the same reason as getMoreResults(); the current flag is passed unchanged to
        // each mirror and to the delegate.
        ignoreCachedUpdateCount();
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getMoreResults(current);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// Generated keys come from the delegate only; mirror key result sets are fetched and
		// dropped.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getGeneratedKeys();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Unlike executeUpdate(String), this overload sends the raw SQL straight to each mirror
        // and then to the delegate, with no new trace id and no result DTO.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeUpdate(sql, autoGeneratedKeys);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}

		// The delegate's count is returned directly and not stored, so a later getUpdateCount asks
		// the delegate again.
		int update = delegate.executeUpdate(sql, autoGeneratedKeys);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return update;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeUpdate(sql, columnIndexes);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		int executeUpdate = delegate.executeUpdate(sql, columnIndexes);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return executeUpdate;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        // Same direct fan-out, with column names passed through unchanged.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeUpdate(sql, columnNames);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		int executeUpdate = delegate.executeUpdate(sql, columnNames);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		} 
		return executeUpdate;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // Direct fan-out rather than executeMultiplex; the boolean returned is the delegate's.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入execute(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.execute(sql, autoGeneratedKeys);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		boolean execute = delegate.execute(sql, autoGeneratedKeys);
		if(log.isDebugEnabled()){
			log.debug("请求退出execute(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		
		return execute;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入execute(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.execute(sql, columnIndexes);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		boolean execute = delegate.execute(sql, columnIndexes);
		if(log.isDebugEnabled()){
			log.debug("请求退出execute(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		
		return execute;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
        // Same direct pattern, keyed by column names.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入execute(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		} 
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.execute(sql, columnNames);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		boolean execute = delegate.execute(sql, columnNames);
		if(log.isDebugEnabled()){
			log.debug("请求退出execute(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return execute;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		// Returns the delegate's holdability.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getResultSetHoldability();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the delegate's state only, so a closed or failing mirror does not change the
		// answer.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.isClosed();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		// Poolable hint is set on each mirror and on the delegate.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setPoolable(poolable);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		// Only the delegate's poolable flag is returned.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.isPoolable();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		// Requested on each mirror and on the delegate; each statement applies it to its own
		// results.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.closeOnCompletion();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		// Returns the delegate's setting alone.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.isCloseOnCompletion();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.isCloseOnCompletion();
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		// Reads the delegate directly and does not consult cachedUpdateCount, so after
		// execute(String) it can differ from getUpdateCount.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getLargeUpdateCount();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getLargeUpdateCount();
	}

	@Override
	public void setLargeMaxRows(long max) throws SQLException {
		// Large limit applied to the mirrors first, then to the delegate.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.setLargeMaxRows(max);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		delegate.setLargeMaxRows(max);
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		// Only the delegate's limit is returned.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.getLargeMaxRows();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.getLargeMaxRows();
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
        // Mirror batch results are discarded and the delegate's array is returned; a failing
        // mirror does not prevent the delegate's batch from running.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeLargeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeLargeBatch();
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		long[] largeBatch = delegate.executeLargeBatch();
		if(log.isDebugEnabled()){
			log.debug("请求退出executeLargeBatch() traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		
		return largeBatch;
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
        // Unlike executeUpdate(String), this goes straight to each mirror and the delegate instead
        // of through executeMultiplex, so no trace id is created and the count is not cached.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeLargeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeLargeUpdate(sql);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		long largeUpdate = delegate.executeLargeUpdate(sql);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeLargeUpdate(String sql) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return largeUpdate;
	}

	@Override
	public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Same direct pattern as executeLargeUpdate(String), with the key flag passed through.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeLargeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeLargeUpdate(sql, autoGeneratedKeys);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		long largeUpdate = delegate.executeLargeUpdate(sql, autoGeneratedKeys);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeLargeUpdate(String sql, int autoGeneratedKeys) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return largeUpdate;
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // Same direct pattern, keyed by column indexes.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeLargeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeLargeUpdate(sql, columnIndexes);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		long largeUpdate = delegate.executeLargeUpdate(sql, columnIndexes);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeLargeUpdate(String sql, int[] columnIndexes) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return largeUpdate;
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        // Same direct pattern, keyed by column names.
        ignoreCachedUpdateCount();
		if(log.isDebugEnabled()){
			log.debug("请求进入executeLargeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.executeLargeUpdate(sql, columnNames);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		long largeUpdate = delegate.executeLargeUpdate(sql, columnNames);
		if(log.isDebugEnabled()){
			log.debug("请求退出executeLargeUpdate(String sql, String[] columnNames) traceId [{}] currentTimeMillis [{}]", MultiplexContext.getCurrentTraceId()
				, System.currentTimeMillis());
		}
		return largeUpdate;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping reaches the delegate, not this wrapper; mirrors that cannot unwrap to the
		// interface only produce a log entry.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.unwrap(iface);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// The answer reflects the delegate alone; mirror answers are computed and dropped.
		for (Statement pseudoMultiStatement : delegateMulti) {
			try{
				pseudoMultiStatement.isWrapperFor(iface);
			} catch(Exception e){
            	log.error("目标库执行失败 traceId [{}] 异常信息 [{}]", MultiplexContext.getCurrentTraceId(), ExceptionUtils.getStackTrace(e));
			}
		}
		return delegate.isWrapperFor(iface);
	}

	
}
