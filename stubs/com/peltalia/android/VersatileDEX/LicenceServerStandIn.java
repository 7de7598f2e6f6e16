// Stand-in for the licence server: a local HTTP server on 127.0.0.1 that ALWAYS refuses.
package com.peltalia.android.VersatileDEX;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers every request with the refusal given (a "310xx,text" line) and keeps the queries it got. */
public final class LicenceServerStandIn implements AutoCloseable {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    final HttpServer server;

    public LicenceServerStandIn(String refusal) throws Exception {
        if (!refusal.startsWith("310")) throw new IllegalArgumentException("the stand-in only refuses");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/handler.ashx", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = refusal.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // the setting SendRequestTask reads its URL from
        APP.prefs.edit().putString("licence_server", url()).commit();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/handler.ashx";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
