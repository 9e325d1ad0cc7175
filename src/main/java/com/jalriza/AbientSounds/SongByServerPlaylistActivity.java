package com.jalriza.AbientSounds;

import app.model.Playlist2;

/** The songs of a server playlist (extras "type", "item" = Playlist2), paged from the server; a tap plays them. */
public class SongByServerPlaylistActivity extends SongByCatActivity {

    private Playlist2 item() {
        return (Playlist2) getIntent().getSerializableExtra("item");
    }

    @Override
    protected String title() {
        return item().getName();
    }

    @Override
    protected void loadSongs() {
        listType = getIntent().getStringExtra("type") + item().getId();
        fetch(apiClient.buildRequest("playlist_songs", page, "", "", "", "", "", item().getId(), "", "", "", "", "", "", "", "", "", null));
    }
}
