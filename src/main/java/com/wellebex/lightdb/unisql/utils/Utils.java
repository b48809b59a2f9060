package com.wellebex.lightdb.unisql.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);
    private static final String LOCALHOST_IP = "127.0.0.1";

    private static volatile String firstAvailableIp;

    /**
     * 第一个非回环的 IPv4 地址，没有时为 127.0.0.1；只查找一次
     */
    public static String getFirstAvailableIp() {
        if (firstAvailableIp == null) {
            String ip = LOCALHOST_IP;
            try {
                search:
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            ip = address.getHostAddress();
                            break search;
                        }
                    }
                }
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("获取本机ip失败，使用 {}，异常信息：{}", LOCALHOST_IP, e.getMessage());
                }
            }
            firstAvailableIp = ip;
        }
        return firstAvailableIp;
    }

    public static ByteArrayOutputStream blobToByteArrayOutputStream(Blob blob) throws SQLException, IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = blob.getBinaryStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        return output;
    }

    /**
     * Clob（含 NClob）的字符按平台默认字符集写成字节
     */
    public static ByteArrayOutputStream clobToByteArrayOutputStream(Clob clob) throws SQLException, IOException {
        try (Reader reader = clob.getCharacterStream()) {
            return UnisqlCommonUtils.copyReaderToByteArrayOutputStream(reader);
        }
    }

    public static String byteArrayOutputStreamToBase64(ByteArrayOutputStream output) {
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }
}
