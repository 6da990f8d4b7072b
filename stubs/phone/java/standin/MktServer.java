/*
 * Stand-in for the MKT server and the content update server, on this machine:
 *   GET  /MKTService/DemoV2/QueryStatus         answers the status set for the device (setStatus)
 *   GET  /MKTService/DemoV2/UpdateStatus?status  records the reported status
 *   POST /MKTService/GCMToken                     keeps the token sent, answers its JSON status
 *   POST /MKTService/DemoV2/TimeRecord            keeps the time-record rows sent
 *   GET  anything else                            the file of that name in the content folder
 * MKT requests without the id and auth headers get 401. The MKT answers come chunked, without a
 * content-length, as a dynamic server sends them. Part of stubs/, not of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MktServer {

    private final List<HttpServer> servers = new ArrayList<>();
    private final File contentDir;
    private String status = "N";
    /** What the server was told, in order: "UpdateStatus <id> <status>", "GCMToken <id> <token>", ... */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<String> timeRecords = Collections.synchronizedList(new ArrayList<String>());

    /** Listens on each port of 127.0.0.1 (the staging URLs use 80 and 8080). */
    public MktServer(File contentDir, int... ports) throws IOException {
        this.contentDir = contentDir;
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = ex.getRequestHeaders().getFirst("id");
        String auth = ex.getRequestHeaders().getFirst("auth");
        if (path.startsWith("/MKTService/DemoV2/") && (id == null || auth == null)) {
            reply(ex, 401, "missing id/auth");
            return;
        }
        switch (path) {
            case "/MKTService/DemoV2/QueryStatus":
                received.add("QueryStatus " + id);
                reply(ex, 200, status);
                break;
            case "/MKTService/DemoV2/UpdateStatus": {
                String query = ex.getRequestURI().getQuery();
                String value = query != null && query.startsWith("status=") ? query.substring(7) : "";
                received.add("UpdateStatus " + id + " " + value);
                reply(ex, 200, "OK");
                break;
            }
            case "/MKTService/GCMToken": {
                JSONObject request;
                try {
                    request = new JSONObject(body);
                } catch (Exception e) {
                    reply(ex, 400, "bad JSON");
                    return;
                }
                String token = request.optString("gcm_token", "");
                String device = request.optString("imei", "") + "/" + request.optString("wifi_mac", "");
                boolean ok = !token.isEmpty();
                if (ok) {
                    tokens.put(device, token);
                }
                received.add("GCMToken " + device + " " + token);
                reply(ex, 200, "{\"status_code\":\"" + (ok ? 1 : 0) + "\",\"status_msg\":\"" + (ok ? "OK" : "no token") + "\"}");
                break;
            }
            case "/MKTService/DemoV2/TimeRecord":
                for (String row : body.split(";;DATA;;")) {
                    if (!row.isEmpty()) {
                        timeRecords.add(row);
                    }
                }
                received.add("TimeRecord " + id);
                reply(ex, 200, "OK");
                break;
            default: {
                File file = new File(contentDir, new File(path).getName());
                if (contentDir != null && file.isFile()) {
                    received.add("GET " + path);
                    byte[] data = Files.readAllBytes(file.toPath());
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(data);
                    }
                } else {
                    reply(ex, 404, "not found");
                }
            }
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, 0);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
