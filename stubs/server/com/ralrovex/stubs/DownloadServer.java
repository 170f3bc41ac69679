/*
 * Stand-in for the map download server: the file share that MapDownloads.getPartUrl addresses as
 * <host>/public.php?service=files&t=<token>&download&path=/<area>_<version>/<area>_<version>.<part>
 * and that RalrovexDownloadService fetches one part at a time. Each map file is cut into 16 MiB
 * parts (the last one shorter); part n is answered as a zip whose one entry, <area>_<version>.bin,
 * holds bytes n * 16 MiB up to the next part of the file, so the service's unzip appends the parts
 * into a file of exactly MapEntry.size bytes. The file's bytes are generated (byte i is i % 251),
 * its size is taken from the app's own MapDownloads entries. A path naming no known map version or
 * a part past the file's end answers 404. HTTP on 127.0.0.1 only.
 */
package com.ralrovex.stubs;

import com.ralrovex.common.MapDownloads;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadServer {

    private static final int PART_SIZE = 16 * 1024 * 1024;
    private static final Pattern PART_PATH = Pattern.compile("/(\\w+)_(\\d+)/(\\w+)_(\\d+)\\.(\\d+)");

    private final HttpServer server;

    public DownloadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/public.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    byte[] body = part(exchange.getRequestURI().getRawQuery());
                    if (body == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "application/zip");
                        exchange.sendResponseHeaders(200, body.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(body);
                        out.close();
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The zipped part that the share's query names, or null when it names none.
     */
    private static byte[] part(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = params.get("path");
        if (!"files".equals(params.get("service")) || !params.containsKey("download")
                || params.get("t") == null || params.get("t").isEmpty() || path == null)
            return null;
        Matcher m = PART_PATH.matcher(path);
        if (!m.matches() || !m.group(1).equals(m.group(3)) || !m.group(2).equals(m.group(4)))
            return null;
        MapDownloads.MapEntry entry = find(m.group(1), Integer.parseInt(m.group(2)));
        long offset = (long) PART_SIZE * Integer.parseInt(m.group(5));
        if (entry == null || offset >= entry.size)
            return null;

        // The bytes repeat every 251, so the slice is its first period copied over and over.
        byte[] slice = new byte[(int) Math.min(PART_SIZE, entry.size - offset)];
        for (int i = 0; i < slice.length && i < 251; i++)
            slice[i] = (byte) ((offset + i) % 251);
        for (int done = 251; done < slice.length; done *= 2)
            System.arraycopy(slice, 0, slice, done, Math.min(done, slice.length - done));
        // Stored, not deflated: the entry's size and CRC go in its header.
        CRC32 crc = new CRC32();
        crc.update(slice);
        ZipEntry zipEntry = new ZipEntry(MapDownloads.getFileName(entry));
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setSize(slice.length);
        zipEntry.setCompressedSize(slice.length);
        zipEntry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(slice.length + 1024);
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(zipEntry);
        zip.write(slice);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static MapDownloads.MapEntry find(String areaCode, int version) {
        ArrayList<ArrayList<ArrayList<MapDownloads.MapEntry>>> sets = new ArrayList<ArrayList<ArrayList<MapDownloads.MapEntry>>>();
        sets.add(MapDownloads.getAreaMapsNew());
        sets.add(MapDownloads.getAreaMaps());
        sets.add(MapDownloads.getSeaMaps());
        sets.add(MapDownloads.getRoutingGraphs());
        sets.add(MapDownloads.getPropertyMapsA());
        sets.add(MapDownloads.getPropertyMapsB());
        for (ArrayList<ArrayList<MapDownloads.MapEntry>> set : sets)
            for (ArrayList<MapDownloads.MapEntry> area : set)
                for (MapDownloads.MapEntry entry : area)
                    if (entry.areaCode.equals(areaCode) && entry.version == version)
                        return entry;
        return null;
    }
}
