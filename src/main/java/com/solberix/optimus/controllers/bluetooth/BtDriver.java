package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one measurement session over an RFCOMM socket; ConnectedThread delivers incoming bytes
 * through dataReceived.
 */
public class BtDriver {
	
	private BluetoothDevice bDevice = null;
	private BluetoothSocket bSocket = null;
	private ConnectedThread cThread = null;
	
	private ByteArray dataBuffer;		// Buffer de datos recibidos desde el bt
	private IrdComando comando;			// Comando ejecutado en el momento 
	Thread threadBT;					// Thread asociado al bluetooth
	boolean finRecepcion;				// Flag indicando fin de recepcion de datos
	public byte _receiveBuffer[] = new byte[1024];	// buffer
	private int cantBytesRecibidos=0;	// Cantidad de bytes recibidos para el comando actual
	
	boolean datosValidos;
	
	/* ########################################################### */
	/* ##########            CONSTRUCTORES							 */
	/* ########################################################### */
	
	/**
	 *	Constructor de la clase. Toma como parametro el dispositivo bluetooth.
	 */
    public BtDriver(BluetoothDevice deviceParam) throws RuntimeException {
    	try {
    		Logg.info("create", "BtDriver.BtDriver");
    		bDevice = deviceParam;
            dataBuffer = new ByteArray();
    	} catch (Exception ex) {
    		Logg.error("Exception: " + ex.getMessage(), "BtDriver.BtDriver");
    		throw new RuntimeException(ex.toString());
    	}
    }
    
    /**
     * Metodo llamado cuando se requiere realizar la acccion de medir
     * @return 	JSONObject con los datos obtenidos en la medicion, o null si hubo un error
     */
    
    public JSONObject accionMedir(int protocol, JSONArray data, Thread threadBTparam) {	
    	
    	BtPlug.updateStatus(Status.BLUETOOTH_PROCESSING);
    	
    	JSONObject resultado	= new JSONObject();
    	ModeloIrd irdProtocol	= null;
    	
    	datosValidos= false;
    	
    	try {
            // Obtains the socket through reflection on createInsecureRfcommSocket with channel 1,
            // not through a service UUID.
            bSocket = (BluetoothSocket) bDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class }).invoke(bDevice, 1);
            
