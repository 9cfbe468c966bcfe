/*
 * Keeps the latest GSM signal strength in the static field signal, updated by a PhoneStateListener
 * registered with the TelephonyManager. startObtaining posts the registration to the UI thread and
 * returns true at once, without waiting for the first reading.
 */
package com.solberix.optimus.net;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

public class SignalController {
	/**
	 * Holds 99 until the first callback, then the raw value from getGsmSignalStrength.
	 */
	public static int signal = 99;
	private Optimus activity;

	public SignalController(Optimus activity) {
		this.activity = activity;
	}

	public boolean startObtaining() {
		Runnable runnable = new Runnable() {
			SignalStrengthListener signalStrengthListener;

			@Override
			public void run() {
				signalStrengthListener = new SignalStrengthListener();
				TelephonyManager telephonyManager = (TelephonyManager) activity
						.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(this.signalStrengthListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		};
		// The listener is created and registered inside this Runnable, so both happen on the UI
		// thread.
		activity.runOnUiThread(runnable);
		Logg.info("Inicio escuchador", "SignalController.startbtaining");
		return true;
	}

	private class SignalStrengthListener extends PhoneStateListener {

		/* Get the signal strength from the provider each time there is an update */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			synchronized (this) {
				signal = signalStrength.getGsmSignalStrength();
			}
			super.onSignalStrengthsChanged(signalStrength);
		}

	}
}
