package com.solberix.optimus.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the satellite decoder (IRD) that the Bluetooth measurement talks to, a device that
 * can't be had here. It reads the command frames (0xFA, command, parameters) that the app writes
 * and answers each as a decoder of its family does: 0xF0, then 0xF2 for a command with
 * parameters, then the reply's bytes, ending 0xF4; a command it does not know gets 0xF1. It
 * remembers the transponder each tuner was last tuned to and reports it in its primary status
 * with that transponder's signal quality and its CAM and RX ids.
 */
public class DecoderStandIn implements Runnable {

    /** GLA2 decoders, and the Lx family (Lx, LRxx, LHRxx, LHx, LRx) with its multi-tuner commands */
    public enum Family { GLA2, LX }

    private static final int TEXT = -1;
    private static final long REPLY_DELAY_MS = 20;
    /** Parameter bytes of each command a family knows; TEXT when a length byte leads them */
    private static final Map<Integer, Integer> GLA2_PARAMS = Map.of(0x11, 0, 0x03, 0, 0x47, 1, 0x46, 2, 0x4A, TEXT);
    private static final Map<Integer, Integer> LX_PARAMS = Map.of(0x91, 0, 0x83, 0, 0x8A, 1, 0xA7, 3, 0xA0, 4,
            0xA6, 4, 0x9F, 5, 0xAA, TEXT);

    private final Family family;
    private final long camId;
    private final long rxId;
    private final Map<Integer, Integer> qualityByTransponder;
    private final Map<Integer, Integer> tunedByTuner = new HashMap<>();
    private InputStream commands;
    private OutputStream replies;

    /**
     * @param qualityByTransponder signal quality received on each transponder number; others give 0
     */
    public DecoderStandIn(Family family, long camId, long rxId, Map<Integer, Integer> qualityByTransponder) {
        this.family = family;
        this.camId = camId;
        this.rxId = rxId;
        this.qualityByTransponder = qualityByTransponder;
    }

    /** Starts answering the commands read from one stream on the other. */
    public Thread connect(InputStream commands, OutputStream replies) {
        this.commands = commands;
        this.replies = replies;
        Thread thread = new Thread(this, "DecoderStandIn");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = commands.read()) != -1) {
                if ((byte) b == (byte) 0xFA) {
                    answer(commands.read());
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private void answer(int command) throws IOException {
        Integer paramCount = (family == Family.GLA2 ? GLA2_PARAMS : LX_PARAMS).get(command);
        if (paramCount == null) {
            commands.skip(commands.available());
            reply(new byte[]{(byte) 0xF1});
            return;
        }
        byte[] params = read(paramCount == TEXT ? commands.read() : paramCount);
        byte[] reply;
        switch (command) {
            case 0x11: case 0x91: // GetCurrentTime
                reply = frame(9, false);
                Calendar now = Calendar.getInstance();
                int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
                        now.get(Calendar.DAY_OF_WEEK)};
                for (int i = 0; i < time.length; i++) {
                    reply[1 + i] = (byte) time[i];
                }
                break;
            case 0x03: // GLA2 GetPrimaryStatus: transponder as tuned
                reply = status(37, false, 0, 12, tuned(0), 29, 35, -1);
                break;
            case 0x83: // Lx GetPrimaryStatus: transponder zero-based
                reply = status(47, false, 0, 16, tuned(0) - 1, 33, 39, 40);
                break;
            case 0x8A: // GetPrimaryStatusMT, params: tuner
                reply = status(48, true, params[0], 17, tuned(params[0]) - 1, 34, 40, 41);
                break;
            case 0x47: // OpenPTC, params: transponder
                tunedByTuner.put(0, (int) params[0]);
                reply = frame(3, true);
                break;
            case 0xA7: // OpenTransponder, params: source, ap, transponder - 1
                tunedByTuner.put(0, params[2] + 1);
                reply = frame(3, true);
                break;
            case 0xA0: // OpenTransponderMT, params: source, ap, transponder - 1, tuner
                tunedByTuner.put((int) params[3], params[2] + 1);
                reply = frame(3, true);
                break;
            default: // OpenUserChannel and DisplayText: accepted
                reply = frame(3, true);
        }
        reply(reply);
    }

    private int tuned(int tuner) {
        Integer transponder = tunedByTuner.get(tuner);
        return transponder == null ? 0 : transponder;
    }

    private byte[] status(int size, boolean withParams, int tuner, int txpAt, int txpValue, int camAt,
                          int qualityAt, int rxAt) {
        byte[] reply = frame(size, withParams);
        Integer quality = qualityByTransponder.get(tuned(tuner));
        reply[txpAt] = (byte) txpValue;
        reply[qualityAt] = (byte) (quality == null ? 0 : quality);
        for (int i = 0; i < 6; i++) {
            reply[camAt + i] = (byte) (camId >> (8 * (5 - i)));
            if (rxAt >= 0) {
                reply[rxAt + i] = (byte) (rxId >> (8 * (5 - i)));
            }
        }
        return reply;
    }

    private static byte[] frame(int size, boolean withParams) {
        byte[] reply = new byte[size];
        reply[0] = (byte) 0xF0;
        if (withParams) {
            reply[1] = (byte) 0xF2;
        }
        reply[size - 1] = (byte) 0xF4;
        return reply;
    }

    private byte[] read(int count) throws IOException {
        byte[] bytes = new byte[Math.max(count, 0)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) commands.read();
        }
        return bytes;
    }

    private void reply(byte[] reply) throws IOException {
        try {
            Thread.sleep(REPLY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        replies.write(reply);
        replies.flush();
    }
}
