/*
 * Runs each remote AsyncTask against a local CatalogueServer and checks the arguments the task
 * passes to its callback. req builds the request body with the app's own ApiClient, and callback
 * creates a dynamic proxy that stores the arguments of any call other than onStart in the shared
 * field got. run executes the task and runs the main looper until got is filled. The server starts
 * once for the whole class, while the static base URL is reset before each test, because
 * brokenAnswerGivesZero points it elsewhere.
 */
package app.remote.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.model.Album;
import app.model.Artist;
import app.remote.model.Banner;
import app.model.Category;
import app.model.Playlist2;
import app.model.Song;
import app.remote.callback.AlbumListCallback;
import app.remote.callback.AppDetailsCallback;
import app.remote.callback.ArtistListCallback;
import app.remote.callback.CategoryListCallback;
import app.remote.callback.HomeDataCallback;
import app.callback.LatestSongsCallback;
import app.remote.callback.LoginCallback;
import app.remote.callback.PlaylistSearchListener;
import app.remote.callback.RateCallback;
import app.listener.SearchCallback;
import app.remote.callback.StatusCallback;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.CatalogueServer;
import okhttp3.RequestBody;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each server task sends its request to the server stand-in and hands on what it parsed. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ServerTasksTest {

    /**
     * The field names follow the order of buildRequest's parameters after method and page, so a
     * name's index here is the argument it fills.
     */
    private static final List<String> FIELDS = Arrays.asList("cat_id", "artist_id", "search_text", "search_type",
            "album_id", "playlist_id", "song_id", "user_id", "name", "email", "password", "phone", "rate",
            "message", "device_id", "extra");
    private static CatalogueServer server;
    private static String serverUrl;
    /**
     * Shared by the proxy and run: null means this task's result has not arrived yet.
     */
    private Object[] got;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CatalogueServer.start(0);
        serverUrl = "http://127.0.0.1:" + server.port() + "/api.php";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void useServer() {
        // Resets the URL that an earlier test may have left pointing at a closed port or at a
        // media file.
        AppConstants.baseUrl = serverUrl;
    }

    /** A request through the app's ApiClient; pairs are field name, value. */
    private RequestBody req(String method, int page, String... pairs) {
        // Fields not named in pairs are sent as empty strings.
        String[] v = new String[FIELDS.size()];
        Arrays.fill(v, "");
        for (int i = 0; i < pairs.length; i += 2) {
            // A name missing from FIELDS gives index -1 and throws, so only the listed field names
            // can be used.
            v[FIELDS.indexOf(pairs[i])] = pairs[i + 1];
        }
        return new ApiClient(RuntimeEnvironment.getApplication()).buildRequest(method, page, v[0], v[1], v[2], v[3],
                v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15]);
    }

    /** A callback of the given interface that keeps the arguments of its result method (onResult or onEnd). */
    private <T> T callback(Class<T> type) {
        // got is cleared when the callback is made, so run waits for this task's own result.
        got = null;
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Every method other than onStart counts as the result, whether onEnd or onResult.
                // Returning null suits their void return type.
                if (!method.getName().equals("onStart")) {
                    got = args;
                }
                return null;
            }
        });
    }

    /** Runs the task through execute() and waits for its callback. */
    private Object[] run(AsyncTask<String, ?, ?> task) throws Exception {
        // No execute arguments are passed; the request body given to the constructor is what gets
        // sent.
        task.execute();
        // The wait allows 10 seconds before failing with "no callback".
        long end = System.currentTimeMillis() + 10000;
        while (got == null) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void listTasksParsePages() throws Exception {
        // Page 2 of the 12 albums holds the last 2 albums. For the list callbacks, r[0] is the
        // status and r[3] is the parsed list.
        Object[] r = run(new AlbumListTask(callback(AlbumListCallback.class), req("album_list", 2)));
        assertEquals("1", r[0]);
        ArrayList<Album> albums = (ArrayList<Album>) r[3];
        assertEquals(2, albums.size());
        assertEquals("Campfire Nights", albums.get(0).getName());

        ArrayList<Artist> artists = (ArrayList<Artist>) run(new ArtistListTask(callback(ArtistListCallback.class), req("artist_list", 1)))[3];
        assertEquals("Quiet Valley", artists.get(0).getName());
        assertEquals(5, artists.size());

        ArrayList<Category> categories = (ArrayList<Category>) run(new CategoryListTask(callback(CategoryListCallback.class), req("cat_list", 1)))[3];
        assertEquals("Rain", categories.get(0).getName());

        ArrayList<Playlist2> playlists = (ArrayList<Playlist2>) run(new PlaylistsTask(callback(PlaylistSearchListener.class), req("playlist", 1)))[3];
        assertEquals(3, playlists.size());

        // The second server playlist's id is taken from the previous answer, and its 4 songs carry
        // their artist's name.
        r = run(new PlaylistSongsTask(callback(LatestSongsCallback.class), req("playlist_songs", 1, "playlist_id", playlists.get(1).getId())));
        ArrayList<Song> songs = (ArrayList<Song>) r[3];
        assertEquals("1", r[0]);
        assertEquals(4, songs.size());
        assertEquals("Wind in the Pines", songs.get(0).getTitle());
        assertEquals("Green Canopy", songs.get(0).getArtist());
    }

    @Test
    public void homeDataParsesEverySection() throws Exception {
        // The home result is, in order: status, banners, albums, artists and songs.
        Object[] r = run(new HomeDataTask(callback(HomeDataCallback.class), req("home", 0)));
        assertEquals("1", r[0]);
        ArrayList<Banner> banners = (ArrayList<Banner>) r[1];
        assertEquals(2, banners.size());
        assertEquals("Heavy Rain", banners.get(0).getSongs().get(2).getTitle());
        assertEquals("Summer Meadow", ((ArrayList<Album>) r[2]).get(0).getName());
        assertEquals(5, ((ArrayList<Artist>) r[3]).size());
        assertEquals("Waves on Sand", ((ArrayList<Song>) r[4]).get(0).getTitle());
    }

    @Test
    public void combinedSearchFindsOnlyMatchingNames() throws Exception {
        // The combined search passes songs, artists and albums as r[1], r[2] and r[3]. "rain"
        // matches 4 song titles, no artist and one album.
        Object[] r = run(new SearchTask(callback(SearchCallback.class), req("song_search", 1, "search_text", "rain")));
        assertEquals("1", r[0]);
        ArrayList<Song> songs = (ArrayList<Song>) r[1];
        assertEquals(4, songs.size());
        for (Song song : songs) {
            assertTrue(song.getTitle(), song.getTitle().toLowerCase().contains("rain"));
        }
        assertEquals(0, ((ArrayList<Artist>) r[2]).size());
        assertEquals("Rain on the Roof", ((ArrayList<Album>) r[3]).get(0).getName());
        assertEquals(1, ((ArrayList<Album>) r[3]).size());

        // The search text is sent already percent-encoded, and the server matches "tin roof"
        // inside the title.
        r = run(new SearchTask(callback(SearchCallback.class), req("song_search", 1, "search_text", "tin%20roof")));
        assertEquals("Rain on a Tin Roof", ((ArrayList<Song>) r[1]).get(0).getTitle());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        // For a login, r[1] is the success flag, r[3] the user id and r[4] the name. A wrong
        // password gives "0" and an empty id.
        Object[] r = run(new LoginTask(callback(LoginCallback.class), req("user_login", 0, "email", "ada@example.com", "password", "rainfall")));
        assertEquals(Arrays.asList("1", "1", "1", "Ada Green"), Arrays.asList(r[0], r[1], r[3], r[4]));
        r = run(new LoginTask(callback(LoginCallback.class), req("user_login", 0, "email", "ada@example.com", "password", "wrong")));
        assertEquals(Arrays.asList("1", "0", ""), Arrays.asList(r[0], r[1], r[3]));
    }

    @Test
    public void profileFillsUserProfile() throws Exception {
        // ProfileTask also fills the static AppConstants.userProfile, which is checked next.
        Object[] r = run(new ProfileTask(callback(StatusCallback.class), req("user_profile", 0, "user_id", "2")));
        assertEquals("1", r[1]);
        assertEquals("ben@example.com", AppConstants.userProfile.getEmail());
        assertEquals("555-0102", AppConstants.userProfile.getPhone());
    }

    @Test
    public void statusTasksHandOnStatusAndMessage() throws Exception {
        // All five status tasks send the same feedback request and report the same three values.
        List<AsyncTask<String, ?, ?>> tasks = new ArrayList<>();
        tasks.add(new FeedbackTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1", "message", "More rain")));
        tasks.add(new StatusTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1", "message", "More rain")));
        tasks.add(new SimpleStatusTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1", "message", "More rain")));
        tasks.add(new ActionStatusTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1", "message", "More rain")));
        tasks.add(new StatusUpdateTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1", "message", "More rain")));
        for (AsyncTask<String, ?, ?> task : tasks) {
            // The callbacks were all created before any task ran, so got is cleared again. Without
            // this, run would return at once with the previous task's values.
            got = null;
            assertEquals(Arrays.asList("1", "1", "Thank you for your suggestion."), Arrays.asList(run(task)));
        }
        // Feedback without a message gives status "1" with success "0".
        Object[] r = run(new FeedbackTask(callback(StatusCallback.class), req("user_feedback", 0, "user_id", "1")));
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(r[0], r[1]));
    }

    @Test
    public void ratingIsStoredAndAveraged() throws Exception {
        // User 2 has not rated song 7 yet, so the rating reported is the int 0.
        assertEquals(0, run(new UserRateTask(callback(RateCallback.class), req("user_rating", 0, "song_id", "7", "user_id", "2")))[3]);
        Object[] r = run(new RateSubmitTask(callback(RateCallback.class), req("song_rating", 0, "song_id", "7", "user_id", "1", "rate", "5")));
        assertEquals(Arrays.asList("1", "1", 5), Arrays.asList(r[0], r[1], r[3]));
        // The average of the two ratings, (5 + 2) / 2 = 3.5, is reported as 4.
        r = run(new RateSubmitTask(callback(RateCallback.class), req("song_rating", 0, "song_id", "7", "user_id", "2", "rate", "2")));
        assertEquals(4, r[3]);
        // Reading back user 2's rating gives "true" and the 2 just stored.
        r = run(new UserRateTask(callback(RateCallback.class), req("user_rating", 0, "song_id", "7", "user_id", "2")));
        assertEquals(Arrays.asList("true", 2), Arrays.asList(r[0], r[3]));
    }

    @Test
    public void appDetailsAreRefused() throws Exception {
        // AppDetailsTask builds its own request from the context, and the server answers status
        // "1" with "-1".
        Object[] r = run(new AppDetailsTask(RuntimeEnvironment.getApplication(), callback(AppDetailsCallback.class)));
        assertEquals(Arrays.asList("1", "-1"), Arrays.asList(r[0], r[1]));
    }

    @Test
    public void brokenAnswerGivesZero() throws Exception {
        // The bodies are built first. The URL is read from AppConstants.baseUrl only when a task
        // runs, so changing it below redirects these same requests.
        RequestBody albums = req("album_list", 1);
        RequestBody rate = req("song_rating", 0, "song_id", "1", "user_id", "1", "rate", "4");
        // Opening a socket and closing it leaves a free port with nothing listening, so requests
        // to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConstants.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/api.php";
        Object[] r = run(new AlbumListTask(callback(AlbumListCallback.class), albums));
        // A failed connection gives status "0" and an empty list instead of an exception.
        assertEquals(Arrays.asList("0", 0), Arrays.asList(r[0], ((ArrayList<?>) r[3]).size()));
        r = run(new RateSubmitTask(callback(RateCallback.class), rate));
        assertEquals(Arrays.asList("0", 0), Arrays.asList(r[0], r[3]));
        // a reply that is not JSON: the server's audio file
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/media/1.mp3";
        // A reply that cannot be parsed gives "false" and a rating of 0.
        r = run(new UserRateTask(callback(RateCallback.class), rate));
        assertEquals(Arrays.asList("false", 0), Arrays.asList(r[0], r[3]));
    }
}
