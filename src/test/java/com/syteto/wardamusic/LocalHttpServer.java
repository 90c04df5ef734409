/*
 * Runs a JDK HTTP server on the loopback address at a port the OS picks, so tests can fetch fixed
 * responses. Each serve call registers one path and returns the same server for chaining, url
 * builds addresses from the port actually bound, and close stops it. A handler writes the first
 * half of the body and flushes it, and with a latch it holds back the rest so a test can act while
 * a client is mid-download.
 */
package com.syteto.wardamusic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A test's own HTTP server on 127.0.0.1 at a free port.
 */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url reads back later; the server is started
        // here, so paths added by serve afterwards are answered at once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Answers path with status, content type and body; with a gate, the body's second half waits
     * until the gate opens.
     */
    LocalHttpServer serve(String path, int status, String contentType, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared up front, so the client waits for every byte; if the
            // gate stays shut for 10 seconds the second half is still written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first write is the floor of half the body: for 5 bytes it writes 2 and the
                // second write sends the other 3.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        return this;
    }

    LocalHttpServer serve(String path, String contentType, byte[] body) {
        return serve(path, 200, contentType, body, null);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
