/*
 * Tests the recordings list with three stored recordings: Carol (locked, oldest), Bob, and Alice
 * (newest). Tests select rows by tapping the contact photo and act through the adapter's action
 * mode menu. They then check the row views, the table, the files and the undo bar. Reflection
 * reaches the photo loader's thread pool so that a test can wait for background loads.
 */
package polis.app.callrecorder.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppTestBase;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;

public class RecordingsListTest extends AppTestBase {
	private ActivityController<MainActivity> controller;
	private View root;
	private ListView list;
	private CallRecord alice, bob, carol;

	@Before
	public void showThreeRecordings() throws Exception {
		// Times 1000, 2000 and 3000 fix the newest-first order: Alice at row 0, Bob at row 1,
		// Carol at row 2.
		carol = addRecord("Carol", "5550303", "In", 1000, 1, true);
		bob = addRecord("Bob", "5550202", "Out", 2000, 0, true);
		alice = addRecord("Alice", "5550101", "In", 3000, 0, true);
		controller = launch();
		root = controller.get().getSupportFragmentManager().findFragmentById(R.id.container)
				.getView();
		list = (ListView) root.findViewById(R.id.recordList);
	}

	private RecordListAdapter adapter() {
		return (RecordListAdapter) list.getAdapter();
	}

	private void tapPhoto(int position) {
		// A photo tap selects the row, while a tap on the row itself plays the file.
		list.getChildAt(position).findViewById(R.id.contactPhoto).performClick();
		idle();
	}

