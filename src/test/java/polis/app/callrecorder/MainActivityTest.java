/*
 * Drives MainActivity end to end under Robolectric. Each test prepares storage, preferences or
 * rows through AppTestBase, launches the activity, and acts on its views or dialogs. It then
 * checks the screen, the started intents, the table and the files. The looper is drained after
 * each click so that posted work is done before the asserts.
 */
package polis.app.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.help.HelpPreferancesActivity;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.recordings.RecordingsListFragment;
import polis.app.callrecorder.recordings.RecordingsNoDataFragment;
import polis.app.callrecorder.settings.SettingsPreferancesActivity;

public class MainActivityTest extends AppTestBase {
	/**
	 * One day in milliseconds, used to set call times relative to now.
	 */
	private static final long DAY = DateUtils.DAY_IN_MILLIS;

	private Fragment shown(MainActivity activity) {
		// The fragment in the container tells which screen is up: the list or the no-data screen.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private AlertDialog clickDialog(int button) {
		// Only the most recently shown dialog is reachable, so each test presses a button right
		// after the step that opens it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void startShowsActionBarDrawerAndNoDataScreen() {
		MainActivity activity = launch().get();
		assertTrue(shown(activity) instanceof RecordingsNoDataFragment);
		assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.search));
		assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.ch_status));
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		// Item 0 is checked because the drawer selects it when it is created.
		assertEquals(4, drawer.getCount());
		assertEquals(0, drawer.getCheckedItemPosition());
	}

	@Test
	public void missingStorageShowsDialogWhoseOkClosesTheApp() {
		// Overrides the mounted state set in AppTestBase before the launch, so the activity finds
		// no storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch().get();
		AlertDialog dialog = clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.sd), shadowOf(dialog).getMessage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunImportsBothFileNameFormsAndSkipsOthers() throws Exception {
		// Clearing the preferences brings back the isFirstRun default of true, so this launch
		// imports the folder's files.
		context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE).edit().clear().commit();
		// One name carries a state, one has none and is expected as "Not set", and memo.3gp lacks
		// the date-and-number form, so it must not become a row.
		new File(folder(), "2024_01_02_03_04_5550101_Out.3gp").createNewFile();
		new File(folder(), "2024_01_02_03_05_5550102.amr").createNewFile();
		new File(folder(), "memo.3gp").createNewFile();
		final MainActivity activity = launch().get();
		// The test waits until the progress dialog closes, which marks the end of the import.
		waitFor(() -> !activity.progressDialog.isShowing());

		List<CallRecord> records = records();
		assertEquals(2, records.size());
		for (CallRecord record : records) {
			assertEquals(record.getPhoneNumber().equals("5550101") ? "Out" : "Not set",
					record.getCallState());
			assertTrue(record.getPhoneNumber().matches("555010[12]"));
		}
		assertFalse(Config.getInstance().isFirstRun());
	}

	@Test
	public void autoCleanDeletesUnlockedRecordingsOlderThanDeleteTime() throws Exception {
		// With deleteTime set to "2days", a call three days old is too old and a call one day old
		// is not.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("deleteTime", "2days").commit();
		long now = System.currentTimeMillis();
		CallRecord old = addRecord("Old", "1", "In", now - 3 * DAY, 0, true);
		// Same age as Old but locked, so it must be kept.
		addRecord("Locked", "2", "In", now - 3 * DAY, 1, true);
		addRecord("New", "3", "In", now - DAY, 0, true);
		launch();
		List<CallRecord> records = records();
		assertEquals(2, records.size());
		// Rows come back newest first, so New at now minus one day comes before Locked at now
		// minus three days.
		assertEquals("New", records.get(0).getContactName());
		assertEquals("Locked", records.get(1).getContactName());
		assertFalse(new File(old.getFileName()).exists());
	}

	@Test
	public void fileCheckDropsRowsWhoseFileIsGoneAndCreatesNomedia() throws Exception {
		addRecord("Kept", "1", "In", 2000, 0, true);
		// Stored without its file, so the launch's file check must drop this row.
		addRecord("Gone", "2", "In", 1000, 0, false);
		launch();
		List<CallRecord> records = records();
		assertEquals(1, records.size());
		assertEquals("Kept", records.get(0).getContactName());
		// A .nomedia file keeps media scanners from listing the folder's recordings.
		assertTrue(new File(folder(), ".nomedia").exists());
	}

	@Test
	public void ratePromptOnTwentyFifthStartRatesOrResetsTheCount() {
		Config.getInstance().Init(context);
		// With 24 runs stored, this launch is the 25th, and it shows the rate prompt.
		Config.getInstance().setRunCount(24);
		MainActivity activity = launch().get();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=polis.app.callrecorder",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// The count is reset to 24 so that the second launch shows the prompt again, this time
		// answered with the neutral button, which must set the count to 0.
		Config.getInstance().setRunCount(24);
		launch();
		AlertDialog dialog = clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(context.getString(R.string.rate), shadowOf(dialog).getMessage());
		assertEquals(0, Config.getInstance().getRunCount());
	}

	@Test
	public void drawerOpensSettingsBuyProAndHelp() {
		MainActivity activity = launch().get();
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);

		shadowOf(drawer).performItemClick(1);
		assertEquals(SettingsPreferancesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(drawer).performItemClick(2);
		AlertDialog dialog = clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.pro_version), shadowOf(dialog).getMessage());
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(drawer).performItemClick(3);
		Intent help = shadowOf(activity).getNextStartedActivity();
		// Robolectric only records started intents, so the help activity is built from that intent
		// by hand. Three preferences on its screen show that it built its content.
		HelpPreferancesActivity helpActivity = Robolectric
				.buildActivity(HelpPreferancesActivity.class, help).setup().get();
		assertEquals(3, helpActivity.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void settingsReachConfigAndSaveQuestionIsRefused() {
		SettingsPreferancesActivity activity = Robolectric
				.buildActivity(SettingsPreferancesActivity.class).setup().get();
		// Each list preference is set as a user's choice would set it, which writes to the default
		// preferences that Config reads.
		String[][] choices = { { "fileFormat", "mp4" }, { "audioChannel", "mono" },
				{ "audioSource", "uplink" }, { "audioQuality", "8000" }, { "deleteTime", "1week" } };
		for (String[] choice : choices) {
			((ListPreference) activity.findPreference(choice[0])).setValue(choice[1]);
		}
		Config config = Config.getInstance();
		config.Init(context);
		assertEquals("mp4 mono uplink 8000", config.getFileFormat() + " "
				+ config.getAudioChannel() + " " + config.getAudioSource() + " "
				+ config.getAudioQuality());
		assertEquals("1week", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("deleteTime", null));

		// A click must show the pro dialog and leave the stored value false.
		Preference question = activity.findPreference("saveReocrdQuestion");
		question.performClick(activity.getPreferenceScreen());
		idle();
		assertEquals(activity.getString(R.string.pro_version),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("saveReocrdQuestion", false));
	}

	@Test
	public void searchShowsRecordingsMatchingNameOrNumber() throws Exception {
		addRecord("Alice", "5550101", "In", 1000, 0, true);
		addRecord("Bob", "5550202", "Out", 2000, 0, true);
		ActivityController<MainActivity> controller = launch();
		// The search button asks the system for a query, which comes back as ACTION_SEARCH.
		assertTrue(controller.get().findViewById(R.id.search).performClick());

		// Each query matches exactly one row: "ali" matches Alice's name and "0202" matches Bob's
		// number.
		String[][] searches = { { "ali", "Alice" }, { "0202", "Bob" } };
		for (String[] search : searches) {
			// newIntent delivers the search as the system would after the search button, and the
			// activity must swap in a filtered list.
			controller.newIntent(new Intent(Intent.ACTION_SEARCH)
					.putExtra(SearchManager.QUERY, search[0]));
			idle();
			Fragment fragment = shown(controller.get());
			assertTrue(fragment instanceof RecordingsListFragment);
			ListView list = (ListView) fragment.getView().findViewById(R.id.recordList);
			assertEquals(1, list.getCount());
			assertEquals(search[1], ((CallRecord) list.getItemAtPosition(0)).getContactName());
		}
	}
}
