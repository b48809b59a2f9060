/*
 * Posts interface-level result JSON to the compare service base URL plus a fixed path. Nothing is
 * sent when the base URL is blank.
 */
package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.model.MultiProperties;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

/**
 * 发送接口级结果消息到 multi.compareServiceUrl + /compare/interfaceResult（由 MultiplexContext 反射调用）
 */
public class MessageInterfaceUtil {
    private static final String INTERFACE_RESULT_URL = "/compare/interfaceResult";

    public static void sendMessage(String json) {
        String compareServiceUrl = MultiProperties.getCompareServiceUrl();
        // This check has to stay here. Once the path is appended the address is never blank, so
        // post's own check would no longer stop it.
        if (StringUtils.isNotBlank(compareServiceUrl)) {
            MessageUtil.post(compareServiceUrl + INTERFACE_RESULT_URL, json);
        }
    }
}
