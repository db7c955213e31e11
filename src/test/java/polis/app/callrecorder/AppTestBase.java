/*
 * Shared setup for the app's Robolectric tests. Before each test, storage is mounted and
 * isFirstRun is stored as false. The helpers write recordings straight into the database and onto
 * storage, read them back, and start MainActivity with the main looper drained.
 */
package polis.app.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.DB;

/** Mounted storage and an app that has run before; helpers to add recordings and start the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application context;

	@Before
	public void mountStorage() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).commit();
	}

	protected File folder() {
		// This is the CallRecorder folder under external storage. mkdirs creates it on first use
		// and does nothing when it already exists.
		File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
		folder.mkdirs();
		return folder;
	}

	/** A recording's row, and its file when withFile. */
	protected CallRecord addRecord(String name, String number, String state, long time,
			int lock, boolean withFile) throws Exception {
		// The name joins time, number and state, so time 1000, number 5550101 and state In give
		// 1000_5550101_In.3gp. Two records with the same three values would share one file and one
		// fileName match in DB.
		File file = new File(folder(), time + "_" + number + "_" + state + ".3gp");
		if (withFile) {
			file.createNewFile();
		}
		// The record keeps the full path, so getFileName can be opened directly.
		CallRecord record = new CallRecord(name, number, state, time, file.getPath(), lock);
		DB db = new DB(context);
		db.addRecord(record);
		db.close();
		return record;
	}

	protected List<CallRecord> records() {
		DB db = new DB(context);
		List<CallRecord> records = db.getAllRecords();
		db.close();
		return records;
	}

	protected ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until work on other threads makes the condition true. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks up to 100 times, 50 ms apart, and gives up after about five seconds without
		// failing. The caller's own asserts then report the failure.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}
}
