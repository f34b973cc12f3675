/*
 * Stand-in for the two outside servers the app talks to over HTTP, which cannot be had here:
 * the upgrade server (utils/UpgradeHelper: UPGRADE_CHECK_URL "http://upgrade-server.example/check/<product>/<type>"
 * and getPackageUrl "http://upgrade-server.example/apk/<name>") and the log server
 * (LightControlApplication.POST_URL / utils/CustomExceptionHandler: form POST to ".../index/index/post",
 * multipart file POST to ".../index/index/upload").
 * It is reached as an HTTP proxy: set the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>
 * (okhttp follows the JVM proxy selector), so the requests arrive with absolute URIs and the code's
 * URLs stay as they are; only the path is looked at, and no named host is ever dialled.
 * - GET  /check/<product>/<type>  answers (text) the name of the newest "<product>-<version>-<type>.apk"
 *   in the folder, newest by the last dotted part of the version (the version code, as
 *   UpgradeHelper.checkPackage reads it); 404 with an empty body when there is none.
 * - GET  /apk/<name>              sends that apk with "Content-Disposition: attachment;filename=<name>"
 *   (the form NetworkHelper.downloadFile strips).
 * - POST /index/index/post        stores the form field "stacktrace" as logs/<filename field or a made-up name>.
 * - POST /index/index/upload      stores the multipart part "file" as logs/<its filename>.
 * Run by hand: java ... com.telroto.lightcontrol.server.UpgradeLogServer [port [folder]].
 */
package com.telroto.lightcontrol.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class UpgradeLogServer {
    private final File folder;
    private final File logDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger logCount = new AtomicInteger();

    /** Serves the apks in folder and keeps posted logs in folder/logs; port 0 picks a free port. */
    public UpgradeLogServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.logDir = new File(folder, "logs");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public int start() {
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getLogDir() {
        return logDir;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String[] parts = path.split("/");
            if ("GET".equals(method) && parts.length == 4 && parts[1].equals("check")) {
                String newest = findNewest(parts[2], parts[3]);
                reply(exchange, newest == null ? 404 : 200, "text/plain", newest == null ? new byte[0] : newest.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && parts.length == 3 && parts[1].equals("apk")) {
                File apk = new File(folder, parts[2]);
                if (!parts[2].endsWith(".apk") || !apk.isFile()) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + parts[2]);
                    reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                }
            } else if ("POST".equals(method) && path.endsWith("/post")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String filename = "";
                String stacktrace = "";
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) continue;
                    String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    switch (URLDecoder.decode(pair.substring(0, eq), "UTF-8")) {
                        case "filename": filename = value; break;
                        case "stacktrace": stacktrace = value; break;
                    }
                }
                store(filename, stacktrace.getBytes(StandardCharsets.UTF_8));
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && path.endsWith("/upload")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                int b = type == null ? -1 : type.indexOf("boundary=");
                if (b < 0) {
                    reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                storeMultipart(exchange.getRequestBody().readAllBytes(), "--" + type.substring(b + 9).replace("\"", ""));
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** Newest "<product>-<version>-<type>.apk" by its version code, or null. */
    private String findNewest(String product, String type) {
        String[] names = folder.list((dir, name) -> name.startsWith(product + "-") && name.endsWith("-" + type + ".apk"));
        String newest = null;
        int newestCode = -1;
        for (String name : names == null ? new String[0] : names) {
            int code = versionCode(name);
            if (code > newestCode) {
                newestCode = code;
                newest = name;
            }
        }
        return newest;
    }

    private static int versionCode(String name) {
        int p = name.indexOf('-');
        int p2 = name.indexOf('-', p + 1);
        String version = p2 < 0 ? "" : name.substring(p + 1, p2);
        try {
            return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void storeMultipart(byte[] body, String boundary) throws IOException {
        // ISO-8859-1 keeps one char per byte, so string offsets are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            int f = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && f >= 0) {
                String filename = headers.substring(f + 10, headers.indexOf('"', f + 10));
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                store(filename, content);
            }
            start = text.indexOf(boundary, next);
        }
    }

    private void store(String filename, byte[] content) throws IOException {
        String name = filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "log-" + System.currentTimeMillis() + "-" + logCount.incrementAndGet() + ".txt";
        }
        logDir.mkdirs();
        File file = new File(logDir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(logDir, name + "." + i);
        }
        Files.write(file.toPath(), content);
        System.out.println("Stored log " + file);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : ".").getAbsoluteFile();
        UpgradeLogServer server = new UpgradeLogServer(port, folder);
        server.start();
        System.out.println("Upgrade/log stand-in on 127.0.0.1:" + server.getPort() + ", apks from " + folder
                + ", logs to " + server.getLogDir() + "; use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }
}
