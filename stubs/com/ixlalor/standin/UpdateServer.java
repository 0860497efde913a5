/*
 * Stand-in for the maker's update server, which can't be had here. It answers the app's
 * self-upgrade query (GET /APK?os=..&dm=..&type=..&pn=..) over HTTPS from a table of builds it is
 * given per package name and type: {"ret":"0","code":..,"version":..,"downloadUrl":..,"md5":..}
 * for a build it has, {"ret":"1"} for none. It listens on this machine only; the JVM's hosts file
 * leads the code's address here, and its key comes from the keystore made at build time.
 */
package com.ixlalor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private final Map<String, JSONObject> mBuilds = new HashMap<>();
    private final HttpsServer mServer;

    /** Listens at the address with the key held in the PKCS12 keystore file. */
    public UpdateServer(InetSocketAddress address, String keyStore, char[] password)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(address, 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/APK", this::answer);
    }

    /** Adds the newest build of a package for a type to the table. */
    public UpdateServer put(String packageName, String type, int code, String version,
            String downloadUrl, String md5) throws JSONException {
        mBuilds.put(packageName + "/" + type, new JSONObject().put("ret", "0").put("code", code)
                .put("version", version).put("downloadUrl", downloadUrl).put("md5", md5));
        return this;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject build = mBuilds.get(query.get("pn") + "/" + query.get("type"));
        String body = build != null ? build.toString() : "{\"ret\":\"1\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
