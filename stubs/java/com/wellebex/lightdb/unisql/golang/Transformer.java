package com.wellebex.lightdb.unisql.golang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wellebex.lightdb.unisql.model.ConnectionConfig;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Stand-in for the native SQL translation engine, which cannot be had here. No translation is
 * done: SQL passes through unchanged. Parsing (statement type, table names, before/after queries
 * for DML) is done by JSqlParser.
 * <p>
 * 统一SQL转换引擎（原生库）的替身：不做方言转换，SQL 原样通过；语句解析由 JSqlParser 完成。
 */
public class Transformer {

    /**
     * 是否收集预编译参数
     */
    public static boolean COLLECT_PARAMS = false;

    // 已交给引擎加载元数据的连接配置
    private static final List<ConnectionConfig> TABLE_COLUMN_META_CONFIGS = new CopyOnWriteArrayList<>();

    /**
     * 转换SQL：替身不做转换，原样返回
     */
    public static ReturnParameter transform(VariableParameter p) {
        ReturnParameter result = new ReturnParameter();
        result.setState(SqlState.SUCCESS.getState());
        result.setTransformedSql(p.getSourceSql());
        result.setBindVariableOrder(new ArrayList<>());
        return result;
    }

    /**
     * 识别语句类型，SELECT 仅有一个 COUNT(...) 查询项时 onlyCount 为 1
     */
    public static ReturnParameter IdentifySqlType(VariableParameter p) {
        ReturnParameter result = new ReturnParameter();
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(p.getSourceSql());
            if (statement == null) {
                // 空白SQL解析结果为 null
                throw new IllegalArgumentException("SQL为空");
            }
        } catch (Exception e) {
            result.setState(SqlState.FAIL.getState());
            result.setMessage(e.getMessage());
            return result;
        }
        int onlyCount = 0;
        String sqlType;
        if (statement instanceof Select) {
            sqlType = "SELECT";
            Select select = (Select) statement;
            while (select instanceof ParenthesedSelect) {
                select = ((ParenthesedSelect) select).getSelect();
            }
            if (select instanceof PlainSelect && ((PlainSelect) select).getSelectItems().size() == 1) {
                Expression item = ((PlainSelect) select).getSelectItems().get(0).getExpression();
                if (item instanceof Function && "COUNT".equalsIgnoreCase(((Function) item).getName())) {
                    onlyCount = 1;
                }
            }
        } else if (statement instanceof Upsert) {
            // MySQL REPLACE INTO 解析为 Upsert
            sqlType = ((Upsert) statement).getUpsertType().name().startsWith("REPLACE") ? "REPLACE" : "UPSERT";
        } else if (statement instanceof Execute) {
            sqlType = ((Execute) statement).getExecType().name();
        } else if (statement instanceof Block) {
            sqlType = "PLSQL";
        } else {
            // 其余语句按类名归类，如 CreateTable -> CREATE，ShowTablesStatement -> SHOW，Commit -> COMMIT
            sqlType = statement.getClass().getSimpleName().replaceFirst("Statement$", "");
            for (String prefix : new String[]{"Create", "Drop", "Alter", "Show"}) {
                if (sqlType.startsWith(prefix)) {
                    sqlType = prefix;
                }
            }
            sqlType = sqlType.toUpperCase(Locale.ROOT);
        }
        result.setState(SqlState.SUCCESS.getState());
        result.setSqlType(sqlType);
        result.setOnlyCount(onlyCount);
        return result;
    }

    /**
     * 语句使用的表名，按出现顺序去重后以逗号连接；无法解析或没有表时返回空串
     */
    public static String getTableName(VariableParameter p) {
        try {
            Statement statement = CCJSqlParserUtil.parse(p.getSourceSql());
            final Set<String> ordered = new LinkedHashSet<>();
            // DML 的目标表写在最前，先于子查询中的表
            Table target = null;
            if (statement instanceof Insert) {
                target = ((Insert) statement).getTable();
            } else if (statement instanceof Upsert) {
                target = ((Upsert) statement).getTable();
            } else if (statement instanceof Merge) {
                target = ((Merge) statement).getTable();
            } else if (statement instanceof Update) {
                target = ((Update) statement).getTable();
            } else if (statement instanceof Delete) {
                target = ((Delete) statement).getTable();
            }
            if (target != null) {
                ordered.add(target.getFullyQualifiedName());
            }
            // JSqlParser 返回的表名集合无序，借助 extractTableName 记录遇到表的顺序
            TablesNamesFinder finder = new TablesNamesFinder() {
                @Override
                protected String extractTableName(Table table) {
                    String name = super.extractTableName(table);
                    ordered.add(name);
                    return name;
                }

                @Override
                public void visit(Alter alter) {
                    visit(alter.getTable());
                }

                @Override
                public void visit(CreateIndex createIndex) {
                    visit(createIndex.getTable());
                }
            };
            Set<String> tables = finder.getTables(statement);
            // 去掉 WITH 子句名等非表名
            ordered.retainAll(tables);
            return String.join(",", ordered);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 生成 DML 执行前后用于比对的查询语句
     */
    public static ReturnParameter getDqlByDml(VariableParameter p) {
        ReturnParameter result = IdentifySqlType(p);
        if (!SqlState.SUCCESS.getState().equals(result.getState())) {
            return result;
        }
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(p.getSourceSql());
        } catch (Exception e) {
            result.setState(SqlState.FAIL.getState());
            result.setMessage(e.getMessage());
            return result;
        }
        String dql = null;
        String message = "不支持生成前后查询的语句类型: " + result.getSqlType();
        if (statement instanceof Select) {
            dql = p.getSourceSql();
        } else if (statement instanceof Update || statement instanceof Delete) {
            Table table = statement instanceof Update ? ((Update) statement).getTable() : ((Delete) statement).getTable();
            Expression where = statement instanceof Update ? ((Update) statement).getWhere() : ((Delete) statement).getWhere();
            dql = "SELECT * FROM " + table + (where == null ? "" : " WHERE " + where);
        } else if (statement instanceof Insert || statement instanceof Upsert) {
            Table table = statement instanceof Insert ? ((Insert) statement).getTable() : ((Upsert) statement).getTable();
            List<Column> columns = statement instanceof Insert ? ((Insert) statement).getColumns() : ((Upsert) statement).getColumns();
            Select select = statement instanceof Insert ? ((Insert) statement).getSelect() : ((Upsert) statement).getSelect();
            if (columns == null || columns.isEmpty()) {
                message = "插入语句未指定字段列表，无法生成前后查询";
            } else if (!(select instanceof Values)) {
                message = "插入语句不是 VALUES 形式，无法生成前后查询";
            } else {
                // 单行 VALUES (a, b) 解析为一个带括号的列表；多行时每个元素为一行，单列时每行为 Parenthesis
                ExpressionList<?> expressions = ((Values) select).getExpressions();
                List<List<?>> rows = new ArrayList<>();
                if (expressions instanceof ParenthesedExpressionList) {
                    rows.add(expressions);
                } else {
                    for (Expression row : expressions) {
                        if (row instanceof ExpressionList) {
                            rows.add((ExpressionList<?>) row);
                        } else if (row instanceof Parenthesis) {
                            rows.add(Collections.singletonList(((Parenthesis) row).getExpression()));
                        } else {
                            rows.add(Collections.singletonList(row));
                        }
                    }
                }
                List<String> conditions = new ArrayList<>();
                for (List<?> row : rows) {
                    if (row.size() != columns.size()) {
                        conditions = null;
                        message = "插入语句字段数与值个数不一致: " + columns + " / " + row;
                        break;
                    }
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < columns.size(); i++) {
                        Object value = row.get(i);
                        items.add(columns.get(i) + (value instanceof NullValue ? " IS NULL" : " = " + value));
                    }
                    conditions.add("(" + String.join(" AND ", items) + ")");
                }
                if (conditions != null) {
                    dql = "SELECT * FROM " + table + " WHERE " + String.join(" OR ", conditions);
                }
            }
        }
        if (dql == null) {
            result.setState(SqlState.FAIL.getState());
            result.setMessage(message);
            return result;
        }
        result.setBefore(dql);
        result.setAfter(dql);
        return result;
    }

    /**
     * 加载表字段元数据：替身仅记录收到的配置
     */
    public static void initTableColumnMetas(ConnectionConfig config) {
        TABLE_COLUMN_META_CONFIGS.add(config);
    }

    /**
     * 已收到的元数据加载配置（副本）
     */
    public static List<ConnectionConfig> getTableColumnMetaConfigs() {
        return new ArrayList<>(TABLE_COLUMN_META_CONFIGS);
    }
}
