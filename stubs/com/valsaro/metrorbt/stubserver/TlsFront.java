// Part of the stand-in for the app's REST server: its https address (one port for https and http).
package com.valsaro.metrorbt.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for the service's address when it is https: one loopback port that takes https and
 * plain http alike (given an https address, the app still sends its seed check to the same host
 * and port over http). Each connection goes on, unchanged, to the stand-in's https server when it
 * opens with a TLS handshake and to its plain http server otherwise.
 */
final class TlsFront {
    private static final int TLS_HANDSHAKE = 0x16;

    private final int plainPort, tlsPort;
    private final ServerSocket socket;

    TlsFront(int plainPort, int tlsPort) throws IOException {
        this.plainPort = plainPort;
        this.tlsPort = tlsPort;
        this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon("tls-front", () -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon("tls-front-connection", () -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try {
            int first = client.getInputStream().read();
            if (first < 0) return;
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), first == TLS_HANDSHAKE ? tlsPort : plainPort)) {
                server.getOutputStream().write(first);
                daemon("tls-front-reply", () -> copy(server, client));
                copy(client, server);
            }
        } catch (IOException e) {
            StubServer.log("front: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException closed) {
            // the other side ended the connection
        }
    }

    private static void daemon(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.setDaemon(true);
        t.start();
    }
}
