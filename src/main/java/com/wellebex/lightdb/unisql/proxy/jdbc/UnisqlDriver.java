/*
 * JDBC driver for jdbc:unisql: URLs. Class initialisation loads the connect hooks and registers an
 * instance with DriverManager. connect then sends each accepted url to the first hook that
 * supports it, or else opens a plain UnisqlConnection with the url's mode parameter.
 */
package com.wellebex.lightdb.unisql.proxy.jdbc;

import com.wellebex.lightdb.unisql.model.Mode;
import com.wellebex.lightdb.unisql.proxy.UnisqlConnectHook;
import com.wellebex.lightdb.unisql.proxy.UnisqlConnectHookContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * jdbc:unisql: 驱动：交给第一个支持该 url 的连接钩子，没有时建立单发的统一SQL连接
 */
public class UnisqlDriver implements Driver {
    public static final String URL_PREFIX = "jdbc:unisql:";

    private static final List<UnisqlConnectHook> HOOKS = new ArrayList<>();

    static {
        // Hooks are loaded once, and ServiceLoader order decides which hook wins when several
        // support a url.
        for (UnisqlConnectHook hook : ServiceLoader.load(UnisqlConnectHook.class, UnisqlDriver.class.getClassLoader())) {
            HOOKS.add(hook);
        }
        try {
            // Registration happens during class initialisation, so loading this class is enough
            // for DriverManager to find it; a failure aborts initialisation.
            DriverManager.registerDriver(new UnisqlDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for other urls lets DriverManager try its other drivers, as JDBC
            // expects.
            return null;
        }
        // Hooks always receive a non-null Properties, even when the caller passed none.
        Properties properties = info == null ? new Properties() : info;
        try {
            for (UnisqlConnectHook hook : HOOKS) {
                if (hook.supports(url, properties)) {
                    return hook.connect(url, properties, new UnisqlConnectHookContext());
                }
            }
            // mode is null when the parameter is absent or unknown.
            Mode mode = Mode.of(UnisqlConnectHookContext.parseUrl(url).getProperty("mode"));
            return UnisqlConnectHookContext.unisqlConnect(url, properties, mode);
        } catch (RuntimeException e) {
            // Runtime failures, such as IllegalArgumentException from dialect parsing, reach
            // callers as SQLException with the same message and cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
