/*
 * Shows the app's sections as a list inside a drawer and reports each chosen position to the
 * hosting activity. onAttach keeps the activity as the callback, and onCreateView builds the list
 * from the sections array and selects item 0 at once. setUp supplies the drawer and the view to
 * close. Until setUp has run, selectItem skips closing the drawer and only checks the row and
 * notifies the activity.
 */
package polis.app.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import polis.app.callrecorder.recordings.RecordingsListFragment;

/**
 * The drawer with the app's sections. Item 0 is selected when the fragment is created; a tap hands
 * the position to the activity and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/** The activity's side; its method is the one RecordingsListFragment declares. */
	public interface NavigationDrawerCallbacks extends
			RecordingsListFragment.NavigationDrawerCallbacks {
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// NavigationDrawerCallbacks, and selectItem calls this field without a null check.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.sections)));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Selecting the first section on creation lets the activity show its first screen without
		// a tap. mCallbacks is already set here because onAttach runs before onCreateView.
		selectItem(0);
		return mDrawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	private void selectItem(int position) {
		mDrawerListView.setItemChecked(position, true);
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
