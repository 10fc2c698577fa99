/*
 * Stand-in for the live stream's Shoutcast server, which is not had here: it serves only the
 * stream's 7.html status page, made from the statistics its caller gives. Host-side: the tests
 * start it on this machine, and the app's classes only fetch the page.
 */
package com.mivoro.surahalbaqara;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StatusPageServer implements AutoCloseable {
    private final HttpServer server;

    /**
     * Serves the page on 127.0.0.1:port (0 for any free port). The statistics are, in the page's
     * order: current listeners, status (1 online), peak, maximum and unique listeners, bitrate.
     */
    public StatusPageServer(int port, String song, int... statistics) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value : statistics) {
            line.append(value).append(',');
        }
        byte[] page = ("<html><body>" + line + song + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
