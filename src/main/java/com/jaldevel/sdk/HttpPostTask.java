/*
 * Sends params as a URL-encoded form by POST to the first URL passed to execute, and yields the
 * response body as UTF-8 text. Other tasks share open and read. open sets the connect and read
 * timeouts, and can redirect hosts ending in .example to the server named by the jaldevel.server
 * system property. read drains a stream and closes it.
 */
package com.jaldevel.sdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/* Posts params as a form to the URL; the answer is the body, or "" when the server can't be reached */
class HttpPostTask extends AsyncTask<String, Void, String> {
    /* the setting that points the SDK's servers at another host, such as http://127.0.0.1:8080 */
    static final String SERVER_PROPERTY = "jaldevel.server";

    /**
     * Raw map that subclasses fill before execute; values become text through String.valueOf, so
     * null is sent as "null".
     */
    Map params = new HashMap();
    int timeout = 15000;

    @Override
    protected String doInBackground(String... urls) {
        try {
            StringBuilder form = new StringBuilder();
            for (Object key : params.keySet()) {
                // Pairs are joined with & in the map's iteration order, e.g. {a=1, b=x y} gives
                // a=1&b=x+y.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key.toString(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
            HttpURLConnection connection = open(urls[0], timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw IOException, so it also yields an
            // empty string.
            return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static HttpURLConnection open(String url, int timeout) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            url = url.replaceFirst("^https://[^/]+\\.example", server);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
