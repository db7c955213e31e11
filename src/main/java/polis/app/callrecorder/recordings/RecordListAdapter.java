/*
 * Shows each CallRecord as a row with contact name, number, formatted call time, direction icon,
 * lock icon and a contact photo that DrawableBackgroundDownloader loads in the background. Tapping
 * the photo toggles the record's isChecked flag and swaps the photo for a checked image.
 * updateActionBar then counts the checked records to start or finish a contextual action mode
 * titled with that count. The menu actions work on every checked record, and leaving the mode
 * unchecks them all. The record list and the pending-delete list are the caller's own list objects
 * and are changed in place, so the caller sees removals and pending deletions.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.BuyProDialog;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.DB;

public class RecordListAdapter extends ArrayAdapter<CallRecord> {
	private LayoutInflater mInflater;
	private Activity activity;

	private List<CallRecord> callRecordList;
	private List<CallRecord> deleteRecordList;
	int checkBoxCount = 0;
	ViewGroup parentView = null;
	boolean selectAll = false;

	ActionMode mActionMode;
	private UndoDeletedRecord mUndoDeletedRecord;
	/**
	 * Started by updateActionBar when the first record becomes checked; its menu actions read
	 * isChecked on every record.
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
			// Returning false tells the framework the menu was not changed.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_share:
				// Share and select-all do not finish the mode, so the selection stays active after
				// them.
				shareSelectedRecords();
				return true;
			case R.id.menu_lock:
				lockSelectedRecords();
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.menu_delete:
				deleteSelectedRecords();
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.menu_select_all:
				selectAll(item);
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Unchecks every record. Only if one was checked does it reset the downloader
			// (clearing its cache and pending loads) and redraw, so those rows queue photo loads
			// again instead of showing the checked image.
			boolean needUpdateList = false;
			for (int i = 0; i < callRecordList.size(); i++) {
				if (callRecordList.get(i).isChecked) {
					callRecordList.get(i).isChecked = false;
					needUpdateList = true;
				}
			}
			if (needUpdateList) {
				contactIconLazyLoad.Reset();
				notifyDataSetChanged();
			}
			// Cleared so that the next check makes updateActionBar start a fresh mode.
			mActionMode = null;
		}
	};

	public RecordListAdapter(Activity act, int textViewResourceId, List<CallRecord> objects, List<CallRecord> deleteRecordList,
			UndoDeletedRecord undoDeletedRecord) {
		super(act, textViewResourceId, objects);

		mInflater = LayoutInflater.from(act);
		activity = act;
		callRecordList = objects;
		this.deleteRecordList = deleteRecordList;
		mUndoDeletedRecord = undoDeletedRecord;

		// The placeholder's intrinsic size is handed to the downloader, which scales every loaded
		// contact photo to it, so real photos and the placeholder take the same space.
		contactImageWidth = getContext().getResources().getDrawable(R.drawable.contact_photo).getIntrinsicWidth();
		contactImageHeight = getContext().getResources().getDrawable(R.drawable.contact_photo).getIntrinsicHeight();
		contactIconLazyLoad = new DrawableBackgroundDownloader(getContext(), contactImageWidth, contactImageHeight);
	}

	/**
	 * Kept in the row view's tag so recycled rows reuse the photo and lock views without looking
	 * them up again.
	 */
	static class ViewHolder {
		protected ImageView imgContactPhoto;
		protected ImageView imgLockState;
		protected TextView text;
	}

	/**
	 * Recounts from scratch on each call. With 3 checked records the title becomes "3"; at 0 the
	 * mode is finished. The cast requires the host activity to be an ActionBarActivity.
	 */
	private void updateActionBar() {
		checkBoxCount = 0;
		for (int i = 0; i < callRecordList.size(); i++) {
			if (callRecordList.get(i).isChecked)
				checkBoxCount++;
		}
		if (checkBoxCount == 0) {
			if (mActionMode != null) {
				mActionMode.finish();
				mActionMode = null;
			}
		} else {

			if (mActionMode == null) {
				mActionMode = ((ActionBarActivity) activity).startSupportActionMode(mActionModeCallback);
			}
		}
		if (mActionMode != null) {
			mActionMode.setTitle(String.valueOf(checkBoxCount));
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		final View finalConvertView;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.record, null);

			holder = new ViewHolder();
			holder.imgContactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
			holder.imgLockState = (ImageView) convertView.findViewById(R.id.lockState);
			convertView.setTag(holder);
			
			holder.imgContactPhoto.setTag(callRecordList.get(position));
			holder.imgLockState.setTag(callRecordList.get(position));			
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves the row with whatever the recycled view last showed.
		if (callRecordList.get(position) != null) {

			TextView text = (TextView) convertView.findViewById(R.id.contactName);
			text.setText(callRecordList.get(position).getContactName());

			text = (TextView) convertView.findViewById(R.id.contactPhone);
			text.setText(callRecordList.get(position).getPhoneNumber());

			text = (TextView) convertView.findViewById(R.id.callDate);
			Time t = new Time();
			t.set(callRecordList.get(position).getCallTime());
			// Pattern gives zero-padded year.month.day hour:minute.
			text.setText(t.format("%Y.%m.%d %H:%M"));

			ImageView image = (ImageView) convertView.findViewById(R.id.callState);

			// Any call state containing "In" counts as incoming; every other value shows the
			// outgoing icon.
			if (callRecordList.get(position).getCallState().contains("In"))
				image.setImageResource(R.drawable.ic_phone2_in);
			else
				image.setImageResource(R.drawable.ic_phone2_out);

			// Only lock status 1 shows the lock; otherwise the image is cleared, since a recycled
			// view may still show another record's lock.
			if (callRecordList.get(position).getLockStatus() == 1)
				holder.imgLockState.setImageResource(R.drawable.ic_content_lock);
			else
				holder.imgLockState.setImageDrawable(null);

			// Checked rows show the checked image instead of queuing a photo load, and drop any
			// load still pending for the recycled view.
			if (callRecordList.get(position).isChecked) {
				contactIconLazyLoad.cancelLoad(holder.imgContactPhoto);
				holder.imgContactPhoto.setImageResource(R.drawable.contact_photo_checked);
				convertView.setSelected(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					convertView.setActivated(true);
				}

			} else {			
				// Shows the cached photo or the placeholder at once and queues a background load.
				// Mapping this view to this number makes a late result for a recycled view's old
				// number get ignored.
				contactIconLazyLoad.loadDrawable(callRecordList.get(position).getPhoneNumber(), holder.imgContactPhoto, getContext().getResources().getDrawable(R.drawable.contact_photo));
				convertView.setSelected(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					convertView.setActivated(false);
				}
			}

			finalConvertView = convertView;
			// A new listener is set on every bind, so it captures the position now shown in this
			// view rather than the one it was inflated for.
			holder.imgContactPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callRecordList.get(position).isChecked = !callRecordList.get(position).isChecked;
					if (callRecordList.get(position).isChecked) {
						StartPhotoToCheckboxAnimation(v, holder);
						finalConvertView.setSelected(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							finalConvertView.setActivated(true);
						}
					} else {
						// The photo load starts before the animation so the placeholder or cached
						// photo replaces the checked image right away.
						contactIconLazyLoad.loadDrawable(callRecordList.get(position).getPhoneNumber(), holder.imgContactPhoto, getContext().getResources().getDrawable(R.drawable.contact_photo));
						StartCheckboxToPhotoAnimation(v, holder);
						finalConvertView.setSelected(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							finalConvertView.setActivated(false);
						}
					}
					// Runs after every toggle so the action mode's existence and title follow the
					// checked count.
					updateActionBar();
				}
			});
		}
		return convertView;
	}

	DrawableBackgroundDownloader contactIconLazyLoad;
	int contactImageWidth;
	int contactImageHeight;

	/**
	 * Drops any pending photo load, swaps in the checked image, then plays the scale animation on it.
	 */
	private void StartPhotoToCheckboxAnimation(View view,  final ViewHolder holder) {

		Animation anim = AnimationUtils.loadAnimation(view.getContext(),	R.anim.scale);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				holder.imgContactPhoto.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Unmapping the view makes the downloader's handler find no number for it and drop any
		// pending result, which would otherwise overwrite the checked image.
		contactIconLazyLoad.cancelLoad(holder.imgContactPhoto);
		holder.imgContactPhoto.setImageResource(R.drawable.contact_photo_checked);
		holder.imgContactPhoto.startAnimation(anim);
	}

	/**
	 * Only plays the scale animation; the caller has already started the photo load that replaces
	 * the checked image.
	 */
	private void StartCheckboxToPhotoAnimation(View v, final ViewHolder holder) {
		Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.scale);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				holder.imgContactPhoto.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		holder.imgContactPhoto.startAnimation(anim);
	}
	
	
	/**
	 * Flips each checked record between 0 and 1 (any value other than 0 becomes 0) and writes each
	 * change through one DB connection, closed after the loop.
	 */
	private void lockSelectedRecords() {
		DB db = new DB(getContext());

		for (int i = 0; i < callRecordList.size(); i++) {
			if (callRecordList.get(i).isChecked) {
				if (callRecordList.get(i).getLockStatus() == 0)
					callRecordList.get(i).setLock(1);
				else
					callRecordList.get(i).setLock(0);
				db.updateRecord(callRecordList.get(i));
			}
		}
		notifyDataSetChanged();
		db.close();
	}

	private void shareSelectedRecords() 
	{
		// The share action only shows this dialog.
		BuyProDialog buyProDialog = new BuyProDialog(activity);
		buyProDialog.show();
	}

	private void deleteSelectedRecords() {
		int countDeleted = 0;
		// Locked records are unchecked instead of being queued for deletion
		for (CallRecord currentRecord : callRecordList) {
			if (currentRecord.isChecked) {
				if (currentRecord.getLockStatus() != 1) {
					deleteRecordList.add(currentRecord);
					countDeleted++;
				} else {
					currentRecord.isChecked = false;
					notifyDataSetChanged();
				}
			}
		}
		
		// deleteRecordList may still hold records from an earlier, uncommitted delete; removing
		// those again has no effect.
		for (CallRecord currentRecord : deleteRecordList) {
			callRecordList.remove(currentRecord);
			}

		notifyDataSetChanged();
		if (countDeleted > 0)		
		{
			mUndoDeletedRecord.showUndoBar(false,
					String.valueOf(countDeleted) + " " + getContext().getResources().getString(R.string.deleted), null, null);			
		}
	}

	/**
	 * Checks every record, then updateActionBar starts the mode if needed and sets the title to
	 * the list size. Reset drops cached photos and pending loads, since every row will now show
	 * the checked image.
	 */
	private void selectAll(MenuItem item) {
		for (int i = 0; i < callRecordList.size(); i++) {
			if (callRecordList.get(i).isChecked == false)
				callRecordList.get(i).isChecked = true;
		}
		updateActionBar();
		contactIconLazyLoad.Reset();
		notifyDataSetChanged();
	}

}
