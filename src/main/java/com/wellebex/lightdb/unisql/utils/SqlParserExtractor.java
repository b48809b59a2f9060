package com.wellebex.lightdb.unisql.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Values;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 借助 JSqlParser 从 INSERT ... VALUES 语句中提取插入的字段名和常量值
 */
public class SqlParserExtractor {

    private static final Logger log = LoggerFactory.getLogger(SqlParserExtractor.class);

    private SqlParserExtractor() {
    }

    /**
     * 提取 INSERT INTO t (c1, c2) VALUES (..), (..) 中的字段名和各行常量值。
     * 非 INSERT、未指定字段列表、INSERT ... SELECT、值中含非常量（函数、占位符等）或无法解析时返回 null
     */
    public static ExtractResult extractConstValues(String insertSql) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(insertSql);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("插入语句解析失败，跳过常量值提取，SQL [{}] 异常信息 [{}]", insertSql, e.getMessage());
            }
            return null;
        }
        if (!(statement instanceof Insert)) {
            return null;
        }
        Insert insert = (Insert) statement;
        if (insert.getColumns() == null || insert.getColumns().isEmpty() || !(insert.getSelect() instanceof Values)) {
            if (log.isDebugEnabled()) {
                log.debug("插入语句未指定字段列表或不是 VALUES 形式，跳过常量值提取，SQL [{}]", insertSql);
            }
            return null;
        }
        ExtractResult result = new ExtractResult();
        for (Column column : insert.getColumns()) {
            result.getColumnNames().add(unquote(column.getColumnName()));
        }
        for (List<Expression> row : toRows(((Values) insert.getSelect()).getExpressions())) {
            List<String> valueGroup = new ArrayList<>();
            for (Expression expression : row) {
                Expression value = expression;
                while (value instanceof Parenthesis) {
                    value = ((Parenthesis) value).getExpression();
                }
                if (value instanceof NullValue) {
                    valueGroup.add(null);
                    continue;
                }
                String constant = constValue(value);
                if (constant == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("插入值 [{}] 不是常量，跳过常量值提取，SQL [{}]", expression, insertSql);
                    }
                    return null;
                }
                valueGroup.add(constant);
            }
            result.getValueGroups().add(valueGroup);
        }
        return result;
    }

    /**
     * 将 VALUES 拆分为行：单行 VALUES (a, b) 解析为一个带括号的列表；多行时每个元素为一行，单列时每行为 Parenthesis
     */
    @SuppressWarnings("unchecked")
    private static List<List<Expression>> toRows(ExpressionList<?> expressions) {
        List<List<Expression>> rows = new ArrayList<>();
        if (expressions instanceof ParenthesedExpressionList) {
            rows.add((List<Expression>) expressions);
            return rows;
        }
        for (Expression row : expressions) {
            if (row instanceof ExpressionList) {
                rows.add((List<Expression>) row);
            } else {
                rows.add(Collections.singletonList(row));
            }
        }
        return rows;
    }

    /**
     * 常量的字符串值：文本去掉引号并还原 ''，数值按原文，布尔和日期字面量取其值；非常量返回 null
     */
    private static String constValue(Expression value) {
        if (value instanceof StringValue) {
            return ((StringValue) value).getValue().replace("''", "'");
        }
        if (value instanceof LongValue) {
            return ((LongValue) value).getStringValue();
        }
        if (value instanceof DoubleValue) {
            return value.toString();
        }
        if (value instanceof SignedExpression) {
            SignedExpression signed = (SignedExpression) value;
            Expression inner = signed.getExpression();
            if (inner instanceof LongValue || inner instanceof DoubleValue) {
                return signed.getSign() + constValue(inner);
            }
            return null;
        }
        if (value instanceof Column) {
            // JSqlParser 将 TRUE/FALSE 解析为字段
            Column column = (Column) value;
            String name = column.getColumnName();
            if (column.getTable() == null && ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name))) {
                return name;
            }
            return null;
        }
        if (value instanceof DateTimeLiteralExpression) {
            // DATE '2020-01-01'、TIMESTAMP '...' 取引号内的值
            return unquote(((DateTimeLiteralExpression) value).getValue());
        }
        if (value instanceof DateValue) {
            return ((DateValue) value).getValue().toString();
        }
        if (value instanceof TimeValue) {
            return ((TimeValue) value).getValue().toString();
        }
        if (value instanceof TimestampValue) {
            return unquote(((TimestampValue) value).getRawValue());
        }
        return null;
    }

    /**
     * 去掉两侧的反引号、双引号、单引号或方括号
     */
    private static String unquote(String name) {
        if (name != null && name.length() >= 2) {
            char first = name.charAt(0);
            char last = name.charAt(name.length() - 1);
            if (((first == '`' || first == '"' || first == '\'') && last == first) || (first == '[' && last == ']')) {
                return name.substring(1, name.length() - 1);
            }
        }
        return name;
    }

    /**
     * 提取结果：字段名列表及每行的值列表（均为可修改的 ArrayList，调用方会在开头插入自增列）
     */
    @Data
    public static class ExtractResult {
        private List<String> columnNames = new ArrayList<>();
        private List<List<String>> valueGroups = new ArrayList<>();
    }
}
