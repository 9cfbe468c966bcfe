/*
 * Drives one Bluetooth measurement through static state shared with BtDriver. startBluetooth
 * resets the cancel flag, status and text buffer, picks a bonded device by address or by name, and
 * runs BtDriver.accionMedir on a new thread with the transponder list. While that runs, the driver
 * reports through updateStatus and addLineToTerminal, callers poll getPartialInfo for the status
 * plus new text, and getResultadoMedicion returns the result once it is set. stopBluetooth sets
 * the cancel flag the driver checks and closes its socket. Because this state is static, only one
 * measurement's state is held at a time.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtPlug {

	/**
	 * Protocol codes read from the first element of the start data; accionMedir maps each to a
	 * device model, and any other code leaves it with no model.
	 */
	public static final int GLA2	= 1;
	public static final int Lx		= 2;
	public static final int LRxx	= 3;
	public static final int LHRxx	= 4;
	public static final int LHx		= 5;
	public static final int LRx		= 6;
	
    /**
     * Static so the driver can read it through isCancelled with no reference to this object;
     * stopBluetooth sets it and startBluetooth clears it.
     */
    private static boolean cancelled;
    private static String deviceAddress = "";
    /**
     * Replaced on each startBluetooth; getPartialInfo hands out this same object, so later updates
     * change what a caller already holds.
     */
    private static JSONObject status;
    public static String buffer = "";

    BtDriver bDriver = null;
    private BluetoothAdapter mBtAdapter;

    private BluetoothDevice fireFlyDevice  = null;
    /**
     * Volatile because the measurement thread writes it and another thread reads it; it stays null
     * until accionMedir returns a result.
     */
    private volatile JSONObject ResultadoMedicionTxp = null;

    public BtPlug() {

    }

    public static boolean isCancelled() {
        return cancelled;
    }    
    

    /**
     * Actualiza el estado del plugin.
     *
     * @param estado
     */
    public static void updateStatus(int estado) {
    	try {
    		status.put("status", estado);
    	} catch (JSONException ex) {
    		Logg.error("Error: " + ex.getMessage(), "BtPlug.updateStatus");
    	}
    }

    
    /* Metodo que devuelve un JSONArray con los dispositivos bluetooth vinculados,
     * vacio si no hay dispositivos vinculados o null si ocurre un error
    */
    
    public JSONArray getPairedDevices() {
        
        // Null signals a failure, for example when there is no default adapter, while an empty
        // array means nothing is bonded.
        JSONArray dispositivosJSON = null;
        try {
            
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            JSONArray dispositivos = new JSONArray();
            for (BluetoothDevice bt : pairedDevices) {
                JSONObject JSONBT = new JSONObject();
                JSONBT.put("deviceName",bt.getName());
                JSONBT.put("deviceAddress", bt.getAddress());
                dispositivos.put(JSONBT);
                Log.d("BTInfo",bt.getName());
            }
            dispositivosJSON = dispositivos;

            
        } catch (JSONException ex) {
            Logg.error("Error creando json bluetooth",
            		"BtPlug.getPairedDevices");
        } catch (Exception ex) {
            Logg.error("Error bluetooth", "BtPlug.getPairedDevices");
        }

        return dispositivosJSON;
    }
    
    /**
     * Returns the text collected since the last poll and then clears it, under the class lock that
     * addLineToTerminal takes, so no line is lost in between.
     */
    public JSONObject getPartialInfo() {
    	try {
    		synchronized (BtPlug.class) {
    			if (status != null) {
					status.put("buffer", buffer);
					Log.d("Contenido buffer: "+ buffer,"BtPlug.getPartialInfo");
				}
				
                // Cleared even when no status exists yet, so text added before the first start is
                // dropped here.
                buffer = "";
            }
    		
    	} catch (JSONException ex) {
    		Logg.error("Error: " + ex.getMessage(), "BtPlug.getPartialInfo");
    		Log.d("Error: " + ex.getMessage(), "BtPlug.getPartialInfo");
    	}
    	return status;
    }
    
    /** Thread safe.
     * 
     * @param line
     */
    public static synchronized void addLineToTerminal(String line) {
		Log.d("Adding line " +line ,"addLineToTerminal");    	
    	buffer += line + "\n";
    }
    	   	
    public String stopBluetooth() {
    	
		String result = "Error";
		
		try {
			
			// Set before closing, so the driver's next isCancelled check ends the measurement
			// loop.
			cancelled = true;
			if (bDriver != null) {
				// Same monitor as BtDriver.dataReceived, so the close cannot run in the middle of
				// a received chunk; after it, dataReceived finds no buffer and returns.
				synchronized (bDriver) {
					bDriver.close();
					result = "Ok";
				}
			} else {
				Logg.error("bDriver es NULL", "BtPlug.stopBluetooth");
				Log.d("bDriver es NULL", "BtPlug.stopBluetooth");
			}
			
		} catch (Exception ex) {
			Logg.error("Error: " + ex.getMessage(), "BtPlug.stopBluetooth");
			Log.d("Error: " + ex.getMessage(), "BtPlug.stopBluetooth");
		}
		return result;
    }
    
	public JSONObject getResultadoMedicion() {
		
		// Null covers a measurement still running, failed or cancelled; the status from
		// getPartialInfo tells these apart.
		if (ResultadoMedicionTxp == null) {
			Log.d("resultadoMedicion null", "BtPlug.getResultadoMedicion");
			Logg.warn("getResultadoMedicion: ResultadoMedicionTxp null","BtPlug.getResultadoMedicion");
		}
		return ResultadoMedicionTxp;
	}
	   	
    
    
	public Integer startBluetooth(JSONArray data) {

		cancelled = false; // Se inicializa el estado del plugin a False (no cancelado)
		ResultadoMedicionTxp = null;
		status = new JSONObject(); // Se inicializa el estado del plugin
		buffer = ""; // Se limpia el buffer de comunicación con webview
		int protocol;
		Integer result = 0;
		try {
			Logg.info("Entre al plugin","BtPlug.startBluetooth");
			Log.d("Entre al plugin","BtPlug.startBluetooth");
			// Expected layout: index 0 protocol, index 1 optional device address, index 5
			// transponder array. Empty data or no matching device leaves the result at 0.
			if (data != null && data.length() > 0) {
				Log.d("Data no es null" ,"BtPlug.startBluetooth");
				protocol = data.getInt(0);
				Log.d(String.valueOf(protocol),"BtPlug.protocol");
				if (data.length() > 1) {
					deviceAddress = data.getString(1);
					Log.d("Address: " + deviceAddress ,"BtPlug.deviceAddress");
	            	fireFlyDevice = searchDevice(deviceAddress);
				} else {
	            	fireFlyDevice = searchFireFlyDevice();
				}

	            if (fireFlyDevice != null) {
	    			bDriver = new BtDriver(fireFlyDevice);
	    			Logg.info("new bluetooth driver","BtPlug.startBluetooth");
	    			Log.d("Device valido","BtPlug.startBluetooth");

					// No newline is added, so the next terminal line continues on the same line.
					buffer += "Address: " + fireFlyDevice.getAddress();

					Logg.info("Protocolo: " + protocol,"BtPlug.startBluetooth");
					Log.d("Usando Protocolo "+protocol,"BtPlug.startBluetooth");

					// A missing index 5 throws JSONException and the result becomes
					// BLUETOOTH_NO_CONNECT.
					final JSONArray transponders = data.getJSONArray(5);
	    			final int protocolNum = protocol;

	    			Thread bluetooth_Thread = new Thread("Bluetooth_Thread") {
	    				@Override 
						public void run() {

			    			// The thread passes itself so the driver can notify it when a
			    			// command's response arrives.
			    			ResultadoMedicionTxp = bDriver.accionMedir(protocolNum, transponders, this);
			    			// When accionMedir returns null it has already set a failure status on
			    			// each such path, so only success is reported here.
			    			if (ResultadoMedicionTxp != null) {
								updateStatus(Status.BLUETOOTH_FINISHED_OK);
								Log.d("Termine update","BtPlug.resultadoMedicion");
								Logg.info("Se seteo la variable ResultadoMedicionTxp","BtPlug.startBluetooth");
			    			}
						}
					};
					bluetooth_Thread.start();
					
					// Returned at once while the measurement continues on the new thread.
					result = Status.BLUETOOTH_STARTED_OK;
				}
			}
		} catch (JSONException ex) {
			Logg.error("JSONException: " + ex.getMessage(), "BtPlug.startBluetooth");
			result = Status.BLUETOOTH_NO_CONNECT;
			Log.d("JsonException","BtPlug.startBluetooth");
		} catch (Exception ex) {
			Logg.error("Excepción: " + ex.getMessage(), "BtPlug.startBluetooth");
			result = Status.BLUETOOTH_NO_CONNECT;
			Log.d("Exception Gral","BtPlug.startBluetooth");
		}

		return result;
	}


    /**
     * Matches the bonded device's address exactly, case included; a missing adapter throws, which
     * startBluetooth turns into BLUETOOTH_NO_CONNECT.
     */
    private BluetoothDevice searchDevice(String address) {
    	
    	
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
    	
    	if (pairedDevices.size() > 0) {
    		for (BluetoothDevice pair : pairedDevices) {
    			if (pair.getAddress().equals(address)){
    				return pair;
    			}
    		}
    	}
    	return null;
    	
    	
    }

    /**
     * Returns the first bonded device whose name contains "firefly", ignoring case; a device whose
     * name is not available is skipped.
     */
    private BluetoothDevice searchFireFlyDevice() {
    	 	
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
    	
    	
    	if (pairedDevices.size() > 0) {
    		for (BluetoothDevice pair : pairedDevices) {
    			if (pair.getName() != null && pair.getName().toLowerCase().contains("firefly")){
    				return pair;
    			}
    		}
    	}
    	return null;
    	
    }
            
}
