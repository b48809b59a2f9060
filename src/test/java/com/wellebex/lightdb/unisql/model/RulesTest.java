package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.TestSupport;
import com.wellebex.lightdb.unisql.golang.PreparedParameter;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.utils.HttpClientUtils;
import com.wellebex.lightdb.unisql.utils.SqlInfo;
import com.wellebex.lightdb.unisql.utils.UnisqlCommonUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings, result-record helpers, HTTP helpers and the rules the jobs rest on.
 */
class RulesTest {

    @Test
    void settingsAreReadFromTheWorkingDirectory() {
        assertEquals("multiplex-test", MultiProperties.getMultiAppName());
        assertEquals("tenant1", MultiProperties.getMultiTenantName());
        assertEquals("default", MultiProperties.getMultiUsername());
        assertEquals(1000, MultiProperties.getMultiResultSetFetchLimit());
        assertEquals("OTHER", MultiProperties.getMultiAppType());
        assertTrue(MultiProperties.getSendCompareService());
        assertTrue(MultiProperties.SEND_UKSYNC_SERVER);
        assertEquals(Arrays.asList("id", "name"), MultiProperties.SEND_UKSYNC_TABLE_COLS.get("t_sync"));
        assertEquals("MYSQL", MultiProperties.getSimulateMapping("DM"));
        assertEquals(2, MultiProperties.getMetaDataConnectConfigs().size());
    }

