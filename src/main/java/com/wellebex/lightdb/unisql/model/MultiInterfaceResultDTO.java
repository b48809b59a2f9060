/*
 * Lombok data holder for one interface-level result message tied to a trace id.
 */
package com.wellebex.lightdb.unisql.model;

import lombok.Data;

/**
 * 接口级别的结果消息
 */
@Data
public class MultiInterfaceResultDTO {
    private String traceId;
    private String appName;
    private String functionId;
    private String result;
}
