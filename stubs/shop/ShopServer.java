package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the shop's server, which can't be had here: an HTTP server at R.string.server_url's
 * port. Products come from stubs/products.json, images from stubs/images/; carts stay in memory.
 * GET product?productID=N: the product's options (id, name, price), colour and total price; 404 if unknown.
 * POST cart/save: stores the posted item under its uguid, unless its product is unknown; {"saved": bool}.
 * GET cart?uguid=G: {"items": [the stored items]}. GET images/NAME: an image file.
 */
public class ShopServer {

    private interface Answer {
        /** The JSON answer, the bytes of a file, or null for 404. */
        Object answer(HttpExchange exchange) throws Exception;
    }

    private final HttpServer mServer;
    private final JSONObject mProducts;
    private final Map<String, JSONArray> mCarts = new ConcurrentHashMap<>();

    public ShopServer(int port) throws Exception {
        mProducts = new JSONObject(Files.readString(Paths.get("stubs/products.json")));
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route("/product", exchange -> {
            JSONObject product = mProducts.optJSONObject(parameter(exchange));
            if (product == null) {
                return null;
            }
            double totalPrice = product.getDouble("price");
            JSONArray options = product.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                totalPrice += options.getJSONObject(i).getDouble("price");
            }
            return new JSONObject().put("options", options).put("color", product.get("color")).put("totalPrice", totalPrice);
        });
        route("/cart/save", exchange -> {
            JSONObject item = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            boolean saved = mProducts.has(item.optString("productID"));
            if (saved) {
                cart(item.getString("uguid")).put(item);
            }
            return new JSONObject().put("saved", saved);
        });
        route("/cart", exchange -> new JSONObject().put("items", cart(parameter(exchange))));
        route("/images/", exchange -> {
            Path file = Paths.get("stubs", exchange.getRequestURI().getPath());
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        });
        mServer.start();
    }

    /** The items stored for a user, oldest first. */
    public JSONArray cart(String uguid) {
        return mCarts.computeIfAbsent(uguid, key -> new JSONArray());
    }

    public void stop() {
        mServer.stop(0);
    }

    private void route(String path, Answer answer) {
        mServer.createContext(path, exchange -> {
            int status;
            byte[] body;
            try {
                Object result = answer.answer(exchange);
                status = result == null ? 404 : 200;
                body = result instanceof byte[] ? (byte[]) result : String.valueOf(result).getBytes(UTF_8);
            } catch (Exception e) {
                status = 500;
                body = e.toString().getBytes(UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** The value of the request's one parameter. */
    private static String parameter(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query.substring(query.indexOf('=') + 1);
    }
}
