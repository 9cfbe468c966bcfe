/*
 * Handles the scan-results broadcast that WifiPlugin.initScanWifi registers it for. It builds
 * {"list":[{ssid,type},...]} from WifiManager scan results, with one entry for each distinct SSID,
 * then unregisters itself and passes the object to WifiPlugin.showWifiNetList.
 */
package com.solberix.optimus.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanReceiver extends BroadcastReceiver{
	
	String wifis[];
	
	JSONObject listObj = new JSONObject();
	JSONArray arrayObj = new JSONArray();
	
	WifiPlugin wifiPlugin;
	
	public WifiScanReceiver(WifiPlugin wifiPlugin) {
		this.wifiPlugin = wifiPlugin;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		// These are reset on every call, so each delivery reports only the current scan.
		listObj = new JSONObject();
		arrayObj = new JSONArray();
		
        WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<String> redes = new ArrayList<String>();
        wifis = new String[ scanResults.size() ];
        try{ 
			for( int i=0; i < scanResults.size(); i++ ){
	        	ScanResult rd = scanResults.get(i);
	        	
	        	wifis[ i ] = rd.toString();
	        	Log.i("WifiScanReceiver.onReceive","Red: " + i + " " +  wifis[ i ]);
	        	// Json con ssid y tipo de seguridad (2: WEP, 1: WPA, 0: NONE)
	        	JSONObject netOB = new JSONObject();
	
	        	netOB.put("ssid", rd.SSID );
	        	
	        	// WEP is checked before WPA. For example, "[WPA2-PSK-CCMP][ESS]" gives 1,
	        	// "[WEP][ESS]" gives 2, "[ESS]" gives 0, and a string containing both WEP and WPA
	        	// gives 2.
	        	int type = (rd.capabilities.toUpperCase().contains("WEP"))? 2:(rd.capabilities.toUpperCase().contains("WPA"))? 1:0 ;

	        	netOB.put("type", type);
	        	
	        	// Only the first result for each SSID is kept, so later access points with the
	        	// same name are dropped even if their type differs. The wifis array still records
	        	// all of them.
	        	if( redes.indexOf(rd.SSID) == -1 ){
	        		redes.add(rd.SSID);
	        		arrayObj.put(netOB);
	        	}
			}
			
			listObj.put("list", arrayObj);
			Log.i("WifiScanReceiver.onReceive","Json: " + listObj.toString());
			
		}catch( JSONException jsonEx ){
			Log.e("WifiScanReceiver.onReceive","Error al recibir lista de redes");
		}
		
        // Unregistering before the hand-off makes one registration yield one list. On a
        // JSONException, listObj may lack "list", and showWifiNetList then logs the error instead
        // of showing the list.
        context.unregisterReceiver(this);
        wifiPlugin.showWifiNetList( listObj );
    }

}
