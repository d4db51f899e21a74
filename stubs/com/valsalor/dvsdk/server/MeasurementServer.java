/*
 * Stand-in for the viewability measurement server (its bootstrap, visit and event endpoints),
 * which can't be had here. A tiny HTTP server on localhost that also acts as an HTTPS proxy: the
 * SDK calls https://<tps host>/..., the JVM's https.proxyHost/https.proxyPort point those calls
 * here, and the tunnelled connection is served with a self-signed certificate made for the host.
 * Answers: /mobinit.json -> the bootstrap JSON (503 once it is set to null), /mobVisit.json -> {"impid": ...},
 * /event.gif -> an empty 200. Every request path with its query is recorded.
 */
package com.valsalor.dvsdk.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class MeasurementServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String host;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger impressions = new AtomicInteger();
    private volatile String bootstrapJson;
    private ServerSocket serverSocket;
    private SSLContext serverContext;
    private SSLContext clientContext;

    /**
     * @param host the measurement host the SDK names; the bootstrap answer sends it back as "a".
     */
    public MeasurementServer(String host) {
        this.host = host;
        this.bootstrapJson = "{\"a\":\"" + host + "\",\"sessid\":\"stand-in-session\",\"mod\":1,\"ti\":200,\"vi\":100,"
                + "\"hi\":100,\"hir\":3,\"err\":3,\"fb\":[],\"p\":[],\"cd\":[\"Advertisement\"],\"lmrm\":5}";
    }

    public void setBootstrapJson(String bootstrapJson) {
        this.bootstrapJson = bootstrapJson;
    }

    public int start() throws Exception {
        makeCertificate();
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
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
                        }, "MeasurementServer-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "MeasurementServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Trusts this server's certificate, for the client side of the tunnel. */
    public SSLSocketFactory clientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    /** Paths with their query strings, in the order they arrived. */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void makeCertificate() throws Exception {
        File dir = File.createTempFile("measurement-server", "");
        dir.delete();
        dir.mkdirs();
        File keystore = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host + ",ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        readAll(process.getInputStream());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                socket.close();
                return;
            }
            if (requestLine.startsWith("CONNECT ")) {
                String target = requestLine.split(" ")[1];
                readHeaders(in);
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String targetHost = target.substring(0, target.lastIndexOf(':'));
                int targetPort = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
                SSLSocket ssl = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, targetHost, targetPort, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                InputStream sslIn = ssl.getInputStream();
                String line = readLine(sslIn);
                if (line != null) {
                    serve(line, sslIn, ssl.getOutputStream());
                }
                ssl.close();
            } else {
                serve(requestLine, in, socket.getOutputStream());
                socket.close();
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(String requestLine, InputStream in, OutputStream out) throws IOException {
        readHeaders(in);
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        }
        requests.add(target);
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        int status = 200;
        String type = "application/json";
        String body;
        if (path.endsWith("/mobinit.json") && bootstrapJson == null) {
            status = 503;
            body = "";
        } else if (path.endsWith("/mobinit.json")) {
            body = bootstrapJson;
        } else if (path.endsWith("/mobVisit.json")) {
            body = "{\"impid\":\"stand-in-imp-" + impressions.incrementAndGet() + "\"}";
        } else if (path.endsWith("/event.gif")) {
            type = "image/gif";
            body = "";
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 503 ? " Service Unavailable" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static void readHeaders(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            // headers are not needed
        }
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
        return line.toString("US-ASCII");
    }

    private static void readAll(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        while (reader.readLine() != null) {
            // keytool's output is not needed
        }
    }
}
