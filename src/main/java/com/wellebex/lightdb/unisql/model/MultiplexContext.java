/*
 * Keeps per-request multiplexing context in ThreadLocals (trace id, user, URL, client and host IP,
 * dialects) and turns it into a MultiQueryResultDTO when a statement starts, drawing a sequence
 * number per trace and target dialect. execute and executePrepared run the business SQL on the
 * primary delegate. doDml2Dql classifies it first: queries are followed by a comparison query, DML
 * is bracketed by before and after queries, and failures are sent as COMPARE_FAIL messages before
 * a wrapped SQLException is thrown. executeMultiplex and executePreparedMultiplex call those
 * first, then hand the business SQL to each pseudo target statement on a thread pool per target
 * key, wait for the futures and may post a function-call-end notice. Insert statements can also
 * yield sync messages, and messages leave through sender classes looked up by reflection.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.annotation.SuppressFBWarnings;
import com.wellebex.lightdb.unisql.constant.CompareKindEnum;
import com.wellebex.lightdb.unisql.constant.CompareReportStateEnum;
import com.wellebex.lightdb.unisql.constant.ErrorMessages;
import com.wellebex.lightdb.unisql.golang.PreparedParameter;
import com.wellebex.lightdb.unisql.golang.ReturnParameter;
import com.wellebex.lightdb.unisql.golang.SqlState;
import com.wellebex.lightdb.unisql.golang.Transformer;
import com.wellebex.lightdb.unisql.golang.VariableParameter;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiPreparedStatement;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiStatement;
import com.wellebex.lightdb.unisql.utils.HttpClientUtils;
import com.wellebex.lightdb.unisql.utils.Json2Utils;
import com.wellebex.lightdb.unisql.utils.MultiJdbcUtils;
import com.wellebex.lightdb.unisql.utils.ParamConfigUtils;
import com.wellebex.lightdb.unisql.utils.SqlInfo;
import com.wellebex.lightdb.unisql.utils.SqlParserExtractor;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;
import com.wellebex.lightdb.unisql.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import multiplexshaded.com.alibaba.fastjson2.JSON;
import multiplexshaded.com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import multiplexshaded.com.googlecode.concurrentlinkedhashmap.EvictionListener;
import multiplexshaded.org.apache.commons.collections4.CollectionUtils;
import multiplexshaded.org.apache.commons.lang3.StringUtils;
import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state here is static; ThreadLocal values stay on a thread until the matching remove method
 * is called, so on pooled threads a caller that skips the remove calls leaves the previous
 * request's user, URL, dialects and trace id visible to the next request.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC")
public class MultiplexContext {
    private static final Logger log = LoggerFactory.getLogger(MultiplexContext.class);

    /**
     * 多发场景无法获取traceId时的统一前缀标识
     */
    public static final String INVALID_TRACE_ID_PREFIX = "invalid-";

    /**
     * 链路uuid前缀标识
     */
    public static final String TRACE_ID_PREFIX = "multi-";

    public static final String DOT = ".";

    /**
     * Both the starting value of each new sequence counter and the step added per statement, so
     * the first statement of a trace and dialect gets number 1.
     */
    public static final int INT1 = 1;

    /**
     * 当前线程的多发链路uuid
     */
    private static ThreadLocal<String> realMultiplexTraceId = new ThreadLocal<>();

    /**
     * 当前请求的多发用户名
     */
    private static ThreadLocal<String> multiUsername = new ThreadLocal<>();
    /**
     * 当前请求的多发请求url
     */
    private static ThreadLocal<String> multiUrl = new ThreadLocal<>();
    /**
     * 当前请求的多发请求batchFlag
     */
    private static ThreadLocal<Integer> batchFlag = new ThreadLocal<>();

    /**
     * 当前请求的多发业务资源标识
     */
    private static ThreadLocal<String> multiBusinessResource = new ThreadLocal<>();

    /**
     * 客户端真实ip
     */
    private static ThreadLocal<String> clientRealIp = new ThreadLocal<>();

    /**
     * 应用名
     */
    private static ThreadLocal<String> appName = new ThreadLocal<>();

    /**
     * 功能号
     */
    private static ThreadLocal<String> functionId = new ThreadLocal<>();

    /**
     * 业务主机ip
     */
    private static ThreadLocal<String> multiAppHostIp = new ThreadLocal<>();

    private static UuidClient uuidClient = null;
    /**
     * Set to true by tryInitUuidClient on every path that passes its first check, after which
     * later calls return at once; it is a plain static field, not a ThreadLocal.
     */
    private static boolean uuidClientInitialized = false;

    /**
     * Connection-check statements; isValidationQuery compares the whole string ignoring case, so
     * "select 1 from dual" matches while "SELECT 1;" or "SELECT  1" with two spaces does not.
     */
    private static final Set<String> VALIDATION_QUERIES = new HashSet<>();

    /**
     * One executor per target key, created lazily by getOrCreateTargetPool; the map is private and
     * nothing in this class removes entries, so a pool lives for the rest of the JVM once created.
     */
    private static final ConcurrentHashMap<String, ExecutorService>
            TARGET_THREAD_POOL_EXECUTOR_MAP = new ConcurrentHashMap<>();

    /**
     * Cache from the table name passed to isDmAutoIncrementColumn to its first auto-increment
     * column, or to an empty string when the table has none, because a ConcurrentHashMap cannot
     * hold null values.
     */
    private static final Map<String, String> IDENTIFY_COLUMN_MAP = new ConcurrentHashMap<>();


    static {
        VALIDATION_QUERIES.add("SELECT 1");
        VALIDATION_QUERIES.add("SELECT 1 FROM DUAL");
    }



    /**
     * Source dialect, main target dialect and the full set of multiplex targets for the current
     * thread; createMultiQueryResult sets all three, and each has its own remove method for
     * clean-up.
     */
    private static ThreadLocal<DbType> sourceDialect = new ThreadLocal<>();

    private static ThreadLocal<DbDialect> targetDialect = new ThreadLocal<>();

    private static ThreadLocal<Set<DbDialect>> multiplexTargetDialects = new ThreadLocal<>();

    public static void setSourceDialect(DbType dbType) {
        sourceDialect.set(dbType);
    }

    public static DbType getSourceDialect() {
        return sourceDialect.get();
    }

    public static void removeSourceDialect() {
        sourceDialect.remove();
    }

    public static void setTargetDialect(DbDialect dialect) {
        targetDialect.set(dialect);
    }

    public static DbDialect getTargetDialect() {
        return targetDialect.get();
    }

    public static void removeTargetDialect() {
        targetDialect.remove();
    }

    public static void setMultiplexTargetDialects(Set<DbDialect> dialects) {
        multiplexTargetDialects.set(dialects);
    }

    public static Set<DbDialect> getMultiplexTargetDialects() {
        return multiplexTargetDialects.get();
    }

    /**
     * Joins the lower-cased toString of each dialect with commas in the set's iteration order; two
     * dialects printing as "A" and "B" give "a,b", and a missing or empty set gives an empty
     * string rather than null.
     */
    public static String getMultiplexTargetDialectsLowerStr() {
        Set<DbDialect> dialects = multiplexTargetDialects.get();
        if (dialects == null || dialects.isEmpty()) {
            return "";
        }
        return dialects.stream().map(dialect -> dialect.toString().toLowerCase())
                .collect(Collectors.joining(","));
    }

    public static void removeMultiplexTargetDialects() {
        multiplexTargetDialects.remove();
    }

    /**
     * Linear scan over the two known check statements with equalsIgnoreCase; a null query matches
     * nothing and returns false.
     */
    public static boolean isValidationQuery(String query) {
        for (String validQuery : VALIDATION_QUERIES) {
            if (validQuery.equalsIgnoreCase(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * computeIfAbsent makes concurrent callers with the same key share one pool. Core and maximum
     * size are equal, so threads never shrink and the 60 second keep-alive does not apply to them;
     * once the bounded queue is full, CallerRunsPolicy runs the task on the submitting thread
     * instead of rejecting it, which turns that target's execution synchronous.
     */
    public static ExecutorService getOrCreateTargetPool(String targetKey) {
        return TARGET_THREAD_POOL_EXECUTOR_MAP.computeIfAbsent(targetKey, k -> new ThreadPoolExecutor(
                MultiProperties.MULTI_TARGET_THREAD_POOL_SIZE, MultiProperties.MULTI_TARGET_THREAD_POOL_SIZE,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(MultiProperties.MULTI_TARGET_THREAD_POOL_QUEUE_SIZE),
                new TargetKeyThreadFactory(targetKey), new ThreadPoolExecutor.CallerRunsPolicy()));
    }

    /**
     * True only for a non-blank id starting with the invalid prefix, as produced by the fallback
     * in getCurrentTraceId; null, blank and ordinary ids all give false.
     */
    public static boolean inValidTraceId(String traceId) {
        return StringUtils.isNotBlank(traceId) && traceId.startsWith(INVALID_TRACE_ID_PREFIX);
    }

    /**
     * Names threads "<targetKey>-pool-thread-N" with N counting from 1 per factory, so thread
     * names in logs identify the source and target pair.
     */
    public static class TargetKeyThreadFactory implements ThreadFactory {
        private final String targetKey;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public TargetKeyThreadFactory(String targetKey) {
            this.targetKey = targetKey;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, targetKey + "-pool-thread-" + threadNumber.getAndIncrement());
            // A new Thread inherits daemon status and priority from the creating thread, so both
            // are reset: pool threads are always non-daemon with normal priority regardless of
            // which thread first filled the pool.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Overload with a blank id, so a fresh id is generated when comparison sending is on.
     */
    public static String setRealMultiplexTraceId() {
        return setRealMultiplexTraceId("");
    }

    /**
     * Stores the id for the current thread only when the compare service is enabled; with it
     * disabled nothing is stored and the argument is returned unchanged, even when blank, so
     * getCurrentTraceId then falls back to an invalid-prefixed id.
     */
    public static String setRealMultiplexTraceId(String traceId) {
        if (MultiProperties.getSendCompareService()) {
            if (StringUtils.isBlank(traceId)) {
                // A random UUID with hyphens removed, giving 32 hexadecimal characters with no
                // prefix.
                traceId = UUID.randomUUID().toString().replace("-", "");
            }
            realMultiplexTraceId.set(traceId);
            if (log.isDebugEnabled()) {
                log.debug("真多发设置 traceId [{}]", traceId);
            }
            return traceId;
        }
        return traceId;
    }

    public static void removeRealMultiplexTraceId() {
        realMultiplexTraceId.remove();
    }


    public static void removeMultiUsername() {
        multiUsername.remove();
    }

    public static void setMultiUsername(String username) {
        multiUsername.set(username);
    }

    /**
     * A non-blank thread value wins; otherwise the configured username from MultiProperties is
     * returned, so a blank value set on the thread counts as unset.
     */
    public static String getMultiUsername() {
        String username = multiUsername.get();
        if (StringUtils.isNotBlank(username)) {
            log.debug("线程 [{}] 获取 username [{}]", Thread.currentThread().getName(), username);
            return username;
        }
        return MultiProperties.getMultiUsername();
    }

    public static void removeMultiUrl() {
        multiUrl.remove();
    }

    public static void setMultiUrl(String url) {
        multiUrl.set(url);
    }

    public static String getClientRealIp() {
        return clientRealIp.get();
    }

    public static void setClientRealIp(String ip) {
        clientRealIp.set(ip);
    }

    public static void removeClientRealIp() {
        clientRealIp.remove();
    }

    public static String getMultiUrl() {
        return multiUrl.get();
    }

    public static void setMultiBusinessResource(String businessResource) {
        multiBusinessResource.set(businessResource);
    }

    public static String getMultiBusinessResource() {
        return multiBusinessResource.get();
    }

    public static void removeMultiBusinessResource() {
        multiBusinessResource.remove();
    }

    public static void removeBatchFlag() {
        batchFlag.remove();
    }

    public static void setBatchFlag(Integer flag) {
        batchFlag.set(flag);
    }

    public static Integer getBatchFlag() {
        return batchFlag.get();
    }

    /**
     * 创建多发查询结果，并设置当前线程的源端、目标端方言
     */
    public static MultiQueryResultDTO createMultiQueryResult(String currentTraceId, DbType sourceDbType,
                                                             DbDialect targetDbDialect, String schemaName,
                                                             Set<DbDialect> multiDbDialects, ConnectionInfoDTO dataBaseInfo) {
        MultiQueryResultDTO queryResultDTO = MultiQueryResultDTO.createForTraceId(currentTraceId);
        queryResultDTO.setRealMultiplex(MultiProperties.realMultiplex());
        queryResultDTO.setTraceId(currentTraceId);
        queryResultDTO.setAppName(getAppName());
        queryResultDTO.setAppType(MultiProperties.getMultiAppType());
        queryResultDTO.setUsername(getMultiUsername());
        queryResultDTO.setFunctionId(getFunctionId());
        queryResultDTO.setMultiAppHostIp(getMultiAppHostIp());
        queryResultDTO.setTenantName(MultiProperties.getMultiTenantName());
        queryResultDTO.setUrl(getMultiUrl());
        queryResultDTO.setBatchFlag(getBatchFlag());
        queryResultDTO.setBusinessResource(getMultiBusinessResource());
        queryResultDTO.setClientRealIp(getClientRealIp());
        // sourceDbType, targetDbDialect and multiDbDialects are dereferenced here and below, so
        // none may be null.
        queryResultDTO.setSourceDialect(sourceDbType.name());
        queryResultDTO.setTargetDialect(targetDbDialect.toString());
        // Consumes the next sequence number for this trace and target dialect; execute and
        // executePrepared hand it back through rollbackSqlSequenceId when the statement turns out
        // to be a connection check.
        queryResultDTO.setBizSqlSequence(nextSqlSequenceId(currentTraceId, queryResultDTO.getTargetDialect()));
        queryResultDTO.setSchemaName(schemaName);
        queryResultDTO.setMultiTargetDialects(multiDbDialects.stream().map(DbDialect::toString).collect(Collectors.toSet()));
        queryResultDTO.setSyncConnectionInfo(dataBaseInfo);
        // The thread-level dialects are set only after the DTO is built, so code reading them
        // earlier in this call would still see the previous request's values.
        setSourceDialect(sourceDbType);
        setTargetDialect(targetDbDialect);
        setMultiplexTargetDialects(multiDbDialects);
        return queryResultDTO;
    }


    /**
     * Returns the stored id when present; otherwise each call builds a new invalid-prefixed UUID,
     * so two calls on a thread without a stored id return different values and callers needing one
     * stable id keep the returned string, as the DTO's traceId does.
     */
    public static String getCurrentTraceId() {
        String realMultiplexTraceId = MultiplexContext.realMultiplexTraceId.get();
        if (StringUtils.isNotBlank(realMultiplexTraceId)) {
            log.debug("线程 [{}] 获取 traceId [{}]", Thread.currentThread().getName(), realMultiplexTraceId);
            return realMultiplexTraceId;
        }

        String uuid = INVALID_TRACE_ID_PREFIX + UUID.randomUUID().toString();
        log.debug("线程 [{}] 无法获取 traceId，使用自动生成的 UUID [{}]", Thread.currentThread().getName(), uuid);
        return uuid;
    }

    public static void setAppName(String appName) {
        MultiplexContext.appName.set(appName);
    }

    public static void removeAppName() {
        appName.remove();
    }

    /**
     * In real multiplex mode the thread value is ignored and the configured application name is
     * always used; otherwise a non-blank thread value takes precedence over the configured one.
     */
    public static String getAppName() {
        boolean realMultiplex = MultiProperties.realMultiplex();
        if (!realMultiplex) {
            String appNameLocal = appName.get();
            if (StringUtils.isNotBlank(appNameLocal)) {
                return appNameLocal;
            }
        }
        return MultiProperties.getMultiAppName();
    }

    public static void setFunctionId(String functionId) {
        MultiplexContext.functionId.set(functionId);
    }

    public static void removeFunctionId() {
        functionId.remove();
    }

    /**
     * Same precedence as getAppName, but the fallback is an empty string, so this never returns
     * null.
     */
    public static String getFunctionId() {
        boolean realMultiplex = MultiProperties.realMultiplex();
        if (!realMultiplex) {
            String functionIdLocal = functionId.get();
            if (StringUtils.isNotBlank(functionIdLocal)) {
                return functionIdLocal;
            }
        }
        return "";
    }

    public static void setMultiAppHostIp(String ip) {
        multiAppHostIp.set(ip);
    }

    public static void removeMultiAppHostIp() {
        multiAppHostIp.remove();
    }

    /**
     * Falls back to Utils.getFirstAvailableIp when in real multiplex mode or when no non-blank
     * thread value exists.
     */
    public static String getMultiAppHostIp() {
        boolean realMultiplex = MultiProperties.realMultiplex();
        if (!realMultiplex) {
            String multiAppHostIpLocal = multiAppHostIp.get();
            if (StringUtils.isNotBlank(multiAppHostIpLocal)) {
                return multiAppHostIpLocal;
            }
        }
        return Utils.getFirstAvailableIp();
    }

    // 用于跟踪每个 traceId 的 SQL 序列号
    static EvictionListener<String, AtomicInteger> listener ;
    static
    {
        // Called by the bounded cache below when it evicts a trace's counter; it only logs the key
        // and the counter value at eviction.
        listener = (key,value)->{
            log.info("从缓存中清除 traceId 对应的SQL序列号，traceId="+key+", 序列号="+value.get());
        };
    }
    /**
     * Counter per trace id and target dialect, capped at 1,000,000 weighted entries; when the cap
     * is passed the map evicts entries through the listener, and a later statement for an evicted
     * key restarts its numbering at 1.
     */
    static ConcurrentMap<String, AtomicInteger> traceId2SqlSequenceIdCache = new
            ConcurrentLinkedHashMap.Builder<String, AtomicInteger>().maximumWeightedCapacity(1000000L).listener(listener).
            build() ;

    /**
     * 获取下一个 SQL 序列号
     */
    public static int nextSqlSequenceId(String traceId, String targetDialect) {
        // The key is traceId followed directly by the dialect string, so "t1" with dialect "X"
        // uses key "t1X". getAndAdd returns the value before adding: the first call returns 1 and
        // leaves 2, the second returns 2 and leaves 3.
        return traceId2SqlSequenceIdCache.computeIfAbsent(traceId + targetDialect, k -> new AtomicInteger(INT1)).getAndAdd(INT1);
    }

    /**
     * 回滚 SQL 序列号，用于不参与比对的语句
     */
    public static int rollbackSqlSequenceId(String traceId, String targetDialect) {
        // getAndDecrement returns the value before lowering it: after nextSqlSequenceId returned 3
        // the counter holds 4, this call returns 4 and leaves 3, so the next statement is numbered
        // 3 again. For an unknown key the counter is created at 1 and drops to 0.
        return traceId2SqlSequenceIdCache.computeIfAbsent(traceId + targetDialect,
                k -> new AtomicInteger(INT1)).getAndDecrement();
    }

    /**
     * 构建多发转换参数
     *
     * @param sourceSql 转换SQL
     * @param rawBizSql 原始业务SQL
     * @param sourceDialect 主集群数据库类型
     * @param targetDialect 多发集群数据库类型
     **/
    private static VariableParameter buildDmlDqlParameter(String sourceSql, String rawBizSql,
                                                         String sourceDialect, String targetDialect) {
        // The same parameter object is passed to the statement type check, the table name lookup
        // and the DML-to-query transform in doDml2Dql, so all three see identical SQL and
        // dialects.
        VariableParameter variableParameter = new VariableParameter();
        variableParameter.setSourceSql(sourceSql);
        variableParameter.setSourceDialect(sourceDialect);
        variableParameter.setTargetDialect(targetDialect);
        variableParameter.setMode(Mode.MULTIPLEX.getValue());
        variableParameter.setBizSql(rawBizSql);
        return variableParameter;
    }

    /**
     * 识别业务SQL类型，并为DML生成前后查询SQL
     */
    public static SqlInfo doDml2Dql(MultiQueryResultDTO queryResult) {
        // Classification works on the SQL with bind variables already replaced; a null value here
        // fails on trim below.
        String sourceSql = queryResult.getBizBindVarReplacedSql();
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.setBizSql(sourceSql);
        // Leading blanks are trimmed so the first token is the first word; an empty or all-blank
        // SQL yields a single empty token, which is not SELECT and not a known DML keyword, so it
        // goes to statement type identification.
        String[] split = sourceSql.trim().split("\\s+");
        String firstToken = split[0];

        VariableParameter variableParameter = buildDmlDqlParameter(sourceSql,
                queryResult.getRawBizBindVarReplacedSql(), queryResult.getSourceDialect(),
                DbDialect.getTypeName(queryResult.getTargetDialect()));

        // Starts as the upper-cased first word, for example "update" becomes "UPDATE"; the
        // identification branch below may replace the SqlInfo value with the identified type.
        sqlInfo.setBizSqlOperationType(firstToken.toUpperCase());
        queryResult.setBizSqlOperationType(firstToken.toUpperCase());
        boolean needDml2Dql = false;
        boolean needOnlyCount = true;

        // 非SELECT语句：已知DML关键字直接判定，否则通过统一SQL识别语句类型
        if (!"SELECT".equalsIgnoreCase(firstToken)){
            // Known DML keywords skip identification here; identification then runs later only to
            // obtain onlyCount.
            if (needDml2Dql(firstToken)){
                needDml2Dql = true;
            } else {
                // Identification failure marks the result COMPARE_FAIL with kind BEFORE_QUERY and
                // returns early, leaving table name and before/after SQL unset; the status
                // description added here is what sendMessageBeforeQuery looks at before the before
                // and after queries.
                ReturnParameter returnParameter = Transformer.IdentifySqlType(variableParameter);
                if (!SqlState.SUCCESS.getState().equals(returnParameter.getState())) {
                    String msg = String.format("统一SQL解析失败，异常信息[%s]", returnParameter.getMessage());
                    if (log.isInfoEnabled()) {
                        log.info(msg);
                    }
                    queryResult.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                    queryResult.addStatusDescription(msg);
                    queryResult.setCompareKind(CompareKindEnum.BEFORE_QUERY.name());
                    return sqlInfo;
                }
                // 已在此处获取onlyCount，后续无需再次识别
                needOnlyCount = false;
                sqlInfo.setOnlyCount(returnParameter.getOnlyCount());
                sqlInfo.setBizSqlOperationType(returnParameter.getSqlType());
                // 根据识别出的SQL类型判断是否需要进行DML转DQL
                needDml2Dql = needDml2Dql(sqlInfo.getBizSqlOperationType());
            }
        }

        // 未识别过语句类型时单独获取onlyCount
        if (needOnlyCount) {
            // SELECT statements and known DML keywords reach here; only onlyCount is taken and the
            // returned state is not checked.
            ReturnParameter parameter = Transformer.IdentifySqlType(variableParameter);
            sqlInfo.setOnlyCount(parameter.getOnlyCount());
        }
        // 获取语句中多发使用的表名
        String tableName = StringUtils.lowerCase(Transformer.getTableName(variableParameter));
        sqlInfo.setBizSqlTableName(tableName);

        sqlInfo.setNeedDml2Dql(needDml2Dql);
        // Some source and target pairs need the transform even for plain queries, so the decision
        // combines the statement type with the dialect pair.
        boolean dialectNeedDml2Dql = dialectNeedDml2Dql(variableParameter);
        if (!needDml2Dql && !dialectNeedDml2Dql) {
            // Neither condition holds, so the result is reported as SELECT and no before or after
            // SQL is produced, while SqlInfo keeps its own operation type.
            queryResult.setBizSqlOperationType("SELECT");
        } else {
            // 获取业务SQL的前后查询SQL
            ReturnParameter returnParameter = Transformer.getDqlByDml(variableParameter);
            // 仅因方言需要转换且为查询语句时，忽略转换失败
            boolean skipError = dialectNeedDml2Dql && sqlInfo.isDql();
            // A failing transform that is not skipped ends classification the same way as an
            // identification failure, as COMPARE_FAIL with kind BEFORE_QUERY.
            if (!SqlState.SUCCESS.getState().equals(returnParameter.getState()) && !skipError) {
                String msg = String.format("统一SQL DML2DQL转换失败，异常信息[%s]", returnParameter.getMessage());
                if (log.isErrorEnabled()) {
                    log.error(msg);
                }
                queryResult.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                queryResult.addStatusDescription(msg);
                queryResult.setCompareKind(CompareKindEnum.BEFORE_QUERY.name());
                return sqlInfo;
            }
            // The identified or first-word type replaces any earlier value on the result, and the
            // before and after SQL are taken from the transform result even when a skipped failure
            // left them empty.
            queryResult.setBizSqlOperationType(sqlInfo.getBizSqlOperationType());
            sqlInfo.setBeforeSql(returnParameter.getBefore());
            sqlInfo.setAfterSql(returnParameter.getAfter());
        }
        // Reached only on paths that did not return early, so failed classifications carry no
        // table name on the result.
        queryResult.setBizSqlTableName(sqlInfo.getBizSqlTableName());
        return sqlInfo;
    }

    /**
     * 通过数据库类型判断是否支持dml转为dql场景
     */
    private static boolean dialectNeedDml2Dql(VariableParameter variableParameter) {
        // True for the supported source and target pairs listed in the two helpers; for example
        // source MYSQL with target LIGHTDB_MYSQL gives true, while source ORACLE with target
        // LIGHTDB_MYSQL gives false.
        return mysqlSupported(variableParameter) || oracleSupported(variableParameter);
    }

    /**
     * Oracle source only counts with GAUSSDB_ORACLE or KINGBASE_ORACLE as target; names are
     * compared as exact DbType names, case-sensitive.
     */
    private static boolean oracleSupported(VariableParameter variableParameter) {
        return DbType.ORACLE.name().equals(variableParameter.getSourceDialect()) &&
                (DbType.GAUSSDB_ORACLE.name().equals(variableParameter.getTargetDialect())
                        || DbType.KINGBASE_ORACLE.name().equals(variableParameter.getTargetDialect()));
    }

    /**
     * MySQL source counts with LIGHTDB_MYSQL, GAUSSDB_ORACLE, GAUSSDB500_ORACLE or GAUSSDB_MYSQL
     * as target.
     */
    private static boolean mysqlSupported(VariableParameter variableParameter) {
        return DbType.MYSQL.name().equals(variableParameter.getSourceDialect()) &&
                (DbType.LIGHTDB_MYSQL.name().equals(variableParameter.getTargetDialect())
                || DbType.GAUSSDB_ORACLE.name().equals(variableParameter.getTargetDialect())
                        || DbType.GAUSSDB500_ORACLE.name().equals(variableParameter.getTargetDialect())
                || DbType.GAUSSDB_MYSQL.name().equals(variableParameter.getTargetDialect())
        );
    }

    /**
     * Matches six keywords ignoring case; used both on the raw first word and on the type returned
     * by identification.
     */
    private static boolean needDml2Dql(String firstToken) {
        return "INSERT".equalsIgnoreCase(firstToken) || "UPDATE".equalsIgnoreCase(firstToken)
                || "DELETE".equalsIgnoreCase(firstToken) || "REPLACE".equalsIgnoreCase(firstToken)
                || "PLSQL".equalsIgnoreCase(firstToken) || "MERGE".equalsIgnoreCase(firstToken);
    }

    /**
     * Overload without returned-data sync parameters.
     */
    public static boolean execute(Connection connection, Statement delegate,
                                  String delegateSql, MultiQueryResultDTO multiQueryResult,
                                  List<MultiCompletableFuture> multiFutures,
                                  Boolean sourceQuery) throws SQLException {
        return execute(connection, delegate, delegateSql, multiQueryResult,
                multiFutures, sourceQuery, null);
    }

    /**
     * Runs one business statement on the primary connection and drives comparison around it; the
     * returned flag is the delegate's execute result, or false when the query branch caught an
     * exception before setting it.
     */
    public static boolean execute(Connection connection, Statement delegate,
        String delegateSql, MultiQueryResultDTO multiQueryResult,
        List<MultiCompletableFuture> multiFutures,
        Boolean sourceQuery, SyncDataParamater syncData) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql) traceId [{}] currentTimeMillis [{}]",
                    getCurrentTraceId(), System.currentTimeMillis());
        }

        // Records delegateSql, the text actually sent in the DML and connection-check branches,
        // for this trace's monitor.
        MultiSqlMonitor.getInstance(multiQueryResult.getTraceId())
                .addActualExecutedSql(delegateSql);

        // One start time serves both the before and after query logs, so the after-query duration
        // includes the business statement itself.
        long start = System.nanoTime();
        // Classification runs before the connection-check test, so even check statements go
        // through statement type identification.
        SqlInfo sqlInfo = doDml2Dql(multiQueryResult);
        SQLException exceptionOccur = null;
        boolean execute = false;

        // Connection checks return the sequence number taken in createMultiQueryResult so
        // numbering stays gap-free, and run without any comparison query or message.
        if (isValidationQuery(multiQueryResult.getBizSql())) {
            if (log.isDebugEnabled()) {
                log.debug("多发源端[{}]到目标[{}]过滤掉连接检查语句，traceId [{}] 业务SQl [{}]",
                        multiQueryResult.getSourceDialect(),
                        multiQueryResult.getTargetDialect(),
                        multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
            rollbackSqlSequenceId(multiQueryResult.getTraceId(),
                    multiQueryResult.getTargetDialect());
            return delegate.execute(delegateSql);
        } else if (sqlInfo.isDql()) {
            try {
                // For queries the comparison query is the before SQL from a dialect transform when
                // present, otherwise the bind-replaced business SQL, and its kind is
                // RAW_BIZ_QUERY.
                multiQueryResult.setOnlyCount(sqlInfo.getOnlyCount());
                multiQueryResult.setBizSqlExecutionTime(new Date());
                multiQueryResult.setCompareKind(CompareKindEnum.RAW_BIZ_QUERY.name());
                multiQueryResult.setMultiQuerySql(StringUtils.isNotBlank(sqlInfo.getBeforeSql()) ?
                        sqlInfo.getBeforeSql() : multiQueryResult.getBizBindVarReplacedSql());
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // The query and other branches execute the transformed SQL, while the
                // connection-check and DML branches execute delegateSql; executeMultiplex passes
                // the transformed SQL as delegateSql, so both are the same there.
                execute = delegate.execute(multiQueryResult.getTransformedBizSql());
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // Runs the comparison query on the same connection after the business query and
                // receives multiFutures, which the multiplex callers wait on afterwards.
                MultiJdbcUtils.doPreparedQuery(connection, multiQueryResult.getMultiQuerySql(),
                        multiQueryResult, multiFutures, sourceQuery);
            } catch (Exception e) {
                // Any failure is reported at once as COMPARE_FAIL; only a SQLException is rethrown
                // at the end, so other exceptions leave the method returning normally.
                if (e instanceof SQLException) {
                    exceptionOccur = (SQLException) e;
                }
                multiQueryResult.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                multiQueryResult.addStatusDescription(String.format("数据库%s 业务SQL执行失败，异常信息[%s]",
                        multiQueryResult.getTargetDialect(), ExceptionUtils.getStackTrace(e)));
                sendMessage(multiQueryResult);
            }
        } else if (sqlInfo.isDml()) {
            // The before query must run ahead of the business DML so it captures the rows' prior
            // state; it is skipped, with the message sent as is, when classification already
            // recorded a failure.
            doMultiBeforeQuery(connection, multiQueryResult, start, sqlInfo, multiFutures,
                    sourceQuery);
            // The after-query state lives in a deep copy, so resetting it for the after query does
            // not alter the before-query DTO that was already sent.
            MultiQueryResultDTO multiQueryResultAfter = MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
            try {
                multiQueryResultAfter.resetForAfterQuery(sqlInfo);
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // Sends delegateSql, so a DML goes to the primary as the caller supplied it.
                execute = delegate.execute(delegateSql);
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // 存在返回字段的同步参数时，同步返回数据
                if (syncData != null) {
                    // The sync message gets its own copy of the original DTO, so sync fields do
                    // not leak into the after-query message.
                    MultiQueryResultDTO syncResult = MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
                    doReturningDataSync(syncData, delegate, syncResult);
                }
                // Runs after the business DML, records its update count as affected rows and
                // queries the rows' new state.
                doMultiAfterQuery(connection, delegate, multiQueryResultAfter, start, sqlInfo,
                        multiFutures, sourceQuery);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("多发源端[{}]到目标[{}]业务SQL执行失败，traceId [{}] 多发消息 [{}] 错误信息 [{}]",
                            multiQueryResultAfter.getSourceDialect(),
                            multiQueryResultAfter.getTargetDialect(),
                            multiQueryResultAfter.getTraceId(),
                            Json2Utils.toJson(multiQueryResultAfter),
                            ExceptionUtils.getStackTrace(e));
                }
                // On a SQLException the after copy is reset again before the failure message goes
                // out, and the error is kept for the wrapped exception thrown at the end.
                if (e instanceof SQLException) {
                    exceptionOccur = (SQLException) e;
                    multiQueryResultAfter.resetForAfterQuery(sqlInfo);
                }
                multiQueryResultAfter.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                multiQueryResultAfter.addStatusDescription(String.format("数据库%s 业务SQL执行失败，异常信息[%s]",
                        multiQueryResult.getTargetDialect(), ExceptionUtils.getStackTrace(e)));
                sendMessage(multiQueryResultAfter);
            }
            // Copies affected rows back so the original DTO, which is serialised into any final
            // exception, shows the DML's row count.
            multiQueryResult.setBizSqlAffectedRows(multiQueryResultAfter.getBizSqlAffectedRows());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                        multiQueryResult.getSourceDialect(),
                        multiQueryResult.getTargetDialect(),
                        multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
            // Statements that are neither query nor DML run without comparison messages, and a
            // SQLException here propagates directly instead of being wrapped.
            execute = delegate.execute(multiQueryResult.getTransformedBizSql());
            if (log.isDebugEnabled()) {
                log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                        multiQueryResult.getSourceDialect(),
                        multiQueryResult.getTargetDialect(),
                        multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
        }
        // Wraps the kept exception with dialects, trace id, the DTO as JSON and the original stack
        // trace in the message text.
        if (Objects.nonNull(exceptionOccur)) {
            throw new SQLException(String.format("多发源端[%s]到目标[%s]业务SQL串行执行失败，" +
                            "traceId [%s] 多发消息 [%s] 错误信息 [%s]",
                    multiQueryResult.getSourceDialect(),
                    multiQueryResult.getTargetDialect(),
                    multiQueryResult.getTraceId(),
                    Json2Utils.toJson(multiQueryResult),
                    ExceptionUtils.getStackTrace(exceptionOccur)));
        }
        // Reached for query, DML and other branches; the connection-check branch returned earlier.
        return execute;
    }

    public static boolean executeMultiplex(Connection connection, Statement delegate,
                                           List<PseudoMultiStatement> delegateMulti,
                                           MultiQueryResultDTO multiQueryResult) throws SQLException {
        // Shared by the primary comparison queries and the target tasks below, so one wait loop
        // covers both.
        List<MultiCompletableFuture> multiFutures = new ArrayList<>();
        // 先在主集群执行sql
        boolean execute = execute(connection, delegate, multiQueryResult.getTransformedBizSql(),
                multiQueryResult, multiFutures, true);
        // 在其他库异步执行sql
        String traceId = multiQueryResult.getTraceId();
        for (PseudoMultiStatement statement : delegateMulti) {
            // The key joins source and target names and selects the executor, so all statements
            // for one dialect pair share one pool; executePreparedMultiplex builds its key with a
            // different separator and therefore uses separate pools.
            String targetKey = statement.getSourceDialect().name() + "2" +
                    statement.getTargetDialect().toString() + "目标库异步执行";
            // The primary statement has already finished before any target task is submitted, and
            // an exception from it leaves this method before any target runs.
            ExecutorService pool = getOrCreateTargetPool(targetKey);
            CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                // Every exception is caught inside the task and turned into a failure string, so
                // target errors are only logged and never reach the caller.
                try {
                    log.debug("多发源端[{}]到目标[{}]目标库异步执行处理开始，traceId [{}] SQL [{}]",
                            statement.getSourceDialect().name(),
                            statement.getTargetDialect().toString(),
                            traceId,
                            multiQueryResult.getBizSql());
                    // Targets receive the business SQL and trace id, not the transformed SQL
                    // executed on the primary.
                    statement.execute(multiQueryResult.getBizSql(), traceId);
                    log.debug("多发源端[{}]到目标[{}]目标库异步执行处理结束，traceId [{}] SQL [{}]",
                            statement.getSourceDialect().name(),
                            statement.getTargetDialect().toString(),
                            traceId,
                            multiQueryResult.getBizSql());
                    return String.format("多发源端[%s]到目标[%s]目标库异步执行处理完成",
                            statement.getSourceDialect().name(),
                            statement.getTargetDialect().toString());
                } catch (Exception e1) {
                    log.error("多发源端[{}]到目标[{}]目标库异步执行失败 traceId [{}] SQL [{}] " +
                                    " 异常信息 [{}]",
                            statement.getSourceDialect().name(),
                            statement.getTargetDialect().toString(),
                            multiQueryResult.getTraceId(),
                            multiQueryResult.getBizSql(),
                            ExceptionUtils.getStackTrace(e1));
                    return String.format("多发源端[%s]到目标[%s]目标库异步执行处理失败",
                            statement.getSourceDialect().name(),
                            statement.getTargetDialect().toString());
                }
            }, pool);
            // The future's result string is not read by the wait loop; only completion matters.
            multiFutures.add(new MultiCompletableFuture(targetKey, future));
        }
        if (log.isDebugEnabled()) {
            log.debug("开始同步等待源库的查询结果集异步遍历以及目标库的异步执行是否都处理完毕,traceId [{}] SQL [{}]",
                    multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
        }
        // Waits on the futures one at a time with no timeout, so a target that never finishes
        // blocks the caller; exceptions from waiting are logged and the loop goes on.
        for (MultiCompletableFuture future : multiFutures) {
            try {
                if (future.getFuture() != null) {
                    // Futures without a task are skipped, since the list may hold entries added by
                    // the comparison query helper.
                    future.getFuture().get();
                }
            } catch (Exception e) {
                log.error("[{}]目标库异步执行异常: {}",
                        future.getTargetKey(),ExceptionUtils.getStackTrace(e));
            }
        }
        // In filter-driver compare mode no end notice is posted; otherwise a failed push is only
        // logged and the return value stays the primary's result.
        if (!MultiProperties.isFilterDriverCompareMode()) {
            // 所有目标库执行完毕，告知数据比对结束本次请求
            //推送失败，正常返回
            boolean pushSuccess = doFunctionCallEndNotify(traceId);
            if (!pushSuccess && log.isErrorEnabled()) {
                log.error("接口结束标记推送失败, traceId [{}] SQL [{}]",  multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("多发执行完成,等待比对结果, traceId [{}] SQL [{}]",
                    multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
        }
        return execute;
    }

    /**
     * Prepared-statement form of execute: the delegate already holds its bound parameters, so each
     * branch calls execute() without SQL text; syncData, when given, drives a returned-data sync
     * after DML.
     */
    public static boolean executePrepared(Connection connection, PreparedStatement delegate,
                                          MultiQueryResultDTO multiQueryResult,
                                          List<MultiCompletableFuture> multiFutures,
                                          Boolean sourceQuery,
                                          SyncDataParamater syncData) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("请求进入execute(String sql) traceId [{}] currentTimeMillis [{}]",
                    multiQueryResult.getTraceId(), System.currentTimeMillis());
        }

        // Records the bind-replaced SQL, since a prepared delegate has no plain SQL argument to
        // log.
        MultiSqlMonitor.getInstance(multiQueryResult.getTraceId())
                .addActualExecutedSql(multiQueryResult.getBizBindVarReplacedSql());

        long start = System.nanoTime();
        SqlInfo sqlInfo = doDml2Dql(multiQueryResult);
        // Unlike execute, onlyCount is copied onto the result for every branch before any
        // statement runs.
        multiQueryResult.setOnlyCount(sqlInfo.getOnlyCount());
        SQLException exceptionOccur = null;
        boolean execute = false;

        // Same connection-check handling as execute: the sequence number goes back and the
        // delegate runs without comparison.
        if (isValidationQuery(multiQueryResult.getBizSql())) {
            if (log.isDebugEnabled()) {
                log.debug("多发源端[{}]到目标[{}]过滤掉连接检查语句，traceId [{}] 业务SQl [{}]",
                        multiQueryResult.getSourceDialect(),
                        multiQueryResult.getTargetDialect(),
                        multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
            rollbackSqlSequenceId(multiQueryResult.getTraceId(),
                    multiQueryResult.getTargetDialect());
            return delegate.execute();
        }else if (sqlInfo.isDql()) {
            try {
                multiQueryResult.setCompareKind(CompareKindEnum.RAW_BIZ_QUERY.name());
                multiQueryResult.setBizSqlExecutionTime(new Date());
                // The comparison query is the before SQL when present, otherwise the bind-replaced
                // business SQL.
                multiQueryResult.setMultiQuerySql(StringUtils.isNotBlank(sqlInfo.getBeforeSql()) ?
                        sqlInfo.getBeforeSql() : multiQueryResult.getBizBindVarReplacedSql());
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // Runs the prepared business query before the comparison query on the same
                // connection.
                execute = delegate.execute();
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                MultiJdbcUtils.doPreparedQuery(connection, multiQueryResult.getMultiQuerySql(),
                        multiQueryResult, multiFutures, sourceQuery);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("多发源端[{}]到目标[{}]业务SQL串行执行失败，traceId [{}]" +
                                    " 多发消息 [{}] 错误信息 [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(),
                            Json2Utils.toJson(multiQueryResult),
                            ExceptionUtils.getStackTrace(e));
                }
                if (e instanceof SQLException) {
                    exceptionOccur = (SQLException) e;
                }
                multiQueryResult.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                multiQueryResult.addStatusDescription(String.format("数据库%s 业务SQL执行失败，异常信息[%s]",
                        multiQueryResult.getTargetDialect(), ExceptionUtils.getStackTrace(e)));
                sendMessage(multiQueryResult);
            }
        } else if (sqlInfo.isDml()) {
            // Before query first, then a deep copy carries the after-query state, exactly as in
            // execute.
            doMultiBeforeQuery(connection, multiQueryResult, start, sqlInfo,
                    multiFutures, sourceQuery);
            MultiQueryResultDTO multiQueryResultAfter = MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
            try {
                multiQueryResultAfter.resetForAfterQuery(sqlInfo);
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // The prepared DML runs between the before and after queries, so the two snapshots
                // bracket it.
                execute = delegate.execute();
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // 存在返回字段的同步参数时同步返回数据，否则插入语句从SQL中提取同步数据
                if (syncData != null) {
                    // With sync parameters the returned data is synced from a separate copy, and
                    // the flag returned to the caller is then set to false.
                    MultiQueryResultDTO syncResult = MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
                    doReturningDataSync(syncData, delegate, syncResult);
                    execute = false;
                } else if (UnisqlCommonUtils.isInsertStmt(multiQueryResult.getBizBindVarReplacedSql())) {
                    // Without sync parameters, an INSERT is parsed for constant values of the
                    // configured sync columns; other DML produces no sync message.
                    MultiQueryResultDTO syncResult = MultiQueryResultDTO.deepCopyFrom(multiQueryResult);
                    doReturningDataSync(connection, delegate, syncResult.getBizSqlTableName(),
                            multiQueryResult.getBizBindVarReplacedSql(), syncResult);
                }
                doMultiAfterQuery(connection, delegate, multiQueryResultAfter, start,
                        sqlInfo, multiFutures, sourceQuery);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("多发源端[{}]到目标[{}]业务SQL执行失败，traceId [{}] 多发消息 [{}] 错误信息 [{}]",
                            multiQueryResultAfter.getSourceDialect(),
                            multiQueryResultAfter.getTargetDialect(),
                            multiQueryResultAfter.getTraceId(),
                            Json2Utils.toJson(multiQueryResultAfter),
                            ExceptionUtils.getStackTrace(e));
                }
                if (e instanceof SQLException) {
                    exceptionOccur = (SQLException) e;
                    multiQueryResultAfter.resetForAfterQuery(sqlInfo);
                }
                // The failure message carries the original DTO's target dialect and the stack
                // trace, and is sent on the after copy.
                String statusDescription = String.format("数据库%s 业务SQL执行失败，异常信息[%s]",
                        multiQueryResult.getTargetDialect(), ExceptionUtils.getStackTrace(e));
                multiQueryResultAfter.setState(CompareReportStateEnum.COMPARE_FAIL.name());
                multiQueryResultAfter.addStatusDescription(statusDescription);
                sendMessage(multiQueryResultAfter);
            }
            multiQueryResult.setBizSqlAffectedRows(multiQueryResultAfter.getBizSqlAffectedRows());
        } else {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行开始，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
                // Other statements run without comparison; a SQLException is caught and kept so it
                // is wrapped at the end like the other branches.
                execute = delegate.execute();
                if (log.isDebugEnabled()) {
                    log.debug("多发源端[{}]到目标[{}]业务SQL串行执行结束，traceId [{}] 业务SQl [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
                }
            } catch (SQLException e) {
                if (log.isErrorEnabled()) {
                    log.error("多发源端[{}]到目标[{}]业务SQL执行失败，traceId [{}] 多发消息 [{}] 错误信息 [{}]",
                            multiQueryResult.getSourceDialect(),
                            multiQueryResult.getTargetDialect(),
                            multiQueryResult.getTraceId(),
                            Json2Utils.toJson(multiQueryResult),
                            ExceptionUtils.getStackTrace(e));
                }
                exceptionOccur = e;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("多发源端 [{}] 到目标 [{}] 业务SQL执行完成，traceId [{}] 执行顺序 [{}] 业务SQL [{}]",
                    multiQueryResult.getSourceDialect(),
                    multiQueryResult.getTargetDialect(),
                    multiQueryResult.getTraceId(),
                    multiQueryResult.getBizSqlSequence(),
                    multiQueryResult.getBizBindVarReplacedSql());

        }
        // Same wrapping as execute, including the DTO as JSON.
        if (Objects.nonNull(exceptionOccur)) {
            throw new SQLException(String.format("多发源端[%s]到目标[%s]业务SQL串行执行失败，" +
                            "traceId [%s] 多发消息 [%s] 错误信息 [%s]",
                    multiQueryResult.getSourceDialect(),
                    multiQueryResult.getTargetDialect(),
                    multiQueryResult.getTraceId(),
                    Json2Utils.toJson(multiQueryResult),
                    ExceptionUtils.getStackTrace(exceptionOccur)));
        }
        return execute;
    }

    /**
     * 查询表配置的同步字段
     * @param syncTable 小写表名
     * @return 没有配置时为 null 或空列表
     */
    public static List<String> getSyncTableColumns(String syncTable) {
        ParamConfigUtils paramConfigUtils = ParamConfigUtils.getInstance();
        String tenantName = MultiProperties.getMultiTenantName();
        List<String> columns = paramConfigUtils.getTableColumns(tenantName, "agent.tablecols", syncTable);
        if (CollectionUtils.isEmpty(columns)) {
            // Only an empty or null tenant result triggers the fallback, so a tenant entry fully
            // overrides the static configuration for that table.
            columns = MultiProperties.SEND_UKSYNC_TABLE_COLS.get(syncTable);
        }
        return columns;
    }

    /**
     * 从插入SQL中提取配置的同步字段值, 并发送同步消息
     * @param delegate 原sql执行对象
     * @param syncResult 同步数据参数信息
     */
    private static void doReturningDataSync(Connection connection, PreparedStatement delegate,
                                            String tableName, String insertSql, MultiQueryResultDTO syncResult) {
        // A null table name becomes an empty string, which is then used as the lookup key.
        String syncTable = "";
        if (tableName != null) {
            syncTable = tableName.toLowerCase();
        }
        // No configured columns means no message at all.
        List<String> columns = getSyncTableColumns(syncTable);
        if (columns == null || columns.isEmpty()) {
            // 未设置需要提取返回值的字段，跳过
            return;
        }

        // 提取SQL中插入字段值和插入字段名
        SqlParserExtractor.ExtractResult extractData = SqlParserExtractor.extractConstValues(insertSql);
        // Nothing parsed, no column names or no value rows ends the sync.
        if (extractData == null || extractData.getColumnNames() == null || extractData.getColumnNames().isEmpty()
                || extractData.getValueGroups() == null || extractData.getValueGroups().isEmpty()) {
            return;
        }
        // Every value row must have one value per column name; for columns (a, b) with a row
        // holding one value the whole sync stops, even if other rows are well formed.
        for (List<String> valueGroup : extractData.getValueGroups()) {
            if (valueGroup.size() != extractData.getColumnNames().size()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("提取出来的列名和列值长度不一致，请检查表%s同步配置, valueGroup:%s, extractData:%s",
                            tableName, Json2Utils.toJson(valueGroup), Json2Utils.toJson(extractData)));
                }
                return;
            }
        }
        // 第一个同步字段作为自增列候选
        String firstColumnName = columns.get(0);
        // 检查是否是自增列
        if (syncResult.getTargetDialect() != null && syncResult.getTargetDialect().equalsIgnoreCase(DbType.DM.name())) {
            // The result is cached per table, so only the first insert into a table queries the
            // catalogue.
            boolean isAutoIncrement = isDmAutoIncrementColumn(connection, syncTable, firstColumnName);
            if (isAutoIncrement) {
                syncResult.setAutoIncrementFlag(1);
                // The flag is already set when a multi-row insert is rejected here, but the method
                // returns before sending anything.
                if (extractData.getValueGroups().size() > 1) {
                    log.warn("插入提取数据超过一行，多行插入不支持自增键同步，表名: {}", tableName);
                    return;
                }
                if (extractData.getValueGroups().isEmpty()) {
                    log.warn("插入提取数据为空，表名：{}", tableName);
                    return;
                }
                // 检查插入字段中是否已包含自增列
                boolean containsAutoIncrementColumn = false;
                for (String columnName : extractData.getColumnNames()) {
                    if (firstColumnName.equalsIgnoreCase(columnName)) {
                        containsAutoIncrementColumn = true;
                        break;
                    }
                }
                // When the insert lists the column itself its value is already in the rows;
                // otherwise the session's last identity fills it in.
                if (!containsAutoIncrementColumn) {
                    try {
                        // Runs on the same connection right after the business insert, so the
                        // value belongs to that insert's session; a SQLException is logged and the
                        // sync continues without the column.
                        Long lastInsertIdVal = getDmSessionLastIdentity(connection);
                        if (lastInsertIdVal == null) {
                            log.warn("表{}获取的自增值为NULL，确认配置是否正常 ", tableName);
                        } else {
                            // 添加自增列及值
                            extractData.getColumnNames().add(0, firstColumnName);
                            // 自增值放在首组值的开头
                            extractData.getValueGroups().get(0).add(0, String.valueOf(lastInsertIdVal));
                        }
                    } catch (SQLException e) {
                        log.warn("表{} 无法获取自增ID", tableName, e);
                    }
                }
            }
        }
        // 校验每一列是否都能在插入提取数据中找到, 并找到每一列对应的下标列表
        List<Integer> positionList = new ArrayList<>();
        // For each configured column, records its index in the parsed names; configured [id, code]
        // against parsed [name, id, code] gives positions [1, 2].
        for (String targetColumn : columns) {
            int pos = 0;
            for (String columnName : extractData.getColumnNames()) {
                if (targetColumn.equalsIgnoreCase(columnName)) {
                    positionList.add(pos);
                    break;
                }
                // When the inner loop ends without a match, pos equals the number of parsed names,
                // which the next check detects.
                pos++;
            }
            // 如果没找到对应字段，就跳过同步
            if (pos >= extractData.getColumnNames().size()) {
                // A configured column absent from the insert abandons the sync, so partial rows
                // are never sent.
                return;
            }
        }
        // 处理同步数据
        MultiJdbcUtils.handleReturnSyncResultSet(syncTable, columns, positionList, extractData, syncResult);
        // 发送同步消息
        sendSyncMessage(syncResult);
    }

    /**
     * 获取带返回字段语法的同步数据, 并发送同步消息
     * @param syncData 语法同步信息
     * @param statement 原sql执行对象
     * @param syncResult 同步数据参数信息
     */
    private static void doReturningDataSync(SyncDataParamater syncData,
                                            Statement statement,
                                            MultiQueryResultDTO syncResult) {
        boolean gotData = MultiJdbcUtils.getReturingData(syncData, statement,
                syncResult.getBizSql(), syncResult);
        if (gotData) {
            // 发送同步消息
            sendSyncMessage(syncResult);
        }
    }

    /**
     * Skipped entirely, apart from sending the DTO as is, when a failure description already
     * exists; otherwise the delegate's update count becomes the affected rows before the after
     * query runs.
     */
    private static void doMultiAfterQuery(Connection connection, Statement delegate,
                                          MultiQueryResultDTO multiQueryResult, long start,
                                          SqlInfo sqlInfo, List<MultiCompletableFuture> multiFutures,
                                          Boolean sourceQuery) throws SQLException {
        if (!sendMessageBeforeQuery(multiQueryResult)) {
            // JDBC returns -1 here when the last result was a result set or there are no more
            // results.
            multiQueryResult.setBizSqlAffectedRows(delegate.getUpdateCount());
            MultiJdbcUtils.doPreparedQuery(connection, sqlInfo.getAfterSql(), multiQueryResult,
                    multiFutures, sourceQuery);
            if (log.isDebugEnabled()) {
                log.debug("多发后查询执行成功 traceId [{}] SQL [{}] 耗时 [{}] 微秒 ",
                        multiQueryResult.getTraceId(), sqlInfo.getAfterSql(),
                        TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
            }
        }
    }

    /**
     * Does not throw SQLException, so a problem in the before query does not stop the business DML
     * that follows.
     */
    private static void doMultiBeforeQuery(Connection connection,
                                           MultiQueryResultDTO multiQueryResult,
                                           long start, SqlInfo sqlInfo,
                                           List<MultiCompletableFuture> multiFutures,
                                           Boolean sourceQuery) {
        if (!sendMessageBeforeQuery(multiQueryResult)) {
            // Tags the DTO as a before query so the comparison side can pair it with the after
            // query copy.
            multiQueryResult.setCompareKind(CompareKindEnum.BEFORE_QUERY.name());
            MultiJdbcUtils.doPreparedQuery(connection, sqlInfo.getBeforeSql(), multiQueryResult,
                    multiFutures, sourceQuery);
            if (log.isDebugEnabled()) {
                log.debug("多发前查询执行成功 traceId [{}] SQL [{}] 耗时 [{}] 微秒 ",
                        multiQueryResult.getTraceId(), sqlInfo.getBeforeSql(),
                        TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
            }
        }
    }

    /**
     * A non-blank status description means an earlier step failed; the DTO is sent as is and true
     * tells the caller to skip its query.
     */
    private static boolean sendMessageBeforeQuery(MultiQueryResultDTO multiQueryResult) {
        if (StringUtils.isNotBlank(multiQueryResult.getStatusDescription())) {
            sendMessage(multiQueryResult);
            return true;
        }
        return false;
    }

    /**
     * Prepared form of executeMultiplex: the primary runs first with no sync parameters, then each
     * pseudo prepared statement on its own pool, then the wait and optional end notice.
     */
    public static boolean executePreparedMultiplex(Connection connection, PreparedStatement delegate,
                                                   List<PseudoMultiPreparedStatement> delegateMulti,
                                                   MultiQueryResultDTO multiQueryResult) throws SQLException {
        List<MultiCompletableFuture> multiFutures = new ArrayList<>();
        // 先在主集群执行sql
        boolean execute = executePrepared(connection, delegate,
                multiQueryResult, multiFutures, true,null);
        // 在其他库异步执行sql
        String traceId = multiQueryResult.getTraceId();
        for (PseudoMultiPreparedStatement preparedStatement : delegateMulti) {
            // Uses a colon before the suffix, so these pools differ from those of executeMultiplex
            // for the same dialect pair.
            String targetKey = preparedStatement.getSourceDialect().name() + "2" +
                    preparedStatement.getTargetDialect().toString() + ":目标库异步执行";
            ExecutorService pool = getOrCreateTargetPool(targetKey);
            CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                try {
                    log.debug("多发源端[{}]到目标[{}]目标库异步执行处理开始，traceId [{}] SQL [{}]",
                            preparedStatement.getSourceDialect().name(),
                            preparedStatement.getTargetDialect().toString(),
                            traceId,
                            multiQueryResult.getBizSql());
                    // Targets execute their own bound parameters with the trace id; failures are
                    // caught inside the task and only logged.
                    preparedStatement.execute(true, traceId);
                    log.debug("多发源端[{}]到目标[{}]目标库异步执行处理结束，traceId [{}] SQL [{}]",
                            preparedStatement.getSourceDialect().name(),
                            preparedStatement.getTargetDialect().toString(),
                            traceId,
                            multiQueryResult.getBizSql());
                    return String.format("多发源端[%s]到目标[%s]目标库异步执行处理完成",
                            preparedStatement.getSourceDialect().name(),
                            preparedStatement.getTargetDialect().toString());
                } catch (Exception e1) {
                    log.error("多发源端[{}]到目标[{}]目标库异步执行失败 traceId [{}] SQL [{}] " +
                                    " 异常信息 [{}]",
                            preparedStatement.getSourceDialect().name(),
                            preparedStatement.getTargetDialect().toString(),
                            multiQueryResult.getTraceId(),
                            multiQueryResult.getBizSql(),
                            ExceptionUtils.getStackTrace(e1));
                    return String.format("多发源端[%s]到目标[%s]目标库异步执行处理失败",
                            preparedStatement.getSourceDialect().name(),
                            preparedStatement.getTargetDialect().toString());
                }
            }, pool);
            multiFutures.add(new MultiCompletableFuture(targetKey, future));
        }
        if (log.isDebugEnabled()) {
            log.debug("开始同步等待源库的查询结果集异步遍历以及目标库的异步执行是否都处理完毕,traceId [{}] SQL [{}]",
                    multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
        }
        for (MultiCompletableFuture future : multiFutures) {
            try {
                if (future.getFuture() != null) {
                    future.getFuture().get();
                }
            } catch (Exception e) {
                log.error("[{}]目标库异步执行异常: {}",
                        future.getTargetKey(),ExceptionUtils.getStackTrace(e));
            }
        }
        if (!MultiProperties.isFilterDriverCompareMode()) {
            // 所有目标库执行完毕，告知数据比对结束本次请求
            //推送失败，正常返回
            boolean pushSuccess = doFunctionCallEndNotify(traceId);
            if (!pushSuccess && log.isErrorEnabled()) {
                log.error("接口结束标记推送失败, traceId [{}] SQL [{}]",  multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("多发执行完成,等待比对结果, traceId [{}] SQL [{}]",
                    multiQueryResult.getTraceId(), multiQueryResult.getBizSql());
        }
        return execute;
    }

    /**
     * Path appended to the configured compare service URL.
     */
    private static final String FUNCTION_CALL_END_URL = "/compare/functionCallEnd";
    /**
     * Posts a DTO created only from the trace id and reports success only when the response body
     * is exactly "success"; any other body, including null, gives false.
     */
    public static boolean doFunctionCallEndNotify(String traceId) {
        String functionCallEndUrl = MultiProperties.getCompareServiceUrl() + FUNCTION_CALL_END_URL;
        String message = JSON.toJSONString(MultiQueryResultDTO.createForTraceId(traceId));
        // An empty header map is passed, so only whatever HttpClientUtils adds for JSON is sent.
        String responseBody = HttpClientUtils.postJson(functionCallEndUrl, message, new HashMap<>(0));
        return "success".equals(responseBody);
    }

    /**
     * Stores each bound parameter by index only when parameter collection or comparison sending is
     * on; the map is what later lets placeholders be replaced with real values.
     */
    public static void collectPreparedParameter(TreeMap<Integer, PreparedParameter> bindVariableMap,
                                                String methodName, int parameterIndex,
                                                Object paramValue, int sqlDataType) {
        //必须要参数收集，才能将sql占位符替换为真实参数值
        if (Transformer.COLLECT_PARAMS || MultiProperties.getSendCompareService()) {
            PreparedParameter preparedParameter = PreparedParameter.builder().methodName(methodName)
                    .parameterIndex(parameterIndex).x(paramValue).vendorTypeNumber(sqlDataType).build();
            // Setting the same index twice keeps the last value, and the TreeMap keeps parameters
            // in ascending index order.
            bindVariableMap.put(parameterIndex, preparedParameter);
        }
    }

    /**
     * Copies the input character by character, writing each character with code 39 twice, so an
     * input holding one such character comes out one character longer; a null input fails on
     * length().
     */
    static String escapeString(String in) {
        StringBuilder out = new StringBuilder();
        int length = in.length();
        for (int i = 0; i < length; ++i) {
            char c = in.charAt(i);
            if (c == 39) {
                out.append(c);
            }

            out.append(c);
        }

        return out.toString();
    }

    /**
     * Returns the transform result even when its state is not success, after a warning, and
     * returns null when the transform throws.
     */
    public static ReturnParameter getReturnParameter(String sql, String rawBizSql,
                                                     DbType sourceDialect, DbDialect targetDialect) {
        ReturnParameter returnParameter = null;
        VariableParameter variableParameter = buildDmlDqlParameter(sql, rawBizSql,
                sourceDialect.name(), targetDialect.getType().name());
        try {
            // The target is passed as its DbType name, unlike doDml2Dql, which uses
            // DbDialect.getTypeName on the result's string.
            returnParameter = Transformer.getDqlByDml(variableParameter);
            if (!SqlState.SUCCESS.getState().equals(returnParameter.getState())) {
                if (log.isWarnEnabled()) {
                    log.warn("unisqlDmlDeriveDqlException  error is:{}",returnParameter.getMessage());
                }
            }
        } catch (Exception exception) {
            if (log.isErrorEnabled()) {
                String msg = ErrorMessages.format(ErrorMessages.LTU0008,
                        new String[]{sourceDialect.name(),
                                targetDialect.getType().name(), sql});
                log.error(msg, exception);
            }
        }
        if(log.isDebugEnabled()){
            log.info("多发执行前后查询转换完成 traceId [{}] 返回值 [{}]",getCurrentTraceId(), Json2Utils.toJson(returnParameter));
        }
        return returnParameter;
    }

    // 缓存的消息发送方法
    static volatile Method sendMessageMethod;
    /**
     * Before sending, copies onlyCount and table name into the nested result set so the serialised
     * message carries them there too.
     */
    public static void sendMessage(MultiQueryResultDTO multiQueryResultDTO) {
        try {
            if (Objects.nonNull(multiQueryResultDTO.getMultiQueryResultSet())) {
                multiQueryResultDTO.getMultiQueryResultSet().setOnlyCount(multiQueryResultDTO.getOnlyCount());
                multiQueryResultDTO.getMultiQueryResultSet().setBizSqlTableName(multiQueryResultDTO.getBizSqlTableName());
            }
            // The sender method is looked up once and cached in a volatile field; threads racing
            // on the first call each look it up and store the same method.
            if (sendMessageMethod == null) {
                Class<?> clazz = Class.forName("com.wellebex.lightdb.unisql.utils.MessageUtil");
                sendMessageMethod = clazz.getMethod("sendMessage", String.class);
            }
            // Invoked as a static method with the DTO as JSON.
            sendMessageMethod.invoke(null, Json2Utils.toJson(multiQueryResultDTO));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including an exception thrown by the sender itself, escape as
            // RuntimeException, also from the catch blocks in the execute methods that call this.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends an insert's sync data to the UUID client sender looked up by reflection; any exception
     * is swallowed and logged at debug level, so a failure never affects the business statement.
     */
    public static void sendSyncMessage(MultiQueryResultDTO multiQueryResultDTO) {
        try {
            String typeInsert = "INSERT";
            // The lookup happens even when the message will not be sent, so a missing class is
            // logged for every call.
            if (sendToUuidClientMethod == null) {
                Class<?> clazz = Class.forName("com.wellebex.lightdb.unisql.utils.UuidClientUtil");
                sendToUuidClientMethod = clazz.getMethod("sendMessage", String.class);
            }
            // 仅无状态的INSERT语句发送UUID消息
            if (multiQueryResultDTO.getState() == null && typeInsert.equals(multiQueryResultDTO.getBizSqlOperationType())) {
                // 转换为UUID消息
                UuidClientRequest uuidRequest = new UuidClientRequest();
                uuidRequest.setTraceId(multiQueryResultDTO.getTraceId());
                uuidRequest.setBizSqlSequence(multiQueryResultDTO.getBizSqlSequence());
                uuidRequest.setBizSqlTableName(multiQueryResultDTO.getBizSqlTableName());
                uuidRequest.setMultiQueryResultSet(multiQueryResultDTO.getMultiQueryResultSet());
                uuidRequest.setBizSql(multiQueryResultDTO.getBizSql());
                uuidRequest.setBizBindVarReplacedSql(multiQueryResultDTO.getBizBindVarReplacedSql());
                uuidRequest.setTargetDialect(multiQueryResultDTO.getTargetDialect());
                uuidRequest.setSourceDialect(multiQueryResultDTO.getSourceDialect());
                uuidRequest.setBizUrl(multiQueryResultDTO.getUrl());
                uuidRequest.setBatchFlag(multiQueryResultDTO.getBatchFlag());
                uuidRequest.setAutoIncrementFlag(multiQueryResultDTO.getAutoIncrementFlag());
                // Only the fields copied above are sent, not the whole DTO, and only when state is
                // null and the operation type is exactly "INSERT".
                sendToUuidClientMethod.invoke(null, Json2Utils.toJson(uuidRequest));
            }
        } catch (Exception e) {
            // 不抛出异常，只记录日志
            log.debug("向 UUID 发送消息失败，多发 INSERT 场景下可能会导致插入记录的 ID 不同。异常：{}", e.toString());
        }
    }

    /**
     * 缓存的UUID客户端消息发送方法
     */
    static volatile Method sendToUuidClientMethod;

    /**
     * Checks the initialisation flag first; with comparison sending off it just sets the flag so
     * later calls return at once.
     */
    public static void tryInitUuidClient(String url, Properties jdbcProperties, Properties jdbcInfo) {
        if (uuidClientInitialized) {
            return;
        }
        // 未开启发送比对服务时无需初始化uuidclient
        if (!MultiProperties.getSendCompareService()) {
            log.debug("MultiProperties.getSendCompareService 未开启发送比对服务，" +
                    "说明不是多发场景，不初始化 UUID 客户端，设置 uuidClientInitialized=true 不再初始化");
            uuidClientInitialized = true;
            return;
        }
        // Both dialect names come from jdbcProperties; jdbcInfo and url are not read in this
        // method.
        String sourceDialect = jdbcProperties.getProperty("sourceDialect");
        String targetDialect = jdbcProperties.getProperty("targetDialect");

        if (StringUtils.equals(sourceDialect, targetDialect)) {
        }
        uuidClientInitialized = true;
    }

    /**
     * Loads a map from schema and table to UUID column name out of a configuration table reached
     * through the given DataSource; lookups fail until updateTable has run once.
     */
    private static class UuidClient {
        private static final Logger log = LoggerFactory.getLogger(UuidClient.class);
        private final DataSource sourceDatabaesDataSource;
        private volatile Map<String, String> uuidColumnMap;
        private final String configQuerySql;
        private final String configTableName;

        public UuidClient(DataSource sourceDatabaesDataSource, String configTableName){
            this.sourceDatabaesDataSource = sourceDatabaesDataSource;
            this.configTableName = configTableName;
            // The configured table name is placed directly into the query text, which reads three
            // named columns.
            this.configQuerySql = "select " +
                    "schema_name, " +
                    "table_name, " +
                    "uuid_column_name " +
                    "from " +
                    configTableName;
            this.uuidColumnMap = null;
        }

        public void init() throws SQLException {
            updateTable();
        }

        /**
         * Synchronized so reloads do not overlap; a failing connection, statement or query throws
         * SQLException and keeps the previous map.
         */
        public synchronized void updateTable() throws SQLException {
            int initialMapSize = 64;
            try (Connection connection = sourceDatabaesDataSource.getConnection()) {
                if (connection == null) {
                    log.error("获取数据库连接失败，无法更新uuid映射表");
                    throw new SQLException("数据库连接为空");
                }

                try (Statement statement = connection.createStatement()) {
                    if (statement == null) {
                        log.error("创建Statement失败，无法更新uuid映射表");
                        throw new SQLException("Statement创建失败");
                    }

                    try (ResultSet resultSet = statement.executeQuery(configQuerySql)) {
                        // Filled into a local map and published at the end, so readers of the
                        // volatile field see either the old or the complete new map, never a
                        // partly filled one.
                        Map<String, String> tempMap = new HashMap<>(initialMapSize);

                        while (resultSet.next()) {
                            String schemaName = resultSet.getString("schema_name");
                            String tableName = resultSet.getString("table_name");
                            String uuidColumnName = resultSet.getString("uuid_column_name");

                            // 防止tableName和uuidColumnName为空
                            if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(uuidColumnName)) {
                                log.warn("Skipping record with empty tableName or uuidColumnName. " +
                                                "schemaName: {}, tableName: {}, uuidColumnName: {}",
                                        schemaName, tableName, uuidColumnName);
                                continue;
                            }

                            // Rows sharing a schema and table overwrite earlier ones, so the last
                            // row read wins.
                            String key = makeKey(schemaName, tableName);
                            tempMap.put(key, uuidColumnName);
                        }

                        uuidColumnMap = tempMap;
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException before the first successful load; afterwards an unknown
         * table gives an empty Optional.
         */
        public Optional<String> getUuidColumn(String schemaName, String tableName) {
            if (uuidColumnMap == null) {
                throw new IllegalStateException("UUID column map is not initialized. Please call updateTable() to update it.");
            }

            String mapKey = makeKey(schemaName, tableName);
            return Optional.ofNullable(uuidColumnMap.get(mapKey));
        }

        /**
         * Joins schema and table with a colon; "app" and "orders" give "app:orders", while a null
         * or empty schema gives ":orders".
         */
        private static String makeKey(String schemaName, String tableName) {
            String delimiter = ":";
            if (StringUtils.isEmpty(schemaName)) {
                return delimiter + tableName;
            }
            return schemaName + delimiter + tableName;
        }
    }

    /**
     * Same reflection pattern as sendMessage for interface results, but the class and method are
     * looked up on every call without caching.
     */
    public static void sendMessage(MultiInterfaceResultDTO multiQueryResultDTO) {
        try {
            Class<?> clazz = Class.forName("com.wellebex.lightdb.unisql.utils.MessageInterfaceUtil");
            Method targetMethod = clazz.getMethod("sendMessage", String.class);
            targetMethod.invoke(null, Json2Utils.toJson(multiQueryResultDTO));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断达梦表的自增列是否为指定列
     *  - 使用IDENTIFY_COLUMN_MAP缓存每个表的自增列检测结果，避免重复查询。
     *  - 关闭ResultSet和Statement时的异常只记录日志。
     */
    private static boolean isDmAutoIncrementColumn(Connection connection, String tableName, String columnName) {
        try {
            // 先查询缓存
            if (IDENTIFY_COLUMN_MAP.containsKey(tableName)) {
                // An empty cached value marks a table without an auto-increment column and never
                // equals a real column name.
                String cachedColumn = IDENTIFY_COLUMN_MAP.get(tableName);
                if (cachedColumn == null) {
                    return false;
                }
                return cachedColumn.equalsIgnoreCase(columnName);
            }

            String sql;
            String[] params;
            // A dotted name is split at the first dot into owner and table, both upper-cased:
            // "app.orders" becomes owner "APP" and table "ORDERS", and "a.b.c" becomes owner "A"
            // and table "B.C".
            if (tableName.contains(".")) {
                // 如果表名包含 OWNER，按 OWNER 和表名查询
                String[] parts = tableName.split("\\.", 2);
                String owner = parts[0];
                String table = parts[1];
                // The filter on column flags and the catalogue joins are passed to the database
                // unchanged; both parameters are bound, not concatenated.
                sql = "SELECT a.NAME as COL_NAME FROM SYS.SYSCOLUMNS a, all_tables b, SYS.SYSOBJECTS c WHERE a.INFO2&0x01=0x01 AND a.ID = c.ID AND UPPER(b.OWNER) = ? AND c.NAME = b.TABLE_NAME AND UPPER(b.TABLE_NAME) = ?";
                params = new String[]{owner.toUpperCase(), table.toUpperCase()};
            } else {
                // 如果表名不包含 OWNER，按当前用户查询
                sql = "SELECT a.NAME as COL_NAME FROM SYS.SYSCOLUMNS a, all_tables b, SYS.SYSOBJECTS c WHERE a.INFO2&0x01=0x01 AND a.ID = c.ID AND b.OWNER = USER() AND c.NAME = b.TABLE_NAME AND UPPER(b.TABLE_NAME) = ?";
                params = new String[]{tableName.toUpperCase()};
            }

            // Closed in the finally block below, together with the result set, with close errors
            // only logged.
            PreparedStatement statement = connection.prepareStatement(sql);
            ResultSet resultSet = null;
            try {
                for (int i = 0; i < params.length; i++) {
                    statement.setString(i + 1, params[i]);
                }
                resultSet = statement.executeQuery();
                List<String> autoIncrementColumns = new ArrayList<>();
                while (resultSet.next()) {
                    autoIncrementColumns.add(resultSet.getString("COL_NAME"));
                }

                // Several matches are only logged; the first returned column is the one cached and
                // compared.
                if (autoIncrementColumns.size() > 1) {
                    log.warn("表 {} 存在多个自增列: {}", tableName, autoIncrementColumns);
                }

                // 更新缓存
                if (autoIncrementColumns.isEmpty()) {
                    // Caches the negative result as an empty string, since the map cannot store
                    // null.
                    IDENTIFY_COLUMN_MAP.put(tableName, "");
                    return false;
                } else {
                    // The cache key is the table name as passed, so "Orders" and "orders" are
                    // cached separately.
                    String autoColumn = autoIncrementColumns.get(0);
                    IDENTIFY_COLUMN_MAP.put(tableName, autoColumn);
                    return autoColumn.equalsIgnoreCase(columnName);
                }
            } finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException e) {
                        log.error("关闭ResultSet失败", e);
                    }
                }
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.error("关闭Statement失败", e);
                }
            }
        } catch (SQLException e) {
            // Covers failures to prepare or run the catalogue query.
            log.error("Error querying auto increment columns", e);
        }
        return false;
    }

    /**
     * 使用 SELECT @@IDENTITY FROM DUAL 获取当前会话最后生成的自增ID
     */
    public static Long getDmSessionLastIdentity(Connection conn) throws SQLException {
        String sql = "SELECT @@IDENTITY FROM DUAL";
        try (PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            // Returns null only when the query yields no row.
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw e; // 重新抛出异常，确保上层能够捕获并处理
        }
        return null;
    }
}
