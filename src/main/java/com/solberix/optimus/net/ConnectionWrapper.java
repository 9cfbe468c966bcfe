/*
 * Tracks whether the device can reach the internet and which device settings block it, and reports
 * each outcome through HandleConnectionCheck. Probes start from the network callback registered in
 * the constructor (API 21 and up), from checkAsync or from check, and every result comes back
 * through afterOnLineCheck. The synchronized schedule method shares the checking and checkAgain
 * flags so that only one async probe runs at a time and a request made during a probe is
 * remembered. While offline, a new probe is posted one second after each result, so the loop stops
 * only once a probe succeeds with no request pending. After each result, actionsToTake is rebuilt
 * from the mobile-data and airplane-mode settings before the listener is called.
 */
package com.solberix.optimus.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConnectionWrapper {

    /**
     * User-facing message, added to actionsToTake only when both mobile-data checks report data as
     * off.
     */
    private static final String ACTION_MOBILE_DATA = "Por favor activa datos mobile para usar Optimus";
    /**
     * User-facing message, added when the airplane-mode setting reads 1.
     */
    private static final String ACTION_AIRPLANE_MODE = "Por favor desactiva modo avión para usar Optimus\n";

    /**
     * Cleared and refilled in place by checkSettings; getActionsToTake hands out this same list,
     * so holders see later refills, and settingsAreValid is true exactly when it is empty.
     */
    private final List<String> actionsToTake = new ArrayList<>();
    /**
     * Lets the anonymous Runnable in checkInOneSecond pass the wrapper on, since inside that
     * Runnable `this` is the Runnable itself.
     */
    private final ConnectionWrapper connectionWrapper = this;
    private final Context context;
    private final HandleConnectionCheck handleConnectionCheck;
    /**
     * Result of the last completed probe; schedule reads it to decide whether to keep probing.
     */
    private boolean isOnline = false;
    private boolean checkAgain = false;
    private boolean checking = false;
    /**
     * Set in checkInOneSecond and cleared inside the posted Runnable, which runs on the Handler's
     * thread; volatile makes each write visible to the other side.
     */
    private volatile boolean followUpPending = false;

    public ConnectionWrapper(Context context, HandleConnectionCheck handleConnectionCheck) {
        this.context = context;
        this.handleConnectionCheck = handleConnectionCheck;
        // NetworkRequest and requestNetwork exist from API 21; below that no callback is
        // registered and probes start only from checkAsync or check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handleNetworkAvailability();
        }
    }

    /**
     * Waits 1000 ms on the Handler of the constructing thread's Looper, then starts a fresh socket
     * probe. While one is pending no other is posted, so a check() and an async probe that end
     * together keep a single follow-up loop.
     */
    private void checkInOneSecond() {
        if (followUpPending) {
            return;
        }
        followUpPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("CW.checkInOneSecond", "starting");
                // Cleared before the new probe starts, so that probe's result can post the next
                // follow-up.
                followUpPending = false;
                new OnLineCheck(connectionWrapper);
            }
        }, 1000);
    }

    private void handleNetworkAvailability() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A default request; both onAvailable and onLost lead to checkAsync.
        NetworkRequest request = new NetworkRequest.Builder().build();
        if (connectivityManager == null) {
            throw new RuntimeException("Could not build network");
        }
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handleNetworkStatus(true);
            }

            @Override
            public void onLost(Network network) {
                handleNetworkStatus(false);
            }

            // The availability flag is only logged; the stored state always comes from the socket
            // probe that checkAsync starts.
            private void handleNetworkStatus(boolean networkAvailable) {
                android.util.Log.d("State", "NetworkAvailable: " + networkAvailable);
                ConnectionWrapper.this.checkAsync();
            }
        });
    }

    private void checkSettings() {
        List<String> actionsToTake = getActionsToTake();
        // Cleared first so that a setting fixed since the last check no longer leaves its message
        // in the list.
        actionsToTake.clear();
        // Defaults to 1 when the key is missing, so a missing key counts as enabled.
        boolean mobile_data = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        boolean mobile_data2 = checkMobileDataIsEnabled(context);
        Log.d("CW.checkSettings", "mobile_data: " + mobile_data + ", mobile_data2: " + mobile_data2);
        // Both sources must say off: a Secure value of 0 with a SIM data state other than
        // DATA_DISCONNECTED adds no message.
        if (!mobile_data && !mobile_data2) {
            actionsToTake.add(ACTION_MOBILE_DATA);
        }
        boolean airplane_mode_on = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;

        if (airplane_mode_on) {
            actionsToTake.add(ACTION_AIRPLANE_MODE);
        }
    }

    public void checkAsync() {
        Log.d("CW.checkAsync", "checkAgain: " + checkAgain + ", checking:" + checking);
        schedule(true);
    }

    /**
     * Runs the socket probe synchronously on the calling thread, blocking for up to the 1500 ms
     * timeout, then takes the same result path as an async probe.
     */
    public void check() {
        afterOnLineCheck(OnLineCheck.onLineCheck());
    }

    private boolean checkMobileDataIsEnabled(Context context) {
        TelephonyManager telemgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telemgr == null) {
            return false;
        }
        // With no ready SIM the method returns false, leaving the Secure setting alone to decide.
        int simState = telemgr.getSimState();
        boolean mobileDataEnabled = false;
        if (simState == TelephonyManager.SIM_STATE_READY) {

            int state = telemgr.getDataState();
            Log.d("CW.CheckMobileV2", "State tel : " + state);
            // Only DATA_DISCONNECTED counts as disabled; any other state counts as enabled.
            mobileDataEnabled = state != TelephonyManager.DATA_DISCONNECTED;

        }
        return mobileDataEnabled;
    }

    void afterOnLineCheck(Boolean hasConnection) {
        Log.d("CW.afterOnLineCheck", "internet: " + hasConnection + ", checkAgain: " + checkAgain + ", checking:" + checking);
        // Stored before schedule, which reads isOnline; checkSettings runs before the callback so
        // the listener sees the current list.
        isOnline = hasConnection;
        schedule(false);
        checkSettings();
        handleConnectionCheck.afterConnectionCheck();
    }

    /**
     * Example: checkAsync during a probe sets checkAgain; an online result then clears it, keeps
     * checking true and posts one follow-up, and the next online result sets checking false.
     */
    private synchronized void schedule(boolean async) {
        if (async) {
            if (checking) {
                checkAgain = true;
            } else {
                checking = true;
                new OnLineCheck(this);
            }
        } else {
            if (!isOnline || checkAgain) {
                if (checkAgain) {
                    checkAgain = false;
                }
                checking = true;
                checkInOneSecond();
            } else {
                checking = false;
            }
        }
    }

    public boolean settingsAreValid() {
        return actionsToTake.size() == 0;
    }

    public List<String> getActionsToTake() {
        return actionsToTake;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public interface HandleConnectionCheck {
        void afterConnectionCheck();
    }
}
