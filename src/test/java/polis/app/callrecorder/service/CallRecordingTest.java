/*
 * Robolectric tests that drive CallRecorderService through simulated phone broadcasts or a bare
 * service lifecycle, then check the MediaRecorder shadow's settings, the stored call records, the
 * main activity's list and the notification. A fake contacts provider is registered before every
 * test, so contact lookups resolve Alice at 5550101. The call helper sends the first intent, then
 * off hook, starts the service the app asked for and checks that it records, then sends idle,
 * checks the stop request and destroys the service. recordWithoutBroadcasts runs one create, start
 * and destroy cycle with no phone state at all; the settings, checkbox and notification tests use
 * it.
 */
package polis.app.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import polis.app.callrecorder.AppTestBase;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;

public class CallRecordingTest extends AppTestBase {

	/** The phone's contacts: Alice at 5550101, with a photo. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().equals("/phone_lookup/5550101")) {
				cursor.addRow(new Object[] { "Alice", 7 });
			} else if (uri.getPath().equals("/contacts/7/photo")) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// Real PNG bytes of a 4x4 bitmap give the app something it can decode, so the
				// row's photo can replace its default drawable.
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
						.compress(Bitmap.CompressFormat.PNG, 100, png);
				cursor.addRow(new Object[] { png.toByteArray() });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void registerContacts() {
		// Runs before each test, so the app's contact queries reach Contacts rather than a
		// resolver with no data.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	private void phoneState(String state) {
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		// idle() lets the receivers handle the broadcast before the caller checks for started or
		// stopped services.
		idle();
	}

	private static ShadowMediaRecorder recorder(CallRecorderService service) {
		// The fields are read by name through two levels, so renaming recorderInstance or recorder
		// in the service breaks every test that uses this.
		Object audioRecorder = ReflectionHelpers.getField(service, "recorderInstance");
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(audioRecorder, "recorder"));
	}

	/** A call as the phone broadcasts it: the first intent, off hook, then idle. */
	private ShadowMediaRecorder call(Intent first) {
		context.sendBroadcast(first);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Robolectric only records the start request, so the service is built from that very
		// intent, which carries whatever the receiver put in it.
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
		ServiceController<CallRecorderService> service = Robolectric
				.buildService(CallRecorderService.class, started).create().startCommand(0, 1);
		ShadowMediaRecorder recorder = recorder(service.get());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		// Idle should make the app ask to stop the same component, but the service still has to be
		// destroyed by hand before the recorder is released and the record is written.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(started.getComponent(), shadowOf(context).getNextStoppedService()
				.getComponent());
		service.destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		return recorder;
	}

	/**
	 * The start intent has no number or call direction, and destroy runs at the end, so all
	 * end-of-call work, such as the record and the notification, has happened when this returns.
	 */
	private ServiceController<CallRecorderService> recordWithoutBroadcasts() {
		return Robolectric.buildService(CallRecorderService.class).create().startCommand(0, 1)
				.destroy();
	}

	@Test
	public void outgoingCallIsRecorded() {
		ShadowMediaRecorder recorder = call(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "+1 555-0199"));
		List<CallRecord> records = records();
		assertEquals(1, records.size());
		CallRecord record = records.get(0);
		// The record keeps the number as dialled, while the file name keeps only its digits: "+1
		// 555-0199" becomes 15550199.
		assertEquals("+1 555-0199", record.getPhoneNumber());
		assertEquals("Out", record.getCallState());
		assertEquals(recorder.getOutputPath(), record.getFileName());
		assertTrue(record.getFileName(), record.getFileName().startsWith(folder().getPath()));
		assertTrue(record.getFileName(), record.getFileName()
				.matches(".*/CallRecorder/\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_15550199_Out\\.3gp"));
		// No preferences are set here, so these are the defaults: 3GP, call audio, 44100 Hz, two
		// channels.
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
		assertEquals(44100, recorder.getAudioSamplingRate());
		assertEquals(2, recorder.getAudioChannels());
	}

	@Test
	public void incomingCallFromAContactIsListedWithNameAndPhoto() throws Exception {
		// The ringing broadcast carries the caller's number, so the call is stored as "In" and the
		// name comes from the fake provider.
		ShadowMediaRecorder recorder = call(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101"));
		CallRecord record = records().get(0);
		assertEquals("Alice", record.getContactName());
		assertEquals("In", record.getCallState());
		assertTrue(record.getFileName().endsWith("_5550101_In.3gp"));

		// The phone's recorder writes the file; Robolectric's writes nothing.
		new File(recorder.getOutputPath()).createNewFile();
		// The list only shows records whose file exists, which is why the file is created first.
		MainActivity activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.recordList);
		final View row = list.getChildAt(0);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.contactName)).getText());
		// The row starts with the contact_photo resource; this waits until another drawable has
		// replaced it, and the assertion below checks the end state.
		waitFor(() -> shadowOf(((ImageView) row.findViewById(R.id.contactPhoto)).getDrawable())
				.getCreatedFromResId() != R.drawable.contact_photo);
		assertNotEquals(R.drawable.contact_photo, shadowOf(((ImageView) row
				.findViewById(R.id.contactPhoto)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsChooseTheRecordersFormatSourceChannelsAndRate() {
		// The preferences are strings: "amr" picks AMR_NB and the .amr extension, "mono" one
		// channel, "mic" the microphone and "8000" the sampling rate in Hz.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("fileFormat", "amr").putString("audioChannel", "mono")
				.putString("audioSource", "mic").putString("audioQuality", "8000").commit();
		ShadowMediaRecorder recorder = recorder(recordWithoutBroadcasts().get());
		assertTrue(recorder.getOutputPath().endsWith(".amr"));
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(1, recorder.getAudioChannels());
		assertEquals(8000, recorder.getAudioSamplingRate());

		// Only format and source change, so channels and rate keep the earlier values; "mp4" also
		// picks the AAC encoder.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("fileFormat", "mp4").putString("audioSource", "downlink").commit();
		recorder = recorder(recordWithoutBroadcasts().get());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
		assertEquals(MediaRecorder.AudioSource.VOICE_DOWNLINK, recorder.getAudioSource());
	}

	@Test
	public void nothingIsRecordedWhileTheRecordingCheckboxIsOff() throws Exception {
		// A record that already exists gives the list a row, and the count staying at 1 shows the
		// later cycle added none.
		addRecord("Bob", "5550202", "Out", 1000, 0, true);
		MainActivity activity = launch().get();
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ch_status)
				.performClick();
		assertFalse(Config.getInstance().isServiceStarted());

		CallRecorderService service = recordWithoutBroadcasts().get();
		// Nothing was prepared, so the recorder() helper could not be used here.
		assertNull(ReflectionHelpers.getField(service, "recorderInstance"));
		assertEquals(1, records().size());
	}

	@Test
	public void notificationAfterACallOnlyWhenEnabled() {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		recordWithoutBroadcasts();
		Notification notification = shadowOf(manager).getNotification(777);
		assertEquals(context.getString(R.string.new_call),
				shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		// Cancelling the first notification makes the size check below see only what the second
		// cycle posts.
		manager.cancelAll();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("showNotification", false).commit();
		recordWithoutBroadcasts();
		assertEquals(0, shadowOf(manager).size());
	}
}
