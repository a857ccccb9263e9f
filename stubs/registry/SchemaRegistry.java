package registry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import org.apache.avro.Schema;

/**
 * Stand-in for a schema registry server: answers POST /subjects/{subject}/versions with the id of
 * the schema in its body, kept in memory; the same schema keeps its id and a new one gets the next.
 */
public class SchemaRegistry {

    static final ObjectMapper json = new ObjectMapper();
    static final Map<String, Integer> ids = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/subjects/", SchemaRegistry::register);
        server.start();
        return server;
    }

    /**
     * Unlike a real schema registry, every method and path under /subjects/ is handled alike and
     * the subject is never read, so no versions are tracked per subject.
     */
    static synchronized void register(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String text = json.readTree(exchange.getRequestBody()).get("schema").asText();
            String schema = new Schema.Parser().parse(text).toString();
            answer = "{\"id\":" + ids.computeIfAbsent(schema, s -> ids.size() + 1) + "}";
        } catch (IOException | RuntimeException e) {
            status = 422;
            answer = "{\"message\":\"Invalid schema\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }
}
