/*
 * Hands each request to the answer method. The constructor builds or reuses a PKCS12 key store and
 * loads it into the TLS context, then points the JVM-wide proxy and trust-store properties at this
 * server and starts a daemon accept thread. Each accepted socket gets its own daemon thread, which
 * turns a CONNECT into TLS, reads the request head and a chunked or Content-Length body, and
 * gathers query, form, multipart and JSON input into one Call. The reply's type picks the
 * response: byte arrays go out as images, text starting with "<" as HTML, other text as plain,
 * other objects as JSON, and null as 404.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.json.JSONObject;

/**
 * The backend stand-in's HTTP side: a small HTTP/1.1 server on 127.0.0.1 that the app reaches through the JVM's proxy
 * settings, so the app's URLs stay as they are. Plain http requests arrive with an absolute URI; https ones arrive as
 * CONNECT and are answered over TLS with a self-signed certificate for the app's hosts. One request per connection.
 * Usage: {@code BackendServer server = BackendServer.start();} ... {@code server.stop();}
 */
public class BackendServer extends Backend {
    static final String[] HOSTS = {"backend.example", "app-backend.example", "tm.app-backend.example", "media.example",
            "api.example", "payments.example", "policy.example", "fcm.googleapis.com"};
    private static final String PASSWORD = "changeit";
    public final int port;
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext tls = SSLContext.getInstance("TLS");

    /** Starts the server and points the JVM's http and https proxies and trust store at it. */
    public static BackendServer start() throws Exception {
        return new BackendServer();
    }

    private BackendServer() throws Exception {
        Path store = keyStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, PASSWORD.toCharArray());
        tls.init(managers.getKeyManagers(), null, null);
        port = serverSocket.getLocalPort();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + port);
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Thread acceptor = new Thread(this::accept, "backend-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The certificate is made once by keytool and kept in target/, so every server in this JVM is trusted alike. */
    private static Path keyStore() throws Exception {
        String names = "SAN=dns:" + String.join(",dns:", HOSTS);
        Path store = Paths.get("target", "backend-tls-" + Integer.toHexString(names.hashCode()) + ".p12").toAbsolutePath();
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", names,
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        return store;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "backend-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            OutputStream out = plain.getOutputStream();
            String requestLine = line(in);
            Map<String, String> headers = headers(in);
            if (requestLine.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, requestLine.split(" ")[1].split(":")[0], plain.getPort(), true);
                secure.setUseClientMode(false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
                requestLine = line(in);
                headers = headers(in);
            }
            handle(requestLine, headers, in, out);
        } catch (Exception dropped) {
            // the client went away; nothing to answer
        }
    }

    private void handle(String requestLine, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        String method = requestLine.substring(0, requestLine.indexOf(' '));
        URI target = URI.create(requestLine.substring(method.length() + 1, requestLine.lastIndexOf(' ')).replace(" ", "%20"));
        Call call = new Call(method, target.getHost() != null ? target.getHost() : headers.getOrDefault("host", "").split(":")[0],
                target.getPath().replaceFirst("^/", ""), headers);
        byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunks(in)
                : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        form(target.getRawQuery(), call.params);
        String type = headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), call);
        else if (type.startsWith("application/json")) call.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        else form(new String(body, StandardCharsets.ISO_8859_1), call.params);
        Object reply = answer(call);
        byte[] data = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
        String contentType = reply instanceof byte[] ? (data.length > 1 && data[1] == 'P' ? "image/png" : "image/jpeg")
                : reply instanceof String && ((String) reply).startsWith("<") ? "text/html; charset=utf-8"
                : reply instanceof String || reply == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
        out.write(("HTTP/1.1 " + (reply == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in))
            headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
        return headers;
    }

    private static byte[] chunks(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            body.write(in.readNBytes(size));
            line(in);
        }
        while (!line(in).isEmpty()) {
            // trailer headers, if any
        }
        return body.toByteArray();
    }

    /** Reads name=value&... (ISO-8859-1 text of UTF-8 bytes, as sent) into params. */
    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"");

    private static void multipart(byte[] body, String boundary, Call call) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(head);
            if (!name.find()) continue;
            if (FILENAME.matcher(head).find()) call.files.put(name.group(1), value);
            else call.params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
        }
    }
}
