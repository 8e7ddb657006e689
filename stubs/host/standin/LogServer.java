// A stand-in for the log server, written for this project: an HTTP server on 127.0.0.1 with the routes HttpUtils calls.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Logs in the one account it was started with, and keeps the devices, log entries and records
 * that a logged-in app or /Record posts send it. Replies are {"status", "msg", "data"}.
 */
public class LogServer {
    public final List<String> devices = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String account;
    private final String password;
    private final String token = UUID.randomUUID().toString();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public LogServer(String account, String password) throws IOException {
        this.account = account;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] reply = gson.toJson(answer(exchange, body)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    /** The address for Prefs.setServerAddr: "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> answer(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        boolean loggedIn = token.equals(exchange.getRequestHeaders().getFirst("token"));
        if (path.equals("/manager/user/login.do")) {
            if (account.equals(query.get("username")) && password.equals(query.get("password"))) {
                return reply(200, "请求成功", Collections.singletonMap("token", token));
            }
            return reply(401, "wrong account or password", null);
        } else if (path.equals("/manager/device/device_add.do") && loggedIn) {
            devices.add(query.get("mac"));
            return reply(200, "设备添加成功", null);
        } else if (path.equals("/manager/log/batch_add.do") && loggedIn) {
            logs.addAll((List<Map<String, Object>>) gson.fromJson(body, List.class));
            return reply(200, "插入成功", null);
        } else if (path.equals("/Record")) {
            Map<String, String> fields = form(body);
            if ("all".equals(fields.get("get"))) {
                synchronized (records) {
                    return reply(200, "请求成功", new ArrayList<>(records));
                }
            }
            // A record in the field names of the app's LogModel
            Map<String, String> record = new LinkedHashMap<>();
            record.put("username", fields.get("userID"));
            record.put("cmdName", fields.get("logType"));
            record.put("mac", fields.get("MAC Address"));
            record.put("operateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            records.add(record);
            return reply(200, "请求成功", null);
        }
        return reply(path.startsWith("/manager/") ? 401 : 404, "refused", null);
    }

    private static Map<String, Object> reply(int status, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }
}
