/*
 * Lombok data holder for a JDBC URL with its username and password.
 */
package com.wellebex.lightdb.unisql.model;

import lombok.Data;

/**
 * 数据库连接信息
 */
@Data
public class ConnectionInfoDTO {
    private String url;
    private String username;
    private String password;
}
