/*
 * Checks the statement pipeline of a multiplex connection. Each statement runs on the source and
 * on both targets, and comparison results are posted to the receiver's /compare/result path,
 * tagged with trace id and compare kind. Updates are reported as the affected rows before and
 * after the change (BEFORE_QUERY, AFTER_QUERY), and selects as their raw rows (RAW_BIZ_QUERY). A
 * source failure is reported before the exception reaches the caller. setUp seeds the same acct
 * and bag rows on all three databases, with bag inserted in another order on the targets, and the
 * tests share and change these tables.
 */
package com.wellebex.lightdb.unisql.proxy;

import com.wellebex.lightdb.unisql.TestSupport;
import com.wellebex.lightdb.unisql.model.MultiInterfaceResultDTO;
import com.wellebex.lightdb.unisql.model.MultiplexContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import multiplexshaded.com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.wellebex.lightdb.unisql.TestSupport.await;
import static com.wellebex.lightdb.unisql.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statements on a multiplex connection run on the source and both targets and
 * report each side's comparison results.
 */
class StatementPipelineTest {
    private static final String RESULT = "/compare/result";

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startReceiver();
        for (String[] db : new String[][]{{TestSupport.SOURCE_URL, "sa"}, {TestSupport.TARGET_URL, "secret-pg"},
                {TestSupport.TARGET2_URL, "secret-mm"}}) {
            // Every side starts with acct ids 1 and 2. The other tests use ids 7, 8, 20 to 22 and
            // 30, so they do not collide in the shared in-memory databases.
            TestSupport.exec(db[0], db[1], "CREATE TABLE acct (id INT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10,2))",
                    "INSERT INTO acct VALUES (1, 'a', 10.5), (2, 'b', 20)", "CREATE TABLE bag (name VARCHAR(20), n INT)");
        }
        // the same rows, inserted in another order on each side
        TestSupport.exec(TestSupport.SOURCE_URL, "sa", "INSERT INTO bag VALUES ('x', 1), ('y', 2)");
        TestSupport.exec(TestSupport.TARGET_URL, "secret-pg", "INSERT INTO bag VALUES ('y', 2), ('x', 1)");
        TestSupport.exec(TestSupport.TARGET2_URL, "secret-mm", "INSERT INTO bag VALUES ('y', 2), ('x', 1)");
    }

    private static List<JSONObject> messages(String traceId, String kind, int count) throws InterruptedException {
        // Filtering by trace id and compare kind counts one test's messages apart from those of
        // earlier tests.
        return await(RESULT, m -> traceId.equals(m.getString("traceId")) && kind.equals(m.getString("compareKind")), count);
    }

    @Test
    void updateOnStatementChangesEverySideAndReportsBeforeAndAfter() throws Exception {
        try (Connection connection = TestSupport.multiplex(); Statement statement = connection.createStatement()) {
            assertEquals(1, statement.executeUpdate("UPDATE acct SET name = 'z' WHERE id = 2"));
        }
        String traceId = MultiplexContext.getCurrentTraceId();
        // Three messages of each kind are expected, one each for the source and the two targets.
        List<JSONObject> before = messages(traceId, "BEFORE_QUERY", 3);
        List<JSONObject> after = messages(traceId, "AFTER_QUERY", 3);
        assertEquals(3, before.size());
        assertEquals(3, after.size());
        for (JSONObject message : before) {
            assertEquals(1, message.getIntValue("bizSqlSequence"));
            // The before row still shows name b. The decimal appears as 20.00000 in the message,
            // while reading it back from the database gives 20.00.
            assertEquals("[[2,\"b\",20.00000]]", message.getJSONObject("multiQueryResultSet").getString("dataRows"));
        }
        for (JSONObject message : after) {
            // Each after message carries the update's affected-row count as well as the changed
            // row.
            assertEquals(1, message.getIntValue("bizSqlAffectedRows"));
            assertEquals("[[2,\"z\",20.00000]]", message.getJSONObject("multiQueryResultSet").getString("dataRows"));
        }
        assertEquals(Arrays.asList("2|z|20.00"), rows(TestSupport.TARGET_URL, "secret-pg", "SELECT * FROM acct WHERE id = 2"));
        // Exactly one message must also reach /compare/functionCallEnd for this trace.
        assertEquals(1, await("/compare/functionCallEnd", m -> traceId.equals(m.getString("traceId")), 1).size());
    }

    @Test
    void selectReportsTheSameRowsInOneOrderOnEverySide() throws Exception {
        try (Connection connection = TestSupport.multiplex(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT name, n FROM bag")) {
            assertTrue(resultSet.next());
            // The caller gets x first, which matches the order in which the source inserted its
            // rows.
            assertEquals("x", resultSet.getString(1));
        }
        // The target still returns y before x, yet every side reports x and then y. Each side's
        // rows are therefore put into one order before they are reported.
        assertEquals(Arrays.asList("y|2", "x|1"), rows(TestSupport.TARGET_URL, "secret-pg", "SELECT name, n FROM bag"));
        List<JSONObject> raw = messages(MultiplexContext.getCurrentTraceId(), "RAW_BIZ_QUERY", 3);
        assertEquals(3, raw.size());
        for (JSONObject message : raw) {
            assertEquals(2, message.getIntValue("multiQueryRowCount"));
            assertEquals("[[\"x\",1],[\"y\",2]]", message.getJSONObject("multiQueryResultSet").getString("dataRows"));
        }
    }

    @Test
    void preparedInsertReportsBoundValuesAndReturnsTheSourceCount() throws Exception {
        try (Connection connection = TestSupport.multiplex();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO acct (id, name, amount) VALUES (?, ?, ?)")) {
            statement.setInt(1, 7);
            statement.setString(2, "o'k");
            statement.setBigDecimal(3, new java.math.BigDecimal("3.25"));
            // The caller gets a count of 1 from executeUpdate.
            assertEquals(1, statement.executeUpdate());
        }
        List<JSONObject> after = messages(MultiplexContext.getCurrentTraceId(), "AFTER_QUERY", 3);
        assertEquals(3, after.size());
        for (JSONObject message : after) {
            // Bound values are written into the reported SQL as literals: the quote in o'k is
            // doubled and the decimal is shown as 3.25.
            assertEquals("INSERT INTO acct (id, name, amount) VALUES (7, 'o''k', 3.25)", message.getString("bizBindVarReplacedSql"));
            assertEquals(1, message.getIntValue("multiQueryRowCount"));
        }
        assertEquals(Arrays.asList("7|o'k|3.25"), rows(TestSupport.TARGET2_URL, "secret-mm", "SELECT * FROM acct WHERE id = 7"));

        try (Connection connection = TestSupport.multiplex();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO acct (id, name) VALUES (?, 'k')", new String[]{"id"})) {
            statement.setInt(1, 8);
            assertEquals(1, statement.executeUpdate());
        }
        assertEquals(Arrays.asList("8"), rows(TestSupport.TARGET2_URL, "secret-mm", "SELECT id FROM acct WHERE id = 8"));
    }

    @Test
    void clearedParametersAreNotReportedAgain() throws Exception {
        try (Connection connection = TestSupport.multiplex();
             PreparedStatement statement = connection.prepareStatement("UPDATE acct SET name = ? WHERE id = ?")) {
            statement.setString(1, "v1");
            statement.setInt(2, 1);
            statement.executeUpdate();
            // After clearParameters, the second run binds through setObject with explicit SQL
            // types, and v1 must appear in no reported SQL.
            statement.clearParameters();
            statement.setObject(1, "v2", Types.VARCHAR);
            statement.setObject(2, 1, Types.INTEGER);
            statement.executeUpdate();
        }
        List<JSONObject> after = messages(MultiplexContext.getCurrentTraceId(), "AFTER_QUERY", 3);
        assertEquals(3, after.size());
        for (JSONObject message : after) {
            String sql = message.getString("bizBindVarReplacedSql");
            assertFalse(sql.contains("v1"), sql);
            // The MYSQL-tagged message is exempt from the exact text check. On that side only the
            // absence of v1 is required.
            if (!"MYSQL".equals(message.getString("targetDialect"))) {
                assertEquals("UPDATE acct SET name = 'v2' WHERE id = 1", sql);
            }
        }
    }

    @Test
    void rollbackAndCommitReachEverySide() throws Exception {
        try (Connection connection = TestSupport.multiplex(); Statement statement = connection.createStatement()) {
            // With autocommit off, rollback discards id 20, the savepoint rollback discards id 22,
            // and commit keeps id 21 on all three databases.
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO acct (id, name, amount) VALUES (20, 'r', 1)");
            connection.rollback();
            statement.executeUpdate("INSERT INTO acct (id, name, amount) VALUES (21, 'c', 1)");
            Savepoint savepoint = connection.setSavepoint();
            statement.executeUpdate("INSERT INTO acct (id, name, amount) VALUES (22, 's', 1)");
            connection.rollback(savepoint);
            // The savepoint is released after rolling back to it and before commit.
            connection.releaseSavepoint(savepoint);
            connection.commit();
        }
        for (String[] db : new String[][]{{TestSupport.SOURCE_URL, "sa"}, {TestSupport.TARGET_URL, "secret-pg"},
                {TestSupport.TARGET2_URL, "secret-mm"}}) {
            assertEquals(Arrays.asList("21"), rows(db[0], db[1], "SELECT id FROM acct WHERE id IN (20, 21, 22)"));
        }
    }

    @Test
    void sourceFailureIsReportedThenThrown() throws Exception {
        try (Connection connection = TestSupport.multiplex(); Statement statement = connection.createStatement()) {
            // missing_table exists on no side, so the source statement fails and the SQLException
            // reaches the caller.
            assertThrows(SQLException.class, () -> statement.execute("UPDATE missing_table SET x = 1 WHERE id = 1"));
        }
        // The failure must be reported once as COMPARE_FAIL under the MYSQL dialect, with the
        // failure text the proxy puts in statusDescription.
        List<JSONObject> failed = await(RESULT, m -> MultiplexContext.getCurrentTraceId().equals(m.getString("traceId"))
                && "COMPARE_FAIL".equals(m.getString("state")) && "MYSQL".equals(m.getString("targetDialect"))
                && m.getString("statusDescription").contains("业务SQL执行失败"), 1);
        assertEquals(1, failed.size());
    }

    @Test
    void singleConnectionReportsUnderTheApplicationsTraceId() throws Exception {
        // Row 30 is added only to the PostgreSQL-mode target, which this single connection opens
        // directly.
        TestSupport.exec(TestSupport.TARGET_URL, "secret-pg", "INSERT INTO acct VALUES (30, 's1', 1)");
        String url = "jdbc:unisql:h2:mem:tgt;MODE=PostgreSQL;DB_CLOSE_DELAY=-1?sourceDialect=mysql&targetDialect=postgresql";
        try (Connection connection = DriverManager.getConnection(url, "sa", "secret-pg");
             PreparedStatement statement = connection.prepareStatement("UPDATE acct SET name = ? WHERE id = ?")) {
            // The trace id is set after prepareStatement and before executeUpdate, and the reports
            // are then found under it, so the id in place at execution time is the one used.
            MultiplexContext.setRealMultiplexTraceId("trace-single");
            statement.setString(1, "s1x");
            statement.setInt(2, 30);
            statement.executeUpdate();
        } finally {
            // Removing the id in finally keeps it from leaking into later tests on this thread.
            MultiplexContext.removeRealMultiplexTraceId();
        }
        // The test expects one before message and one after message, both holding the single
        // connection's row 30.
        assertEquals("[[30,\"s1\",1.00000]]", messages("trace-single", "BEFORE_QUERY", 1).get(0)
                .getJSONObject("multiQueryResultSet").getString("dataRows"));
        assertEquals("[[30,\"s1x\",1.00000]]", messages("trace-single", "AFTER_QUERY", 1).get(0)
                .getJSONObject("multiQueryResultSet").getString("dataRows"));
    }

    @Test
    void interfaceResultIsPosted() throws Exception {
        MultiInterfaceResultDTO result = new MultiInterfaceResultDTO();
        result.setTraceId("trace-if");
        result.setResult("ok");
        // sendMessage posts the DTO outside any SQL statement, and it must reach
        // /compare/interfaceResult with its trace id and result.
        MultiplexContext.sendMessage(result);
        assertEquals(1, await("/compare/interfaceResult", m -> "trace-if".equals(m.getString("traceId"))
                && "ok".equals(m.getString("result")), 1).size());
    }
}
