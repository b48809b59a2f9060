/*
 * Command-line JDBC client: main opens one connection from the URL, user and password arguments
 * and hands every later argument, in order, to run. run picks a transaction call, a prepared
 * statement or a plain statement, and print writes either the update count or the result set as
 * tab-separated text. The first argument that throws SQLException stops the loop, so later
 * arguments are not run and the exit code is 1.
 */
package com.wellebex.lightdb.unisql.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL through a JDBC URL (e.g. jdbc:unisql:...) from the command line.
 * Each ARG is BEGIN, COMMIT, ROLLBACK, plain SQL, or "SQL|value|value..."
 * for a prepared statement (whole numbers bound with setLong, else setString).
 */
public class MultiplexExample {

    public static void main(String[] args) {
        // Without a URL, user and password nothing can be opened, so exit with code 2 before any
        // connection attempt.
        if (args.length < 3) {
            System.err.println("usage: MultiplexExample URL USER PASSWORD ARG...");
            System.exit(2);
        }
        try (Connection conn = DriverManager.getConnection(args[0], args[1], args[2])) {
            for (int i = 3; i < args.length; i++) {
                run(conn, args[i]);
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // the driver's target pools run on non-daemon threads
        System.exit(0);
    }

    private static void run(Connection conn, String arg) throws SQLException {
        // Only the trimmed text is compared with the keywords, so " commit " commits, while SQL
        // below is sent untrimmed.
        String word = arg.trim();
        if (word.equalsIgnoreCase("BEGIN")) {
            conn.setAutoCommit(false);
            System.out.println("began transaction (autocommit off)");
        } else if (word.equalsIgnoreCase("COMMIT")) {
            conn.commit();
            System.out.println("committed");
        } else if (word.equalsIgnoreCase("ROLLBACK")) {
            conn.rollback();
            System.out.println("rolled back");
        } else if (arg.indexOf('|') >= 0) {
            // A limit of -1 keeps trailing empty fields: "UPDATE t SET a=? WHERE b=?|5|" binds 5
            // with setLong at index 1 and an empty string with setString at index 2.
            String[] parts = arg.split("\\|", -1);
            System.out.println("> " + parts[0]);
            try (PreparedStatement ps = conn.prepareStatement(parts[0])) {
                for (int i = 1; i < parts.length; i++) {
                    // Only digits with an optional leading minus go to setLong, so "+5" and "1.5"
                    // are bound as strings.
                    if (parts[i].matches("-?[0-9]+")) {
                        ps.setLong(i, Long.parseLong(parts[i]));
                    } else {
                        ps.setString(i, parts[i]);
                    }
                }
                print(ps, ps.execute());
            }
        } else {
            System.out.println("> " + arg);
            try (Statement st = conn.createStatement()) {
                print(st, st.execute(arg));
            }
        }
    }

    private static void print(Statement st, boolean hasResultSet) throws SQLException {
        // execute returned false, so the update count is the statement's only outcome.
        if (!hasResultSet) {
            System.out.println("updated " + st.getUpdateCount() + " rows");
            return;
        }
        try (ResultSet rs = st.getResultSet()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            StringBuilder sb = new StringBuilder();
            for (int c = 1; c <= n; c++) {
                sb.append(c > 1 ? "\t" : "").append(md.getColumnLabel(c));
            }
            System.out.println(sb);
            int rows = 0;
            while (rs.next()) {
                sb.setLength(0);
                for (int c = 1; c <= n; c++) {
                    Object v = rs.getObject(c);
                    // SQL NULL prints as the word NULL, and other values print through their
                    // toString.
                    sb.append(c > 1 ? "\t" : "").append(v == null ? "NULL" : v);
                }
                System.out.println(sb);
                rows++;
            }
            System.out.println("(" + rows + " rows)");
        }
    }
}
