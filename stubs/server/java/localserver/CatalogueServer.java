/*
 * Each request goes through serve, which sends /media/ paths to the silent MP3 and routes
 * everything else through form and then answer. Because answer is synchronized, the ratings and
 * suggestions maps are used by one request at a time. Any exception becomes a 500 response whose
 * body is the exception text. Every call to all builds a new list from the parsed JSON, so
 * reversed and the trending sort only reorder copies and leave the loaded catalogue as it was.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's own remote catalogue server (its api.php), which can't be had here.
 * Listens on 127.0.0.1. A POST with a form body ("method_name", "page" and the request fields of
 * ApiClient.buildRequest) gets {"ONLINE_MP3": ...} computed from /catalogue.json on the class
 * path: lists paged 10 a page, search by name, lookups by id, users with passwords, ratings kept
 * in memory and averaged. GET /media/&lt;song id&gt;.mp3 gives a short silent MP3. The app-details
 * authorisation is a licence check: it is always refused ("-1").
 */
public class CatalogueServer {

    static final int PAGE_SIZE = 10;

    private final JSONObject data;
    private final HttpServer http;
    /** song id -> (user id -> rate) */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    private final List<String> suggestions = new ArrayList<>();

    private CatalogueServer(int port) throws Exception {
        data = new JSONObject(new String(read(CatalogueServer.class.getResourceAsStream("/catalogue.json")), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts the server on 127.0.0.1 at the port (0 = any free port). */
    public static CatalogueServer start(int port) throws Exception {
        return new CatalogueServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Port from args[0], default 8765; runs until the process is ended. */
    public static void main(String[] args) throws Exception {
        CatalogueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Catalogue server on http://127.0.0.1:" + server.port() + "/api.php");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                type = "audio/mpeg";
                boolean known = find("songs", path.substring(7).replace(".mp3", "")) != null;
                body = known ? silentMp3() : new byte[0];
                code = known ? 200 : 404;
            } else {
                Object answer = answer(form(new String(read(exchange.getRequestBody()), "UTF-8")));
                body = new JSONObject().put("ONLINE_MP3", answer).toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Decodes the form body; the app also sends spaces of its texts as the characters "%20". */
    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8").replace("%20", " "));
            }
        }
        return fields;
    }

    private synchronized Object answer(Map<String, String> f) throws Exception {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(field(f, "page")));
        } catch (NumberFormatException e) {
            // no page: the first
        }
        String method = field(f, "method_name");
        switch (method) {
            case "app_details":
                return status("-1", "This copy of the app is not authorised to use the server.");
            case "home":
                return home();
            case "album_list":
                return page("albums", all("albums"), page);
            case "artist_list":
                return page("artists", all("artists"), page);
            case "cat_list":
                return page("categories", all("categories"), page);
            case "playlist":
                return page("playlists", all("playlists"), page);
            case "all_songs":
                return page("songs", all("songs"), page);
            case "latest":
                return page("songs", reversed(all("songs")), page);
            case "artist_album_list":
                return page("albums", where("albums", "artist_id", field(f, "artist_id")), page);
            case "album_songs":
                return page("songs", where("songs", "album_id", field(f, "album_id")), page);
            case "artist_songs":
                return page("songs", where("songs", "artist_id", field(f, "artist_id")), page);
            case "cat_songs":
                return page("songs", where("songs", "cat_id", field(f, "cat_id")), page);
            case "playlist_songs":
                JSONObject playlist = find("playlists", field(f, "playlist_id"));
                return page("songs", playlist == null ? new ArrayList<JSONObject>() : byIds("songs", playlist.getJSONArray("songs")), page);
            case "song_search":
                return search(field(f, "search_type"), field(f, "search_text").toLowerCase(), page);
            case "user_login":
                return login(field(f, "email"), field(f, "password"));
            case "user_profile":
                JSONObject user = find("users", field(f, "user_id"));
                if (user == null) {
                    return status("0", "No such user.");
                }
                return new JSONArray().put(new JSONObject().put("success", "1").put("user_id", user.getString("id"))
                        .put("name", user.getString("name")).put("email", user.getString("email"))
                        .put("phone", user.getString("phone")));
            case "user_feedback":
                if (field(f, "message").trim().isEmpty()) {
                    return status("0", "Please write your suggestion first.");
                }
                suggestions.add(field(f, "user_id") + ": " + field(f, "message"));
                return status("1", "Thank you for your suggestion.");
            case "user_rating":
                Integer rate = songRatings(field(f, "song_id")).get(field(f, "user_id"));
                return new JSONArray().put(new JSONObject().put("user_rate", String.valueOf(rate == null ? 0 : rate)));
            case "song_rating":
                return rate(field(f, "song_id"), field(f, "user_id"), field(f, "rate"));
            default:
                return status("0", "unknown method");
        }
    }

