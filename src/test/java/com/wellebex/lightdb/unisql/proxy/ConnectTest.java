/*
 * Exercises how jdbc:unisql URLs given to DriverManager become connections. A URL with
 * mode=multiplex yields a MultiConnection that runs statements on the source and on each
 * configured target. A URL without it yields a PseudoMultiConnection wrapping one translating
 * UnisqlConnection. Other tests check that binds behave as on the native driver, that unknown or
 * unconfigured target dialects fail with their messages, and that datasources added at run time
 * through MultiUnisqlConnectHookImpl are validated, listed once and dropped on reload. Datasource
 * state lives in static hook members shared by all tests, and the last test puts it back with a
 * reload.
 */
package com.wellebex.lightdb.unisql.proxy;

import com.wellebex.lightdb.unisql.TestSupport;
import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.JdbcProperties;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlConnection;
import com.wellebex.lightdb.unisql.proxy.multijdbc.MultiConnection;
import com.wellebex.lightdb.unisql.proxy.pseudojdbc.PseudoMultiConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opening connections through DriverManager and managing the multiplex datasources.
 */
class ConnectTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startReceiver();
    }

    @Test
    void multiplexConnectionReachesSourceAndEveryConfiguredTarget() throws Exception {
        // The CREATE TABLE must reach all three databases. Each rows call after the block queries
        // the table directly on one side, and H2 rejects a query on a table that was never
        // created.
        try (Connection connection = TestSupport.multiplex(); Statement statement = connection.createStatement()) {
            MultiConnection multi = assertInstanceOf(MultiConnection.class, connection);
            // Dialect names are sorted before comparing, so the order in which the connection
            // holds its delegates does not matter.
            assertEquals(Arrays.asList("MITEREL_MYSQL", "POSTGRESQL"), multi.getDelegateMulti().stream()
                    .map(c -> c.getTargetDialect().toString()).sorted().collect(Collectors.toList()));
            statement.execute("CREATE TABLE connect_check (id INT)");
        }
        TestSupport.rows(TestSupport.SOURCE_URL, "sa", "SELECT * FROM connect_check");
        TestSupport.rows(TestSupport.TARGET_URL, "secret-pg", "SELECT * FROM connect_check");
        TestSupport.rows(TestSupport.TARGET2_URL, "secret-mm", "SELECT * FROM connect_check");
    }

    @Test
    void multiplexConnectionWithoutAPassword() throws Exception {
        String url = "jdbc:unisql:h2:mem:nopw;MODE=MySQL;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=mysql&mode=multiplex";
        // A null password must still give a usable multiplex connection. isValid waits at most two
        // seconds.
        try (Connection connection = DriverManager.getConnection(url, "sa", null)) {
            assertInstanceOf(MultiConnection.class, connection);
            assertTrue(connection.isValid(2));
        }
    }

    @Test
    void urlWithoutMultiplexGivesOneTranslatingConnection() throws Exception {
        String url = "jdbc:unisql:h2:mem:single;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=postgresql";
        try (Connection connection = DriverManager.getConnection(url, "sa", "sa"); Statement statement = connection.createStatement()) {
            PseudoMultiConnection pseudo = assertInstanceOf(PseudoMultiConnection.class, connection);
            // The pseudo connection exposes the translating connection as its delegate.
            assertInstanceOf(UnisqlConnection.class, pseudo.getDelegateConnection());
            statement.execute("CREATE TABLE single_check (id INT)");
            assertEquals(1, statement.executeUpdate("INSERT INTO single_check VALUES (5)"));
        }
        // Reading back through the plain H2 URL, without the unisql prefix or query string, shows
        // that the insert reached the same in-memory database. DB_CLOSE_DELAY=-1 keeps that
        // database alive after the proxied connection closes.
        assertEquals(Collections.singletonList("5"), TestSupport.rows("jdbc:h2:mem:single;DB_CLOSE_DELAY=-1", "sa", "SELECT * FROM single_check"));
    }

    @Test
    void singleConnectionBindsCalendarTimesAndXmlAsTheDriverDoes() throws Exception {
        String nativeUrl = "jdbc:h2:mem:binds;DB_CLOSE_DELAY=-1";
        Timestamp noon = Timestamp.valueOf("2024-01-01 12:00:00");
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        TestSupport.exec(nativeUrl, "sa", "CREATE TABLE b (id INT, ts TIMESTAMP, doc VARCHAR(100))");
        try (Connection connection = DriverManager.getConnection(nativeUrl, "sa", "sa");
             PreparedStatement statement = connection.prepareStatement("INSERT INTO b (id, ts) VALUES (1, ?)")) {
            // Row 1 is written by the native H2 driver and serves as the reference for the same
            // timestamp and GMT+08:00 calendar.
            statement.setTimestamp(1, noon, calendar);
            statement.executeUpdate();
        }
        String url = "jdbc:unisql:h2:mem:binds;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=postgresql";
        try (Connection connection = DriverManager.getConnection(url, "sa", "sa");
             PreparedStatement statement = connection.prepareStatement("INSERT INTO b (id, ts, doc) VALUES (2, ?, ?)")) {
            // The SQLXML is created by the proxied connection, and its string must land unchanged
            // in the VARCHAR column.
            SQLXML xml = connection.createSQLXML();
            xml.setString("<a/>");
            // The proxied bind must shift noon by the calendar's zone exactly as the native driver
            // did, so that the two ts values compared below are equal.
            statement.setTimestamp(1, noon, calendar);
            statement.setSQLXML(2, xml);
            statement.executeUpdate();
        }
        assertEquals(TestSupport.rows(nativeUrl, "sa", "SELECT ts FROM b WHERE id = 1"),
                TestSupport.rows(nativeUrl, "sa", "SELECT ts FROM b WHERE id = 2"));
        assertEquals(Collections.singletonList("<a/>"), TestSupport.rows(nativeUrl, "sa", "SELECT doc FROM b WHERE id = 2"));
    }

    @Test
    void badTargetDialectsAreRejectedWithTheCodesMessages() {
        // nosuchdb is not a known dialect, and the exception message must name it.
        SQLException unknown = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(TestSupport.MULTIPLEX_URL + "&multiplexTargetDialects=nosuchdb", "sa", "sa"));
        assertTrue(unknown.getMessage().contains("nosuchdb"), unknown.getMessage());
        // oracle is accepted as a dialect, but no oracle datasource is configured at this point,
        // so connecting fails with the named error code in the message.
        SQLException unconfigured = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(TestSupport.MULTIPLEX_URL + "&multiplexTargetDialects=oracle", "sa", "sa"));
        assertTrue(unconfigured.getMessage().contains("MULTIPLEX_SOURCE_DIALECT_NULL_ERROR"), unconfigured.getMessage());
    }

    @Test
    void datasourcesAreValidatedListedOnceAndReloaded() throws Exception {
        // Opening and closing one multiplex connection loads the datasources from the settings,
        // which gives the two base dialects.
        TestSupport.multiplex().close();
        assertEquals(Arrays.asList("MITEREL_MYSQL", "POSTGRESQL"), dialects());

        // The tcp URL points at port 1, where the test expects no server. Validation inside
        // setJdbcMultiDatasource therefore throws, and the dialect list must stay unchanged.
        JdbcProperties broken = oracleDatasource("jdbc:h2:tcp://127.0.0.1:1/nothing?sourceDialect=mysql&targetDialect=oracle");
        assertThrows(RuntimeException.class, () -> MultiUnisqlConnectHookImpl.setJdbcMultiDatasource(Collections.singletonList(broken)));
        assertEquals(Arrays.asList("MITEREL_MYSQL", "POSTGRESQL"), dialects());

        // An in-memory Oracle-mode database passes validation and adds ORACLE as a third dialect.
        MultiUnisqlConnectHookImpl.setJdbcMultiDatasource(Collections.singletonList(
                oracleDatasource("jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=oracle")));
        assertEquals(Arrays.asList("MITEREL_MYSQL", "ORACLE", "POSTGRESQL"), dialects());
        // A lookup by dialect and schema name returns the stored datasource, and its URL carries
        // the unisql prefix after jdbc:.
        assertEquals("jdbc:unisql:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=oracle",
                MultiUnisqlConnectHookImpl.getJdbcMultiDatasource(new DbDialect("oracle"), "ORA").getUrl());

        // Reloading drops the datasources added at run time and keeps the two from the settings,
        // so the oracle lookup then returns null.
        MultiUnisqlConnectHookImpl.reloadJdbcMultiDatasource();
        assertEquals(Arrays.asList("MITEREL_MYSQL", "POSTGRESQL"), dialects());
        assertNull(MultiUnisqlConnectHookImpl.getJdbcMultiDatasource(new DbDialect("oracle"), "ORA"));
    }

    /**
     * Sorts the hook's dialect names so that comparisons do not depend on the order the hook
     * keeps.
     */
    private static List<String> dialects() {
        return MultiUnisqlConnectHookImpl.getDbDialects().stream().map(DbDialect::toString).sorted().collect(Collectors.toList());
    }

    /**
     * Builds a datasource for user and schema ORA that translates MYSQL to ORACLE. Only the URL
     * differs between the broken call and the working call.
     */
    private static JdbcProperties oracleDatasource(String url) {
        Properties properties = new Properties();
        properties.setProperty("user", "ORA");
        properties.setProperty("password", "ora");
        JdbcProperties jdbcProperties = new JdbcProperties(url, properties);
        jdbcProperties.setSourceDialect("MYSQL");
        jdbcProperties.setTargetDialect("ORACLE");
        jdbcProperties.setSchemaName("ORA");
        return jdbcProperties;
    }
}
