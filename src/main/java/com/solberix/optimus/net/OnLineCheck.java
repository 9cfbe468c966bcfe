/*
 * Runs a one-shot connectivity probe: a TCP connect to a configurable host and port with a 1500 ms
 * timeout, where success means online. The constructor starts the AsyncTask, doInBackground runs
 * the static probe off the main thread, and onPostExecute passes the result to
 * ConnectionWrapper.afterOnLineCheck. ConnectionWrapper.check also calls the static probe
 * directly.
 */
package com.solberix.optimus.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OnLineCheck extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT = 1500;
    /**
     * Taken at construction, so the logged time includes any wait before the task starts.
     */
    private long startTime = System.currentTimeMillis();
    private ConnectionWrapper connectionWrapper;

    OnLineCheck(ConnectionWrapper connectionWrapper) {
        this.connectionWrapper = connectionWrapper;
        // Executing in the constructor makes each instance a single run; AsyncTask does not allow
        // a second execute.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return onLineCheck();
    }

    @Override
    protected void onPostExecute(final Boolean hasConnection) {
        Log.d("OLC.onPostExecute", "Time to check online status: " + (System.currentTimeMillis() - startTime));
        connectionWrapper.afterOnLineCheck(hasConnection);
    }

    public static Boolean onLineCheck() {
        boolean hasConnection = true;
        try {
            Socket socket = new Socket();
            // Host and port are settings (system properties) so that runs and tests can probe
            // this machine instead.
            socket.connect(new InetSocketAddress(System.getProperty("optimus.online.host", "8.8.8.8"),
                    Integer.getInteger("optimus.online.port", 53)), TIMEOUT);
            socket.close();
        } catch (IOException e) {
            // Any IOException, a timeout included, counts as offline.
            hasConnection = false;
        }
        Log.d("OLC.onLineCheck", "hasConnection: " + hasConnection);
        return hasConnection;
    }
}