	private void menu(int id) {
		// Menu items go through the adapter's current action mode, so each call follows a photo
		// tap that started a selection.
		adapter().mActionMode.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	private int icon(View row, int id) {
		// Compares the resource id the drawable was created from, because the drawable itself does
		// not carry it.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowsShowRecordingsNewestFirstAndTapPlaysTheFile() {
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.contactName)).getText());
		assertEquals("5550101", ((TextView) row.findViewById(R.id.contactPhone)).getText());
		// The date has the form 2024.01.02 03:04 and is checked by pattern, because the text
		// depends on the time zone.
		assertTrue(((TextView) row.findViewById(R.id.callDate)).getText().toString()
				.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
		assertEquals(R.drawable.ic_phone2_in, icon(row, R.id.callState));
		assertEquals(R.drawable.ic_phone2_out, icon(list.getChildAt(1), R.id.callState));
		// An unlocked row has no lock image at all.
		assertNull(((ImageView) row.findViewById(R.id.lockState)).getDrawable());
		assertEquals(R.drawable.ic_content_lock, icon(list.getChildAt(2), R.id.lockState));

		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + bob.getFileName(), play.getDataString());
	}

	@Test
	public void photoTapSelectsSelectAllChecksAllAndClosingUnchecks() {
		tapPhoto(1);
		assertTrue(((CallRecord) list.getItemAtPosition(1)).isChecked);
		// A selected row shows the checked image in place of the photo, and the action mode title
		// counts the selected rows.
		assertEquals(R.drawable.contact_photo_checked, icon(list.getChildAt(1), R.id.contactPhoto));
		assertEquals("1", adapter().mActionMode.getTitle());

		menu(R.id.menu_select_all);
		assertEquals("3", adapter().mActionMode.getTitle());

		// Finishing the mode must clear every row's isChecked and drop the adapter's mActionMode.
		adapter().mActionMode.finish();
		idle();
		for (int i = 0; i < 3; i++) {
			assertFalse(((CallRecord) list.getItemAtPosition(i)).isChecked);
		}
		assertNull(adapter().mActionMode);
	}

	@Test
	public void checkingARowWhosePhotoIsStillLoadingKeepsTheCheckedImage() throws Exception {
		tapPhoto(1);
		View photo = list.getChildAt(1).findViewById(R.id.contactPhoto);
		photo.performClick(); // unchecking queues a photo load
		// The row is checked again while the load queued by the unchecking click is still pending.
		photo.performClick();
		Field pool = DrawableBackgroundDownloader.class.getDeclaredField("mThreadPool");
		pool.setAccessible(true);
		ExecutorService loads = (ExecutorService) pool.get(adapter().contactIconLazyLoad);
		// Shutting the pool down and awaiting it lets every queued load finish, and idle then runs
		// what they posted. The checked image must survive that late result.
		loads.shutdown();
		assertTrue(loads.awaitTermination(5, TimeUnit.SECONDS));
		idle();
		assertEquals(R.drawable.contact_photo_checked, icon(list.getChildAt(1), R.id.contactPhoto));
	}

	@Test
	public void lockIsSavedAndLockedRecordingsSurviveDelete() {
		tapPhoto(0);
		menu(R.id.menu_lock);
		assertEquals(1, (int) records().get(0).getLockStatus());
		assertEquals(R.drawable.ic_content_lock, icon(list.getChildAt(0), R.id.lockState));

		// Carol is already locked, so locking her toggles the status back to 0.
		tapPhoto(2);
		menu(R.id.menu_lock);
		assertEquals(0, (int) records().get(2).getLockStatus());

		tapPhoto(0);
		tapPhoto(1);
		// Alice, now locked, and Bob are selected, and only Bob is removed, so two rows remain and
		// the bar reports one.
		menu(R.id.menu_delete);
		assertEquals(2, list.getCount());
		assertEquals("Alice", ((CallRecord) list.getItemAtPosition(0)).getContactName());
		assertEquals("1 deleted",
				((TextView) root.findViewById(R.id.undobar_message)).getText().toString());
	}

	@Test
	public void deleteShowsUndoBarAndUndoBringsTheRowsBack() {
		tapPhoto(0);
		tapPhoto(1);
		menu(R.id.menu_delete);
		// The selected rows leave the list at once, but their rows in the table and their files
		// stay until the bar closes.
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.undobar).getVisibility());
		assertEquals("2 deleted",
				((TextView) root.findViewById(R.id.undobar_message)).getText().toString());

		root.findViewById(R.id.undobar_button).performClick();
		// Ten seconds runs past the bar's five-second timer, which the Undo click has already
		// cancelled, so nothing is deleted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, root.findViewById(R.id.undobar).getVisibility());
		assertEquals(3, records().size());
		assertTrue(new File(alice.getFileName()).exists());
	}

	@Test
	public void deleteIsDoneWhenTheBarClosesOnScrollOrWhenTheListCloses() {
		tapPhoto(0);
		menu(R.id.menu_delete);
		// Letting the timer fire carries out the delete, so Alice's file and row are gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, root.findViewById(R.id.undobar).getVisibility());
		assertFalse(new File(alice.getFileName()).exists());
		assertEquals(2, records().size());

		tapPhoto(0);
		menu(R.id.menu_delete);
		// Scrolling hides the bar at once, and the pending delete is carried out right away.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(View.GONE, root.findViewById(R.id.undobar).getVisibility());
		assertFalse(new File(bob.getFileName()).exists());

		tapPhoto(0);
		// Carol is locked, so she is unlocked first and then deleted, which leaves her delete
		// pending on the bar.
		menu(R.id.menu_lock);
		tapPhoto(0);
		menu(R.id.menu_delete);
		// Destroying the activity must carry out the delete that is still pending on the bar.
		controller.pause().stop().destroy();
		assertFalse(new File(carol.getFileName()).exists());
		assertTrue(records().isEmpty());
	}

	@Test
	public void shareShowsTheProDialogAndKeepsTheSelection() {
		tapPhoto(0);
		menu(R.id.menu_share);
		assertEquals(controller.get().getString(R.string.pro_version),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The action mode stays open with the one row still selected.
		assertEquals("1", adapter().mActionMode.getTitle());
	}

	@Test
	public void hintCloseButtonHidesTheHintForGood() {
		View hint = root.findViewById(R.id.frame_layout_hint_tap_on_photo);
		assertEquals(View.VISIBLE, hint.getVisibility());
		root.findViewById(R.id.button_close_hint).performClick();
		assertEquals(View.GONE, hint.getVisibility());

		// A fresh launch must still hide the hint, so closing it is stored and not only applied to
		// the view.
		View again = launch().get().getSupportFragmentManager().findFragmentById(R.id.container)
				.getView().findViewById(R.id.frame_layout_hint_tap_on_photo);
		assertEquals(View.GONE, again.getVisibility());
	}
}
