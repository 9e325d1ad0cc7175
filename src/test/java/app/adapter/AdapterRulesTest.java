/*
 * Robolectric tests of the list adapters' rules: filtering, the trailing loader row, the
 * playing-song mark, tap positions and playlist deletion. Each test builds an adapter over a list
 * it keeps, changes that list or the filter, and checks item counts, view types and freshly bound
 * rows. Filtering is waited for by idling the main looper, and the shared play queue is reset
 * after each test.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.PlaylistRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.Album;
import app.model.Artist;
import app.model.Playlist;
import app.model.Song;
import app.callback.AdapterCallback;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the callbacks heard: tapped positions, and "update" for onUpdate. */
    private final ArrayList<String> heard = new ArrayList<>();
    private final AdapterCallback callback = new AdapterCallback() {
        @Override
        public void onItemClick(int position) {
            heard.add(String.valueOf(position));
        }

        @Override
        public void onUpdate() {
            heard.add("update");
        }
    };

    /**
     * AppConstants.playList and playPos are static, so a queue set by one test would otherwise
     * carry into the next.
     */
    @After
    public void emptyQueue() {
        AppConstants.playList = new ArrayList<>();
        AppConstants.playPos = 0;
    }

    /** Runs the adapter's filter and waits until its result is published on the main thread. */
    private static void filter(FilterAdapter<?> adapter, String text) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag the method can read.
        final boolean[] done = {false};
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Waits up to 400 rounds of 5 ms, about two seconds; the result is only published when the
        // paused main looper is idled.
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("filter finished", done[0]);
    }

    private RowAdapter.Row row(RowAdapter<?> adapter, int position) {
        // Creates a row of the view type the adapter gives for the position, then binds it.
        RowAdapter.Row row = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(row, position);
        return row;
    }

    private static Album album(String name) {
        return new Album(name, name, "", "");
    }

    private static Song song(String id, String title) {
        return new Song(id, "1", "c", "artist", "url", "", "", title, "3:00", "", "0", "0", "0", "0");
    }

    @Test
    public void filterNarrowsByNameFollowsAppendsAndEmptyTextShowsAll() throws Exception {
        ArrayList<Album> albums = new ArrayList<>(Arrays.asList(album("Rain on the Roof"), album("Tides"), album("Storm")));
        AlbumsAdapter adapter = new AlbumsAdapter(context, albums, true);

        // "TID" matches only "Tides", so matching ignores case, and the count of 1 shows no loader
        // row while a filter is active.
        filter(adapter, "TID");
        assertEquals(1, adapter.getItemCount());
        assertEquals("Tides", adapter.getItem(0).getName());

        // the screen appends a page to its own list and notifies
        albums.add(album("Low tide"));
        adapter.notifyDataSetChanged();
        // The appended "Low tide" also matches "TID", so the filtered view takes in items added to
        // the screen's list.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Low tide", adapter.getItem(1).getName());

        filter(adapter, "");
        assertEquals(5, adapter.getItemCount()); // four albums and the loader row
        // Clearing the filter restores the list's own order, with the appended album last.
        assertEquals("Storm", adapter.getItem(2).getName());
    }

    @Test
    public void loaderRowFollowsTheItemsUntilHidden() {
        ArrayList<Album> albums = new ArrayList<>(Arrays.asList(album("A"), album("B"), album("C")));
        AlbumsAdapter adapter = new AlbumsAdapter(context, albums, true);
        // Three albums plus the loader row, which sits at position 3.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.isLoaderPosition(3));
        assertFalse(adapter.isLoaderPosition(2));
        assertEquals(RowAdapter.LOADER, adapter.getItemViewType(3));

        adapter.hideLoader();
        assertEquals(3, adapter.getItemCount());
        assertFalse(adapter.isLoaderPosition(3));
        albums.add(album("D"));
        // Once hidden, the count follows the list directly: adding D raises it to 4 without any
        // notify.
        assertEquals(4, adapter.getItemCount());

        // Built with false, the adapter shows no loader row at all.
        assertEquals(3, new AlbumsAdapter(context, new ArrayList<>(albums.subList(0, 3)), false).getItemCount());
    }

    @Test
    public void artistLoaderShowsOnlyAfterAFullPage() {
        ArrayList<Artist> artists = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            artists.add(new Artist("" + i, "Artist " + i, "", ""));
        }
        ArtistAdapter adapter = new ArtistAdapter(context, artists);
        // With ten artists the loader row appears at position 10.
        assertTrue(adapter.isLoaderPosition(10));
        assertEquals(11, adapter.getItemCount());

        artists.add(new Artist("10", "Last", "", ""));
        // With eleven artists there is no loader row, so the count stays 11.
        assertFalse(adapter.isLoaderPosition(11));
        assertEquals(11, adapter.getItemCount());
    }

    @Test
    public void songRowsLoadOnNullMarkThePlayingSongAndTapGivesTheListPosition() throws Exception {
        Song a = song("1", "Alpha");
        Song b = song("2", "Beta");
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(a, b, null));
        SongAdapter adapter = new SongAdapter(context, songs, callback, "online");
        // A null at the end of the song list is shown as the loader row.
        assertEquals(RowAdapter.LOADER, adapter.getItemViewType(2));

        AppConstants.playList = new ArrayList<>(Arrays.asList(a, b));
        // playPos 1 marks Beta as playing, so Alpha's row at position 0 hides the mark.
        AppConstants.playPos = 1;
        assertEquals(View.GONE, row(adapter, 0).playing.getVisibility());

        filter(adapter, "bet");
        RowAdapter.Row beta = row(adapter, 0);
        assertEquals(View.VISIBLE, beta.playing.getVisibility());
        // Filtered, Beta is row 0, yet the tap reports 1, its position in the full list.
        beta.itemView.performClick();
        assertEquals(Arrays.asList("1"), heard);
    }

    @Test
    public void deleteRemovesTheShownPlaylistOfItsKindAndReports() throws Exception {
        PlaylistRepository repo = new PlaylistRepository(context);
        // Two online playlists and an offline one with the same name as an online one.
        repo.addPlaylist("Rock", true);
        repo.addPlaylist("Jazz", true);
        repo.addPlaylist("Jazz", false);
        ArrayList<Playlist> playlists = repo.getPlaylists(true);
        PlaylistAdapter adapter = new PlaylistAdapter(context, playlists, callback, true);

        filter(adapter, "jazz");
        // Deleting filtered row 0 removes the online Jazz from the shown list and the database,
        // leaves the offline Jazz in place, and calls onUpdate once.
        row(adapter, 0).delete.performClick();

        assertEquals(1, playlists.size());
        assertEquals("Rock", playlists.get(0).getName());
        assertEquals(1, repo.getPlaylists(true).size());
        assertEquals("Rock", repo.getPlaylists(true).get(0).getName());
        assertEquals(1, repo.getPlaylists(false).size());
        assertEquals(Arrays.asList("update"), heard);
    }
}
