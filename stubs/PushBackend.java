/*
 * Stand-in for the push backend at push.example, which can't be had here: `java stubs/PushBackend.java PORT`
 * listens on 127.0.0.1 as the HTTP proxy, checks the sign of each POST to /thirdPush/setDevice and setLog
 * (the other values in key order, then PushClient.KEY), prints it, and answers 200 when it holds, else 403.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class PushBackend {
    static final String KEY = "PUSH_API_KEY_PLACEHOLDER";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/thirdPush/setDevice", PushBackend::handle);
        server.createContext("/thirdPush/setLog", PushBackend::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new TreeMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] pair = (field + "=").split("=");
            form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
        }
        String sign = form.remove("sign");
        boolean holds = exchange.getRequestMethod().equals("POST") && md5(String.join("", form.values()) + KEY).equals(sign);
        System.out.println(exchange.getRequestURI().getPath() + " " + form + " sign " + (holds ? "holds" : "fails"));
        exchange.sendResponseHeaders(holds ? 200 : 403, -1);
        exchange.close();
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
