/*
 * Holds an integer result code, such as one of the constants below, together with a message.
 * getStatus returns both as a JSON object with keys "id" and "message".
 */
package com.solberix.optimus.controllers.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

    public static final int BLUETOOTH_FINISHED_OK = 1;
    public static final int TXP_NO_MATCH = 2;
    public static final int BLUETOOTH_PROCESSING = 3;
    public static final int BLUETOOTH_CANCELLED = 4;
    public static final int IRD_NO_MATCH = 5;
    public static final int BLUETOOTH_NO_CONNECT = 6;
    public static final int BLUETOOTH_TIME_OUT = 7;
    public static final int NO_VALUE_DATA = 8;
    public static final int BLUETOOTH_STARTED_OK = 9;

    private int statusId;
    private String statusMessage;

    public Status(int id,String message)
    {
        statusId  =id;
        statusMessage=message;
    }

    public Status()
    {
        // Code 0 is not used by any of the constants above, so it marks a status that was never
        // set.
        statusId  = 0;
        statusMessage="";
    }

    public JSONObject getStatus()
    {
        JSONObject result = new JSONObject();
        // A JSONException is swallowed, and the object is returned with whatever was put before
        // the failure.
        try{
            result.put("id",statusId);
            result.put("message", statusMessage);
        }catch (JSONException exc){
        }

        return result;
    }
    public int getStatusId(){
        return  statusId;
    }
}
