/*
 * Drives MainActivity's browse screens under Robolectric against a local CatalogueServer. The
 * tests check what each list shows, how it loads further pages, and what tapping a row starts or
 * queues. Each test opens a screen the way the app does: through a drawer item, a bottom bar index
 * or showFragment. It then runs the main looper through awaitCount until the adapter holds the
 * expected number of item rows, because loading finishes asynchronously. The static AppConstants
 * fields (base URL, search query, play queue, position, online flag) are reset in setUp before the
 * activity is built, so every test starts from the same queue and connection state. Results are
 * read from the next started activity's intent or from AppConstants.playList and playPos.
 */
package app.browse;

import static com.jalriza.AbientSounds.Checks.assertPlays;
import static com.jalriza.AbientSounds.Checks.ids;
import static com.jalriza.AbientSounds.Checks.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Album;
import app.model.Playlist;
import app.model.Playlist2;
import app.model.Song;

import com.google.android.material.navigation.NavigationView;
import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.AbientSounds.SongByMyPlaylistActivity;
import com.jalriza.AbientSounds.SongByServerPlaylistActivity;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The browse screens inside MainActivity, opened as the app opens them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {

    /**
     * The Robolectric application, used here for repositories, granted permissions and the
     * shadow's record of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which is read back on the next line to form the
        // base URL.
        server = CatalogueServer.start(0);
        // The base URL is static and the activity requests data as it opens, so it has to be set
        // before the activity is built below.
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        AppConstants.searchQuery = "";
        AppConstants.playList.clear();
        AppConstants.currentListType = "";
        AppConstants.playPos = 0;
        AppConstants.isOnline = true;
        AppConstants.isNewList = false;
        // setup() takes the activity through create, start and resume, so the first screen and the
        // navigation views exist before any test navigates.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Forgets services the activity started while opening, so later checks only see services
        // started by the test's own taps.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the server stops, so that any screen still loading does
        // so while the server is up.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void searchShowsMatchingSongsArtistsAndAlbumsAndTheirFullLists() throws Exception {
        // The search screen takes its query from this static field, so the field is set before the
        // screen is shown.
        AppConstants.searchQuery = "harbour";
        Fragment search = show(new SearchFragment(), R.string.search);
        RecyclerView songs = list(search, R.id.rv_search_songs);
        // Only the songs list is awaited; the artist and album lists are read right after it, so
        // their rows must already be bound by then.
        awaitCount(songs, 1);
        RecyclerView artists = list(search, R.id.rv_search_artist);
        RecyclerView albums = list(search, R.id.rv_search_albums);
        assertEquals(Arrays.asList("Harbour Bells"), titles(songs));
        assertEquals(Arrays.asList("Harbour Lights"), titles(artists));
        assertEquals(Arrays.asList("Harbour at Dusk"), titles(albums));
        assertEquals("(1)", ((TextView) search.getView().findViewById(R.id.tv_search_albums_tot)).getText().toString());

        // Artist and album rows react to a touch-based tap through their item touch listener,
        // while the song row further down takes performClick.
        tap(artists, 0);
        // The single matching artist has id "2", and opening it passes the artist type string as
        // the "type" extra.
        assertOpensSongs(R.string.artist, "2", "Harbour Lights");
        tap(albums, 0);
        assertOpensSongs(R.string.albums, "8", "Harbour at Dusk");
        // Playing from search queues just the tapped song, id 18, at position 0.
        row(songs, 0).performClick();
        assertPlays(Arrays.asList("18"), 0, true);

        // The section headers open separate result screens, which are found under the
        // search_artist and search_albums tags.
        search.getView().findViewById(R.id.tv_search_artist).performClick();
        RecyclerView artistResults = list(fragment(R.string.search_artist), R.id.rv_cat);
        awaitCount(artistResults, 1);
        assertEquals(Arrays.asList("Harbour Lights"), titles(artistResults));
        search.getView().findViewById(R.id.tv_search_albums).performClick();
        RecyclerView albumResults = list(fragment(R.string.search_albums), R.id.rv_albums);
        awaitCount(albumResults, 1);
        assertEquals(Arrays.asList("Harbour at Dusk"), titles(albumResults));
    }

    @Test
    public void albumsPageOnScrollAndOpenTheAlbumsSongs() throws Exception {
        // The albums list shows 10 albums on its first page, and the server holds 12 in total.
        RecyclerView albums = list(drawer(R.id.nav_albums, R.string.albums), R.id.rv_albums);
        awaitCount(albums, 10);
        // Fetching row 9, the last of the first page of 10, makes the list ask for page 2, which
        // adds the remaining 2 albums; the returned view is not used.
        row(albums, 9);
        awaitCount(albums, 12);
        // Row 11 is the last of the 12 albums, and its id "12" shows the tap maps to the full list
        // rather than to the first page.
        tap(albums, 11);
        assertOpensSongs(R.string.albums, "12", "Summer Meadow");
    }

    @Test
    public void artistsOpenTheirAlbumsWhichOpenAlbumOrArtistSongs() throws Exception {
        RecyclerView artists = list(drawer(R.id.nav_artist, R.string.artist), R.id.rv_cat);
        awaitCount(artists, 5);
        tap(artists, 0);
        Fragment artist = fragment(R.string.albums);
        // The artist screen's header carries the name of the artist tapped, which here is the
        // first row.
        assertEquals("Quiet Valley", ((TextView) artist.getView().findViewById(R.id.tv_artist)).getText().toString());
        RecyclerView albums = list(artist, R.id.rv_albums);
        awaitCount(albums, 3);
        assertEquals(Arrays.asList("Rain on the Roof", "Storm Passing", "Grey Afternoon"), titles(albums));
        // The second album of the artist, "Storm Passing", has id "6" and opens with the albums
        // type.
        tap(albums, 1);
        assertOpensSongs(R.string.albums, "6", "Storm Passing");
        // The all-songs link opens the artist's songs under the artist type with the artist's own
        // id, "1".
        artist.getView().findViewById(R.id.ll_artist_all_songs).performClick();
        assertOpensSongs(R.string.artist, "1", "Quiet Valley");
    }

    @Test
    public void categoriesFilterByNameAndOpenTheCategorysSongs() throws Exception {
        // Bottom bar index 2 is the categories grid.
        RecyclerView categories = list(bottomBar(2, R.string.categories), R.id.rv_cat);
        awaitCount(categories, 4);
        assertEquals(Arrays.asList("Rain", "Water", "Forest", "Night"), titles(categories)); // the grid asks for page 2: empty
        // awaitCount ignores loader rows, so this loop waits on the adapter's full count instead.
        // The loop ends once the empty page 2 has left exactly the 4 category rows and no loader
        // row.
        for (int i = 0; i < 600 && categories.getAdapter().getItemCount() != 4; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("no loader row after the last page", 4, categories.getAdapter().getItemCount());
        // The search box is the action view of the toolbar's search menu item.
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        searchView.setIconified(false);
        // With submit set to false, only the text-change path runs. The query "r" keeps Rain,
        // Water and Forest and drops Night.
        searchView.setQuery("r", false);
        awaitCount(categories, 3);
        assertEquals(Arrays.asList("Rain", "Water", "Forest"), titles(categories));
        // Position 1 of the filtered grid is Water, id "2", so a tap maps through the filter and
        // not to the unfiltered list.
        tap(categories, 1);
        assertOpensSongs(R.string.categories, "2", "Water");
    }

    @Test
    public void latestAndAllSongsPageOnScrollAndPlayTheList() throws Exception {
        // Bottom bar index 3 is the latest songs list.
        RecyclerView latest = list(bottomBar(3, R.string.latest), R.id.rv_latest);
        awaitCount(latest, 10);
        // Latest lists ids from 25 downward, so the first page holds 25 to 16. Tapping row 3
        // queues those 10 ids with play position 3.
        row(latest, 3).performClick();
        assertPlays(idRange(25, 16), 3, true);
        // Reaching the last loaded row loads the second page, taking the list to 20 rows (ids 25
        // to 6).
        row(latest, 9);
        awaitCount(latest, 20);
        assertEquals(idRange(25, 6), ids(AppConstants.playList)); // the queue follows the list it came from

        drawer(R.id.nav_home, R.string.dashboard); // no list takes a song change now: All songs gets it before its first page
        // A sticky Album with empty fields is posted while no song list is open.
        BusProvider.getBus().postSticky(new Album("", "", "", ""));
        RecyclerView all = list(drawer(R.id.nav_allsongs, R.string.all_songs), R.id.rv_song_by_cat);
        // The sticky Album has been removed by the time the All songs screen is on view.
        assertNull(BusProvider.getBus().getStickyEvent(Album.class));
        awaitCount(all, 10);
        row(all, 9);
        awaitCount(all, 20);
        row(all, 12).performClick();
        // All songs counts up from id 1, so after two pages the queue is ids 1 to 20, with
        // position 12 for the thirteenth row.
        assertPlays(idRange(1, 20), 12, true);
    }

    @Test
    public void serverPlaylistsListAndOpenTheirSongs() throws Exception {
        // Server playlists use the same rv_albums list id as the albums screen.
        RecyclerView playlists = list(drawer(R.id.nav_playlist, R.string.playlist), R.id.rv_albums);
        awaitCount(playlists, 3);
        assertEquals(Arrays.asList("Sleep", "Focus", "Relax by the Sea"), titles(playlists));
        // The third playlist opens SongByServerPlaylistActivity, with the Playlist2 object itself
        // passed as the serializable "item" extra.
        tap(playlists, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByServerPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", ((Playlist2) intent.getSerializableExtra("item")).getId());
    }

    @Test
    public void myPlaylistsRefuseABlankNameAddListOpenAndDelete() throws Exception {
        // A separate repository on the same application reads what the screen stored,
        // independently of the screen's own list.
        PlaylistRepository repository = new PlaylistRepository(app);
        Fragment mine = drawer(R.id.nav_myplaylist, R.string.myplaylist);
        RecyclerView playlists = list(mine, R.id.rv_myplaylist);
        mine.getView().findViewById(R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText("  ");
        // A name made of spaces is refused: the dialog stays open and nothing is stored.
        dialog.findViewById(R.id.button_addplay_add).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(repository.getPlaylists(true).isEmpty());
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText("Sleep");
        // A valid name closes the dialog, and the list shows the new playlist without being
        // reopened.
        dialog.findViewById(R.id.button_addplay_add).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Sleep"), titles(playlists));

        row(playlists, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByMyPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the stored playlist, so its id matches the repository's first
        // playlist.
        assertEquals(repository.getPlaylists(true).get(0).getId(), ((Playlist) intent.getSerializableExtra("item")).getId());

        // The delete button inside the row removes the playlist from storage and from the adapter,
        // and the empty view becomes visible.
        row(playlists, 0).findViewById(R.id.btn_delete).performClick();
        assertTrue(repository.getPlaylists(true).isEmpty());
        assertEquals(0, playlists.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.fl_empty).getVisibility());
        repository.close();
    }

    @Test
    public void favouritesDownloadsAndRecentListWhatWasStoredAndPlayIt() throws Exception {
        PlaylistRepository repository = new PlaylistRepository(app);
        // Favourites, downloads and recent songs are stored before their screens open, so each
        // screen reads them as it loads.
        repository.addToFavorites(song("4"));
        repository.addDownload(song("7"));
        repository.addRecentSong(song("5"), true);
        repository.addRecentSong(song("6"), true);
        // The downloads list is matched against files named by song id with .mp3 under the app's
        // temp folder on external storage. Only song 7 gets a file here.
        File temp = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/temp");
        assertTrue(temp.mkdirs() && new File(temp, "7.mp3").createNewFile());
        // The storage permission is granted before the downloads screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RecyclerView favourites = list(drawer(R.id.nav_favourite, R.string.favourite), R.id.rv_song_by_cat);
        // No awaitCount is used here: the favourites rows are already bound once the fragment
        // transaction has run.
        assertEquals(Arrays.asList("Song 4"), titles(favourites));
        row(favourites, 0).performClick();
        assertPlays(Arrays.asList("4"), 0, true);

        RecyclerView downloads = list(drawer(R.id.nav_downloads, R.string.downloads), R.id.rv_song_by_cat);
        awaitCount(downloads, 1);
        row(downloads, 0).performClick();
        assertPlays(Arrays.asList("7"), 0, false);
        // A downloaded song is queued with the path of its local file as its URL, and it plays
        // with the third assertPlays argument false, unlike the others.
        assertEquals(new File(temp, "7.mp3").getAbsolutePath(), AppConstants.playList.get(0).getUrl());

        // The bottom bar belongs to the dashboard, so Home is opened first.
        drawer(R.id.nav_home, R.string.dashboard);
        RecyclerView recent = list(bottomBar(1, R.string.recently_played), R.id.rv_recent);
        awaitCount(recent, 2);
        // Recent songs are listed newest first: 6 was added after 5.
        assertEquals(Arrays.asList("Song 6", "Song 5"), titles(recent));
        row(recent, 1).performClick();
        // Tapping Song 5, the second row, queues both recent songs with position 1.
        assertPlays(Arrays.asList("6", "5"), 1, true);
        repository.close();
    }

    @Test
    public void pagedListsAskAgainForAPageThatCouldNotLoadOffline() throws Exception {
        // Each paged list shows 10 rows first; the next count is what the second page brings the
        // list to (12 albums, 20 songs).
        pagesAgainAfterOffline(list(drawer(R.id.nav_albums, R.string.albums), R.id.rv_albums), 10, 12);
        pagesAgainAfterOffline(list(drawer(R.id.nav_allsongs, R.string.all_songs), R.id.rv_song_by_cat), 10, 20);
        drawer(R.id.nav_home, R.string.dashboard);
        pagesAgainAfterOffline(list(bottomBar(3, R.string.latest), R.id.rv_latest), 10, 20);
        // The album search screen uses the empty query set in setUp, and it pages like the albums
        // list: 10 rows, then 12.
        pagesAgainAfterOffline(list(show(new AlbumsFragment3(), R.string.search_albums), R.id.rv_albums), 10, 12);
    }

    @Test
    public void aSecondSearchSentBeforeTheFirstIsAnsweredShowsOnlyItsOwnResults() throws Exception {
        // The starting query is replaced by the two searches submitted below.
        AppConstants.searchQuery = "harbour";
        RecyclerView songs = list(show(new SearchFragment(), R.string.search), R.id.rv_search_songs);
        // "rain" and "wind" are both submitted before the looper runs. Only the two "wind" songs
        // may end up shown, whatever order the answers come back in.
        searchTwice("rain", "wind");
        awaitCount(songs, 2);
        assertEquals(Arrays.asList("Wind and Rain", "Wind in the Pines"), titles(songs));
        RecyclerView artists = list(show(new ArtistSearchFragment(), R.string.search_artist), R.id.rv_cat);
        // "l" would match more artists; only "Slow River", which matches "river", is expected.
        searchTwice("l", "river");
        awaitCount(artists, 1);
        assertEquals(Arrays.asList("Slow River"), titles(artists));
        RecyclerView albums = list(show(new AlbumsFragment3(), R.string.search_albums), R.id.rv_albums);
        searchTwice("o", "storm");
        awaitCount(albums, 1);
        assertEquals(Arrays.asList("Storm Passing"), titles(albums));
        RecyclerView songResults = list(show(new SongsFragment(), R.string.search_songs), R.id.rv_song_by_cat);
        searchTwice("rain", "wind");
        // The songs result screen has to end with the 2 "wind" songs, not the "rain" matches.
        awaitCount(songResults, 2);
    }

    @Test
    public void storedListsOpenedAgainPlayTheSongTapped() throws Exception {
        PlaylistRepository repository = new PlaylistRepository(app);
        repository.addToFavorites(song("4"));
        repository.addRecentSong(song("5"), true);
        repository.addDownload(song("2"));
        repository.addDownload(song("12"));
        File temp = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/temp");
        assertTrue(temp.mkdirs() && new File(temp, "12.mp3").createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The first play queues the favourites list as it stood with one song. Song 3 is then
        // added and the screen reopened, so the next tap has to queue the new list.
        row(list(drawer(R.id.nav_favourite, R.string.favourite), R.id.rv_song_by_cat), 0).performClick();
        repository.addToFavorites(song("3"));
        RecyclerView favourites = list(drawer(R.id.nav_favourite, R.string.favourite), R.id.rv_song_by_cat);
        row(favourites, 1).performClick();
        // The queue is compared with the titles as the reopened screen shows them, and position 1
        // is the row tapped.
        assertQueueIs(titles(favourites), 1);

        RecyclerView downloads = list(drawer(R.id.nav_downloads, R.string.downloads), R.id.rv_song_by_cat);
        awaitCount(downloads, 1);
        assertEquals(Arrays.asList("Song 12"), titles(downloads)); // not download 2, whose id is in "12.mp3"
        // After a play from downloads, song 3 is stored with its file, so the reopened list holds
        // 2 rows.
        row(downloads, 0).performClick();
        repository.addDownload(song("3"));
        assertTrue(new File(temp, "3.mp3").createNewFile());
        downloads = list(drawer(R.id.nav_downloads, R.string.downloads), R.id.rv_song_by_cat);
        awaitCount(downloads, 2);
        row(downloads, 1).performClick();
        assertQueueIs(titles(downloads), 1);

        drawer(R.id.nav_home, R.string.dashboard);
        RecyclerView recent = list(bottomBar(1, R.string.recently_played), R.id.rv_recent);
        awaitCount(recent, 1);
        row(recent, 0).performClick();
        repository.addRecentSong(song("6"), true);
        // Switching to Home and back makes the recent screen load again, this time with song 6
        // added.
        bottomBar(0, R.string.home);
        recent = list(bottomBar(1, R.string.recently_played), R.id.rv_recent);
        awaitCount(recent, 2);
        row(recent, 0).performClick();
        // The newest song, 6, is first, and the queue follows the reloaded list.
        assertQueueIs(Arrays.asList("Song 6", "Song 5"), 0);
        repository.addRecentSong(song("7"), true); // Home's recent row, loaded with Home, queues under the same name
        RecyclerView homeRecent = list(bottomBar(0, R.string.home), R.id.rv_home_recent);
        awaitCount(homeRecent, 3);
        row(homeRecent, 0).performClick();
        assertQueueIs(Arrays.asList("Song 7", "Song 6", "Song 5"), 0);
        repository.close();
    }

    /** The queue holds the songs with these titles and plays from position. */
    private static void assertQueueIs(List<String> titles, int position) {
        // Titles are compared rather than ids, so the expected list can come straight from a
        // screen's rows.
        List<String> queued = new ArrayList<>();
        for (Song song : AppConstants.playList) {
            queued.add(song.getTitle());
        }
        assertEquals(titles, queued);
        assertEquals(position, AppConstants.playPos);
    }

    /** Submits two searches from the screen's search box, the second before the first is answered. */
    private void searchTwice(String first, String second) {
        // The search box is the action view of the toolbar's search menu item on whichever screen
        // is showing.
        SearchView box = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // Passing true submits each query. No looper run happens between the two submits, so the
        // first request is still unanswered when the second one is sent.
        box.setQuery(first, true);
        box.setQuery(second, true);
    }

    /** The list's end is reached offline: no page and no loading row; online again, back at the end it shows next items. */
    private void pagesAgainAfterOffline(RecyclerView rows, int loaded, int next) throws Exception {
        // The first page has to be in place before the network goes away.
        awaitCount(rows, loaded);
        // The full adapter count, loader rows included, is kept to show that going offline adds
        // nothing at all.
        int shown = rows.getAdapter().getItemCount();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the app sees the device as offline; the earlier network
        // info is kept to restore it.
        shadowOf(network).setActiveNetworkInfo(null);
        scrollTo(rows, shown - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The count matches the saved full count, so no page and no loader row were added while
        // offline.
        assertEquals(shown, rows.getAdapter().getItemCount());
        shadowOf(network).setActiveNetworkInfo(online);
        // Scrolling back to the top and then to the end again gives the list a fresh arrival at
        // its end, which is what asks for the page that failed before.
        scrollTo(rows, 0);
        scrollTo(rows, shown - 1);
        awaitCount(rows, next);
    }

    /** Lays the list out 160 pixels high with the row at position in view, so that it can be away from its end. */
    private static void scrollTo(RecyclerView rows, int position) {
        // scrollToPosition only records the target; the list moves only once it is measured and
        // laid out.
        rows.scrollToPosition(position);
        // An exact 480 by 160 size holds only a few rows, so the list can sit away from its end.
        // Without this layout, every row could fit at once and the list would count as already at
        // its end.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 160);
    }

    /** Opens the drawer item as a tap on it does; gives the screen it shows. */
    private Fragment drawer(int item, int tag) {
        // The activity's own navigation listener is called with the menu item, as it would be for
        // a tap in the drawer.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(item));
        return fragment(tag);
    }

    /** Taps the dashboard's bottom bar item; gives the screen it shows. */
    private Fragment bottomBar(int index, int tag) {
        ((SpaceNavigationView) activity.findViewById(R.id.space)).changeCurrentItem(index);
        // The screen is looked up by the string that the bottom bar's handler uses as the
        // fragment's tag.
        return fragment(tag);
    }

    private Fragment show(Fragment screen, int tag) {
        // The tag string passed here is the same one that fragment() looks up.
        activity.showFragment(screen, activity.getString(tag), activity.getSupportFragmentManager());
        return fragment(tag);
    }

    /** The screen under the tag, once its transaction has run. */
    private Fragment fragment(int tag) {
        // Idling the main looper runs the pending fragment transaction; before it runs, the lookup
        // would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
        return screen;
    }

    private static RecyclerView list(Fragment screen, int id) {
        // The screen's view has to exist, which holds once fragment() has run its transaction.
        return (RecyclerView) screen.getView().findViewById(id);
    }

    /** A single tap on the row, as the screens' RecyclerItemClickListener sees it. */
    private static void tap(RecyclerView rows, int position) {
        // The tap lands at the middle of the row, in the list's own coordinates, which are the
        // ones dispatchTouchEvent expects.
        View row = row(rows, position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it counts as a
        // single tap rather than a long press or a scroll.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The titles of the item rows (not loader rows), in order. */
    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            // View type 0 is an item row; any other type, such as a loader row, is skipped.
            if (rows.getAdapter().getItemViewType(i) == 0) {
                titles.add(((TextView) row(rows, i).findViewById(R.id.tv_title)).getText().toString());
            }
        }
        return titles;
    }

    /** Runs the main looper (AsyncTasks, posts, filters) until the list shows count items (loader rows aside). */
    private static void awaitCount(RecyclerView rows, int count) throws InterruptedException {
        // The loop allows at most 600 rounds of 25 ms, about 15 seconds. The sleep gives
        // background threads time to finish their HTTP calls before the looper delivers their
        // results.
        for (int i = 0; i < 600 && items(rows) != count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the count is never reached, the test fails here with the count last seen.
        assertEquals(count, items(rows));
    }

    private static int items(RecyclerView rows) {
        int items = 0;
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            items += rows.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        return items;
    }

    /**
     * type is a string resource id, compared with the "type" extra as text, so albums and artist
     * screens are told apart by their title strings.
     */
    private void assertOpensSongs(int type, String id, String name) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(type), intent.getStringExtra("type"));
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(name, intent.getStringExtra("name"));
    }

    /** The ids from first to last, counting up or down. */
    private static List<String> idRange(int first, int last) {
        List<String> ids = new ArrayList<>();
        // The step is +1 when first is below last and -1 otherwise. For example, idRange(25, 16)
        // yields 25, 24 down to 16 (10 ids), and first equal to last yields one id.
        for (int i = first; ; i += first < last ? 1 : -1) {
            ids.add(String.valueOf(i));
            if (i == last) {
                return ids;
            }
        }
    }

    private static Song song(String id) {
        // The title is "Song " followed by the id, which is what the titles checks above compare
        // against.
        return new Song(id, "1", "Rain", "Artist", "", "", "", "Song " + id, "1:00", "", "0", "0", "0", "0");
    }
}
