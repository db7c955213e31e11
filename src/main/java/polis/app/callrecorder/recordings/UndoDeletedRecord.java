/*
 * Drives one undo bar view for deletions. showUndoBar stores two tokens, sets the text and
 * restarts a single timer. The Undo button passes the undo token to UndoListener, and the timer
 * passes the do token to DoListener. Every hide cancels the timer, so at most one of the two
 * listeners runs for each showing.
 */
package polis.app.callrecorder.recordings;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import polis.app.callrecorder.R;

/**
 * The undo bar: shows a message with an Undo button. Undo hides it and calls the UndoListener; a bar
 * left alone hides itself after a few seconds and calls the DoListener.
 */
public class UndoDeletedRecord {
	/**
	 * Milliseconds, the unit postDelayed takes.
	 */
	private static final int HIDE_DELAY = 5000;

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	public interface DoListener {
		void onDo(Parcelable token);
	}

	private View mBarView;
	private TextView mMessageView;
	private UndoListener mUndoListener;
	private DoListener mDoListener;
	private Parcelable mUndoToken;
	private Parcelable mDoToken;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar(false);
			mDoListener.onDo(mDoToken);
		}
	};

	public UndoDeletedRecord(View undoBarView, UndoListener undoListener, DoListener doListener) {
		mBarView = undoBarView;
		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
		mUndoListener = undoListener;
		mDoListener = doListener;
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideUndoBar(false);
				mUndoListener.onUndo(mUndoToken);
			}
		});
	}

	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken,
			Parcelable doToken) {
		mUndoToken = undoToken;
		mDoToken = doToken;
		mMessageView.setText(message);
		// Removing the old timer first means a second delete while the bar is up restarts the
		// delay. The earlier do token is replaced, so this class never hands it to DoListener.
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.postDelayed(mHideRunnable, HIDE_DELAY);
		mBarView.setVisibility(View.VISIBLE);
	}

	public void hideUndoBar(boolean immediate) {
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.setVisibility(View.GONE);
	}

	/**
	 * Hides the bar without calling either listener, so a pending do token is dropped.
	 */
	public void Finish() {
		hideUndoBar(true);
	}
}
