package com.wellebex.lightdb.unisql.model;

import com.wellebex.lightdb.unisql.TestSupport;

import java.util.List;

import multiplexshaded.com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first connect of the process starts the diagnostic report (a JVM of its own, see core/pom.xml).
 */
class DiagnosticReportTest {

    @Test
    void multiplexConnectStartsTheDiagnosticReport() throws Exception {
        TestSupport.startReceiver();
        TestSupport.multiplex().close();
        List<JSONObject> reports = TestSupport.await("/diagnostic/upload", m -> true, 1);
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("multiplex-test", report.getJSONObject("multiplexProperties").getString("appName"));
        String urls = report.getJSONObject("multiplexUrlRequest").toString();
        assertTrue(urls.contains("jdbc:unisql:h2:mem:tgt;MODE=PostgreSQL") && urls.contains("jdbc:unisql:h2:mem:tgt2"), urls);
        assertFalse(report.toString().contains("secret-"), report.toString());
    }
}
