/*
 * Sends JSON POST and GET requests through one pooled Apache HttpClient, built by a static
 * initializer when the class loads and closed by a shutdown hook. postJson and get each build the
 * request through a private helper that strips every space from the URL and attaches the shared
 * timeouts, then add headers, execute, read the body as UTF-8 and release the connection in a
 * finally block. Exceptions are caught and logged, and the empty string comes back, so callers
 * cannot tell a failure from an empty body. get also returns empty for a non-2xx status, while
 * postJson returns the body whatever the status.
 */
package com.wellebex.lightdb.unisql.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import multiplexshaded.org.apache.http.HttpEntity;
import multiplexshaded.org.apache.http.client.config.RequestConfig;
import multiplexshaded.org.apache.http.client.methods.CloseableHttpResponse;
import multiplexshaded.org.apache.http.client.methods.HttpGet;
import multiplexshaded.org.apache.http.client.methods.HttpPost;
import multiplexshaded.org.apache.http.client.utils.URIBuilder;
import multiplexshaded.org.apache.http.config.SocketConfig;
import multiplexshaded.org.apache.http.entity.StringEntity;
import multiplexshaded.org.apache.http.impl.client.CloseableHttpClient;
import multiplexshaded.org.apache.http.impl.client.HttpClients;
import multiplexshaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import multiplexshaded.org.apache.http.util.EntityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {
    private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

    public static final String BLANK = " ";
    public static final String EMPTY = "";
    public static final String UTF_8 = "UTF-8";
    public static final String APPLICATION_JSON = "application/json";

    /**
     * All three values are milliseconds, so each limit is 60 seconds: connecting, waiting for a
     * free pooled connection, and waiting for data.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    public static final int CONNECTION_REQUEST_TIMEOUT = 60000;
    public static final int SOCKET_TIMEOUT = 60000;

    private static CloseableHttpClient httpClient;
    private static RequestConfig requestConfig;

    static {

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // At most 200 open connections overall and 50 to any one route, so a 51st concurrent
        // request to the same host waits up to CONNECTION_REQUEST_TIMEOUT for one to free up.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(50);

        SocketConfig socketConfig = SocketConfig.custom().setSoKeepAlive(true).build();
        connectionManager.setDefaultSocketConfig(socketConfig);

        requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();

        httpClient=HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(requestConfig).build();

        // Closing the client on JVM exit releases the pooled connections; a failure there is only
        // logged.
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            if (Optional.ofNullable(httpClient).isPresent()) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    if(log.isErrorEnabled()) log.error("进程关闭，关闭httpclient释放资源，出现异常",e);
                }
            }
        }));
    }


    public static String postJson(String url, String json , Map<String, String> header){

        // Stays empty unless a response entity is read, so every failure path returns the empty
        // string.
        String returnValue = EMPTY;
        HttpPost httpPost = null;

        try {

            if(log.isDebugEnabled()) log.debug("开始发送请求：url:[{}] 请求体:[{}]", url, json);

            httpPost = initialHttpPost(url);
            setPostHeader(httpPost, header);
            setPostBody(httpPost, json);

            // The response is closed by try-with-resources; unlike get, the body is returned
            // whatever the HTTP status.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                if(response == null){
                    log.error("发送http post请求失败：response为空，url=[{}]", url);
                }else{
                    HttpEntity entity = response.getEntity();
                    if(entity != null){
                        returnValue = EntityUtils.toString(entity, UTF_8);
                    }
                    if(log.isDebugEnabled()) log.debug("收到响应内容：url:[{}] 响应体:[{}]", url,returnValue);
                }
            }

        } catch (Exception e) {
            if(log.isErrorEnabled()) log.error("发送http post请求出错，url=[{}] 请求body=[{}]", url, json, e);
        } finally {
            // Runs after success and after an exception alike, handing the connection back to the
            // pool; httpPost is still null only if building the request failed, e.g. on a null
            // url.
            if(httpPost != null){
                httpPost.releaseConnection();
            }
        }

        return returnValue;
    }

    private static HttpPost initialHttpPost(String url) {
        HttpPost httpPost = new HttpPost(url.trim().replaceAll(BLANK, EMPTY));
        httpPost.setConfig(requestConfig);
        return httpPost;
    }

    private static void setPostHeader(HttpPost httpPost, Map<String, String> header) {
        // Set before the caller's map, so a header entry named Content-Type replaces it, since
        // setHeader overwrites a header of the same name.
        httpPost.setHeader("Content-Type", APPLICATION_JSON);
        if(header == null){
            return;
        }
        for (Map.Entry<String, String> entry : header.entrySet()) {
            httpPost.setHeader(entry.getKey(), entry.getValue());
        }
    }

    private static void setPostBody(HttpPost httpPost, String jsonBody) {
        StringEntity requestEntity = new StringEntity(jsonBody, UTF_8);
        // Marks the entity's Content-Encoding as UTF-8 as well as using that charset to encode the
        // body.
        requestEntity.setContentEncoding(UTF_8);
        httpPost.setEntity(requestEntity);
    }


    public static String get(String url, Map<String, String> header) {

        String returnValue = EMPTY;
        HttpGet httpGet = null;

        try {

            if(log.isDebugEnabled()) log.debug("开始发送GET请求：url=[{}]", url);

            httpGet = initialHttpGet(url);
            setGetHeader(httpGet, header);

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

                if(response == null){
                    log.error("发送GET请求失败：response为空，url=[{}]", url);
                }else{
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Only 2xx bodies are read; a 404 or a 302, for example, is logged as a
                    // warning and the empty string is returned.
                    if(statusCode < 200 || statusCode >= 300){
                        log.warn("GET请求响应异常，url=[{}] 状态码=[{}]", url, statusCode);
                    }else{
                        HttpEntity entity = response.getEntity();
                        if(entity != null){
                            returnValue = EntityUtils.toString(entity, UTF_8);
                        }
                        if(log.isDebugEnabled()) log.debug("GET响应：url=[{}] 响应体=[{}]", url, returnValue);
                    }
                }

            }

        } catch (Exception e) {
            // Also catches the URISyntaxException that URIBuilder throws for a malformed url, so
            // that case returns the empty string too.
            log.error("发送GET请求失败，url=[{}]", url, e);
        } finally {

            if(httpGet != null){
                httpGet.releaseConnection();
            }
        }

        return returnValue;
    }

    private static HttpGet initialHttpGet(String url) throws URISyntaxException {
        URI safeUrl = new URIBuilder(url.trim().replaceAll(BLANK, EMPTY)).build();
        HttpGet httpGet = new HttpGet(safeUrl);
        httpGet.setConfig(requestConfig);
        return httpGet;
    }

    private static void setGetHeader(HttpGet httpGet, Map<String, String> header) {
        // As with Content-Type on POST, a caller header named Accept overrides this default.
        httpGet.setHeader("Accept", APPLICATION_JSON);
        if(header == null || header.isEmpty()){
            return;
        }

        for (Map.Entry<String, String> entry : header.entrySet()) {
            httpGet.setHeader(entry.getKey(), entry.getValue());
        }
    }
}
