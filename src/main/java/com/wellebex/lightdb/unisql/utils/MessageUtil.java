/*
 * Sends query-result JSON to the configured push URL. post is package-private and shared with
 * MessageInterfaceUtil.
 */
package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.model.MultiProperties;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

/**
 * 发送多查结果消息到 multi.send.change.data.http.url（由 MultiplexContext 反射调用）
 */
public class MessageUtil {

    public static void sendMessage(String json) {
        post(MultiProperties.getQueryResultPushUrl(), json);
    }

    /**
     * 地址为空时不发送
     */
    static void post(String url, String json) {
        if (StringUtils.isNotBlank(url)) {
            HttpClientUtils.postJson(url, json, null);
        }
    }
}
