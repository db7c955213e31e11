/*
 * Shows the app's settings screen loaded from an XML resource. On Honeycomb and later it styles
 * the action bar and adds an up button. Changes to one preference are refused and a BuyProDialog
 * is shown instead, and the home button closes the screen.
 */
package polis.app.callrecorder.settings;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.BuyProDialog;

public class SettingsPreferancesActivity extends PreferenceActivity
{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings_preferances);

		// getActionBar is available only from API 11 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 Drawable d = getResources().getDrawable(R.drawable.bg_actionbar);
			 getActionBar().setBackgroundDrawable(d);
			 getActionBar().setHomeButtonEnabled(true);
			 getActionBar().setDisplayHomeAsUpEnabled (true);
		}

		
		// The key must match the one in settings_preferances exactly, as spelled here.
		Preference saveRecordQuestion = getPreferenceScreen().findPreference("saveReocrdQuestion");
		// Changing this preference shows the buy-pro dialog instead of saving the value
		saveRecordQuestion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				BuyProDialog dlg = new BuyProDialog(SettingsPreferancesActivity.this);
				dlg.show();
				// Returning false rejects the new value, so the stored preference keeps its old
				// value.
				return false;
			}
		});
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The up button simply finishes this activity and returns to the one beneath it.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
}
