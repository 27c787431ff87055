/*
 * Runs a host app on a random port with SafezConfiguration and safez.saavi set, then drives it
 * over real HTTP. Tests build x-sz-token headers and encrypted bodies with the injected
 * CryptoService, then use it again to decrypt what comes back, so that bean must share the host's
 * key. Cases cover requests without a token, the full, field and value modes, bodiless requests, a
 * response body that grows when encrypted, error statuses and refused tokens.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tech.cynebex.safez.SafezConfiguration;
import tech.cynebex.safez.service.CryptoService;
import tech.cynebex.safez.service.impl.AesServiceImpl;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "safez.saavi=host-saavi")
class SafezHostTest {

    /**
     * Static because the controller is a separate bean. All tests share it, so they compare counts
     * before and after rather than absolute values.
     */
    private static final AtomicInteger CALLS = new AtomicInteger();
    private static final Gson GSON = new Gson();

    /**
     * Nested app that the test context boots; its endpoints give a JSON body to echo, a map, a
     * plain String and a 400 response.
     */
    @SpringBootApplication
    @Import(SafezConfiguration.class)
    @RestController
    static class HostApp {
        @PostMapping("/echo")
        Object echo(@RequestBody Object body) {
            // Counts only calls that reach the controller, letting a test prove that a request was
            // refused earlier.
            CALLS.incrementAndGet();
            return body;
        }

        @GetMapping("/hello")
        Map<String, Object> hello() {
            return Map.of("msg", "hi");
        }

        @GetMapping("/text")
        String text() {
            return "a plain String that the encrypted body outgrows";
        }

        @GetMapping("/fail")
        ResponseEntity<Map<String, String>> fail() {
            return ResponseEntity.badRequest().body(Map.of("error", "bad"));
        }
    }

    @LocalServerPort
    private int port;

    @Autowired
    private CryptoService aes;

    /**
     * A null token omits the header and a null body sends none, which is how the bodiless GET
     * cases are made.
     */
    private HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("x-sz-token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * errorCodes is raw JSON array text, so token("value", "[400]") encrypts
     * json:{"cryptoType":"value","encryptErrorCodes":[400]}.
     */
    private String token(String cryptoType, String errorCodes) throws Exception {
        return aes.encrypt("json:{\"cryptoType\":\"" + cryptoType + "\",\"encryptErrorCodes\":" + errorCodes + "}");
    }

    /**
     * Decrypts one string member; the result still carries its type prefix, such as str: or num:.
     */
    private String leaf(JsonObject json, String key) throws Exception {
        return aes.decrypt(json.get(key).getAsString());
    }

    @Test
    void startsWithAesAsCryptoServiceAndPassesRequestsWithoutToken() throws Exception {
        assertTrue(aes instanceof AesServiceImpl);
        var response = send("POST", "/echo", null, "{\"a\":1}");
        assertEquals(200, response.statusCode());
        assertEquals("{\"a\":1}", response.body());
        assertTrue(response.headers().firstValue("x-sz-token").isEmpty());
    }

    @Test
    void fullModeDecryptsRequestAndWrapsResponse() throws Exception {
        // Full mode wraps the whole encrypted payload under encryptedData, in both the request and
        // the reply.
        String body = GSON.toJson(Map.of("encryptedData", aes.encrypt("json:{\"name\":\"Zoë\"}")));
        var response = send("POST", "/echo", token("full", "[]"), body);
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("x-sz-token").isPresent());
        var json = GSON.fromJson(response.body(), JsonObject.class);
        assertEquals("json:{\"name\":\"Zoë\"}", leaf(json, "encryptedData"));
    }

    @Test
    void fieldModeTypesNestedLeavesBothWays() throws Exception {
        String tag = aes.encrypt("str:x");
        // Each leaf is encrypted on its own with a type prefix, including leaves inside an array
        // and inside a nested object.
        String body = "{\"name\":\"" + aes.encrypt("str:Ann") + "\",\"age\":\"" + aes.encrypt("num:3")
                + "\",\"price\":\"" + aes.encrypt("num:1.5") + "\",\"ok\":\"" + aes.encrypt("bool:true")
                + "\",\"none\":\"" + aes.encrypt("null:null")
                + "\",\"tags\":[{\"k\":\"" + aes.encrypt("num:5") + "\"},\"" + tag + "\"]"
                + ",\"address\":{\"zip\":\"" + aes.encrypt("num:12") + "\"}}";
        var response = send("POST", "/echo", token("field", "[]"), body);
        assertEquals(200, response.statusCode());
        var json = GSON.fromJson(response.body(), JsonObject.class);
        assertEquals("str:Ann", leaf(json, "name"));
        assertEquals("num:3", leaf(json, "age"));
        assertEquals("num:1.5", leaf(json, "price"));
        assertEquals("bool:true", leaf(json, "ok"));
        assertEquals("null:null", leaf(json, "none"));
        var tags = json.getAsJsonArray("tags");
        assertEquals("num:5", leaf(tags.get(0).getAsJsonObject(), "k"));
        // The echoed string is encrypted afresh with a new IV, so its text differs while its plain
        // value stays the same.
        assertNotEquals(tag, tags.get(1).getAsString());
        assertEquals("str:x", aes.decrypt(tags.get(1).getAsString()));
        assertEquals("num:12", leaf(json.getAsJsonObject("address"), "zip"));
    }

    @Test
    void valueModeDecryptsWholeBodyAndEncryptsWholeResponse() throws Exception {
        var response = send("POST", "/echo", token("value", "[]"), aes.encrypt("json:{\"a\":[1,2]}"));
        assertEquals(200, response.statusCode());
        // Value mode returns one cipher string whose plain text is the JSON alone, without the
        // json: prefix that the request used.
        assertEquals("{\"a\":[1,2]}", aes.decrypt(response.body()));
    }

    @Test
    void requestsWithoutBodyAreEncryptedInEveryMode() throws Exception {
        // Without a request body only the response is encrypted, in the shape each mode uses: an
        // encryptedData wrapper, per-leaf values or one cipher string.
        var full = send("GET", "/hello", token("full", "[]"), null);
        assertEquals("json:{\"msg\":\"hi\"}", leaf(GSON.fromJson(full.body(), JsonObject.class), "encryptedData"));
        var field = send("GET", "/hello", token("field", "[]"), null);
        assertEquals("str:hi", leaf(GSON.fromJson(field.body(), JsonObject.class), "msg"));
        var value = send("GET", "/hello", token("value", "[]"), null);
        assertEquals("{\"msg\":\"hi\"}", aes.decrypt(value.body()));
    }

    @Test
    void stringResponseArrivesWholeDespiteItsPlainContentLength() throws Exception {
        var response = send("GET", "/text", token("value", "[]"), null);
        assertEquals(200, response.statusCode());
        // The encrypted body is longer than the plain String, so a length taken from the plain
        // text would cut it short; decrypting the whole body shows that it arrived in full.
        assertEquals("a plain String that the encrypted body outgrows", aes.decrypt(response.body()));
    }

    @Test
    void errorStatusIsPlainUnlessListedInToken() throws Exception {
        // Status 400 is not in [404], and a token with no encryptErrorCodes lists nothing, so both
        // replies stay plain. Only the listed 400 is encrypted, and the status itself is kept.
        var plain = send("GET", "/fail", token("value", "[404]"), null);
        assertEquals(400, plain.statusCode());
        assertEquals("{\"error\":\"bad\"}", plain.body());
        var noCodes = send("GET", "/fail", aes.encrypt("json:{\"cryptoType\":\"value\"}"), null);
        assertEquals(400, noCodes.statusCode());
        assertEquals("{\"error\":\"bad\"}", noCodes.body());
        var encrypted = send("GET", "/fail", token("value", "[400]"), null);
        assertEquals(400, encrypted.statusCode());
        assertEquals("{\"error\":\"bad\"}", aes.decrypt(encrypted.body()));
    }

    @Test
    void tokenWithOtherKeyOrUnknownTypeIsRefusedBeforeController() throws Exception {
        int calls = CALLS.get();
        // Encrypted under another key, so the host cannot read this token.
        String otherKey = new AesServiceImpl("other-saavi").encrypt("json:{\"cryptoType\":\"full\",\"encryptErrorCodes\":[]}");
        assertTrue(send("POST", "/echo", otherKey, "{}").statusCode() >= 400);
        assertTrue(send("POST", "/echo", token("secret", "[]"), "{}").statusCode() >= 400);
        // An unchanged counter shows that neither bad token reached the controller.
        assertEquals(calls, CALLS.get());
    }
}
