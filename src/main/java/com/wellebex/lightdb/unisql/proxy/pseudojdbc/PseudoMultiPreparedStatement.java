/*
 * Wraps a prepared statement so that bound values go to the delegate and are also recorded for a
 * comparison run. Each scalar setter forwards to the delegate and then maps the caller's index
 * through the delegate's isCancelIndex, and a result of 0 stops recording. Recorded values go into
 * two position-sorted maps: the raw map, keyed by the mapped caller index, and the compare map,
 * keyed by placeholder positions in the delegate's bind variable order. addBatch turns the compare
 * map into one batch entry and empties both maps. Stream and reader values are read into memory
 * when collection is on, and the in-memory copies given to the delegate are closed after execution
 * or on close. execute fills both SQL texts from the maps, stores them on a comparison record and
 * passes that record to MultiplexContext.executePrepared.
 */
package com.wellebex.lightdb.unisql.proxy.pseudojdbc;

import com.wellebex.lightdb.unisql.annotation.SuppressFBWarnings;
import com.wellebex.lightdb.unisql.constant.ErrorMessages;
import com.wellebex.lightdb.unisql.golang.PreparedParameter;
import com.wellebex.lightdb.unisql.golang.ReturnParameter;
import com.wellebex.lightdb.unisql.golang.Transformer;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DelegateConnection;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.model.MultiQueryResultDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;
import com.wellebex.lightdb.unisql.model.SyncDataParamater;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlPreparedStatement;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;
import com.wellebex.lightdb.unisql.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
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
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import multiplexshaded.org.apache.commons.collections4.CollectionUtils;

import oracle.jdbc.internal.OraclePreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding state lives in three collections that must stay in step: the current row sits in the raw
 * and compare maps, and finished rows sit in the batch list. Emptying one map without the other
 * leaves execute building its two SQL texts from different rows.
 */
