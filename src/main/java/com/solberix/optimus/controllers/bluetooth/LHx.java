/*
 * Single-tuner model: uses the LRxx commands through LHRxx, but lowers tunnerCount to 1.
 */
package com.solberix.optimus.controllers.bluetooth;

public class LHx extends LHRxx {

    public LHx(BtDriver bluetoothDriver, Thread t) {
        super(bluetoothDriver, t);
        tunnerCount = 1;
    }
}
