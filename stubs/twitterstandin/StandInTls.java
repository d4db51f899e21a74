// Stand-in for the TLS side of Twitter's servers: a self-signed certificate (made with the
// JDK's keytool) for localhost and the fixed hosts the code names, trusted by this JVM's
// HttpsURLConnection and by the clients that read the JVM's trust store (OkHttp), and a local
// proxy that sends the fixed URLs (https through CONNECT, plain http as proxied requests) to the
// stand-in servers on localhost.
package twitterstandin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class StandInTls {
    static final String[] TWITTER_HOSTS = { "twitter.com", "api.twitter.com", "upload.twitter.com", "stream.twitter.com",
            "userstream.twitter.com", "graph.facebook.com", "m.facebook.com",
            "pbs.twimg.com",
            // the hosts of the link stand-ins (stubs/linkstandin), served through the Twitter stand-in
            "api-ssl.bitly.com", "bit.ly", "api.twitlonger.com", "www.twitlonger.com", "tl.gd", "tmi.me", "api.embed.ly",
            "vine.co", "www.vine.co", "giphy.com", "www.giphy.com", "m.flickr.com" };
    private static final char[] PASSWORD = "standin".toCharArray();

    private StandInTls() {
    }

    /** Makes a key store holding a new self-signed certificate for localhost and the hosts above. */
    static KeyStore createKeyStore() throws IOException, GeneralSecurityException {
        File dir = Files.createTempDirectory("twitterstandin").toFile();
        File file = new File(dir, "standin.p12");
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String host : TWITTER_HOSTS)
            san.append(",dns:").append(host);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0)
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        file.delete();
        dir.delete();
        return keyStore;
    }

    static SSLContext serverContext(KeyStore keyStore) throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Makes HttpsURLConnection trust the stand-in certificate (the only server reachable here). */
    static void trustForClients(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // the clients that make their own trust manager from the JVM's trust store (OkHttp)
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try {
            trust.load(null, PASSWORD);
            trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new java.io.FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The fixed hosts, and localhost without a port: the API host setting names a host, not a port. */
    static boolean isStandIn(URI uri) {
        return isTwitterHost(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()) && uri.getPort() == -1;
    }

    static boolean isTwitterHost(String host) {
        if (host == null)
            return false;
        for (String h : TWITTER_HOSTS)
            if (h.equalsIgnoreCase(host))
                return true;
        return false;
    }

    /**
     * A proxy on localhost that answers CONNECT for the Twitter hosts by tunnelling to the
     * stand-in's HTTPS port; the TLS session is then between the client and the stand-in.
     */
    static final class TunnelProxy implements Runnable {
        private final ServerSocket serverSocket;
        private final int targetPort;
        private final int httpPort;

        TunnelProxy(int targetPort, int httpPort) throws IOException {
            this.targetPort = targetPort;
            this.httpPort = httpPort;
            this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this, "twitter-standin-proxy");
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() {
            return serverSocket.getLocalPort();
        }

        void close() throws IOException {
            serverSocket.close();
        }

        @Override
        public void run() {
            while (!serverSocket.isClosed()) {
                final Socket client;
                try {
                    client = serverSocket.accept();
                } catch (IOException e) {
                    return;
                }
                Thread t = new Thread(() -> tunnel(client), "twitter-standin-tunnel");
                t.setDaemon(true);
                t.start();
            }
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r')
                    sb.append((char) c);
            }
            return sb.toString();
        }

        private void tunnel(Socket client) {
            try (Socket c = client) {
                InputStream in = c.getInputStream();
                OutputStream out = c.getOutputStream();
                String requestLine = readLine(in);
                StringBuilder headers = new StringBuilder();
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                    headers.append(line).append("\r\n");
                headers.append("\r\n");
                String[] parts = requestLine.split(" ");
                if (parts.length > 1 && parts[1].startsWith("http://") && isStandIn(URI.create(parts[1]))) {
                    // plain http: the request goes on as it came to the stand-in's http port
                    try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                        server.getOutputStream().write((requestLine + "\r\n" + headers).getBytes(StandardCharsets.ISO_8859_1));
                        relay(c, server);
                    }
                    return;
                }
                if (parts.length < 2 || !"CONNECT".equals(parts[0]) || !(isTwitterHost(parts[1].split(":")[0]) || parts[1].equalsIgnoreCase("localhost:443"))) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                try (Socket server = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    relay(c, server);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }

        private static void relay(Socket c, Socket server) throws InterruptedException {
            Thread back = new Thread(() -> pipe(server, c), "twitter-standin-tunnel-back");
            back.setDaemon(true);
            back.start();
            pipe(c, server);
            back.join();
        }

        private static void pipe(Socket from, Socket to) {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends https URLs of the Twitter hosts through the tunnel proxy, anything else directly. */
    static final class TwitterProxySelector extends ProxySelector {
        private final ProxySelector previous;
        private final Proxy proxy;

        TwitterProxySelector(ProxySelector previous, int proxyPort) {
            this.previous = previous;
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
        }

        ProxySelector getPrevious() {
            return previous;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (isStandIn(uri))
                return Collections.singletonList(proxy);
            if (previous != null)
                return previous.select(uri);
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            if (previous != null)
                previous.connectFailed(uri, sa, ioe);
        }
    }
}
