// Stand-in for the ad SDK's servers (ad server, ad attribution event server, configuration
// server), which are not rebuilt: a tiny HTTP server on localhost. An ad request is answered with a
// plain MRAID banner, or with no ad (204) when its partner keyword is "nofill"; posted attribution
// events are kept; the configuration asked for is a plain one turning the Moat measurement on.
// The SDK reaches it through its own settings (VerveAdSDK.setAdServerUrl, the attribution and
// configuration urls).
package com.garrotor.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalAdServer {

    public static final String NO_FILL_KEYWORD = "nofill";

    /** The banner the server hands out: plain markup with the MRAID script tag. */
    public static final String BANNER_HTML =
            "<script src=\"mraid.js\"></script>"
            + "<div id=\"touiteur-local-ad\" style=\"width:320px;height:50px\">"
            + "<a href=\"https://ads.example.invalid/click\">Local test ad</a></div>";

    /** The configuration the server hands out. */
    public static final String CONFIGURATION_JSON =
            "{\"status\":{\"code\":0,\"message\":\"ok\"},"
            + "\"configs\":{\"viewability_config\":{\"moat\":true},\"refresh_config\":{\"wake_lock\":true}}}";

    private final HttpServer server;
    private final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> configRequests = Collections.synchronizedList(new ArrayList<String>());

    public LocalAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/adcel", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                adRequests.add(query != null ? query : "");
                if (query != null && query.contains("b=" + NO_FILL_KEYWORD)) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                send(exchange, 200, "text/html; charset=UTF-8", BANNER_HTML);
            }
        });
        server.createContext("/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                events.add(read(exchange.getRequestBody()));
                send(exchange, 200, "application/json", "{\"status\":0}");
            }
        });
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                configRequests.add(query != null ? query : "");
                send(exchange, 200, "application/json", CONFIGURATION_JSON);
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** @return the url of the ad server, for VerveAdSDK.setAdServerUrl */
    public String adServerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/adcel";
    }

    /** @return the url attribution events are posted to */
    public String eventsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    /** @return the url the SDK configuration is fetched from */
    public String configurationUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    public List<String> configRequests() {
        return new ArrayList<String>(configRequests);
    }

    public List<String> adRequests() {
        return new ArrayList<String>(adRequests);
    }

    public List<String> events() {
        return new ArrayList<String>(events);
    }

    public void stop() {
        server.stop(0);
    }
}
