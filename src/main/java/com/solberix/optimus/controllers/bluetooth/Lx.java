/*
 * Drives a single-tuner decoder model over Bluetooth. Each command method builds a byte array
 * starting with CMD_PREFIX and wraps it in an IrdComando with the expected reply size. It passes
 * that to driver.write together with the monitor T, then waits on T unless driver.finRecepcion is
 * already set. analizarResultadoComando then turns the flags left on the command into true or
 * false, so each call blocks until a reply arrives or the timeout passes. The parse methods read
 * fixed offsets from the array returned by getPrimaryStatus.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Arrays;

public class Lx extends ModeloIrd {

    /**
     * The same monitor is passed to driver.write with every command and waited on afterwards. All
     * commands of one instance therefore share a single wait point.
     */
    protected Thread T;
    protected BtDriver driver;
    protected int cantidadBajadas;
    protected Thread timeOutT;

    public Lx(BtDriver bluetoothDriver, Thread t) {
        this.driver = bluetoothDriver;
        T = t;
    }

    // DISPLAY TEXT
    protected static final byte DisplayText = (byte) 0xAA; // mostrar en pantalla
    // COMANDOS DE ESTADO
    // status primario
    protected static final byte GetPrimaryStatus = (byte) 0x83;
    // fecha hora
    protected static final byte GetCurrentTime = (byte) 0x91;
    // commands ---  channel table
    protected static final byte OpenTransponder = (byte) 0xA7;
    /**
     * openUserChannel sends this opcode. LRxx sends OpenUserChannelMT instead.
     */
    protected static final byte OpenUserChannel = (byte) 0xA6;

    // //////////////////////////////////////////////////////////////////////
    protected static final int STATUS_NUM_TXP = 16;
    /**
     * Offsets into the 47-byte GetPrimaryStatus reply. The CAM and RX ids each span six
     * consecutive bytes, read high byte first.
     */
    protected static final int STATUS_CAM_ID_0 = 33;
    protected static final int STATUS_CAM_ID_1 = 34;
    protected static final int STATUS_CAM_ID_2 = 35;
    protected static final int STATUS_CAM_ID_3 = 36;
    protected static final int STATUS_CAM_ID_4 = 37;
    protected static final int STATUS_CAM_ID_5 = 38;
    protected static final int STATUS_RX_ID_0 = 40;
    protected static final int STATUS_RX_ID_1 = 41;
    protected static final int STATUS_RX_ID_2 = 42;
    protected static final int STATUS_RX_ID_3 = 43;
    protected static final int STATUS_RX_ID_4 = 44;
    protected static final int STATUS_RX_ID_5 = 45;
    protected static final int STATUS_SIGNAL_QUALITY = 39;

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
            // The command is prefix, opcode and length, then one byte per char. Each char keeps
            // only its low 8 bits, and lengths above 255 wrap, so 300 is sent as 44. A null text
            // throws inside the try and returns false.
            byte[] cmdParams = new byte[texto.length() + 3];
            cmdParams[0] = CMD_PREFIX; //0xFA
            cmdParams[1] = DisplayText; //0xAA
            cmdParams[2] = (byte) texto.length();

            for (int i = 0; i < texto.length(); ++i) {
                cmdParams[i + 3] = (byte) texto.charAt(i);
            }

            // A 3-byte reply is expected and the command is marked as taking parameters. Success
            // still needs ACK_FCNOK.
            IrdComando comando = new IrdComando(cmdParams, 3, true);
            // The write happens before T is locked. A reply that completes first sets finRecepcion
            // and the wait is skipped. Otherwise this waits up to Globales.TIMEOUT_BLUETOOTH
            // milliseconds, and any exception from the wait is ignored.
            driver.write(comando, T);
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
     * Sintonizar transponder
     * <p/>
     * Formato: CMD_PREFIX, OpenTransponder, source, ap, transponder - 1
     *
     * @param nroTransponder numero de transponder
     * @return true si se recibió OK, caso contrario false.
     */
    @Override
    protected boolean openTransponder(byte nroTransponder, byte ap) {
        // The decoder takes the transponder zero-based, so 1 is sent as 0. parseStatusTransponder
        // adds the one back.
        nroTransponder -= 1;
        boolean ok = false;
        try {
            // Five bytes: prefix, opcode, source 0, ap, then transponder. There is no tuner byte,
            // unlike LRxx.
            byte[] cmdParams =
                    new byte[]{
                            CMD_PREFIX,  //1 - FA
                            OpenTransponder, // 2 - A7
                            0x00, // 3 - source
                            ap, // 4 - 00=STB, 01=user ch
                            nroTransponder //5 transponder
                    };

            IrdComando comando = new IrdComando(cmdParams, 3, true);
            driver.write(comando, T);
            try {
                synchronized (T) {
                    // This wait uses a fixed 1500 ms bound, not the shared Bluetooth timeout.
                    if (!driver.finRecepcion)
                        T.wait(1500);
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
     * Formato: CMD_PREFIX, OpenUserChannel, nroCanal alto, nroCanal bajo, 0xFF, 0xFF
     *
     * @param nroCanal numero de canal de usuario
     * @return true si se recibió OK, caso contrario false.
     */
    @Override
    protected boolean openUserChannel(int nroCanal) {
        // Channel 300 (0x012C) goes out as 0x01, then 0x2C. Negative or larger values keep only
        // their low 16 bits.
        byte canalLow = (byte) (nroCanal & 0xFF);
        byte canalHigh = (byte) ((nroCanal & 0xFF00) >> 8);
        boolean ok = false;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    OpenUserChannel,
                    canalHigh,
                    canalLow,
                    (byte) 0xFF, // rdc id high
                    (byte) 0xFF //rdc id low
            };

            // Same 3-byte acknowledgement handling as the other parameterised commands.
            IrdComando comando = new IrdComando(cmdParams, 3, true);
            driver.write(comando, T);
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
            // Builds a 48-bit number from bytes 33 to 38, high byte first. For example, 00 00 00
            // 01 00 00 gives 65536. A null or short status leaves the empty string.
            cam = ((cam | (status[STATUS_CAM_ID_0] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_CAM_ID_1] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_CAM_ID_2] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_CAM_ID_3] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_CAM_ID_4] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_CAM_ID_5] & 0xFF)));
            camId = cam + "";
        } catch (Exception exc) {
        }

        return camId;
    }

    @Override
    protected String parseStatusRXid(byte[] status) {
        String rxId = "";
        try {
            Long cam = 0L;
            // Same packing as the CAM id, over bytes 40 to 45.
            cam = ((cam | (status[STATUS_RX_ID_0] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_RX_ID_1] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_RX_ID_2] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_RX_ID_3] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_RX_ID_4] & 0xFF)) << 8);
            cam = ((cam | (status[STATUS_RX_ID_5] & 0xFF)));
            rxId = cam + "";
        } catch (Exception exc) {
        }
        return rxId;
    }


    @Override
    protected byte parseStatusSignalQuality(byte[] status) {
        byte ok = -1;
        try {
            // Returns the raw signed byte. On a null or short status, the -1 set above stays.
            ok = status[STATUS_SIGNAL_QUALITY];
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected byte parseStatusTransponder(byte[] status) {
        byte ok;
        try {
            ok = status[STATUS_NUM_TXP];
        } catch (Exception exc) {
            return -1;
        }
        // The zero-based raw value comes back one-based. Raw 0 gives 1, raw 127 wraps to -128, and
        // raw 0xFF gives 0.
        return (byte) (ok + 1);
    }

    /**
     * Verifica el modelo de deco enviando el comando GetCurrentTime.
     *
     * @return true si el deco respondio OK al comando, caso contrario false.
     */
    @Override
    protected boolean verificarModeloDeco() {
        boolean ok = false;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    GetCurrentTime};

            // GetCurrentTime takes no parameters and expects 9 reply bytes. The time is never
            // read: an ACK_FCNOK reply is what counts as a match for this model.
            IrdComando comando = new IrdComando(cmdParams, 9, false);
            driver.write(comando, T);
            try {
                synchronized (T) {
                    // A reply that arrives before this wait has already set finRecepcion, so it
                    // is not waited for.
                    if (!driver.finRecepcion)
                        T.wait(Globales.TIMEOUT_BLUETOOTH);
                }
            } catch (Exception ex) {
                // A failed or interrupted wait is only logged and still falls through to the flag
                // check.
                Log.e("Bluetooth", ex.getMessage(), ex);
                Log.d("Error: " + ex.getMessage(), "verificarModeloDeco");
            }

            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
            // Exceptions outside the wait, for example from write, end here and the method returns
            // false.
            Logg.error(" - 3 - [L10.verificarModeloDeco] Exception: " + exc.getMessage(), "Lx.verificarModeloDeco");
            Log.d("Error verificar: " + exc.getMessage(), "Lx.verificarModeloDeco");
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

            // There is no tuner byte. The 47-byte reply covers offsets up to 45.
            IrdComando comando = new IrdComando(cmdParams, 47, false);
            driver.write(comando, T);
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
                    // Hands back a separate copy of the reply. It stays null when the command
                    // failed or no reply bytes were stored.
                    statusPrimario = Arrays.copyOf(bytes, bytes.length);
                }
            }
        } catch (Exception exc) {
        }
        return statusPrimario;
    }


}
