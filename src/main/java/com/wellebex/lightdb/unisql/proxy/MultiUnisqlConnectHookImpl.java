/*
 * Opens connections in one of two ways. A pseudo-multiplex connection is one underlying connection
 * wrapped with the set of dialects it takes part in. A multiplex connection pairs a native source
 * connection with one wrapped connection for each selected target datasource. Target datasources
 * come from a properties file of multiplex.<dialect>.url, username and password groups, loaded
 * lazily into static caches, or are replaced at run time by setJdbcMultiDatasource once each
 * passes a live connection check. The three caches (datasource map, default schema per dialect,
 * dialect list) are shared by every instance; loading and reloading hold the class lock, reads do
 * not. Class loading may also load table column metadata when auto-load is on.
 */
package com.wellebex.lightdb.unisql.proxy;

import com.wellebex.lightdb.unisql.constant.ErrorMessages;
import com.wellebex.lightdb.unisql.golang.Transformer;
import com.wellebex.lightdb.unisql.model.ConnectionConfig;
import com.wellebex.lightdb.unisql.model.ConnectionInfoDTO;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.DiagnosticReporter;
import com.wellebex.lightdb.unisql.model.JdbcProperties;
import com.wellebex.lightdb.unisql.model.Mode;
import com.wellebex.lightdb.unisql.model.MultiDiagnosticCollectors;
import com.wellebex.lightdb.unisql.model.MultiProperties;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlConnection;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlDriver;
import com.wellebex.lightdb.unisql.proxy.multijdbc.MultiConnection;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiConnection;
import com.wellebex.lightdb.unisql.utils.Json2Utils;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import multiplexshaded.org.apache.commons.lang3.StringUtils;
import multiplexshaded.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiUnisqlConnectHookImpl implements UnisqlConnectHook {
    private static final Logger log = LoggerFactory.getLogger(MultiUnisqlConnectHookImpl.class);
    private static final String JDBC_PROPERTY_USER_NAME = "username";

    /**
     * Name of the URL parameter listing explicit multiplex targets, comma separated, as in
     * MYSQL,ORACLE; blank or absent means every configured datasource is used.
     */
    public static final String MULTIPLEX_TARGET_DIALECTS = "multiplexTargetDialects";

    /**
     * Key looked up in the connect Properties (not in the URL) for a map from target dialect to
     * the schema name to use for it.
     */
    public static final String MULTIPLEX_TARGET_SCHEMA_NAMES =  "multiplexTargetSchemaNames";

    public static final String MULTIPLEX_TARGET_DIALECTS_PREFIX =  "&multiplexTargetDialects=";
    /**
     * Datasource cache keyed by dialect.toString() + ":" + schemaName, so one dialect can hold
     * several schemas; every get, put and contains builds the key the same way.
     */
    private static final ConcurrentHashMap<String, JdbcProperties> JDBC_PROPERTIES_MULTI =  new ConcurrentHashMap<>();

    /**
     * Schema name per target dialect, filled only while parsing the properties file; when one
     * dialect has several groups in the file, the last group parsed wins.
     */
    private static final ConcurrentHashMap<DbDialect, String> JDBC_PROPERTIES_DEFAULT_SCHEMA =  new ConcurrentHashMap<>();

    /**
     * Dialects in the order they were first put into the datasource cache; a copy-on-write list,
     * so readers can iterate it while puts run.
     */
    private static final List<DbDialect> JDBC_PROPERTIES_MULTI_DB_DIALECTS =  new CopyOnWriteArrayList<>();


    static {
        // 参数设置了自动加载配置时，尝试加载元数据
        tryInitMetadata();
    }

    /**
     * Runs once, from the static initializer, so it happens before any connect on this class.
     */
    private static void tryInitMetadata() {
        if (MultiProperties.AUTO_LOAD_CONFIG) {
            List<ConnectionConfig> configs = MultiProperties.getMetaDataConnectConfigs();
            if (configs.isEmpty()) {
                log.warn("配置了元数据加载参数但是解析失败, 请核实配置");
                return;
            }
            // 尝试对支持的数据库初始化元数据信息
            for (final ConnectionConfig config : configs) {
                // Each config is tried in its own try block, so one failing database is logged and
                // the rest still load.
                try {
                    log.info("加载元数据：host: {}, port {} , dbname: {} , targetDialect: {}, schemas: {}",
                            config.getHost(), config.getPort(), config.getDbname(),config.getTargetDialect(),config.getSchemas());
                    // 初始化表字段类型信息
                    Transformer.initTableColumnMetas(config);
                } catch (Throwable e) {
                    // 这里不管数据库列表配置的是否准确，只要尝试加载就行
                    log.warn("加载元数据失败", e);
                }
            }
        }
    }


    /**
     * Claims every URL, so the choice between real and pseudo multiplexing is made entirely inside
     * connect.
     */
    @Override
    public boolean supports(String url, Properties info) {
        return true;
    }

    /**
     * Real multiplexing needs mode=multiplex, and also needs either a run mode other than exactly
     * AUTOTEST or autoTestInitMetaData set; every other case goes to the pseudo path. The real
     * path selects target datasources and opens them all through getMultiConnection.
     */
    @Override
    public Connection connect(String url, Properties info, UnisqlConnectHookContext context) throws SQLException {
        // 加载多发配置
        String propMultiConfigurationPath = MultiProperties.getPropMultiConfigurationPath();

        Properties urlProps = UnisqlConnectHookContext.parseUrl(url);
        Mode mode = Mode.of(urlProps.getProperty("mode"));
        int runWhatInteger = MultiProperties.getRunWhatInteger();
        // Bit test: any run mode whose flags include the AUTOTEST bit counts as an automatic test
        // run, even when other bits are set too.
        boolean isRunAutoTest = (runWhatInteger & MultiProperties.AUTOTEST) != 0;
        //windows环境直接收集
        boolean isWindows = UnisqlCommonUtils.isWindows();

        //多发读取本地多发文件时 收集
        boolean isRealMultiplex = mode == Mode.MULTIPLEX;

        //当需要发送比较服务时 收集
        boolean isSendCompareService = MultiProperties.getSendCompareService();

        // 自动测试执行脚本不收集diagnostic日志
        if (!isRunAutoTest && (isWindows || isRealMultiplex || isSendCompareService)){
            // 立即启动排障上报线程
            try {
                // The same reporter is registered with both collectors before its scheduler
                // starts.
                DiagnosticReporter reporter = DiagnosticReporter.getInstance();
                MultiDiagnosticCollectors.getMultiplexPropertiesInstance().register(reporter);
                MultiDiagnosticCollectors.getMultiplexUrlRequestInstance().register(reporter);
                reporter.startScheduler();
            } catch (Exception ignore) {
                // A reporter that fails to start is only logged at debug level; the connection is
                // still opened.
                if(log.isDebugEnabled()){
                    log.debug("diagnostic reporter haven't started");
                }
            }
        }



        /*
         *三种连接方式说明
         * 单连接：无多发，无伪多发
         * 伪多发连接：多发（使用mode=multiplex连接），但是sourceDialect和targetDialect一致，直接连接单连接，不需要重写获取DatabaseMetaData类（数据库元数据对象，包含当前所连接数据库的各种信息）
         * 真多发连接：多发（使用mode=multiplex连接），且sourceDialect和targetDialect不一致，需要重写获取DatabaseMetaData类（元数据对象建立多发连接，会随着sql进行更改），直接自定义获取元数据的方法
         */
        if (mode == Mode.MULTIPLEX && (MultiProperties.getRunWhatInteger() != MultiProperties.AUTOTEST ||MultiProperties.autoTestInitMetaData)) {
            // The file must exist even when the cache is already filled, because connect checks
            // the path before it looks at the cache.
            if (!new File(propMultiConfigurationPath).exists()) {
                throw new IllegalStateException("多发数据源配置文件不存在，请检查路径 " + propMultiConfigurationPath);
            }

            if(MultiProperties.multiplex() && log.isInfoEnabled()){
                log.info("多发数据源路径 {}", propMultiConfigurationPath);
            }
            // 读取多发数据源
            if(JDBC_PROPERTIES_MULTI.isEmpty()){
                // The emptiness check here is unsynchronized; jdbcMultiProperties checks again
                // under the class lock, so concurrent first connects parse the file once.
                jdbcMultiProperties(propMultiConfigurationPath);
            }

            // Turns the driver's own URL prefix back into a plain jdbc: URL, which is used to find
            // the source type, the target driver and, later, the native connection.
            String replaceUrl = url.replace(UnisqlDriver.URL_PREFIX, "jdbc:");

            DbType sourceDbType = context.getSourceDbType(replaceUrl);
            Driver driver = context.getTargetDriver(replaceUrl, sourceDbType, null);

            //URL请求中获取参数多发目标库，及schemaName
            //多数据库模拟环境下，主动指定多发目标库，那么只连接该库
            //未主动指定多发目标库，默认连接配置文件中的所有库
            //如：MYSQL,ORACLE
            String multiplexTargetDialects = urlProps.getProperty(MULTIPLEX_TARGET_DIALECTS);
            //key:目标库 value:指定的schema名
            Object multiplexTargetSchemaNameObject = info.get(MULTIPLEX_TARGET_SCHEMA_NAMES);
            // Absent map means no per-dialect schema override, so each target falls back to its
            // default schema below.
            LinkedHashMap< DbDialect, String> multiplexTargetSchemaNameMap;
            if (multiplexTargetSchemaNameObject == null){
                multiplexTargetSchemaNameMap = new LinkedHashMap<>();
            }else {
                // The stored value is cast to this map type without a check; a value of another
                // type fails here with ClassCastException.
                multiplexTargetSchemaNameMap = (LinkedHashMap< DbDialect, String>) multiplexTargetSchemaNameObject;
            }

            //用TreeSet去重，防止用户多次指定同一数据库的不同版本信息多次建立连接
            Set<DbDialect> multiDbDialects = new TreeSet<>();
            // With an explicit list, the set holds the source dialect plus each listed one; a name
            // DbDialect rejects aborts connect with a message naming the URL and the bad entry.
            if (StringUtils.isNotBlank(multiplexTargetDialects)) {
                //将自己加入
                multiDbDialects.add(new DbDialect(sourceDbType));
                //只连接特定多发库；否则读取配置文件中所有的，默认全连
                multiDbDialects.addAll(Arrays.stream(multiplexTargetDialects.split(",")).map(dialect -> {
                    try {
                        return new DbDialect(dialect);
                    }catch (IllegalArgumentException e){
                        throw new IllegalArgumentException(ErrorMessages.format(ErrorMessages.MULTIPLEX_TARGET_DIALECTS_ERROR, replaceUrl, dialect));
                    }
                }).collect(Collectors.toList()));
            }

            // 补充多数据源
            Map<String, JdbcProperties> selectedJdbcProperties;
            // Non-empty only when the URL listed targets, because only that branch adds anything
            // to the set.
            if (!multiDbDialects.isEmpty()) {
                selectedJdbcProperties = new HashMap<>(16);

                multiDbDialects.forEach(rawDbDialect -> {
                    //不需要获取当前连接的连接池，因为在getMultiConnection方法时再获取
                    if (rawDbDialect.getType() == sourceDbType) {
                        return;
                    }

                    //进行数据库模拟的映射
                    DbDialect dbDialect = rawDbDialect;
                    // rawDbDialect is the dialect the caller asked for; dbDialect, possibly
                    // remapped by simulation, is the one looked up in the config cache.
                    String simulateDialect = MultiProperties.getSimulateMapping(dbDialect.toString());
                    if (StringUtils.isNotBlank(simulateDialect)) {
                        dbDialect = new DbDialect(simulateDialect);
                    }

                    //获取指定库 设置的 schema名
                    String schemaName = multiplexTargetSchemaNameMap.get(dbDialect);
                    //没有指定则已配置文件中的为准
                    if (StringUtils.isBlank(schemaName) && !MultiProperties.MULTI_DATASOURCE_SELF_MANAGE) {
                        // Blank schema with self-management off falls back to the schema recorded
                        // for this dialect when the file was parsed, or "" if none was recorded.
                        schemaName = getDefaultSchemaName(dbDialect);
                    }
                    //配置文件中配置的数据库信息如果存在于统一配置文件中 将配置文件中的添加至列表
                    if (jdbcMultiDatasourceContainsKey(dbDialect, schemaName)) {
                        JdbcProperties jdbcProperties = getJdbcMultiDatasource(dbDialect, schemaName);

                        // In simulation mode the config URL must not set targetDialect itself; the
                        // requested dialect is appended instead, so the connection keeps the
                        // requested dialect even though it uses the mapped dialect's datasource.
                        if (StringUtils.isNotBlank(simulateDialect)) {
                            if (jdbcProperties.getUrl().contains("targetDialect")) {
                                throw new IllegalArgumentException("模拟目标库模式下，不允许在数据库连接url上设置targetDialect属性，该属性由系统自动设置");
                            }
                            // The URL is changed on the result of copy(), not on the cached entry,
                            // so later lookups of the mapped dialect still see the config URL.
                            JdbcProperties copy = jdbcProperties.copy();
                            copy.setUrl(copy.getUrl() + "&targetDialect=" + rawDbDialect.toString());
                            jdbcProperties = copy;
                        }
                        // The result is keyed by the requested dialect, so two requested dialects
                        // mapped onto one config still get separate entries.
                        selectedJdbcProperties.put(rawDbDialect.toString() + ":"+ schemaName, jdbcProperties);
                    } else if (StringUtils.isBlank(schemaName)) {
                        // Two error cases: no schema could be found at all, versus a schema that
                        // has no datasource in the cache.
                        throw new NoSuchElementException(ErrorMessages.format(ErrorMessages.MULTIPLEX_SOURCE_DIALECT_NULL_ERROR, dbDialect.toString()));
                    } else {
                        throw new NoSuchElementException(ErrorMessages.format(ErrorMessages.MULTIPLEX_SOURCE_DIALECT_DBNAME_NULL_ERROR, dbDialect.toString(), schemaName));
                    }
                });
            } else {
                // No explicit targets: every cached datasource is used, and the dialect set
                // becomes the source plus each datasource's target dialect.
                selectedJdbcProperties = new HashMap<>(JDBC_PROPERTIES_MULTI);

                multiDbDialects.add(new DbDialect(sourceDbType));
                selectedJdbcProperties.forEach((key, jdbcProperties) -> multiDbDialects.add(jdbcProperties.getTargetDbDialect()));
            }

            // Only reachable when the cache is empty, for example when the file had no multiplex.
            // keys.
            if (selectedJdbcProperties.isEmpty()) {
                throw new IllegalStateException("多发数据源配置未匹配，请检查配置文件");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("读取多发数据源信息 [{}]", Json2Utils.toJson(selectedJdbcProperties));
                }
            }

            // multiDbDialects:建立多发连接的目标库信息
            return getMultiConnection(info, sourceDbType, selectedJdbcProperties, multiDbDialects,replaceUrl, driver, context);
        } else {
            return getPseudoMultiConnection(url, info, urlProps, mode, context);
        }
    }

    /**
     * Unlike the real path, unrecognized dialect names are dropped rather than rejected, and
     * without the URL parameter the set stays empty.
     */
    private Connection getPseudoMultiConnection(String url, Properties info, Properties urlProps, Mode mode, UnisqlConnectHookContext context) throws SQLException {
        Set<DbDialect> multiTargetDialects  = new HashSet<>();
        String sourceDialect = urlProps.getProperty("sourceDialect");
        String multiplexTargetDialects = urlProps.getProperty(MULTIPLEX_TARGET_DIALECTS);
        if (StringUtils.isNotBlank(multiplexTargetDialects)) {
            multiTargetDialects.add(new DbDialect(sourceDialect));
            //只连接多发库；否则读取配置文件中所有的，默认全连
            multiTargetDialects.addAll(Arrays.stream(multiplexTargetDialects.split(","))
                    .map(dialect ->
                    {
                        try{
                            return new DbDialect(dialect);
                        }catch (IllegalArgumentException e){
                            //不进行异常抛出，忽略无法识别的方言
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        if(log.isDebugEnabled()){
            log.debug("当前配置的数据库方言为：{}", String.join(",",multiTargetDialects.stream().map(d->d.toString()).collect(Collectors.toList())));
        }
        return pseudoMultiConnect(url, info, mode, multiTargetDialects, context);
    }

    /**
     * Treats a missing key and an empty value alike and throws IllegalArgumentException with the
     * given message.
     */
    private static String mustExists(Properties prop, String key, String msg){
        String property = prop.getProperty(key);
        if (property == null || property.isEmpty() ){
            throw new IllegalArgumentException(msg);
        }
        return property;
    }

    /**
     *  数据库模拟场景下，默认连接各个配置文件中配置的库，并且未主动指定sourceDialect参数，直接告知使用本库作为sourceDialect参数请求
     *  主动指定多发入参后，直接连接到指定的库
     */
    private MultiConnection getMultiConnection(Properties info, DbType sourceDbType, Map<String, JdbcProperties> selectedJdbcProperties, Set<DbDialect> multiDbDialects,
                                               String url, Driver driver, UnisqlConnectHookContext context) throws SQLException {
        // Target connections are opened first and the native source connection last. If any step
        // throws, every connection opened so far is closed and the original exception is rethrown,
        // so no partial set leaks.
        Connection nativeConnection = null;
        List<PseudoMultiConnection> connections = new ArrayList<>();

        try {
            for (JdbcProperties jdbcProperties : selectedJdbcProperties.values() ) {
                try {
                    //判断是否是伪多发，只有在非伪多发的情况，才建立多发连接
                    Properties prop = UnisqlConnectHookContext.parseUrl(jdbcProperties.getUrl());
                    // Each config URL must carry both sourceDialect and targetDialect; a missing
                    // one fails the whole multiplex connect.
                    String sourceDialect = mustExists(prop,"sourceDialect",
                            "url连接参数sourceDialect未指定，url连接串：" + jdbcProperties.getUrl());
                    String targetDialect = mustExists(prop,"targetDialect",
                            "url连接参数targetDialect未指定，url连接串：" + jdbcProperties.getUrl());
                    // Config entries whose source and target are both Oracle, or both MySQL, are
                    // skipped and get no connection, though their dialects may still be in
                    // multiDbDialects.
                    if ( (DbType.ORACLE.equals(DbType.of(sourceDialect)) && DbType.ORACLE.equals(DbType.of(targetDialect)))
                            || (DbType.MYSQL.equals(DbType.of(sourceDialect)) && DbType.MYSQL.equals(DbType.of(targetDialect))) ){
                        continue;
                    }

                    // The mode comes from the datasource's own URL, not from the request; with an
                    // empty URL, null is passed on as the mode.
                    Mode targetSourceMode = null;
                    if (StringUtils.isNotEmpty(jdbcProperties.getUrl())) {
                        Properties jdbcProps = UnisqlConnectHookContext.parseUrl(jdbcProperties.getUrl());
                        targetSourceMode = Mode.of(jdbcProps.getProperty("mode"));
                    }

                    // Appends sourceDialect as the connecting side's type name, for example
                    // ORACLE, whatever the config URL declared.
                    String multiplexUrl = jdbcProperties.getUrl() +
                            "&" + "sourceDialect" + "=" + sourceDbType.name();
                    // When the configured dialect has a version, targetVersion is appended if the
                    // URL lacks it and must match if present; for example a dialect version of 8.0
                    // with targetVersion=5.7 in the URL throws.
                    String targetVersion = prop.getProperty("targetVersion");

                    //判断是否需要添加targetVersion参数
                    if (jdbcProperties.getTargetDbDialect().getVersion() != null){
                        //添加targetVersion参数
                        if (StringUtils.isBlank(targetVersion)){
                            multiplexUrl += "&" + "targetVersion" + "=" + jdbcProperties.getTargetDbDialect().getVersion();
                        }else if (!StringUtils.equals(targetVersion,jdbcProperties.getTargetDbDialect().getVersion())){
                            throw new IllegalArgumentException( "url中targetVersion与数据源的targetDialect版本号不同，"+
                                    "url的targetVersion："+ targetVersion +"，数据源的targetDialect："+ jdbcProperties.getTargetDbDialect().getVersion());
                        }
                    }

                    // A null result is only logged and left out of the list; it does not fail the
                    // connect.
                    PseudoMultiConnection connection = pseudoMultiConnect(multiplexUrl, jdbcProperties.getProperties(), targetSourceMode,multiDbDialects, context);
                    if ( connection != null) {
                        log.info("源端[{}]到目标端[{}]多发连接建立成功，URL[{}]", sourceDbType, jdbcProperties.getTargetDialect(), jdbcProperties.getUrl());
                        connections.add(connection);
                    } else {
                        log.info("源端[{}]到目标端[{}]多发连接建立失败，URL[{}]", sourceDbType, jdbcProperties.getTargetDialect(), jdbcProperties.getUrl());
                    }
                } catch (SQLException e) {
                    if (log.isErrorEnabled()) {
                        log.error("源端[{}]到目标端[{}]多发连接建立失败，URL[{}]", sourceDbType, jdbcProperties.getTargetDialect(), jdbcProperties.getUrl(), e);
                    }

                    // Rethrown as a new SQLException whose message embeds the full stack trace of
                    // e, which ends the loop and triggers the cleanup below.
                    throw new SQLException(String.format("源端[%s]到目标端[%s]多发连接建立失败，URL[%s]:%s", sourceDbType, jdbcProperties.getTargetDialect(), jdbcProperties.getUrl(), ExceptionUtils.getStackTrace(e)));
                }
            }

            String sourceDbName = null;
            try{
                // The native connection goes through the target driver picked from the source URL,
                // after the context rewrites the URL.
                nativeConnection = driver.connect(context.replaceJdbcUrl(url), info);
                // For Oracle, Oracle 19c and DM the source schema is the user from info; otherwise
                // it is read from the URL.
                sourceDbName = getSchemaName(info,url,new DbDialect(sourceDbType));
            }catch (SQLException e){
                throw new SQLException(String.format("源端[%s]多发连接建立失败，URL[%s]:%s", sourceDbType.name(), url, ExceptionUtils.getStackTrace(e)));
            }
            // The connection info is built from the plain jdbc: URL and the caller's info, not
            // from any target datasource.
            return new MultiConnection(nativeConnection, connections, sourceDbType, sourceDbName, multiDbDialects, buildDataBaseInfo(url, info));
        } catch (Exception e){
            // Close failures are logged and never replace the original exception.
            for (Connection connection:connections) {
                try{
                    connection.close();
                }catch (Exception e2){
                    log.warn("关闭原始连接发生异常，仅打印异常，然后仍然抛出原始异常。",e2);
                }
            }
            try{
                if (nativeConnection != null) {
                    nativeConnection.close();
                }
            }catch (Exception e2){
                log.warn("关闭原始连接发生异常，仅打印异常，然后仍然抛出原始异常。",e2);
            }
            throw e;
        }
    }

    /**
     * Needs targetDialect in the URL; the target type it names decides the two special cases
     * below.
     */
    public PseudoMultiConnection pseudoMultiConnect(String url,Properties info, Mode mode, Set<DbDialect> multiDialects,UnisqlConnectHookContext context) throws SQLException {
        // Computed before the LightDB rewrite below, so the connection info keeps the URL as
        // given, while the underlying connection may use the postgresql form.
        String replaceUrl = url.replace(UnisqlDriver.URL_PREFIX, "jdbc:");

        Properties prop = UnisqlConnectHookContext.parseUrl(url);
        String targetDialect = mustExists(prop, "targetDialect","url param targetDialect not specified");
        DbType targetDbType = DbType.of(targetDialect);
        // For MiteRel MySQL, the schema-name map is removed from info before connecting. Note
        // that this changes the caller's Properties object.
        if(targetDbType == DbType.MITEREL_MYSQL){
            info.remove(MULTIPLEX_TARGET_SCHEMA_NAMES);
        }else if(targetDbType == DbType.LIGHTDB_MYSQL){
            //lightdb的mysql模式按postgresql协议连接
            url = url.replace("jdbc:unisql:lightdb","jdbc:unisql:postgresql");
        }

        // 构建单发连接
        UnisqlConnection unisqlConnection = context.createUnisqlConnection(url, info, mode);

        // 构建多发元数据
        return new PseudoMultiConnection(unisqlConnection, mode, multiDialects,buildDataBaseInfo(replaceUrl, info),context);
    }

    /**
     * Records the URL plus user and password taken from info.
     */
    private ConnectionInfoDTO buildDataBaseInfo(String url, Properties info) {
        ConnectionInfoDTO dataBaseInfo = new ConnectionInfoDTO();
        dataBaseInfo.setUrl(url);
        // A "user" or "password" missing from info (credentials in the URL, no password) stays null.
        dataBaseInfo.setUsername(info.getProperty("user"));
        dataBaseInfo.setPassword(info.getProperty("password"));
        return dataBaseInfo;
    }

    /**
     * Oracle, Oracle 19c and DM use the user as schema, openGauss MySQL mode always uses public,
     * and every other type takes the database name from the URL.
     */
    public static String getSchemaName(Properties connectionInfo, String url, DbDialect dbDialect) {
        String user = connectionInfo.getProperty("user");
        if(dbDialect.getType() == DbType.ORACLE || dbDialect.getType() == DbType.ORACLE_19C || dbDialect.getType() == DbType.DM) {
            return user;
        }else if (dbDialect.getType() == DbType.OPENGAUSS_MYSQL){
            return "public";
        }else {
            return getDataBase(url);
        }
    }

    private static String getDataBase(String url) {
        //从url中截取最后一个"/"与"?"之间的数据库名
        String dataBase = "";
        try {
            int endIndex = url.indexOf('?');
            if (endIndex != -1) {
                int beginIndex = url.substring(0, endIndex).lastIndexOf("/") + 1;
                dataBase = url.substring(beginIndex, endIndex);
            } else {
                int beginIndex = url.lastIndexOf('/') + 1;
                dataBase = url.substring(beginIndex);
            }
        } catch (Exception e) {
            log.error("jdbc url 解析数据库名称失败，url: [{}] 异常信息：[{}]", url, ExceptionUtils.getStackTrace(e));
            dataBase = "unknown";
        }

        return dataBase;
    }

    /**
     * Synchronized on the class, so it never runs at the same time as reloadJdbcMultiDatasource.
     * With self-management on it never reads the file, and once the map has entries it returns
     * without reading.
     */
    private static synchronized ConcurrentHashMap<String, JdbcProperties> jdbcMultiProperties(String propMultiConfigurationPath) {
        if (MultiProperties.MULTI_DATASOURCE_SELF_MANAGE) {
            return JDBC_PROPERTIES_MULTI;
        }
        if (!JDBC_PROPERTIES_MULTI.isEmpty()) {
            return JDBC_PROPERTIES_MULTI;
        }

        Properties properties = new Properties();
        try {
            // If the file is missing when read, the error is logged and parsing goes on with empty
            // properties, leaving the caches empty.
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(propMultiConfigurationPath))) {
                properties.load(inputStream);
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
            }
            // 配置文件存在却无法读取时不按空配置继续
            if (new File(propMultiConfigurationPath).exists()) {
                throw new UncheckedIOException(e);
            }
        }

        // Every key starting with multiplex. triggers a parse, so a group with url, username and
        // password is parsed three times; each later put replaces the earlier one under the same
        // cache key.
        Set<String> propertyNames = properties.stringPropertyNames();
        for (String key : propertyNames) {
            if(!key.startsWith("multiplex.")){
                //过滤其他属性参数
                continue;
            }
            // Finds the url of the key's group: for multiplex.oracle.username it reads
            // multiplex.oracle.url. A group with no url fails the whole load with
            // NoSuchElementException.
            String rawUrl = properties.getProperty(key.substring(0, key.lastIndexOf('.') + 1) + "url");
            JdbcProperties jdbcInfo = null;
            if(StringUtils.isBlank(rawUrl)){
                throw new NoSuchElementException(ErrorMessages.MULTIPLEX_SOURCE_NULL_ERROR.getMsg());
            }else {
                jdbcInfo = generateJdbcProperties(key, properties);
            }

            if (jdbcInfo != null) {
                if (log.isDebugEnabled()) {
                    log.debug("解析到多发数据源配置 [{}]", Json2Utils.toJson(jdbcInfo));
                }
                putJdbcMultiDatasource(jdbcInfo.getTargetDbDialect(), jdbcInfo.getSchemaName(),jdbcInfo );
            }
        }
        return JDBC_PROPERTIES_MULTI;
    }

    private static JdbcProperties generateJdbcProperties(String key, Properties properties) {
        JdbcProperties jdbcProperties = new JdbcProperties();
        Properties propertiesNative = new Properties();

        // Example for key multiplex.oracle.url: prefix is multiplex.oracle., the part before the
        // last dot is multiplex.oracle, and the dialect is the last segment of that, oracle.
        String prefix = key.substring(0, key.lastIndexOf(".") + 1);//如：multiplex.oracle.
        String substringBeforeLastDot = key.substring(0, key.lastIndexOf('.'));
        String targetDialect = substringBeforeLastDot.substring(substringBeforeLastDot.lastIndexOf('.') + 1).toLowerCase();//目标库方言
        DbDialect dbDialect = new DbDialect(targetDialect);

        // The file uses username, while the connection Properties built here use user, the name
        // the driver reads.
        String user = properties.getProperty(prefix + JDBC_PROPERTY_USER_NAME);
        propertiesNative.setProperty("user", user);
        propertiesNative.setProperty("password", properties.getProperty(prefix + "password"));

        String  url = properties.getProperty(prefix + "url");
        // URLs written with the plain jdbc: scheme are rewritten to the driver's own prefix;
        // String.replace changes every jdbc: in the URL, not only the first.
        if(!url.startsWith(UnisqlDriver.URL_PREFIX)){
            url = url.replace("jdbc:", UnisqlDriver.URL_PREFIX);
        }
        Properties urlProps = UnisqlConnectHookContext.parseUrl(url);
        // The URL's sourceDialect is read unguarded, and it and the dialect are stored in upper
        // case.
        String sourceDialect = urlProps.getProperty("sourceDialect").toUpperCase();
        targetDialect = targetDialect.toUpperCase();

        jdbcProperties.setUrl(url);

        jdbcProperties.setProperties(propertiesNative);

        jdbcProperties.setSourceDialect(sourceDialect);
        jdbcProperties.setTargetDialect(targetDialect);

        // Only the user is needed to derive the schema: Oracle-like targets use it, others use the
        // URL's database name.
        Properties info = new Properties();
        info.setProperty("user", user);
        String schemaName = getSchemaName(info,url,dbDialect);
        jdbcProperties.setSchemaName(schemaName);

        // Written on every parse, so the default schema for this dialect follows the last group
        // parsed for it.
        JDBC_PROPERTIES_DEFAULT_SCHEMA.put(dbDialect, jdbcProperties.getSchemaName());
        return jdbcProperties;
    }

    /**
     * Loads the file on demand when no defaults are known and returns "" for a dialect with no
     * default. It is not usable with self-management on: it throws rather than guess.
     */
    public static String getDefaultSchemaName(DbDialect dbDialect) {
        if (!MultiProperties.MULTI_DATASOURCE_SELF_MANAGE) {
            if (JDBC_PROPERTIES_DEFAULT_SCHEMA.isEmpty()) {
                jdbcMultiProperties(MultiProperties.getPropMultiConfigurationPath());
            }
            return StringUtils.defaultIfBlank(JDBC_PROPERTIES_DEFAULT_SCHEMA.get(dbDialect), "");
        }
        throw new RuntimeException(ErrorMessages.TARGET_DIALECT_SCHEMA_NAME_NULL_ERROR.getMsg());
    }


    /**
     * Runs in two passes: every item is first normalized and validated, including a live
     * connection, and only then are all items put. A failing item therefore leaves the cache
     * unchanged, though URLs of items already checked have been rewritten.
     */
    public static void setJdbcMultiDatasource(List<JdbcProperties> jdbcProperties) throws Exception {

        jdbcProperties.forEach(jdbcPropertiesItem -> {
            String url = jdbcPropertiesItem.getUrl();
            if(!url.startsWith(UnisqlDriver.URL_PREFIX)){
                url =  url.replace("jdbc:", UnisqlDriver.URL_PREFIX);
            }
            jdbcPropertiesItem.setUrl(url);
            //校验配置的schemaName与根据url、用户解析出的schemaName是否一致
            if(!jdbcPropertiesItem.getSchemaName().equals(getSchemaName(jdbcPropertiesItem.getProperties(),url,jdbcPropertiesItem.getTargetDbDialect()))) {
                throw new RuntimeException(ErrorMessages.format(ErrorMessages.MULTI_DATASOURCE_SCHEMA_ERROR, jdbcPropertiesItem.getSourceDialect(), jdbcPropertiesItem.getTargetDialect()));
            }
            if(!MultiUnisqlConnectHookImpl.checkJdbcMultiDatasource(jdbcPropertiesItem)){
                throw new RuntimeException(ErrorMessages.format(ErrorMessages.MULTI_DATASOURCE_CONFIG_ERROR, jdbcPropertiesItem.getSourceDialect(), jdbcPropertiesItem.getTargetDialect()));
            }
        });

        if (log.isInfoEnabled()) {
            log.info("更新前的历史数据源配置信息如下：{}", JDBC_PROPERTIES_MULTI);
        }
        // Same dialect and schema replaces the old entry; a new pair is added, and its dialect is
        // appended to the dialect list once.
        jdbcProperties.forEach(jdbcPropertiesItem -> {
            DbDialect targetDialect = jdbcPropertiesItem.getTargetDbDialect();
            if (log.isInfoEnabled()) {
                if (jdbcMultiDatasourceContainsKey(targetDialect, jdbcPropertiesItem.getSchemaName())) {
                    log.info("目标库[{}]schemaName[{}]已存在数据源配置：{}，现在进行更新为：{}", targetDialect.toString(),jdbcPropertiesItem.getSchemaName(), getJdbcMultiDatasource(targetDialect, jdbcPropertiesItem.getSchemaName()), jdbcPropertiesItem);
                } else {
                    log.info("目标库[{}]schemaName[{}]不存在数据源配置，现在进行增加为：{}", targetDialect.toString(),jdbcPropertiesItem.getSchemaName(), jdbcPropertiesItem);
                }
            }
            putJdbcMultiDatasource(targetDialect, jdbcPropertiesItem.getSchemaName(), jdbcPropertiesItem);

        });

        if (log.isInfoEnabled()) {
            log.info("更新后目前所有数据源配置信息如下：{}", JDBC_PROPERTIES_MULTI);
        }
    }

    /**
     * Opens a real connection and asks isValid with a 2-second timeout. Any exception, including a
     * failed connect, becomes a RuntimeException naming both dialects, and the connection is
     * closed in every case.
     */
    private static boolean checkJdbcMultiDatasource(JdbcProperties jdbcProperties) {
        Connection connection = null;
        try {
            connection = UnisqlConnectHookContext.unisqlConnect(jdbcProperties.getUrl(), jdbcProperties.getProperties(),null);
            // A reachable but invalid connection returns false, which the caller turns into a
            // configuration error.
            return connection.isValid(2);
        } catch (Exception e) {
            throw new RuntimeException(String.format("源端[%s]目标端[%s]数据源配置信息有误，请检查：%s", jdbcProperties.getSourceDialect(), jdbcProperties.getTargetDialect(), ExceptionUtils.getStackTrace(e)));
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                if (log.isWarnEnabled()) {
                    log.warn("校验数据源连接是否有效后，关闭连接发生异常，仅打印异常", e);
                }
            }
        }
    }

    /**
     * All three caches are cleared before the reload. The reload holds the same lock as the lazy
     * load, so a connect that finds the caches empty waits for it; a reader that does not load may
     * still see them empty, or only partly refilled, in between.
     */
    public static synchronized void reloadJdbcMultiDatasource() {
        JDBC_PROPERTIES_MULTI.clear();
        JDBC_PROPERTIES_DEFAULT_SCHEMA.clear();
        JDBC_PROPERTIES_MULTI_DB_DIALECTS.clear();

        // With self-management on this reload leaves all caches empty, because jdbcMultiProperties
        // returns without reading the file.
        jdbcMultiProperties(MultiProperties.getPropMultiConfigurationPath());
    }

    /**
     * A blank schema is resolved to the dialect's default before the key is built, unless
     * self-management is on, in which case the blank value goes into the key as is.
     */
    public static JdbcProperties getJdbcMultiDatasource(DbDialect dbDialect, String schemaName) {
        if (!MultiProperties.MULTI_DATASOURCE_SELF_MANAGE &&StringUtils.isBlank(schemaName)){
            schemaName = getDefaultSchemaName(dbDialect);
        }
        // Key format matches putJdbcMultiDatasource; a dialect whose toString differs, for example
        // by version, lands under a different key.
        String datasourceKey = dbDialect.toString() + ":"+schemaName;
        return JDBC_PROPERTIES_MULTI.get(datasourceKey);
    }

    private static void putJdbcMultiDatasource(DbDialect dbDialect, String schemaName, JdbcProperties jdbcProperties) {
        // During a file load the default schema for this dialect is already recorded, because
        // generateJdbcProperties records it before returning.
        if (!MultiProperties.MULTI_DATASOURCE_SELF_MANAGE &&StringUtils.isBlank(schemaName)){
            schemaName = getDefaultSchemaName(dbDialect);
        }
        String datasourceKey = dbDialect.toString() + ":"+schemaName;
        JDBC_PROPERTIES_MULTI.put(datasourceKey, jdbcProperties);
        // Each dialect is listed once, however often its datasource is put again.
        if (!JDBC_PROPERTIES_MULTI_DB_DIALECTS.contains(dbDialect)) {
            JDBC_PROPERTIES_MULTI_DB_DIALECTS.add(dbDialect);
        }
    }

    /**
     * Uses the same blank-schema fallback and key format as get and put, so a true result means
     * the get with the same arguments finds an entry.
     */
    private static boolean jdbcMultiDatasourceContainsKey(DbDialect dbDialect, String schemaName) {
        if (!MultiProperties.MULTI_DATASOURCE_SELF_MANAGE &&StringUtils.isBlank(schemaName)){
            schemaName = getDefaultSchemaName(dbDialect);
        }
        String datasourceKey = dbDialect.toString() + ":"+schemaName;
        return JDBC_PROPERTIES_MULTI.containsKey(datasourceKey);
    }

    /**
     * @return 所有参与多发的数据库方言和版本（方言:版本号）
     */
    public static List<DbDialect> getDbDialects() {
        // Returns the shared cache list itself, so callers see later puts and reload clears;
        // iterating it while puts run does not throw.
        return JDBC_PROPERTIES_MULTI_DB_DIALECTS;
    }
}
