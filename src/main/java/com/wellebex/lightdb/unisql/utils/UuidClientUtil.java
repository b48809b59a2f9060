package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.model.MultiProperties;

/**
 * 发送主键同步消息到 multi.uuidServiceUrl（由 MultiplexContext 反射调用）
 */
public class UuidClientUtil {

    public static void sendMessage(String json) {
        MessageUtil.post(MultiProperties.getUuidServicePushUrl(), json);
    }
}
