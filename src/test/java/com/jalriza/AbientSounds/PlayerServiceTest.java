/*
 * Tests PlayerService's play, next, previous, stop and toggle actions, the now-playing panel that
 * BaseActivity shows, and MainActivity's stop on destroy. The service is built once per test with
 * Robolectric and driven by calling onStartCommand with action strings, then the static
 * PlayerService.player is inspected through ShadowMediaPlayer. setUp registers 60-second media for
 * three song URLs on a fresh CatalogueServer and puts songs with ids "1" to "3" in
 * AppConstants.playList, so queue positions 0 to 2 map to ids 1 to 3. Panel tests click
 * now-playing buttons on a Host activity and check the results through PlaylistRepository, which
 * tearDown closes.
 */
package com.jalriza.AbientSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.Album;
import app.model.Song;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;

import java.io.File;

import localserver.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** PlayerService's actions, BaseActivity's now-playing panel, and MainActivity's stop on destroy. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /** BaseActivity with storage permission granted. */
    public static class Host extends BaseActivity {
        /**
         * Returning true lets panel actions that need storage go ahead without a permission
         * request.
         */
        @Override
        public Boolean hasStoragePermission() {
            return true;
        }
    }

    /**
     * A condition await polls between looper runs.
     */
    private interface Check {
        boolean done();
    }

    private CatalogueServer server;
    private PlaylistRepository repository;
    private PlayerService service;
    private ActivityController<Host> host;

    @Before
    public void setUp() throws Exception {
        server = CatalogueServer.start(0);
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        AppConstants.playList.clear();
        for (int i = 1; i <= 3; i++) {
            // ShadowMediaPlayer needs media info for each data source before it can prepare it:
            // 60000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Song i has id i, title "Song i" and artist "Artist i" at url(i); the panel tests
            // assert on these.
            AppConstants.playList.add(new Song("" + i, "1", "Rain", "Artist " + i, url(i), "", "",
                    "Song " + i, "1:00", "", "0", "0", "0", "0"));
        }
        AppConstants.playPos = 0;
        AppConstants.isOnline = true;
        AppConstants.isNewList = false;
        AppConstants.songDownload = false;
        AppConstants.isLogged = false;
        AppConstants.userId = "";
        // The player is static, so a player from an earlier test is dropped before each test.
        PlayerService.player = null;
        BusProvider.getBus().removeAllStickyEvents();
        repository = new PlaylistRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (host != null) {
            // host is null in tests that never build the panel.
            host.pause().stop().destroy();
        }
        repository.close();
        server.stop();
    }

    private String url(int i) {
        // Must match the URLs registered with ShadowMediaPlayer, which source(i) builds from the
        // same string.
        return "http://127.0.0.1:" + server.port() + "/media/" + i + ".mp3";
    }

    private DataSource source(int i) {
        return DataSource.toDataSource(url(i));
    }

    private void send(String action) {
        if (service == null) {
            // The service is created on the first send and reused, so later actions act on the
            // same instance and player.
            service = Robolectric.setupService(PlayerService.class);
        }
        // Flags 0 and start id 1; idle then runs whatever the action posted to the main looper.
        service.onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The panel, showing the first song of the queue. */
    private Host panel() {
        host = Robolectric.buildActivity(Host.class).setup();
        // Fills the panel with the first queued song, so panel buttons act on song id "1".
        host.get().updateNowPlaying(AppConstants.playList.get(0), "test");
        return host.get();
    }

    /** Runs the main looper until the check holds (AsyncTask and download thread results). */
    private static void await(Check check) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; it returns quietly on timeout and the following
        // assertion reports it.
        for (int i = 0; i < 300 && !check.done(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playPlaysTheSongAtThePositionAndRecordsItAsRecent() {
        // Position 1 is the second song, so source(2) plays and id "2" heads the recent songs; the
        // new-list flag is cleared once played.
        AppConstants.playPos = 1;
        AppConstants.isNewList = true;
        send("action.ACTION_PLAY");
        assertTrue(PlayerService.player.isPlaying());
        assertEquals(source(2), shadowOf(PlayerService.player).getDataSource());
        assertFalse(AppConstants.isNewList);
        assertEquals("2", repository.getRecentSongs(true, "10").get(0).getId());
    }

    @Test
    public void nextPreviousAndTheEndOfASongMoveThroughTheQueueAndWrap() {
        // From the last position, next wraps to 0 (song 1); previous from 0 wraps to 2; previous
        // again goes to 1, and completion advances back to 2, playing source(3).
        AppConstants.playPos = 2;
        send("action.ACTION_NEXT");
        assertEquals(0, AppConstants.playPos);
        assertEquals(source(1), shadowOf(PlayerService.player).getDataSource());
        send("action.ACTION_PREVIOUS");
        assertEquals(2, AppConstants.playPos);
        send("action.ACTION_PREVIOUS");
        shadowOf(PlayerService.player).invokeCompletionListener();
        assertEquals(2, AppConstants.playPos);
        assertEquals(source(3), shadowOf(PlayerService.player).getDataSource());
    }

    @Test
    public void stopReleasesThePlayerAndEndsTheService() {
        // Stop releases the player, sets the static field to null and stops the service itself.
        send("action.ACTION_PLAY");
        send("action.ACTION_STOP");
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void panelShowsThePlayingSong() {
        // The host is resumed before play, so it receives the song-changed event and shows title,
        // artist and the pause label.
        host = Robolectric.buildActivity(Host.class).setup();
        AppConstants.playPos = 2;
        send("action.ACTION_PLAY");
        assertEquals("Song 3", ((TextView) host.get().findViewById(R.id.tv_np_title)).getText().toString());
        assertEquals("Artist 3", ((TextView) host.get().findViewById(R.id.tv_np_artist)).getText().toString());
        assertEquals(host.get().getString(R.string.np_pause), ((TextView) host.get().findViewById(R.id.btn_np_play)).getText().toString());

        host.pause().stop(); // a song list on top plays another song and takes the song-changed event
        AppConstants.playPos = 0;
        send("action.ACTION_PLAY");
        // With the sticky Album event removed, the resumed panel still shows Song 1, so it
        // refreshes from the current song when it returns.
        BusProvider.getBus().removeStickyEvent(Album.class);
        host.start().resume(); // Back
        assertEquals("Song 1", ((TextView) host.get().findViewById(R.id.tv_np_title)).getText().toString());
    }

    @Test
    public void favouriteToggleStoresAndRemoves() {
        Host activity = panel();
        // The first tap stores song "1" as a favourite and the second removes it.
        activity.findViewById(R.id.btn_np_favourite).performClick();
        assertTrue(repository.isFavorite("1"));
        activity.findViewById(R.id.btn_np_favourite).performClick();
        assertFalse(repository.isFavorite("1"));
    }

    @Test
    public void addToPlaylistStoresTheSongInTheChosenPlaylist() {
        // The stored playlist is item 0 of the chooser list, which the test clicks to add song
        // "1".
        repository.addPlaylist("Sleep", true);
        Host activity = panel();
        activity.findViewById(R.id.btn_np_add_playlist).performClick();
        ((AlertDialog) activity.dialog).getListView().performItemClick(null, 0, 0);
        String id = repository.getPlaylists(true).get(0).getId();
        assertEquals("1", repository.getPlaylistSongs(id, true).get(0).getId());
    }

    @Test
    public void downloadIsOfferedOnlyWhenAllowedAsksForStorageThenStoresFileAndRecord() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        View download = activity.findViewById(R.id.btn_np_download);
        // The download button stays hidden until AppConstants.songDownload is set and the panel is
        // updated again.
        assertEquals(View.GONE, download.getVisibility());
        AppConstants.songDownload = true;
        activity.updateNowPlaying(AppConstants.playList.get(0), "test");
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick(); // no storage yet: MainActivity asks for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with a granted result resumes the download, and the Downloads screen is
        // not opened.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.downloads)));
        await(new Check() {
            public boolean done() {
                return !repository.getDownloads().isEmpty();
            }
        });
        assertEquals("1", repository.getDownloads().get(0).getId());
        // The downloaded file lands in the app-named folder's temp directory on external storage,
        // named after the song id.
        File file = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/temp/1.mp3");
        assertTrue(file.length() > 0);
        main.pause().stop().destroy();
    }

    @Test
    public void ratingNeedsLoginThenShowsNewAverageAndTheUsersRating() throws Exception {
        final Host activity = panel();
        activity.findViewById(R.id.btn_np_rate).performClick();
        // Logged out, the rate button only shows the np_login_to_rate toast.
        assertEquals(activity.getString(R.string.np_login_to_rate), ShadowToast.getTextOfLatestToast());

        AppConstants.isLogged = true;
        AppConstants.userId = "1";
        // Logged in as user "1", the dialog sends a rating of 4 and the average text waits for
        // np_rating with "4".
        activity.findViewById(R.id.btn_np_rate).performClick();
        ((RatingBar) activity.dialog.findViewById(R.id.rb_np_rate)).setRating(4);
        ((AlertDialog) activity.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView average = (TextView) activity.findViewById(R.id.tv_np_rating);
        await(new Check() {
            public boolean done() {
                return average.getText().toString().equals(activity.getString(R.string.np_rating, "4"));
            }
        });
        assertEquals(activity.getString(R.string.np_rating, "4"), average.getText().toString());

        activity.findViewById(R.id.btn_np_rate).performClick();
        // Reopening the dialog loads this user's rating, so the bar becomes 4 once the answer
        // arrives.
        final RatingBar bar = (RatingBar) activity.dialog.findViewById(R.id.rb_np_rate);
        await(new Check() {
            public boolean done() {
                return bar.getRating() == 4f;
            }
        });
        assertEquals(4f, bar.getRating(), 0f);
    }

    @Test
    public void mainActivityDestroyStopsAPausedPlayer() {
        send("action.ACTION_PLAY");
        // Toggle pauses the playing player, so destroy must stop a player that exists but is not
        // playing.
        send("action.ACTION_TOGGLE");
        assertFalse(PlayerService.player.isPlaying());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Clearing started services leaves only what destroy sends, which is ACTION_STOP.
        shadowOf(app).clearStartedServices();
        main.pause().stop().destroy();
        assertEquals("action.ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
    }
}
