/*
 * Stand-in for the comparison service and the key-sync and diagnostics
 * receivers, which cannot be had here. Every POST is appended as one JSON
 * line {"path":..,"body":..} to FILE and answered with "success"; GET
 * /compare/paramConfig answers from an optional properties file.
 *
 * Run: java stubs/CompareService.java PORT FILE [PARAMS]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CompareService {

    private static String logFile;
    private static String paramsFile;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/CompareService.java PORT FILE [PARAMS]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        logFile = args[1];
        paramsFile = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CompareService::handle);
        server.start();
        System.out.println("CompareService listening on http://127.0.0.1:" + port + "/, writing " + logFile);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("POST".equalsIgnoreCase(method)) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                append("{\"path\":" + quote(path) + ",\"body\":" + quote(body) + "}\n");
                respond(ex, 200, "success");
            } else if ("GET".equalsIgnoreCase(method) && "/compare/paramConfig".equals(path)) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                Properties p = loadParams();
                String key = q.get("paramKey");
                String tenant = q.get("tenantName");
                String value = null;
                if (key != null) {
                    if (tenant != null) {
                        value = p.getProperty(tenant + "." + key);
                    }
                    if (value == null) {
                        value = p.getProperty(key);
                    }
                }
                respond(ex, 200, value == null ? "" : value);
            } else {
                respond(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    private static synchronized void append(String line) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            w.write(line);
            w.flush();
        }
    }

    private static Properties loadParams() throws IOException {
        Properties p = new Properties();
        if (paramsFile != null && new java.io.File(paramsFile).isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(paramsFile), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
