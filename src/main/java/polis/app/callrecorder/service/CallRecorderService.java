/*
 * Records one call's audio over the life of this service. onCreate reads the recording choices
 * from Config and the caller number and direction left in the "CALLRECORDER" preferences, prepares
 * an AudioRecorder that writes to a timestamped file under external storage, and adds a CallRecord
 * to DB. onStart begins capture, and onDestroy stops and releases the recorder and may post a
 * notification that opens MainActivity. Each of these lifecycle steps does work only while
 * config.isServiceStarted() is true. onCreate must run first, because the later steps use the
 * config and recorderInstance it sets.
 */
package polis.app.callrecorder.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.helpers.PhoneContacts;

public class CallRecorderService extends Service {
	/**
	 * Built and prepared in onCreate, started in onStart, then stopped and released in onDestroy;
	 * it stays null while the service is switched off.
	 */
	private AudioRecorder recorderInstance = null;
	private String fileName;
	Config config;
	/**
	 * Set true after prepare or start succeeds and false after either fails.
	 */
	boolean isRecorded;
	SharedPreferences settings;

	/* Builds the notification */
	private void showNotification() {
		/* Create notification builder instance */
		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.new_call))
					.setAutoCancel(true);
		/* Set notification action */

		/* Creates an explicit intent for an Activity */
		Intent notificationIntent = new Intent(this, MainActivity.class);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates it,
		// rather than creating a new one for each call.
		PendingIntent contentIntent = 
				PendingIntent.getActivity(this, 0,
				                notificationIntent,
				                PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		/* Get an instance of the Notification manager */
		NotificationManager notificationManager =
		    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/* Build the notification and issues it with notification manager */
		notificationManager.notify(777, builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is driven only by start and stop requests.
		return null;
	}

	@Override
	public void onCreate() {
		
		/*
		 * Check shared preferences for user choice.
		 * On success launch initialize the audio device with correct parameters.
		 */

		config = Config.getInstance();	
		// Config must be initialised with the application context before any of its getters below
		// are read.
		config.Init(getApplicationContext());
		
		// Holds the caller number and call direction stored for this call; they are read here and
		// reset further down.
		settings = getSharedPreferences("CALLRECORDER", MODE_PRIVATE);
		
		if (config.isServiceStarted()) {

			/*
			 * Initialize decisional parameters
			 */
			String fileFormat = config.getFileFormat();
			String aChannel = config.getAudioChannel();
			String aSource = config.getAudioSource();
			String aQuality = config.getAudioQuality();

			/* 
			 * Initialize AudioRecorder instance parameters with default values.
			 */
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			// These defaults hold when no option below matches: stereo, voice-call source and
			// 44100 Hz.
			int audioChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int audioSource = MediaRecorder.AudioSource.VOICE_CALL;
			int sampleRate = 44100;
			
			/*
			 * Audio file parameters
			 */
			if (fileFormat.contains("mp4")) {
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			}
			if (fileFormat.contains("amr")) {
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			}
			if (aChannel.contains("mono")) {
				audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			}
			
			// Later checks override earlier ones, so a source string containing both "mic" and
			// "uplink" ends as VOICE_UPLINK.
			if (aSource.contains("mic")) {
				audioSource = MediaRecorder.AudioSource.MIC;
			}
			if (aSource.contains("uplink")) {
				audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
			}
			if (aSource.contains("downlink")) {
			    audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
			}
			// These are substring checks run in order, so the last match sets the rate and an
			// unmatched string keeps 44100.
			if (aQuality.contains("22050")) {
				sampleRate = 22050;
			}
			if (aQuality.contains("11025")) {
				sampleRate = 11025;
			}
			if (aQuality.contains("8000")) {
				sampleRate = 8000;
			}
			
			/* 
			 * Get existing external storage path
			 */
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");
			
			
			/* 
			 * Trying to initialize the recorder instance.
			 */					

			String opponentNumber = "";
			// "Not set" is used when no call direction has been stored.
			String initiator = settings.getString("CallState","Not set");
			try {
				opponentNumber = settings.getString("PhoneNumber","");
			} catch (Exception e) {
			}

			// Clears the stored number and resets the direction to "In" so the next call does not
			// reuse these values; commit writes them before recording setup goes on.
			SharedPreferences.Editor editor = getBaseContext().
					getSharedPreferences("CALLRECORDER", MODE_PRIVATE).edit();
			editor.putString("PhoneNumber", null);
			editor.putString("CallState", "In");
			editor.commit();	

			if (opponentNumber == null || opponentNumber.isEmpty()) {
				opponentNumber = "hidden";
			}
			// Removes all non-word characters, so "+1 (555) 123" becomes "1555123" and the value
			// is safe to use in a file name.
			String phoneNumber = opponentNumber.replaceAll("[\\W+]", "");
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			Date now = new Date();
			String time = sdfDate.format(now);
			// The name follows the pattern yyyy_MM_dd_HH_mm_number_direction, with the configured
			// format string as its extension.
			fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/CallRecorder/" + time + "_" + phoneNumber + "_" + initiator + "." + fileFormat;

			// The folder is created here, before the recorder is given a path inside it.
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}

			try {				
				// A failure at any step in this block skips the rest of it, so the DB row is added
				// only after the recorder has been prepared.
				recorderInstance = new  AudioRecorder (false, audioSource,
						sampleRate, audioChannel, audioFormat);
				recorderInstance.setOutputFile(fileName);
				recorderInstance.prepare();

				DB helper = new DB(this);
				PhoneContacts contact = new PhoneContacts(this);
				if (opponentNumber == "hidden") {
					opponentNumber = getString(R.string.hidden);
				}

				// The row stores the contact name looked up for the number, the direction, the
				// start time in milliseconds, the file path and 0.
				helper.addRecord(new CallRecord(
						contact.getContactName(opponentNumber),
						opponentNumber, initiator, now.getTime(), 
						fileName, 0));
				helper.close();
				isRecorded = true;				
			} catch (Exception e) {
				isRecorded = false;					
			}
		}
	}
	
	/**
	 * Runs on each start request and begins capture on the recorder prepared in onCreate.
	 */
	@Override
	public void onStart(Intent intent, int startid) {

		if (config.isServiceStarted()) {			
			try {
				recorderInstance.start();
				isRecorded = true;
			} catch (Exception e) { 				
				// Any failure to start, including a recorder that onCreate never created, shows
				// this long toast.
				Toast.makeText(this, "Call Recording does not work",
				        Toast.LENGTH_LONG).show();
				isRecorded = false;
			}
		}		
	}

	@Override
	public void onDestroy() {

		if (config.isServiceStarted()) {			
			// The notification is shown only if both stop and release succeed; otherwise the
			// toast tells of the failure.
			try {
				// Stop must come before release; once released, the recorder cannot be used again.
				recorderInstance.stop();
				recorderInstance.release();
				if (config.isShowNotificationEnabled()) {
					showNotification();
				}
			} catch (Exception e){
				Toast.makeText(this, "Call Recording does not work",
				        Toast.LENGTH_LONG).show();
			}
		}
	}

}
