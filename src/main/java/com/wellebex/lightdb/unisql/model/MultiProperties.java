/*
 * Loads the multi-send settings once, during class initialization, from
 * config/jrescloud.properties under the JVM working directory, and exposes them through static
 * fields and static getters. The static block fills PROPERTIES first. It then derives the run
 * mode, the thread pool sizes, the connection wait, the uuid sync settings, the metadata load
 * entries, the driver mode and the dialect mapping, and finally validates the result-set spill and
 * fetch settings and the spill directory. Fields set in that block are fixed at load time. Most
 * getters read PROPERTIES again on each call and re-apply their own defaults. Because the
 * validation runs inside the static initializer, a rejected value makes the class fail to
 * initialize.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.constant.AppTypeEnum;
import com.wellebex.lightdb.unisql.utils.Json2Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiProperties {
    private static final Logger log = LoggerFactory.getLogger(MultiProperties.class);
    private static final Map<String, List<String>> EMPTY_MAP = Collections.emptyMap();
    private static final MultiProperties INSTANCE = new MultiProperties();

    /**
     * Name of the system property that holds the working directory; the config path is built under
     * it.
     */
    private static final String WORK_DIR = "user.dir";
    private static final Properties PROPERTIES;
    private static final String CONFIG = "config";
    private static final String MULTI_CONFIG_FILE_NAME = "jrescloud.properties";
    /**
     * Only keys starting with this prefix are logged when the file is loaded.
     */
    public static final String MULTI_CONFIG_PROPERTY_PREFIX = "multi.";

    private static final String UNISQL_MULTI_SENDCOMPARESERVICE = "multi.sendCompareService";
    private static final String UNISQL_MULTI_MICROSERVICES = "multi.collect.trace.info";
    private static final String UNISQL_MULTI_UPLOAD_MANUAL_URL = "multi.upload.manual.url";

    public static final String DEFAULT = "default";

    /**
     * Bit set of run modes built from the flags below and read by autoTest, multiplex and
     * multLoop; getRunWhatInteger restricts it to 0, 1, 2, 3 or 5.
     */
    public static final int RUN_WHAT;

    /**
     * Flag values are single bits, so 3 means AUTOTEST plus MULTIPLEX and 5 means AUTOTEST plus
     * FOREVER_LOOP.
     */
    public static final int AUTOTEST = 1;
    public static final int MULTIPLEX = 2;
    public static final int FOREVER_LOOP = 4;

    public static final String MULTIPLEX_RUN_WHAT = "multi.run.what";
    public static final String MULTIPLEX_AUTOTEST_SLEEP = "multi.autotest.sleep";
    public static final String MULTIPLEX_AUTOTEST_COMMANDTEMPLATE = "multi.autotest.commandtemplate";
    public static final int MULTIPLEX_AUTOTEST_SLEEP_DEFAULT = 1000;

    private static final String DEFAULT_EMPTY = "";
    private static final String MULTI_COMPARE_SERVICE_URL = "multi.compareServiceUrl";
    private static final String MULTI_QUERY_RESULT_PUSH_URL = "multi.send.change.data.http.url";

    /**
     * 多发参数：datasourceSelfManage 为 true 时，drds、云等场景支持动态探测连接变化
     */
    private static final String MULTI_DATASOURCE_SELF_MANAGE_CONFIG = "multi.datasourceSelfManage";
    /**
     * Public and mutable; the static block replaces this initial false with the parsed setting.
     */
    public static Boolean MULTI_DATASOURCE_SELF_MANAGE = false;

    public static final String MULTI_APP_TYPE = "multi.appType";

    private static final String MULTI_USERNAME = "multi.username";
    private static final String MULTI_APP_NAME = "multi.appName";
    private static final String MULTI_TENANT_NAME = "multi.tenantName";

    /**
     * 目标端执行SQL线程池配置,
     * 配置项:multi.targetThreadPoolSize,线程池大小
     * 配置项:multi.targetThreadPoolQueueSize,线程池队列大小
     */
    private static final String MULTI_TARGET_THREAD_POOL_SIZE_NAME = "multi.targetThreadPoolSize";
    /**
     * Assigned once in the static block; it holds the processor count when the setting is missing
     * or not a positive integer.
     */
    public static final int MULTI_TARGET_THREAD_POOL_SIZE ;
    private static final String MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_NAME = "multi.targetThreadPoolQueueSize";
    private static final int MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_DEFAULT = 10;
    /**
     * Assigned once in the static block; it falls back to 10 unless a positive integer is
     * configured.
     */
    public static final int MULTI_TARGET_THREAD_POOL_QUEUE_SIZE;

    private static final String MULTI_RESULT_SET_SPILL_THRESHOLD = "multi.resultSetSpillThreshold";
    private static final String MULTI_RESULT_SET_SPILL_FILE_BASEDIR = "multi.resultSetSpillFileBasedir";
    private static final String MULTI_RESULT_SET_FETCH_LIMIT = "multi.resultSetFetchLimit";

    /**
     * uuid相关的配置项
     */
    private static final String MULTI_UUID_SERVICE_PUSH_URL = "multi.uuidServiceUrl";
    private static final String MULTI_SYNCUUID_TABLECOLS = "multi.syncuuid.tablecols";
    private static final String MULTI_SIMULATE_REMAP = "multi.simulate.remap";
    // 处理uuid的总开关
    public static boolean SEND_UKSYNC_SERVER = false;
    /**
     * Map from lowercased table name to its lowercased uuid columns, filled by parseTableCols
     * during class loading.
     */
    public static Map<String, List<String>> SEND_UKSYNC_TABLE_COLS;

    private static final String MULTI_METADATA_LOADCONFIG_KEY = "multi.metadata.loadconfig";
    public static final String METADATA_CONFIG_SEPARATOR = "###";
    /**
     * Non-blank pieces of multi.metadata.loadconfig split on the separator; each is later parsed
     * as one JSON connection config.
     */
    private static List<String> MULTI_METADATA_LOADCONFIG_VALUES;

    /**
     * True when at least one metadata load entry was configured.
     */
    public static final boolean AUTO_LOAD_CONFIG;

    /**
     * 比对模式配置项
     */
    private static final String MULTI_COMPARE_DRIVER_MODE = "multi.compare.driver.mode";
    /**
     * Replaced in the static block by the raw property, so it becomes null when the key is absent.
     */
    public static String DRIVER_MODE = "";

    /**
     * 查表过滤比对模式
     */
    public static final String FILTER_DRIVER_MODE = "filter";

    /**
     * 进行apiCount的采集开关
     */
    public static final String MUTIL_APICOUNTER_SWITCH = "multi.apicounter.switch";

    /**
     * 数据库连接相关配置
     */
    private static final String MULTI_DB_CONNECTION_MAX_WAIT_KEY = "multi.db.connection.maxWait";
    private static final int MULTI_DB_CONNECTION_MAX_WAIT_DEFAULT = 10000;
    public static final int MULTI_DB_CONNECTION_MAX_WAIT;

    /**
     * 是否开启autoTest初始化元数据
     */
    public static boolean autoTestInitMetaData = false;

    /**
     * Full path of the properties file, kept even when the file does not exist.
     */
    public static final String MULTI_CONFIGURATION_PATH;

    /**
     * 多发配置支持源方言模拟多发源端方言，配置项值结构：
     * BGNSQL->LIGHTDB
     */
    private static Map<String, String> SIMULATE_DIALECT_MAPPING = new HashMap<>();

    private static final String MULTI_QUOTED_ORDER_BY_KEY_WORDS = "multi.quotedOrderByKeyWords";
    /**
     * Built-in lowercase keywords, comma separated with no spaces; getQuotedOrderByKeyWords splits
     * it again on every call.
     */
    private static final String DEFAULT_KEYWORD_LIST = "select,from,where,group,having,order,limit,rownum,offset," +
            "insert,update,delete,merge,values,set,into," +
            "create,alter,drop,truncate,rename,comment,grant,revoke,flush," +
            "int,bigint,smallint,tinyint,float,double,decimal,varchar,char,date,time,timestamp," +
            "and,or,not,in,between,like,is,null,key,primary,foreign,unique,default,auto_increment,identity," +
            "begin,commit,rollback,savepoint,transaction," +
            "as,distinct,all,any,some,join,inner,left,right,full,on,using," +
            "case,when,then,else,end," +
            "engine,charset,collate,delayed,duplicate,mediumint,number,varchar2,clob,blob,sequence,trigger," +
            "sysdate,sys_guid,partition,nvarchar2,serial,bigserial,numeric,uuid,current_timestamp,tablespace," +
            "jsonb,extension," +
            "describe,explain," +
            "union,intersect,except," +
            "fetch,for,goto," +
            "if,loop,while,repeat,until,return,exception,raise,declare,cursor,open,close," +
            "lock,level,privileges,references,check,constraint," +
            "view,index,synonym," +
            "directory,profile," +
            "role,user,schema,database,instance,session," +
            "process,thread,deadlock,wait,timeout," +
            "prior,connect,by,path,node,xml,json," +
            "array,row,column,table," +
            "analyze,optimize,repair,checksum,load,infile,outfile,dumpfile," +
            "master,slave,replication,binlog,log," +
            "error,warning,note,ignore,force,use,asc,desc," +
            "natural,straight_join,sql,mode,delimiter," +
            "low_priority,high_priority,local,concurrent,locked," +
            "escape,regexp,rlike,character,names,global,variable,system,value,rows";

    static {
        // For example, a working directory of /app gives /app/config/jrescloud.properties.
        String multiConfigDir = System.getProperty(WORK_DIR) + File.separator + CONFIG;
        final String multiConfigPath = String.format("%s" + File.separator + "%s", multiConfigDir, MULTI_CONFIG_FILE_NAME);
        MULTI_CONFIGURATION_PATH = multiConfigPath;
        final File multiConfigFile = new File(multiConfigPath);
        PROPERTIES = new Properties();
        // When the file is missing, PROPERTIES stays empty and every getter falls back to its
        // default.
        if (multiConfigFile.exists()) {
            try (final InputStream input = new FileInputStream(multiConfigFile)) {
                PROPERTIES.load(input);
                if (log.isInfoEnabled()) {
                    log.info("多发配置文件加载成功 [{}]", multiConfigFile.getAbsolutePath());
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("多发配置文件解析失败 [{}]", e.getMessage());
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("多发配置文件未找到 [{}]", multiConfigFile.getAbsolutePath());
            }
        }
        for (final Map.Entry<Object, Object> entry : PROPERTIES.entrySet()) {
            final String propertyName = entry.getKey().toString();
            if (propertyName.startsWith(MULTI_CONFIG_PROPERTY_PREFIX) && log.isInfoEnabled()) {
                log.info("加载多发配置项，配置项名称 [{}] 配置项的值 [{}]", propertyName, entry.getValue());
            }
        }
        // Runs first among the derived values; an invalid run mode halts the JVM while the class
        // is still loading.
        RUN_WHAT = getRunWhatInteger();
        MULTI_DATASOURCE_SELF_MANAGE = getMultiDatasourceSelfManage();
        MULTI_TARGET_THREAD_POOL_SIZE = getMultiTargetThreadPoolSize();
        MULTI_TARGET_THREAD_POOL_QUEUE_SIZE = getMultiTargetThreadPoolQueueSize();
        MULTI_DB_CONNECTION_MAX_WAIT = getMultiDbConnectionMaxWait();

        // The uuid sync switch is on exactly when a non-blank push URL is configured.
        SEND_UKSYNC_SERVER = StringUtils.isNotBlank(getUuidServicePushUrl());
        SEND_UKSYNC_TABLE_COLS = getUkSyncTableCols();

        // The separator has no regex metacharacters, so split treats it literally; "a ### b###"
        // yields "a" and "b", and blank pieces are dropped.
        String metadataConfigValue = getProperty(MULTI_METADATA_LOADCONFIG_KEY);
        if (StringUtils.isNotBlank(metadataConfigValue)) {
            // 按分割符拆分字符串，得到多个元数据配置字符串
            MULTI_METADATA_LOADCONFIG_VALUES = Arrays.stream(metadataConfigValue.split(METADATA_CONFIG_SEPARATOR))
                    .map(String::trim)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
        } else {
            MULTI_METADATA_LOADCONFIG_VALUES = Collections.emptyList();
        }

        AUTO_LOAD_CONFIG = !MULTI_METADATA_LOADCONFIG_VALUES.isEmpty();

        // 添加多发模式模式配置的提取
        DRIVER_MODE = getProperty(MULTI_COMPARE_DRIVER_MODE);

        // 多发配置支持源方言模拟多发源端，配置项值结构：BGNSQL->LIGHTDB
        String property = getProperty(MULTI_SIMULATE_REMAP);
        if (StringUtils.isNotBlank(property)) {
            if (log.isInfoEnabled()) {
                log.info("读取多发配置项，配置项名称 [{}] 配置项的值 [{}]", MULTI_SIMULATE_REMAP, property);
            }
            // The value is not trimmed before splitting. "BGNSQL->LIGHTDB" gives two parts, while
            // a value with a second arrow gives three and is ignored without a log.
            String[] targetDialectMapping = property.split("->");
            if (targetDialectMapping.length == 2) {
                DbDialect source = new DbDialect(targetDialectMapping[0]);
                DbDialect target = new DbDialect(targetDialectMapping[1]);
                // Keys are stored in DbDialect's toString form, so getSimulateMapping lookups must
                // pass the same form. The map is declared above this block, so it already exists
                // here.
                SIMULATE_DIALECT_MAPPING.put(source.toString(), target.toString());
                if (log.isInfoEnabled()) {
                    log.info("成功加载数据源模拟多发配置项，源方言 [{}] 模拟方言 [{}]", source.toString(), target.toString());
                }
            }
        }

        // 添加配置验证
        validateProperties();
    }

    /**
     * Public, so it can be called again after loading; each call re-reads the property and logs.
     * Surrounding spaces are trimmed, so " 5000 " gives 5000, while "5s" falls back to 10000. Zero
     * and negative numbers are returned unchanged.
     */
    public static int getMultiDbConnectionMaxWait() {
        String maxWaitStr = PROPERTIES.getProperty(MULTI_DB_CONNECTION_MAX_WAIT_KEY);

        if (StringUtils.isBlank(maxWaitStr)) {
            if (log.isWarnEnabled()) {
                log.warn("数据库连接最大等待时间配置项 [{}] 未配置，使用默认值 {} ms", MULTI_DB_CONNECTION_MAX_WAIT_KEY, MULTI_DB_CONNECTION_MAX_WAIT_DEFAULT);
            }
            return MULTI_DB_CONNECTION_MAX_WAIT_DEFAULT;
        }

        try {
            int maxWait = Integer.parseInt(maxWaitStr.trim());
            if (log.isInfoEnabled()) {
                log.info("数据库连接最大等待时间配置项 [{}] 配置值 [{}] ms", MULTI_DB_CONNECTION_MAX_WAIT_KEY, maxWait);
            }
            return maxWait;
        } catch (NumberFormatException e) {
            if (log.isWarnEnabled()) {
                log.warn(
                        "数据库连接最大等待时间配置项 [{}] 配置值 [{}] 格式异常，请查看对应配置项手册，" +
                                "现在使用默认值 {} ms，错误信息: {}",
                        MULTI_DB_CONNECTION_MAX_WAIT_KEY,
                        maxWaitStr,
                        MULTI_DB_CONNECTION_MAX_WAIT_DEFAULT,
                        e.getMessage()
                );
            }
            return MULTI_DB_CONNECTION_MAX_WAIT_DEFAULT;
        }
    }

    private static String getProperty(final String configName) {
        return PROPERTIES.getProperty(configName);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getCompareServiceUrl() {
        return getProperty(MULTI_COMPARE_SERVICE_URL);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getQueryResultPushUrl() {
        return getProperty(MULTI_QUERY_RESULT_PUSH_URL);
    }

    public static String getDriverMode() {
        return DRIVER_MODE;
    }

    /**
     * True only when the configured mode is exactly "filter", case included.
     */
    public static boolean isFilterDriverCompareMode() {
        return FILTER_DRIVER_MODE.equals(DRIVER_MODE);
    }

    /*取值只能是 0、1、2、3、5，其他取值程序直接退出*/
    public static int getRunWhatInteger() {


        // Blank or missing means 0, so no mode flag is set. The value is not trimmed, so " 3"
        // fails to parse.
        final String runWhat = PROPERTIES.getProperty(MULTIPLEX_RUN_WHAT);
        if (StringUtils.isBlank(runWhat)) {
            return 0;
        }
        try {
            log.info("multi.run.what配置项值 [{}]", runWhat);
            int runWhatInt = Integer.parseInt(runWhat);
            int runWhat0 = 0;
            int runWhat1 = 1;
            int runWhat2 = 2;
            int runWhat3 = 3;
            int runWhat5 = 5;
            if (runWhatInt != runWhat0 && runWhatInt != runWhat1 && runWhatInt != runWhat2
                    && runWhatInt != runWhat3 && runWhatInt != runWhat5) {
                if (log.isErrorEnabled()) {
                    log.error("run_what的取值只能是0,1,2,3,5，当前值为【{}】，程序即将退出！", runWhatInt);
                }
                // halt ends the JVM at once without running shutdown hooks, and it does not
                // return; an out-of-range value such as 4 or 6 stops here.
                Runtime.getRuntime().halt(1);
            }

            return runWhatInt;
        } catch (Exception e) {
            log.error("run_what的取值只能是0,1,2,3,5，当前值为【{}】，程序即将退出！ {}", runWhat, e);
        }
        Runtime.getRuntime().halt(1);
        // Never reached after halt runs, since halt does not return.
        return 0;
    }

    /**
     * 是否自动对照
     *
     * @return
     */
    public static boolean autoTest() {

        // True for run modes 1, 3 and 5.
        return (RUN_WHAT & AUTOTEST) != 0;
    }

    /**
     * 是否将数据写入到文件，等待复用
     *
     * @return
     */
    public static boolean multiplex() {

        // True for run modes 2 and 3.
        return (RUN_WHAT & MULTIPLEX) != 0;
    }

    /**
     * 是否伪程序永远执行
     *
     * @return
     */
    public static boolean multLoop() {

        // Among the accepted run modes, only 5 sets this bit.
        return (RUN_WHAT & FOREVER_LOOP) != 0;
    }

    /*自动对照选项中的自动对照时间*/
    public static long getMultiAutoSleepTime() {
        // Read and logged on each call. The value is not trimmed, so "2000 " falls back to the
        // default. Negative numbers are returned as they are.
        final String autoTestSleep = PROPERTIES.getProperty(MULTIPLEX_AUTOTEST_SLEEP);
        if (StringUtils.isBlank(autoTestSleep)) {
            log.info("multi.autotest.sleep使用默认值 {}", MULTIPLEX_AUTOTEST_SLEEP_DEFAULT);
            return MULTIPLEX_AUTOTEST_SLEEP_DEFAULT;
        }

        try {
            log.info("multi.autotest.sleep配置项值 [{}]", autoTestSleep);
            return Long.parseLong(autoTestSleep);
        } catch (NumberFormatException e) {
            log.error("multi.autotest.sleep配置项值格式异常", e);
            log.info("multi.autotest.sleep使用默认值 {}", MULTIPLEX_AUTOTEST_SLEEP_DEFAULT);
            return MULTIPLEX_AUTOTEST_SLEEP_DEFAULT;
        }
    }

    public static boolean getSendCompareService() {
        final String value = PROPERTIES.getProperty(UNISQL_MULTI_SENDCOMPARESERVICE);
        // The decision is left entirely to UnisqlProperties.isOpen.
        return UnisqlProperties.isOpen(value);
    }

    /*添加对容器云模式下的多发开关配置。适用于真实场景发送apiCount数据和不发送apiCount的数据*/
    public static boolean realMultiplex() {
        final String value = PROPERTIES.getProperty(UNISQL_MULTI_MICROSERVICES);
        // Inverted: this returns true when the trace collection setting is not open.
        return !UnisqlProperties.isOpen(value);
    }

    /**
     * 多发参数：datasourceSelfManage 为 true 时，drds、云等场景支持动态探测连接变化
     *
     * @return
     */
    public static Boolean getMultiDatasourceSelfManage() {
        final String multiDatasourceSelfManage = getProperty(MULTI_DATASOURCE_SELF_MANAGE_CONFIG);
        if(StringUtils.isNotBlank(multiDatasourceSelfManage)){
            // Boolean.parseBoolean neither trims nor accepts anything but "true" in any case, so
            // "true " or "1" both give false.
            return Boolean.parseBoolean(multiDatasourceSelfManage);
        }
        return false;
    }

    public static Boolean getMutilApicounterSwitch() {
        final String multiApicounterAwitch = getProperty(MUTIL_APICOUNTER_SWITCH);
        if(StringUtils.isNotBlank(multiApicounterAwitch)){
            // Accepts "1" or "true" in any case; other values and surrounding spaces give false.
            return "1".equals(multiApicounterAwitch) || "true".equalsIgnoreCase(multiApicounterAwitch);
        }
        return false;
    }

    public static String getManualUploadUrl() {
        return getProperty(UNISQL_MULTI_UPLOAD_MANUAL_URL);
    }

    /**
     * 获取线程池配置项，目标端执行sql的线程池
     * @return
     */
    public static int getMultiTargetThreadPoolSize() {
        String multiTargetThreadPoolSize = PROPERTIES.getProperty(MULTI_TARGET_THREAD_POOL_SIZE_NAME);
        final int countDefault = Runtime.getRuntime().availableProcessors();
        // isNumeric rejects null, empty strings, signs and spaces, so "-1" or " 8" fall to the
        // processor-count default.
        if (StringUtils.isNumeric(multiTargetThreadPoolSize)) {
            int count = 0;
            try {
                // A string of digits can still overflow int, for example "99999999999", and that
                // case also falls back.
                count = Integer.parseInt(multiTargetThreadPoolSize);
            } catch (NumberFormatException e) {
                return countDefault;
            }
            // Zero is numeric but not accepted, so "0" also yields the processor count.
            if (count > 0) {
                return count;
            } else {
                return countDefault;
            }
        }

        return countDefault;
    }

    public static int getMultiTargetThreadPoolQueueSize() {
        String multiTargetThreadPoolQueueSize = PROPERTIES.getProperty(MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_NAME);
        // Same rules as the pool size, but the fallback is the fixed default of 10; "0", "-5" and
        // "abc" all give 10.
        if (StringUtils.isNumeric(multiTargetThreadPoolQueueSize)) {
            int count = 0;
            try {
                count = Integer.parseInt(multiTargetThreadPoolQueueSize);
            } catch (NumberFormatException e) {
                return MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_DEFAULT;
            }
            if (count > 0) {
                return count;
            } else {
                return MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_DEFAULT;
            }
        }

        return MULTI_TARGET_THREAD_POOL_QUEUE_SIZE_DEFAULT;
    }

    public static String getMultiAppName(){
        // The default applies only when the key is absent; a key that is present but blank gives
        // "" after trim. The same holds for username and tenant name.
        return PROPERTIES.getProperty(MULTI_APP_NAME, DEFAULT).trim();
    }

    public static String getMultiAppType(){
        String property = PROPERTIES.getProperty(MULTI_APP_TYPE, AppTypeEnum.OTHER.name()).trim();
        // The trimmed value, or OTHER when absent, is normalized through AppTypeEnum.parse, and
        // the name of the constant it returns is what comes back.
        return AppTypeEnum.parse(property).name();
    }

    public static String getMultiUsername(){
        return PROPERTIES.getProperty(MULTI_USERNAME, DEFAULT).trim();
    }

    public static String getMultiTenantName(){
        return PROPERTIES.getProperty(MULTI_TENANT_NAME, DEFAULT).trim();
    }

    public static Map<String, String> getCommandTemplates() {
        Map<String, String> commandTemplateMap = new HashMap<>(16);
        // For example, the key multi.autotest.commandtemplate.mysql becomes the map key "mysql";
        // the bare key with no suffix does not match.
        String prefix = MULTIPLEX_AUTOTEST_COMMANDTEMPLATE + ".";
        Set<Object> keySet = PROPERTIES.keySet();

        for (Object keyObj : keySet) {
            String key = keyObj.toString();
            if (key.startsWith(prefix)) {
                String templateKey = key.substring(prefix.length());
                String templateValue = PROPERTIES.getProperty(key);
                // Entries with empty values are left out; a fresh map is built on each call.
                if (templateValue != null && !templateValue.isEmpty()) {
                    commandTemplateMap.put(templateKey, templateValue);
                }
            }
        }
        return commandTemplateMap;
    }

    public static int getMultiResultSetSpillThreshold() {
        // Not trimmed. Because validateProperties already ran this same lookup and parse during
        // loading, any value that reached this point parses here too.
        return Integer.parseInt(PROPERTIES.getProperty(MULTI_RESULT_SET_SPILL_THRESHOLD, "1000"));
    }

    public static boolean isResultSetSpillThresholdEnabled() {
        // Zero or a negative threshold turns spilling off.
        return getMultiResultSetSpillThreshold() > 0;
    }

    public static String getMultiResultSetSpillFileBasedir() {
        String defaultValue = System.getProperty("java.io.tmpdir");
        String value = PROPERTIES.getProperty(MULTI_RESULT_SET_SPILL_FILE_BASEDIR, null);
        // Blank falls back to java.io.tmpdir; a non-blank value is returned untrimmed. This is the
        // same path that validateDirectoryProperty created and checked at load time.
        if(StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return value;
    }

    public static int getMultiResultSetFetchLimit() {
        return Integer.parseInt(PROPERTIES.getProperty(MULTI_RESULT_SET_FETCH_LIMIT, "1000"));
    }

    public static boolean isMultiResultSetFetchLimitEnabled() {
        // Zero or a negative limit turns the fetch limit off.
        return getMultiResultSetFetchLimit() > 0;
    }

    private static void validateProperties() {
        try {
            // 验证基本配置项
            validateNumericProperty(MULTI_RESULT_SET_SPILL_THRESHOLD, "1000");
            validateNumericProperty(MULTI_RESULT_SET_FETCH_LIMIT, "1000");
            validateDirectoryProperty(MULTI_RESULT_SET_SPILL_FILE_BASEDIR, System.getProperty("java.io.tmpdir"));
        } catch (IllegalArgumentException e) {
            // Adds a common prefix to the message. Thrown from the static block, it surfaces as
            // ExceptionInInitializerError, and later uses of the class then fail with
            // NoClassDefFoundError.
            throw new IllegalArgumentException("多发 properties 配置项加载异常: " + e.getMessage(), e);
        }
    }

    private static void validateNumericProperty(String propertyKey, String defaultValue) {
        // Uses the same default and parse as the getters, so a value that passes here cannot fail
        // in them later.
        String value = PROPERTIES.getProperty(propertyKey, defaultValue);
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "配置项 " + propertyKey + " 的值不是有效的数字: " + value, e);
        }
    }

    private static void validateDirectoryProperty(String propertyKey, String defaultValue) {
        String dirPath = PROPERTIES.getProperty(propertyKey, defaultValue);

        // 如果目录为空，使用默认值
        if (StringUtils.isBlank(dirPath)) {
            // A key that is present but blank would otherwise yield an empty path, so it is
            // replaced by the default here.
            dirPath = defaultValue;
        }

        File dir = new File(dirPath);
        // 检查目录是否存在，不存在则尝试创建
        if (!dir.exists()) {
            // mkdirs also creates missing parent directories, and it returns false if creation
            // fails.
            if (!dir.mkdirs()) {
                throw new IllegalArgumentException(
                        "无法创建目录: " + dirPath + " 配置项: " + propertyKey);
            }
        }

        // 检查目录是否可写
        if (!dir.isDirectory() || !dir.canWrite()) {
            throw new IllegalArgumentException(
                    "配置项 " + propertyKey + " 指定的目录无法正常写入: " + dirPath);
        }
    }

    /*key关键字动态配置*/
    public static Set<String> getQuotedOrderByKeyWords() {
        String value = PROPERTIES.getProperty(MULTI_QUOTED_ORDER_BY_KEY_WORDS, null);
        // A new set is built on every call, so changes made to the returned set do not carry over
        // to the next call.
        Set<String> defaultKeywords = Arrays.stream(DEFAULT_KEYWORD_LIST.split(","))
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        if (StringUtils.isNotBlank(value)) {
            // Appended words are trimmed and lowercased, so "a, b" adds "a" and "b".
            Set<String> append = Arrays.stream(value.split(",")).
                    map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
            // An empty segment such as the middle of "a,,b" adds the empty string to the set.
            defaultKeywords.addAll(append);
        }
        return defaultKeywords;
    }

    /*关键字或者保留字下的字段id不能手动添加多发的ordery by。如果添加就需要在property文件中的multi.quotedOrderByKeyWords追加一下*/
    public static boolean isOrderByKeyWord(String columnLabel) {
        // The label is not lowercased, so it must already be lowercase to match; for example,
        // "SELECT" is not found while "select" is.
        return getQuotedOrderByKeyWords().contains(columnLabel);
    }

    /**
     * 获取推送地址
     * @return 为空则代表不需要推送
     */
    public static String getUuidServicePushUrl() {
        String pushUrl = PROPERTIES.getProperty(MULTI_UUID_SERVICE_PUSH_URL);
        if(StringUtils.isBlank(pushUrl)) {
            // Returns StringUtils.EMPTY for a missing or blank URL, and the static block reads
            // that as uuid sync being off.
            return StringUtils.EMPTY;
        } else {
            return pushUrl.trim();
        }
    }

    /**
     * 返回uuid相关的表列信息，map.key为表名，map.value为列信息
     * @return
     */
    private static Map<String, List<String>> getUkSyncTableCols() {
        return getConfigFileTableCols();
    }

    private static Map<String, List<String>> getConfigFileTableCols() {
        String propValue = PROPERTIES.getProperty(MULTI_SYNCUUID_TABLECOLS);
        // Only logs a warning; parsing still runs and returns an empty map.
        if (propValue == null || propValue.trim().isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("配置文件中MULTI_SYNCUUID_TABLECOLS(即多发配置项" + MULTI_SYNCUUID_TABLECOLS + ")配置为空");
            }
        }
        return parseTableCols(propValue);
    }

    /**
     * Parses a "table:col,col;table:col" value, the format of multi.syncuuid.tablecols.
     */
    public static Map<String, List<String>> parseTableCols(String propValue) {
        Map<String, List<String>> tableColsMap = new HashMap<>(16);
        // Blank input returns this mutable empty map; any other input returns an unmodifiable map
        // at the end.
        if (propValue == null || propValue.trim().isEmpty()) {
            return tableColsMap;
        }

        // 表与表之间是用分号隔开的
        String[] tableConfigs = propValue.split(";");
        for (String tableConfig : tableConfigs) {
            if (tableConfig == null || tableConfig.trim().isEmpty()) {
                // 数据不存在也跳过
                continue;
            }

            // "users:" splits to one part because trailing empty strings are dropped, and "a:b:c"
            // splits to three, so both are skipped.
            String[] tableColumns = tableConfig.split(":");
            if (tableColumns.length != 2) {
                if (log.isWarnEnabled()) {
                    log.warn("MULTI_SYNCUUID_TABLECOLS配置项格式错误，跳过：{}", tableConfig);
                }
                continue;
            }

            // 表名
            String tableName = tableColumns[0].trim().toLowerCase();
            // 列名
            String[] colsArray = tableColumns[1].trim().toLowerCase().split(",");
            List<String> columns = Arrays.stream(colsArray)
                    .map(String::trim)
                    .filter(col -> !col.isEmpty())
                    .collect(Collectors.toList());
            if(!columns.isEmpty()){
                // A repeated table name replaces the columns stored for it earlier.
                tableColsMap.put(tableName, Collections.unmodifiableList(columns));
            } else if (log.isWarnEnabled()) {
                log.warn("表{}的列配置为空，跳过", tableName);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("配置文件中MULTI_SYNCUUID_TABLECOLS(即多发配置项{})配置解析完成：{}",
                    MULTI_SYNCUUID_TABLECOLS, tableColsMap);
        }

        return Collections.unmodifiableMap(tableColsMap);
    }

    public static List<ConnectionConfig> getMetaDataConnectConfigs() {
        // Reads the list fixed during loading and parses it on each call, building a new list
        // every time.
        if (MULTI_METADATA_LOADCONFIG_VALUES == null || MULTI_METADATA_LOADCONFIG_VALUES.isEmpty()) {
            return Collections.emptyList();
        }

        List<ConnectionConfig> configs = new ArrayList<>();
        for (String configValue : MULTI_METADATA_LOADCONFIG_VALUES) {
            // 解析JSON配置，每个元数据信息一个JSON
            try {
                // Any piece that fails to parse or yields null aborts the whole call, so no
                // partial list is returned.
                ConnectionConfig config = Json2Utils.fromJson(configValue);
                if (config != null) {
                    configs.add(config);
                } else {
                    log.error("元数据配置解析失败，配置值: {}", configValue);
                    // 解析失败时抛出异常，避免配置错误被忽略
                    throw new IllegalArgumentException("元数据配置解析失败，配置值: " + configValue);
                }
            } catch (Exception e) {
                // This also catches the IllegalArgumentException thrown just above for a null
                // result, so that case is logged twice and wrapped again.
                log.error("元数据配置解析异常，配置值: {}, 异常信息: {}",
                        configValue, e.getMessage(), e);
                // 抛出异常中断加载，避免不完整的配置数据被使用
                throw new IllegalArgumentException("元数据配置解析异常，配置值: " + configValue, e);
            }
        }

        return configs;
    }

    public static String getPropMultiConfigurationPath() {
        return MULTI_CONFIGURATION_PATH;
    }

    /**
     * 获取模拟方言
     * @param sourceDialect
     * @return
     */
    public static String getSimulateMapping(String sourceDialect) {
        // Returns null when the source has no mapping. At most one mapping exists, since only one
        // remap value is read.
        return SIMULATE_DIALECT_MAPPING.get(sourceDialect);
    }
}
