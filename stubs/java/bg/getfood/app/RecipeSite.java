/*
 * Stand-in for the recipe site https://recipes.example, which can't be reached here. It serves the
 * files of a folder at their paths: GET /catalog.json answers <folder>/catalog.json with 200 and its
 * bytes, a folder asked for without its slash is redirected there with 301, and anything else is
 * 404. The app keeps its address: this is an HTTPS proxy on the loopback port that the JVM setting
 * https.proxyPort names. It answers the JVM's CONNECT recipes.example:443, then speaks TLS itself
 * with the certificate for recipes.example that the build makes into the key store that
 * javax.net.ssl.trustStore names.
 */
package bg.getfood.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RecipeSite implements AutoCloseable {
    private final Path root;
    private final SSLSocketFactory tls;
    private final ServerSocket server = new ServerSocket();
    private final ExecutorService workers = Executors.newCachedThreadPool();

    RecipeSite(Path root) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("https.proxyPort")));
        workers.execute(this::accept);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException | RejectedExecutionException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            String[] connect = firstLine(socket.getInputStream()).split(" ");
            OutputStream proxy = socket.getOutputStream();
            if (connect.length < 2 || !connect[0].equals("CONNECT") || !connect[1].equals("recipes.example:443")) {
                proxy.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            proxy.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            proxy.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, "recipes.example", 443, true)) {
                secure.setUseClientMode(false);
                String[] request = firstLine(secure.getInputStream()).split(" ");
                String path = URI.create(request[1]).getPath();
                Path file = root.resolve(path.substring(1)).normalize();
                String head;
                byte[] body = new byte[0];
                if (!request[0].equals("GET") || !file.startsWith(root)) {
                    head = "404 Not Found";
                } else if (Files.isRegularFile(file)) {
                    head = "200 OK";
                    body = Files.readAllBytes(file);
                } else if (Files.isDirectory(file) && !path.endsWith("/")) {
                    head = "301 Moved Permanently\r\nLocation: " + path + "/";
                } else {
                    head = "404 Not Found";
                }
                OutputStream output = secure.getOutputStream();
                output.write(("HTTP/1.1 " + head + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(body);
                output.flush();
            }
        } catch (IOException | RuntimeException ignored) {
            // The client went away or sent no request: the connection is simply closed.
        }
    }

    /** Reads a request's head up to its blank line and returns its first line. */
    private static String firstLine(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int end = 0;
        while (end < 4) {
            int next = input.read();
            if (next < 0) throw new IOException("Request ended early");
            head.write(next);
            end = next == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : (next == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n", 2)[0];
    }

    @Override
    public void close() throws IOException {
        server.close();
        workers.shutdownNow();
    }
}
