/*
 * Lombok data holder for one metadata-loading connection read from JSON: host, port, database,
 * credentials, target dialect and the schemas to load.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.List;

import lombok.Data;

/**
 * multi.metadata.loadconfig 中一个元数据加载配置（JSON）
 */
@Data
public class ConnectionConfig {
    private String host;
    private Integer port;
    private String dbname;
    private String username;
    private String password;
    private String targetDialect;
    private List<String> schemas;
}