@SuppressFBWarnings({"SQL_INJECTION_JDBC", "EXTERNAL_CONFIG_CONTROL"})
public class PseudoMultiPreparedStatement extends PseudoMultiStatement implements
    PreparedStatement,
    DelegateConnection.DelegatePreparedStatement {

  // Used to log copy and serialization failures just before they are rethrown as SQLException, and
  // to warn when an owned copy fails to close.
  private static Logger log = LoggerFactory.getLogger(PseudoMultiPreparedStatement.class);
  // This is the same connection passed to the superclass, kept here with its own type. execute
  // reads the dialects, database name and connection info from it for the comparison record, and
  // unwraps the native driver connection from it.
  private final PseudoMultiConnection connection;
  private final UnisqlPreparedStatement delegate;
  // Null when built with the first constructor. When set, execute registers Oracle return
  // parameters sized by its table column count and hands it to executePrepared.
  private final SyncDataParamater syncDataParam;

  // execute fills this text with the raw map's values to build the raw full SQL, and also stores
  // it unchanged on the comparison record.
  private final String bizSql;
  // execute fills this text with getPreparedParameters, so its placeholders are matched against
  // the compare map whenever the delegate has a bind order.
  private final String transformedPreparedSql;

  // Holds one entry per addBatch call, each being the compare map's values in ascending position
  // order at that moment. Only clearBatch empties it, and only while collection is on.
  protected final List<ArrayList<PreparedParameter>> comparePreparedBindingVariablesBatch;

  // Holds the current row keyed by placeholder position in the bind variable order. Stream, LOB,
  // calendar and most four-argument setters write here directly at the mapped caller index
  // instead. Being a TreeMap, it yields values by ascending position for getPreparedParameters and
  // the batch snapshot.
  protected final TreeMap<Integer, PreparedParameter> comparePreparedBindingVariables;

  // Holds the current row keyed by the mapped caller index, and execute uses it to fill bizSql.
  // Only the scalar setters, setObject with two or three arguments, setNString and setClob(Clob)
  // without a bind order write here.
  protected final TreeMap<Integer, PreparedParameter> rawPreparedBindingVariables;

  // execute passes this to registerReturnParameter, where only an Oracle source dialect can lead
  // to any registration.
  @Override
  public DbType getSourceDialect() {
    return delegate.getSourceDialect();
  }

  // True when the delegate reports a non-empty bind variable order. This decides whether setters
  // also fill the compare map by position, and whether getPreparedParameters reads the compare map
  // instead of the raw map.
  private boolean isNeedResetBindVariable() {
    return CollectionUtils.isNotEmpty(delegate.getBindVariableOrder());
  }

  // Holds the in-memory copies of caller streams and readers that were given to the delegate. They
  // must stay open until the delegate has used them. They are closed only after execute,
  // executeLargeUpdate, executeBatch or close, so copies from several addBatch rows build up here
  // until the batch runs.
  private final List< Closeable > ownedStreams = new ArrayList<>();
  
  // Builds a statement without sync data, so execute never registers return parameters for it and
  // passes null sync data on.
  PseudoMultiPreparedStatement(PseudoMultiConnection connection, UnisqlPreparedStatement delegate, String bizSql,
      String transformedPreparedSql) {
    super(connection, delegate);
    this.connection = connection;
    this.delegate = delegate;
    this.transformedPreparedSql = transformedPreparedSql;
    this.bizSql = bizSql;
    this.comparePreparedBindingVariablesBatch = new ArrayList<>();
    this.comparePreparedBindingVariables = new TreeMap<>();
    this.rawPreparedBindingVariables = new TreeMap<>();
    this.syncDataParam = null;
  }
  
  // Keeps the sync data that execute later uses for return-parameter registration and passes to
  // executePrepared.
  PseudoMultiPreparedStatement(PseudoMultiConnection connection, UnisqlPreparedStatement delegate, String bizSql,
      String transformedPreparedSql, SyncDataParamater syncData) {
    super(connection, delegate);
    this.connection = connection;
    this.delegate = delegate;
    this.transformedPreparedSql = transformedPreparedSql;
    this.bizSql = bizSql;
    this.comparePreparedBindingVariablesBatch = new ArrayList<>();
    this.comparePreparedBindingVariables = new TreeMap<>();
    this.rawPreparedBindingVariables = new TreeMap<>();
    this.syncDataParam = syncData;
  }
  
  // Sets the same fields as the constructor above, including the sync data.
  PseudoMultiPreparedStatement(PseudoMultiConnection connection, UnisqlPreparedStatement delegate, ReturnParameter returnParameter, String bizSql,
      String transformedPreparedSql, SyncDataParamater syncData) {
    super(connection, delegate);
    this.connection = connection;
    this.delegate = delegate;
    this.transformedPreparedSql = transformedPreparedSql;
    this.bizSql = bizSql;
    this.comparePreparedBindingVariablesBatch = new ArrayList<>();
    this.comparePreparedBindingVariables = new TreeMap<>();
    this.rawPreparedBindingVariables = new TreeMap<>();
    this.syncDataParam = syncData;
  }

  // Gives callers of the DelegatePreparedStatement interface the wrapped statement, which receives
  // every set call before any recording happens here.
  @Override
  public UnisqlPreparedStatement getDelegatePreparedStatement() {
    return this.delegate;
  }

  // Runs through execute, so the comparison path applies to queries too. A false result, meaning
  // no result set, becomes an SQLException rather than a null return.
  @Override
  public ResultSet executeQuery()
      throws SQLException {
    if (!this.execute()) {
      throw new SQLException("SQL未返回任何查询结果集");
    }
    return this.getResultSet();
  }

  // Applies the opposite check to executeQuery: a result set from execute is an error, otherwise
  // the count comes from the inherited getUpdateCount.
  @Override
  public int executeUpdate()
      throws SQLException {
    if (this.execute()) {
      throw new SQLException("SQL返回未逾期的查询结果集");
    }
    return this.getUpdateCount();
  }
  
  // This is the pattern for the scalar setters. The delegate is set first with the caller's index,
  // so it always receives the value even when nothing is recorded afterwards.
  @Override
  public void setNull(int parameterIndex, int sqlType)
      throws SQLException {
    delegate.setNull(parameterIndex, sqlType);
    // Reassigning the parameter means both maps below are keyed by the mapped index, not by the
    // index the caller passed.
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    // A mapped index of 0 means this position is not recorded at all; the delegate already holds
    // the value.
    if( 0 == parameterIndex ) {
      return;
    }
    // The last argument is the java.sql.Types code for the value; the other setters pass their own.
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setNull", parameterIndex, null, 0);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      // A caller index can appear more than once in the bind order. With the order [2, 1, 2], a
      // value set for index 2 is recorded at positions 1 and 3, and a value for index 1 at
      // position 2, so each placeholder gets its own entry.
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setNull", i, null, 0);
        }
      }
    }
  }
  
  @Override
  public void setBoolean(int parameterIndex, boolean x)
      throws SQLException {
    delegate.setBoolean(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    // Recorded with Types.BOOLEAN in the raw map under the mapped index, then again per matching
    // position below.
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setBoolean", parameterIndex, x, Types.BOOLEAN);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBoolean", i, x, Types.BOOLEAN);
        }
      }
    }
  }
  
  @Override
  public void setByte(int parameterIndex, byte x)
      throws SQLException {
    // The byte goes to the delegate before any mapping, like setNull. Its record uses
    // Types.TINYINT.
    delegate.setByte(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setByte", parameterIndex, x, Types.TINYINT);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setByte", i, x, Types.TINYINT);
        }
      }
    }
  }
  
  @Override
  public void setShort(int parameterIndex, short x)
      throws SQLException {
    // Same steps as setNull, with the record typed Types.SMALLINT.
    delegate.setShort(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setShort", parameterIndex, x, Types.SMALLINT);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setShort", i, x, Types.SMALLINT);
        }
      }
    }
  }
  
  @Override
  public void setInt(int parameterIndex, int x)
      throws SQLException {
    // Same steps as setNull, with the record typed Types.INTEGER in both maps.
    delegate.setInt(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setInt", parameterIndex, x, Types.INTEGER);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setInt", i, x, Types.INTEGER);
        }
      }
    }
  }
  
  @Override
  public void setLong(int parameterIndex, long x)
      throws SQLException {
    // Same steps as setNull, with the record typed Types.BIGINT.
    delegate.setLong(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setLong", parameterIndex, x, Types.BIGINT);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setLong", i, x, Types.BIGINT);
        }
      }
    }
  }
  
  @Override
  public void setFloat(int parameterIndex, float x)
      throws SQLException {
    // Same steps as setNull. The float is recorded with Types.FLOAT, not Types.REAL.
    delegate.setFloat(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setFloat", parameterIndex, x, Types.FLOAT);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setFloat", i, x, Types.FLOAT);
        }
      }
    }
  }
  
  @Override
  public void setDouble(int parameterIndex, double x)
      throws SQLException {
    // Same steps as setNull, with the record typed Types.DOUBLE.
    delegate.setDouble(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setDouble", parameterIndex, x, Types.DOUBLE);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setDouble", i, x, Types.DOUBLE);
        }
      }
    }
  }
  
  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x)
      throws SQLException {
    // The BigDecimal is recorded as given with Types.DECIMAL; a null value is recorded as null.
    delegate.setBigDecimal(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setBigDecimal", parameterIndex, x, Types.DECIMAL);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBigDecimal", i, x, Types.DECIMAL);
        }
      }
    }
  }
  
  @Override
  public void setString(int parameterIndex, String x)
      throws SQLException {
    // Strings are recorded with Types.VARCHAR in the raw map and at every matching position.
    delegate.setString(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setString", parameterIndex, x, Types.VARCHAR);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setString", i, x, Types.VARCHAR);
        }
      }
    }
  }
  
  @Override
  public void setBytes(int parameterIndex, byte[] x)
      throws SQLException {
    // The byte array reference itself is recorded with Types.BINARY; it is not Base64-encoded as
    // the stream setters do.
    delegate.setBytes(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setBytes", parameterIndex, x, Types.BINARY);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setBytes", i, x, Types.BINARY);
        }
      }
    }
  }
  
  @Override
  public void setDate(int parameterIndex, Date x)
      throws SQLException {
    // Dates without a calendar are recorded with Types.DATE in both maps. The calendar variant
    // below writes only the compare map.
    delegate.setDate(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setDate", parameterIndex, x, Types.DATE);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setDate", i, x, Types.DATE);
        }
      }
    }
  }
  
  @Override
  public void setTime(int parameterIndex, Time x)
      throws SQLException {
    // Same steps as setNull, with the record typed Types.TIME.
    delegate.setTime(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setTime", parameterIndex, x, Types.TIME);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setTime", i, x, Types.TIME);
        }
      }
    }
  }
  
  @Override
  public void setTimestamp(int parameterIndex, Timestamp x)
      throws SQLException {
    // The calendar variant of this setter routes its converted value through here.
    delegate.setTimestamp(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setTimestamp", parameterIndex, x, Types.TIMESTAMP);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setTimestamp", i, x, Types.TIMESTAMP);
        }
      }
    }
  }
  
  // Unlike the scalar setters, the index is mapped before the delegate is called, because the
  // stream may need to be copied first. When the mapped index is 0, the stream is passed on unread
  // and nothing is recorded.
  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length)
      throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setAsciiStream(parameterIndex, x, length);
      return;
    }
    // With collection off, the caller's stream goes to the delegate unread and nothing is
    // recorded.
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setAsciiStream(parameterIndex, x, length);
    } else {
      // Try-with-resources closes only the buffer. The caller's stream x is read to its end but
      // not closed here, and the copy given to the delegate is closed later through ownedStreams.
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        // A stream can be read only once, so it is drained into memory. The delegate then reads a
        // fresh ByteArrayInputStream over the bytes, and the record stores the same bytes as
        // Base64. The whole value is held in memory whatever length says.
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);
        
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        // The copy is registered before the delegate sees it, so it is closed after execution or
        // on close.
        this.registerOwnedStream( byteArrayInputStream );

        delegate.setAsciiStream(parameterIndex, byteArrayInputStream, length);
        
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setAsciiStream")
            .parameterCount(3)
            .inputStream(byteArrayInputStream)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build(); 
        // Stored at the mapped index without consulting the bind variable order, and only in the
        // compare map, so the raw map has no entry for this position.
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  // Uses the same copy-and-record steps as setAsciiStream with an int length. The record here
  // carries no reference to the in-memory stream, only the Base64 bytes and the length.
  @Override
  @Deprecated
  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
      throws SQLException { 
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setUnicodeStream(parameterIndex, x, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setUnicodeStream(parameterIndex, x, length);
    } else {
      
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);

        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );

        delegate.setUnicodeStream(parameterIndex, byteArrayInputStream, length);
        
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setUnicodeStream")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build(); 
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  // Copies the stream as setAsciiStream does. The record also keeps a reference to the in-memory
  // copy that the delegate reads.
  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length)
      throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setBinaryStream(parameterIndex, x, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setBinaryStream(parameterIndex, x, length);
    } else {
      
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);

        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );

        delegate.setBinaryStream(parameterIndex, byteArrayInputStream, length);
        
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setBinaryStream")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .inputStream(byteArrayInputStream)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build(); 
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }
  
  @Override
  public void clearParameters()
      throws SQLException {
     // Both parameter maps are cleared even if the delegate throws. The batch list is left as it
     // is.
     try {
       delegate.clearParameters();
      } finally {
        // The maps are cleared only while collection is on; with collection off, this method only
        // clears the delegate.
        if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
          comparePreparedBindingVariables.clear();
          rawPreparedBindingVariables.clear();
        }
      }
  }
  
  // Unlike the simple setters, this one builds the record itself and only when collection is on.
  // The same PreparedParameter instance goes into the raw map and into every matching compare
  // position, so a change to it shows in all of them.
  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType)
      throws SQLException {
    delegate.setObject(parameterIndex, x, targetSqlType);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }

    if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
      // The target SQL type is kept as the vendor type number next to the value, with a parameter
      // count of 3.
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setObject")
          .parameterCount(3)
          .parameterIndex(parameterIndex)
          .x(x)
          .vendorTypeNumber(targetSqlType)
          .build();
      rawPreparedBindingVariables.put(parameterIndex, preparedParameter);

      // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
      if( isNeedResetBindVariable() ) {
        for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
          if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
            comparePreparedBindingVariables.put(i, preparedParameter);
          }
        }
      }
    }
  }
  
  @Override
  public void setObject(int parameterIndex, Object x)
      throws SQLException {
    // Recorded with Types.JAVA_OBJECT in both maps, since no target type is given by the caller.
    delegate.setObject(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setObject", parameterIndex, x, Types.JAVA_OBJECT);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setObject", i, x, Types.JAVA_OBJECT);
        }
      }
    }
  }
  
  /**
   * @param traceId 追踪id
   */
  public boolean execute(boolean needTransform, String traceId) throws SQLException {
    // Both the plain delegate path and the comparison path run inside this try, so owned stream
    // copies are closed once the statement has run or failed.
    try {
      boolean sendCompareService = MultiProperties.getSendCompareService();
      // Without the compare service, or when MultiplexContext.inValidTraceId reports the trace id,
      // the delegate executes alone and no comparison record is built.
      if (!sendCompareService || MultiplexContext.inValidTraceId(traceId)) {
        return delegate.execute();
      }
      // The record is keyed by the trace id and carries both dialects, the database, the dialect
      // list and the connection info of this connection.
      MultiQueryResultDTO multiQueryResult = MultiplexContext
          .createMultiQueryResult(traceId, connection.getSourceDialect(), connection.getTargetDialect(),
              connection.getDataBase(), connection.getMultiDbDialects(), connection.getConnectionInfo());
      // bizSql is filled from the raw map, while the transformed SQL is filled from
      // getPreparedParameters, which uses the compare map whenever the delegate has a bind order.
      // Both are rendered using the target dialect's type name.
      String bizFullSql = UnisqlCommonUtils.buildFullSql(bizSql, this.getRawPreparedParameters(), DbDialect
          .getTypeName(multiQueryResult.getTargetDialect()));
      String fullSql = UnisqlCommonUtils.buildFullSql(transformedPreparedSql, this.getPreparedParameters(), DbDialect
          .getTypeName(multiQueryResult.getTargetDialect()));
      // The record gets both the unfilled texts and the filled ones.
      multiQueryResult.setBizSql(bizSql);
      multiQueryResult.setTransformedBizSql(transformedPreparedSql);
      multiQueryResult.setRawBizBindVarReplacedSql(bizFullSql);
      multiQueryResult.setBizBindVarReplacedSql(fullSql);

      if(syncDataParam != null) {  // oracle 注册返回参数
          // Return positions start after the raw parameter count, and there are as many as the
          // sync data's table columns. With 3 raw values and 2 columns, positions 4 and 5 are
          // registered.
          registerReturnParameter(getSourceDialect(), getTargetDialect(), delegate, getRawPreparedParameters().size(), syncDataParam.getTableCols().size());         
      }
      
      // If unwrapping fails, only a warning with the failure's message is logged.
      Connection nativeConnection = DelegateConnection.getRawConnection(connection,
          exception -> log.warn("获取被包装的真实驱动连接失败 {}", exception.getMessage())
      );

      // Whatever executePrepared returns becomes execute's result, which executeQuery and
      // executeUpdate then check.
      return MultiplexContext.executePrepared(nativeConnection, delegate, multiQueryResult, new ArrayList<>(), false, syncDataParam);
    } finally {
      // Copies are closed and dropped after every execution, whatever the outcome, so stream
      // values set for one execution are not kept in ownedStreams for the next.
      this.closeOwnedStreams();
    }
  }

   // The standard JDBC entry point, which takes the trace id from MultiplexContext's current
   // context.
   @Override
   public boolean execute()
   throws SQLException {
    return this.execute(true, MultiplexContext.getCurrentTraceId());   
   }


  @Override
  public void close() throws SQLException {
    // Owned copies are closed before the superclass closes. The finally makes sure the superclass
    // close still runs if closing them throws.
    try {
      this.closeOwnedStreams();
    } finally {
      super.close();
    }
}



   @Override
   public void addBatch()
   throws SQLException {
    // The delegate records its row first. Then the compare map's sorted values become one batch
    // entry and both maps are emptied. Each setter call therefore counts for one row only, and a
    // value not set again is missing from the next row's record.
    delegate.addBatch();
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      comparePreparedBindingVariablesBatch.add(this.getSortObjectArrayList());
      comparePreparedBindingVariables.clear();

      rawPreparedBindingVariables.clear();
    }
  }
  
  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
      throws SQLException {
    // Readers follow the same structure as streams: the index is mapped first, and with a 0 result
    // or collection off the reader is passed on unread.
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setCharacterStream(parameterIndex, reader, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setCharacterStream(parameterIndex, reader, length);
    } else {
          try {
            // The reader is drained through UnisqlCommonUtils.copyReaderToByteArrayOutputStream.
            // The delegate then reads those bytes through an InputStreamReader built without a
            // charset, so they are decoded with the platform default.
            ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
            Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
            this.registerOwnedStream( copiedReader );
            delegate.setCharacterStream(parameterIndex, copiedReader, length);
              PreparedParameter preparedParameter = PreparedParameter.builder()
                  .methodName("setCharacterStream")
                  .parameterCount(3)
                  .parameterIndex(parameterIndex)
                  .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
                  .scaleOrLength(length)
                  .base64Flag(true)
                  .build();
              comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new SQLException(ErrorMessages
                .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
            );
          }
    }
  }

  // Only the compare map is written, with the ref's base type name typed VARCHAR. It goes to every
  // matching bind-order position or, without a bind order, to the mapped index. x must not be
  // null, since its base type name is read after the delegate call.
  @Override
  public void setRef(int parameterIndex, Ref x)
      throws SQLException {
    delegate.setRef(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setRef", i, x.getBaseTypeName(), Types.VARCHAR);
        }
      }
    } else {
      MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setRef", parameterIndex,
          x.getBaseTypeName(), Types.VARCHAR);
    }
  }
  
  // The blob's content is read into memory and stored as Base64 in the compare map. With a bind
  // order, the content is read again for each matching position.
  @Override
  public void setBlob(int parameterIndex, Blob x)
      throws SQLException {
    delegate.setBlob(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          try {
            PreparedParameter preparedParameter = PreparedParameter.builder()
                .methodName("setBlob")
                .parameterIndex(i)
                .x(Utils.byteArrayOutputStreamToBase64(Utils.blobToByteArrayOutputStream(x)))
                .base64Flag(true)
                .build();
            comparePreparedBindingVariables.put(i, preparedParameter);
          } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SQLException(ErrorMessages
                .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
            );
          }
        }
      }
    } else {
          try {
            PreparedParameter preparedParameter = PreparedParameter.builder()
                .methodName("setBlob")
                .parameterIndex(parameterIndex)
                .x(Utils.byteArrayOutputStreamToBase64(Utils.blobToByteArrayOutputStream(x)))
                .base64Flag(true)
                .build();
            comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
          } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SQLException(ErrorMessages
                .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
            );
          }
      }
  }

  // With a bind order, the Base64 content goes to the compare map per position. Without one, it
  // goes to the raw map at the mapped index instead; this is the only LOB setter here that writes
  // the raw map.
  @Override
  public void setClob(int parameterIndex, Clob x)
      throws SQLException {
    delegate.setClob(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          try {
            PreparedParameter preparedParameter = PreparedParameter.builder()
                .methodName("setClob")
                .parameterIndex(i)
                .x(Utils.byteArrayOutputStreamToBase64(Utils.clobToByteArrayOutputStream(x)))
                .base64Flag(true)
                .build();
            comparePreparedBindingVariables.put(i, preparedParameter);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new SQLException(ErrorMessages
                .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
            );
          }
        }
      }
    } else {
      try {
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setClob")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(Utils.clobToByteArrayOutputStream(x)))
            .base64Flag(true)
            .build();
        rawPreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setArray(int parameterIndex, Array x)
      throws SQLException {
    delegate.setArray(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
        }
      }
    }

    // With collection on, the elements returned by getArray are Java-serialized and stored as
    // Base64 at the mapped index in the compare map. Any failure, such as elements that cannot be
    // serialized, becomes LTU0007.
    if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);//NOSONAR
          ) {
        objectOutputStream.writeObject(x.getArray());
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setArray")
            .parameterIndex(parameterIndex)
            .x(Base64.getEncoder().encodeToString(byteArray))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public ResultSetMetaData getMetaData()
      throws SQLException {
    // Metadata comes straight from the delegate, unaffected by any recording.
    return delegate.getMetaData();
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal)
      throws SQLException {
    delegate.setDate(parameterIndex, x, cal);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
        }
      }
    }

    // The record keeps the calendar next to the date, at the mapped index in the compare map, and
    // only while collection is on.
    if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setDate")
          .parameterCount(3)
          .parameterIndex(parameterIndex)
          .x(x)
          .calendar(cal)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal)
      throws SQLException {
    delegate.setTime(parameterIndex, x, cal);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
        }
      }
    }

    // Same as the calendar variant of setDate: the calendar is kept in the record rather than
    // applied to the time.
    if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setTime")
          .parameterCount(3)
          .parameterIndex(parameterIndex)
          .x(x)
          .calendar(cal)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
      throws SQLException {
    // Maps the index, then passes a converted plain timestamp to the two-argument setTimestamp.
    // The delegate therefore receives the converted value without the calendar, and recording
    // follows the plain timestamp path.
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    this.setTimestamp(parameterIndex, convertToRegularTimestamp(x, cal));
  }
  // The instant's wall-clock time in the calendar's zone, as a timestamp in the default zone, the
  // same rule as the multiplex path. A calendar in the default zone leaves the time unchanged.
  public static Timestamp convertToRegularTimestamp(Timestamp timestamp, Calendar calendar) {
    return UnisqlPreparedStatement.convertToRegularTimestamp(timestamp, calendar);
}

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName)
      throws SQLException {
    delegate.setNull(parameterIndex, sqlType, typeName);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
        }
      }
    }

    // The record keeps the SQL type code with a parameter count of 3, but not the type name passed
    // by the caller.
    if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setNull")
          .parameterCount(3)
          .parameterIndex(parameterIndex)
          .x(null)
          .vendorTypeNumber(sqlType)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }
  
  @Override
  public void setURL(int parameterIndex, URL url)
      throws SQLException {
    // Stored as the URL's string form, typed VARCHAR, in the compare map only. url must not be
    // null.
    delegate.setURL(parameterIndex, url);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setURL", i, url.toString(), Types.VARCHAR);
        }
      }
    } else {
      MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setURL", parameterIndex,
          url.toString(), Types.VARCHAR);
    }
  }
  
  @Override
  public ParameterMetaData getParameterMetaData()
      throws SQLException {
    // Parameter metadata comes from the delegate, whose placeholders may differ from the caller's
    // indexes.
    return delegate.getParameterMetaData();
  }

  @Override
  public void setRowId(int parameterIndex, RowId x)
      throws SQLException {
    delegate.setRowId(parameterIndex, x);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    // The row id is recorded through toString, typed VARCHAR, at the mapped index in the compare
    // map only.
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setRowId", parameterIndex,
          x.toString(), Types.VARCHAR);
    }
  }

  @Override
  public void setNString(int parameterIndex, String value)
      throws SQLException {
    delegate.setNString(parameterIndex, value);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    // The raw record uses Types.NVARCHAR, while each compare record below uses Types.VARCHAR.
    MultiplexContext.collectPreparedParameter(rawPreparedBindingVariables, "setNString", parameterIndex, value, Types.NVARCHAR);
    
    // 计算占位符替换正确性使用的参数，如果没有占位符，就不用收集了
    if( isNeedResetBindVariable() ) {
      for (int i = 1; i <= delegate.getBindVariableOrder().size(); i++) {
        if (delegate.getBindVariableOrder().get(i - 1) == parameterIndex) {
          MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setNString", i, value, Types.VARCHAR);
        }
      }
    }
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setNCharacterStream(parameterIndex, value, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setNCharacterStream(parameterIndex, value, length);
    } else {
      try {
        // Unlike setCharacterStream with a length, the record is the decoded text from
        // ByteArrayOutputStream.toString, using the platform charset and typed VARCHAR. It is not
        // Base64, and the length is not recorded.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(value);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        delegate.setNCharacterStream(parameterIndex, copiedReader, length);
          PreparedParameter preparedParameter = PreparedParameter.builder()
              .methodName("setNCharacterStream")
              .parameterIndex(parameterIndex)
              .x(byteArrayOutputStream.toString())
              .vendorTypeNumber(Types.VARCHAR)
              .build();
          comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setNClob(int parameterIndex, NClob value)
      throws SQLException {
    delegate.setNClob(parameterIndex, value);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    // The NClob's content is read through the clob helper and stored as Base64 at the mapped index
    // in the compare map, and only while collection is on.
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      try {
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setNClob")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(Utils.clobToByteArrayOutputStream(value)))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setClob(int parameterIndex, Reader reader, long length)
      throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setClob(parameterIndex, reader, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setClob(parameterIndex, reader, length);
    } else {
      try {
        // The reader is copied as in setCharacterStream. The record stores Base64 bytes together
        // with the long length.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );

        delegate.setClob(parameterIndex, copiedReader, length);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setClob")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length)
      throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setBlob(parameterIndex, inputStream, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setBlob(parameterIndex, inputStream, length);
    } else {
      
      // Copies the stream as setBinaryStream does and records Base64 bytes with the long length in
      // the compare map.
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        this.copyInputStreamToByteArray(inputStream, byteArrayOutputStream);
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream ); 
        delegate.setBlob(parameterIndex, byteArrayInputStream, length);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setBlob")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length)
      throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setNClob(parameterIndex, reader, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setNClob(parameterIndex, reader, length);
    } else {
      try {
        // The reader is copied as in setClob with a length, and the record is keyed by the mapped
        // index only.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        delegate.setNClob(parameterIndex, copiedReader, length);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setNClob")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject)
      throws SQLException {
    delegate.setSQLXML(parameterIndex, xmlObject);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      try {
        // The XML text is obtained by reflection on a method named getStringVal declared on the
        // concrete class; an implementation without that method gives it through the standard
        // getString.
        Method getStringMethod;
        // The lookup covers only methods declared on the runtime class itself; an inherited
        // getStringVal is not found and leads to the standard getString.
        try {
          getStringMethod = xmlObject.getClass().getDeclaredMethod("getStringVal");
        } catch (NoSuchMethodException e) {
          getStringMethod = SQLXML.class.getMethod("getString");
        }
        // setAccessible is needed because the method found by getDeclaredMethod may be on a class
        // or member the caller could not otherwise invoke.
        getStringMethod.setAccessible(true);
        String xmlString = ((String) getStringMethod.invoke(xmlObject));
        // The XML text is recorded with Types.SQLXML at the mapped index. Any reflection or
        // invocation failure becomes LTU0007.
        MultiplexContext.collectPreparedParameter(comparePreparedBindingVariables, "setSQLXML", parameterIndex, xmlString, Types.SQLXML);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
      throws SQLException {
    delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      // Stored with a parameter count of 4 and scaleOrLength, in the compare map only at the
      // mapped index.
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setObject")
          .parameterCount(4)
          .parameterIndex(parameterIndex)
          .x(x)
          .vendorTypeNumber(targetSqlType)
          .scaleOrLength(scaleOrLength)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setAsciiStream(parameterIndex, x, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setAsciiStream(parameterIndex, x, length);
    } else {
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        // Same as setAsciiStream with an int length, except that the length is kept as a long and
        // the record holds no stream reference.
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );
        delegate.setAsciiStream(parameterIndex, byteArrayInputStream, length);
        PreparedParameter preparedParameter = PreparedParameter.builder().methodName("setAsciiStream").parameterCount(3)
            .parameterIndex(parameterIndex).x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length).base64Flag(true).build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages.format(ErrorMessages.LTU0007, parameterIndex, e.getMessage()));
      }
    }
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setBinaryStream(parameterIndex, x, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setBinaryStream(parameterIndex, x, length);
    } else {
      
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        // The in-memory copy and the Base64 record are built as in the other stream setters.
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );
        delegate.setBinaryStream(parameterIndex, byteArrayInputStream, length);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setBinaryStream")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setCharacterStream(parameterIndex, reader, length);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setCharacterStream(parameterIndex, reader, length);
    } else {
      try {
        // Unlike the no-length variant, the content is recorded as Base64 bytes with the long
        // length.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        delegate.setCharacterStream(parameterIndex, copiedReader, length);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setCharacterStream")
            .parameterCount(3)
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .scaleOrLength(length)
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setAsciiStream(parameterIndex, x);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setAsciiStream(parameterIndex, x);
    } else {
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        // No length is given, so the record holds only the Base64 bytes.
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );
        delegate.setAsciiStream(parameterIndex, byteArrayInputStream);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setAsciiStream")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setBinaryStream(parameterIndex, x);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setBinaryStream(parameterIndex, x);
    } else {
      
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {
        // No length is given, so the record holds only the Base64 bytes of the copied stream.
        this.copyInputStreamToByteArray(x, byteArrayOutputStream);
        InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        this.registerOwnedStream( byteArrayInputStream );
        delegate.setBinaryStream(parameterIndex, byteArrayInputStream);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setBinaryStream")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader value) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setCharacterStream(parameterIndex, value);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setCharacterStream(parameterIndex, value);
    } else {
        // Recorded as decoded text typed VARCHAR rather than Base64. There is no try block here,
        // so a failure while copying propagates as thrown rather than as LTU0007.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(value);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        delegate.setCharacterStream(parameterIndex, copiedReader);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setCharacterStream")
            .parameterIndex(parameterIndex)
            .x(byteArrayOutputStream.toString())
            .vendorTypeNumber(Types.VARCHAR)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setNCharacterStream(parameterIndex, value);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setNCharacterStream(parameterIndex, value);
    } else {
        // Same as the no-length setCharacterStream: the record is decoded text typed VARCHAR.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(value);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );

        delegate.setNCharacterStream(parameterIndex, copiedReader);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setNCharacterStream")
            .parameterIndex(parameterIndex)
            .x(byteArrayOutputStream.toString())
            .vendorTypeNumber(Types.VARCHAR)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setClob(parameterIndex, reader);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setClob(parameterIndex, reader);
    } else {
      try {
        // Recorded as Base64 bytes without a length, and copy failures of any kind become LTU0007.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        
        delegate.setClob(parameterIndex, copiedReader);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setClob")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setBlob(parameterIndex, inputStream);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setBlob(parameterIndex, inputStream);
    } else {
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ) {      
      // The stream is drained before the delegate call, as in the other blob stream setter.
      this.copyInputStreamToByteArray(inputStream, byteArrayOutputStream);
      InputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
      this.registerOwnedStream( byteArrayInputStream );

        delegate.setBlob(parameterIndex, byteArrayInputStream);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setBlob")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      delegate.setNClob(parameterIndex, reader);
      return;
    }
    if( ! (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) ) {
      delegate.setNClob(parameterIndex, reader);
    } else {
      try {

        // Same as setClob with a Reader, recorded under setNClob.
        ByteArrayOutputStream byteArrayOutputStream = UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        Reader copiedReader = new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        this.registerOwnedStream( copiedReader );
        
        delegate.setNClob(parameterIndex, copiedReader);
        PreparedParameter preparedParameter = PreparedParameter.builder()
            .methodName("setNClob")
            .parameterIndex(parameterIndex)
            .x(Utils.byteArrayOutputStreamToBase64(byteArrayOutputStream))
            .base64Flag(true)
            .build();
        comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new SQLException(ErrorMessages
            .format(ErrorMessages.LTU0007, parameterIndex, e.getMessage())
        );
      }
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      // The SQLType object itself is kept in the record instead of an int type code.
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setObject")
          .parameterCount(4)
          .parameterIndex(parameterIndex)
          .x(x)
          .targetSqlType(targetSqlType)
          .scaleOrLength(scaleOrLength)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
    delegate.setObject(parameterIndex, x, targetSqlType);
    parameterIndex = delegate.isCancelIndex(parameterIndex);
    if( 0 == parameterIndex ) {
      return;
    }
    if( Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService() ) {
      // Like the four-argument SQLType variant, but without scaleOrLength and with a parameter
      // count of 3.
      PreparedParameter preparedParameter = PreparedParameter.builder()
          .methodName("setObject")
          .parameterCount(3)
          .parameterIndex(parameterIndex)
          .x(x)
          .targetSqlType(targetSqlType)
          .build();
      comparePreparedBindingVariables.put(parameterIndex, preparedParameter);
    }
  }

  @Override
  public long executeLargeUpdate() throws SQLException {
    try {
      // Goes straight to the delegate and bypasses execute, so no comparison record is built.
      // Owned copies are still closed afterwards.
      return delegate.executeLargeUpdate();
    } finally {
      this.closeOwnedStreams();
    }
  }
  
  @Override
  public int[] executeBatch()
      throws SQLException {
    try {
      // Runs the inherited batch execution. All copies registered across the addBatch rows are
      // closed after it, whether or not it fails.
      return super.executeBatch();
    } finally {
      this.closeOwnedStreams();
    }
  }
  
  @Override
  public void clearBatch()
      throws SQLException {
      try {
      // The batch list is emptied even when the superclass throws, but only while collection is
      // on.
      super.clearBatch();
      } finally {
        if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
          comparePreparedBindingVariablesBatch.clear();
        }
      }
  }

  private void registerOwnedStream(java.io.Closeable closeable) {
    // Null is ignored, so callers can register a copy without checking it first.
    if (closeable != null) {
      ownedStreams.add(closeable);
    }
  }

  private void closeOwnedStreams() {
    if (ownedStreams.isEmpty()) {
      return;
    }
    for (java.io.Closeable c : ownedStreams) { 
      // Each close failure is logged as a warning and the loop moves on to the next copy.
      try { c.close(); } catch (Exception e) { log.warn("关闭 stream/reader 失败: {}", e.getMessage()); }
    }
    // Clearing the list makes a second call return at once, so execute followed by close does not
    // close the same copies twice.
    ownedStreams.clear();
  }

  // The TreeMap already iterates by ascending key, and the explicit sort keeps that order: with
  // keys 3, 1 and 2, the list holds the values for 1, 2 and 3. The returned list is new and
  // separate from the map, which lets addBatch clear the map after taking it.
  public ArrayList<PreparedParameter> getSortObjectArrayList() {
    List<Map.Entry<Integer, PreparedParameter>> entryList = new ArrayList<>(
        comparePreparedBindingVariables.entrySet());
    Collections.sort(entryList, Comparator.comparingInt(Map.Entry::getKey));
    ArrayList<PreparedParameter> sortedParameters = new ArrayList<>();
    for (Map.Entry<Integer, PreparedParameter> entry : entryList) {
      sortedParameters.add(entry.getValue());
    }
    return sortedParameters;
  }

  /**
   * 将输入流的内容复制到字节数组输出流
   *
   * @param input  输入流
   * @param output 字节数组输出流
   * @throws IOException 如果复制过程中出现IO异常
   */
  private void copyInputStreamToByteArray(InputStream input, ByteArrayOutputStream output) throws IOException {
    // Reads in chunks of 1024 bytes until read returns -1, so 2500 bytes take reads of 1024, 1024
    // and 452. The input is left at its end and not closed.
    byte[] buffer = new byte[1024]; // 创建缓冲区
    int bytesRead;

    // 读取输入流内容到缓冲区，并写入字节数组输出流
    while ((bytesRead = input.read(buffer)) != -1) { // NOSONAR
      output.write(buffer, 0, bytesRead); // 复制数据
    }
  }

  public List<PreparedParameter> getPreparedParameters() {
    // Picks the same map the setters fill by position when a bind order exists; otherwise it uses
    // the raw map. For example, with the order [2, 1, 2] and values A for index 1 and B for index
    // 2, the list is B, A, B.
    Collection<PreparedParameter> values = isNeedResetBindVariable() ? comparePreparedBindingVariables.values() :
        rawPreparedBindingVariables.values();
    return new ArrayList<>(values);
  }

  public List<PreparedParameter> getRawPreparedParameters() {
    // Returns a new list in ascending order of mapped caller index. Its size is where execute
    // starts counting return positions.
    return new ArrayList<>(rawPreparedBindingVariables.values());
  }
  
  protected static void registerReturnParameter( DbType sourceDialect, DbDialect targetDialect, PreparedStatement delegate, int startParam, Integer returnCount ) throws SQLException {
    
    // Does nothing unless both dialects are Oracle, returnCount is positive and the delegate wraps
    // an OraclePreparedStatement. A null returnCount is rejected before it is unboxed.
    if( sourceDialect == DbType.ORACLE && targetDialect.getType() == DbType.ORACLE 
        && returnCount != null
        && returnCount > 0
        && delegate.isWrapperFor( OraclePreparedStatement.class ) ) {
      OraclePreparedStatement stmt = delegate.unwrap( OraclePreparedStatement.class );
      // Registers positions startParam + 1 through startParam + returnCount on the unwrapped
      // driver statement, each as VARCHAR.
      for( int i = 1; i <= returnCount; i++ ) {
        stmt.registerReturnParameter(  startParam + i, Types.VARCHAR ); 
      }
    }
  }
}
