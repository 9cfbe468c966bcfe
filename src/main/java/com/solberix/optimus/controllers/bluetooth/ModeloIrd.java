package com.solberix.optimus.controllers.bluetooth;

import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

/**
 * Clase para definir el modelo del deco.
 * Esta clase es abstracta, posteriormente se definiran
 * las clases que hereden de esta.
 */
public abstract class ModeloIrd {
    // ///////////////////////////////////////////////
    // Protocol definitions ...
    // ///////////////////////////////////////////////
    //  Reception protocol codes
    protected static final byte CMD_PREFIX = (byte) 0xFA;
    /**
     * Reply codes the decoder may send; the reader maps them onto the boolean flags in IrdComando.
     */
    protected static final byte ACK_CMD = (byte) 0xF0;
    protected static final byte ACK_PARAMS = (byte) 0xF2;
    protected static final byte ACK_FCNOK = (byte) 0xF4;
    protected static final byte ACK_RESET = (byte) 0xF6;
    protected static final byte NACK_PREFIX = (byte) 0xFB;
    protected static final byte NACK_CMD = (byte) 0xF1;
    protected static final byte NACK_PARAMS = (byte) 0xF3;
    protected static final byte NACK_FCNOK = (byte) 0xF5;
    protected static final byte NACK_BUSY = (byte) 0xF7;
    protected static final byte NACK_INUSE = (byte) 0xF9; // IN USE
    protected static final byte DATA_ERROR = (byte) 0xFD; // BAD PARAMS
    protected static final byte CMDBUF_OVFL = (byte) 0xFF; // CMD BUFFER OVERFLOW
    //  cantidad de sintonizadores del decodificador
    protected int tunnerCount = 1;
    /**
     * Set once any command times out and never reset here, so it stays sticky for the life of this
     * object.
     */
    public boolean timeOut = false;

    /**
     * Delay para esperar la sintonia de transponder.
     */
    protected final void esperarSintoniaTransponder() {
        try {
            Thread.sleep(Globales.ESPERA_SINTONIA_TRANSPONDER);
        } catch (InterruptedException ex) {
            Logg.error(ex.getMessage(), "ModeloIRD.EsperaSintonia");
        }
    }
    public boolean getTimeOut() { return timeOut; }
    /**
     * Analiza lo recibido en el bloque de bytes asociado al comando.
     * @param comando comando enviado al decodificador
     * @return true solo si el decodificador respondio ACK_FCNOK.
     */
    protected final boolean analizarResultadoComando(IrdComando comando) {
        boolean ok = false;
        String method = "AnalizarComando";
        try {
            // Success needs the timeout flag cleared and ACK_FCNOK set; ACK_CMD and ACK_PARAM on
            // their own still return false.
            if (!comando.timeout) {
                    if (comando.ACK_FCNOK ) {
                    ok = true;
                } else if (!comando.NACK_PREFIX && comando.ACK_CMD) {
                    //** El decodificador recibio el Prefijo y el codigo de comando OK
                    if (comando.isComandoConParametros()) {
                        //** El comando acepta parametros.
                        if (comando.ACK_PARAM) {
                            //   Los parametros se recibieron OK, pero no marca el resultado como exitoso.
                        }
                    }
                }
            } else {
                //si hubo timeout en la comunicaicon...
                Log.d("Timeout comando","ResultadoComando");
                // Only the flag is recorded here; ok stays false.
                timeOut = true;
            }
        } catch (Exception ex) {
            // A null comando lands here and gives false.
            Log.e("Bluetooth",ex.getMessage(),ex);
            Log.d("ExceptionComando: "+ex.getMessage(), method);
        }
        return ok;
    }

    /**
     * Verificar el modelo del deco.
     * @return  Devuelve true si se recibio OK el comando GetCurrentTime del protocolo.
     */
    protected abstract boolean verificarModeloDeco();

    /**
     * Muestra un mensaje en la pantalla del decodificador.
     * @param texto (El texto debe tener menos de 80 caracteres.)
     * @return true si se recibió OK, caso contrario false.
     */
    protected  abstract boolean displayText(String texto);
    /**
     * Sintoniza un transponder.
     *
     * @param nroTransponder Numero de transponder.
     * @param fefThunerId Parametro adicional del comando, cuando el deco lo soporta.
     * @return  Devuelve true si se recibió el comando ACK.
     */
    protected abstract boolean openTransponder(byte nroTransponder, byte fefThunerId);


    /**
     * Sintoniza usando el canal de usuario soportado por el deco ...
     * @param idCanal El ID del canal de usuario, enviado en dos bytes (alto y bajo).
     * @return Verdadero si se recibió el comando ACK, caso contrario false.
     */
    protected abstract boolean openUserChannel(int idCanal);


    /**
     * Obtener el estado del decodificador.
     * @return Bloque de bytes que representa al estado completo del deco,
     *         caso contrario null.
     */
    protected abstract byte[] getPrimaryStatus();

    /**
     * Obtener el cam id del transponder sintonizado.
     * @param statusDeco Array de bytes obtenido al llamar al método getPrimaryStatus().
     * @return El valor numérico del CAM.
     */
    protected abstract String parseStatusCAMid(byte[] statusDeco);

    /**
     * Obtener el rx id del Rx usado al sintonizar
     * @param statusDeco Array de bytes obtenido al llamar al método getPrimaryStatus().
     * @return El valor numérico del RX.
     */
    protected abstract String parseStatusRXid(byte[] statusDeco);

    /**
     * Obtener la calidad de la señal actual sintonizada.
     * @param statusDeco Array de bytes obtenido al llamar al método getPrimaryStatus().
     * @return Valor de un byte que indica la calidad de la señal, caso contrario -1 si hubo un error.
     */
    protected abstract byte parseStatusSignalQuality(byte[] statusDeco);

    /**
     * Obtener el número del transponder sintonizado...
     * @param statusDeco Array de bytes obtenido al llamar al método getPrimaryStatus().
     * @return Devuelve un valor de un byte que indica el transponder actual,
     *         o -1 si hubo un error
     */
    protected abstract byte parseStatusTransponder(byte[] statusDeco);

    /**
     * A no-op by default, so only models that override it, such as LRxx, send a tuner id.
     */
    public void setTunnerId (byte i){}

}
