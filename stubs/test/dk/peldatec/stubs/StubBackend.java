/*
 * Stand-in for the app's backend server, which can't be reached here. It serves what AkutAPI
 * calls, from the data folder stubs/backend: each folder <id>_<name> there is a category, each
 * folder <id>_<name> inside it a subcategory, and the PDF files in that a subcategory's archive.
 *   GET <base>v2/files/categories?lang=..          the categories, as Category and Subcategory
 *   GET <base>v2/files?sub_category_id=..&lang=..  a zip archive of that subcategory's files
 * last_updated_at is the newest modification time of a subcategory's files, in seconds.
 */
package dk.peldatec.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubBackend {
    /** Paths and queries of the requests served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File data;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port and path of baseUrl, such as http://127.0.0.1:18471/api/. */
    public StubBackend(File data, String baseUrl) throws IOException {
        this.data = data;
        URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(base.getPath() + "v2/files", this::handle);
        server.start();
    }

    /** Started from the system properties stubs.data and akut.base_url, as the build sets them. */
    public static StubBackend start() throws IOException {
        return new StubBackend(new File(System.getProperty("stubs.data")), System.getProperty("akut.base_url"));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.getPath() + "?" + uri.getQuery());
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (uri.getPath().endsWith("/categories")) {
            reply(exchange, 200, "application/json", new Gson().toJson(categories()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File sub = null;
        for (File category : folders(data)) {
            for (File candidate : folders(category)) {
                if (id(candidate).equals(query.get("sub_category_id"))) {
                    sub = candidate;
                }
            }
        }
        if (sub == null) {
            reply(exchange, 404, "text/plain", "No such subcategory".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : files(sub)) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        reply(exchange, 200, "application/zip", zip.toByteArray());
    }

    private List<Map<String, Object>> categories() {
        List<Map<String, Object>> categories = new ArrayList<>();
        for (File category : folders(data)) {
            List<Map<String, Object>> subs = new ArrayList<>();
            for (File sub : folders(category)) {
                List<File> files = files(sub);
                long updated = 0;
                for (File file : files) {
                    updated = Math.max(updated, file.lastModified() / 1000);
                }
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("id", Long.parseLong(id(sub)));
                s.put("name", name(sub));
                s.put("last_updated_at", updated);
                s.put("file_count", files.size());
                s.put("download_url", "v2/files?sub_category_id=" + id(sub) + "&lang=dk");
                subs.add(s);
            }
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", Long.parseLong(id(category)));
            c.put("name", name(category));
            c.put("sub_categories", subs);
            categories.add(c);
        }
        return categories;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String id(File folder) {
        return folder.getName().split("_", 2)[0];
    }

    private static String name(File folder) {
        return folder.getName().split("_", 2)[1];
    }

    /** Folders sorted by their numeric id. */
    private static List<File> folders(File parent) {
        List<File> list = new ArrayList<>(Arrays.asList(parent.listFiles(File::isDirectory)));
        list.sort((a, b) -> Long.compare(Long.parseLong(id(a)), Long.parseLong(id(b))));
        return list;
    }

    private static List<File> files(File folder) {
        List<File> list = new ArrayList<>(Arrays.asList(folder.listFiles(File::isFile)));
        Collections.sort(list);
        return list;
    }
}
