/*
 * Parses unisql URL parameters, rewrites the URL into the native driver's form, and opens the
 * native connection that createUnisqlConnection wraps in a UnisqlConnection. The source type and
 * target dialect come from the original url, because replaceJdbcUrl strips those parameters.
 */
package com.wellebex.lightdb.unisql.proxy;

import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.Mode;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlConnection;
import com.wellebex.lightdb.unisql.proxy.jdbc.UnisqlDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

/**
 * 连接钩子使用的 url 解析和连接建立
 */
public class UnisqlConnectHookContext {
    private static final String JDBC_PREFIX = "jdbc:";
    private static final String SOURCE_DIALECT = "sourceDialect";
    private static final String TARGET_DIALECT = "targetDialect";
    private static final String TARGET_VERSION = "targetVersion";

    /**
     * 本驱动自己的 url 参数，交给原生驱动前去掉
     */
    private static final Set<String> UNISQL_PARAMETERS = new HashSet<>(Arrays.asList(SOURCE_DIALECT, TARGET_DIALECT,
            TARGET_VERSION, "mode", MultiUnisqlConnectHookImpl.MULTIPLEX_TARGET_DIALECTS));

    /**
     * url 中 ? 之后的参数，同名参数以后出现的为准
     */
    public static Properties parseUrl(String url) {
        Properties properties = new Properties();
        int index = url == null ? -1 : url.indexOf('?');
        if (index < 0) {
            return properties;
        }
        // Only the first '?' splits: "...?a=1&b=x=y&c&a=2" gives a=2 and b=x=y, "c" has no '=' and
        // is skipped, and values are not URL-decoded.
        for (String pair : url.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 also skips pairs with an empty name, such as "=v".
            if (eq > 0) {
                properties.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return properties;
    }

    /**
     * jdbc:unisql: 换成 jdbc: 并去掉本驱动的参数，得到原生驱动的 url
     */
    public String replaceJdbcUrl(String url) {
        // Only a leading jdbc:unisql: is rewritten; any other url keeps its prefix and only loses
        // the unisql parameters.
        String nativeUrl = url.startsWith(UnisqlDriver.URL_PREFIX)
                ? JDBC_PREFIX + url.substring(UnisqlDriver.URL_PREFIX.length()) : url;
        int index = nativeUrl.indexOf('?');
        if (index < 0) {
            return nativeUrl;
        }
        StringJoiner parameters = new StringJoiner("&");
        for (String pair : nativeUrl.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            // A bare name without '=' is checked too, so "mode" alone is removed; empty pairs from
            // "&&" are dropped.
            if (!pair.isEmpty() && !UNISQL_PARAMETERS.contains(eq < 0 ? pair : pair.substring(0, eq))) {
                parameters.add(pair);
            }
        }
        String base = nativeUrl.substring(0, index);
        return parameters.length() == 0 ? base : base + "?" + parameters;
    }

    /**
     * url 参数 sourceDialect，没有时取 url 的子协议
     */
    public DbType getSourceDbType(String url) {
        String sourceDialect = parseUrl(url).getProperty(SOURCE_DIALECT);
        if (StringUtils.isNotBlank(sourceDialect)) {
            return DbType.of(sourceDialect);
        }
        // The fallback takes the sub-protocol: jdbc:unisql:oracle:thin:@h gives "oracle", so
        // ORACLE, and an unknown name makes DbType.of throw IllegalArgumentException.
        String nativeUrl = replaceJdbcUrl(url).substring(JDBC_PREFIX.length());
        return DbType.of(StringUtils.substringBefore(nativeUrl, ":"));
    }

    /**
     * 取 DriverManager 中接受该原生 url 的驱动
     */
    public Driver getTargetDriver(String url, DbType dbType, String driverClassName) throws SQLException {
        // The driver is found from the rewritten url alone; DriverManager throws SQLException when
        // no registered driver accepts it.
        return DriverManager.getDriver(replaceJdbcUrl(url));
    }

    public UnisqlConnection createUnisqlConnection(String url, Properties info, Mode mode) throws SQLException {
        String nativeUrl = replaceJdbcUrl(url);
        Connection connection = getTargetDriver(nativeUrl, null, null).connect(nativeUrl, info);
        Properties properties = parseUrl(url);
        String targetDialect = properties.getProperty(TARGET_DIALECT);
        String targetVersion = properties.getProperty(TARGET_VERSION);
        // targetDialect=oracle&targetVersion=19 becomes "oracle:19", which DbDialect keeps as
        // ORACLE with version 19.
        if (StringUtils.isNotBlank(targetVersion)) {
            targetDialect = targetDialect + ":" + targetVersion;
        }
        // targetDialect must name a DbType: a missing one reaches DbDialect as null and an unknown
        // one fails in DbType.of, both with IllegalArgumentException.
        return new UnisqlConnection(connection, getSourceDbType(url), new DbDialect(targetDialect), mode);
    }

    public static Connection unisqlConnect(String url, Properties info, Mode mode) throws SQLException {
        return new UnisqlConnectHookContext().createUnisqlConnection(url, info, mode);
    }
}
