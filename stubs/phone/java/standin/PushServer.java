/*
 * Stand-in for the CN push server, TCP on 127.0.0.1: reads "REGISTER:<id>;;<digest>"
 * messages (each ends with ";;END;;", as Protocol writes it) and keeps the registered clients; send() writes
 * "SEND:<message>;;END;;" to every registered client. Part of stubs/, not of the app.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushServer {

    private static final String END = ";;END;;";

    private final ServerSocket server;
    /** Every message received, without its end mark. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> registered = Collections.synchronizedList(new ArrayList<Socket>());

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "push-server");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket), "push-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        StringBuilder data = new StringBuilder();
        byte[] buf = new byte[256];
        try (InputStream in = socket.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                data.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                int end;
                while ((end = data.indexOf(END)) >= 0) {
                    String message = data.substring(0, end);
                    data.delete(0, end + END.length());
                    received.add(message);
                    if (message.startsWith("REGISTER:") && message.contains(";;")) {
                        registered.add(socket);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        registered.remove(socket);
    }

    public int registeredCount() {
        return registered.size();
    }

    /** Sends one message to every registered client; returns how many got it. */
    public int send(String message) {
        int sent = 0;
        byte[] bytes = ("SEND:" + message + END).getBytes(StandardCharsets.UTF_8);
        for (Socket socket : new ArrayList<Socket>(registered)) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                sent++;
            } catch (IOException e) {
                registered.remove(socket);
            }
        }
        return sent;
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : new ArrayList<Socket>(registered)) {
            socket.close();
        }
    }
}
