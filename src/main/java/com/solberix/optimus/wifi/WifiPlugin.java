package com.solberix.optimus.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPlugin {

	/**
	 * Operation codes 1 to 5 for this plugin. They must stay distinct.
	 */
	public final static int VERIFY_CONNECTION = 1;
	public final static int CONNECT_MODEM = 2;
	public final static int SCAN_WIFI = 3;
	public final static int DISABLE_WIFI = 4;
	public final static int VERIFY_CONNECTION_STATUS = 5;
	
	private Optimus optimus;
	
	public WifiPlugin(Optimus optimus) {
		this.optimus = optimus;
	}

	/**
	 * Metodo que verificara si un dispositivo esta actualmente conectado 
	 * a una red Wifi o no
	 * 
	 * @param ct 
	 * @return
	 */
	public boolean verificaConexion(Context ct) {
		// Es el intento de verificar si ya esta conectado a una red
		// wifi
		ConnectivityManager connectManager = (ConnectivityManager) ct
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The loop reads entries 0 and 1, so the array must hold at least two networks or the loop
		// throws.
		NetworkInfo[] netInfo = connectManager.getAllNetworkInfo();
		boolean conectado = false;
		for (int i = 0; i < 2; i++) {
			// Nos devulve y nombre de red y estado si alguna de las que
			// tenemos esta conectada
			if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
				Log.i("Nombre de Red: " + netInfo[i].getTypeName(), "Wifi.java");
				Log.i("Estado de Conexion : " + netInfo[i].getState(),
						"Wifi.java");
				conectado = true;
			} else {
				Log.i("Nombre de Red: " + netInfo[i].getTypeName(), "Wifi.java");
				Log.i("Estado de Conexion : " + netInfo[i].getState(),
						"Wifi.java");
			}
		}

		return conectado;
	}

	/**
	 * Metodo que habilita o deshabilita el wifi
	 * 
	 * @param context
	 * @param enabled
	 * @return
	 */
	public static boolean setWifiEnabled(Context context, boolean enabled) {
		Log.i("WifiPlugin.conectModem", "se habilita wifi");
		WifiManager wifiManager = 
		(WifiManager)context.getSystemService( Context.WIFI_SERVICE );
		wifiManager.setWifiEnabled(enabled);
		// The state is read right after the request with no wait, so it may not yet show the
		// change.
		boolean enabledState = wifiManager.isWifiEnabled();
		
		if( enabledState == false ){
			Log.i("WifiPlugin.setWifiEnabled", "Wifi deshabilitado");
		}
		else{
			Log.i("WifiPlugin.setWifiEnabled", "Wifi habilitado");
		}
		
		return enabledState;
	}

	/**
	 * Este metodo es para desconectar y despues deshabilitar el wifi
	 * 
	 * @param context
	 * @return
	 */
	public boolean disconectAndDisableWifi(Context context) {
		// This blocks the calling thread for at least 65 s (15000 + 50000 ms), so it must run off
		// the main thread.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// informacion de la red actual
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// desconexion de red actual
		Log.i("WifiPlugin.disconectAndDisableWifi", "Desconectando wifi");
		wifiManager.disconnect();
		// Se remueve por completo la red actual
		boolean netDisabled = false;
		boolean netRemoved = false;
		// The current network is disabled and then deleted from the saved configurations, so it is
		// not rejoined automatically.
		if (wifiInfo != null) {
			Log.i("WifiPlugin.disconectAndDisableWifi",
					"Se va a remover la configuracion de red wifi");
			int netId = wifiInfo.getNetworkId();
			// remocion de red actual
			netDisabled = wifiManager.disableNetwork(netId);
			netRemoved = wifiManager.removeNetwork(netId);
			Log.i("WifiPlugin.disconectAndDisableWifi", "IDNet: " + netId
					+ " netDisabled: " + netDisabled + " netRemoved: "
					+ netRemoved);
		}

		// Esperamos 15 segundos antes de deshabilitar el wifi
		try {
			Thread.sleep(15000);
		} catch (Exception e) {
			Log.i("WifiPlugin.disconectAndDisableWifi", "Error en hilo de espera");
		}

		// Deshabilitamos el wifi
		wifiManager.setWifiEnabled(false);

		try {
			Thread.sleep(50000);
		} catch (Exception e) {
			Log.i("WifiPlugin.disconectAndDisableWifi", "Error en hilo de espera");
		}

		// Returns true while wifi is still enabled, so false means the disable took effect.
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Con este metodo se conectara el wifi
	 * 
	 * @param ct
	 * @param SD
	 * @param wKey
	 * @param typeNet
	 * @return
	 */
	public boolean connectModem(Context ct, String SD, String wKey, int typeNet) {
		// Habilitamos el wifi, los parametros SD (SSID), wKey (password wep o wpa)
		boolean connected = false;

		// Wifi is enabled before typeNet is checked, so even a rejected type leaves wifi switched
		// on.
		setWifiEnabled(ct, true);

		WifiConfiguration wifiConfig = new WifiConfiguration();

		// Android expects ASCII SSIDs and keys in quotes; for example, SD Casa becomes "Casa".
		wifiConfig.SSID = String.format("\"%s\"", SD);
		// The quoted form is kept because getSSID reports the connected name in the same quoted
		// form.
		String addssid = wifiConfig.SSID;

		// Se analiza el tipo de clave
		if (typeNet == 0) { // 0: NONE
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (typeNet == 1) { // 1: WPA
			wifiConfig.preSharedKey = String.format("\"%s\"", wKey);
		} else if (typeNet == 2) { // 2: WEP
			wifiConfig.wepKeys[0] = "\"" + wKey + "\"";
			wifiConfig.wepTxKeyIndex = 0;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		} else {
			Logg.error("No coincide el tipo", "Red configurada");
			return false;
		}

		Logg.info("WifiPlugin.conectModem" + addssid, "Red configurada");
		try {
			WifiManager wifiManager = (WifiManager) ct
					.getSystemService(Context.WIFI_SERVICE);

			// verificamos que no tengamos ya conexion con la red para
			// no lanzar excepcion
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			String currentSsid = wifiInfo.getSSID();
			int currentNetId = wifiInfo.getNetworkId();
			// Only a current connection to the requested SSID counts; otherwise the network is
			// configured and joined.
			if (currentSsid != null && currentNetId != -1 && currentSsid.equals(addssid)) {
				connected = true;
				Logg.info("ya se encuentra conectado a la red", "WifiPlugin.conectModem");
			} else {
				// A fresh configuration has no network id, so updateNetwork returns -1 and
				// addNetwork creates the entry.
				int netId = wifiManager.updateNetwork(wifiConfig);
				if (netId == -1)
					netId = wifiManager.addNetwork(wifiConfig);

				// Se hace un segundo intento de conexion
				int intentos = 0;
				// There are at most 2 rounds. Each round waits 10 s and then polls 5 times at 3 s.
				// With the 10 s pause between rounds, the worst case is about 60 s.
				while (intentos < 2 && !connected) {
					if (netId != -1) {
						Logg.info("Red añadida", "WifiPlugin.conectModem");
						if (wifiManager.disconnect()) {
							if (wifiManager.enableNetwork(netId, true) ) {
							Logg.info("Se habilta la red", "WifiPlugin.conectModem");
								if (wifiManager.reconnect()) {
									Logg.info("conectando..", "WifiPlugin.conectModem");
									Thread.sleep(10000);
									int intentosCon = 0;
									while (intentosCon < 5) {
										wifiInfo = wifiManager.getConnectionInfo();

										if (wifiInfo != null) {
											currentSsid = wifiInfo.getSSID();
											currentNetId = wifiInfo.getNetworkId();
											// Success needs both the quoted SSID and the network
											// id from this call to match.
											if (currentSsid != null
													&& (currentSsid.equals(addssid)
													&& currentNetId == netId)) {
												Log.i("WifiPlugin.conectModem",
														"Se conecto a ssid: "
																+ currentSsid
																+ " "
																+ "netId:"
																+ currentNetId);
												connected = true;
												break;
											}
										}
										Thread.sleep(3000);
										intentosCon++;
									}
								} else {
									Logg.error("No se pudo conectar a la red wifi..", "WifiPlugin.conectModem");
								}
							} else {
								Logg.error("No se pudo habilitar la red", "WifiPlugin.conectModem");
							}
						} else {
							Logg.error("No se pudo desconectar de la red actual", "WifiPlugin.conectModem");
						}
					} else {
						Logg.error("Error al añadir la red", "WifiPlugin.conectModem");
					}
					intentos++;
					// Se vuelve a intentar la conexion
					if (intentos == 1 && !connected) {
						if (netId == -1)
							netId = wifiManager.addNetwork(wifiConfig);
						Thread.sleep(10000);
					}
				}

			}
			Logg.info("Se conecto: " + connected, "WifiPlugin.conectModem");
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, ends the attempt and returns the
			// connected value reached so far.
			Logg.error("Hubo un error de conexión " + e, "WifiPlugin.connectModem");
		}

		return connected;
	}

	/**
	 * Verifica si el wifi se encuentra conectado a una red
	 * @param ct
	 * @return
	 */
	public boolean isConnected(Context ct) {
		boolean connected = false;
		try {
			WifiManager wifiManager = (WifiManager) ct
					.getSystemService(Context.WIFI_SERVICE);
			boolean enabled = wifiManager.isWifiEnabled();

			if (enabled) {
				// informacion de la red actual
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String currentSsid = wifiInfo.getSSID();
				int currentNetId = wifiInfo.getNetworkId();

				// Any associated network counts, whatever its SSID.
				if (currentSsid != null && currentNetId != -1) {
					Log.i("WifiPlugin.isConnected",
							"Ya se encuentra conectado a la red");
					connected = true;
				}
			}
		} catch (Exception e) {
			Logg.error("Hubo un error al verificar el estado de conexion " + e, "WifiPlugin.verifyConnectionStatus");
		}
		return connected;
	}

	/**
	 * Metodo para inicial el listado de redes wifi
	 * 
	 * @param context
	 * @return
	 */
	public boolean initScanWifi(Context context) {
		boolean result = true;
		setWifiEnabled(context, true);
		try {
			WifiScanReceiver wifiReciever = new WifiScanReceiver(this);

			// The receiver is registered before startScan so the results broadcast is not missed.
			// The receiver unregisters itself after one delivery.
			context.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			Thread.sleep(1000);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.startScan();
		} catch (Exception e) {
			Log.e("WifiPlugin.initScanWifi", "Error al registrar scaner receiver");
			result = false;
			return result;
		}
		
		try {
			Log.i("WifiPlugin.initScanWifi", "Scaner iniciado");
		} catch (Exception e) {
			Log.e("WifiPlugin.initScanWifi", "Error al registrar scaner receiver");
		}
		
		return result;
	}

	/**
	 * Expects {"list":[...]}. If the key is missing, the error is only logged and nothing is
	 * shown.
	 */
	public void showWifiNetList(JSONObject listJson) {
		try {
			JSONArray wifiList = listJson.getJSONArray("list");
			optimus.showWifiList(wifiList);
		} catch (JSONException e) {
			Logg.error("Error nets list", "WifiPlugin.showWifiNetList");
		}
	}

}
