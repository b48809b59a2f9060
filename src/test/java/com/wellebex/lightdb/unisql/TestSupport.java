package com.wellebex.lightdb.unisql;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import multiplexshaded.com.alibaba.fastjson2.JSON;
import multiplexshaded.com.alibaba.fastjson2.JSONObject;

/**
 * The tests' HTTP receiver on the port that config/jrescloud.properties names, plus H2 helpers.
 */
public final class TestSupport {
    public static final String SOURCE_URL = "jdbc:h2:mem:src;MODE=MySQL;DB_CLOSE_DELAY=-1";
    public static final String TARGET_URL = "jdbc:h2:mem:tgt;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
    public static final String TARGET2_URL = "jdbc:h2:mem:tgt2;MODE=MySQL;DB_CLOSE_DELAY=-1";
    public static final String MULTIPLEX_URL = "jdbc:unisql:h2:mem:src;MODE=MySQL;DB_CLOSE_DELAY=-1"
            + "?sourceDialect=mysql&targetDialect=mysql&mode=multiplex";
    public static final String TENANT_TABLE_COLS = "t_keys:code";

    public static final List<String[]> POSTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private TestSupport() {
    }

    public static synchronized void startReceiver() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18766), 0);
        server.createContext("/", exchange -> {
            String answer = "success";
            if ("POST".equals(exchange.getRequestMethod())) {
                POSTS.add(new String[]{exchange.getRequestURI().getPath(), read(exchange.getRequestBody())});
            } else {
                String query = exchange.getRequestURI().getQuery();
                answer = query != null && query.contains("paramKey=agent.tablecols") ? TENANT_TABLE_COLS : "";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The JSON bodies posted to path that match, waiting up to ten seconds for at least count. */
    public static List<JSONObject> await(String path, Predicate<JSONObject> match, int count) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            found = POSTS.stream().filter(p -> p[0].equals(path)).map(p -> JSON.parseObject(p[1]))
                    .filter(match).collect(Collectors.toList());
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return found;
    }

    public static Connection multiplex() throws SQLException {
        return DriverManager.getConnection(MULTIPLEX_URL, "sa", "sa");
    }

    public static void exec(String url, String password, String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "sa", password);
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /** The rows of a query as "a|b" strings, in the database's order. */
    public static List<String> rows(String url, String password, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "sa", password);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
