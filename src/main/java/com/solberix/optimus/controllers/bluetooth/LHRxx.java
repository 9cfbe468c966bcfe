/*
 * Adds nothing to LRxx, so it keeps LRxx's two tuners and multi-tuner commands.
 */
package com.solberix.optimus.controllers.bluetooth;

public class LHRxx extends LRxx {
    public LHRxx(BtDriver bluetoothDriver, Thread t) {
        super(bluetoothDriver, t);
    }
}
