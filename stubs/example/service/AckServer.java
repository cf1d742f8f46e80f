/*
 * Stand-in for the site's receipt endpoint (FcmService.ACK_URL), which is not on this machine:
 * a JDK HTTP server on loopback that takes the POSTs at /admin/api/v1/push/ack and prints each
 * receipt's body, one a line. Start: java -cp target/classes example.service.AckServer PORT
 */
package example.service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AckServer {

    /** The receipts' bodies, in the order they came. */
    public final BlockingQueue<String> receipts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public AckServer(int port) throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = HttpServer.create(loopback, 0);
        server.createContext("/admin/api/v1/push/ack", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body);
            receipts.add(body);
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new AckServer(Integer.parseInt(args[0]));
    }
}
