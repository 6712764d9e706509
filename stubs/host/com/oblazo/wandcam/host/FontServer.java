// Stand-in for the font service that FontManager lists and downloads fonts from. It serves a
// folder of font files: each subfolder is a classification (files at the top are "Other"), and
// each file stem is a family. Start it with a port and a folder:
//   java stubs/host/com/oblazo/wandcam/host/FontServer.java 18089 src/main/assets/fonts
package com.oblazo.wandcam.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FontServer {

    /** The preview image served for every family. */
    static final File LISTING_IMAGE = new File("stubs/listing.png");

    /** A family: its name and classification, and the files that share its stem. */
    static class Family {
        String name, classification;
        List<File> files = new ArrayList<>();

        String urlName() {
            return name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        }
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** Families by URL name, read from the folder on every request. */
    static Map<String, Family> families(File folder) {
        Map<String, Family> families = new TreeMap<>();
        List<File> files = new ArrayList<>();
        File[] top = folder.listFiles();
        for (File file : top == null ? new File[0] : top) {
            File[] inner = file.listFiles();
            if (inner == null) files.add(file);
            else for (File f : inner) if (f.isFile()) files.add(f);
        }
        for (File file : files) {
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            if (name.isEmpty() || !file.getName().matches("(?i).*\\.(ttf|otf)")) continue;
            Family found = new Family();
            found.name = name;
            found.classification = file.getParentFile().equals(folder) ? "Other" : file.getParentFile().getName();
            families.computeIfAbsent(found.urlName(), k -> found).files.add(file);
        }
        return families;
    }

    static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        Map<String, Family> families = families(folder);
        String last = path.substring(path.lastIndexOf('/') + 1);
        Family family = families.get(last);
        if (path.equals("/api/fontlist/all")) {
            StringBuilder json = new StringBuilder("[");
            for (Family f : families.values()) {
                if (json.length() > 1) json.append(',');
                json.append("{\"family_name\":").append(quote(f.name))
                        .append(",\"family_urlname\":").append(quote(f.urlName()))
                        .append(",\"classification\":").append(quote(f.classification))
                        .append(",\"family_count\":").append(f.files.size()).append('}');
            }
            sendJson(exchange, json.append(']').toString());
        } else if (path.equals("/api/classifications")) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Family f : families.values()) counts.merge(f.classification, 1, Integer::sum);
            StringBuilder json = new StringBuilder("[");
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                if (json.length() > 1) json.append(',');
                json.append("{\"name\":").append(quote(URLEncoder.encode(c.getKey(), "UTF-8")))
                        .append(",\"count\":").append(c.getValue()).append('}');
            }
            sendJson(exchange, json.append(']').toString());
        } else if (path.startsWith("/api/familyinfo/") && family != null) {
            sendJson(exchange, "[{\"family_name\":" + quote(family.name)
                    + ",\"listing_image\":" + quote(host + "/listing/" + family.urlName() + ".png") + "}]");
        } else if (path.startsWith("/listing/")) {
            send(exchange, 200, "image/png", Files.readAllBytes(LISTING_IMAGE.toPath()));
        } else if (path.startsWith("/fontfacekit/") && family != null) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (File file : family.files) {
                    if (!file.getName().toLowerCase().endsWith(".ttf")) continue;
                    String stem = file.getName().substring(0, file.getName().length() - 4);
                    out.putNextEntry(new ZipEntry(family.urlName() + "-kit/" + stem + "-webfont.ttf"));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                }
            }
            send(exchange, 200, "application/zip", zip.toByteArray());
        } else if (path.startsWith("/fonts/") && family != null) {
            String html = "<html><body><h1>" + family.name + "</h1><p>Classification: " + family.classification
                    + "</p><p>" + family.files.size() + " font file(s)</p></body></html>";
            send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        start(Integer.parseInt(args[0]), folder);
        System.out.println("Font server on http://127.0.0.1:" + args[0] + " serving " + folder.getAbsolutePath());
    }
}
