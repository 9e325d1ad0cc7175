/*
 * Drives the song list screens, the song picker and the music library under Robolectric, checking
 * which song ids each screen lists and what a tap hands to assertPlays. Each test starts a local
 * CatalogueServer on a free port, points AppConstants.baseUrl at it and clears the shared
 * AppConstants lists. Screens are opened through open, then awaitCount pumps the main looper until
 * their background loads fill the list. Expected ids are computed from the catalogue.json test
 * resource. Device-side screens read the DeviceMedia provider, or NoMedia for the empty case.
 * PlaylistRepository seeds local playlists and reads back what the screens store.
 */
package com.jalriza.AbientSounds;

import static com.jalriza.AbientSounds.Checks.assertPlays;
import static com.jalriza.AbientSounds.Checks.ids;
import static com.jalriza.AbientSounds.Checks.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.browse.AlbumsFragment2;
import app.browse.MyPlaylistFragment2;
import app.browse.SongsFragment;
import app.model.Playlist;
import app.model.Playlist2;
import app.model.Song;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.PlaylistRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import localserver.CatalogueServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The song screens and the music library open, list, play and add. */
@RunWith(RobolectricTestRunner.class)
public class SongScreensTest {

    /**
     * Both the repository and every screen under test run in this one application, so playlists
     * seeded here are what the screens load.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistRepository repository = new PlaylistRepository(app);
    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is why baseUrl is built from
        // server.port() rather than a fixed number.
        server = CatalogueServer.start(0);
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        // These static fields outlive a single screen, so they are cleared to stop a play list or
        // album list left by an earlier test from satisfying an assertion.
        AppConstants.playList.clear();
        AppConstants.currentListType = "";
        AppConstants.offlineAlbums.clear();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and thread before the next test starts another one.
        server.stop();
    }

    @Test
    public void songByCatListsAlbumArtistAndCategorySongsAndPlaysThem() throws Exception {
        // Each pair is the screen's type extra and the catalogue field that must equal the id
        // extra "1" for a song to be listed, for example album_id for the albums type.
        String[][] kinds = {{app.getString(R.string.albums), "album_id"}, {app.getString(R.string.artist), "artist_id"},
                {app.getString(R.string.categories), "cat_id"}};
        for (String[] kind : kinds) {
            SongByCatActivity screen = open(SongByCatActivity.class, new Intent().putExtra("type", kind[0])
                    .putExtra("id", "1").putExtra("name", "One"));
            // Waiting for the expected size first means the following equality checks order, not
            // just loading progress.
            awaitCount(screen.songs, catalogueIds(kind[1], "1").size());
            assertEquals(catalogueIds(kind[1], "1"), ids(screen.songs));
        }
        // The banner type carries its songs in the intent, so the list needs no server lookup;
        // tapping row 1 should hand the player ids 8 and 9 with position 1.
        SongByCatActivity banner = open(SongByCatActivity.class, new Intent().putExtra("type", app.getString(R.string.banner))
                .putExtra("id", "1").putExtra("name", "B").putExtra("songs", new ArrayList<>(Arrays.asList(song("8"), song("9")))));
        awaitCount(list(banner), 2);
        row(list(banner), 1).performClick();
        assertPlays(Arrays.asList("8", "9"), 1, true);
    }

    @Test
    public void serverPlaylistListsItsSongsAndPlaysThem() throws Exception {
        // The expected order is the first playlist's songs array; join quotes string ids, so
        // ["3","5"] becomes "\"3\",\"5\"", then "3,5" after the replace, then ["3", "5"] after the
        // split.
        JSONArray songIds = catalogue().getJSONArray("playlists").getJSONObject(0).getJSONArray("songs");
        List<String> expected = Arrays.asList(songIds.join(",").replace("\"", "").split(","));
        // The server playlist screen is held as a SongByCatActivity, so list finds its rows under
        // the same view id.
        SongByCatActivity screen = open(SongByServerPlaylistActivity.class, new Intent()
                .putExtra("type", app.getString(R.string.playlist)).putExtra("item", new Playlist2("1", "P", "", "")));
        awaitCount(list(screen), expected.size());
        row(list(screen), 2).performClick();
        assertPlays(expected, 2, true);
    }

    @Test
    public void myPlaylistPlaysItsSongsAndRemovesOneOnLongPress() throws Exception {
        // addPlaylist returns the playlists of that kind, here only the new one, whose id keys the
        // songs added next.
        Playlist mine = repository.addPlaylist("Mine", true).get(0);
        repository.addToPlaylist(mine.getId(), song("1"), true);
        repository.addToPlaylist(mine.getId(), song("2"), true);
        SongByCatActivity screen = open(SongByMyPlaylistActivity.class, new Intent().putExtra("item", mine));
        awaitCount(list(screen), 2);
        // A long press on the first row removes song 1; the repository is checked before the list,
        // and the list must then shrink to the one remaining row.
        row(list(screen), 0).performLongClick();
        assertEquals(Arrays.asList("2"), ids(repository.getPlaylistSongs(mine.getId(), true)));
        awaitCount(list(screen), 1);
        row(list(screen), 0).performClick();
        assertPlays(Arrays.asList("2"), 0, true);
    }

    @Test
    public void offlinePlaylistPlaysFilesOpensAddAndReloadsOnReturn() throws Exception {
        Playlist off = repository.addPlaylist("Off", false).get(0);
        repository.addToPlaylist(off.getId(), song("1"), false);
        // The controller is kept so the test can pause and resume this same screen later.
        ActivityController<SongByOFFPlaylistActivity> controller = Robolectric.buildActivity(SongByOFFPlaylistActivity.class,
                new Intent(app, SongByOFFPlaylistActivity.class).putExtra("item", off)).setup();
        SongByOFFPlaylistActivity screen = controller.get();
        awaitCount(list(screen), 1);
        row(list(screen), 0).performClick();
        // The false flag is passed for this offline playlist, unlike the true passed for the
        // server-backed screens.
        assertPlays(Arrays.asList("1"), 0, false);

        // Menu item 1 must start Add2OfflinePlaylistActivity with the playlist id as the pid
        // extra.
        shadowOf(screen).clickMenuItem(1);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(Add2OfflinePlaylistActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(off.getId(), add.getStringExtra("pid"));
        // The song is added behind the screen's back, as the add screen would, so only a reload in
        // onPause/onResume can bring the list to two rows.
        repository.addToPlaylist(off.getId(), song("2"), false);
        controller.pause().resume();
        awaitCount(list(screen), 2);
    }

    @Test
    public void offlineAlbumAndArtistListTheirDeviceSongsAndPlayTheFiles() throws Exception {
        // Registering DeviceMedia under the "media" authority routes the screens' MediaStore
        // queries to its fixed rows.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        SongByCatActivity album = open(SongByOfflineActivity.class, new Intent().putExtra("type", app.getString(R.string.albums))
                .putExtra("id", "7").putExtra("name", "Dawn"));
        // Album 7 holds songs 1 and 2 in DeviceMedia.SONGS, so two rows are expected.
        awaitCount(list(album), 2);
        row(list(album), 1).performClick();
        assertPlays(Arrays.asList("1", "2"), 1, false);
        // The url comes from the _data column of song 2.
        assertEquals("/music/2.mp3", AppConstants.playList.get(1).getUrl());

        SongByCatActivity artist = open(SongByOfflineActivity.class, new Intent().putExtra("type", app.getString(R.string.artist))
                .putExtra("id", "3").putExtra("name", "Birds"));
        awaitCount(list(artist), 2);
        // Artist 3 is on songs 1 and 3, skipping song 2 from the same album.
        assertEquals(Arrays.asList("1", "3"), ids(artist.songs));
    }

    @Test
    public void selectSongRefusesNoneAndAddsTheTickedSongs() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        String pid = repository.addPlaylist("Off", false).get(0).getId();
        // The songs type lists all three device songs.
        SelectSongActivity screen = open(SelectSongActivity.class, new Intent().putExtra("pid", pid)
                .putExtra("type", app.getString(R.string.songs)));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.rv_select_song);
        awaitCount(rows, 3);
        View add = screen.findViewById(R.id.btn_select_add);
        // With nothing ticked, the add button must only show the error toast and leave the screen
        // open.
        add.performClick();
        assertEquals(app.getString(R.string.err_no_song_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Tapping the third row ticks song 3; add then stores just that song in the offline
        // playlist and closes the screen.
        row(rows, 2).performClick();
        add.performClick();
        assertEquals(Arrays.asList("3"), ids(repository.getPlaylistSongs(pid, false)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicLibraryAsksForStorageThenShowsItsPagesAndLoadsDeviceAlbums() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // The permission is not granted yet, so opening the library must request read access to
        // storage.
        OfflineMusicActivity screen = open(OfflineMusicActivity.class, new Intent());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test grants the permission and delivers the result itself, as the system would after
        // the dialog.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The pager shows three pages once access is granted.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.vp_offline_music)).getAdapter().getCount());
        // DeviceMedia.ALBUMS has one row, album 7 named Dawn, which the library loads into
        // AppConstants.offlineAlbums.
        awaitCount(AppConstants.offlineAlbums, 1);
        assertEquals("Dawn", AppConstants.offlineAlbums.get(0).getName());
    }

    @Test
    public void musicLibraryWithoutDeviceMediaShowsNoAlbums() throws Exception {
        // NoMedia answers every query with a null cursor; granting the permission before opening
        // lets the albums load start without a prompt.
        Robolectric.setupContentProvider(NoMedia.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        OfflineMusicActivity screen = open(OfflineMusicActivity.class, new Intent());
        View empty = page(screen, AlbumsFragment2.class).findViewById(R.id.fl_empty);
        // Polls for up to 600 rounds of 25 ms, about 15 seconds, until the empty view shows, then
        // checks its message.
        for (int i = 0; i < 600 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.err_no_albums_found),
                ((TextView) empty.findViewById(R.id.tv_empty_msg)).getText().toString());
    }

    @Test
    public void offlinePlaylistListsShowAPlaylistMadeElsewhereOnReturn() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The pid "1" refers to no playlist yet, so this screen opens on its empty view.
        ActivityController<Add2OfflinePlaylistActivity> add = Robolectric.buildActivity(Add2OfflinePlaylistActivity.class,
                new Intent(app, Add2OfflinePlaylistActivity.class).putExtra("pid", "1")).setup();
        ActivityController<OfflineMusicActivity> library = Robolectric.buildActivity(OfflineMusicActivity.class).setup();
        ((ViewPager) library.get().findViewById(R.id.vp_offline_music)).setCurrentItem(2, false);
        // The third page is selected first so that MyPlaylistFragment2 is attached and page can
        // find its view.
        View mine = page(library.get(), MyPlaylistFragment2.class);
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.fl_empty).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.fl_empty).getVisibility());
        // The playlist is made outside both screens, so each must pick it up on resume and swap
        // its empty view for its list.
        repository.addPlaylist("Off", false);
        add.pause().resume();
        library.pause().resume();
        assertEquals(View.GONE, add.get().findViewById(R.id.fl_empty).getVisibility());
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.rv_add_2_offplay).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rv_myplaylist).getVisibility());
    }

    /** The view of the music library's page of this class. */
    private static View page(AppCompatActivity library, Class<?> page) {
        // Returns the view of the first attached fragment of the class; an AssertionError naming
        // the class is thrown when none is attached.
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(page.getName());
    }

