/*
 * Stand-in for the app's backend, which cannot be reached here. Run it with
 *   java stubs/server/CallCenterServer.java [releasesDir] [feedbackFile]
 * It listens on 127.0.0.1 only: TCP 5000 and 6000 take messages framed as the app's
 * ProtocolFormatter frames them ("[length=N][type=T]{json}" in GBK) and answer the companion-app
 * version query (20482 -> 20481), the update query (0 -> 1) and feedback (8192 -> 8193, appended to
 * the feedback file); HTTP 5050 serves the files of the releases folder. The versions come from
 * releases.properties in that folder, read again at every request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallCenterServer {
    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern LENGTH = Pattern.compile("^\\[length=(\\d+)\\]");
    private static final Pattern TYPE = Pattern.compile("^\\[type=(\\d+)\\](.*)$", Pattern.DOTALL);

    private final Path releases;
    private final Path feedbackFile;

    CallCenterServer(Path releases, Path feedbackFile) {
        this.releases = releases;
        this.feedbackFile = feedbackFile;
    }

    public static void main(String[] args) throws IOException {
        Path releases = Paths.get(args.length > 0 ? args[0] : "stubs/server/releases");
        Path feedback = Paths.get(args.length > 1 ? args[1] : "target/feedback.txt");
        CallCenterServer server = new CallCenterServer(releases, feedback);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int port : new int[] {5000, 6000}) {
            ServerSocket socket = new ServerSocket(port, 50, loopback);
            Thread thread = new Thread(() -> server.accept(socket), "tcp-" + port);
            thread.start();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 5050), 0);
        http.createContext("/SoftwareUpdator/servlet/", server::serveFile);
        http.start();
        System.out.println("CallCenterServer ready: releases " + releases.toAbsolutePath()
                + ", feedback " + feedback.toAbsolutePath());
    }

    private void accept(ServerSocket serverSocket) {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                String request = readMessage(socket.getInputStream());
                if (request != null) {
                    String answer = answer(request);
                    if (answer != null) {
                        OutputStream out = socket.getOutputStream();
                        out.write(answer.getBytes(GBK));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                System.err.println("connection failed: " + e.getMessage());
            }
        }
    }

    /** Reads one "[length=N]" frame and returns the N bytes after it, "[type=T]{json}". */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (b == ']') {
                Matcher m = LENGTH.matcher(new String(buffer.toByteArray(), GBK));
                if (m.find()) {
                    return new String(in.readNBytes(Integer.parseInt(m.group(1))), GBK);
                }
            }
        }
        return null;
    }

    private String answer(String request) throws IOException {
        Matcher m = TYPE.matcher(request);
        if (!m.matches()) {
            return null;
        }
        int type = Integer.parseInt(m.group(1));
        Properties versions = versions();
        switch (type) {
            case 0:
                return frame(1, "{\"newvercode\":" + versions.getProperty("callcenter.vercode")
                        + ",\"newversion\":\"" + versions.getProperty("callcenter.version")
                        + "\",\"dbnewvercode\":" + versions.getProperty("db.vercode")
                        + ",\"dbnewversion\":\"" + versions.getProperty("db.version") + "\"}");
            case 20482:
                return frame(20481, "{\"newvercode\":" + versions.getProperty("elife.vercode")
                        + ",\"newversion\":\"" + versions.getProperty("elife.version") + "\"}");
            case 8192:
                return frame(8193, "{\"retcode\":" + storeFeedback(m.group(2)) + "}");
            default:
                return null;
        }
    }

    private int storeFeedback(String json) {
        try {
            Files.write(feedbackFile, (json + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    private Properties versions() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(releases.resolve("releases.properties").toFile())) {
            properties.load(in);
        }
        return properties;
    }

    private static String frame(int type, String json) {
        String content = "[type=" + type + "]" + json;
        return "[length=" + content.getBytes(GBK).length + "]" + content;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String name = null;
        if (path.endsWith("/E_lifeUpdatorServlet") && query.equals("type=apk")) {
            name = "e_life.apk";
        } else if (path.endsWith("/CallCenterUpdatorServlet") && query.equals("type=apk")) {
            name = "CallCenter.apk";
        } else if (path.endsWith("/CallCenterUpdatorServlet") && query.equals("type=db")) {
            name = "callcenter.db";
        }
        Path file = name == null ? null : releases.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