    @Test
    void settingsAreFoundUnderAWorkingDirectoryWithAPercentSign(@TempDir Path dir) throws Exception {
        Path work = dir.resolve("app%d");
        Files.createDirectories(work.resolve("config"));
        Files.write(work.resolve("config").resolve("jrescloud.properties"), "multi.appName=percent-app\n".getBytes(StandardCharsets.UTF_8));
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] classPath = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            classPath[i] = new File(entries[i]).toURI().toURL();
        }
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", work.toString());
        // a class loader of its own, so that the settings class initialises again in that directory
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> settings = Class.forName(MultiProperties.class.getName(), true, loader);
            assertEquals("percent-app", settings.getMethod("getMultiAppName").invoke(null));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void dialectsParseAndOneDatabaseCountsOnce() {
        DbDialect versioned = new DbDialect("mysql:57");
        assertEquals(DbType.MYSQL, versioned.getType());
        assertEquals("57", versioned.getVersion());
        assertEquals("MYSQL:57", versioned.toString());
        assertNull(new DbDialect("Oracle").getVersion());
        TreeSet<DbDialect> set = new TreeSet<>(Arrays.asList(versioned, new DbDialect("MYSQL:80"), new DbDialect(DbType.ORACLE)));
        assertEquals(2, set.size());
        assertThrows(IllegalArgumentException.class, () -> new DbDialect("nosuchdb:1"));
        assertThrows(IllegalArgumentException.class, () -> DbType.of("nosuchdb"));
        assertEquals(Mode.MULTIPLEX, Mode.of("MultiPlex"));
        assertNull(Mode.of(" "));
        assertNull(Mode.of("single"));
    }

    @Test
    void boundValuesAreWrittenIntoTheSqlAsLiterals() {
        String sql = UnisqlCommonUtils.buildFullSql("UPDATE t SET a = ?, b = ?, c = '?' WHERE d = ?", Arrays.asList(
                PreparedParameter.builder().x(null).build(),
                PreparedParameter.builder().x(42).build(),
                PreparedParameter.builder().x("it's").build()), "POSTGRESQL");
        assertEquals("UPDATE t SET a = NULL, b = 42, c = '?' WHERE d = 'it''s'", sql);
    }

    @Test
    void resultRecordHelpersPairAndCopyRecords() {
        MultiQueryResultDTO source = record("MYSQL", "\"b,a,dual\"");
        assertEquals("a,b,dual", source.getBizSqlTableName());
        assertTrue(MultiQueryResultDTO.matchTableName("b,dual,a", "a,b"));
        assertFalse(MultiQueryResultDTO.matchTableName("a", "A"));
        assertTrue(source.bestMatch(record("POSTGRESQL", "a,b")));
        assertFalse(source.bestMatch(record("MYSQL", "a,b")));
        assertEquals("t1:app:MYSQL:AFTER_QUERY:3", source.buildCacheKey());
        assertEquals("t1_app_MYSQL_AFTER_QUERY_3_MYSQL_s_x", source.buildSpillFileName());

        source.setAggregatedReportGenerated(true);
        assertFalse(MultiQueryResultDTO.deepCopyFrom(source).needGenerateAggregatedReport());
        source.setAggregatedReportGenerated(null);
        source.setOnlyCount(1);
        source.setAutoIncrementFlag(1);
        MultiQueryResultDTO copy = MultiQueryResultDTO.deepCopyFrom(source);
        assertTrue(copy.needGenerateAggregatedReport());
        assertEquals(Integer.valueOf(1), copy.getOnlyCount());
        assertEquals(Integer.valueOf(1), copy.getAutoIncrementFlag());
        copy.getMultiQueryResultSet().getColumnNames().add("extra");
        assertEquals(1, source.getMultiQueryResultSet().getColumnNames().size());

        source.setBizSql("a &lt; b");
        source.unescapeHtml4();
        assertEquals("a < b", source.getBizSql());
    }

    private static MultiQueryResultDTO record(String targetDialect, String tables) {
        MultiQueryResultDTO record = MultiQueryResultDTO.createForTraceId("t1");
        record.setAppName("app");
        record.setSourceDialect("MYSQL");
        record.setTargetDialect(targetDialect);
        record.setCompareKind("AFTER_QUERY");
        record.setBizSqlSequence(3);
        record.setSchemaName("s/x");
        record.setBizSqlTableName(tables);
        record.getMultiQueryResultSet().setColumnNames(new java.util.ArrayList<>(Collections.singletonList("id")));
        return record;
    }

    @Test
    void statementKindsAndTablesComeFromTheEngine() {
        MultiQueryResultDTO count = record("POSTGRESQL", null);
        count.setBizBindVarReplacedSql("WITH w AS (SELECT id FROM b JOIN a ON a.id = b.id) SELECT COUNT(*) FROM w");
        SqlInfo countInfo = MultiplexContext.doDml2Dql(count);
        assertTrue(countInfo.isDql());
        assertEquals(Integer.valueOf(1), countInfo.getOnlyCount());
        assertEquals("a,b", count.getBizSqlTableName());

        MultiQueryResultDTO delete = record("POSTGRESQL", null);
        delete.setBizBindVarReplacedSql("DELETE FROM t WHERE id > 3");
        SqlInfo deleteInfo = MultiplexContext.doDml2Dql(delete);
        assertTrue(deleteInfo.isDml());
        assertEquals("SELECT * FROM t WHERE id > 3", deleteInfo.getBeforeSql());
    }

    @Test
    void unparsableSqlIsReportedAsACompareFailure() {
        MultiQueryResultDTO record = record("POSTGRESQL", "t");
        record.setBizBindVarReplacedSql("FROBNICATE the table");
        SqlInfo sqlInfo = MultiplexContext.doDml2Dql(record);
        assertEquals("COMPARE_FAIL", record.getState());
        assertEquals("BEFORE_QUERY", record.getCompareKind());
        assertFalse(sqlInfo.isDql() || sqlInfo.isDml());
    }

    @Test
    void httpHelpersReturnTheAnswerOrNothing() throws Exception {
        TestSupport.startReceiver();
        assertEquals("success", HttpClientUtils.postJson("http://127.0.0.1:18766/any", "{}", new HashMap<>()));
        assertEquals("t_keys:code", HttpClientUtils.get("http://127.0.0.1:18766/compare/paramConfig?paramKey=agent.tablecols", null));
        assertEquals("", HttpClientUtils.get("http://127.0.0.1:1/nothing", null));
        assertTrue(MultiplexContext.doFunctionCallEndNotify("trace-end"));
    }
}
