// Stand-in for Twitter's REST and upload API and Google's games management API: a local HTTP server (JDK
// com.sun.net.httpserver on 127.0.0.1, a free port, daemon threads) that the example and the tests start.
package standin;

import com.google.android.gms.games.Games;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes (anything else: 404):
 * GET  /1.1/users/show.json?user_id=N       a user given to addUser, else 404
 * POST /1.1/media/upload.json                multipart part "media" (an image) -> media_id, media_id_string, size,
 *                                            image {w, h, image_type}
 * POST /1.1/statuses/update.json             form fields status, media_ids (comma separated) -> a new tweet
 *                                            {id, id_str, text, media_ids}, kept for tweets()
 * POST /games/v1management/achievements/{id}/reset?access_token=T   Games.Achievements.reset(id)
 * POST /games/v1management/achievements/reset?access_token=T        Games.Achievements.reset(null)
 * The Twitter routes answer 401 without an "Authorization: OAuth ..." header holding non-empty oauth_consumer_key
 * and oauth_token; the games routes answer 401 without a non-empty access_token.
 */
public final class ApiServer {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern RESET_ONE = Pattern.compile("/games/v1management/achievements/([^/]+)/reset");
    private static final String RESET_ALL = "/games/v1management/achievements/reset";

    private static HttpServer server;
    private static String baseUrl;
    private static final Map<Long, String> USERS = new ConcurrentHashMap<Long, String>();
    private static final List<String> TWEETS = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private ApiServer() {
    }

    /**
     * Starts the server once (per class loader) and points the system properties "twitter.api.url" and
     * "twitter.upload.url" (http://127.0.0.1:PORT) and "games.api.url" (http://127.0.0.1:PORT/games/v1management)
     * at it, on every call. Answers http://127.0.0.1:PORT.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ApiServer");
                    t.setDaemon(true);
                    return t;
                }
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    s.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
        }
        System.setProperty("twitter.api.url", baseUrl);
        System.setProperty("twitter.upload.url", baseUrl);
        System.setProperty("games.api.url", baseUrl + "/games/v1management");
        return baseUrl;
    }

    /** Makes users/show.json know this user. */
    public static void addUser(long id, String screenName) {
        USERS.put(id, screenName);
    }

    /** The JSON of each tweet posted so far, oldest first. */
    public static List<String> tweets() {
        synchronized (TWEETS) {
            return new ArrayList<String>(TWEETS);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Matcher resetOne = RESET_ONE.matcher(path);
            if (path.startsWith("/1.1/") && !hasOAuth(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = error(32, "Could not authenticate you.");
            } else if (path.startsWith("/games/") && isEmpty(query.get("access_token"))) {
                status = 401;
                answer = error(401, "Login Required");
            } else if ("GET".equals(method) && "/1.1/users/show.json".equals(path)) {
                String name = null;
                long id = 0;
                try {
                    id = Long.parseLong(query.get("user_id"));
                    name = USERS.get(id);
                } catch (NumberFormatException e) {
                    // not a user id: answered as an unknown user
                }
                if (name == null) {
                    status = 404;
                    answer = error(50, "User not found.");
                } else {
                    status = 200;
                    // Twitter answers users/show.json with a full user object; this stub sends
                    // only id, id_str and screen_name.
                    answer = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("screen_name", name);
                }
            } else if ("POST".equals(method) && "/1.1/media/upload.json".equals(path)) {
                byte[] media = multipartPart(exchange.getRequestHeaders().getFirst("Content-Type"),
                        readAll(exchange.getRequestBody()), "media");
                // Twitter's upload endpoint also takes base64 media_data and chunked
                // INIT/APPEND/FINALIZE commands; this stub handles neither, and without an
                // ImageIO-readable image in a "media" part it answers 400.
                JSONObject image = media == null ? null : describeImage(media);
                if (image == null) {
                    status = 400;
                    answer = error(324, media == null ? "Missing media." : "Media type unrecognized.");
                } else {
                    // Media and tweets draw ids from one counter starting at 1, so a media upload
                    // followed by a tweet gives ids 1 and 2, far from Twitter's large snowflake
                    // ids.
                    long id = NEXT_ID.getAndIncrement();
                    status = 200;
                    answer = new JSONObject().put("media_id", id).put("media_id_string", String.valueOf(id))
                            .put("size", media.length).put("image", image);
                }
            } else if ("POST".equals(method) && "/1.1/statuses/update.json".equals(path)) {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), UTF8));
                String text = form.get("status");
                JSONArray mediaIds = new JSONArray();
                if (!isEmpty(form.get("media_ids"))) {
                    for (String m : form.get("media_ids").split(",")) {
                        mediaIds.put(m.trim());
                    }
                }
                // Unlike Twitter, this stub checks neither the text's length nor repeats, so the
                // same status can be posted twice without the duplicate-status error 187.
                if (isEmpty(text) && mediaIds.length() == 0) {
                    status = 400;
                    answer = error(170, "Missing required parameter: status.");
                } else {
                    long id = NEXT_ID.getAndIncrement();
                    status = 200;
                    answer = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                            .put("text", text == null ? "" : text).put("media_ids", mediaIds);
                    TWEETS.add(answer.toString());
                }
            } else if ("POST".equals(method) && resetOne.matches()) {
                Games.Achievements.reset(resetOne.group(1));
                status = 200;
                // Google's reset response also carries currentState and updateOccurred, and
                // reset-all carries a results list; this stub sends only kind and the id.
                answer = new JSONObject().put("kind", "games#achievementResetResponse")
                        .put("definitionId", resetOne.group(1));
            } else if ("POST".equals(method) && RESET_ALL.equals(path)) {
                Games.Achievements.reset(null);
                status = 200;
                answer = new JSONObject().put("kind", "games#achievementResetAllResponse");
            } else {
                status = 404;
                answer = error(34, "Sorry, that page does not exist.");
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
            try {
                answer = error(131, String.valueOf(e));
            } catch (Exception ignored) {
                // answered with an empty object
            }
        }
        byte[] body = answer.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
    }

    /** True for "OAuth ..." with non-empty oauth_consumer_key and oauth_token values. */
    private static boolean hasOAuth(String authorization) {
        // Twitter verifies the OAuth 1.0a signature, timestamp and nonce; this stub only checks
        // that the header has non-empty oauth_consumer_key and oauth_token, so an unsigned header
        // passes.
        return authorization != null && authorization.startsWith("OAuth ")
                && authorization.matches(".*\\boauth_consumer_key=\"[^\"]+\".*")
                && authorization.matches(".*\\boauth_token=\"[^\"]+\".*");
    }

    /** The fields of a query string or form body (a=1&b=2); null gives none. */
    public static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (pair.length() > 0) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The content of the multipart/form-data part with this name, or null. */
    private static byte[] multipartPart(String contentType, byte[] body, String name) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char and back, so the binary content survives the string handling.
        for (String part : new String(body, LATIN1).split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.substring(0, end).contains("name=\"" + name + "\"")) {
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(LATIN1);
            }
        }
        return null;
    }

    /** {w, h, image_type} of an image ImageIO can read (e.g. "image/png"), or null. */
    private static JSONObject describeImage(byte[] data) throws Exception {
        ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new JSONObject().put("w", reader.getWidth(0)).put("h", reader.getHeight(0))
                        .put("image_type", "image/" + reader.getFormatName().toLowerCase(Locale.ROOT));
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
    }
}
