package polis.app.callrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.help.HelpPreferancesActivity;
import polis.app.callrecorder.helpers.BuyProDialog;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.helpers.PhoneContacts;
import polis.app.callrecorder.recordings.RecordingsListFragment;
import polis.app.callrecorder.recordings.RecordingsNoDataFragment;
import polis.app.callrecorder.settings.SettingsPreferancesActivity;

public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	List<CallRecord> callRecordList = new ArrayList<CallRecord>();
	Config config;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;
	ProgressDialog progressDialog;
	ImageButton searchButton;

	/**
	 * Deletes unlocked recordings older than the "deleteTime" preference, both the file and its
	 * database row. A value of "never" skips everything.
	 */
	private void cleanStorage() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String deleteTime = sp.getString("deleteTime", "never");
		if (!deleteTime.equalsIgnoreCase("never")) {
			Date currentDate = new Date();
			// The cutoff starts at now, and each matching option moves it back. For example,
			// "2days" gives now minus 172800000 ms. A value not listed here leaves the cutoff at
			// now.
			Long current = currentDate.getTime();

			if (deleteTime.equalsIgnoreCase("2days")) {
				current = current - DateUtils.DAY_IN_MILLIS * 2;
			}
			if (deleteTime.equalsIgnoreCase("1week")) {
				current = current - DateUtils.WEEK_IN_MILLIS;
			}
			if (deleteTime.equalsIgnoreCase("2weeks")) {
				current = current - DateUtils.WEEK_IN_MILLIS * 2;
			}
			if (deleteTime.equalsIgnoreCase("1month")) {
				current = current - DateUtils.DAY_IN_MILLIS * 31;
			}

			// Loads the records fresh from the database, because the list may be empty or stale at
			// this point.
			updateRecordList();
			DB db = new DB(this);
			int countDeleted = 0;
			// Loop through all records
			for (int i = 0; i < callRecordList.size(); i++) {
				// Check if record is older then given date. date selected from
				// app settings menu
				if (current > callRecordList.get(i).getCallTime()
						&& callRecordList.get(i).getLockStatus() == 0) {
					countDeleted++;
					// if condition true then delete file and record in database
					// also
					File file = new File(callRecordList.get(i).getFileName());
					file.delete();
					db.deleteRecord(callRecordList.get(i));
				}
			}
			db.close();
			// The list is reloaded only when something was removed, so it stays in line with the
			// database.
			if (countDeleted > 0) {
				// if records deleted then reload the list
				updateRecordList();
			}
		}
	}

	private void updateRecordList() {
		DB db = new DB(this);
		callRecordList.clear();
		callRecordList.addAll(db.getAllRecords());
		db.close();
	}

	/**
	 * The dialog is shown on the UI thread and the import runs on a worker thread. Dismissing the
	 * dialog and reloading the list are posted back to the UI thread.
	 */
	private void firstRun(boolean isFirstRun) {
		if (isFirstRun) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.import_recordings));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.show();

			Thread backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					firstRun();
					// dismiss the progress dialog later:
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							updateRecordList();
						}
					});
				}
			});
			backgroundThread.start();
		}
	}

	/**
	 * Imports existing files from the CallRecorder folder into the database.
	 */
	private void firstRun() {
		// Change Boolean in shared preferences
		SharedPreferences settings = getSharedPreferences("CALLRECORDER", MODE_PRIVATE);
		// The flag is committed before the import starts, so an interrupted import is not run
		// again on the next launch.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isFirstRun", false);
		editor.commit();

		// Create database instance
		DB db = new DB(this);
		// Create PhoneCOntacts instance
		PhoneContacts contact = new PhoneContacts(this);

		// Set
		String callState = "Not set";
		Long callTime;
		Integer isLocked = 0;

		// get directory wih call recordings
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CallRecorder/");
		// check if it not exist then create it
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		Integer countOfRecords = 0;
		// If folder.list() returns null, the exception is caught and the count stays 0, so nothing
		// is imported.
		try {
			// get amoutn of records
			countOfRecords = folder.list().length;
		} catch (Exception e) {
		}

		// if we have record then change max value in dialog
		if (countOfRecords != 0) {
			progressDialog.setMax(countOfRecords - 1);
		}
		// Loop through all files
		for (int i = 0; i < countOfRecords; i++) {
			// Set progress value
			progressDialog.setProgress(i + 1);
			// Get String array with parts of file name (1_2_3_4_5_6_7.mp3) part
			// - data for db
			String[] parts = folder.list()[i].split("_");
			// Check if file name splits in 6 or 7 parts
			if (parts.length == 6 || parts.length == 7) {
				// each file starts without a call state; only its own name sets one
				callState = "Not set";
				// extract call time from last modified.
				callTime = folder.listFiles()[i].lastModified();
				// Get file fullname
				String fileName = folder.listFiles()[i].getAbsolutePath();

				String contactName;
				String phoneNumber;
				// check if we have call state in file name
				if (parts.length == 7) {
					if (parts[6].startsWith("Out")) {
						callState = "Out";
					}
					if (parts[6].startsWith("In")) {
						callState = "In";
					}
					// get contact name from number
					contactName = contact.getContactName(parts[5]);
					// get phone number
					phoneNumber = parts[5];
				} else {
					// get contact name from number
					contactName = contact.getContactName(parts[5].substring(0,
							parts[5].length() - 4));
					// get number
					phoneNumber = parts[5].substring(0, parts[5].length() - 4);
				}
				// insert data in database
				db.addRecord(new CallRecord(contactName, phoneNumber,
						callState, callTime, fileName, isLocked));
			}
		}
		db.close();
	}

	/**
	 * If storage is not mounted, a non-cancelable dialog finishes the activity on OK. onCreate
	 * ignores the returned value and carries on.
	 */
	private boolean checkIfSDCardMount() {
		boolean result = false;
		// Check if sd card mounted
		Boolean isSDPresent = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);

		if (isSDPresent) {
			result = true;
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sd)).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							MainActivity.this.finish();
						}
					});
			final AlertDialog alert = builder.create();

			alert.show();

		}
		return result;
	}

	/**
	 * The "later" button resets the run count, so the prompt comes back after 25 more launches.
	 */
	private void rateApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.rate))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.rateOk),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=polis.app.callrecorder"));
								startActivity(intent);
							}
						}
						)
				.setNeutralButton(getString(R.string.rateLater),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// reset counter
								config.setRunCount(0);
							}
						});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Removes database rows whose file no longer exists. The scan runs only when the file count
	 * differs from the loaded list size.
	 */
	private void checkAllFiles() {
		// reate database
		DB db = new DB(this);
		// get amount of records in DB
		int countOfRecords = callRecordList.size();
		// get callrecorder directory name
		String folderName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CallRecorder/";
		File folder = new File(folderName);
		// if it not exist then create it
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}

		// init amount of files in call recorder folder
		int countOfFiles = 0;
		try {
			// get all files in callRecorder folder end count them
			countOfFiles = folder.list().length;
		} catch (Exception e) {
		}

		// if amount of files not equal amot of recods in DB then files were
		// removed or we have other conflict.
		if (countOfFiles != countOfRecords) {
			// Run all DB records
			for (int i = 0; i < callRecordList.size(); i++) {
				// get file name
				String fileName = callRecordList.get(i).getFileName();
				// create file instace in memmory
				File file = new File(fileName);
				// check if file exist
				if (!file.exists()) {
					db.deleteRecord(callRecordList.get(i));
				}
			}
			updateRecordList();
		}
		db.close();

		// check if we created file with name .nomedia
		// in callRecorder folder
		File nomedia = new File(folder, ".nomedia");
		// A .nomedia file keeps the media scanner from indexing the recordings.
		if (!nomedia.exists()) {
			// if not then create it
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showSettings() {
		Intent intent = new Intent(getApplicationContext(),SettingsPreferancesActivity.class);
		startActivity(intent);
	}
	private void showHelp(){
		Intent intent = new Intent(getApplicationContext(),HelpPreferancesActivity.class);
		startActivity(intent);
	}
	/**
	 * The action bar layout is inflated without a parent, which the lint suppression covers.
	 */
	@SuppressLint("InflateParams")
	private void setupActionBar() {
		final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.action_bar, null);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		Drawable d = getResources().getDrawable(R.drawable.bg_actionbar);
		actionBar.setBackgroundDrawable(d);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create config instance
		config = Config.getInstance();
		// Apply config
		config.Init(getApplicationContext());

		// check if sdcard mounted
		checkIfSDCardMount();

		setContentView(R.layout.main);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		

		setupActionBar();

		searchButton = (ImageButton) findViewById(R.id.search);
		// setup on click listeners
		searchButton.setOnClickListener(filterList);

		
		// Handles a search intent that may have launched the activity.
		handleIntent(getIntent());

		// The import runs in the background, so cleanStorage and checkAllFiles below can run
		// before it finishes.
		firstRun(config.isFirstRun());
		cleanStorage();
		checkAllFiles();

		int runCount = config.getRunCount();
		runCount++;
		config.setRunCount(runCount);
		// The rate prompt appears only when the count is exactly 25.
		if (config.getRunCount() == 25) {
			rateApp();
		}

	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		final FragmentManager fragmentManager = getSupportFragmentManager();

		switch (position) {
		// Main call log menu item
		case 0:

			// Create DB instance
			DB db = new DB(getApplicationContext());
			// Read all record from db
			callRecordList.clear();
			callRecordList.addAll(db.getAllRecords());
			// An empty list shows the no-data fragment. Otherwise the list fragment gets an empty
			// query.
			if (!callRecordList.isEmpty()) {
				Bundle args = new Bundle();
				// Send empty query string
				args.putString("query", "");
				Fragment recordingListFragment = new RecordingsListFragment();
				recordingListFragment.setArguments(args);
				fragmentManager.beginTransaction()
						.replace(R.id.container, recordingListFragment)
						.commit();

			} else {
				fragmentManager.beginTransaction()
						.replace(R.id.container, new RecordingsNoDataFragment())
						.commit();

			}
			// Close instance of DB
			db.close();

			break;
		// settings menu item
		case 1:
			showSettings();
			break;
		// buy pro version
		case 2:
			BuyProDialog buyProDialog = new BuyProDialog(this);
			buyProDialog.show();
			break;
		// help section
		case 3:
			showHelp();
			break;
		default:
			break;
		}

	}
	
	// Dialog filter records list
	View.OnClickListener filterList = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			onSearchRequested();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent() returning the latest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			// When there is no QUERY extra, the query comes from the last segment of the intent
			// data, lowercased.
			if (query == null) {
				// catch event from the system search
				query = intent.getData().getLastPathSegment()
						.toLowerCase(Locale.getDefault());
			}

			Bundle args = new Bundle();
			args.putString("query", query);
			Fragment fragment = new RecordingsListFragment();
			fragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.container, fragment).commit();

		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
