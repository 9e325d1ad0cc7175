/*
 * Shows categories in a three-column grid fetched page by page from the server, and opens
 * SongByCatActivity for a tapped category. onCreateView wires the grid, the click and scroll
 * listeners, and starts the first loadCategories. Each result either appends to the shared
 * categories list and shows it through showCategories, or records an errorMessage that
 * updateEmptyView turns into a retry layout. The fields page, loading, endReached and refreshing
 * carry paging state between scroll callbacks and results. The search box filters the adapter once
 * the options menu is built.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import app.remote.task.CategoryListTask;

import app.adapter.CategoryAdapter;
import app.remote.callback.CategoryListCallback;
import app.callback.ItemClickListener;
import app.model.Category;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment2 extends Fragment {
	private ApiClient musicHelper;
	private ArrayList<Category> categories;
	private FrameLayout emptyView;
	private CircularProgressBar progressBar;
	private RecyclerView categoryList;
	/**
	 * Set before a request and cleared when its result arrives or the network check fails, so
	 * scrolling cannot start a second request while one is pending.
	 */
	private Boolean loading = false;
	/**
	 * Next page to request; it starts at 1 and advances only after a non-empty result.
	 */
	private int page = 1;
	private Boolean endReached = false;
	/**
	 * False until the first scroll-triggered load; showCategories uses it to choose between
	 * creating the adapter and notifying the existing one.
	 */
	private Boolean refreshing = false;
	private GridLayoutManager layoutManager;
	private CategoryAdapter categoryAdapter;
	private String errorMessage;
	private SearchView searchView;
	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			// Filtering runs only while the search view is expanded and the adapter exists;
			// returning true marks the change as handled either way.
			if (categoryAdapter != null && !searchView.isIconified()) {
				categoryAdapter.getFilter().filter(newText);
				categoryAdapter.notifyDataSetChanged();
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String s) {
			// Returning false leaves submit to the SearchView's default handling.
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

		musicHelper = new ApiClient(getActivity(), new ItemClickListener() {
			@Override
			public void onItemClick(int position, String imageUrl) {
				// Opens the song list for the category at this adapter position, passing its id
				// and name, with the categories label as the type.
				Intent intent = new Intent(getActivity(), SongByCatActivity.class);
				intent.putExtra("type", getString(R.string.categories));
				intent.putExtra("id", categoryAdapter.getItem(position).getId());
				intent.putExtra("name", categoryAdapter.getItem(position).getName());
				startActivity(intent);
			}
		});

		categories = new ArrayList<>();
		progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
		emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
		categoryList = (RecyclerView) rootView.findViewById(R.id.rv_cat);

		layoutManager = new GridLayoutManager(getActivity(), 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The footer row spans all 3 columns and every other cell spans one, so a footer
				// always sits on its own row.
				return categoryAdapter.isFooter(position) ? layoutManager.getSpanCount() : 1;
			}
		});

		categoryList.setLayoutManager(layoutManager);
		categoryList.setItemAnimator(new DefaultItemAnimator());
		categoryList.setHasFixedSize(true);

		categoryList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
				new RecyclerItemClickListener.OnItemClickListener() {

					@Override
					public void onItemClick(View v, int position) {

						// Taps go through musicHelper.performClick with the grid position and an
						// empty image URL.
						musicHelper.performClick(position, "");
					}
				}));

		categoryList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to the list
				if (!endReached) {
					// The page argument given to onLoadMore is not used, because loadCategories
					// sends the page field instead.
					if (!loading) {
						loading = true;
						// Posting with zero delay defers the load until the current scroll
						// callback has returned. refreshing is set first so the result only
						// notifies the existing adapter.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshing = true;
								loadCategories();
							}
						}, 0);
					}
				} else {
					// Once a page has come back empty, no further requests are made and the footer
					// is removed.
					categoryAdapter.hideFooter();
				}
			}
		});
		// The first load runs with refreshing false, so its result creates the adapter.
		loadCategories();
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}

	private void loadCategories() {
		// Without a network the request is skipped and the no-internet layout is shown.
		if (musicHelper.isNetworkAvailable()) {
			new CategoryListTask(new CategoryListCallback() {
				@Override
				public void onStart() {
					// The full-screen progress bar appears only when nothing is listed yet; later
					// pages keep the grid visible.
					if (categories.size() == 0) {
						categories.clear();
						emptyView.setVisibility(View.GONE);
						categoryList.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onResult(String status, String code, String message, ArrayList<Category> categories) {
					// A result that arrives after the fragment has left its activity is dropped.
					if (getActivity() != null) {
						if (status.equals("1")) {
							// Status 1 with code -1 is treated as unauthorized access, and page
							// and list stay unchanged.
							if (code.equals("-1")) {
								musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
							} else {
								if (categories.size() != 0) {
									// Example: page 1 returns items, so page becomes 2 and the
									// next scroll asks for page 2.
									page++;
									CategoriesFragment2.this.categories.addAll(categories);
									showCategories();
								} else {
									// An empty page ends paging. If nothing was loaded before,
									// updateEmptyView shows the no-data layout.
									endReached = true;
									errorMessage = getString(R.string.err_no_cat_found);
									updateEmptyView();
								}
							}
						} else {
							// Any status other than 1 counts as a server error.
							errorMessage = getString(R.string.err_server);
							updateEmptyView();
						}
						progressBar.setVisibility(View.GONE);
						loading = false;
					}
				}
			}, musicHelper.buildRequest("cat_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
		} else {
			errorMessage = getString(R.string.err_internet_not_conn);
			updateEmptyView();
			loading = false;
		}
	}

	private void showCategories() {
		if (!refreshing) {
			// initialize the Adapter
			categoryAdapter = new CategoryAdapter(getActivity(), categories);
			// Set the Adapter to RecyclerView
			categoryList.setAdapter(categoryAdapter);
			updateEmptyView();
		} else {
			categoryAdapter.notifyDataSetChanged();
		}
	}

	public void updateEmptyView() {
		// A non-empty list always wins over errorMessage, so a failed later page leaves the loaded
		// grid visible.
		if (categories.size() > 0) {
			categoryList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			categoryList.setVisibility(View.GONE);
			View noInternetView, serverError, noDataView;
			LayoutInflater inflater;
			emptyView.setVisibility(View.VISIBLE);
			emptyView.removeAllViews();
			inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen by comparing errorMessage to the three error strings. If it
			// matches none, the empty view stays visible with nothing in it. Every retry button
			// calls loadCategories again with the current page.
			if (errorMessage.equals(getString(R.string.err_no_cat_found))) {
				noDataView = inflater.inflate(R.layout.layout_err_nodata, null);
				((TextView) noDataView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
				noDataView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadCategories();
					}
				});
				emptyView.addView(noDataView);
			} else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
				// no internet layout
				noInternetView = inflater.inflate(R.layout.layout_err_internet, null);
				((TextView) noInternetView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
				noInternetView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadCategories();
					}
				});
				emptyView.addView(noInternetView);
			} else if (errorMessage.equals(getString(R.string.err_server))) {
				// server error layout
				serverError = inflater.inflate(R.layout.layout_err_server, null);
				((TextView) serverError.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
				serverError.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadCategories();
					}
				});
				emptyView.addView(serverError);
			}
		}
	}
}
