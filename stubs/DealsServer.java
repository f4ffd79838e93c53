/*
 * Stand-in, for this project's runs only, for the outside servers the app calls: the deals server
 * (zuzu.zone, api.dealhub.example, deals-api.example, api.shop-hub.example) and the tavi.ly link
 * shortener. One small HTTPS server on 127.0.0.1:443 that answers from the deals listed in
 * stubs/deals.tsv and remembers the short links it hands out. The JVM that runs the app maps those
 * host names here (stubs/hosts) and trusts this server's certificate, which the build makes with
 * keytool. The tests' run listener (DealsServerListener) starts it in a JVM of its own with
 * -Djavax.net.ssl.keyStore set to that certificate; it stops when the JVM that started it ends.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class DealsServer {
    public static void main(String[] args) throws Exception {
        // page address -> its coupons, each {page, coupon link, code, what it gives}
        Map<String, List<String[]>> deals = new HashMap<>();
        // long link -> short link
        Map<String, String> shortLinks = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/deals.tsv"))) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                String[] deal = line.split("\t");
                deals.computeIfAbsent(deal[0], page -> new ArrayList<>()).add(deal);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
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
            String link = param(form, "links");
            String shortLink = shortLinks.computeIfAbsent(link,
                    longLink -> "https://tavi.ly/" + Integer.toString(shortLinks.size() + 1, 36));
            answer(exchange, "application/json", "{\"links\":[\"" + shortLink + "\"]}");
        });
        server.start();
        // runs until the JVM that started it closes its input
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    /** The page asked about: the url parameter, without its query or fragment. */
    private static String page(HttpExchange exchange) {
        return param(exchange.getRequestURI().getRawQuery(), "url").split("[?#]")[0];
    }

    /** The decoded value of a query or form parameter; "" when it is not there. */
    private static String param(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
