/*
 * Abstract base for the main screen. onCreate builds the toolbar and drawer toggle and wires the
 * now-playing panel, whose views mirror AppConstants.playList at AppConstants.playPos and the
 * static PlayerService.player. Playback buttons and the seek bar send action intents to
 * PlayerService. Favourite, add-to-playlist and download go through a PlaylistRepository opened in
 * onCreate and closed in onDestroy, while rating uses UserRateTask and RateSubmitTask. Between
 * onStart and onStop the activity is on the event bus and a main-thread ticker moves the seek bar;
 * a download that hasStoragePermission defers is finished by downloadAfterGrant.
 */
package com.jalriza.AbientSounds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;

import app.adapter.ImageLoader;
import app.model.Album;
import app.model.Playlist;
import app.model.Song;
import app.remote.callback.RateCallback;
import app.remote.task.RateSubmitTask;
import app.remote.task.UserRateTask;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * The frame of the main screen: toolbar, drawer (navigationView) and the SlidingUpPanelLayout
 * whose panel shows the song of the play queue and controls PlayerService, with favourite,
 * add-to-playlist, download and rating actions.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Both are looked up in onCreate and stay null until then.
     */
    protected NavigationView navigationView;
    protected SlidingUpPanelLayout slidingUpPanel;
    /** The dialog on screen (the panel's rating or add-to-playlist dialog), or null. */
    protected Dialog dialog;
    /**
     * Created with the activity itself, so it exists before onCreate, but its loads use the
     * layout's views and must run after onCreate.
     */
    protected StartupLoader startupLoader = new StartupLoader();

    /**
     * Opened in onCreate and closed in onDestroy; the download worker thread also calls
     * addDownload on it.
     */
    private PlaylistRepository repository;
    /** The song the panel shows. */
    private Song song;
    /** The song whose download waits for the storage answer, or null. */
    private Song waitingDownload;
    private ImageView image;
    private TextView title, artist, rating;
    private Button play, favourite, download;
    private SeekBar seekBar;
    /**
     * Bound to the main looper so the ticker runs on the UI thread, where it may touch the seek
     * bar.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Moves the seek bar with the playing song, once a second while the screen is started. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // PlayerService.player is static and null until the service has made a player; a
            // paused player also leaves the bar where it is.
            MediaPlayer player = PlayerService.player;
            if (player != null && player.isPlaying()) {
                // The maximum is reset on each tick because a new song brings a new duration;
                // MediaPlayer reports both values in milliseconds, the same unit the seek action
                // later receives.
                seekBar.setMax(player.getDuration());
                seekBar.setProgress(player.getCurrentPosition());
            }
            // Reposts itself on every tick, so the single post in onStart keeps it going until
            // onStop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /** Loads what the screen shows once it may start: the banner ad, and the queued song in the panel. */
    public class StartupLoader {
        /**
         * Both entry points run the same load.
         */
        public void loadAfterAuth() {
            load();
        }

        public void loadWithoutAuth() {
            load();
        }

        private void load() {
            // A fresh ApiClient places its ad into the ll_np_ad container of this layout.
            new ApiClient(BaseActivity.this).loadAd(findViewById(R.id.ll_np_ad));
            showQueuedSong();
        }
    }

    /** True when the app may write to external storage; otherwise asks for it and gives false. */
    public abstract Boolean hasStoragePermission();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is open.
        toggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        slidingUpPanel = findViewById(R.id.slidingUpPanel);
        repository = new PlaylistRepository(this);
        image = findViewById(R.id.iv_np_image);
        title = findViewById(R.id.tv_np_title);
        artist = findViewById(R.id.tv_np_artist);
        rating = findViewById(R.id.tv_np_rating);
        play = findViewById(R.id.btn_np_play);
        favourite = findViewById(R.id.btn_np_favourite);
        download = findViewById(R.id.btn_np_download);
        seekBar = findViewById(R.id.sb_np);

        // All seven panel buttons share panelClick, which tells them apart by view id.
        int[] buttons = {R.id.btn_np_play, R.id.btn_np_next, R.id.btn_np_previous, R.id.btn_np_favourite,
                R.id.btn_np_add_playlist, R.id.btn_np_download, R.id.btn_np_rate};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(panelClick);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The seek is sent only when the finger lifts, so a drag produces one seek to the
                // final position rather than one per progress change.
                sendToPlayer("action.ACTION_SEEKTO", bar.getProgress());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers the sticky song event at once, so onSongChanged may already run
        // here.
        BusProvider.getBus().register(this);
        // A list screen on top may have taken the song-changed event while this one was stopped.
        showQueuedSong();
        // Started here and stopped in onStop, so the bar moves only while the screen is visible.
        handler.post(ticker);
    }

    @Override
    protected void onStop() {
        // Removed first so that no tick touches views after the screen stops.
        handler.removeCallbacks(ticker);
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        repository.close();
        super.onDestroy();
    }

    /** Launch work before the start data: shows the queued song in the panel. */
    public void startLaunchTasks() {
        showQueuedSong();
    }

    /** Launch work after the start data: the panel closes to its bar, leaving the screen in view. */
    public void finishLaunchTasks() {
        slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /** Shows the song in the panel: image, title, artist, rating, favourite and play state. */
    public void updateNowPlaying(Song song, String from) {
        // Kept so the panel actions (favourite, playlist, download, rate) act on the song shown,
        // not on whatever the queue holds later.
        this.song = song;
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        rating.setText(getString(R.string.np_rating, song.getAverageRating()));
        ImageLoader.load(image, song.getImageBig());
        // The play label reflects the player's state at this moment and changes again only when
        // this method runs again.
        boolean playing = PlayerService.player != null && PlayerService.player.isPlaying();
        play.setText(playing ? R.string.np_pause : R.string.np_play);
        // The favourite label asks the repository each time, so it flips once the favourite button
        // has changed the stored state and called this method.
        favourite.setText(repository.isFavorite(song.getId()) ? R.string.np_fav_remove : R.string.np_fav_add);
        // Download shows only when downloads are enabled and the app is online; if either flag is
        // false the button is hidden and gives up its space (GONE).
        download.setVisibility(AppConstants.songDownload && AppConstants.isOnline ? View.VISIBLE : View.GONE);
    }

    /** PlayerService's sticky "song changed" event; the song lists remove it, not the panel. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongChanged(Album event) {
        // The Album the event carries is not read; its arrival only triggers a refresh from the
        // queue.
        showQueuedSong();
    }

    private void showQueuedSong() {
        // With an empty queue, or a position past its end, nothing is shown and the panel keeps
        // the song it had; for example, size 0 with playPos 0 fails this test.
        if (AppConstants.playPos < AppConstants.playList.size()) {
            updateNowPlaying(AppConstants.playList.get(AppConstants.playPos), "player");
        }
    }

    private void sendToPlayer(String action, int pos) {
        // Every panel command is a startService intent to PlayerService with an action and a "pos"
        // extra; only seeking sends a real position, the other commands send 0.
        startService(new Intent(this, PlayerService.class).setAction(action).putExtra("pos", pos));
    }

    private final View.OnClickListener panelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_np_play) {
                sendToPlayer("action.ACTION_TOGGLE", 0);
            } else if (id == R.id.btn_np_next) {
                sendToPlayer("action.ACTION_NEXT", 0);
            } else if (id == R.id.btn_np_previous) {
                sendToPlayer("action.ACTION_PREVIOUS", 0);
            } else if (song == null) {
                return;
            } else if (id == R.id.btn_np_favourite) {
                if (repository.isFavorite(song.getId())) {
                    repository.removeFromFavorites(song.getId());
                } else {
                    repository.addToFavorites(song);
                }
                // Redraws the panel so the favourite label matches the new state.
                updateNowPlaying(song, "panel");
            } else if (id == R.id.btn_np_add_playlist) {
                showPlaylists(song);
            } else if (id == R.id.btn_np_download) {
                if (hasStoragePermission()) {
                    download(song);
                } else {
                    // hasStoragePermission has asked for storage, and the song waits here for
                    // downloadAfterGrant; a second tap before the answer replaces it.
                    waitingDownload = song;
                }
            } else if (id == R.id.btn_np_rate) {
                showRating(song);
            }
        }
    };

    /** Lists My playlists; the tapped one gets the song. */
    private void showPlaylists(final Song target) {
        final ArrayList<Playlist> playlists = repository.getPlaylists(true);
        // With no playlist to offer, a toast replaces the dialog.
        if (playlists.isEmpty()) {
            toast(getString(R.string.np_no_playlists));
            return;
        }
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        dialog = new AlertDialog.Builder(this).setTitle(R.string.np_add_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // which is the tapped row's index, and names was filled in the same order
                        // as playlists, so the index picks the matching playlist.
                        repository.addToPlaylist(playlists.get(which).getId(), target, true);
                        toast(getString(R.string.np_added));
                    }
                }).create();
        dialog.show();
    }

    /** After the storage answer: downloads the song that waited for it if granted, and says whether it did. */
    protected boolean downloadAfterGrant(int[] grantResults) {
        Song waiting = waitingDownload;
        // Cleared before the checks, so each storage answer consumes the waiting song once,
        // whether it is granted or not.
        waitingDownload = null;
        // An empty grantResults, as when the request was interrupted, counts as a refusal.
        if (waiting == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        download(waiting);
        return true;
    }

    /**
     * Fetches the song off the main thread into the folder DownloadsFragment reads
     * (external storage/app name/temp/id.mp3) and records it once the file is complete.
     */
    private void download(final Song target) {
        // For a song with id 42 the file is <external storage>/<app_name>/temp/42.mp3, so a second
        // download of the same id writes to the same file.
        final File file = new File(Environment.getExternalStorageDirectory(),
                getString(R.string.app_name) + File.separator + "temp" + File.separator + target.getId() + ".mp3");
        toast(getString(R.string.np_downloading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays the failure message unless every step up to addDownload completes.
                int message = R.string.np_download_failed;
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(target.getUrl()).build()).execute();
                    if (response.isSuccessful()) {
                        // Creates the <app_name>/temp folders if they do not exist yet.
                        file.getParentFile().mkdirs();
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                        // The download is recorded only after the whole body has been written and
                        // the sink closed.
                        repository.addDownload(target);
                        message = R.string.np_downloaded;
                    }
                    response.close();
                } catch (Exception e) {
                    // Any exception, whether from the network, the file or a bad URL, ends with
                    // the failure toast.
                    e.printStackTrace();
                }
                final int shown = message;
                // The toast is posted back to the UI thread because this code runs on the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(getString(shown));
                    }
                });
            }
        }).start();
    }

    /** Shows the user's rating of the song; Submit sends a new one and the panel shows the new average. */
    private void showRating(final Song target) {
        // Rating needs a logged-in user, whose id goes into both rating requests.
        if (!AppConstants.isLogged) {
            toast(getString(R.string.np_login_to_rate));
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.layout_dialog_rate, null);
        final RatingBar bar = view.findViewById(R.id.rb_np_rate);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.np_rate).setView(view)
                .setPositiveButton(R.string.np_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Sends the stars chosen when Submit is tapped, truncated to a whole
                        // number: 3.5 stars go out as "3".
                        new RateSubmitTask(new RateCallback() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onResult(String result, String status, String message, int rate) {
                                // On status "1", rate carries the new average, which is written
                                // into the song.
                                if ("1".equals(status)) {
                                    target.setAverageRating(String.valueOf(rate));
                                    // The label changes only if the panel still shows this same
                                    // Song object; otherwise only the object itself is updated.
                                    if (target == song) {
                                        rating.setText(getString(R.string.np_rating, target.getAverageRating()));
                                    }
                                }
                                // Any server message is shown, whether the rating succeeded or
                                // not.
                                if (!message.isEmpty()) {
                                    toast(message);
                                }
                            }
                        }, rateRequest("song_rating", target, String.valueOf((int) bar.getRating()))).execute();
                    }
                }).create();
        dialog.show();
        // Runs after the dialog is up, so the user's stored rating may arrive while they are
        // already choosing.
        new UserRateTask(new RateCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onResult(String result, String status, String message, int rate) {
                // The stored rating fills the stars only while the user has chosen none.
                if (bar.getRating() == 0) {
                    bar.setRating(rate);
                }
            }
        }, rateRequest("user_rating", target, "")).execute();
    }

    private RequestBody rateRequest(String method, Song target, String rate) {
        // A positional request: the song id and the user id sit in fixed slots, and rate fills its
        // own slot with "" for user_rating or the chosen stars for song_rating.
        return new ApiClient(this).buildRequest(method, 0, "", "", "", "", "", "", target.getId(),
                AppConstants.userId, "", "", "", "", rate, "", "", "");
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
