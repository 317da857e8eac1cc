/*
 * Stand-in for the maker's content server (not part of this project): a small HTTP server on this
 * machine's loopback address for the start and the tests. It serves the files under stubs/server/
 * (GET /<type>/<path>) and the list pages that the SDK's web screens show, one small class per
 * content type (PAGES below). start() starts it once and gives its base URL, which the host sets as
 * XpkSdk.getXpksdkService().getUIConfig().contentServerUrl.
 */
package com.rd.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContentServer {
    /** A page made on request from its content type's folder. */
    public interface Page {
        /** query: the decoded parameters; base: the server's URL, ending in "/". */
        String make(File folder, Map<String, String> query, String base);
    }

    /** The start of a page's head, up to its title. */
    static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>";

    /** The pages by path; the folder of a page is stubs/server/ plus the path's first segment. */
    private static final Map<String, Page> PAGES = new HashMap<String, Page>();

    static {
        PAGES.put("music/singers.html", new MusicContent.SingerList());
        PAGES.put("music/songs.html", new MusicContent.SongList());
        PAGES.put("transition/transitions.html", new TransitionContent());
        PAGES.put("theme/themes.html", new ThemeContent());
        PAGES.put("special/list.json", new StyleContent(".zip"));
        PAGES.put("subtitle/list.json", new StyleContent(".zip"));
        PAGES.put("font/list.json", new StyleContent(".ttf"));
    }

    private static File root = new File("stubs/server");
    private static HttpServer server;
    private static String baseUrl;

    /** Starts the server (once) and returns its base URL, ending in "/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            InetSocketAddress address = server.getAddress();
            baseUrl = "http://" + address.getHostString() + ":" + address.getPort() + "/";
        }
        return baseUrl;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Page page = PAGES.get(path);
        try {
            if (page != null) {
                File folder = new File(root, path.substring(0, path.indexOf('/')));
                byte[] html = page.make(folder, parseQuery(exchange.getRequestURI().getRawQuery()), baseUrl)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, html.length);
                exchange.getResponseBody().write(html);
            } else {
                File file = new File(root, path);
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                InputStream in = new FileInputStream(file);
                OutputStream out = exchange.getResponseBody();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /** The folder's files in name order; none when it cannot be listed. */
    static File[] listSorted(File folder) {
        File[] files = folder.listFiles();
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    /** A path segment or query value as it goes into a URL. */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text as it goes into a page, also inside a quoted JavaScript string of an attribute. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "\\'");
    }
}
