package speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the public speed-test servers the app's ServerList.json would name: a small HTTP
 * server on port 80 of this machine, so the speed test runs without the internet.
 * GET /speedtest/random4000x4000.jpg answers 4 MB of random bytes; POST /speedtest/upload.php
 * reads the whole body and answers 200 "OK". Each answer waits 50 ms, as one from across a network
 * would: jspeedtest still touches the socket just after sending a request, and an answer faster than
 * that makes it close the socket of its next request (a write error, and the app tries the next host).
 */
public class SpeedTestServer {
    private static final byte[] DATA = new byte[4 * 1024 * 1024];

    static {
        new Random().nextBytes(DATA);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/speedtest/random4000x4000.jpg", ex -> answer(ex, DATA));
        server.createContext("/speedtest/upload.php", ex -> {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[65536];
            while (in.read(buf) >= 0) {
            }
            answer(ex, "OK".getBytes());
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(80);
        System.out.println("Speed-test server on port 80");
    }
}
