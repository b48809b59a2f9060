/*
 * Carries one business SQL statement together with the multi-query SQL run for it, that query's
 * result set, connection details and the metadata used to group and report on it. Most accessors
 * read and write the fields directly, but the table-name setter strips outer quotes and sorts the
 * names, and addStatusDescription appends text. Helpers derive a cache key, a group key and a
 * file-name-safe spill file name from the same identifying fields. bestMatch pairs records of one
 * statement run against different target dialects. deepCopyFrom builds a copy with its own nested
 * objects, resetForAfterQuery reuses a record for the after-query phase, and two volatile flags
 * mark which reports already exist.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.constant.CompareKindEnum;
import com.wellebex.lightdb.unisql.utils.SqlInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import multiplexshaded.com.alibaba.fastjson2.annotation.JSONField;
import multiplexshaded.org.apache.commons.collections4.CollectionUtils;
import multiplexshaded.org.apache.commons.lang3.StringEscapeUtils;
import multiplexshaded.org.apache.commons.lang3.StringUtils;

public class MultiQueryResultDTO {

    /**
     * Matches any character outside the bracketed class; buildSpillFileName replaces each match
     * with '_', so characters such as '/', ':' or a space never reach the file name.
     */
    private static final Pattern FILEPATH_SANITIZE_PATTERN = Pattern.compile("[^a-zA-Z0-9-_\\.]");

    private Integer id;

    /*
     * trace_id
     */
    private String traceId;

    /*
     * 是否多查
     */
    private Boolean realMultiplex;

    /*
     * 业务sql
     */
    private String bizSql;
    /*
     * 转换后业务sql
     */
    private String transformedBizSql;
    /*
     * 去掉sql绑定变量的业务sql
     */
    private String rawBizBindVarReplacedSql;
    /*
     * 去掉sql绑定变量的转换后业务sql
     */
    private String bizBindVarReplacedSql;

    /** 业务sql顺序号 */
    private Integer bizSqlSequence;
    /** 业务sql操作类型 */
    private String bizSqlOperationType;
    /** 源方言 */
    private String sourceDialect;
    /** 目标数据库方言 */
    private String targetDialect;
    /** 是否源端消息 */
    private Boolean sourceMessage;
    /** 多查sql */
    private String multiQuerySql;
    /** 执行类型 */
    private String compareKind;

    /** 多查记录数 */
    private Integer multiQueryRowCount = 0;
    /** 业务sql影响的记录数 */
    private Integer bizSqlAffectedRows = 0;

    /** 多查查询结果 */
    private MultiQueryResultSetDTO multiQueryResultSet;

    /** 同步中的连接信息 */
    private ConnectionInfoDTO syncConnectionInfo;

    /**
     * 应用名称app_name
     */
    private String appName;
    /** 应用类型 */
    private String appType;
    /** 用户名 */
    private String username;
    /** 数据库中的模式名 */
    private String schemaName;
    /** 功能号 */
    private String functionId;
    /** 业务sql执行时间 */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date bizSqlExecutionTime;
    /** 业务sql参数 */
    private String bizSqlParameters;
    /** 消息类型 */
    private String messageType;
    /** 状态描述 */
    private String statusDescription;
    /** 多查地址 */
    private String multiAppHostIp;
    /** 多查方言类型 */
    private Set<String> multiTargetDialects;

    /** 租户名 */
    private String tenantName;

    /** 事务标识 */
    private String transactionTag;

    /** 业务sql表名（,分隔） */
    private String bizSqlTableName;

    /** 状态 */
    private String state;

    private String url;
    /** 是否为批量值：0:不是批量值  1：是批量值 */
    private Integer batchFlag;
    /** 方法或构造sql的变量 */
    private String businessResource;
    /**
    * 是否只查询直接返回多少行
    * 0： 不是
    * 1：是
    * */
    private Integer onlyCount;
    /** 客户端真实ip */
    private String clientRealIp;

    /** 0：正常sql，1：多查数据库已开启自增且事务中存在IDENTITY_VAL_LOCAL函数查询 */
    private Integer autoIncrementFlag = 0;

    /**
     * Stays null until set; isCompareReportGenerated reads null as false. It is volatile, so a
     * value written by one thread is seen by other threads that read it.
     */
    private volatile Boolean compareReportGenerated;
    /**
     * Stays null until set; needGenerateAggregatedReport and deepCopyFrom treat null the same as
     * false.
     */
    private volatile Boolean aggregatedReportGenerated;

    /**
     * Replaces the whole text, unlike addStatusDescription, which appends to it.
     */
    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Starts every record with an empty result set, so hasColumnNames and unescapeHtml4 find a
     * non-null set unless a caller later sets it to null.
     */
    public MultiQueryResultDTO() {
        multiQueryResultSet = new MultiQueryResultSetDTO();
    }

    public static MultiQueryResultDTO createForTraceId(String traceId) {
        MultiQueryResultDTO resultDTO = new MultiQueryResultDTO();
        resultDTO.setTraceId(traceId);
        return resultDTO;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Boolean getRealMultiplex() {
        return realMultiplex;
    }

    public void setRealMultiplex(Boolean realMultiplex) {
        this.realMultiplex = realMultiplex;
    }

    public String getBizSql() {
        return bizSql;
    }

    public void setBizSql(String bizSql) {
        this.bizSql = bizSql;
    }

    public String getTransformedBizSql() {
        return transformedBizSql;
    }

    public void setTransformedBizSql(String transformedBizSql) {
        this.transformedBizSql = transformedBizSql;
    }

    public Integer getBizSqlSequence() {
        return bizSqlSequence;
    }

    public void setBizSqlSequence(Integer bizSqlSequence) {
        this.bizSqlSequence = bizSqlSequence;
    }

    public String getBizSqlOperationType() {
        return bizSqlOperationType;
    }

    public void setBizSqlOperationType(String bizSqlOperationType) {
        this.bizSqlOperationType = bizSqlOperationType;
    }

    public String getSourceDialect() {
        return sourceDialect;
    }

    public void setSourceDialect(String sourceDialect) {
        this.sourceDialect = sourceDialect;
    }

    public String getTargetDialect() {
        return targetDialect;
    }

    public void setTargetDialect(String targetDialect) {
        this.targetDialect = targetDialect;
    }

    public String getMultiQuerySql() {
        return multiQuerySql;
    }

    public void setMultiQuerySql(String multiQuerySql) {
        this.multiQuerySql = multiQuerySql;
    }

    public String getCompareKind() {
        return compareKind;
    }

    public void setCompareKind(String compareKind) {
        this.compareKind = compareKind;
    }

    public Integer getMultiQueryRowCount() {
        return multiQueryRowCount;
    }

    public void setMultiQueryRowCount(Integer multiQueryRowCount) {
        this.multiQueryRowCount = multiQueryRowCount;
    }

    public Integer getBizSqlAffectedRows() {
        return bizSqlAffectedRows;
    }

    public void setBizSqlAffectedRows(Integer bizSqlAffectedRows) {
        this.bizSqlAffectedRows = bizSqlAffectedRows;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public Date getBizSqlExecutionTime() {
        return bizSqlExecutionTime;
    }

    public void setBizSqlExecutionTime(Date bizSqlExecutionTime) {
        this.bizSqlExecutionTime = bizSqlExecutionTime;
    }

    public String getBizSqlParameters() {
        return bizSqlParameters;
    }

    public void setBizSqlParameters(String bizSqlParameters) {
        this.bizSqlParameters = bizSqlParameters;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    /**
     * Appends with a CRLF separator when text already exists, for example "a" then "b" gives
     * "a\r\nb"; if the current text is null or blank, it is replaced instead. The argument is
     * concatenated as given.
     */
    public void addStatusDescription(String statusDescription) {
        if (StringUtils.isNotBlank(this.statusDescription)) {
            this.statusDescription = this.statusDescription + "\r\n" + statusDescription;
        } else {
            this.statusDescription = statusDescription;
        }
    }

    public String getMultiAppHostIp() {
        return multiAppHostIp;
    }

    public void setMultiAppHostIp(String multiAppHostIp) {
        this.multiAppHostIp = multiAppHostIp;
    }

    public Set<String> getMultiTargetDialects() {
        return multiTargetDialects;
    }

    public void setMultiTargetDialects(Set<String> multiTargetDialects) {
        this.multiTargetDialects = multiTargetDialects;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public String getBizSqlTableName() {
        return bizSqlTableName;
    }

    /**
     * 去掉包裹表名的双引号，并将多个表名排序后保存
     */
    public void setBizSqlTableName(String bizSqlTableName) {
        // 如果表名被双引号包裹，则去掉双引号
        if (StringUtils.length(bizSqlTableName) > 2
                && bizSqlTableName.charAt(0) == '"'
                && bizSqlTableName.charAt(bizSqlTableName.length() - 1) == '"') {
            // The length check needs more than two characters, so a value of just two quotes is
            // kept as is; for example "\"T1\"" becomes T1. Only the first and last characters are
            // removed.
            bizSqlTableName = bizSqlTableName.substring(1, bizSqlTableName.length() - 1);
        }
        // Sorting makes the stored value independent of the order in which tables were listed, for
        // example "b,a" is stored as "a,b".
        bizSqlTableName = sortTableNames(bizSqlTableName);
        this.bizSqlTableName = bizSqlTableName;
    }

    /**
     * Only runs when the first comma is past index 0, so a value such as ",b,a" is returned
     * unchanged. The TreeSet drops duplicates and uses case-sensitive String order, so uppercase
     * names sort before lowercase ones. Parts are not trimmed, so "t2,t1,t2" becomes "t1,t2" but
     * "b, a" becomes " a,b".
     */
    public static String sortTableNames(String bizSqlTableName) {
        if (StringUtils.isNotBlank(bizSqlTableName) && bizSqlTableName.indexOf(",") > 0) {
            TreeSet<String> treeSet = new TreeSet<>();
            for (String singleTable : bizSqlTableName.split(",")) {
                treeSet.add(singleTable);
            }
            bizSqlTableName = String.join(",", treeSet);
        }
        return bizSqlTableName;
    }

    public String getBizBindVarReplacedSql() {
        return bizBindVarReplacedSql;
    }

    public void setBizBindVarReplacedSql(String bizBindVarReplacedSql) {
        this.bizBindVarReplacedSql = bizBindVarReplacedSql;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getBatchFlag() {
        return batchFlag;
    }

    public void setBatchFlag(Integer batchFlag) {
        this.batchFlag = batchFlag;
    }

    public String getBusinessResource() {
        return businessResource;
    }

    public void setBusinessResource(String businessResource) {
        this.businessResource = businessResource;
    }

    public String getClientRealIp() {
        return clientRealIp;
    }

    public void setClientRealIp(String clientRealIp) {
        this.clientRealIp = clientRealIp;
    }

    public Integer getAutoIncrementFlag() {
        return autoIncrementFlag;
    }

    public void setAutoIncrementFlag(Integer autoIncrementFlag) {
        this.autoIncrementFlag = autoIncrementFlag;
    }

    /**
     * Prints every field, including the full SQL text and the bind parameters.
     */
    @Override
    public String toString() {
        return "MultiQueryResultDTO{" +
                "id=" + id +
                ", traceId='" + traceId + '\'' +
                ", realMultiplex=" + realMultiplex +
                ", bizSql='" + bizSql + '\'' +
                ", transformedBizSql='" + transformedBizSql + '\'' +
                ", rawBizBindVarReplacedSql='" + rawBizBindVarReplacedSql + '\'' +
                ", bizBindVarReplacedSql='" + bizBindVarReplacedSql + '\'' +
                ", bizSqlSequence=" + bizSqlSequence +
                ", bizSqlOperationType='" + bizSqlOperationType + '\'' +
                ", sourceDialect='" + sourceDialect + '\'' +
                ", targetDialect='" + targetDialect + '\'' +
                ", sourceMessage=" + sourceMessage +
                ", multiQuerySql='" + multiQuerySql + '\'' +
                ", compareKind='" + compareKind + '\'' +
                ", multiQueryRowCount=" + multiQueryRowCount +
                ", bizSqlAffectedRows=" + bizSqlAffectedRows +
                ", multiQueryResultSet=" + multiQueryResultSet +
                ", syncConnectionInfo=" + syncConnectionInfo +
                ", appName='" + appName + '\'' +
                ", appType='" + appType + '\'' +
                ", username='" + username + '\'' +
                ", schemaName='" + schemaName + '\'' +
                ", functionId='" + functionId + '\'' +
                ", bizSqlExecutionTime=" + bizSqlExecutionTime +
                ", bizSqlParameters='" + bizSqlParameters + '\'' +
                ", messageType='" + messageType + '\'' +
                ", statusDescription='" + statusDescription + '\'' +
                ", multiAppHostIp='" + multiAppHostIp + '\'' +
                ", multiTargetDialects=" + multiTargetDialects +
                ", tenantName='" + tenantName + '\'' +
                ", transactionTag='" + transactionTag + '\'' +
                ", bizSqlTableName='" + bizSqlTableName + '\'' +
                ", state='" + state + '\'' +
                ", url='" + url + '\'' +
                ", batchFlag=" + batchFlag +
                ", businessResource='" + businessResource + '\'' +
                ", onlyCount=" + onlyCount +
                ", clientRealIp='" + clientRealIp + '\'' +
                ", autoIncrementFlag=" + autoIncrementFlag +
                ", compareReportGenerated=" + compareReportGenerated +
                ", aggregatedReportGenerated=" + aggregatedReportGenerated +
                '}';
    }

    /**
     * Reverses HTML entity escaping, for example "&lt;" back to "<", on the SQL texts, the status
     * text, the connection URL, and the result set's table name and column names. A null value
     * stays null. The record's own table name, its parameters and the result data rows are left as
     * they are.
     */
    public void unescapeHtml4() {
        this.bizSql = StringEscapeUtils.unescapeHtml4(bizSql);
        this.multiQuerySql = StringEscapeUtils.unescapeHtml4(multiQuerySql);
        this.transformedBizSql = StringEscapeUtils.unescapeHtml4(transformedBizSql);
        this.bizBindVarReplacedSql = StringEscapeUtils.unescapeHtml4(bizBindVarReplacedSql);
        this.rawBizBindVarReplacedSql = StringEscapeUtils.unescapeHtml4(rawBizBindVarReplacedSql);
        this.statusDescription = StringEscapeUtils.unescapeHtml4(statusDescription);
        if (Objects.nonNull(getSyncConnectionInfo())) {
            ConnectionInfoDTO connectionInfo = getSyncConnectionInfo();
            connectionInfo.setUrl(StringEscapeUtils.unescapeHtml4(connectionInfo.getUrl()));
        }
        if (Objects.nonNull(getMultiQueryResultSet())) {
            MultiQueryResultSetDTO queryResultSet = getMultiQueryResultSet();
            if (StringUtils.isNotBlank(queryResultSet.getBizSqlTableName())) {
                queryResultSet.setBizSqlTableName(StringEscapeUtils.unescapeHtml4(queryResultSet.getBizSqlTableName()));
            }
            if (CollectionUtils.isNotEmpty(queryResultSet.getColumnNames())) {
                // Builds a new list, so the result set receives a new list in place of the old
                // one.
                queryResultSet.setColumnNames(queryResultSet.getColumnNames().stream().map(column -> StringEscapeUtils.unescapeHtml4(column)).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Joins the trace id, app name, source dialect, compare kind and sequence with ':', for
     * example "t1:app:oracle:AFTER_QUERY:3"; a null part prints as "null". The target dialect is
     * left out, so records that differ only in target dialect get the same key.
     */
    public String buildCacheKey() {

        return String.format("%s:%s:%s:%s:%d", traceId, appName, sourceDialect, compareKind, bizSqlSequence);
    }

    /**
     * Adds the target dialect and schema to the cache-key parts, so each target gets its own name;
     * for example "t1_app_oracle_AFTER_QUERY_3_pg_S1" stays as is, while a ':' or '/' in any part
     * becomes '_'.
     */
    public String buildSpillFileName() {
        String rawFileName = String.format("%s_%s_%s_%s_%d_%s_%s", traceId, appName, sourceDialect, compareKind, bizSqlSequence, targetDialect, schemaName);
        return FILEPATH_SANITIZE_PATTERN.matcher(rawFileName).replaceAll("_");
    }

    /**
     * Uses the cache-key parts without the source dialect, so records from different source
     * dialects share one group; String.join writes a null part as "null".
     */
    public String groupByAppNameCompareKindSqlSequence() {

        return String.join(
                ":",
                traceId,
                appName,
                compareKind,
                String.valueOf(bizSqlSequence)
        );
    }

    /**
     * Derived from the two dialect names rather than the sourceMessage field; it is true when both
     * are null.
     */
    public boolean isSourceMessage() {
        return Objects.equals(sourceDialect, targetDialect);
    }

    /**
     * True only while the aggregated flag is not TRUE and CompareKindEnum.isBeforeQuery rejects
     * the compare kind, so one call can change its answer after the flag is set.
     */
    public Boolean needGenerateAggregatedReport() {
        return !Boolean.TRUE.equals(aggregatedReportGenerated) && !CompareKindEnum.isBeforeQuery(compareKind);
    }

    public void setAggregatedReportGenerated(Boolean aggregatedReportGenerated) {
        this.aggregatedReportGenerated = aggregatedReportGenerated;
    }

    public boolean isCompareReportGenerated() {
        return Boolean.TRUE.equals(compareReportGenerated);
    }

    /**
     * Takes a primitive, so once this is called the flag can never be null again.
     */
    public void setCompareReportGenerated(boolean compareReportGenerated) {
        this.compareReportGenerated = compareReportGenerated;
    }

    public String getRawBizBindVarReplacedSql() {
        return rawBizBindVarReplacedSql;
    }

    public void setRawBizBindVarReplacedSql(String rawBizBindVarReplacedSql) {
        this.rawBizBindVarReplacedSql = rawBizBindVarReplacedSql;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public MultiQueryResultSetDTO getMultiQueryResultSet() {
        return multiQueryResultSet;
    }

    public void setMultiQueryResultSet(MultiQueryResultSetDTO multiQueryResultSet) {
        this.multiQueryResultSet = multiQueryResultSet;
    }

    public ConnectionInfoDTO getSyncConnectionInfo() {
        return syncConnectionInfo;
    }

    public void setSyncConnectionInfo(ConnectionInfoDTO syncConnectionInfo) {
        this.syncConnectionInfo = syncConnectionInfo;
    }

    /**
     * Requires the connection object plus a non-blank URL, username and password; a blank value in
     * any of the three gives false.
     */
    public boolean hasValidConnectionInfo() {
        return Objects.nonNull(syncConnectionInfo)
               && StringUtils.isNotBlank(syncConnectionInfo.getUrl())
               && StringUtils.isNotBlank(syncConnectionInfo.getUsername())
               && StringUtils.isNotBlank(syncConnectionInfo.getPassword());
    }

    /**
     * False when the result set was set to null, or when its column list is null or empty.
     */
    public boolean hasColumnNames() {
        return Objects.nonNull(multiQueryResultSet)
               && CollectionUtils.isNotEmpty(multiQueryResultSet.getColumnNames());
    }

    /**
     * Clears state and status, switches the compare kind to AFTER_QUERY, stamps the current time,
     * and takes the after SQL from sqlInfo, which must not be null. It also installs a new empty
     * result set and sets the row count to null rather than the initial 0. Report flags and
     * identifying fields are kept.
     */
    public void resetForAfterQuery(SqlInfo sqlInfo) {
        setState(null);
        setStatusDescription(null);
        setCompareKind(CompareKindEnum.AFTER_QUERY.name());
        setBizSqlExecutionTime(new Date());
        setMultiQuerySql(sqlInfo.getAfterSql());
        setMultiQueryResultSet(new MultiQueryResultSetDTO());
        setMultiQueryRowCount(null);
    }

    /**
     * Returns null for a null source. The nested result set, connection info and target-dialect
     * set are rebuilt, so changing them on one record does not affect the other. Strings, the Date
     * and the elements inside the lists are shared.
     */
    public static MultiQueryResultDTO deepCopyFrom(MultiQueryResultDTO src) {
        if (src == null) {
            return null;
        }

        MultiQueryResultDTO dst = new MultiQueryResultDTO();

        // ===== 简单字段直接拷贝 =====
        dst.setId(src.getId());
        dst.setTraceId(src.getTraceId());
        dst.setRealMultiplex(src.getRealMultiplex());
        dst.setBizSql(src.getBizSql());
        dst.setTransformedBizSql(src.getTransformedBizSql());
        dst.setRawBizBindVarReplacedSql(src.getRawBizBindVarReplacedSql());
        dst.setBizBindVarReplacedSql(src.getBizBindVarReplacedSql());
        dst.setBizSqlSequence(src.getBizSqlSequence());
        dst.setBizSqlOperationType(src.getBizSqlOperationType());
        // This field has no accessor, so it is copied directly.
        dst.sourceMessage = src.sourceMessage;
        dst.setSourceDialect(src.getSourceDialect());
        dst.setTargetDialect(src.getTargetDialect());
        dst.setMultiQuerySql(src.getMultiQuerySql());
        dst.setCompareKind(src.getCompareKind());
        dst.setMultiQueryRowCount(src.getMultiQueryRowCount());
        dst.setBizSqlAffectedRows(src.getBizSqlAffectedRows());

        // ===== multiQueryResultSet 深拷贝 =====
        if (src.getMultiQueryResultSet() != null) {
            MultiQueryResultSetDTO s = src.getMultiQueryResultSet();
            MultiQueryResultSetDTO d = new MultiQueryResultSetDTO();

            d.setBizSqlTableName(s.getBizSqlTableName());

            // List 拷贝
            if (s.getColumnNames() != null) {
                d.setColumnNames(new ArrayList<>(s.getColumnNames()));
            }
            if (s.getColumnDataTypes() != null) {
                d.setColumnDataTypes(new ArrayList<>(s.getColumnDataTypes()));
            }
            if (s.getDataRows() != null) {
                // A new list holds the same row objects, so a change made to a row through either
                // record shows in both.
                d.setDataRows(new ArrayList<>(s.getDataRows()));
            }
            d.setOnlyCount(s.getOnlyCount());

            dst.setMultiQueryResultSet(d);
        }

        // ===== syncConnectionInfo 深拷贝 =====
        if (src.getSyncConnectionInfo() != null) {
            ConnectionInfoDTO s = src.getSyncConnectionInfo();
            ConnectionInfoDTO d = new ConnectionInfoDTO();
            d.setUrl(s.getUrl());
            d.setUsername(s.getUsername());
            d.setPassword(s.getPassword());
            dst.setSyncConnectionInfo(d);
        }

        dst.setAppName(src.getAppName());
        dst.setAppType(src.getAppType());
        dst.setUsername(src.getUsername());
        dst.setSchemaName(src.getSchemaName());
        dst.setFunctionId(src.getFunctionId());
        dst.setBizSqlExecutionTime(src.getBizSqlExecutionTime());
        dst.setBizSqlParameters(src.getBizSqlParameters());
        dst.setMessageType(src.getMessageType());
        dst.setStatusDescription(src.getStatusDescription());
        dst.setMultiAppHostIp(src.getMultiAppHostIp());

        if (src.getMultiTargetDialects() != null) {
            dst.setMultiTargetDialects(new HashSet<>(src.getMultiTargetDialects()));
        }

        dst.setTenantName(src.getTenantName());
        dst.setTransactionTag(src.getTransactionTag());
        // Goes through the setter, so the stored value has quote stripping and sorting applied
        // again.
        dst.setBizSqlTableName(src.getBizSqlTableName());
        dst.setState(src.getState());
        // A null flag in the source becomes a definite Boolean in the copy.
        dst.setAggregatedReportGenerated(Boolean.TRUE.equals(src.aggregatedReportGenerated));
        // Maps a null flag to false, the same way as the line above.
        dst.setCompareReportGenerated(src.isCompareReportGenerated());

        dst.setUrl(src.getUrl());
        dst.setClientRealIp(src.getClientRealIp());
        dst.setBatchFlag(src.getBatchFlag());
        dst.setBusinessResource(src.getBusinessResource());
        dst.setOnlyCount(src.getOnlyCount());
        dst.setAutoIncrementFlag(src.getAutoIncrementFlag());

        return dst;
    }

    /**
     * True when the other record has the same set of tables, app, compare kind, source dialect,
     * tenant and user but a different target dialect. Before comparing, all double quotes are
     * removed from both table-name strings, and both strings must be non-null. For example
     * "\"A\",dual" matches "A" when the other fields agree.
     */
    public boolean bestMatch(MultiQueryResultDTO target) {
        String bizSqlTableName = target.getBizSqlTableName();
        String appName = target.getAppName();
        String compareKind = target.getCompareKind();
        String sourceDialect = target.getSourceDialect();
        String tenantName = target.getTenantName();
        String username = target.getUsername();
        String targetDialect = target.getTargetDialect();
        return matchTableName(bizSqlTableName.replace("\"", ""), this.bizSqlTableName.replace("\"", ""))
                && Objects.equals(appName, this.appName)
                && Objects.equals(compareKind, this.compareKind)
                && Objects.equals(sourceDialect, this.sourceDialect)
                && Objects.equals(tenantName, this.tenantName)
                && Objects.equals(username, this.username)
                && !Objects.equals(targetDialect, this.targetDialect);
    }

    /**
     * Splits each list on commas, sorts the parts, removes duplicates and drops system tables,
     * then compares the joined results. For example "b,a,a" and "a,b,dual" both become "a,b" and
     * match. Parts are not trimmed, so "a, b" does not match "a,b".
     */
    public static boolean matchTableName(String firstTableName, String secondTableName) {

        List<String> first = Arrays.stream( firstTableName.split(",")).sorted().distinct().filter(MultiQueryResultDTO::isNotSysTable).collect(Collectors.toList());
        List<String> second = Arrays.stream( secondTableName.split(",")).sorted().distinct().filter(MultiQueryResultDTO::isNotSysTable).collect(Collectors.toList());

        return Objects.equals(String.join(",", first),
                              String.join(",", second));
    }

    /**
     * Compared exactly and with case, so "DUAL" is not treated as a system table.
     */
    private static Set<String> SYS_TABLES = new HashSet<>();
    static {
        SYS_TABLES.add("dual");
        SYS_TABLES.add("sys_dummy");
    }

    public static boolean isNotSysTable(String tableName) {
        return !SYS_TABLES.contains(tableName);
    }

    public Integer getOnlyCount() {
        return onlyCount;
    }

    public void setOnlyCount(Integer onlyCount) {
        this.onlyCount = onlyCount;
    }
}