			Logg.info("Se creó un bDevice", "BtDriver.accionMedir");
			Log.d("Se creó un bDevice"	, "BtDriver.accionMedir");
			bSocket.connect();
			Logg.info("Se conectó un bDevice", "BtDriver.accionMedir");
			Log.d("Se conectó un bDevice"	, "BtDriver.accionMedir");
            //Se crea otro thread para poder permitir el reenvio de datos al webview
			cThread = new ConnectedThread(bSocket, this);
			cThread.start();
        } catch (IOException e) {
        	BtPlug.updateStatus(Status.BLUETOOTH_NO_CONNECT);
			Logg.error("Error 1: " + e.getMessage(), "BtDriver.accionMedir");
			Log.d("Error 1: " + e.getMessage(), "BtDriver.accionMedir");		
			try {
				bSocket.close();
				// cThread is still null when connect() fails, so this call throws and ends up in
				// the generic catch below.
				if ( cThread.isAlive() ) {
					cThread.cancel();
				}
			} catch (IOException e1) {
				Logg.error("Error 2: " + e1.getMessage(), "BtDriver.accionMedir");
				Log.d("Error 2: " + e1.getMessage(), "BtDriver.accionMedir");
			} catch (Exception e2) {
				Logg.error("Error 3: " + e2.getMessage(), "BtDriver.accionMedir");
				Log.d("Error 3: " + e2.getMessage(), "BtDriver.accionMedir");
			}
			return null;
		} catch (Exception e) {
			BtPlug.updateStatus(Status.BLUETOOTH_NO_CONNECT);
			Logg.error("Error 4: " + e.getMessage(), "BtDriver.accionMedir");
			Log.d("Error 4: " + e.getMessage(), "BtDriver.accionMedir");
			return null;
		}

    	// Se indica el modelo de IRD que sera usado para el proceso de medicion segun 
    	// protocolo seleccionado, y se realiza la verificacion que se encuentre conectado
    	switch (protocol)
    	{		          	
    		case BtPlug.LHx:
    			irdProtocol = new LHx(this, threadBTparam);
    			break;
    			
    		case BtPlug.LHRxx:
    			irdProtocol = new LHRxx(this, threadBTparam);
    			break;
    			
    		case BtPlug.Lx:
    			irdProtocol = new Lx(this, threadBTparam);
    			break;
    			
    		case BtPlug.LRxx:
    			irdProtocol = new LRxx(this, threadBTparam);
    			break;

    		case BtPlug.LRx:
    			irdProtocol = new LRx(this, threadBTparam);
    			break;
    			
    		case BtPlug.GLA2:
    			irdProtocol = new GLA2(this, threadBTparam);
    			break;
    			
    		default:
    			irdProtocol = null;
    	}
    	
    	if (BtPlug.isCancelled()) {
    		BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
    		return null;
    	}
		
		BtPlug.addLineToTerminal("Conectando...");
    	
    	if (irdProtocol != null) {
			
    		try {
    			
    			// Fixed ten-second wait after connecting and before the model check.
    			Thread.sleep(10000);
				if (!irdProtocol.verificarModeloDeco()) {
					if (irdProtocol.getTimeOut()) {
						BtPlug.updateStatus(Status.BLUETOOTH_TIME_OUT);
					} else {
						BtPlug.updateStatus(Status.IRD_NO_MATCH);					
					}
					return null;
				}
				
				int tunnerCount = irdProtocol.tunnerCount;
    			int tuner = 0; 
				    			
    			for (int i=0;i<tunnerCount;i++) {		// BAJADA
    				
    				if (BtPlug.isCancelled()) {
    					Logg.warn("Se detuvo el bluetooth", "BtDriver.accionMedir");
    					Log.d("Se detuvo el bluetooth", "BtDriver.accionMedir");
    					BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
    					return null;
    				}
    				
    				BtPlug.addLineToTerminal("BAJADA: " + (i+1));
					Log.d("Agregando linea BAJADA", "Thread."+10000);
    				JSONObject bajada = new JSONObject();
    				
	    			JSONArray listaSqf = new JSONArray();
	    			String camId = "";
	    			String rxId = "";
	    			int reintentos=0;
	    			
	    			// The tuner id is set only when there are several tuners or the protocol is
	    			// LRx.
	    			if (tunnerCount > 1 || protocol==BtPlug.LRx) {
	    				irdProtocol.setTunnerId((byte)i);
	    			}
	    			
	    			int cantTXP = data.length();
	    			for (int j=0; j<cantTXP; j++) {		// TXPs
	    				JSONObject singleData= data.getJSONObject(j);
	    				int bTXP = singleData.getInt("nTxp");
	    				byte bTXP_Numero=(byte)bTXP;
	    				
	    				
	    				// Con esto determinamos los tuners
	    				switch (singleData.getInt("region")) {
	    					case 1:
	    					case 3:	
	    						tuner = 0;
	    						break;
	    					case 2:	
	    					case 4:	
	    						tuner = 1;
	    						break;
	    					case 5:
	    					case 6:
	    						tuner = 4;
	    						break;
	    					case 7:					
	    					case 8:					
	    						tuner = 3;
	    						break;
	    				}
	    				
	    				// armo el json con el numero del transponder
	    				JSONObject txpSqf = new JSONObject();
	    				txpSqf.put ("nTxp", bTXP);
	    				
	    				if (BtPlug.isCancelled()) {
	    					BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
	    					return null;
	    				}
	    				
	    				if (reintentos == 0) {
		    				BtPlug.addLineToTerminal("Conectando TXP " + bTXP + "...");
    						Log.d("Conectando TXP", "BtPlug");
	    				}
	    				
	    				// The user channel is opened only on the first attempt for each
	    				// transponder.
	    				if (reintentos == 0 && (protocol == BtPlug.LRxx || protocol == BtPlug.LRx) ) {
	    					irdProtocol.openUserChannel(100);
	    				}
	    				
	    				reintentos++;
	    				int signalQuality = 0;
	    				
	    				// Attempts number 1 to 29 talk to the device. On the 30th the transponder
	    				// is recorded as -1 without querying it.
	    				if (reintentos < 30) {
		    				// Abre el transponder en el tuner; si falla se reintenta
		    				if (!irdProtocol.openTransponder(bTXP_Numero, (byte)tuner)) {
		    					// j-- plus continue retries the same transponder without resetting
		    					// reintentos; the counter is reset only after a result is
		    					// recorded.
		    					j--;
								continue;
		    				}
		
							// Espero a que termine la sintonia
		    				irdProtocol.esperarSintoniaTransponder(); 
						
		    				// Se obtiene el estado primario del IRD
							byte[] status = irdProtocol.getPrimaryStatus();	
							
							if (status == null) {
								j--;
	    						continue;
							}
							
							camId = irdProtocol.parseStatusCAMid(status);
							rxId = irdProtocol.parseStatusRXid(status);
							int bTXP_Leido = irdProtocol.parseStatusTransponder(status);
							signalQuality = irdProtocol.parseStatusSignalQuality(status);
									
							if ((byte)bTXP_Leido != bTXP_Numero) {
								Logg.error("Txp No Match txpRet:" + bTXP_Leido + "bTXP:" + bTXP_Numero, "BtDriver.accionMedir");
								j--;
								continue;
							}
							
							// A signal quality of 999 is reported to the caller as "-1".
							if ((new String("999")).equals(String.valueOf(signalQuality))){
								txpSqf.put ("value", "-1");
							} else {
								txpSqf.put ("value", String.valueOf(signalQuality));
							}
							listaSqf.put(txpSqf);
							
	    				} else {
	    					Logg.error("TXP: " + bTXP + " TimeOUT", "BtDriver.accionMedir");
	    					txpSqf.put ("value", "-1");
							listaSqf.put(txpSqf);
	    					signalQuality = -1;
	    				}
						
						if (BtPlug.isCancelled()) {
							Logg.warn("Bluetooth cancelado 2", "BtDriver.accionMedir");
							Log.d("Bluetooth cancelado 2", "BtDriver.accionMedir");
							BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
							return null;
						}
						
						// Mostrar resultados en el IRD, y en el WebView
						irdProtocol.displayText("TXP: " + bTXP + "  SQF: " + signalQuality);
						BtPlug.addLineToTerminal("TXP: " + bTXP + "  SQF: " + signalQuality);
						Logg.info("TUN: " + tuner + "  TXP: " + bTXP + "  SQF: " + signalQuality, "BtDriver.accionMedir");
						Log.d("TUN: " + tuner + " TXP: " + bTXP, "BtDriver.accionMedir");
						
						// One valid reading is enough: a later -1 leaves datosValidos as it is.
						if (signalQuality > -1) {
							datosValidos = true;
						}
						
	    				reintentos=0;
	    			} // for TXPs
	    				
                bajada.put("listaSqf", listaSqf);
                bajada.put("camId",camId);
    			bajada.put("rxId",rxId);
	    			
    			resultado.put("bajada" + i, bajada);

			} // for BAJADA
    			
			irdProtocol.displayText("");
			// The final channel is restored only when every down-link finishes; early returns skip
			// it.
			irdProtocol.openUserChannel(Globales.CANAL_FINAL);
    			
   		} catch (JSONException e) {
   			Logg.error("Read catch: " + e.getMessage(), "BtDriver.accionMedir");
   			Log.d("Read catch: " + e.getMessage(), "BtDriver.accionMedir");
   			BtPlug.updateStatus(Status.NO_VALUE_DATA);
   			return null;
   		} catch (InterruptedException e1) {
   			Logg.error("Read catch 2: " + e1.getMessage(), "BtDriver.accionMedir");
   			Log.d("Read catch 2: " + e1.getMessage(), "BtDriver.accionMedir");
   			BtPlug.updateStatus(Status.NO_VALUE_DATA);
   			return null;
   		} catch (Exception e2) {
   			Logg.error("Read catch 3: " + e2.getMessage(), "BtDriver.accionMedir");
   			Log.d("Read catch 3: " + e2.getMessage(), "BtDriver.accionMedir");
   			BtPlug.updateStatus(Status.NO_VALUE_DATA);
   			return null;
   		}
    		
    	} else {
    		Logg.error("Ird null", "BtDriver.accionMedi");
    		Log.d("Ird null", "BtDriver.accionMedi");
   		}
		
    	// Verificamos que al menos existe un dato valido para enviar el resultado.
		if (!datosValidos) {
			BtPlug.updateStatus(Status.NO_VALUE_DATA);
			return null;
		}
		
    	return resultado;
    }
    
    // writes a command to a bluetooth device attached to the serial port
    public void write(IrdComando comandoParam, Thread threadParam) throws NullPointerException {

    	if (comandoParam == null)
    		throw new NullPointerException("Se recibio un objeto comando que era null");
    	if (threadParam == null)
    		throw new NullPointerException("Se recibio un thread que era null");
    	
        try {
    	    	// Under dataReceived's lock, so a chunk arriving meanwhile is neither judged against
    	    	// the new command before the clear nor lost from the byte count.
    	    	synchronized (this) {
    	    		finRecepcion = false;			// Se indica que aun no termino la recepcion de datos
    	    		comando = comandoParam;			// Comando siendo ejecutado
    	    		threadBT = threadParam;			// Thread en espera de respuesta
    	    		dataBuffer.clear();			// Se limpian los datos pendientes en los buffers de respuesta
    	    		cantBytesRecibidos=0;		// Inicializo la respuesta en cero bytes
    	    	}
    	    	
    	    	// Locks on cThread, which must already exist; before accionMedir connects it is
    	    	// null.
    	    	synchronized (cThread) {
    	    		cThread.write(comando.getBytesComando());
    	    	}
			} catch (Exception ex) {
				Log.e("BluetoothDriver::write", "error1", ex);
			}
    }
    
    
    public void close() {
    	
    	try {
    		bSocket.close();	
			Log.d("Optimus","close: finalizo correctamente");
		} catch (Exception e) {
			Log.d("Optimus","close: entro por el catch");			
		}
		finally{
			bSocket = null;
			bDevice = null;
			dataBuffer = null;
    	} 
    }
    
    public void dtrStateChange(boolean dtrStateOn) {
    	
    }

    public void deviceDisconnected()  {
    	
    }
    
    public void deviceConnected(boolean accept) {

    }

    /**
     * Byte 0 is the command ACK (F0 accepted, F1 rejected, FB NACK prefix). Byte 1 is the
     * parameter ACK (F2 or F3) when the command has parameters. Byte tamRespuesta-1 is F4 or F5.
     */
    public synchronized void dataReceived(byte bytes[], int nBytes) {
		// Bytes read before a close() (stopBluetooth) find no buffer: they are dropped.
		if (dataBuffer == null) {
			return;
		}
		// Copies the whole incoming array, but only the first nBytes are appended.
		_receiveBuffer = Arrays.copyOf(bytes, bytes.length);
    	
		// Agrego los nuevos datos
		for(int i=0; i<nBytes; i++) {
			dataBuffer.addElement(_receiveBuffer[i]);
		}
		
		cantBytesRecibidos += nBytes;
		
		if (comando != null) {
			
			// Any first byte other than F0 ends the reply right away and wakes the waiting thread.
			if (!comando.ACK_CMD && (cantBytesRecibidos >= 1)) { 
				
				// si estoy esperando el primer ACK (0xF0)	
				
				switch(dataBuffer.elementAt(0).byteValue()) {
					
					case (byte) 0xF0:
						// Se recibio 0xF0
		            	comando.ACK_CMD = true;
						break;
		                	
					case (byte) 0xF1:
						// 0xF1. se invalido el comando
		            	comando.ACK_CMD = false;
	            		finRecepcionDatos();
		            	return;
		            	
		    		case (byte) 0xFB:
		            	comando.NACK_PREFIX = true;
	            		finRecepcionDatos();
		            	return;
					
		    		default:
	            		finRecepcionDatos();
		            	return;
				}
			}
		            
	    	if (comando.isComandoConParametros() && !comando.ACK_PARAM) { 
	    		
	    		// si el comando tiene parametros y aun no recibi el byte de parametros
	    		
	            if (cantBytesRecibidos >= 2) {
		        	
		        	// y ya recibi al menos 2 bytes
		        	
					switch(dataBuffer.elementAt(1).byteValue()) {
		
						case (byte) 0xF2:
							// Se recibio 0xF2, parametros aceptados
							comando.ACK_PARAM = true;
							break;
							
						case (byte) 0xF3: 
							// 0xF3, parametros rechazados
							comando.ACK_PARAM = false;
							finRecepcionDatos();
							return;
							
			    		default:  
	            			finRecepcionDatos();
				            return;
					}
	            }
	    	}
	    	
	    	
	    	// ¿Se recibio toda la respuesta?
	    		    
	    	if (cantBytesRecibidos >= comando.tamRespuesta) {
				
	    		// The reply ends once tamRespuesta bytes have arrived, whatever the trailer byte;
	    		// F4 and F5 only set ACK_FCNOK.
	    		switch(dataBuffer.elementAt(comando.tamRespuesta-1).byteValue()) {
	    			
					case (byte) 0xF4:
						comando.ACK_FCNOK = true;	
						break;

					case (byte) 0xF5: 	
						comando.ACK_FCNOK = false;
						break;

					default:
						break;
	    		}
				finRecepcionDatos();
	    	}
		} // comando != null	           
    }
	
	public void dataSent() {
		cantBytesRecibidos=0;
		dataBuffer.removeAllElements();	
	}
	
	// Llamado cuando se recibio todo el mensaje de respuesta
	private final void finRecepcionDatos() {
    	try {
			finRecepcion = true;
			comando.setRespuesta(dataBuffer.toByteArray());
			comando.timeout = false;
			comando = null;
			// notify requires holding the monitor of threadBT, the same object the protocol waits
			// on.
			synchronized (threadBT) {
				threadBT.notify();			// Se despierta el Thread en espera de respuesta
			}
    	} catch (Exception ex) {
    	}            		
	}            	
    
	// Clase implementada para poder obtener un array con los datos de respuesta de cada comando.
    private class ByteArray extends Vector<Byte>	{
    	
    	private static final long serialVersionUID = 1L; // Colocado para evitar el warning.
    	
    	public synchronized byte[] toByteArray() {
    		byte[] ret = new byte[super.size()];
    		for(int i = 0; i < super.size(); i++) {
    			ret[i] = super.elementAt(i);    				
    		}
    		return ret;
    	}
    }
}
