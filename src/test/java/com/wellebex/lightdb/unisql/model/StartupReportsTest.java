/*
 * Checks two start-up effects of the proxy: loading the hook class hands the metadata connection
 * configs to the Transformer engine, and the SQL monitor records a trace's statements in order.
 * Both tests need the message receiver, which setUp starts once before any test runs.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.TestSupport;
import com.wellebex.lightdb.unisql.golang.Transformer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Metadata preload and the SQL monitor.
 */
class StartupReportsTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startReceiver();
    }

    @Test
    void loadingTheHookHandsEveryMetadataConfigToTheEngine() throws Exception {
        // Loading the class by name runs its static initialisation. The test relies on that step
        // to hand the configs over and never calls the hook itself.
        Class.forName("com.wellebex.lightdb.unisql.proxy.MultiUnisqlConnectHookImpl");
        List<ConnectionConfig> configs = Transformer.getTableColumnMetaConfigs();
        // Two configs are expected, and the second carries the port, user, target dialect and two
        // schemas in the order given.
        assertEquals(2, configs.size());
        assertEquals("src", configs.get(0).getDbname());
        assertEquals(Integer.valueOf(5432), configs.get(1).getPort());
        assertEquals("u2", configs.get(1).getUsername());
        assertEquals("postgresql", configs.get(1).getTargetDialect());
        assertEquals(Arrays.asList("public", "audit"), configs.get(1).getSchemas());
    }

    @Test
    void monitorListsTheStatementsOfOneTraceInOrder() throws Exception {
        String url = "jdbc:unisql:h2:mem:mon;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=postgresql";
        try (Connection connection = DriverManager.getConnection(url, "sa", "sa"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE m (id INT)");
            // The trace id is set after CREATE TABLE, so only the INSERT and the SELECT are
            // numbered, as SQL 1 and SQL 2, under it.
            MultiplexContext.setRealMultiplexTraceId("trace-monitor");
            statement.execute("INSERT INTO m VALUES (1)");
            statement.execute("SELECT id FROM m");
        } finally {
            // Removing the id in finally keeps it from leaking into later tests on the same
            // thread.
            MultiplexContext.removeRealMultiplexTraceId();
        }
        String report = MultiSqlMonitor.getInstance("trace-monitor").format();
        assertTrue(report.contains("[monitor-trace-monitor]SQL 1: INSERT INTO m VALUES (1)\n"
                + "[monitor-trace-monitor]SQL 2: SELECT id FROM m\n"), report);
    }
}
