/*
 * Process-wide singleton: collectors register named suppliers, startScheduler starts one daemon
 * thread on its first call, and each run of report evaluates every supplier under the object's
 * lock and posts the name-to-value map as JSON. While the upload URL is blank nothing is collected
 * or sent.
 */
package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.utils.HttpClientUtils;
import com.wellebex.lightdb.unisql.utils.Json2Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import multiplexshaded.org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 排障信息上报：每分钟把所有已注册采集器的快照以 JSON 发送到 multi.upload.manual.url（为空时不发送）
 */
public class DiagnosticReporter {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticReporter.class);
    private static final DiagnosticReporter INSTANCE = new DiagnosticReporter();
    /**
     * 首次上报稍作等待，让触发启动的连接先读完多发数据源配置
     */
    private static final long FIRST_REPORT_DELAY_SECONDS = 1;
    private static final long REPORT_PERIOD_SECONDS = 60;

    /**
     * Insertion-ordered, so JSON keys follow registration order; registering a name again replaces
     * its supplier. Guarded by this object's monitor.
     */
    private final Map<String, Supplier<Object>> collectors = new LinkedHashMap<>();
    private final AtomicBoolean started = new AtomicBoolean(false);

    public static DiagnosticReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String name, Supplier<Object> collector) {
        collectors.put(name, collector);
    }

    /**
     * 只启动一次上报守护线程
     */
    public void startScheduler() {
        // compareAndSet lets only the first caller create the executor, even when several threads
        // call at once.
        if (started.compareAndSet(false, true)) {
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "multi-diagnostic-reporter");
                thread.setDaemon(true);
                return thread;
            });
            scheduler.scheduleAtFixedRate(this::report, FIRST_REPORT_DELAY_SECONDS, REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
            if (log.isInfoEnabled()) {
                log.info("启动多发排障上报线程完成");
            }
        }
    }

    private void report() {
        String url = MultiProperties.getManualUploadUrl();
        // The URL is fetched again on every run; a blank one skips collection entirely.
        if (StringUtils.isBlank(url)) {
            return;
        }
        try {
            Map<String, Object> snapshot = new LinkedHashMap<>();
            // Suppliers run while the lock is held, so register waits until the snapshot is taken;
            // the HTTP post happens after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, Supplier<Object>> entry : collectors.entrySet()) {
                    snapshot.put(entry.getKey(), entry.getValue().get());
                }
            }
            HttpClientUtils.postJson(url, Json2Utils.toJson(snapshot), null);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("多发排障信息上报失败：{}", e.getMessage());
            }
        }
    }
}
