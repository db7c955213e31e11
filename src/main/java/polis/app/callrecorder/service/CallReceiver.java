/*
 * The outgoing-call broadcast is handled on its own and returns early, and phone-state broadcasts
 * are then split by EXTRA_STATE. The keys are written before OFFHOOK, so the service can read them
 * when it starts. A state that matches none of the three does nothing.
 */
package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

/**
 * Keeps the number and the direction of a call for CallRecorderService, starts the service when the
 * call goes off hook and stops it when the phone is idle again.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences.Editor editor = context.getSharedPreferences("CALLRECORDER",
				Context.MODE_PRIVATE).edit();
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			editor.putString("PhoneNumber", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			editor.putString("CallState", "Out");
			editor.commit();
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Intent service = new Intent(context, CallRecorderService.class);
		// An incoming call rings before it goes off hook, so "In" and the caller's number replace
		// whatever an earlier call left.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			editor.putString("PhoneNumber",
					intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			editor.putString("CallState", "In");
			editor.commit();
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			context.startService(service);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			context.stopService(service);
		}
	}
}
