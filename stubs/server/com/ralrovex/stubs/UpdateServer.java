package com.ralrovex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the update server that UpdateChecker asks for the current version: a GET of
 * /update/PACKAGE answers the bare version code set for that package with setVersionCode, and
 * 404 for a package it has none for. Reached through the ralrovex.update.url setting, e.g.
 * http://127.0.0.1:PORT/update/.
 */
public class UpdateServer {
    public static final String PATH = "/update/";

    private final int port;
    private HttpServer server;
    private final Map<String, Integer> versionCodes = new ConcurrentHashMap<>();

    public UpdateServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setVersionCode(String packageName, int versionCode) {
        versionCodes.put(packageName, versionCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Integer code = versionCodes.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        if (!"GET".equals(exchange.getRequestMethod()) || code == null) {
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 404 : 405, -1);
        } else {
            byte[] body = Integer.toString(code).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
