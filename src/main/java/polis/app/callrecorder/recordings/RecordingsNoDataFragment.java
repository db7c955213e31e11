/*
 * Inflates the fixed no-data layout in place of the recordings list. It keeps no state, and
 * attachToRoot is false so that the fragment manager adds the view to the container.
 */
package polis.app.callrecorder.recordings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import polis.app.callrecorder.R;

/** Shown instead of the list while there are no recordings. */
public class RecordingsNoDataFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_no_data, container, false);
	}
}
