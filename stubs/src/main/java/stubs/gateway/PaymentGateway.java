/*
 * Stand-in for the payment gateway's server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) whose replies are computed from what is posted.
 *   /merchant/postservice.php?form=2  command=payment_related_details_for_mobile_sdk&key=..: lists
 *       the PhonePe intent (ibiboCodes.cashcard.PPINTENT) only for the merchant keys it was given.
 *   /_payment  the post data: encodedData made from the posted fields, its checksum, a returnUrl
 *       here for the txnid and a callbackUrl; without key or txnid, an error reply.
 *   /return/<txnid>  status=..: status "success" for SUCCESS and "failure" otherwise, with
 *       unmappedstatus and the txnid.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PaymentGateway {

    private final HttpServer server;
    private final Set<String> phonePeKeys;

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one).
     */
    public PaymentGateway(int port, String... phonePeKeys) throws IOException {
        this.phonePeKeys = new HashSet<>(Arrays.asList(phonePeKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/merchant/postservice.php", exchange -> reply(exchange, paymentDetails(form(exchange))));
        server.createContext("/_payment", exchange -> reply(exchange, payment(form(exchange))));
        server.createContext("/return/", exchange -> reply(exchange,
                verification(exchange.getRequestURI().getPath().substring("/return/".length()), form(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String paymentDetails(Map<String, String> form) {
        if (!"payment_related_details_for_mobile_sdk".equals(form.get("command"))) {
            return "{\"status\":0,\"msg\":\"unknown command\"}";
        }
        String cashCard = phonePeKeys.contains(form.get("key")) ? "\"PPINTENT\":{\"title\":\"PhonePe\"}" : "";
        return "{\"ibiboCodes\":{\"cashcard\":{" + cashCard + "}}}";
    }

    private String payment(Map<String, String> form) {
        String key = form.get("key");
        String txnid = form.get("txnid");
        if (key == null || txnid == null) {
            return "{\"status\":0,\"msg\":\"key and txnid are required\"}";
        }
        String debit = "{\"merchantId\":" + quote(key) + ",\"transactionId\":" + quote(txnid)
                + ",\"amount\":" + quote(form.get("amount")) + "}";
        String encodedData = Base64.getEncoder().encodeToString(debit.getBytes(StandardCharsets.UTF_8));
        return "{\"encodedData\":" + quote(encodedData)
                + ",\"checksum\":" + quote(sha256(encodedData + "/v3/debit") + "###1")
                + ",\"returnUrl\":" + quote(url() + "/return/" + txnid)
                + ",\"callbackUrl\":" + quote(url() + "/callback/" + txnid) + "}";
    }

    private String verification(String txnid, Map<String, String> form) {
        String status = String.valueOf(form.get("status"));
        return "{\"status\":" + quote("SUCCESS".equals(status) ? "success" : "failure")
                + ",\"unmappedstatus\":" + quote(status.toLowerCase()) + ",\"txnid\":" + quote(txnid) + "}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
