/*
 * Checks key synchronisation. After an INSERT through a multiplex connection limited to the
 * miterel_mysql target, the proxy posts messages to the receiver's /uuid/sync path, one for the
 * source and one for the target, carrying the values of the key columns chosen for the table. Each
 * test waits only for messages matching the current trace id and table name, so traffic from other
 * tests is ignored. The last test needs an external PostgreSQL server and checks that a key
 * generated there is returned through a RETURNING clause added to the converted INSERT.
 */
package com.wellebex.lightdb.unisql.proxy;

import com.wellebex.lightdb.unisql.TestSupport;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.JdbcProperties;
import com.wellebex.lightdb.unisql.model.MultiSqlMonitor;
import com.wellebex.lightdb.unisql.model.MultiplexContext;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import multiplexshaded.com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.wellebex.lightdb.unisql.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * INSERTs into tables named by multi.syncuuid.tablecols, or by the tenant parameter, send their
 * key values to multi.uuidServiceUrl.
 */
class KeySyncTest {
    private static final String UUID_SYNC = "/uuid/sync";
    /**
     * Limiting the targets to miterel_mysql makes each insert run on the source and one target,
     * which is why two sync messages are expected per insert.
     */
    private static final String H2_TARGET = TestSupport.MULTIPLEX_URL + "&multiplexTargetDialects=miterel_mysql";

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startReceiver();
        // Both tables are created only on the source and the second target, matching the single
        // target chosen by H2_TARGET.
        for (String[] db : new String[][]{{TestSupport.SOURCE_URL, "sa"}, {TestSupport.TARGET2_URL, "secret-mm"}}) {
            TestSupport.exec(db[0], db[1], "CREATE TABLE t_sync (id INT, name VARCHAR(20), note VARCHAR(20))",
                    "CREATE TABLE t_keys (id INT, code VARCHAR(20))");
        }
    }

    /**
     * Opens a new multiplex connection for each call, binds the values by position starting at 1,
     * and requires exactly one inserted row.
     */
    private static void insert(String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(H2_TARGET, "sa", "sa");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            assertEquals(1, statement.executeUpdate());
        }
    }

    /**
     * The trace id is read from MultiplexContext after the insert, so it belongs to the connection
     * just used. The tests then assert how many matching messages await collected.
     */
    private static List<JSONObject> syncMessages(String table, int count) throws InterruptedException {
        String traceId = MultiplexContext.getCurrentTraceId();
        return await(UUID_SYNC, m -> traceId.equals(m.getString("traceId")) && table.equals(m.getString("bizSqlTableName")), count);
    }

    @Test
    void insertSendsTheConfiguredColumnsOfEverySide() throws Exception {
        // The columns are listed out of table order. The message still reports id and then name,
        // with values as the strings "11" and "x", and leaves note out.
        insert("INSERT INTO t_sync (note, name, id) VALUES (?, ?, ?)", "n", "x", 11);
        List<JSONObject> messages = syncMessages("t_sync", 2);
        assertEquals(2, messages.size());
        for (JSONObject message : messages) {
            JSONObject resultSet = message.getJSONObject("multiQueryResultSet");
            assertEquals("[\"id\",\"name\"]", resultSet.getString("columnNames"));
            assertEquals("[[\"11\",\"x\"]]", resultSet.getString("dataRows"));
        }
    }

    @Test
    void tenantParameterWinsOverTheSettings() throws Exception {
        // Only code is reported for t_keys, even though id is inserted as well.
        insert("INSERT INTO t_keys (id, code) VALUES (?, ?)", 3, "k3");
        List<JSONObject> messages = syncMessages("t_keys", 2);
        assertEquals(2, messages.size());
        assertEquals("[\"code\"]", messages.get(0).getJSONObject("multiQueryResultSet").getString("columnNames"));
        assertEquals("[[\"k3\"]]", messages.get(0).getJSONObject("multiQueryResultSet").getString("dataRows"));
    }

    @Test
    void insertWithoutTheConfiguredColumnsSendsNothing() throws Exception {
        // An insert that sets none of the key columns must send nothing. The half-second sleep
        // gives a stray message time to arrive before the test asserts that none did.
        insert("INSERT INTO t_sync (note) VALUES (?)", "only-note");
        Thread.sleep(500);
        assertEquals(0, syncMessages("t_sync", 0).size());
    }

    /** Runs where UNISQL_TEST_PG_URL names a PostgreSQL database (.ci/run starts one). */
    @Test
    void postgresqlTargetReturnsTheGeneratedKey() throws Exception {
        String pgUrl = System.getenv("UNISQL_TEST_PG_URL");
        Assumptions.assumeTrue(pgUrl != null, "no PostgreSQL server given");
        String database = URI.create(pgUrl.substring(5)).getPath().substring(1);
        Properties pg = new Properties();
        pg.setProperty("user", System.getenv("UNISQL_TEST_PG_USER"));
        pg.setProperty("password", System.getenv("UNISQL_TEST_PG_PASSWORD"));
        try (Connection connection = DriverManager.getConnection(pgUrl, pg)) {
            // Dropping the table first lets the test run again against the same server.
            connection.createStatement().execute("DROP TABLE IF EXISTS t_gen");
            connection.createStatement().execute("CREATE TABLE t_gen (id SERIAL PRIMARY KEY, name VARCHAR(20))");
        }
        // The source needs the same table, with an auto-increment key in place of SERIAL.
        TestSupport.exec(TestSupport.SOURCE_URL, "sa", "CREATE TABLE t_gen (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
        // datasources set at run time join the ones read from the settings file at the first connect
        TestSupport.multiplex().close();
        JdbcProperties datasource = new JdbcProperties(pgUrl + "?sourceDialect=mysql&targetDialect=postgresql", pg);
        datasource.setSourceDialect("MYSQL");
        datasource.setTargetDialect("POSTGRESQL");
        datasource.setSchemaName(database);
        MultiUnisqlConnectHookImpl.setJdbcMultiDatasource(Collections.singletonList(datasource));

        Properties info = new Properties();
        info.setProperty("user", "sa");
        info.setProperty("password", "sa");
        // Target schema names travel in the connection properties as a map from dialect to schema.
        // Here the map points postgresql at the database parsed from the URL.
        LinkedHashMap<DbDialect, String> schemas = new LinkedHashMap<>();
        schemas.put(new DbDialect("postgresql"), database);
        info.put(MultiUnisqlConnectHookImpl.MULTIPLEX_TARGET_SCHEMA_NAMES, schemas);
        String sql = "INSERT INTO t_gen (name) VALUES (?)";
        try (Connection connection = DriverManager.getConnection(TestSupport.MULTIPLEX_URL + "&multiplexTargetDialects=postgresql", info);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The report is read right after prepareStatement, so the conversion that appends
            // RETURNING id has already happened at prepare time.
            String report = MultiSqlMonitor.getInstance(MultiplexContext.getCurrentTraceId()).format();
            assertTrue(report.contains("Original: " + sql) && report.contains("Converted: " + sql + " RETURNING id"), report);
            statement.setString(1, "generated");
            assertEquals(1, statement.executeUpdate());
        }
        List<JSONObject> messages = await(UUID_SYNC, m -> "t_gen".equals(m.getString("bizSqlTableName")), 1);
        assertEquals(1, messages.size());
        assertEquals("POSTGRESQL", messages.get(0).getString("targetDialect"));
        // The generated key arrives as the number 1, where the other tests get column values as
        // strings.
        assertEquals("[[1]]", messages.get(0).getJSONObject("multiQueryResultSet").getString("dataRows"));
    }
}
