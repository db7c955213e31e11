/*
 * Builds and shows an alert saying that a feature belongs to the pro version. Buy starts a view
 * intent on the pro app's store page, and Cancel only dismisses the alert.
 */
package polis.app.callrecorder.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import polis.app.callrecorder.R;

/** Tells that a feature is in the pro version, and opens its store page on request. */
public class BuyProDialog {
	private Activity activity;

	public BuyProDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		new AlertDialog.Builder(activity).setMessage(R.string.pro_version)
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The market: scheme is resolved by whichever store app is installed, and
						// the Activity given to the constructor starts it.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=polis.app.callrecorder.pro")));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
