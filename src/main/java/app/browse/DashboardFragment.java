/*
 * Hosts the dashboard's bottom navigation and swaps the fragment shown in its container as tabs
 * are chosen. onCreateView builds four tabs, shows HomeFragment at once, and routes tab clicks
 * through switchFragment, which also sets the host activity's action bar title. The centre button
 * opens OfflineMusicActivity instead of switching fragments.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;
import com.irfaan008.irbottomnavigation.SpaceItem;
import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.OfflineMusicActivity;
import com.jalriza.AbientSounds.R;

public class DashboardFragment extends Fragment {
	private FragmentManager fragmentManager;
	/**
	 * Static, so it holds the navigation view built by whichever instance created its view last.
	 */
	static SpaceNavigationView bottomNav;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		setHasOptionsMenu(true);

		fragmentManager = getFragmentManager();
		bottomNav = (SpaceNavigationView) rootView.findViewById(R.id.space);
		// Saved state is restored before the tabs are added.
		bottomNav.initWithSaveInstanceState(savedInstanceState);
		bottomNav.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
		bottomNav.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
		bottomNav.addSpaceItem(new SpaceItem(getString(R.string.categories), R.mipmap.ic_categories));
		bottomNav.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));
		// Each new view starts on Home, replacing whatever the container held.
		switchFragment(new HomeFragment(), getString(R.string.home));

		bottomNav.setSpaceOnClickListener(new SpaceOnClickListener() {
			@Override
			public void onCentreButtonClick() {
				Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
				startActivity(intent);
			}

			@Override
			public void onItemClick(int itemIndex, String itemName) {
				Fragment selectedFragment = null;
				int title = 0;
				switch (itemIndex) {
					case 0:
						selectedFragment = new HomeFragment();
						title = R.string.home;
						break;
					case 1:
						selectedFragment = new RecentSongsFragment();
						// The title for this tab is the recently_played string, not the recent
						// label shown on the tab.
						title = R.string.recently_played;
						break;
					case 2:
						selectedFragment = new CategoriesFragment2();
						title = R.string.categories;
						break;
					case 3:
						selectedFragment = new LatestFragment();
						title = R.string.latest;
						break;
					// Any index beyond the four tabs leaves the current fragment in place.
					default:
						return;
				}
				switchFragment(selectedFragment, getString(title));
			}

			@Override
			public void onItemReselected(int itemIndex, String itemName) {

			}
		});
		return rootView;
	}

	public void switchFragment(Fragment fragment, String title) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// A search screen is stacked rather than swapped. The fragment at index
		// backStackEntryCount is hidden, the new one is added on top and recorded on the back
		// stack, so Back returns to it; for example, with no entries the first fragment, index 0,
		// is hidden. Other titles replace the container's content without a back stack entry.
		if (title.equals(getString(R.string.search))) {
			transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
			transaction.add(R.id.fragment_dash, fragment, title);
			transaction.addToBackStack(title);
		} else {
			transaction.replace(R.id.fragment_dash, fragment, title);
		}
		// The host must be MainActivity, since the title is set through its support action bar
		// after the commit.
		transaction.commit();
		((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
	}
}
