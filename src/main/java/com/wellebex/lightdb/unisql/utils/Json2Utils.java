/*
 * Thin fastjson2 wrappers that serialize any object to a JSON string, or parse JSON into a
 * ConnectionConfig.
 */
package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.model.ConnectionConfig;

import multiplexshaded.com.alibaba.fastjson2.JSON;

/**
 * JSON 序列化工具
 */
public class Json2Utils {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static ConnectionConfig fromJson(String json) {
        return JSON.parseObject(json, ConnectionConfig.class);
    }
}
