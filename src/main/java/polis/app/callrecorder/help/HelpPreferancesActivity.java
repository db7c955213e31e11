/*
 * Shows the help screen as a preference list loaded from XML; on API 11 and up it styles the
 * action bar and turns on its Up button, which onOptionsItemSelected handles by closing the
 * activity.
 */
package polis.app.callrecorder.help;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import polis.app.callrecorder.R;

public class HelpPreferancesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.help_preferances);
		// getActionBar only exists from Honeycomb on, so older devices skip the styling and the Up
		// button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Drawable d = getResources().getDrawable(R.drawable.bg_actionbar);
            getActionBar().setBackgroundDrawable(d);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Closing returns to the screen that opened help, such as the main drawer.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
