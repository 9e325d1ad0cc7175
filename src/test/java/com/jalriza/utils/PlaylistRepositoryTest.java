/*
 * Exercises PlaylistRepository's recent songs, playlists, favourites and downloads on the
 * Robolectric application's storage, with a fresh repository per test that is closed afterwards.
 * Songs from song(id) carry values that differ by field, so the downloads test can tell every
 * column apart. ids reduces a result to its song ids for order-sensitive comparison.
 */
package com.jalriza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Playlist;
import app.model.Song;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRepositoryTest {

    /**
     * The downloads test replaces this with a new instance, so tearDown closes whichever one is
     * current.
     */
    private PlaylistRepository repo;

    @Before
    public void setUp() {
        repo = new PlaylistRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        repo.close();
    }

    private static Song song(String id) {
        // Each field has its own value, so two columns swapped on storing or reading would fail
        // the downloads test.
        return new Song(id, "c" + id, "cat", "art", "url" + id, "big", "small", "t" + id, "3:00", "d", "5", "4.5", "9", "2");
    }

    private static List<String> ids(ArrayList<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song s : songs) {
            ids.add(s.getId());
        }
        return ids;
    }

    @Test
    public void recentSongsAreNewestFirstMovedToTopLimitedAndSplitByKind() {
        repo.addRecentSong(song("1"), true);
        repo.addRecentSong(song("2"), true);
        repo.addRecentSong(song("3"), true);
        repo.addRecentSong(song("9"), false);
        // Trace: online 1, 2, 3, offline 9, then 1 again moves song 1 to the top without a second
        // copy, giving 1, 3, 2; the limit "2" keeps 1, 3; the offline list holds only 9.
        repo.addRecentSong(song("1"), true);

        assertEquals(Arrays.asList("1", "3", "2"), ids(repo.getRecentSongs(true, "10")));
        assertEquals(Arrays.asList("1", "3"), ids(repo.getRecentSongs(true, "2")));
        assertEquals(Arrays.asList("9"), ids(repo.getRecentSongs(false, "10")));
    }

    @Test
    public void playlistsAreSplitByKindAndKeepTheirSongs() {
        // addPlaylist returns every playlist of its kind in the order they were made, so after B
        // the list reads A, B.
        assertEquals("A", repo.addPlaylist("A", true).get(0).getName());
        repo.addPlaylist("Off", false);
        ArrayList<Playlist> online = repo.addPlaylist("B", true);
        assertEquals("A", online.get(0).getName());
        assertEquals("B", online.get(1).getName());
        assertEquals(1, repo.getPlaylists(false).size());
        assertEquals("Off", repo.getPlaylists(false).get(0).getName());

        String a = online.get(0).getId();
        repo.addToPlaylist(a, song("1"), true);
        repo.addToPlaylist(a, song("2"), true);
        // Adding song 1 a second time is ignored, leaving two songs.
        repo.addToPlaylist(a, song("1"), true);
        assertEquals(2, repo.getPlaylistSongs(a, true).size());
        repo.removeFromPlaylist(a, "1", true);
        // getPlaylists returns each playlist with its songs, so the removal shows there too.
        assertEquals(Arrays.asList("2"), ids(repo.getPlaylists(true).get(0).getSongs()));

        // Removing the playlist also drops its songs, so looking them up by its id gives an empty
        // list.
        repo.removePlaylist(a, true);
        assertEquals(1, repo.getPlaylists(true).size());
        assertEquals("B", repo.getPlaylists(true).get(0).getName());
        assertTrue(repo.getPlaylistSongs(a, true).isEmpty());
    }

    @Test
    public void favoritesHoldEachSongOnce() {
        repo.addToFavorites(song("1"));
        // The second add of song 1 is ignored; favourites stay in the order first added.
        repo.addToFavorites(song("1"));
        repo.addToFavorites(song("2"));
        assertEquals(Arrays.asList("1", "2"), ids(repo.getFavorites()));
        assertTrue(repo.isFavorite("1"));
        repo.removeFromFavorites("1");
        assertFalse(repo.isFavorite("1"));
        assertEquals(Arrays.asList("2"), ids(repo.getFavorites()));
    }

    @Test
    public void downloadsKeepEverySongFieldAcrossANewInstance() {
        repo.addDownload(song("7"));
        // Closing and opening a new instance proves the download was stored, not just held in
        // memory.
        repo.close();

        repo = new PlaylistRepository(RuntimeEnvironment.getApplication());
        ArrayList<Song> downloads = repo.getDownloads();
        assertEquals(1, downloads.size());
        Song s = downloads.get(0);
        assertEquals(Arrays.asList("7", "c7", "cat", "art", "url7", "big", "small", "t7", "3:00", "d", "5", "4.5", "9", "2"),
                Arrays.asList(s.getId(), s.getCatId(), s.getCatName(), s.getArtist(), s.getUrl(), s.getImageBig(),
                        s.getImageSmall(), s.getTitle(), s.getDuration(), s.getDescription(), s.getTotalRate(),
                        s.getAverageRating(), s.getViews(), s.getDownloads()));
    }
}