    private JSONObject home() throws Exception {
        JSONArray banners = new JSONArray();
        for (JSONObject b : all("banners")) {
            List<JSONObject> songs = byIds("songs", b.getJSONArray("songs"));
            banners.put(new JSONObject().put("bid", b.getString("id")).put("banner_title", b.getString("title"))
                    .put("banner_sort_info", b.getString("info")).put("banner_image", "")
                    .put("total_songs", String.valueOf(songs.size())).put("songs_list", page("songs", songs, 1)));
        }
        List<JSONObject> trending = all("songs");
        Collections.sort(trending, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.parseInt(b.optString("views")) - Integer.parseInt(a.optString("views"));
            }
        });
        return new JSONObject().put("home_banner", banners)
                .put("latest_artist", page("artists", reversed(all("artists")), 1))
                .put("latest_album", page("albums", reversed(all("albums")), 1))
                .put("trending_songs", page("songs", trending, 1));
    }

    /** Search type "" answers all three kinds in one object; "album", "artist", "song" one list. */
    private Object search(String type, String text, int page) throws Exception {
        List<JSONObject> albums = named("albums", text);
        List<JSONObject> artists = named("artists", text);
        List<JSONObject> songs = named("songs", text);
        switch (type) {
            case "":
                return new JSONObject().put("search_album", page("albums", albums, page))
                        .put("search_artist", page("artists", artists, page))
                        .put("search_songs", page("songs", songs, page));
            case "album":
                return page("albums", albums, page);
            case "artist":
                return page("artists", artists, page);
            case "song":
                return page("songs", songs, page);
            default:
                return status("0", "unknown search type");
        }
    }

    private JSONArray login(String email, String password) throws Exception {
        for (JSONObject user : all("users")) {
            if (user.getString("email").equalsIgnoreCase(email.trim()) && user.getString("password").equals(password)) {
                return new JSONArray().put(new JSONObject().put("success", "1").put("msg", "Welcome, " + user.getString("name") + ".")
                        .put("user_id", user.getString("id")).put("name", user.getString("name")));
            }
        }
        return status("0", "Wrong email or password.");
    }

    private JSONArray rate(String songId, String userId, String rate) throws Exception {
        int stars;
        try {
            stars = (int) Math.round(Double.parseDouble(rate));
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (find("songs", songId) == null || stars < 1 || stars > 5) {
            return status("0", "Give a song a rating from 1 to 5.");
        }
        songRatings(songId).put(userId, stars);
        return new JSONArray().put(new JSONObject().put("success", "1").put("msg", "Thank you for rating.")
                .put("rate_avg", average(songId)));
    }

    private Map<String, Integer> songRatings(String songId) {
        Map<String, Integer> rates = ratings.get(songId);
        if (rates == null) {
            rates = new HashMap<>();
            ratings.put(songId, rates);
        }
        return rates;
    }

    private String average(String songId) {
        Map<String, Integer> rates = songRatings(songId);
        int sum = 0;
        for (int r : rates.values()) {
            sum += r;
        }
        // to one decimal, e.g. "3.5" for a 3 and a 4
        return rates.isEmpty() ? "0" : String.valueOf(Math.round(10.0 * sum / rates.size()) / 10.0);
    }

    /** The page'th slice of items (1-based), each turned into the JSON the app reads for its kind. */
    private JSONArray page(String kind, List<JSONObject> items, int page) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            out.put(toApp(kind, items.get(i)));
        }
        return out;
    }

    private JSONObject toApp(String kind, JSONObject o) throws Exception {
        String id = o.getString("id");
        String name = o.getString("name");
        switch (kind) {
            case "albums":
                return new JSONObject().put("aid", id).put("album_name", name).put("album_image", "").put("album_image_thumb", "");
            case "artists":
                return new JSONObject().put("id", id).put("artist_name", name).put("artist_image", "").put("artist_image_thumb", "");
            case "categories":
                return new JSONObject().put("cid", id).put("category_name", name).put("category_image", "");
            case "playlists":
                return new JSONObject().put("pid", id).put("playlist_name", name).put("playlist_image", "").put("playlist_image_thumb", "");
            default:
                return new JSONObject().put("id", id).put("cat_id", o.getString("cat_id"))
                        .put("category_name", find("categories", o.getString("cat_id")).getString("name"))
                        .put("mp3_artist", find("artists", o.getString("artist_id")).getString("name"))
                        .put("mp3_title", name)
                        .put("mp3_url", "http://127.0.0.1:" + port() + "/media/" + id + ".mp3")
                        .put("mp3_description", o.getString("description"))
                        .put("mp3_duration", o.getString("duration"))
                        .put("mp3_thumbnail_b", "").put("mp3_thumbnail_s", "")
                        .put("total_rate", String.valueOf(songRatings(id).size()))
                        .put("rate_avg", average(id))
                        .put("total_views", o.getString("views"))
                        .put("total_download", o.getString("downloads"));
        }
    }

    private List<JSONObject> all(String list) throws Exception {
        JSONArray array = data.getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private List<JSONObject> where(String list, String key, String value) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(list)) {
            if (o.getString(key).equals(value)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Items whose name contains the lower-case text. */
    private List<JSONObject> named(String list, String text) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(list)) {
            if (o.getString("name").toLowerCase().contains(text)) {
                out.add(o);
            }
        }
        return out;
    }

    private JSONObject find(String list, String id) throws Exception {
        List<JSONObject> found = where(list, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JSONObject> byIds(String list, JSONArray ids) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            out.add(find(list, ids.getString(i)));
        }
        return out;
    }

    private static List<JSONObject> reversed(List<JSONObject> items) {
        Collections.reverse(items);
        return items;
    }

    private static JSONArray status(String success, String msg) throws Exception {
        return new JSONArray().put(new JSONObject().put("success", success).put("msg", msg));
    }

    private static String field(Map<String, String> f, String name) {
        return f.containsKey(name) ? f.get(name) : "";
    }

    /** Half a second of silence: 20 empty MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz. */
    private static byte[] silentMp3() {
        byte[] mp3 = new byte[20 * 417];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0x64;
        }
        return mp3;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
