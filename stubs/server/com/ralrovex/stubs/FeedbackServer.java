package com.ralrovex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map feedback server that FeedbackUploadTask posts to: it takes each feedback
 * entry as an XML POST at /api/v1/palaute, keeps the body, and answers 201 Created, or the error
 * status set with setFailStatus. Reached through the ralrovex.feedback.url setting, e.g.
 * http://127.0.0.1:PORT/api/v1/palaute.
 */
public class FeedbackServer {
    public static final String PATH = "/api/v1/palaute";

    private final int port;
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private volatile int failStatus = 0;

    public FeedbackServer(int port) {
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

    /** 0 accepts the posts again; any other value is answered to every post. */
    public void setFailStatus(int status) {
        failStatus = status;
    }

    /** The bodies posted so far, oldest first, whether accepted or refused. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/xml")) {
            status = 415;
        } else {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                received.add(body);
            }
            status = failStatus != 0 ? failStatus : 201;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
