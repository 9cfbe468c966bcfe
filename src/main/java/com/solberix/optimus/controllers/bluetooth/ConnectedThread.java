package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reader thread for one Bluetooth link; it owns the socket's streams and hands every chunk it
 * reads to the driver.
 */
public class ConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private final BtDriver bDriver;

    public ConnectedThread(BluetoothSocket socket, BtDriver driver) {
        bDriver = driver;

        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        // Get the input and output streams, using temp objects because
        // member streams are final
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("ConnectedThread:create", "Error", e);
        }

        // Both streams stay null if the socket failed to give them, so run and write would then
        // throw NullPointerException.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    public void run() {

        // A single 1024-byte buffer is reused for every read, so the driver must consume or copy
        // the data before the next read overwrites it.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        // Keep listening to the InputStream until an exception occurs

        do {
            try {
                // Read from the InputStream
                bytes = mmInStream.read(buffer);
                // Wake the waiting driver and hand it the received bytes
                synchronized (bDriver) {
                    // Notify must run while holding the driver's monitor, or it throws
                    // IllegalMonitorStateException.
                    bDriver.notify();
                    // At end of stream read returns -1, and that value is passed on to the driver
                    // unchanged.
                    bDriver.dataReceived(buffer,bytes);
                }
            } catch (IOException e) {
                Log.e("ConnectedThread::run", "Error", e);
                // Any read error, including the one caused by cancel closing the socket, ends the
                // thread.
                break;
            }
        } while (true);
    }

    /* Send data to the remote device */
    public void write(byte[] bytes) {
        try {
            mmOutStream.write(bytes);

        } catch (IOException e) {
            Log.e("ConnectedThread::write", "Error", e);
        }
    }

    /* Shut down the connection */
    public void cancel() {
        try {
            // Closing the socket makes a read that is blocked in run throw, which is how the
            // reader thread stops.
            mmSocket.close();
        } catch (IOException e) {
            Log.e("ConnectedThread::cancel", "Error", e);
        }
    }
}
