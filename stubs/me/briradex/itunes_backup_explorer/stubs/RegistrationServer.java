/*
 * Stand-in for the registration server that ActivationDialogController asks, which cannot be had
 * here: a small HTTP server that refuses every check, whatever it is sent. Its body ends in 4
 * ("License not found"), never in the success code 0.
 *
 * Usage: java stubs/me/briradex/itunes_backup_explorer/stubs/RegistrationServer.java [port]
 * (18089 by default); start the program with REGISTRATION_SERVER=http://localhost:<port>.
 */
package me.briradex.itunes_backup_explorer.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class RegistrationServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "4".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("Registration stand-in refusing every check on http://localhost:" + port);
    }
}
