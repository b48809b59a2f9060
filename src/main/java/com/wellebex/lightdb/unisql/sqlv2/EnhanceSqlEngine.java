/*
 * Copies the rows of a source JDBC ResultSet into a staging table in a named in-memory H2
 * database, runs a second SQL query against that table and passes the H2 result to a
 * caller-supplied ResultSetHandler. executeSecondaryQueries drives the steps in order: it opens an
 * H2 connection with auto-commit off and derives CREATE TABLE DDL from the source metadata through
 * generateCreateTableSql and getH2Type. It then drops and recreates the table, streams rows in
 * with batchInsertData and runs the query. Both the DDL and the INSERT name columns c1..cN through
 * genColumnName, so the query SQL must use those names rather than the source column names. Each
 * value read also depends on the thread-local MultiJdbcUtils.CURRENT_MULTI_QUERY_RESULT of the
 * calling thread.
 */
package com.wellebex.lightdb.unisql.sqlv2;

import com.wellebex.lightdb.unisql.model.DbDialect;
import com.wellebex.lightdb.unisql.model.MultiQueryResultDTO;
import com.wellebex.lightdb.unisql.proxy.jdbc.DbType;
import com.wellebex.lightdb.unisql.utils.DbTypeSerializeUtil;
import com.wellebex.lightdb.unisql.utils.MultiJdbcUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import multiplexshaded.org.h2.jdbcx.JdbcDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings({"SQL_INJECTION_JDBC", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", "HARD_CODE_PASSWORD"})
public class EnhanceSqlEngine {
    private static final Logger logger = LoggerFactory.getLogger(EnhanceSqlEngine.class);
    
    // H2内存数据库连接参数
    private static final String H2_URL = "jdbc:h2:mem:multiplex_stage;DB_CLOSE_DELAY=-1";
    // DB_CLOSE_DELAY=-1 in H2_URL keeps the named in-memory database alive after its last
    // connection closes, so tables outlive a call unless dropped, and every connection opened here
    // sees the same tables.
    private static final String H2_USER = "sa";
    private static final String H2_PASSWORD = "";

    /**
     * 执行二次查询的核心方法。
     * <p>
     * 根据条件表名创建对应的中间表，将满足条件的数据插入中间表，并执行指定的查询SQL。
     * </p>
     *
     * @param tableName 条件表名，用于创建对应的中间表
     * @param rs 结果集，包含满足条件的数据
     * @param sql 二次查询的SQL语句
     * @param resultSetHandler 处理结果集的回调接口
     * @return 是否执行成功
     */
    @SuppressFBWarnings("SQL_INJECTION_JDBC")
    public static boolean executeSecondaryQueries(DbDialect dbDialect, String tableName, ResultSet rs, String compareKind, String sql,
                                                 ResultSetHandler resultSetHandler) {
        logger.info("开始执行二次查询，目标表名：{}，查询SQL：{}", tableName, sql);
        
        // Declared outside the try so the catch can roll back and the finally block can drop the
        // table and close the connection.
        Connection h2Conn = null;
        try {
            // 1. 获取H2数据库连接
            h2Conn = getH2Connection();
            if (h2Conn == null) {
                logger.error("获取H2数据库连接失败");
                return false;
            }
            // With auto-commit off, a rollback only undoes work since the last commit;
            // batchInsertData commits every 1000 rows, so earlier batches stay in the table until
            // the finally block drops it.
            h2Conn.setAutoCommit(false); // 开始事务
            logger.debug("成功获取H2连接，已禁用自动提交");
            
            // 2. 生成建表DDL
            ResultSetMetaData metaData = rs.getMetaData();
            // A blank table name makes this throw IllegalArgumentException, which is not a
            // SQLException, so it skips the catch and reaches the caller, though the finally block
            // still runs.
            String createTableSql = generateCreateTableSql(dbDialect, tableName, compareKind, metaData);
            if (createTableSql == null) {
                logger.error("生成DDL语句失败，表名：{}", tableName);
                return false;
            }
            logger.debug("生成H2表DDL：{}", createTableSql);
            
            // 3. 创建临时表
            try (Statement stmt = h2Conn.createStatement()) {
                if (stmt == null){
                    throw new IllegalStateException("createStatement returns null");
                }
                
                // Removes a table of the same name left in the shared database before the fresh
                // one is created.
                stmt.execute("DROP TABLE IF EXISTS " + tableName);
                logger.debug("已删除旧表（若存在）：{}", tableName);

                stmt.execute(createTableSql);
                logger.debug("成功创建H2表：{}", tableName);
            }
            
            // 4. 批量插入数据
            boolean insertSuccess = batchInsertData(h2Conn, tableName, rs);
            if (!insertSuccess) {
                logger.error("数据插入失败，执行回滚，表名：{}", tableName);
                h2Conn.rollback();
                return false;
            }
            logger.debug("数据插入成功，表名：{}", tableName);
            
            // 5. 执行查询并处理结果
            try (PreparedStatement pstmt = h2Conn.prepareStatement(sql);
                 ResultSet h2Rs = pstmt.executeQuery()) {
                logger.debug("执行H2查询SQL：{}", sql);

                // The handler reads h2Rs while its statement is still open; its boolean becomes
                // the method's result, and the commit runs whether it returns true or false.
                boolean processResult = resultSetHandler.process(h2Rs);
                h2Conn.commit();
                logger.debug("查询处理完成，提交事务，表名：{}", tableName);

                return processResult;
            }
        } catch (SQLException e) {
            logger.error("执行二次查询发生异常，表名：{}，SQL：{}", tableName, sql, e);
            if (h2Conn != null) {
                try {
                    h2Conn.rollback();
                    logger.warn("事务已回滚，表名：{}", tableName);
                } catch (SQLException ex) {
                    logger.error("回滚事务失败，表名：{}", tableName, ex);
                }
            }
            return false;
        } finally {
            if (h2Conn != null) {
                // 删除暂存表后关闭H2连接
                try (Connection conn = h2Conn; Statement stmt = conn.createStatement()) {
                    if (stmt != null) {
                        stmt.execute("DROP TABLE IF EXISTS " + tableName);
                        logger.debug("已删除表（若存在）：{}", tableName);
                        h2Conn.commit();
                    }else{
                        logger.error("创建Statement失败，无法清除表 " + tableName);
                    }
                } catch (SQLException e) {
                    logger.error("删除表失败，表名：{}", tableName, e);
                }
            }
            logger.debug("二次查询流程结束，表名：{}", tableName);
        }
    }
    
    /**
     * 获取H2内存数据库连接。
     *
     * @return H2数据库连接
     * @throws SQLException 获取连接异常
     */
    private static Connection getH2Connection() throws SQLException {
        logger.debug("开始获取H2连接，URL：{}，用户：{}", H2_URL, H2_USER);
        // A new data source is built on each call, but all connections reach the same named
        // database, so concurrent calls need distinct table names.
        JdbcDataSource dataSource = new JdbcDataSource();
        // 使用内存模式，不设置文件路径
        dataSource.setURL(H2_URL);
        dataSource.setUser(H2_USER);
        dataSource.setPassword(H2_PASSWORD);
        Connection conn = dataSource.getConnection();
        logger.debug("H2连接获取成功");
        return conn;
    }
    
    /**
     * 生成建表DDL语句。
     *
     * @param tableName 表名
     * @param metaData 结果集元数据
     * @return 建表DDL语句
     * @throws SQLException 获取元数据异常
     */
    private static String generateCreateTableSql(DbDialect dbDialect, String tableName, String compareKind, ResultSetMetaData metaData) throws SQLException {
        // The source column count is logged before the table name is validated.
        logger.debug("开始生成DDL，表名：{}，列数：{}", tableName, metaData.getColumnCount());
        
        if (tableName == null || tableName.trim().isEmpty()) {
            logger.error("表名不能为空");
            throw new IllegalArgumentException("表名不能为空");
        }
        // The source database type only matters for plain TIMESTAMP columns in getH2Type.
        DbType dbType = dbDialect.getType();

        StringBuilder ddl = new StringBuilder();
        // Example: for three source columns typed INTEGER, VARCHAR and DECIMAL with table name t,
        // this builds "CREATE TABLE t (c1 INT, c2 VARCHAR(65535), c3 DECIMAL(38,5))".
        ddl.append("CREATE TABLE ").append(tableName).append(" (");
        
        int columnCount = metaData.getColumnCount();
        List<String> columnDefinitions = new ArrayList<>();

        for (int i = 1; i <= columnCount; i++) {
            String columnName = genColumnName(i);
            // The column type comes from DbTypeSerializeUtil rather than directly from metaData,
            // while batchInsertData checks metaData.getColumnType for its TIMESTAMP conversion.
            int jdbcType = DbTypeSerializeUtil.getColumnType(metaData, i);
            String columnType = getH2Type(dbType, jdbcType, metaData.getColumnDisplaySize(i));
            
            StringBuilder columnDef = new StringBuilder();
            columnDef.append(columnName).append(" ").append(columnType);
            columnDefinitions.add(columnDef.toString());
            logger.trace("生成列定义：{}", columnDef);
        }
        
        ddl.append(String.join(", ", columnDefinitions));
        ddl.append(")");
        
        logger.debug("DDL生成完成，表名：{}", tableName);
        return ddl.toString();
    }

    /**
     * 生成列名
     * @param i 从1开始
     * @return 列名
     */
    private static String genColumnName(int i){
        // Shared by the DDL and the INSERT so both use the same names for the same position; for
        // example i = 3 gives "c3".
        return "c" + i;
    }
    /**
     * 将JDBC类型映射为H2数据库类型。
     *
     * @param dbType 源数据库类型
     * @param jdbcType JDBC类型
     * @param columnSize 列显示宽度
     * @return H2数据库类型字符串
     */
    private static String getH2Type(DbType dbType, int jdbcType, int columnSize) {
        
        String h2Type;
        switch (jdbcType) {
            case Types.CHAR:
            case Types.NCHAR:
                // 固定长度字符串，使用CHAR类型
                h2Type = "CHAR(" + (columnSize > 0 ? columnSize : 1) + ")";
                break;
                
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
                // 可变长度字符串，统一使用VARCHAR类型
                h2Type = "VARCHAR(65535)";
                break;
                
            case Types.CLOB:
            case Types.NCLOB:
                // 大字符串，统一使用CLOB类型
                h2Type = "CLOB";
                break;
                
            case Types.TINYINT:
                h2Type = "TINYINT";
                break;
                
            case Types.SMALLINT:
                h2Type = "SMALLINT";
                break;
                
            case Types.INTEGER:
                h2Type = "INT";
                break;
                
            case Types.BIGINT:
                h2Type = "BIGINT";
                break;
                
            case Types.REAL:
                h2Type = "FLOAT";
                break;
                
            case Types.FLOAT:
                // 统一FLOAT和REAL处理
                h2Type = "FLOAT";
                break;
                
            case Types.DOUBLE:
                h2Type = "DOUBLE";
                break;
                
            case Types.NUMERIC:
            case Types.DECIMAL:
                // 统一数值类型定义
                h2Type = "DECIMAL(38,5)";
                break;
                
            case Types.DATE:
                // DATE columns become TIMESTAMP, so any time-of-day part the driver returns is
                // kept.
                h2Type = "TIMESTAMP";
                break;
                
            case Types.TIME:
                h2Type = "TIME";
                break;
                
            case Types.TIMESTAMP:
                // Only these two source types get the zoned type for plain TIMESTAMP columns; all
                // others keep a zone-less TIMESTAMP.
                if(dbType == DbType.POSTGRESQL || dbType == DbType.ORACLE){
                    // PostgreSQL和Oracle使用带时区的时间戳
                    h2Type = "TIMESTAMP WITH TIME ZONE";
                }else{
                    h2Type = "TIMESTAMP";
                }
                break;
                
            case Types.TIMESTAMP_WITH_TIMEZONE:
                h2Type = "TIMESTAMP WITH TIME ZONE";
                break;
                
            case Types.BOOLEAN:
                h2Type = "BOOLEAN";
                break;
                
            case Types.BLOB:
                h2Type = "BLOB";
                break;
                
            default:
                // 对于其他类型，使用VARCHAR类型并记录警告
                logger.warn("未匹配到JDBC类型[{}]，使用默认VARCHAR类型", jdbcType);
                // Values bound to this column through setObject must fit VARCHAR(255), otherwise
                // the batch raises a SQLException.
                h2Type = "VARCHAR(255)";
        }
        
        return h2Type;
    }
    
    /**
     * 批量插入数据到H2表。
     *
     * @param conn H2连接
     * @param tableName 表名
     * @param rs 源数据结果集
     * @return 是否插入成功
     * @throws SQLException 操作异常
     */
    private static boolean batchInsertData(Connection conn, String tableName, ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        logger.debug("开始批量插入数据，表名：{}，列数：{}", tableName, columnCount);

        StringBuilder insertSql = new StringBuilder();
        // Example: with two columns and table t, the statement is "INSERT INTO t (c1, c2) VALUES
        // (?, ?)".
        insertSql.append("INSERT INTO ").append(tableName).append(" (");
        
        // 构建列名列表
        List<String> columns = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        
        for (int i = 1; i <= columnCount; i++) {
            columns.add(genColumnName(i));
            placeholders.add("?");
        }
        
        insertSql.append(String.join(", ", columns))
                .append(") VALUES (")
                .append(String.join(", ", placeholders))
                .append(")");
        
        logger.trace("插入SQL：{}", insertSql);
        
        try (PreparedStatement pstmt = conn.prepareStatement(insertSql.toString())) {
            // 批量插入，每1000条提交一次
            final int batchSize = 1000;
            int count = 0;
            int total = 0;
            
            while (rs.next()) {
                // 设置参数
                for (int i = 1; i <= columnCount; i++) {
                    Object value;
                    // The thread-local supplies the trace id, SQL and target dialect used to read
                    // each value; if it is unset or the dialect name is not a DbType constant, the
                    // exception is wrapped below.
                    MultiQueryResultDTO queryResultDTO = MultiJdbcUtils.CURRENT_MULTI_QUERY_RESULT.get();
                    try {
                        value = DbTypeSerializeUtil.getResultSetValueBySqlTypeName(queryResultDTO.getTraceId(), queryResultDTO.getMultiQuerySql(),
                                            rs, metaData, i, DbType.valueOf(DbDialect.getTypeName(queryResultDTO.getTargetDialect())));
                        // TIMESTAMP列的值以Long返回时转为Timestamp
                        if(Types.TIMESTAMP == metaData.getColumnType(i) && value instanceof Long){
                            value = new Timestamp((long)value);
                        }
                        // 统一对 BigDecimal 进行处理
                        if (value instanceof BigDecimal){
                            // ROUND_DOWN truncates toward zero, so -2.7182818 becomes -2.71828,
                            // and a smaller scale is padded, so 3 becomes 3.00000.
                            value = ((BigDecimal) value).setScale(5, BigDecimal.ROUND_DOWN);
                        }

                        pstmt.setObject(i, value);
                    } catch (Exception e) {
                        // Every exception, including runtime ones, is turned into a SQLException
                        // so executeSecondaryQueries takes its rollback path.
                        throw new SQLException("Failed to read column value", e);
                    }
                }
                
                pstmt.addBatch();
                count++;
                total++;
                
                // 达到批次大小时执行插入
                if (count % batchSize == 0) {
                    pstmt.executeBatch();
                    conn.commit();
                    logger.debug("批量插入已提交 {} 条数据，表名：{}", total, tableName);
                    count = 0;
                }
            }
            
            // 执行剩余的数据插入
            if (count > 0) {
                pstmt.executeBatch();
                conn.commit();
            }
            
            logger.info("数据插入完成，共插入 {} 条记录，表名：{}", total, tableName);
            return true;
        } catch (SQLException e) {
            logger.error("批量插入数据发生异常，表名：{}", tableName, e);
            // Rethrown after logging so the caller rolls back and returns false.
            throw e; // 向上抛出异常，让executeSecondaryQueries方法处理事务回滚
        }
    }
    
    /**
     * SQL字符串转义处理，将单引号转义为两个单引号。
     *
     * @param value 原始字符串
     * @return 转义后的字符串
     */
    private static String escapeSql(String value) {
        // Null becomes an empty string; otherwise each single quote is doubled, so it's becomes
        // it''s.
        if (value == null) {
            return "";
        }
        String escaped = value.replace("'", "''");
        if (!escaped.equals(value)) {
            logger.trace("SQL字符串转义：原字符串[{}] -> 转义后[{}]", value, escaped);
        }
        return escaped;
    }
}
