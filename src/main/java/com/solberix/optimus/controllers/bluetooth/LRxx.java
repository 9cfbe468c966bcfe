/*
 * Extends Lx for decoders with several tuners and takes over its tuning and status commands. Those
 * commands use multi-tuner opcodes, and each one ends with the tunnerId byte chosen through
 * setTunnerId. Each status offset is one higher than in Lx, and the status reply is one byte
 * longer. displayText and verificarModeloDeco come unchanged from Lx, and every command still goes
 * through the same write, wait on T, and flag check.
 */
package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

public class LRxx extends Lx {
    // 2 sintonizadores
    protected byte tunnerId;
    /**
     * Each command built with these opcodes ends with tunnerId, so it acts on the selected tuner.
     */
    protected static final byte OpenUserChannelMT = (byte) 0x9F;
    protected static final byte OpenTransponderMT = (byte) 0xA0;
    protected static final byte GetPrimaryStatusMT = (byte) 0x8A;
    /**
     * These are one past the offsets of the same names in Lx. As statics they hide Lx's, and the
     * overriding methods below read these values.
     */
    protected static final int STATUS_NUM_TXP = 17;
    protected static final int STATUS_CAM_ID_0 = 34;
    protected static final int STATUS_CAM_ID_1 = 35;
    protected static final int STATUS_CAM_ID_2 = 36;
    protected static final int STATUS_CAM_ID_3 = 37;
    protected static final int STATUS_CAM_ID_4 = 38;
    protected static final int STATUS_CAM_ID_5 = 39;
    protected static final int STATUS_RX_ID_0 = 41;
    protected static final int STATUS_RX_ID_1 = 42;
    protected static final int STATUS_RX_ID_2 = 43;
    protected static final int STATUS_RX_ID_3 = 44;
    protected static final int STATUS_RX_ID_4 = 45;
    protected static final int STATUS_RX_ID_5 = 46;
    protected static final int STATUS_SIGNAL_QUALITY = 40;

    public LRxx(BtDriver bluetoothDriver, Thread t) {
        super(bluetoothDriver, t);
        // Sets two tuners and tuner 1 as defaults. LHx and LRx run this first and then set
        // tunnerCount to 1.
        tunnerCount = 2;
        tunnerId = 1;
    }

    @Override
    public void setTunnerId(byte i) {
        // Stores the byte sent last in every later OpenTransponderMT, OpenUserChannelMT and
        // GetPrimaryStatusMT command. The value is not checked against tunnerCount.
        tunnerId = i;
    }


    @Override
    protected String parseStatusCAMid(byte[] status) {
        String camId = "";
        try {
            Long cam = 0L;
            // Packs the six bytes high byte first into one number. For example, 00 00 00 00 01 02
            // gives 258. A null or too-short status ends in the catch and returns the empty
            // string.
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
            // Same high-byte-first packing, over the RX bytes at offsets 41 to 46.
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
            // The byte is returned signed, so a raw 0xFF reads the same as the -1 returned for a
            // null or short status.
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
        // The status holds the transponder zero-based, and openTransponder subtracts one, so the
        // +1 keeps them in step. Raw 4 returns 5, and raw 127 wraps to -128.
        return (byte) (ok + 1);
    }


    @Override
    protected boolean openTransponder(byte nroTransponder, byte ap) {

        // Converts the caller's one-based number to zero-based, so 5 is sent as 4 and 0 wraps to
        // 0xFF.
        nroTransponder -= 1;
        boolean ok = false;
        try {
            // Same layout as Lx's command, with the selected tuner byte added at the end.
            byte[] cmdParams =
                    new byte[]{
                            CMD_PREFIX,  //1 - FA
                            OpenTransponderMT, // 2 - A0
                            0x00, // 3 - source
                            ap, // 4 - 00=STB, 01=user ch
                            nroTransponder, //5 transponder
                            tunnerId
                    };

            // A 3-byte reply is expected. Only ACK_FCNOK without a timeout makes
            // analizarResultadoComando return true.
            IrdComando comando = new IrdComando(cmdParams, 3, true);
            driver.write(comando, T);
            try {
                synchronized (T) {
                    // A reply that finished before T was locked has already set finRecepcion, so
                    // there is no wait. Otherwise this waits at most 1500 ms, not
                    // Globales.TIMEOUT_BLUETOOTH.
                    if (!driver.finRecepcion)
                        T.wait(1500);
                }
            } catch (Exception ex) {
            }
            // Exceptions from the wait are swallowed, and the result comes only from the flags on
            // comando. On a timeout, the inherited timeOut flag is also set.
            ok = analizarResultadoComando(comando);
        } catch (Exception exc) {
        }
        return ok;
    }

    @Override
    protected boolean openUserChannel(int nroCanal) {
        // Keeps only the low 16 bits and sends the high byte first. For example, 70000 (0x11170)
        // goes out as 0x11, 0x70.
        byte canalLow = (byte) (nroCanal & 0xFF);
        byte canalHigh = (byte) ((nroCanal & 0xFF00) >> 8);
        boolean ok = false;
        try {
            // The two 0xFF rdc id bytes are followed by the tuner byte.
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    OpenUserChannelMT,
                    canalHigh,
                    canalLow,
                    (byte) 0xFF, // rdc id high
                    (byte) 0xFF, //rdc id low
                    tunnerId
            };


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
    protected byte[] getPrimaryStatus() {
        byte[] statusPrimario = null;
        try {
            byte[] cmdParams = new byte[]{
                    CMD_PREFIX,
                    GetPrimaryStatusMT,
                    tunnerId};

            // The expected reply is 48 bytes, one more than Lx's 47. Offsets up to 46 stay in
            // range.
            IrdComando comando = new IrdComando(cmdParams, 48, true);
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
                    // Returns a separate copy of the reply. It stays null on a NACK, a timeout, or
                    // when no reply bytes were stored.
                    statusPrimario = Arrays.copyOf(bytes, bytes.length);
                }
            }
        } catch (Exception exc) {
        }

        return statusPrimario;
    }


}
