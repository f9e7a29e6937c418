/*
 * Stand-in for the survey SDK's servers (the API and the image host), which can't be had here.
 * A small working server on 127.0.0.1 that the tests and the start run in-process: it decrypts the
 * SDK's requests and answers them from its own surveys file (surveys.json beside this file), serves
 * the survey images (images/), and keeps the impressions and responses it is sent.
 */
package example.survey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyServer {
    public static final File DATA = new File("stubs/example/survey");
    /* the keys the SDK encrypts its requests with */
    private static final String[] KEYS = {"YOUR_AES_KEY_16B", "IMPRESS_KEY_0000"};

    private final HttpServer server;
    private final JSONObject data;
    private int impressions;
    private final List<String> responses = Collections.synchronizedList(new ArrayList<String>());

    public SurveyServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "surveys.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api_sdk/api.php", exchange -> answer(exchange, api(exchange)));
        server.createContext("/survey_images/", exchange -> {
            File image = new File(DATA, "images/" + new File(exchange.getRequestURI().getPath()).getName());
            if (image.isFile()) {
                reply(exchange, 200, Files.readAllBytes(image.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    /* the address to point the SDK at */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int impressions() {
        return impressions;
    }

    public List<String> responses() {
        return responses;
    }

    private String api(HttpExchange exchange) throws IOException {
        String q = "";
        for (String field : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("q=")) {
                q = URLDecoder.decode(field.substring(2), "UTF-8");
            }
        }
        JSONObject request = decrypt(q);
        if (request == null) {
            return "BAD_REQUEST";
        }
        try {
            switch (request.optString("purpose")) {
                case "get-survey-details-sdk":
                    return surveyDetails(request);
                case "upload-survey-impression":
                    synchronized (this) {
                        impressions++;
                    }
                    return message("IMPRESSION_SAVED");
                case "upload-survey-response":
                    responses.add(request.getString("response"));
                    return message("RESPONSE_SAVED");
                default:
                    return message("UNKNOWN_PURPOSE");
            }
        } catch (JSONException e) {
            return message("BAD_REQUEST");
        }
    }

    private String surveyDetails(JSONObject request) throws JSONException {
        if (request.optString("publisher_key").isEmpty()) {
            return message("SURVEY_KEY_NOT_SET");
        }
        if (!data.getJSONArray("apps").toString().contains("\"" + request.optString("app_id") + "\"")) {
            return message("APP_ID_INVALID");
        }
        List<String> cadre = Arrays.asList(request.optString("cadre").split(","));
        JSONArray surveys = data.getJSONArray("surveys");
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject survey = surveys.getJSONObject(i);
            if (survey.getString("app_location").equals(request.optString("app_location"))
                    && cadre.contains(survey.getString("surveyType"))) {
                return new JSONObject().put("responseMsg", survey).toString();
            }
        }
        return message("SURVEY_NOT_AVAILABLE");
    }

    private static String message(String text) {
        return "{\"responseMsg\": \"" + text + "\"}";
    }

    private static JSONObject decrypt(String q) {
        for (String key : KEYS) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                return new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(q)), StandardCharsets.UTF_8));
            } catch (Exception wrongKey) {
                // try the next key
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
