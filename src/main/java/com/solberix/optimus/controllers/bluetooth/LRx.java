/*
 * Single-tuner model using the LRxx multi-tuner commands, with tunnerCount lowered to 1.
 */
package com.solberix.optimus.controllers.bluetooth;

public class LRx extends LRxx {

    public LRx(BtDriver bluetoothDriver, Thread t) {
        super(bluetoothDriver, t);
        tunnerCount = 1;
    }
}
