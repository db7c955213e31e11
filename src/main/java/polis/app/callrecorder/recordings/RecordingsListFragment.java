/*
 * Shows the call recordings list, loaded from the database and filtered by the "query" argument
 * when it is non-empty, through a RecordListAdapter that shares this fragment's record and
 * pending-delete lists. The adapter's delete action only moves records into deleteRecordList. This
 * fragment removes each record's file and database row when the undo bar reports onDo, when the
 * list's scroll state changes, or in onDestroy. onUndo reloads from the database and forgets the
 * pending records. It also binds an action bar checkbox to the service-started setting, shows a
 * dismissable hint, and opens a tapped recording in an external player.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;

public class RecordingsListFragment extends Fragment implements UndoDeletedRecord.UndoListener, UndoDeletedRecord.DoListener {

	ListView recordsListView;
	/**
	 * Passed to the adapter and refilled in place by updateRecordList, so the adapter always reads
	 * the current contents.
	 */
	List<CallRecord> callRecordList = new ArrayList<>();
	List<CallRecord> deleteRecordList = new ArrayList<>();
	RecordListAdapter recordsListAdapter;
	String query = "";
	ActionMode mActionMode;
	Config config;
	private UndoDeletedRecord mUndoDeletedRecord;

	/**
	 * Its share item returns true without doing anything; destroying the mode only clears
	 * mActionMode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_share:
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {			
			mActionMode = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_main_list, container, false);
		// The Config singleton is initialised with a context before any setting is read.
		config = Config.getInstance();
		config.Init(rootView.getContext());
		final CheckBox checkboxCurrentWorkState;
		
		boolean serviceStarted = config.isServiceStarted();
		
		ActionBar actionBar = getActionBar();
		
		// Requires the action bar's custom view to contain ch_status. The checkbox shows and
		// writes the service-started flag.
		checkboxCurrentWorkState = (CheckBox) actionBar.getCustomView().findViewById(R.id.ch_status);
		checkboxCurrentWorkState.setChecked(serviceStarted);
		checkboxCurrentWorkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	config.setServiceStarted(isChecked);
            }
        });
		
		
		// This fragment is both the undo and the do listener of the undo bar.
		mUndoDeletedRecord = new UndoDeletedRecord(rootView.findViewById(R.id.undobar),
				this, this);
		final FrameLayout hintFrameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout_hint_tap_on_photo);		
		// Closing the hint stores the choice in Config, so the hint stays hidden on later
		// creations.
		if (config.isShowHintsEnabled())			
			hintFrameLayout.setVisibility(View.VISIBLE);
		else			
			hintFrameLayout.setVisibility(View.GONE);

		ImageButton hintCloseImageButton = (ImageButton) rootView.findViewById(R.id.button_close_hint);
		hintCloseImageButton.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View view)
            {
            	config.setShowHintsEnabled(false);            	
    			hintFrameLayout.setVisibility(View.GONE);            	
            }
        });
		
		// A missing "query" key gives null, and null or empty loads all records. getArguments must
		// not be null here.
		query = getArguments().getString("query");
		if (query != null && !query.isEmpty())
		{
			updateRecordList(query);
		}
		else
			updateRecordList();
		
		recordsListView = (ListView) rootView.findViewById(R.id.recordList);
		// R.id.record only reaches ArrayAdapter's constructor; the adapter inflates
		// R.layout.record itself.
		recordsListAdapter = new RecordListAdapter(getActivity(), R.id.record, callRecordList, deleteRecordList, mUndoDeletedRecord);
		recordsListView.setAdapter(recordsListAdapter);

		recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				playItem(position);
			}
		});

		// Scrolling commits pending deletions
		recordsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change commits all pending deletions (file, then database row),
				// clears the list and hides the undo bar.
				if (!deleteRecordList.isEmpty())
				{
					DB db = new DB(getActivity().getApplicationContext());
					File file;
					for (CallRecord currentRecord : deleteRecordList) {
						file = new File(currentRecord.getFileName());
						file.delete();
						db.deleteRecord(currentRecord);
					}
					db.close();
					deleteRecordList.clear();
					mUndoDeletedRecord.hideUndoBar(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return rootView;
	}
	
	
	@Override
    public void onUndo(Parcelable token) {
		// Pending records are still in the database, so reloading brings them back. Clearing
		// deleteRecordList afterwards keeps them from being deleted later.
		if (query != null && !query.isEmpty())
		{
		
			updateRecordList(query);
		}
		else
			updateRecordList();
        recordsListAdapter.notifyDataSetChanged();
        
        deleteRecordList.clear();
    }

    @Override
    public void onDo(Parcelable token) {
    	// The undo bar's commit path removes each pending record's file and database row.
    	DB db = new DB(getActivity().getApplicationContext());
		File file;
		
		for (CallRecord currentRecord : deleteRecordList) {
			file = new File(currentRecord.getFileName());
			file.delete();
			db.deleteRecord(currentRecord);
		}
		deleteRecordList.clear();
		db.close();
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	@Override
	public void onDestroy() {
		// Commits any deletion still pending, so it cannot outlive the fragment. The undo bar is
		// finished only when something was pending.
		super.onDestroy();
		DB db = new DB(getActivity().getApplicationContext());
		File file;
		
		for (CallRecord currentRecord : deleteRecordList) {
			file = new File(currentRecord.getFileName());
			file.delete();
			db.deleteRecord(currentRecord);
		}		
		if (!deleteRecordList.isEmpty())
		{ 
			deleteRecordList.clear();			
			mUndoDeletedRecord.Finish();
		}
		db.close();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A callback interface for navigation drawer item selections.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
	

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		// The host activity must be an ActionBarActivity.
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	private void updateRecordList() {
		DB db = new DB(getActivity().getApplicationContext());
		callRecordList.clear();
		callRecordList.addAll(db.getAllRecords());
		db.close();
	}

	/**
	 * Same as updateRecordList() but uses the database's query-filtered lookup.
	 */
	public void updateRecordList(String query) {
		DB db = new DB(getActivity().getApplicationContext());
		callRecordList.clear();
		callRecordList.addAll(db.getAllRecords(query));
		db.close();
	}

	private void playItem(int position) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The recording is opened as a file URI with type audio/3gp. If no app handles it, the
		// exception is only printed and nothing is played.
		Uri uri = Uri.parse("file://" + callRecordList.get(position).getFileName());
		intent.setDataAndType(uri, "audio/3gp");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
