/*
 * Collects, per request thread and trace id, the SQL actually executed and pairs of original and
 * converted SQL, then logs them as one report once the collector is over a minute old. getInstance
 * keeps each thread's collector in a ThreadLocal and also appends each new one to a shared queue.
 * The first call starts one daemon scheduler that drains timed-out collectors from the queue head
 * every second and logs their format() output. Invalid trace ids share a single no-op collector.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiSqlMonitor {

    private static final Logger log = LoggerFactory.getLogger(MultiSqlMonitor.class);

    // ThreadLocal 实例
    private static final ThreadLocal<MultiSqlMonitor> THREAD_LOCAL_MONITOR = new ThreadLocal<>();
    // 待调度实例队列
    private static final Queue<MultiSqlMonitor> MONITORS_QUEUE = new ConcurrentLinkedQueue<>();

    // 请求线程写入、调度线程格式化，使用线程安全的列表
    private final List<String> actualExecutedSqls = new CopyOnWriteArrayList<>();
    private final List<SqlPair> transReturningSqls = new CopyOnWriteArrayList<>();

    // 最大存活时间（毫秒）
    public static final int MONITOR_TIMEOUT = 60 * 1000;
    private String traceId;    // 实例标识
    private final long creationTime;  // 创建时间戳
    /**
     * True only for MOCK_SQLMONITOR; it turns the add methods and infoMonitor into no-ops.
     */
    private final boolean mockSqlMonitorFlag;
    // 单个守护线程调度是否已启动
    private static volatile boolean hasSchedulerStarted = false;
    // 守护线程工厂
    private static final ThreadFactory DAEMON_THREAD_FACTORY = runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("multisql-monitor");
        thread.setDaemon(true); // 设置为守护线程
        return thread;
    };

    // 使用守护线程的调度线程池
    private static final ScheduledExecutorService MONITOR_SCHEDULER =
            new ScheduledThreadPoolExecutor(1, DAEMON_THREAD_FACTORY);

    private MultiSqlMonitor(boolean mockSqlMonitorFlag) {
        this.creationTime = System.currentTimeMillis();
        this.mockSqlMonitorFlag = mockSqlMonitorFlag;
    }

    private static final MultiSqlMonitor MOCK_SQLMONITOR = new MultiSqlMonitor(true);

    /**
     * 多SQL监控 获取实例（必须提供traceId）
     *
     * @param traceId 业务唯一标识
     * @return 多SQL监控
     */
    public static MultiSqlMonitor getInstance(String traceId) {

        // Invalid trace ids get no per-thread collector and no queue entry, and the shared no-op
        // instance keeps a null traceId.
        if (MultiplexContext.inValidTraceId(traceId)) {
            return MOCK_SQLMONITOR;
        }
        // A thread reuses its collector only while the trace id matches and the age limit has not
        // passed; otherwise the entry is dropped and replaced below.
        MultiSqlMonitor instance = THREAD_LOCAL_MONITOR.get();

        // 检查实例有效性：traceId不同或已超时（已输出或即将输出）的实例不再使用
        if (instance != null && (!instance.traceId.equals(traceId) || instance.isInstanceTimedOut())) {
            // 清除无效实例
            THREAD_LOCAL_MONITOR.remove();
            instance = null;
        }

        // 创建新实例
        if (instance == null) {
            // New collectors are enqueued as they are created, so the queue runs roughly in
            // creationTime order, which the early break in cleanUpTimedOutInstances relies on.
            instance = new MultiSqlMonitor(false);
            instance.traceId = traceId;
            THREAD_LOCAL_MONITOR.set(instance);
            // offer方法：失败返回false（通常是容量限制）
            MONITORS_QUEUE.offer(instance);
        }

        // 启动定时调度线程
        startScheduler();
        return instance;

    }

    /**
     * 启动定时调度线程
     */
    private static void startScheduler() {

        // Double-checked start: the volatile flag lets later calls skip the lock, and the recheck
        // inside it schedules the task once even when threads race on the first call.
        if (!hasSchedulerStarted) {
            synchronized (MultiSqlMonitor.class) {
                if (!hasSchedulerStarted) {
                    hasSchedulerStarted = true;

                    // 1.创建多SqlMonitor监控定时任务
                    Runnable task = () -> {
                        try {
                            // Runs every second from the start; catching here keeps an exception
                            // from leaving the task, since scheduleAtFixedRate stops further runs
                            // after a run throws.
                            cleanUpTimedOutInstances();
                        } catch (Exception e) {
                            log.error("多发SQL监控清理超时实例失败", e);
                            // 设置中断标志位
                            Thread.currentThread().interrupt();
                        }
                    };
                    // 2. 启动定时任务
                    MONITOR_SCHEDULER.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);

                    log.info("启动多发SQL监控线程完成");

                }

            }

        }

    }

    /**
     * 清理超时的实例
     */
    private static void cleanUpTimedOutInstances() {

        // 实时检查队列状态（每次循环重新获取）
        while (!MONITORS_QUEUE.isEmpty()) {
            // 查看队首实例
            MultiSqlMonitor instance = MONITORS_QUEUE.peek();

            // 如果实例为null或未超时，退出循环
            if (instance == null || !instance.isInstanceTimedOut()) {
                // The first collector that is still young ends the pass, on the assumption that
                // entries behind it are no older.
                break;
            }

            // 从队列中移除该实例
            MONITORS_QUEUE.poll();

            // 执行打印输出
            instance.infoMonitor();
        }

    }

    public boolean isInstanceTimedOut() {
        long currentTime = System.currentTimeMillis();
        // 判断实例是否超时
        return (currentTime - this.creationTime) > MONITOR_TIMEOUT;
    }

    public void addActualExecutedSql(String sql) {
        if(mockSqlMonitorFlag){
            return;
        }
        actualExecutedSqls.add(sql);
    }

    public void addConvertRetuningSql(String sourceSql, String targetSql) {
        if (mockSqlMonitorFlag) {
            return;
        }
        transReturningSqls.add(new SqlPair(sourceSql, targetSql));
    }

    /**
     * Reached only from the scheduler after the collector leaves the queue; the isInfoEnabled
     * check avoids building the report when INFO is off.
     */
    private void infoMonitor() {
        if (mockSqlMonitorFlag) {
            return;
        }
        if (log.isInfoEnabled()) {
            log.info(format());
        }
    }

    private String inlineSql(String sql) {
        if (sql == null) {
            return sql;
        }
        return sql.replace("\n", " ");
    }

    public String format() {
        // Every report line starts with this prefix, e.g. trace id abc gives [monitor-abc]. A
        // section is omitted when its list is empty.
        String prefix = String.format("[%s-%s]", "monitor", traceId);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append("========= MonitorReport =========").append("\n");

        if (!actualExecutedSqls.isEmpty()) {
            sb.append(prefix).append("--- EXECUTE ---").append("\n");
            // Entries are numbered from 1, so two executed statements print as SQL 1: and SQL 2:,
            // and a null entry prints as null.
            for (int i = 0; i < actualExecutedSqls.size(); i++) {
                sb.append(prefix).append("SQL ").append(i + 1).append(": ").append(inlineSql(actualExecutedSqls.get(i))).append("\n");
            }
        }

        if (!transReturningSqls.isEmpty()) {
            sb.append(prefix).append("--- INSERT2RETURN ---").append("\n");
            for (int i = 0; i < transReturningSqls.size(); i++) {
                SqlPair pair = transReturningSqls.get(i);
                sb.append(prefix).append("Pair ").append(i + 1).append(":\n");
                sb.append(prefix).append("  Original: ").append(inlineSql(pair.getOriginalSql())).append("\n");
                sb.append(prefix).append("  Converted: ").append(inlineSql(pair.getConvertedSql())).append("\n");
            }
        }

        return sb.toString();
    }

    private static class SqlPair {
        private final String originalSql;
        private final String convertedSql;

        public SqlPair(String originalSql, String convertedSql) {
            // Null arguments become the text NULL, so inlineSql never sees null for pairs.
            this.originalSql = originalSql != null ? originalSql : "NULL";
            this.convertedSql = convertedSql != null ? convertedSql : "NULL";
        }

        public String getOriginalSql() {
            return originalSql;
        }

        public String getConvertedSql() {
            return convertedSql;
        }
    }
}
