package com.wellebex.lightdb.unisql.utils;

import com.wellebex.lightdb.unisql.model.MultiProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从比对服务读取租户参数（值的格式同 multi.syncuuid.tablecols），按租户和参数名缓存
 */
public class ParamConfigUtils {
    private static final Logger log = LoggerFactory.getLogger(ParamConfigUtils.class);
    private static final String PARAM_CONFIG_URL = "/compare/paramConfig";
    private static final ParamConfigUtils INSTANCE = new ParamConfigUtils();

    private final Map<String, Map<String, List<String>>> tableColsCache = new ConcurrentHashMap<>();

    public static ParamConfigUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @return 表配置的小写列名，没有时为空列表
     */
    public List<String> getTableColumns(String tenantName, String paramKey, String tableName) {
        Map<String, List<String>> tableCols = tableColsCache.computeIfAbsent(tenantName + ":" + paramKey,
                key -> MultiProperties.parseTableCols(readParam(tenantName, paramKey)));
        List<String> columns = tableCols.get(StringUtils.lowerCase(tableName));
        return columns == null ? Collections.emptyList() : columns;
    }

    private static String readParam(String tenantName, String paramKey) {
        String compareServiceUrl = MultiProperties.getCompareServiceUrl();
        if (StringUtils.isBlank(compareServiceUrl)) {
            return null;
        }
        try {
            String url = compareServiceUrl + PARAM_CONFIG_URL + "?tenantName=" + URLEncoder.encode(tenantName, HttpClientUtils.UTF_8)
                    + "&paramKey=" + URLEncoder.encode(paramKey, HttpClientUtils.UTF_8);
            String value = HttpClientUtils.get(url, null);
            if (log.isDebugEnabled()) {
                log.debug("读取租户[{}]参数[{}]的值 [{}]", tenantName, paramKey, value);
            }
            return value;
        } catch (UnsupportedEncodingException e) {
            log.error("读取租户参数失败", e);
            return null;
        }
    }
}