    @Test
    public void songsFragmentPagesTheSongSearchAndPlays() throws Exception {
        // The fragment is expected to search for this text; catalogueIds with the name key gives
        // the songs whose name contains it.
        AppConstants.searchQuery = "a";
        List<String> expected = catalogueIds("name", "a"); // two pages: 11 to 20 songs
        // Guards the catalogue resource so the search spans exactly two pages of 10.
        assertTrue(expected.size() > 10 && expected.size() <= 20);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SongsFragment songs = new SongsFragment();
        // commitNow attaches the fragment at once, so its list view can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, songs).commitNow();
        RecyclerView rows = (RecyclerView) host.findViewById(R.id.rv_song_by_cat);
        // The first page holds 10 songs.
        awaitCount(rows, 10);
        row(rows, 9); // the list asks for page 2 once its last rows show
        awaitCount(rows, expected.size());
        // Row 11 is on the second page.
        row(rows, 11).performClick();
        assertPlays(expected, 11, true);
        awaitCount(rows, expected.size()); // the empty page 3 takes the loading row away

        MenuBuilder menu = new MenuBuilder(host); // a second search on the screen pages again from page 1
        // The host has no options menu, so the fragment inflates its search item into a hand-made
        // MenuBuilder; setQuery with true submits the text "l".
        songs.onCreateOptionsMenu(menu, host.getMenuInflater());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("l", true);
        for (int i = 0; i < 600 && size(rows) < 10; i++) { // page 1 (page 2 may follow at once)
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        row(rows, 9);
        // The new search must fill the list with every song whose name contains "l".
        awaitCount(rows, catalogueIds("name", "l").size());
    }

    /** Opens the screen with the extras and lets it settle. */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent extras) {
        // The extras are copied onto an explicit intent for the screen; setup runs create, start
        // and resume, and one idle runs work already posted, while loads still in flight are left
        // to awaitCount.
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(SongByCatActivity screen) {
        // Every SongByCatActivity variant shows its songs in the list with this id.
        return (RecyclerView) screen.findViewById(R.id.rv_song_by_cat);
    }

    /** Runs the main looper (AsyncTasks, posts) until the list or the adapter holds count items. */
    private static void awaitCount(Object items, int count) throws InterruptedException {
        // Up to 600 rounds of 25 ms, about 15 seconds; the sleep gives background threads time to
        // finish, and idle then runs the results they posted; on timeout the final assert reports
        // the actual size.
        for (int i = 0; i < 600 && size(items) != count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, size(items));
    }

    private static int size(Object items) {
        if (items instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) items).getAdapter();
            // -1 stands for "no adapter yet", which never equals a count, so waiting goes on until
            // the adapter is set.
            return adapter == null ? -1 : adapter.getItemCount();
        }
        // Anything other than a RecyclerView must be a Collection, or the cast throws.
        return ((Collection<?>) items).size();
    }

    private static Song song(String id) {
        // The url follows the /music/<id>.mp3 pattern of the DeviceMedia rows, and the title is
        // "Song " plus the id.
        return new Song(id, "1", "C", "A", "/music/" + id + ".mp3", "", "", "Song " + id, "1:00", "", "0", "0", "0", "0");
    }

    private static JSONObject catalogue() throws Exception {
        // The catalogue is read afresh from the test classpath on each call.
        return new JSONObject(new String(SongScreensTest.class.getResourceAsStream("/catalogue.json").readAllBytes(), "UTF-8"));
    }

    /** The catalogue's song ids whose key equals value (the name: contains it). */
    private static List<String> catalogueIds(String key, String value) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray songs = catalogue().getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            // The name key matches by substring with only the catalogue side lower-cased, so value
            // must be lower case: "a" matches "Rain", "A" would not; every other key needs an
            // exact match.
            if (key.equals("name") ? song.getString(key).toLowerCase().contains(value) : song.getString(key).equals(value)) {
                ids.add(song.getString("id"));
            }
        }
        return ids;
    }

    /** A MediaStore that gives no cursor. */
    public static class NoMedia extends DeviceMedia {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null cursor is what the library sees when the device gives no media.
            return null;
        }
    }

    /** The device's MediaStore: three songs (albums 7 and 8, artists 3 and 4) and album 7. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * These lists give the order of each row's fields, so a column name maps to its value by
         * index.
         */
        static final List<String> SONG_COLUMNS = Arrays.asList("_id", "title", "artist", "_data", "duration", "album_id", "artist_id");
        static final Object[][] SONGS = {{1L, "Dawn Chorus", "Birds", "/music/1.mp3", 61000L, 7L, 3L},
                {2L, "Night Rain", "Rain", "/music/2.mp3", 120000L, 7L, 4L}, {3L, "Creek", "Birds", "/music/3.mp3", 90000L, 8L, 3L}};
        static final List<String> ALBUM_COLUMNS = Arrays.asList("_id", "album", "artist", "album_art", "numsongs");
        static final Object[][] ALBUMS = {{7L, "Dawn", "Birds", "", 2}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A path containing "albums" selects the album table; any other path is a song query.
            boolean albums = uri.getPath().contains("albums");
            List<String> columns = albums ? ALBUM_COLUMNS : SONG_COLUMNS;
            // The cursor's columns follow the caller's projection, so every projected column must
            // be one of the listed names.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : albums ? ALBUMS : SONGS) {
                // Selection is read as a single column=value filter: the text before "=" names the
                // column, and its value as a string must equal args[0]; "album_id=?" with {"7"}
                // keeps songs 1 and 2, since String.valueOf(7L) is "7".
                if (selection == null || String.valueOf(row[columns.indexOf(selection.split("=")[0])]).equals(args[0])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row[columns.indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        // read-only: nothing else is asked of it
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
