package com.qiniu.droid.rtc.cWbN6pumKk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * one HTTP request. a(boolean) sends it and answers the response body, or null on failure, when
 * a() tells why.
 */
public class cWbN6pumKk {
    private final String method;
    private final String url;
    private final String body;
    private String error;

    public cWbN6pumKk(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String a(boolean useCaches) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(5000);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                error = "HTTP " + connection.getResponseCode();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            error = e.getMessage();
            return null;
        }
    }

    public String a() {
        return error;
    }
}
