/*
 * Extension point for opening connections: the driver calls connect on the first hook whose
 * supports returns true for the url and properties.
 */
package com.wellebex.lightdb.unisql.proxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 驱动建立连接时的扩展点，实现类在 META-INF/services 中注册
 */
public interface UnisqlConnectHook {

    boolean supports(String url, Properties info);

    Connection connect(String url, Properties info, UnisqlConnectHookContext context) throws SQLException;
}
