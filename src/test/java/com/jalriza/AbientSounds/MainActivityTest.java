/*
 * Drives MainActivity under Robolectric against a CatalogueServer: its start-up, the order in
 * which Back closes things, the navigation drawer, the dashboard's bottom bar, Home's rows and
 * links, retry after a failed load, and search. setUp resets the static AppConstants fields,
 * PlayerService.player and sticky bus events, then builds the activity and polls the main looper
 * until Home's song list is filled and the app-details alert is up, so every test starts from a
 * loaded Home. Screens are found as fragments tagged with their title string, and started
 * activities and services are read from the application's shadow queues.
 */
package com.jalriza.AbientSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.browse.AlbumsByArtistFragment;
import app.browse.AlbumsFragment;
import app.browse.CategoriesFragment;
import app.browse.CategoriesFragment2;
import app.browse.DashboardFragment;
import app.browse.DownloadsFragment;
import app.browse.FavoritesFragment;
import app.browse.HomeFragment;
import app.browse.LatestFragment;
import app.browse.MyPlaylistFragment;
import app.browse.PlaylistListFragment;
import app.browse.RecentSongsFragment;
import app.browse.SearchFragment;
import app.browse.SongByCategoryFragment;
import app.model.Artist;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;

import localserver.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's start and Back, its drawer, the dashboard's bottom bar and Home, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application whose shadow records the activities and services MainActivity starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;
    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = CatalogueServer.start(0);
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        AppConstants.playList.clear();
        AppConstants.currentListType = "";
        AppConstants.playPos = 0;
        AppConstants.isNewList = false;
        AppConstants.isLogged = false;
        AppConstants.isLoginOn = true;
        AppConstants.searchQuery = "";
        PlayerService.player = null;
        // Sticky events left by an earlier test would otherwise be delivered to the new activity
        // on registration.
        BusProvider.getBus().removeAllStickyEvents();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Home's rows and the refused app-details check both come back from the server.
        for (int i = 0; i < 600 && (items(R.id.rv_home_songs) <= 0 || ShadowAlertDialog.getLatestAlertDialog() == null); i++) {
            // Up to 600 rounds of 25 ms, about 15 s, until Home's songs have items and an alert
            // dialog has appeared; both answers come back through the main looper.
            Thread.sleep(25);
            idle();
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int items(int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) main.findViewById(list)).getAdapter();
        // -1 means no adapter set yet, so callers waiting with <= 0 treat both "not built" and
        // "empty" as not loaded.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    private Fragment tagged(int tag) {
        // Drawer screens are added under their title string as tag, so R.string.albums finds the
        // Albums screen.
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(tag));
    }

    private Fragment dash() {
        // The dashboard's inner screen (Home, Recent, Categories, Latest) sits in fragment_dash
        // inside the dashboard fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_dash);
    }

    private String nextActivity() {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start
        // in order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Runs the view's slide animation to its end (Robolectric draws no frames). */
    private static void settle(View view) {
        // Each round calls computeScroll so the drawer or panel advances its slide, and idle runs
        // what it posted; 50 rounds bring it to rest.
        for (int i = 0; i < 50; i++) {
            SystemClock.sleep(20);
            view.computeScroll();
            idle();
        }
    }

    /** Taps the row at position through the list's touch listener. */
    private View tapRow(int list, int position) {
        RecyclerView rows = (RecyclerView) main.findViewById(list);
        View row = rows.getLayoutManager().findViewByPosition(position);
        // The touch goes to the centre of the row, worked out from its bounds inside the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP 10 ms later make a tap; sending them through the RecyclerView reaches
        // its item touch listener, which performClick on the row would skip.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return row;
    }

    @Test
    public void startRefusesTheAppDetailsAndShowsHomeFilledFromTheServer() {
        // On start the app-details request is refused, so the alert titled error_unauth_access is
        // up and Home is shown underneath.
        assertEquals(main.getString(R.string.error_unauth_access), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof DashboardFragment);
        assertTrue(dash() instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), title());
        // The server answers with 10 songs for Home, and the banner pager has two pages.
        assertEquals(10, items(R.id.rv_home_songs));
        assertTrue(items(R.id.rv_home_artist) > 0);
        assertTrue(items(R.id.rv_home_albums) > 0);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager_home)).getAdapter().getCount());
    }

    @Test
    public void backClosesDrawerDialogPanelBackStackThenAsksToExit() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once; closing on Back still animates,
        // hence settle.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With one stored playlist, the now-playing add button opens main.dialog, which Back
        // dismisses before touching the panel.
        new PlaylistRepository(main).addPlaylist("Sleep", true);
        main.findViewById(R.id.btn_np_add_playlist).performClick();
        assertTrue(main.dialog.isShowing());
        main.onBackPressed();
        assertFalse(main.dialog.isShowing());

        // The expanded panel is the next thing Back closes, returning it to COLLAPSED.
        main.slidingUpPanel.setPanelState(PanelState.EXPANDED);
        settle(main.slidingUpPanel);
        assertEquals(PanelState.EXPANDED, main.slidingUpPanel.getPanelState());
        main.onBackPressed();
        settle(main.slidingUpPanel);
        assertEquals(PanelState.COLLAPSED, main.slidingUpPanel.getPanelState());

        // Opening Albums from the drawer pushes one back-stack entry; Back pops it and the title
        // returns to Home.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_albums, 0);
        idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(main.getString(R.string.home), title());

        // With nothing left to close, Back shows an exit dialog whose positive button finishes the
        // activity.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndFollowTheLogin() {
        // Storage permission is granted up front because the loop opens the Downloads screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each row holds a drawer item, the title string used both as the fragment's tag and as
        // the expected title, and the fragment class expected under that tag.
        Object[][] screens = {{R.id.nav_allsongs, R.string.all_songs, SongByCategoryFragment.class},
                {R.id.nav_artist, R.string.artist, CategoriesFragment.class},
                {R.id.nav_playlist, R.string.playlist, PlaylistListFragment.class},
                {R.id.nav_albums, R.string.albums, AlbumsFragment.class},
                {R.id.nav_myplaylist, R.string.myplaylist, MyPlaylistFragment.class},
                {R.id.nav_favourite, R.string.favourite, FavoritesFragment.class},
                {R.id.nav_downloads, R.string.downloads, DownloadsFragment.class},
                {R.id.nav_home, R.string.home, HomeFragment.class}}; // Home: the dashboard again, titled by its Home
        Menu menu = main.navigationView.getMenu();
        for (Object[] screen : screens) {
            menu.performIdentifierAction((Integer) screen[0], 0);
            idle();
            assertTrue(screen[2].toString(), ((Class<?>) screen[2]).isInstance(tagged((Integer) screen[1])));
            assertEquals(main.getString((Integer) screen[1]), title());
        }
        // After the Home entry the dashboard is visible and the back stack is empty, although
        // seven screens were opened before it.
        assertTrue(tagged(R.string.dashboard).isVisible());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // These drawer items start activities instead of swapping fragments; each start is checked
        // in order from the shadow queue.
        Object[][] activities = {{R.id.nav_settings, SettingActivity.class}, {R.id.nav_music_library, OfflineMusicActivity.class},
                {R.id.nav_suggest, SuggestionActivity.class}, {R.id.nav_profile, ProfileActivity.class},
                {R.id.nav_login, LoginActivity.class}};
        for (Object[] activity : activities) {
            menu.performIdentifierAction((Integer) activity[0], 0);
            assertEquals(((Class<?>) activity[1]).getName(), nextActivity());
        }

        // While logged out, Profile is hidden and the login item is titled Login.
        assertFalse(menu.findItem(R.id.nav_profile).isVisible());
        assertEquals(main.getString(R.string.login), menu.findItem(R.id.nav_login).getTitle().toString());
        AppConstants.isLogged = true;
        // Pause and resume make the drawer read isLogged again: Profile shows and the item becomes
        // Logout.
        controller.pause().resume();
        assertTrue(menu.findItem(R.id.nav_profile).isVisible());
        assertEquals(main.getString(R.string.logout), menu.findItem(R.id.nav_login).getTitle().toString());
        // The logout tap clears isLogged and updates the menu straight away, with no resume
        // needed.
        menu.performIdentifierAction(R.id.nav_login, 0); // Logout: the drawer follows at once
        assertFalse(AppConstants.isLogged);
        assertFalse(menu.findItem(R.id.nav_profile).isVisible());
        assertEquals(main.getString(R.string.login), menu.findItem(R.id.nav_login).getTitle().toString());
    }

    @Test
    public void bottomBarSwitchesTheDashboardAndItsCentreOpensTheMusicLibrary() {
        // The bar's children are looked up by index; the table pairs each index with the dashboard
        // screen and title it should produce.
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.space);
        Object[][] tabs = {{1, RecentSongsFragment.class, R.string.recently_played}, {3, CategoriesFragment2.class, R.string.categories},
                {4, LatestFragment.class, R.string.latest}, {0, HomeFragment.class, R.string.home}};
        for (Object[] tab : tabs) {
            bar.getChildAt((Integer) tab[0]).performClick(); // items Home, Recent, centre, Categories, Latest
            idle();
            assertTrue(tab[1].toString(), ((Class<?>) tab[1]).isInstance(dash()));
            assertEquals(main.getString((Integer) tab[2]), title());
        }
        // Child 2, the centre item, starts OfflineMusicActivity instead of switching the
        // dashboard.
        bar.getChildAt(2).performClick();
        assertEquals(OfflineMusicActivity.class.getName(), nextActivity());
    }

    @Test
    public void homeTapsPlayOrOpenTheirItems() {
        // Tapping the second Home song queues all 10 Home songs, starts at position 1 with that
        // row's title, marks the list as "trend" and new, and asks PlayerService to play.
        View song = ((RecyclerView) main.findViewById(R.id.rv_home_songs)).getLayoutManager().findViewByPosition(1);
        song.performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals(10, AppConstants.playList.size());
        assertEquals(1, AppConstants.playPos);
        assertEquals(text(song), AppConstants.playList.get(1).getTitle());
        assertEquals("trend", AppConstants.currentListType);
        assertTrue(AppConstants.isNewList);

        // An album row opens SongByCatActivity with the albums title as type, the row's title as
        // name, and an id.
        View album = tapRow(R.id.rv_home_albums, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(main.getString(R.string.albums), opened.getStringExtra("type"));
        assertEquals(text(album), opened.getStringExtra("name"));
        assertNotNull(opened.getStringExtra("id"));

        // The pager's first page is a banner: it opens the same activity with type banner and a
        // non-empty serialized song list.
        View page = ((ViewGroup) main.findViewById(R.id.viewPager_home)).getChildAt(0);
        page.performClick();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(main.getString(R.string.banner), opened.getStringExtra("type"));
        assertEquals(text(page), opened.getStringExtra("name"));
        assertFalse(((ArrayList<?>) opened.getSerializableExtra("songs")).isEmpty());

        // An artist row opens AlbumsByArtistFragment under the albums tag, with the tapped Artist
        // as its "item" argument.
        View artist = tapRow(R.id.rv_home_artist, 0);
        Fragment albums = tagged(R.string.albums);
        assertTrue(albums instanceof AlbumsByArtistFragment);
        assertEquals(text(artist), ((Artist) albums.getArguments().getSerializable("item")).getName());
        assertEquals(main.getString(R.string.albums), title());
    }

    @Test
    public void homeOffersRetryWhenTheServerFailsAndRetryLoadsIt() throws Exception {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.space);
        // Stopping the server makes any new request fail.
        server.stop();
        // Switching to Latest and back builds a new Home fragment, whose load then fails.
        bar.getChildAt(4).performClick(); // Latest, then a new Home that the stopped server can't answer
        bar.getChildAt(0).performClick();
        idle();
        // fl_empty is the retry view inside the current dashboard screen; the loop waits up to
        // about 15 s for it to show.
        View retry = dash().getView().findViewById(R.id.fl_empty);
        for (int i = 0; i < 600 && retry.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        // A restarted server gets a new port, so baseUrl must be updated before Retry sends its
        // request.
        server = CatalogueServer.start(0);
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        retry.findViewById(R.id.btn_empty_try).performClick();
        for (int i = 0; i < 600 && items(R.id.rv_home_songs) <= 0; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(10, items(R.id.rv_home_songs));
        // Once Retry loads the 10 songs, the retry view is hidden with GONE.
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void homeAllLinksOpenTheirScreens() {
        // Each row pairs a "view all" link with the title string that tags and titles the screen
        // it opens; screens holds the expected class at the same index.
        int[][] links = {{R.id.tv_home_songs_all, R.string.all_songs}, {R.id.tv_home_artist_all, R.string.artist},
                {R.id.tv_home_albums_all, R.string.albums}};
        Class<?>[] screens = {SongByCategoryFragment.class, CategoriesFragment.class, AlbumsFragment.class};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i][0]).performClick();
            idle();
            assertTrue(screens[i].isInstance(tagged(links[i][1])));
            assertEquals(main.getString(links[i][1]), title());
        }
        // The recent link switches the dashboard's inner screen to RecentSongsFragment rather than
        // adding a tagged screen.
        main.findViewById(R.id.tv_home_recent_all).performClick();
        idle();
        assertTrue(dash() instanceof RecentSongsFragment);
    }

    @Test
    public void submittedSearchStoresTheQueryAndOpensSearch() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // true submits the query, as if the user pressed search.
        search.setQuery("rain sounds", true);
        idle();
        // The query is stored URL-encoded, so the space in "rain sounds" becomes %20.
        assertEquals("rain%20sounds", AppConstants.searchQuery);
        assertTrue(tagged(R.string.search) instanceof SearchFragment);
    }
}
