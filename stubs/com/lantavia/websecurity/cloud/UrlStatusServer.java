/*
 * Stand-in for the vendor's cloud URL reputation service ("url/status", reached through
 * BdCloudComm over HTTPS), which cannot be had. It listens on 127.0.0.1 and classifies the posted
 * {"url": ...} from a list file (url-list.txt beside this file: "domain category" a line); a domain
 * not on the list, or not under a listed domain, is clean.
 */
package com.lantavia.websecurity.cloud;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlStatusServer {
    private final Map<String, String> mCategories = new HashMap<>();
    private final HttpsServer mServer;
    private int mRequestCount = 0;

    public UrlStatusServer(File listFile, SSLContext ssl) throws IOException {
        for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                mCategories.put(parts[0].toLowerCase(Locale.ENGLISH), parts[1]);
            }
        }
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/url/status", exchange -> {
            byte[] out;
            int code = 200;
            try (InputStream in = exchange.getRequestBody()) {
                String url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
                out = classify(url).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | IllegalArgumentException e) {
                code = 400;
                out = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
            }
            synchronized (this) {
                mRequestCount++;
            }
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    /** The reply the SDK reads: status_code 0 clean, 1 listed with the category as status_message. */
    JSONObject classify(String url) throws JSONException {
        String host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
        String category = null;
        for (String domain = host == null ? "" : host.toLowerCase(Locale.ENGLISH); category == null && !domain.isEmpty(); ) {
            category = mCategories.get(domain);
            int dot = domain.indexOf('.');
            domain = dot < 0 ? "" : domain.substring(dot + 1);
        }
        JSONObject reply = new JSONObject().put("domain_grey", false);
        if (category == null) {
            return reply.put("status_code", 0).put("categories", new JSONArray());
        }
        return reply.put("status_code", 1).put("status_message", category).put("categories", new JSONArray().put(category));
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** https://127.0.0.1:port, the server for BdCloudComm's dispatch list. */
    public String getAddress() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized int getRequestCount() {
        return mRequestCount;
    }
}
