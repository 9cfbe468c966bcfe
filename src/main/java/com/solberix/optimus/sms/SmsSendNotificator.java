/*
 * Receives the sent-status broadcast for one message, turns the result code into a boolean, logs
 * it, and passes it to the owning SMSSender's notifyShipping. It then unregisters itself, so each
 * instance handles a single broadcast, matching the unique action SMSSender registers it under.
 */
package com.solberix.optimus.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.solberix.optimus.controllers.log.Logg;

public class SmsSendNotificator extends BroadcastReceiver {

	/**
	 * This is the sender whose notifyShipping receives the outcome. It is set once in the
	 * constructor.
	 */
	SMSSender smsSender;
	
	public SmsSendNotificator(SMSSender smsSender) {
		this.smsSender = smsSender;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        boolean result = true;
		// Only RESULT_OK counts as success. Every other code, including ones not listed here,
		// reports false.
		switch(getResultCode()) {
        	case Activity.RESULT_OK:
				Logg.info("SmsSendNotificator.onReceive", "SMS sent ok");
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Logg.info("SmsSendNotificator.onReceive", "Generic failure");
	   	         result = false;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logg.error("SmsSendNotificator.onReceive", "Generic failure no service");
	   	         result = false;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
				Logg.error("SmsSendNotificator.onReceive", "Null PDU");
	   	         result = false;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
				Logg.error("SmsSendNotificator.onReceive", "Radio off");
	   	         result = false;
                break;
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
				Logg.error("SmsSendNotificator.onReceive", "Limit exceeded");
	   	         result = false;
                break;
            default:
				Logg.error("SmsSendNotificator.onReceive", "Respuesta desconocida");
   	         result = false;
                break;
		}
		
		// The outcome is reported before unregistering, so the callback fires even if the
		// unregister step fails.
		smsSender.notifyShipping(result);
		
        // Unregistering makes this a one-shot receiver. Without it, receivers would pile up, one
        // for each message sent.
        context.unregisterReceiver(this);
	}
	
}
