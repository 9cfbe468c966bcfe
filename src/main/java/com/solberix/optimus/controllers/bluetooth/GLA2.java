package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

/**
 * Protocol variant with single-byte command codes in the 0x0n to 0x4n range and fixed status
 * offsets 12 and 29 to 35.
 */
public final class GLA2 extends ModeloIrd {

    BtDriver driver;
    private Thread T;

    public GLA2(BtDriver bluetoothDriver, Thread t) {
        this.driver = bluetoothDriver;
        T = t;
    }

    protected static final byte Standby = 0x01;
    protected static final byte Active = 0x02;
    //  Commands main status
    protected static final byte GetPrimaryStatus = 0x03;
    // commands ---  misc command
    protected static final byte GetSignalQuality = 0x10;
    protected static final byte GetCurrentTime = 0x11;
    // commands ---  screen display
    protected static final byte DisplayText = 0x4A;
    // commands ---  channel table
    protected static final byte OpenPTC = 0x47;
    protected static final byte OpenUserChannel = 0x46;


    /**
     * Muestra un mensaje en la pantalla del decodificador.
     * <p/>
     * Formato: CMD_PREFIX, DisplayText, length, {ASCII}
     *
     * @param texto (El texto debe tener menos de 80 caracteres.)
     * @return true si se recibió OK, caso contrario false.
     */
    @Override
    protected boolean displayText(String texto) {
        boolean ok = false;
        try {
            // The frame is three header bytes plus one byte per character, so "HOLA" gives a
            // 7-byte frame.
            byte[] cmdParams = new byte[texto.length() + 3];
            cmdParams[0] = CMD_PREFIX; //0xFA
            cmdParams[1] = DisplayText; //0x4A
            // The length byte is a cast of the string length, so texts longer than 127 characters
            // give a negative length byte and texts longer than 255 wrap around.
            cmdParams[2] = (byte) texto.length();

            for (int i = 0; i < texto.length(); ++i) {
                // Each char is truncated to its low 8 bits, so only characters up to U+00FF
                // survive intact.
                cmdParams[i + 3] = (byte) texto.charAt(i);
            }

            IrdComando comando = new IrdComando(cmdParams, 3, true);
            // The write goes out before the wait; if the reply notifies T before this thread
            // starts waiting, finRecepcion is already set and there is no wait.
            driver.write(comando,T);
            try {
                synchronized (T) {
                    // Waits for the reader to signal on T, unless the reply already arrived;
                    // interruption and other errors are swallowed, and the result is judged only
                    // from the flags on comando.
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
            }
            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
        }
        return ok;
    }

    /**
     * Sintonizar transponder
     * <p/>
     * Formato: CMD_PREFIX, OpenPTC, transponder
     *
     * @param nroTransponder numero de transponder
     * @return true si se recibió OK, caso contrario false.
     */
    @Override
    protected boolean openTransponder(byte nroTransponder, byte ap) {
        boolean ok = false;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX, //0xFA
                    OpenPTC, //0x47
                    nroTransponder
            };

            IrdComando comando = new IrdComando(cmdParams, 3, true);
            driver.write(comando,T);
            try {
                synchronized (T) {
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
            }

            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
        }

        return ok;
    }

    /**
     * Sintonizar usando Canal de Usuario
     * <p/>
     * Formato: CMD_PREFIX, OpenUserChannel, nroCanal alto, nroCanal bajo
     *
     * @param nroCanal numero de canal de usuario
     * @return true si se recibió OK, caso contrario false.
     */
    @Override
    protected boolean openUserChannel(int nroCanal) {
        byte canalLow = (byte) (nroCanal & 0xFF);
        // Only the low 16 bits of nroCanal are sent; 300 (0x012C) gives high 0x01 and low 0x2C,
        // and bits above 0xFFFF are dropped.
        byte canalHigh = (byte) ((nroCanal & 0xFF00) >> 8);
        boolean ok = false;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX, OpenUserChannel,
                    canalHigh,
                    canalLow,
            };

            IrdComando comando = new IrdComando(cmdParams, 3, true);
            driver.write(comando,T);
            try {
                synchronized (T) {
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
            }
            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected String parseStatusCAMid(byte[] status) {
        String camId = "";
        try {
            Long cam = 0L;
            // Bytes 29 to 34 are packed big-endian into a 48-bit value; five shifts of 8 bits
            // place byte 29 in bits 40 to 47.
            cam = ((cam | (status[29] & 0xFF)) << 8);
            cam = ((cam | (status[30] & 0xFF)) << 8);
            cam = ((cam | (status[31] & 0xFF)) << 8);
            cam = ((cam | (status[32] & 0xFF)) << 8);
            cam = ((cam | (status[33] & 0xFF)) << 8);
            cam = ((cam | (status[34] & 0xFF)));

            // A status shorter than 35 bytes throws inside the try, so the method returns an empty
            // string.
            camId = "" + cam;
        } catch (Exception exc) {
        }
        return camId;
    }

    @Override
    protected String parseStatusRXid(byte[] status) {
        return ""; //No tiene disponible el parámetro
    }

    @Override
    protected byte parseStatusSignalQuality(byte[] status) {
        byte ok = -1;
        try {
            // The signal quality byte is signed, so raw values of 128 and above read as negative.
            ok = status[35];
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected byte parseStatusTransponder(byte[] status) {
        byte ok = -1;
        try {
            // Unlike Lx, the transponder number here is returned as stored, without adding one.
            ok = status[12];
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected boolean verificarModeloDeco() {
        boolean ok = false;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    GetCurrentTime};

            // An expected reply size of 9 for the time command, sent without parameters.
            IrdComando comando = new IrdComando(cmdParams, 9, false);
            driver.write(comando,T);
            try {
                synchronized (T) {
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
            }
            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected byte[] getPrimaryStatus() {
        byte[] statusPrimario = null;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    GetPrimaryStatus};

            IrdComando comando = new IrdComando(cmdParams, 37, false);
            driver.write(comando,T);
            try {
                synchronized (T) {
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
            }

            if (analizarResultadoComando(comando)) {
                byte[] bytes = comando.getBytesRespuesta();
                if (bytes != null) {
                    // The copy detaches the caller's array from the response held in comando.
                    statusPrimario = Arrays.copyOf(bytes, bytes.length);
                }
            }
        } catch (Exception exc) {
        }
        return statusPrimario;
    }
}
