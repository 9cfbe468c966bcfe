/*
 * Sends a text message through the default SmsManager and reports the outcome to Optimus as JSON.
 * sendMessage registers an SmsSendNotificator for a per-send action and passes a matching
 * PendingIntent; when the sent-status broadcast arrives, the receiver calls notifyShipping, which
 * hands {action:"sms", result, secondAction:2} to optimus.doCallback.
 */
package com.solberix.optimus.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSSender {

	private Optimus optimus;
    String SENT = "SMS_SENT";
    public static final int SEND_SMS = 2;
    /**
     * Static, so every instance shares one counter; the first send uses action "SMS_SENT0", the
     * next "SMS_SENT1".
     */
    private static int sends = 0;

    public SMSSender(Optimus optimus){
    	this.optimus = optimus;
    }
    
    public void sendMessage(String phone, String sms){
    	// Each send has its own action, so its broadcast reaches only its own receiver.
    	String sent = SENT + (sends++);
    	PendingIntent sentPI = PendingIntent.getBroadcast(optimus, 0,
    			new Intent(sent), 0);
    	SmsManager sm = SmsManager.getDefault();
    	SmsSendNotificator smsSendNotificator = new SmsSendNotificator(this);
    	// The receiver is registered before sending so that the status broadcast cannot arrive
    	// before anything is listening for it.
    	optimus.registerReceiver(smsSendNotificator, new IntentFilter(sent));
    	try {
    		sm.sendTextMessage(phone, null, sms, sentPI, null);
    	} catch (RuntimeException e) {
    		// When sendTextMessage throws, no broadcast will arrive to unregister the receiver, so
    		// it is removed here and no callback is made.
    		optimus.unregisterReceiver(smsSendNotificator);
    		throw e;
    	}
    }
    
    public void notifyShipping(boolean result){
    	JSONObject response = new JSONObject();
    	try {
			response.put("action", "sms");
			response.put("result", result);
			response.put("secondAction", SEND_SMS);
		} catch (JSONException e) {
			Logg.error("Error armando Json", "SMSSender.notifyShipping");
		}
    	// The callback still runs after a JSONException, carrying only the fields put before the
    	// failure.
    	optimus.doCallback(response);
    }
    
}
