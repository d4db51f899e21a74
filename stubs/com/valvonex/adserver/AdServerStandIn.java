// Stand-in for the Valvonex ad server (config.vap and request.vap), which cannot be had here: a tiny
// HTTPS server on 127.0.0.1 that the SDK reaches through its server host setting
// (SdkConfig.setHost). It answers the config request with an enabled SDK and each ad request with
// a plain local display ad for the zones it was told to fill, or with no fill. The certificate is
// a self-signed one made for this stand-in (127.0.0.1 and localhost).
package com.valvonex.adserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class AdServerStandIn {

    private static final String KEYSTORE = "MIIEFAIBAzCCA74GCSqGSIb3DQEHAaCCA68EggOrMIIDpzCCAS4GCSqGSIb3DQEHAaCCAR8EggEbMIIBFzCCARMGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBSqW23pvq4VWsVSJRpV+DZlPJ+wMwICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEDXvkUbMx4aSrzx81jH6eWgEUJrclnwWIzWqtBEpZG93mIrBBJj5rsbTYlelD8Z5NoRGaJCk9IYSBnIqP2hFBay6iqpolKQlA/vB19sDfZLm4c/jkXJsPJv7XKqVd574g/3mMUQwHwYJKoZIhvcNAQkUMRIeEABhAGQAcwBlAHIAdgBlAHIwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzIyMDYxNjYxODCCAnEGCSqGSIb3DQEHBqCCAmIwggJeAgEAMIICVwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQ8BCMTjCoimz6qJ2dNU8uIvTWQ+wICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEAJEml8PW8W1L+WxQazQVVKAggHgpaOSQZhWWtvPlOYP08iK8kx8DHschFe4QZopYEMRYa4gMJ4S777CBqBPX5YZp3v1IaOb8yjgPrRjAuAVko3gaOQZNJ5tZlyrYmxLh0gqJMQe/VYhaWqeW3rNgtciVgKpGTNG/3PyS7K596irVmhqNlX3NQCILLa0Fx7ZXZ3enGQULR0JFvnBM55QmHrpqTVWXrCwNh/V+de0/Kwa9MFaHuF+S4Y/Q7hy8eP70bx8XtXOXfccuM75eSJSgCcrEPUP6TQi7FU7E+5cczxsjXGv3yuxnZNuu5xNwp6caTmo2ygym6EPWNAFHM8rd7yorWYnmNq4HownCEnk4q+RefeJa2Xmu0m5TJ/Lq2VTAfbKS1MidZHHw2224/G+TyZG7ZRcnfjyuy/BUoLIpeEHwlQEeqbaibdgNFOTnbEX5a00pcqDSES9GnKKT8wGce1azH5LW8plHRg5S1kOmqSg1eXU19719V8B7M1M0hB5G9Bfh2/H/rHA7Wl7XqG19Om99+y5lTSFBjW29sevsGZeKQnN7KdfOWBIdG6E4+r5/PbkpgXiz1b0ZMgfz6P3mkf+dQT+FSdN+b5fqPUgVXG84sA0Tq+NLvysgIKi+0IerHmEKwlk7FCBZ9Cz2F1vV94y8TzlME0wMTANBglghkgBZQMEAgEFAAQgtfL8chCwT8p+MwTonZpQF7+Zt0gPHNvSV+I3MVG5z5cEFAVOazaDDOIdJp2fn3TL820ufcwLAgInEA==";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Set<Integer> filledZones = Collections.synchronizedSet(new HashSet<Integer>());
    private final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<>();
    private final SSLContext sslContext;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public AdServerStandIn() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up the ad server stand-in", e);
        }
    }

    /** Zones named here get a plain display ad; every other zone gets no fill. */
    public AdServerStandIn fillZone(int zoneId) {
        filledZones.add(zoneId);
        return this;
    }

    /** Starts listening on a free port of 127.0.0.1. */
    public AdServerStandIn start() throws IOException {
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "AdServerStandIn");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** The value for the SDK's server host setting. */
    public String host() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** A socket factory that trusts this stand-in's certificate, for HttpsURLConnection. */
    public SSLSocketFactory clientSocketFactory() {
        return sslContext.getSocketFactory();
    }

    /** The form parameters of every ad request received so far. */
    public List<Map<String, String>> adRequests() {
        return adRequests;
    }

    public void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            int contentLength = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            Map<String, String> params = parseForm(new String(body, 0, read, StandardCharsets.UTF_8));
            String path = requestLine == null ? "" : requestLine.split(" ")[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }

            int status = 200;
            String response;
            if (path.endsWith("/vrts/config.vap")) {
                response = "{\"sdk_disabled\":0,\"max_requests_per_second\":10}";
            } else if (path.endsWith("/vrts/request.vap")) {
                adRequests.add(params);
                response = adResponse(params.get("zid"));
            } else {
                status = 404;
                response = "";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // the client gave up; nothing to answer
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private String adResponse(String zoneId) {
        boolean fill = false;
        try {
            fill = zoneId != null && filledZones.contains(Integer.parseInt(zoneId));
        } catch (NumberFormatException e) {
            fill = false;
        }
        if (!fill) {
            return "{\"zone_type\":\"display\",\"adList\":[]}";
        }
        String creative = "<div style=\\\"width:320px;height:50px;background:#1da1f2;color:#fff\\\">"
                + "<a href=\\\"https://example.com/\\\" style=\\\"color:#fff\\\">Local test ad</a></div>";
        return "{\"zone_type\":\"display\",\"ad_width\":320,\"ad_height\":50,"
                + "\"adList\":[{\"ad_engine\":\"valvonex\",\"ad_content\":\"" + creative + "\"}]}";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
