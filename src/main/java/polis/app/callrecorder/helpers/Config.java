/*
 * Gives process-wide access to the app's stored state and recording settings. getInstance returns
 * one shared object. Init must be called with a context before any getter or setter, because both
 * preference handles stay null until then. State setters use commit, so the value is on disk when
 * the setter returns.
 */
package polis.app.callrecorder.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's state lives in the "CALLRECORDER" preferences; the user's settings in the default
 * preferences, under the keys of res/xml/settings_preferances.xml. Both are read at each call, so a
 * change on the settings screen is seen at once.
 */
public class Config {
	private static Config instance;
	private SharedPreferences state;
	private SharedPreferences settings;

	private Config() {
	}

	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * Calling Init again only replaces both preference handles, and the singleton itself is kept.
	 */
	public void Init(Context context) {
		state = context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isFirstRun() {
		// Defaults to true, so an install that has never written the key counts as a first run.
		// The tests store false here to skip first-run work.
		return state.getBoolean("isFirstRun", true);
	}

	public int getRunCount() {
		return state.getInt("runCount", 0);
	}

	public void setRunCount(int runCount) {
		state.edit().putInt("runCount", runCount).commit();
	}

	public boolean isServiceStarted() {
		// Also defaults to true, so the service counts as started until false is stored.
		return state.getBoolean("serviceStarted", true);
	}

	public void setServiceStarted(boolean serviceStarted) {
		state.edit().putBoolean("serviceStarted", serviceStarted).commit();
	}

	public boolean isShowHintsEnabled() {
		return state.getBoolean("showHints", true);
	}

	public void setShowHintsEnabled(boolean showHints) {
		state.edit().putBoolean("showHints", showHints).commit();
	}

	public String getFileFormat() {
		return settings.getString("fileFormat", "3gp");
	}

	public String getAudioChannel() {
		return settings.getString("audioChannel", "stereo");
	}

	public String getAudioSource() {
		return settings.getString("audioSource", "voice_call");
	}

	public String getAudioQuality() {
		return settings.getString("audioQuality", "44100");
	}

	public boolean isShowNotificationEnabled() {
		return settings.getBoolean("showNotification", true);
	}
}
