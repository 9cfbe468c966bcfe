package com.solberix.optimus.controllers.bluetooth;

/**
 * Holds one request frame and its reply, together with flags that are set while the reply is
 * received.
 */
public final class IrdComando {
    byte[] cmdBytes;
    byte[] respuestaBytes;
    int tamRespuesta;
    boolean comandoConParametros;

    /**
     * The flag starts true, so a command counts as timed out until something clears it.
     */
    public boolean timeout = true;
    public boolean NACK_PREFIX = false;
    public boolean ACK_PARAM = false;
    public boolean ACK_FCNOK = false;
    public boolean ACK_CMD = false;

    /**
     * Inicializa un objeto comando.
     *
     * @param cmdBytes              bytes del comando
     * @param tamRespuesta          tamaño en bytes de la respuesta.
     * @param comandoConParametros  true, si este tipo de comando contiene parámetros, caso contrario false.
     * @throws java.lang.NullPointerException si cmdBytes es null
     */
    public IrdComando(byte[] cmdBytes,
                      int tamRespuesta, boolean comandoConParametros) throws NullPointerException
    {
        if (cmdBytes == null)
            throw new NullPointerException("El array de bytes que representa al comando es null.");
        this.cmdBytes = cmdBytes;
        this.comandoConParametros = comandoConParametros;
        this.tamRespuesta = tamRespuesta;
    }

    /**
     * The arrays are returned and stored without copying, so callers share them.
     */
    public final byte[] getBytesComando() {
        return cmdBytes;
    }

    public final byte[] getBytesRespuesta() {
        return respuestaBytes;
    }

    public final int getTamRespuesta() {
        return tamRespuesta;
    }

    public final boolean isComandoConParametros() {
        return comandoConParametros;
    }

    public final void setRespuesta(byte[] respuestaBytes) {
        this.respuestaBytes = respuestaBytes;
    }
}
