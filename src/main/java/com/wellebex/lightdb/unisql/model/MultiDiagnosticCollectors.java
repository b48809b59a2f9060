/*
 * Defines two named collectors that DiagnosticReporter evaluates on every report once registered:
 * one gathers the current multiplex settings from MultiProperties into an ordered map, the other
 * maps each configured dialect and schema to its datasource URL. The suppliers are method
 * references, so values are read at report time, not when the collector is created.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.proxy.MultiUnisqlConnectHookImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 多发的排障信息采集器：多发配置项、已配置的多发数据源地址（不含密码）
 */
public class MultiDiagnosticCollectors {

    /**
     * The name becomes this snapshot's key in the uploaded JSON.
     */
    private static final Collector MULTIPLEX_PROPERTIES = new Collector("multiplexProperties",
            MultiDiagnosticCollectors::multiplexProperties);
    private static final Collector MULTIPLEX_URL_REQUEST = new Collector("multiplexUrlRequest",
            MultiDiagnosticCollectors::multiplexUrls);

    public static Collector getMultiplexPropertiesInstance() {
        return MULTIPLEX_PROPERTIES;
    }

    public static Collector getMultiplexUrlRequestInstance() {
        return MULTIPLEX_URL_REQUEST;
    }

    /**
     * A new ordered map is built on each call, so every report shows the settings at that moment,
     * always in the same key order.
     */
    private static Object multiplexProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("configurationPath", MultiProperties.getPropMultiConfigurationPath());
        properties.put("runWhat", MultiProperties.RUN_WHAT);
        properties.put("sendCompareService", MultiProperties.getSendCompareService());
        properties.put("realMultiplex", MultiProperties.realMultiplex());
        properties.put("compareServiceUrl", MultiProperties.getCompareServiceUrl());
        properties.put("queryResultPushUrl", MultiProperties.getQueryResultPushUrl());
        properties.put("uuidServicePushUrl", MultiProperties.getUuidServicePushUrl());
        properties.put("manualUploadUrl", MultiProperties.getManualUploadUrl());
        properties.put("driverMode", MultiProperties.getDriverMode());
        properties.put("appName", MultiProperties.getMultiAppName());
        properties.put("appType", MultiProperties.getMultiAppType());
        properties.put("username", MultiProperties.getMultiUsername());
        properties.put("tenantName", MultiProperties.getMultiTenantName());
        properties.put("datasourceSelfManage", MultiProperties.getMultiDatasourceSelfManage());
        properties.put("targetThreadPoolSize", MultiProperties.getMultiTargetThreadPoolSize());
        properties.put("targetThreadPoolQueueSize", MultiProperties.getMultiTargetThreadPoolQueueSize());
        properties.put("dbConnectionMaxWait", MultiProperties.MULTI_DB_CONNECTION_MAX_WAIT);
        properties.put("resultSetSpillThreshold", MultiProperties.getMultiResultSetSpillThreshold());
        properties.put("resultSetSpillFileBasedir", MultiProperties.getMultiResultSetSpillFileBasedir());
        properties.put("resultSetFetchLimit", MultiProperties.getMultiResultSetFetchLimit());
        properties.put("apicounterSwitch", MultiProperties.getMutilApicounterSwitch());
        properties.put("syncUuidTableCols", MultiProperties.SEND_UKSYNC_TABLE_COLS);
        return properties;
    }

    /**
     * 方言:schema 到数据源 url
     */
    private static Object multiplexUrls() {
        // Built fresh on each report, so dialects configured later show up in the next upload.
        Map<String, String> urls = new LinkedHashMap<>();
        for (DbDialect dbDialect : MultiUnisqlConnectHookImpl.getDbDialects()) {
            // In self-managed datasource mode the schema is empty; otherwise each dialect's
            // default schema is looked up.
            String schemaName = MultiProperties.MULTI_DATASOURCE_SELF_MANAGE ? ""
                    : MultiUnisqlConnectHookImpl.getDefaultSchemaName(dbDialect);
            JdbcProperties jdbcProperties = MultiUnisqlConnectHookImpl.getJdbcMultiDatasource(dbDialect, schemaName);
            // A dialect with no datasource for that schema is left out of the map.
            if (jdbcProperties != null) {
                // Keys join dialect and schema with a colon, such as ORACLE:APP, or ORACLE: when
                // the schema is empty; a dialect with a version prints as ORACLE:19:APP.
                urls.put(dbDialect + ":" + schemaName, jdbcProperties.getUrl());
            }
        }
        return urls;
    }

    /**
     * 一个采集器，注册到上报器后随每次上报采集一次
     */
    public static class Collector {
        private final String name;
        private final Supplier<Object> supplier;

        /**
         * Package-private, so code outside this package gets collectors only through the two
         * getters.
         */
        Collector(String name, Supplier<Object> supplier) {
            this.name = name;
            this.supplier = supplier;
        }

        /**
         * Registering twice on one reporter replaces the supplier under the same name instead of
         * adding an entry.
         */
        public void register(DiagnosticReporter reporter) {
            reporter.register(name, supplier);
        }
    }
}
