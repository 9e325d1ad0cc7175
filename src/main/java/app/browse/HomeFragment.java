/*
 * Builds a home screen with a banner pager and horizontal rows of trending songs, recently played
 * songs, artists and albums, filled from one network request. onCreateView finds and wires the
 * views, then calls loadHomeData, whose HomeDataTask callback appends to the shared lists, sets
 * section visibility and creates the adapters. Taps end in the ItemClickListener given to the
 * ApiClient, which either loads a song list into the shared AppConstants queue and starts
 * PlayerService, or opens an artist, album or banner screen. Toolbar search and the "all" links
 * push other fragments on top of this one, hiding it rather than replacing it.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.BaseActivity;
import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.PlayerService;
import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.PlaylistRepository;
import com.jalriza.utils.RecyclerItemClickListener;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import app.adapter.AlbumAdapter;
import app.adapter.ArtistAdapter2;
import app.music.adapter.BannerPagerAdapter;
import app.adapter.SongAdapter2;
import app.callback.AdapterCallback;
import app.remote.callback.HomeDataCallback;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Artist;
import app.remote.model.Banner;
import app.model.Song;
import app.remote.task.HomeDataTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private LinearLayout homeLayout;
    /**
     * Built first in onCreateView with the click dispatcher; it also does the network check,
     * builds the home request and loads ads, so it must exist before loadHomeData runs.
     */
    private ApiClient playbackController;
    /**
     * Supplies the recently played songs that are appended to the recent row after a successful
     * load.
     */
    private PlaylistRepository songDatabase;
    private EnchantedViewPager bannerPager;
    private RecyclerView artistList, songList, albumList, recentList;
    /**
     * Backing lists for the rows. They are created empty in onCreateView, appended to on a
     * successful load and read by position in the click dispatcher, so a row index maps to the
     * same item in its list.
     */
    private ArrayList<Song> recentSongs;
    private ArrayList<Banner> banners;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Song> trendingSongs;
    private BannerPagerAdapter bannerAdapter;
    private SongAdapter2 songAdapter, recentAdapter;
    private ArtistAdapter2 artistAdapter;
    private AlbumAdapter albumAdapter;
    private CircularProgressBar loadingBar;
    private FrameLayout emptyLayout;
    /**
     * Names the list being played from this screen, "trend" or "recent". It is compared with
     * AppConstants.currentListType to decide whether the shared queue must be replaced.
     */
    private String currentCategory = "";
    private LinearLayout trendingLayout, artistLayout, albumsLayout, recentLayout;
    private TextView songsAllText, recentAllText, albumsAllText, artistAllText;
    /**
     * Set after each answered request: the no-artist text when the status is "1", the server text
     * otherwise. It is not set on the offline path.
     */
    private String errorMessage;
    private LinearLayout adViewLayout, adViewLayout2;

    @Override
    public View onCreateView(LayoutInflater Inflate, ViewGroup viewGroup, Bundle bundle) {
        View inflate = Inflate.inflate(R.layout.fragment_home, viewGroup, false);
        // Without this call the framework does not invoke onCreateOptionsMenu, so the search item
        // would not appear.
        setHasOptionsMenu(true);

        // Central click handler. Artist and album rows and both song adapters call performClick
        // with a type string, and the banner adapter receives this ApiClient as its click
        // listener. Branches compare against resource strings, so callers must pass exactly the
        // same resource for a branch to match.
        playbackController = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                if (type.equals(getString(R.string.songs))) {
                    AppConstants.isOnline = true;
                    currentCategory = "trend";
                    // The queue is replaced only when switching in from another list. Tapping a
                    // second trending song while currentListType is already "trend" only moves
                    // playPos. Coming from "recent", it clears the queue, copies trendingSongs and
                    // raises isNewList, which stays untouched when the queue is kept.
                    if (!AppConstants.currentListType.equals(currentCategory)) {
                        AppConstants.playList.clear();
                        AppConstants.playList.addAll(trendingSongs);
                        AppConstants.currentListType = currentCategory;
                        AppConstants.isNewList = true;
                    }
                    AppConstants.playPos = position;
                    Intent intent=new Intent(getActivity(), PlayerService.class);
                    intent.setAction("action.ACTION_PLAY");
                    getActivity().startService(intent);
                } else if (type.equals(getString(R.string.recent))) {
                    currentCategory = "recent";
                    AppConstants.isOnline = true;
                    // Same rule as the trending branch: the queue is replaced only when switching
                    // over from another section.
                    // An older load of the recent row counts as another section.
                    if (!AppConstants.currentListType.equals(currentCategory) || !AppConstants.playList.equals(recentSongs)) {
                        AppConstants.playList.clear();
                        AppConstants.playList.addAll(recentSongs);
                        AppConstants.currentListType = currentCategory;
                        AppConstants.isNewList = true;
                    }
                    AppConstants.playPos = position;
                    Intent intent=new Intent(getActivity(), PlayerService.class);
                    intent.setAction("action.ACTION_PLAY");
                    getActivity().startService(intent);
                } else if (type.equals(getString(R.string.artist))) {
                    Fragment fragmentAlbums;
                    // Artists open inside this activity rather than in a new one. The tapped
                    // Artist is cast to Serializable for the bundle, so Artist must implement
                    // Serializable or the cast throws ClassCastException.
                    fragmentAlbums = new AlbumsByArtistFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", (Serializable) artists.get(position));
                    fragmentAlbums.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Picks the fragment whose index in the manager's list equals the back-stack
                    // depth. At depth 0 that is index 0. Each push in this file adds one fragment
                    // and one back-stack entry, so the next push hides the one just added.
                    transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                    transaction.add(R.id.fragment, fragmentAlbums, getString(R.string.albums));
                    transaction.addToBackStack(getString(R.string.albums));
                    transaction.commit();
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
                } else if (type.equals(getString(R.string.albums))) {
                    // Albums and banners open SongByCatActivity instead of a fragment. The "type"
                    // extra tells the two kinds of id apart, and banners also carry their song
                    // data under "songs".
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getId());
                    intent.putExtra("name", albums.get(position).getName());
                    startActivity(intent);
                } else if (type.equals(getString(R.string.banner))) {
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.banner));
                    intent.putExtra("id", banners.get(position).getId());
                    intent.putExtra("name", banners.get(position).getName());
                    intent.putExtra("songs", banners.get(position).getSongs());
                    startActivity(intent);
                }
            }
        });

        songDatabase = new PlaylistRepository(getActivity());

        adViewLayout = (LinearLayout) inflate.findViewById(R.id.ll_adView);
        adViewLayout2 = (LinearLayout) inflate.findViewById(R.id.ll_adView2);
        // The lists exist before loadHomeData so its callback can append to them. They are
        // recreated on every onCreateView, so a new view never starts with items from an earlier
        // one.
        recentSongs = new ArrayList<>();
        artists = new ArrayList<>();
        banners = new ArrayList<>();
        albums = new ArrayList<>();
        trendingSongs = new ArrayList<>();
        loadingBar = inflate.findViewById(R.id.pb_home);
        emptyLayout = inflate.findViewById(R.id.fl_empty);
        // The no-internet layout is inflated with no parent and added to emptyLayout by hand. Its
        // try button reruns loadHomeData, the only way to reload without recreating the view.
        View inflate2 = ((LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_internet, null);
        emptyLayout.addView(inflate2);
        inflate2.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadHomeData();
            }
        });
        bannerPager = (EnchantedViewPager) inflate.findViewById(R.id.viewPager_home);
        bannerPager.useScale();
        bannerPager.removeAlpha();
        artistList = (RecyclerView) inflate.findViewById(R.id.rv_home_artist);
        // Each row gets its own horizontal LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistList.setLayoutManager(layoutManager);
        artistList.setItemAnimator(new DefaultItemAnimator());
        artistList.setHasFixedSize(true);
        albumList = (RecyclerView) inflate.findViewById(R.id.rv_home_albums);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(layoutManager2);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        songList = (RecyclerView) inflate.findViewById(R.id.rv_home_songs);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songList.setLayoutManager(layoutManager3);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        recentList = (RecyclerView) inflate.findViewById(R.id.rv_home_recent);
        LinearLayoutManager layoutManager4 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(layoutManager4);
        recentList.setItemAnimator(new DefaultItemAnimator());
        recentList.setHasFixedSize(true);
        homeLayout = inflate.findViewById(R.id.ll_home);
        trendingLayout = inflate.findViewById(R.id.ll_trending);
        artistLayout = inflate.findViewById(R.id.ll_artist);
        albumsLayout = inflate.findViewById(R.id.ll_albums);
        recentLayout = inflate.findViewById(R.id.ll_recent);

        artistAllText = (TextView) inflate.findViewById(R.id.tv_home_artist_all);
        songsAllText = (TextView) inflate.findViewById(R.id.tv_home_songs_all);
        albumsAllText = (TextView) inflate.findViewById(R.id.tv_home_albums_all);
        recentAllText = (TextView) inflate.findViewById(R.id.tv_home_recent_all);

        // Must come after emptyLayout, homeLayout and loadingBar are found, since both the offline
        // path and onStart change their visibility right away.
        loadHomeData();

        // Artist and album rows use a touch listener instead of an adapter callback, and they skip
        // the network check that the song rows make.
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackController.performClick(position, getString(R.string.artist));
            }
        }));

        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackController.performClick(position, getString(R.string.albums));
            }
        }));

        // Each "all" link pushes a list fragment over the current one, uses one title string for
        // both its tag and its back-stack entry, and sets the toolbar title to match. Pressing
        // back pops the entry, which reverses the add and the hide.
        artistAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CategoriesFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.artist));
                transaction.addToBackStack(getString(R.string.artist));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
            }
        });

        albumsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new AlbumsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });

        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SongByCategoryFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.all_songs));
                transaction.addToBackStack(getString(R.string.all_songs));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));
            }
        });

        recentAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Switches the bottom navigation to item 1 through a static field. If that
                    // field is unset or the call throws, the exception is only printed and nothing
                    // else happens.
                    DashboardFragment.bottomNav.changeCurrentItem(1);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        return inflate;
    }

    /**
     * The recent row needs at least three songs: with 2 recent songs it is hidden, with 3 it
     * shows. The other three sections are hidden only when their list is empty.
     */
    private void updateSectionVisibility() {
        if (recentSongs.size() < 3) {
            recentLayout.setVisibility(View.GONE);
        } else {
            recentLayout.setVisibility(View.VISIBLE);
        }

        if (trendingSongs.size() == 0) {
            trendingLayout.setVisibility(View.GONE);
        } else {
            trendingLayout.setVisibility(View.VISIBLE);
        }

        if (artists.size() == 0) {
            artistLayout.setVisibility(View.GONE);
        } else {
            artistLayout.setVisibility(View.VISIBLE);
        }

        if (albums.size() == 0) {
            albumsLayout.setVisibility(View.GONE);
        } else {
            albumsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the home request only when the network is available. Otherwise it jumps straight to
     * the error layout. Lists are appended to, never cleared, on each successful result.
     */
    private void loadHomeData() {
        if (playbackController.isNetworkAvailable()) {
            new HomeDataTask(new HomeDataCallback() {
                @Override
                public void onStart() {
                    // Both the content and the error layouts are hidden while the spinner shows,
                    // so a retry does not leave the old error on screen.
                    emptyLayout.setVisibility(View.GONE);
                    homeLayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String str, ArrayList<Banner> arrayList, ArrayList<Album> arrayList2, ArrayList<Artist> arrayList3, ArrayList<Song> arrayList4) {
                    // A result that arrives after the fragment has lost its activity skips all UI
                    // work, since getString and the adapters need a context. The ad calls further
                    // down still run in that case.
                    if (getActivity() != null) {
                        // Only status "1" fills the lists and adapters. Any other value just sets
                        // the server error message and shows the retry layout.
                        if (str.equals("1")) {
                            banners.addAll(arrayList);
                            albums.addAll(arrayList2);
                            artists.addAll(arrayList3);
                            trendingSongs.addAll(arrayList4);
                            recentSongs.addAll(songDatabase.getRecentSongs(true, "15"));
                            // Seeds an empty queue with the trending songs and shows the first one
                            // as now playing. currentListType is left unchanged, so a later
                            // trending tap still replaces the queue unless the type is already
                            // "trend".
                            if (AppConstants.playList.size() == 0 && arrayList4.size() > 0) {
                                AppConstants.playList.addAll(arrayList4);
                                ((BaseActivity) getActivity()).updateNowPlaying(AppConstants.playList.get(0), "home");
                            }
                            // Visibility depends only on the list sizes, which are final at this
                            // point.
                            updateSectionVisibility();
                            bannerAdapter = new BannerPagerAdapter(getActivity(), banners);
                            bannerAdapter.setClickListener(playbackController);
                            bannerPager.setAdapter(bannerAdapter);
                            // Starts one page in when there are more than two banners. With 3
                            // banners, item 1 has page 0 on one side and page 2 on the other. With
                            // 1 or 2 banners the pager stays on page 0.
                            if (bannerAdapter.getCount() > 2) {
                                bannerPager.setCurrentItem(1);
                            }
                            artistAdapter = new ArtistAdapter2(artists);
                            artistList.setAdapter(artistAdapter);
                            // Song rows check the network at tap time and show a toast instead of
                            // playing when offline.
                            songAdapter = new SongAdapter2(getActivity(), trendingSongs, new AdapterCallback() {
                                @Override
                                public void onUpdate() {

                                }

                                @Override
                                public void onItemClick(int position) {
                                    if (playbackController.isNetworkAvailable()) {
                                        playbackController.performClick(position, getString(R.string.songs));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            songList.setAdapter(songAdapter);

                            // This adapter is given recentSongs itself, the same list the
                            // dispatcher compares with the queue before replacing it.
                            recentAdapter = new SongAdapter2(getActivity(), recentSongs, new AdapterCallback() {
                                @Override
                                public void onUpdate() {

                                }

                                @Override
                                public void onItemClick(int position) {
                                    if (playbackController.isNetworkAvailable()) {
                                        playbackController.performClick(position, getString(R.string.recent));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            recentList.setAdapter(recentAdapter);

                            albumAdapter = new AlbumAdapter(albums);
                            albumList.setAdapter(albumAdapter);

                            // Home content becomes visible only on status "1". On any other status
                            // it stays hidden from onStart.
                            homeLayout.setVisibility(View.VISIBLE);
                            errorMessage = getString(R.string.err_no_artist_found);
                        } else {
                            errorMessage = getString(R.string.err_server);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        // The spinner is hidden on both outcomes, but only while the activity is
                        // present.
                        loadingBar.setVisibility(View.GONE);
                    }

                    // Ads are requested after every result, whatever the status and whether or not
                    // the activity is still attached.
                    playbackController.loadAd(adViewLayout);
                    playbackController.loadAd(adViewLayout2);
                }
            }, playbackController.buildRequest("home", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            // Offline: no request is made. The retry layout shows and the spinner is hidden, while
            // home content keeps whatever visibility it had.
            emptyLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Submitting a search stores the query in the shared AppConstants.searchQuery and pushes a
     * SearchFragment over the home fragment.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Only spaces are encoded: "rain forest" becomes "rain%20forest", and every other
            // character passes through unchanged.
            AppConstants.searchQuery = query.replace(" ", "%20");
            Fragment fragment = new SearchFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides whichever fragment carries the home tag, rather than using the back-stack
            // index lookup that the other pushes use.
            transaction.hide(fm.findFragmentByTag(getString(R.string.home)));
            transaction.add(R.id.fragment, fragment, getString(R.string.search));
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();

            // Returning true marks the submit as handled so SearchView takes no default action.
            // onQueryTextChange returns false, so typing keeps the default behaviour.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String search) {
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so items already in it are dropped and only the search item
        // from menu_search remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
