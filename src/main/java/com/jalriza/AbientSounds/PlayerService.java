package com.jalriza.AbientSounds;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;

import app.model.Album;
import app.model.Song;

/**
 * Plays AppConstants.playList at AppConstants.playPos (a stream URL when AppConstants.isOnline, a
 * file path otherwise) and goes on with the next song at the end of each. Actions:
 * action.ACTION_PLAY, ACTION_STOP, and the panel's ACTION_TOGGLE, ACTION_NEXT, ACTION_PREVIOUS
 * (both wrap around the queue) and ACTION_SEEKTO (extra "pos", in ms). Each change of song or
 * play state is posted on the bus as the sticky Album event.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static MediaPlayer player;
    /** Whether player has its song prepared, so that it may be paused, resumed or stopped. */
    private boolean prepared;
    private PlaylistRepository repository;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new PlaylistRepository(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "action.ACTION_PLAY":
                AppConstants.isNewList = false;
                play();
                break;
            case "action.ACTION_TOGGLE":
                if (!prepared) {
                    play();
                } else {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                    songChanged();
                }
                break;
            case "action.ACTION_NEXT":
                move(1);
                break;
            case "action.ACTION_PREVIOUS":
                move(-1);
                break;
            case "action.ACTION_SEEKTO":
                if (prepared) {
                    player.seekTo(intent.getIntExtra("pos", 0));
                }
                break;
            case "action.ACTION_STOP":
                release();
                songChanged();
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        repository.close();
        super.onDestroy();
    }

    /** Starts the song at playPos and adds it to the recent songs (online or offline by isOnline). */
    private void play() {
        if (AppConstants.playList.isEmpty()) {
            return;
        }
        if (AppConstants.playPos >= AppConstants.playList.size()) {
            AppConstants.playPos = 0;
        }
        Song song = AppConstants.playList.get(AppConstants.playPos);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        try {
            player.setDataSource(song.getUrl());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        repository.addRecentSong(song, AppConstants.isOnline);
        songChanged();
    }

    private void move(int step) {
        int size = AppConstants.playList.size();
        if (size > 0) {
            AppConstants.playPos = ((AppConstants.playPos + step) % size + size) % size;
            play();
        }
    }

    private void release() {
        if (player != null) {
            if (prepared) {
                player.stop();
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void songChanged() {
        BusProvider.getBus().postSticky(new Album("", "", "", ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        songChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        move(1);
    }

    /** A song that cannot be played stays stopped (no completion, so no run through the queue). */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        return true;
    }
}
