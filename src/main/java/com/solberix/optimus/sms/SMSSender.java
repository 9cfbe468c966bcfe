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

    public SMSSender(Optimus optimus){
    	this.optimus = optimus;
    }
    
    public void sendMessage(String phone, String sms){
    	PendingIntent sentPI = PendingIntent.getBroadcast(optimus, 0,
    			new Intent(SENT), 0);
    	SmsManager sm = SmsManager.getDefault();
    	SmsSendNotificator smsSendNotificator = new SmsSendNotificator(this);
    	// A new receiver is registered on every send and removes itself after its first broadcast,
    	// so each call produces one notifyShipping callback.
    	optimus.registerReceiver(smsSendNotificator, new IntentFilter(SENT));
    	sm.sendTextMessage(phone, null, sms, sentPI, null);
    }
    
    /**
     * Reports the outcome to optimus as {"action":"sms","result":...,"secondAction":2}. A JSON
     * error is only logged, and the partly built object is still passed on.
     */
    public void notifyShipping(boolean result){
    	JSONObject response = new JSONObject();
    	try {
			response.put("action", "sms");
			response.put("result", result);
			response.put("secondAction", SEND_SMS);
		} catch (JSONException e) {
			Logg.error("Error armando Json", "SMSSender.notifyShipping");
		}
    	optimus.doCallback(response);
    }
    
}
