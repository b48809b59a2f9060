/*
 * Error codes paired with message templates; format puts the code in brackets before the template,
 * filled from the arguments in order.
 */
package com.wellebex.lightdb.unisql.constant;

/**
 * 错误码及错误信息模板，%s 处按顺序填入参数
 */
public enum ErrorMessages {
    LTU0007("LTU0007", "收集第%s个绑定参数失败：%s"),
    LTU0008("LTU0008", "源端[%s]到目标端[%s]的DML转DQL失败，SQL：%s"),
    MULTIPLEX_TARGET_DIALECTS_ERROR("MULTIPLEX_TARGET_DIALECTS_ERROR", "url[%s]中multiplexTargetDialects参数的方言[%s]无法识别"),
    MULTIPLEX_SOURCE_DIALECT_NULL_ERROR("MULTIPLEX_SOURCE_DIALECT_NULL_ERROR", "多发目标库[%s]未配置数据源"),
    MULTIPLEX_SOURCE_DIALECT_DBNAME_NULL_ERROR("MULTIPLEX_SOURCE_DIALECT_DBNAME_NULL_ERROR", "多发目标库[%s]的schema[%s]未配置数据源"),
    MULTIPLEX_SOURCE_NULL_ERROR("MULTIPLEX_SOURCE_NULL_ERROR", "多发数据源配置项的值为空"),
    MULTI_DATASOURCE_CONFIG_ERROR("MULTI_DATASOURCE_CONFIG_ERROR", "源端[%s]目标端[%s]数据源连接无效"),
    MULTI_DATASOURCE_SCHEMA_ERROR("MULTI_DATASOURCE_SCHEMA_ERROR", "源端[%s]目标端[%s]数据源配置的schemaName与url、用户解析出的不一致"),
    TARGET_DIALECT_SCHEMA_NAME_NULL_ERROR("TARGET_DIALECT_SCHEMA_NAME_NULL_ERROR", "数据源自管理模式下没有默认schemaName，请指定目标库的schemaName");

    /**
     * In every constant the code equals the constant's own name.
     */
    private final String code;
    private final String msg;

    ErrorMessages(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public static String format(ErrorMessages message, Object... args) {
        // format(LTU0007, 2, "bad") fills both markers after "[LTU0007] "; fewer arguments than
        // markers make String.format throw MissingFormatArgumentException, and extra ones are
        // ignored.
        return String.format("[%s] %s", message.getCode(), String.format(message.getMsg(), args));
    }
}
