/*
 * Mutable request object carrying one business SQL statement with its context: trace id, sequence,
 * table and schema names, source and target dialects, a MultiQueryResultSetDTO, bizSql and
 * bizBindVarReplacedSql texts, a URL and two Integer flags. Each field has a plain getter and
 * setter with no validation, so anything never set stays null.
 */
package com.wellebex.lightdb.unisql.model;

public class UuidClientRequest {

    private String traceId;

    /**
     * Integer rather than int, so an unset sequence is null and unboxing it into an int would
     * throw NullPointerException.
     */
    private Integer bizSqlSequence;

    private String bizSqlTableName;

    private String bizSqlSchemaName;

    private String sourceDialect;

    private String targetDialect;

    /**
     * The setter stores the caller's reference directly, so the getter returns that same object
     * and changes made through either side are shared.
     */
    private MultiQueryResultSetDTO multiQueryResultSet;

    private String bizSql;

    private String bizBindVarReplacedSql;

    private String bizUrl;

    /**
     * Both flags are nullable Integers; no range or allowed values are enforced in this class.
     */
    private Integer batchFlag;

    private Integer autoIncrementFlag;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Integer getBizSqlSequence() {
        return bizSqlSequence;
    }

    public void setBizSqlSequence(Integer bizSqlSequence) {
        this.bizSqlSequence = bizSqlSequence;
    }

    public String getBizSqlTableName() {
        return bizSqlTableName;
    }

    public void setBizSqlTableName(String bizSqlTableName) {
        this.bizSqlTableName = bizSqlTableName;
    }

    public String getBizSqlSchemaName() {
        return bizSqlSchemaName;
    }

    public void setBizSqlSchemaName(String bizSqlSchemaName) {
        this.bizSqlSchemaName = bizSqlSchemaName;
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

    public MultiQueryResultSetDTO getMultiQueryResultSet() {
        return multiQueryResultSet;
    }

    public void setMultiQueryResultSet(MultiQueryResultSetDTO multiQueryResultSet) {
        this.multiQueryResultSet = multiQueryResultSet;
    }

    public String getBizSql() {
        return bizSql;
    }

    public void setBizSql(String bizSql) {
        this.bizSql = bizSql;
    }

    public String getBizUrl() {
        return bizUrl;
    }

    public void setBizUrl(String bizUrl) {
        this.bizUrl = bizUrl;
    }

    public String getBizBindVarReplacedSql() {
        return bizBindVarReplacedSql;
    }

    public void setBizBindVarReplacedSql(String bizBindVarReplacedSql) {
        this.bizBindVarReplacedSql = bizBindVarReplacedSql;
    }

    public Integer getBatchFlag() {
        return batchFlag;
    }

    public void setBatchFlag(Integer batchFlag) {
        this.batchFlag = batchFlag;
    }

    public Integer getAutoIncrementFlag() {
        return autoIncrementFlag;
    }

    public void setAutoIncrementFlag(Integer autoIncrementFlag) {
        this.autoIncrementFlag = autoIncrementFlag;
    }

    @Override
    public String toString() {
        // Prints every field, including the full bizSql and bizBindVarReplacedSql texts. String
        // fields are wrapped in quotes, so a null one prints as 'null' and cannot be told apart
        // from the text null. multiQueryResultSet is rendered through its own toString.
        return "UuidClientRequest{" +
                "traceId='" + traceId + '\'' +
                ", bizSqlSequence=" + bizSqlSequence +
                ", bizSqlTableName='" + bizSqlTableName + '\'' +
                ", bizSqlSchemaName='" + bizSqlSchemaName + '\'' +
                ", sourceDialect='" + sourceDialect + '\'' +
                ", targetDialect='" + targetDialect + '\'' +
                ", multiQueryResultSet=" + multiQueryResultSet +
                ", bizSql='" + bizSql + '\'' +
                ", bizBindVarReplacedSql='" + bizBindVarReplacedSql + '\'' +
                ", bizUrl='" + bizUrl + '\'' +
                ", batchFlag=" + batchFlag +
                ", autoIncrementFlag=" + autoIncrementFlag +
                '}';
    }
}
