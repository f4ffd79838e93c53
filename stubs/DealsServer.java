/*
 * Stand-in, for this project's runs only, for the outside servers the app calls: the deals server
 * (zuzu.zone, api.dealhub.example, deals-api.example, api.shop-hub.example) and the tavi.ly link
 * shortener. One small HTTPS server on 127.0.0.1:443 that answers from the deals listed in
 * stubs/deals.tsv and remembers the short links it hands out. The JVM that runs the app maps those
 * host names here (stubs/hosts) and trusts this server's certificate, which the build makes with
 * keytool. Surefire starts it as a run listener, so every test run, and the start command, brings it
 * up and stops it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DealsServer extends RunListener {
    // page address -> its coupons, each {page, coupon link, code, what it gives}
    private final Map<String, List<String[]>> deals = new HashMap<>();
    // long link -> short link
    private final Map<String, String> shortLinks = new HashMap<>();
    private final HttpsServer server;

    public DealsServer() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/deals.tsv"))) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                String[] deal = line.split("\t");
                deals.computeIfAbsent(deal[0], page -> new ArrayList<>()).add(deal);
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/product_groups/checkDealExists", exchange -> {
            List<String[]> coupons = deals.get(page(exchange));
            answer(exchange, "application/json", coupons == null
                    ? "{\"has_coupons\":false,\"api_link\":\"\"}"
                    : "{\"has_coupons\":true,\"api_link\":\"" + coupons.get(0)[1] + "\"}");
        });
        server.createContext("/product_groups/checkLinkDealChrome", exchange -> {
            List<String[]> coupons = deals.get(page(exchange));
            StringBuilder html = new StringBuilder();
            if (coupons != null) {
                html.append("<html><body><h3>Coupons</h3><ul>");
                for (String[] coupon : coupons) {
                    html.append("<li><b>").append(coupon[2]).append("</b>: ").append(coupon[3]).append("</li>");
                }
                html.append("</ul></body></html>");
            }
            answer(exchange, "text/html", html.toString());
        });
        server.createContext("/shorten_json.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The app sends the link unencoded and last, so it is all that follows "links=".
            String link = form.substring(form.indexOf("links=") + "links=".length());
            String shortLink = shortLinks.computeIfAbsent(link,
                    longLink -> "https://tavi.ly/" + Integer.toString(shortLinks.size() + 1, 36));
            answer(exchange, "application/json", "{\"links\":[\"" + shortLink + "\"]}");
        });
    }

    /** The page asked about: the url parameter, which comes last and unencoded, without its query. */
    private static String page(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        String url = query.substring(query.indexOf("url=") + "url=".length());
        return url.split("\\?")[0];
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void testRunStarted(Description description) {
        server.start();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop(0);
    }
}
