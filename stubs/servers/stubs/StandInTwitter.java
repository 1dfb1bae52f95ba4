// A plain stand-in for Twitter's REST API, a host that can't be had here: it answers what twitter4j 4.0.7 sends for
// SocialMediaUtils.postImageToTwitter (POST statuses/update_with_media.json under twitter4j.restBaseURL), keeps each
// tweet's text and image in a folder, and answers the status object twitter4j reads back.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInTwitter {
    public static final int PORT = 8766;
    /** Runs set twitter4j.restBaseURL to http://127.0.0.1:8766/1.1/ */
    public static final String PATH = "/1.1/";
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    /** A posted tweet: its text, the access token it was posted with, and the image. */
    public record Tweet(long id, String text, String accessToken, String mediaName, byte[] media) {
    }

    private final HttpServer server;
    private final File folder;
    private final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<>());
    private long nextId = System.currentTimeMillis();

    private StandInTwitter(int port, File folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static StandInTwitter start(int port, File folder) {
        try {
            return new StandInTwitter(port, folder);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in Twitter could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/stand-in-twitter");
        start(PORT, folder);
        System.out.println("stand-in Twitter on http://127.0.0.1:" + PORT + PATH + ", keeping tweets in " + folder);
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Tweet> tweets() {
        return new ArrayList<>(tweets);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher token = TOKEN.matcher(auth);
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        // Only the presence of an "OAuth " header with an oauth_token is checked here; the
        // signature is not verified, unlike Twitter, which refuses a request whose OAuth 1.0a
        // signature does not match.
        if (!auth.startsWith("OAuth ") || !token.find()) {
            status = 401;
            body = error(215, "Bad Authentication data.");
        } else if (!path.equals("statuses/update_with_media.json") || !exchange.getRequestMethod().equals("POST")) {
            status = 404;
            body = error(34, "Sorry, that page does not exist.");
        } else {
            Tweet tweet;
            try {
                tweet = store(FormData.multipart(exchange), URLDecoder.decode(token.group(1), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                tweet = null;
            }
            status = tweet == null ? 400 : 200;
            body = tweet == null ? error(44, "status and media[] are needed.") : statusJson(tweet);
        }
        System.out.println("stand-in Twitter: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Tweet store(Map<String, FormData.Part> parts, String accessToken) throws IOException {
        FormData.Part media = parts.get("media[]");
        String text = FormData.text(parts, "status");
        // Any non-null text is accepted here, even an over-long one or a repeat of an earlier
        // tweet, whereas Twitter refuses both.
        if (media == null || text == null) {
            return null;
        }
        long id;
        synchronized (this) {
            id = nextId++;
        }
        String mediaName = id + "-" + (media.filename() == null ? "media" : new File(media.filename()).getName());
        Files.write(new File(folder, mediaName).toPath(), media.data());
        Files.writeString(new File(folder, id + ".txt").toPath(), text);
        Tweet tweet = new Tweet(id, text, accessToken, mediaName, media.data());
        tweets.add(tweet);
        return tweet;
    }

    /** The status object as Twitter answers it; the user id is the access token's prefix, as Twitter's tokens carry it. */
    private static String statusJson(Tweet tweet) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        String userId = tweet.accessToken().matches("[0-9]+-.*") ? tweet.accessToken().split("-")[0] : "0";
        return "{\"created_at\":\"" + now + "\",\"id\":" + tweet.id() + ",\"id_str\":\"" + tweet.id() + "\",\"text\":"
                + FormData.json(tweet.text()) + ",\"truncated\":false,\"source\":\"twitter4j\",\"user\":{\"id\":" + userId
                + ",\"id_str\":\"" + userId + "\",\"name\":\"user " + userId + "\",\"screen_name\":\"user" + userId
                + "\",\"created_at\":\"" + now + "\"}}";
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":" + FormData.json(message) + "}]}";
    }
}
