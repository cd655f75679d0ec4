// Stand-in for the HomeServer, which runs elsewhere on the user's tailnet: serves what the app calls.
// GET /api/health answers 200, GET / a page linking each APK in <folder>, and
// GET /apks/<app>/<version>/<file>.apk that file from <folder>/<app>/<version>/; anything else 404.
// Start: java stubs/HomeServer.java [port] [folder]   (defaults: 8000, the port in server_url, and apks)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HomeServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path folder = Path.of(args.length > 1 ? args[1] : "apks");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("HomeServer stand-in on port " + port + ", serving APKs from " + folder.toAbsolutePath());
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path apk = folder.resolve(path.replaceFirst("^/apks/", ""));
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.equals("/api/health")) {
            send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/")) {
            send(exchange, 200, "text/html; charset=utf-8", page(folder).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/apks/[^/.][^/]*/[^/.][^/]*/[^/.][^/]*\\.apk")
                && Files.isRegularFile(apk)) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A link to each <app>/<version>/<file>.apk in the folder. */
    private static String page(Path folder) throws IOException {
        List<String> apks = List.of();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder, 3)) {
                apks = files.filter(f -> folder.relativize(f).getNameCount() == 3)
                    .filter(f -> f.getFileName().toString().endsWith(".apk") && Files.isRegularFile(f))
                    .map(f -> folder.relativize(f).toString().replace('\\', '/'))
                    .sorted()
                    .collect(Collectors.toList());
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>HomeServer</title></head><body><h1>APKs</h1><ul>");
        for (String apk : apks) {
            html.append("<li><a href=\"/apks/").append(apk).append("\">").append(apk).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
