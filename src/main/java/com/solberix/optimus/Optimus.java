/*
 * Hosts a Cordova activity that lays a second WebView over Cordova's own view. The outer WebView
 * loads a site picked from config.json, while Cordova's view stays hidden with a local native.html
 * page whose JS functions handle location, photo and modem calls. Page requests reach native code
 * through the JSInterface bridge, and native results go back as JSON strings posted into the outer
 * page's iframe by postMessageToIFrame. Startup waits for camera, location and storage grants
 * before building the views, and later feature requests share the same permission-result handler.
 * Connectivity broadcasts and resumes start connection checks that swap the outer WebView for a
 * text view of actions to take while offline. A static reference to the running activity lets the
 * static receivers reach it.
 */
package com.solberix.optimus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.net.ConnectionWrapper;
import com.solberix.optimus.qr.QrPlugin;
import com.solberix.optimus.sms.SMSSender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Optimus extends CordovaActivity implements ConnectionWrapper.HandleConnectionCheck {

    /**
     * The single progress dialog on screen; null when none is shown, which is how
     * showProgressDialog decides between creating one and only changing its text.
     */
    private ProgressDialog progDialog = null;
    private static final String CHANNEL_ID = "optimus_channel";
    /**
     * Outer WebView created in initWebView that shows the site named by toaUrl; every
     * postMessageToIFrame call targets it, and it is swapped with textView while offline.
     */
    private WebView toaView;
    /**
     * Cordova's own engine WebView, kept hidden with the local native.html page whose JS functions
     * getLocation, takePhoto and sendToModem are run from native code.
     */
    private WebView optView;
    private String[] urls = new String[3];
    /**
     * Set by applyEnvAndRegion from the chosen config entry and null until then; its host decides
     * which links stay inside toaView.
     */
    private String toaURL;
    /**
     * Pending WebView file-chooser callback; each one must get one answer, URIs or null, so it is
     * cleared after answering and an older one is answered with null before being replaced.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath = "";

    private JSInterface jsInterface;
    /**
     * Page callback name for the latest position request; a newer getPosition call overwrites it,
     * so only the last caller is named in the reply.
     */
    private String gpsCb;
    /**
     * Path of the latest camera output file from createImageFile, read when the camera result
     * carries no data URI.
     */
    private String filePath;
    private ConnectionWrapper connectionWrapper;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Last offline action text put into textView, kept so the view is rewritten only when the list
     * changes; being static it persists across activity instances in the same process.
     */
    private static String actions = "";
    /**
     * Tracks whether toaView or textView sits at viewIndex; hideOptimus and showOptimus swap only
     * when it differs from the wanted state.
     */
    private static boolean optimusVisible = true;
    private static boolean propLoaded = false;
    /**
     * Application id with the base package text removed, so an id of com.solberix.optimusar gives
     * "ar"; the value "multi" turns on the environment picker.
     */
    private static final String COUNTRY = BuildConfig.APPLICATION_ID.replace("com.solberix.optimus", "");
    /**
     * Activity-result codes, switched on in onActivityResult; they are a separate space from the
     * permission codes in RequestPermissionsResultCodes.
     */
    private static final int CAPTURE_RESULTCODE = 2;
    public  static final int CAMERA_CODE = 34;
    private static final int SHARE_REQUEST_CODE = 777;
    /**
     * Number and message held while SEND_SMS is being requested; the SMS_REQUEST_CODE branch of
     * the grant handler sends them.
     */
    private String currentNumber;
    private String currentMessage;
    /**
     * Backend base from the chosen config entry with outer single quotes stripped; null until an
     * entry is applied, which makes uploadOptimusDump do nothing.
     */
    private String urlServer;
    private TextView textView;
    /**
     * Sent as the upload header by FileAsyncTask; null until setOptimusToken is called.
     */
    private String optimusToken;
    /**
     * Child index of toaView inside layout, recorded once after it is added; the offline swap puts
     * toaView or textView back at this same index.
     */
    private static int viewIndex;
    private FrameLayout layout;
    /**
     * Running instance, set in initWebView; the static receivers and the permission handler test
     * it for null to know whether the views exist yet.
     */
    private static Optimus optimus;
    public FirebaseAnalytics mFirebaseAnalytics;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
        // super.init builds appView; initWebView reads its engine view and parent layout, so it
        // has to run after this.
        super.init();

        // If any of the camera, location or storage grants is missing, view setup waits: the
        // result arrives in onRequestPermissionsResult, which calls initWebView once all three are
        // granted.
        List<PermissionRequestBundle> missingPermissions = getDeniedPermissionSubset(PermissionRequestBundles.minimumPermissionList);

        if (missingPermissions.isEmpty()){
            initWebView();
        } else {
            ActivityCompat.requestPermissions(this, PermissionRequestBundles.getMinPermissions(), RequestPermissionsResultCodes.MIN_PERMISSION_REQUEST);
        }
    }

    /**
     * Builds both WebViews, wires their clients and bridges, registers for connectivity changes,
     * then picks the environment, which ends by loading the outer page. It touches views, so it
     * must run on the UI thread, and only after super.init.
     */
    @SuppressWarnings("deprecation")
    public void initWebView() {

        // iniciado el log
        try {
            // Log directory and device details are written inside one try, so a failure here is
            // only logged and the view setup below still runs.
            Logg.createDirectorioLog();

            String serverLine = "-----------------------------------------";
            Logg.info(serverLine, "Inicio App");
            Logg.info("APPLICATION_ID: " + BuildConfig.APPLICATION_ID, "Inicio App");
            Logg.info("VERSION_CODE: " + BuildConfig.VERSION_CODE, "Inicio App");
            Logg.info("VERSION_NAME: " + BuildConfig.VERSION_NAME, "Inicio App");
            Logg.info("Version Android: " + Build.VERSION.RELEASE, "Inicio App");
            Logg.info("Version sdk: " + Build.VERSION.SDK_INT, "Inicio App");
            Logg.info("Modelo: " + Build.MODEL, "Inicio App");
            Logg.info("Marca: " + Build.BRAND, "Inicio App");
            Logg.info("CPU: " + Build.CPU_ABI, "Inicio App");

            // The HAS_DATA preference is logged as found and then set to true if it was false.
            final boolean hasData = PreferenceWrapper.getHasData(this);
            Logg.info("Optimus HAS_DATA: " + hasData, TAG);

            if (!hasData) {
                PreferenceWrapper.setHasData(this, true);
            }
        } catch (Exception e) {
            Logg.info("Error al crear directorio de log " + e.getMessage(), "Optimus.oncreate");
        }
        // Published before the views and the connection wrapper exist, so a receiver firing during
        // the rest of setup can see a non-null instance with a null connectionWrapper;
        // ConnectivityReceiver checks for that.
        optimus = this;

        // Placeholder that takes toaView's place while offline; its text is the connection
        // wrapper's list of actions to take.
        this.textView = new TextView(getApplicationContext());
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setTextColor(Color.WHITE);
        this.textView.setBackgroundColor(Color.DKGRAY);
        // Creamos el webView nativo y seteamos el native.html de fondo
        this.toaView = new WebView(this);
        this.optView = (WebView) this.appView.getEngine().getView();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.toaView.setLayoutParams(layoutParams);
        // toaView is added to the FrameLayout that already holds Cordova's view, so both share one
        // parent and the offline swap can work by child index.
        this.layout = (FrameLayout) appView.getView().getParent();
        this.layout.addView(this.toaView);
        this.viewIndex = ((ViewGroup)this.toaView.getParent()).indexOfChild(this.toaView);
        this.toaView.setVisibility(WebView.VISIBLE);
        // Cordova's view stays in the layout but hidden; runTakePhoto shows it for the duration of
        // a photo.
        this.appView.getView().setVisibility(WebView.GONE);

        // This field instance is the bridge exposed to toaView's pages and is also the one
        // applyEnvAndRegion and showWifiList call into.
        this.jsInterface = new JSInterface(optView, this);

        this.toaView.addJavascriptInterface(jsInterface, "JSInterface");

        // Seteamos todos los settings col os que va a funciona el toa
        WebSettings webSettings = this.toaView.getSettings();

        webSettings.setAppCachePath("/data/data/" + this.toaView.getContext().getPackageName() + "/cache");
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        // The app's version name is appended to the default user agent, so with version 2.1 it
        // ends in " 2.1" and every request from toaView carries it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + BuildConfig.VERSION_NAME);

        this.toaView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView load and hands the URL to an outside app through
            // ACTION_VIEW; returning false lets toaView load it. A link goes out when it is tel:
            // or geo:, contains one of the fixed hosts, or has a host other than toaURL's host, so
            // a link to another path on the same host stays inside.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Solo el sitio del TOA se navega dentro del webView con JSInterface; el resto se abre fuera
                if (url.startsWith("tel:") || url.startsWith("geo:") || url.contains("172.22.126.85") || url.contains("172.22.165.206") || url.contains("172.22.126.217") || url.contains("selfcare.example")
                        || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(toaURL).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the main page itself with the disconnected error is retried,
                // one second later on the UI thread; since the retry loads toaURL again, it keeps
                // retrying each second while that same error repeats. Every error is logged.
                if(toaURL.equals(failingUrl) && "net::ERR_INTERNET_DISCONNECTED".equals(description)){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            toaView.loadUrl(toaURL);
                        }
                    }, 1000);
                }
                Logg.error(failingUrl + " " + description, "OPT.onReceivedError");
            }
        });

        this.toaView.setWebChromeClient(new WebChromeClient(){

                                            // Replaces the page's confirm() with a native dialog
                                            // whose positive button confirms and negative button
                                            // cancels; returning true tells the WebView the answer
                                            // will come through result.
                                            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                                                AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                                                        .setMessage(message)
                                                        .setPositiveButton("Guardar",new DialogInterface.OnClickListener() {

                                                            public void onClick (DialogInterface dialogInterface, int i) {

                                                                result.confirm();

                                                            }
                                                        })
                                                        .setNegativeButton("Descartar", new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int which) {

                                                                result.cancel();

                                                            }
                                                        }).create();

                                                // Dismissing by other means, such as back or an
                                                // outside tap, also cancels, so the page's confirm()
                                                // call is not left waiting.
                                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                                                    public void onDismiss(DialogInterface dialog) { result.cancel(); }
                                                });

                                                dialog.show();

                                                return true;
                                            }

                                            // Opens one chooser listing image pickers plus, when a
                                            // camera app exists, a capture intent that writes to a
                                            // new file from createImageFile; the answer comes back
                                            // in onActivityResult under CAPTURE_RESULTCODE.
                                            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                                                // An older request still waiting is answered with
                                                // null first, so each callback gets exactly one
                                                // answer before it is replaced.
                                                if(mFilePathCallback != null) {
                                                    mFilePathCallback.onReceiveValue(null);
                                                }
                                                mFilePathCallback = filePathCallback;

                                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                                    // The front-lens hint uses a different extra name
                                                    // from API 22 on; both set the value 1.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                                        takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                                                    } else {
                                                        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                                    }
                                                    File photoFile = createImageFile();

                                                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

                                                    if (photoFile != null) {
                                                        // The file: form goes into mCameraPhotoPath, while
                                                        // onActivityResult builds its URI from filePath,
                                                        // which createImageFile set to the same path.
                                                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                                    } else {
                                                        takePictureIntent = null;
                                                    }
                                                }

                                                // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits
                                                // picking to images that can be opened as streams;
                                                // the camera intent rides along as an initial intent
                                                // so both show in one chooser.
                                                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                                contentSelectionIntent.setType("image/*");

                                                Intent[] intentArray;
                                                if (takePictureIntent != null) {
                                                    intentArray = new Intent[]{takePictureIntent};
                                                } else {
                                                    intentArray = new Intent[0];
                                                }

                                                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                                                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                                                startActivityForResult(chooserIntent, CAPTURE_RESULTCODE);

                                                return true;
                                            }
                                            @Override
                                            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                                                String messageToLog = String.format("%s @ %d: %s", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());

                                                if (ConsoleMessage.MessageLevel.DEBUG.equals(messageLevel)) {
                                                    Logg.debug(messageToLog, "Webview");
                                                } else if (ConsoleMessage.MessageLevel.ERROR.equals(messageLevel)) {
                                                    Logg.error(messageToLog, "Webview");
                                                } else if (ConsoleMessage.MessageLevel.LOG.equals(messageLevel)) {
                                                    Logg.info(messageToLog, "Webview");
                                                } else if (ConsoleMessage.MessageLevel.WARNING.equals(messageLevel)) {
                                                    Logg.warn(messageToLog, "Webview");
                                                } else {
                                                    Logg.debug(messageToLog, "Webview");
                                                }
                                                return true;
                                            }
                                        }
        );

// Agregamos una interface de JS para agregar funcionabilidades nativas
        JSInterface jsInterface = new JSInterface(this.optView, this);

        // optView gets its own bridge instance, separate from the field instance exposed to
        // toaView.
        this.optView.addJavascriptInterface(jsInterface, "JSInterface");

        WebSettings webSettings2 = this.optView.getSettings();
        webSettings2.setJavaScriptEnabled(true);

        Logg.info("WebView Version: " + webSettings2.getUserAgentString(), "Inicio App");

        // Back in toaView is sent to the page as {"action":"back"} instead of navigating; only
        // ACTION_UP is consumed, so each press posts one message.
        this.toaView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", "back");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doCallback(jsonObject);
                    return true;
                }
                return false;
            }
        });


        // native.html loads into the hidden Cordova view; getPosition, runTakePhoto and
        // sendToModem later run its JS functions.
        this.optView.loadUrl("file:///android_asset/www/native.html");

        // Check results come back through afterConnectionCheck, since this activity is the
        // wrapper's HandleConnectionCheck.
        this.connectionWrapper = new ConnectionWrapper(
            getApplicationContext(),
            this
        );

        // Registered on the application context and removed again in onDestroy.
        this.connectivityReceiver = new ConnectivityReceiver();
        this.connectivityReceiver.register(getApplicationContext());

        // Environment choice ends in loadPage; in a multi build that happens only after the user
        // taps an entry, so toaURL and urlServer stay null until then.
        selectEnvAndRegion();
        // On API 26 and up the channel has to exist before showNotification posts to it.
        createNotificationChannel();
    }

    /**
     * Loads toaURL into toaView, first letting file: pages read other local files and cross-origin
     * content when the URL is a local file.
     */
    private void loadPage() {

        if (this.toaURL.startsWith("file")) {
            WebSettings MyWebSettings = this.toaView.getSettings();
            MyWebSettings.setAllowFileAccessFromFileURLs(true);
            MyWebSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        Logg.debug("toaURL: " + this.toaURL, TAG);
        this.toaView.loadUrl(this.toaURL);
    }

    /**
     * Makes sure a ZENIT folder exists on external storage and returns a handle named from the
     * current time in milliseconds, e.g. IMG_12345.jpg; the file itself is not created here, the
     * camera writes it. It also sets filePath to the same path.
     */
    private File createImageFile() {

        File photoFile = new File(Environment.getExternalStorageDirectory() + "/ZENIT");
        if (!photoFile.exists()) {
            photoFile.mkdirs();
        }

        this.filePath = photoFile + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
        photoFile = new File(this.filePath);
        return photoFile;
    }

    private void selectEnvAndRegion(){

        // config.json is an object of objects of URL objects; each innermost entry is stored under
        // innerKey-outerKey, so {"ar":{"prod":{...}}} gives the key prod-ar. The TreeMap keeps
        // keys sorted, so the picker lists them alphabetically.
        final Map<String, JSONObject> envAndRegionMap = new TreeMap<>();
        try {
            JSONObject obj = new JSONObject(loadJsonFromAsset("www/config.json"));
            Iterator<String> envs = obj.keys();

            while(envs.hasNext()) {
                String env = envs.next();
                JSONObject regions = (JSONObject) obj.get(env);

                Iterator<String> regionNames = regions.keys();

                while(regionNames.hasNext()) {
                    String regionName = regionNames.next();
                    JSONObject url = (JSONObject) regions.get(regionName);
                    envAndRegionMap.put(regionName + "-" + env, url);
                }
            }
        } catch (JSONException e) {
            // A malformed file leaves the map with whatever entries were read before the error.
            Logg.error(e.getMessage(), TAG);
        }

        // Multi builds show a single-choice list of every key; other builds go straight to the
        // prod-COUNTRY key, i.e. the "prod" entry under the outer key equal to COUNTRY.
        if (COUNTRY.equals("multi")) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    this, android.R.layout.select_dialog_singlechoice);

            for (String strName : envAndRegionMap.keySet()) {
                arrayAdapter.add(strName);
            }

            // Tapping an entry applies it and closes the list; closing the dialog without a choice
            // leaves no page loaded.
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = arrayAdapter.getItem(which);
                    applyEnvAndRegion(strName, envAndRegionMap);
                }
            });
            builderSingle.show();
        } else {
            applyEnvAndRegion("prod-" + COUNTRY, envAndRegionMap);
        }
    }

    /**
     * Reads toaUrl and urlServer from the chosen entry and loads the page. A toaUrl containing
     * localhost first starts the bridge's local server; if that fails the error is reported and
     * loading still goes ahead.
     */
    private void applyEnvAndRegion(String strName, Map<String, JSONObject> envAndRegionMap) {

        JSONObject regionObj = envAndRegionMap.get(strName);

        Crashlytics.setString("envAndRegion", strName);
        try {
            toaURL = regionObj.getString("toaUrl");
            if (toaURL.contains("localhost")) {
                try {
                    jsInterface.startServer();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    Logg.error(e.getMessage(), "Inicio App");
                }
            }
            // Only a single quote at the very start or end is removed, so 'abc' becomes abc while
            // a'b stays as it is.
            urlServer = regionObj.getString("urlServer").replaceAll("^'|'$", "");
            Logg.info("strName: " + strName, "Inicio App");
            Logg.info("toaURL: " + toaURL, "Inicio App");
            Logg.info("urlServer: " + urlServer, "Inicio App");
            loadPage();
        } catch (JSONException e) {
            Logg.error(e.getMessage(), TAG);
        }
    }


    @SuppressLint("RestrictedApi")
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
        // La tecla central del D-pad no se propaga
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the D-pad centre are dropped the same way onKeyDown drops short ones.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    /**
     * Returning true without adding items gives the activity an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // El receiver se registra en el contexto de la aplicacion: se quita con la actividad
        if (this.connectivityReceiver != null) {
            getApplicationContext().unregisterReceiver(this.connectivityReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground re-checks connectivity; the wrapper is null while the
        // startup permission request is still pending, because initWebView has not run yet.
        if (this.connectionWrapper != null) {
            this.connectionWrapper.checkAsync();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Routes activity results by request code; a code without a case is ignored.
        JSONObject jsonObject = new JSONObject();

        switch (requestCode) {
            case CAMERA_CODE:
                // Camera results are passed to Cordova's handler so its plugins receive them.
                super.onActivityResult(requestCode, resultCode, intent);
                break;

            case SHARE_REQUEST_CODE:
                // Closing the share chooser, whatever its outcome, deletes the dump files that
                // showShareZip offered.
                Logg.info("SHARE_REQUEST_CODE triggering OptimusDump cleanup", "onActivityResult");
                Logg.deleteAllDumpFiles();
                break;

            case CAPTURE_RESULTCODE:
                Crashlytics.setInt("resultCode", resultCode);
                Crashlytics.setString("data", String.valueOf(intent));

                Uri[] images = null;

                // A result other than OK leaves images null, which tells the WebView the choice
                // was cancelled. With OK, a missing data URI means the camera wrote to its
                // EXTRA_OUTPUT file, so filePath is used; otherwise the data URI is the picked
                // image.
                if(resultCode == RESULT_OK) {
                    if (intent == null || intent.getDataString() == null) {
                        //Capture Photo if no image available
                        images = new Uri[]{Uri.fromFile(new File(filePath))};
                    }
                    else {
                        String dataString = intent.getDataString();
                        images = new Uri[]{Uri.parse(dataString)};
                    }
                }

                Crashlytics.setString("images", Arrays.toString(images));
                Logg.info("CAPTURE_RESULTCODE resultCode: " + resultCode + ", data: " + intent + ", images: " + Arrays.toString(images), "onActivityResult");

                mFilePathCallback.onReceiveValue(images);
                // Cleared so the next chooser request does not answer this one a second time.
                mFilePathCallback = null;
                break;

            case QrPlugin.ZBAR_QR_SCANNER_REQUEST:
                // A result other than OK still posts, as the empty object {}, so the page hears
                // back either way.
                if(resultCode == RESULT_OK) {
                    QrPlugin.qrValue = intent.getStringExtra(ZBarConstants.SCAN_RESULT);
                    try {
                        jsonObject.put("action", "qr");
                        jsonObject.put("qrData", QrPlugin.qrValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postMessageToIFrame(jsonObject.toString());
                break;
        }

    }

    /**
     * Sends a string to the iframe under #content in toaView through window.postMessage with
     * origin '*', so the page receives it as event.data; JSONObject.quote turns it into a JS
     * string literal so its quotes and newlines cannot break the script.
     */
    private void postMessageToIFrame(String message) {
        Logg.info(message, "postMessageToIFrame");
        // Se codifica el mensaje como literal de string de JS
        String script = "document.querySelector('#content > iframe').contentWindow.postMessage(" +
                JSONObject.quote(message) +
                ", '*');";
        // Before KitKat there is no evaluateJavascript, so the script goes through a javascript:
        // URL; that URL is percent-decoded, so each % becomes %25 first, e.g. 50% is sent as 50%25
        // and decodes back to 50%.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.toaView.evaluateJavascript(script, null);
        } else {
            this.toaView.loadUrl("javascript:" + script.replace("%", "%25"));
        }
    }

    // <editor-fold  desc="Section: Permission Request Decisionmaking">

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {

        // Whatever requestCode arrived, the three minimum grants are checked first; while any is
        // missing the reason of the first one, in camera, location, storage order, is shown and
        // nothing else runs, so a QR, SMS or photo request waits until all three are granted.
        List<PermissionRequestBundle> deniedPermissions = getDeniedPermissionSubset(PermissionRequestBundles.minimumPermissionList);

        if (!deniedPermissions.isEmpty()){
            showPermissionMessage(deniedPermissions.get(0));
            return;
        }

        // Runs initWebView here when onCreate had to ask for permissions; the static reference is
        // null until initWebView has run.
        if(Optimus.optimus == null) {
            initWebView();
        }

        // Each feature re-checks its own permission before going on, since this handler is shared.
        // Codes without a case, such as CAMERA_BUNDLE's camera-only code or
        // SMS_RECEIVE_REQUEST_CODE, stop after the checks above.
        switch (requestCode) {
            case RequestPermissionsResultCodes.QR_REQUEST_CODE:
                if (hasPermission(PermissionRequestBundles.CAMERA_BUNDLE.permissionName)) {
                    startQR();
                }
                break;
            case RequestPermissionsResultCodes.SMS_REQUEST_CODE:
                if (hasPermission(Manifest.permission.SEND_SMS)) {
                    sendSMS(this.currentNumber, this.currentMessage);
                }
                break;
            case RequestPermissionsResultCodes.CAMERA_REQUEST_CODE:
                if (hasPermission(PermissionRequestBundles.CAMERA_BUNDLE.permissionName)) {
                    runTakePhoto();
                }
                break;
        }
    }

    public void requestPermission(String permName, Integer responseCode) {
        // We should do additional checking here
        // if the user has denied the permission previously
        // then we should show them a message why this
        // this permission is needed
        ActivityCompat.requestPermissions(this, new String[]{permName}, responseCode);
    }

    public boolean hasPermission(String permission) {
        //Se agrega esta version porque sino tiraba error antes de entrar al dialogo que desea otorgar o rechazar el permiso
        // La funcion hasSelfPermission es para API level 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 permissions are granted at install time, so every check reports
            // granted.
            return true;
        } else {
            int result = checkSelfPermission(permission);
            return result == PackageManager.PERMISSION_GRANTED;

        }
    }

    /**
     * Returns, in list order, the bundles whose permission is not granted; an empty result means
     * all of them are granted.
     */
    public List<PermissionRequestBundle> getDeniedPermissionSubset(
        @NonNull List<PermissionRequestBundle> permissionRequestSet
    ) {

        List<PermissionRequestBundle> out = new ArrayList<>();
        for (PermissionRequestBundle permissionRequest : permissionRequestSet) {
            if (!hasPermission(permissionRequest.permissionName)) {
                out.add(permissionRequest);
            }
        }

        return out;
    }

    /**
     * Asks for one bundle's permission with its own code, e.g. LOCATION asks with
     * GEOLOCATION_REQUEST_CODE 3.
     */
    void requestPermission(PermissionRequestBundle permissionRequest) {
        requestPermission(permissionRequest.permissionName, permissionRequest.responseCode);
    }

    /**
     * Shows the bundle's reason with a single OK that asks for that permission again; the result
     * returns to onRequestPermissionsResult, which shows the next missing reason if any remains.
     */
    public void showPermissionMessage(final PermissionRequestBundle permissionRequestBundle) {

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permissionRequestBundle);
            }
        };

        new AlertDialog.Builder(this)
            .setMessage(permissionRequestBundle.reasonDescription)
            .setPositiveButton("OK", confirm)
            .show();

    }

    // </editor-fold>

    public void showOkDialog(String text, String title){
        // Title is optional: null leaves the dialog untitled. The single neutral OK button just
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(text);
        final AlertDialog.OnClickListener okListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        builder.setNeutralButton(android.R.string.ok, okListener);
        builder.create().show();
    }

    /**
     * Shares a zip through the app's FileProvider authority as application/zip, with a fixed body
     * text and a fixed CC address. Each package resolved for the chooser intent gets read and
     * write grants on the content URI. The chooser's result, under SHARE_REQUEST_CODE, later
     * deletes the dump files.
     */
    public void showShareZip(File zipFile){
        try{
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.mydomain.fileprovider", zipFile);
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            String body = "Comparto adjunto el zip de mi telefono";
            share.putExtra(Intent.EXTRA_TEXT, body);
            final String authority = "support-team@mail.example";
            share.putExtra(Intent.EXTRA_CC, new String[] {authority});
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("application/zip");

            Intent chooser = Intent.createChooser(share, "Compartir dump zip");
            List<ResolveInfo> intents = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo resolveInfo : intents) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(chooser, SHARE_REQUEST_CODE);
        }
        catch(Exception e){
            // Any failure, such as a file outside the provider's configured paths, is only logged
            // and no chooser appears.
            Logg.error("Error: " + e, "Optimus.showShareZip");
        }
    }

    /**
     * Work is posted to the UI thread, so bridge calls from other threads can use it. If a dialog
     * is already up only its text changes; otherwise a new non-cancelable dialog is made on
     * appView's context, so only hideProgressDialog closes it.
     */
    public void showProgressDialog(final String title, final String msg){
        // Ejecutamos en el thread de la UI
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (Optimus.this.progDialog != null) {
                        // changeMsgProgressDialog takes the message first, the reverse of this
                        // method's order.
                        changeMsgProgressDialog(msg, title);
                    } else {
                        Optimus.this.progDialog = new ProgressDialog(Optimus.this.appView.getContext());
                        Optimus.this.progDialog.setTitle(title);
                        Optimus.this.progDialog.setMessage(msg);
                        Optimus.this.progDialog.setCancelable(false);
                        Optimus.this.progDialog.show();
                        Logg.info("Dialog: " + msg + "Title:" + title, "Optimus.showProgressDialog");
                    }
                }
                catch(Exception e) {
                        Logg.error("Error: " + e, "Optimus.showProgressDialog");
                }
            }
        });
    }

    /**
     * Dismisses the dialog and forgets it, so the next showProgressDialog builds a fresh one; with
     * no dialog up it only logs.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Optimus.this.progDialog != null) {
                    if(Optimus.this.progDialog.isShowing()){
                        Optimus.this.progDialog.dismiss();
                    }
                    Optimus.this.progDialog = null;
                }
                Logg.info("Hide dialog", "Optimus.hideProgressDialog");
            }
        });
    }

    /**
     * Updates the current dialog's message, and its title unless title is null; with no dialog up
     * it only logs.
     */
    public void changeMsgProgressDialog(final String msg, final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (Optimus.this.progDialog != null) {
                        if(title != null){
                            progDialog.setTitle(title);
                        }
                        progDialog.setMessage(msg);
                    }
                }
                catch(Exception e) {
                    Logg.error("Exception" + e, "Optimus.changeMsgProgressDialog");
                }
                Logg.info("Dialog: " + msg + "Title:" + title, "Optimus.changeMsgProgressDialog");
            }
        });
    }

    /**
     * Stores cb and runs getLocation() in the hidden native.html page; callbackPosition later
     * posts the position with this cb attached.
     */
    public void getPosition(final String cb) {
        final WebView optview = this.optView;
        runOnUiThread(new Runnable() {
            public void run() {
                Optimus.this.gpsCb = cb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    optview.evaluateJavascript("javascript:getLocation();", null);
                } else {
                    optview.loadUrl("javascript:getLocation();");
                }
            }
        });
    }

    /**
     * Posts {"action":"position", posData, cb} to the iframe, adding error only when it is
     * non-null; cb is whatever the latest getPosition stored.
     */
    public void callbackPosition(final JSONObject position, final String error){
        runOnUiThread(new Runnable() {
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "position");
                    jsonObject.put("posData", position);
                    jsonObject.put("cb", Optimus.this.gpsCb);
                    if(error != null){
                        jsonObject.put("error", error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postMessageToIFrame(jsonObject.toString());
            }
        });
    }

    /**
     * Without camera permission it asks with CAMERA_REQUEST_CODE and returns; the grant handler
     * then calls runTakePhoto.
     */
    public void takePhoto() {

        if (!hasPermission(Manifest.permission.CAMERA)){
            requestPermission(Manifest.permission.CAMERA, RequestPermissionsResultCodes.CAMERA_REQUEST_CODE);
            return;
        }

        runTakePhoto();
    }

    /**
     * Shows the hidden Cordova view in place of toaView and runs its takePhoto(); callbackPhoto
     * reverses the swap.
     */
    public void runTakePhoto() {

        final WebView toaview = this.toaView;
        final WebView optview = this.optView;
        runOnUiThread(new Runnable() {
            public void run() {
                optview.setVisibility(WebView.VISIBLE);
                toaview.setVisibility(WebView.GONE);
                optview.loadUrl("javascript:takePhoto();");
            }
        });
    }

    /**
     * Restores toaView, hides the Cordova view again and posts {"action":"photo", photoData} to
     * the iframe.
     */
    public void callbackPhoto(final JSONObject photoData){
        final WebView toaview = this.toaView;
        final WebView optview = this.optView;
        runOnUiThread(new Runnable() {
            public void run() {
                toaview.setVisibility(WebView.VISIBLE);
                optview.setVisibility(WebView.GONE);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "photo");
                    jsonObject.put("photoData", photoData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postMessageToIFrame(jsonObject.toString());
            }
        });
    }

    /**
     * Without camera permission it asks with QR_REQUEST_CODE and returns; the grant handler then
     * calls startQR.
     */
    public void checkQR() {

        if (!hasPermission(Manifest.permission.CAMERA)) {
            requestPermission(Manifest.permission.CAMERA, RequestPermissionsResultCodes.QR_REQUEST_CODE);
            return;
        }
        startQR();
    }

    /**
     * The scanned value comes back through the QR case of onActivityResult, which posts it to the
     * page.
     */
    public void startQR(){
        QrPlugin qrPlugin = new QrPlugin(this);
        qrPlugin.startScan();
    }

    /**
     * Sends at once when SEND_SMS is granted; otherwise number and message are kept for the
     * SMS_REQUEST_CODE branch of the grant handler, which sends them if SEND_SMS was allowed.
     */
    public void checkSMS(String number, String message){

        if(hasPermission(Manifest.permission.SEND_SMS)) {
            sendSMS(number, message);
        }
        else {
            this.currentMessage = message;
            this.currentNumber = number;
            // Un solo pedido con ambos permisos: un segundo pedido simultaneo se ignora
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, RequestPermissionsResultCodes.SMS_REQUEST_CODE);
            return;
        }
        // Reached only after sending: if RECEIVE_SMS is still missing it is asked for alone, with
        // a code the grant handler has no case for.
        if(!hasPermission(Manifest.permission.RECEIVE_SMS)) {
            requestPermission(Manifest.permission.RECEIVE_SMS, RequestPermissionsResultCodes.SMS_RECEIVE_REQUEST_CODE);
        }
    }

    public void sendSMS(String number, String message){
        new SMSSender(this).sendMessage(number, message);
    }

    @SuppressLint("NewApi")
    public void removeTOABtn() {
        // Hides the element with id back-button in the outer page.
        final WebView toaview = this.toaView;
        runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    toaview.evaluateJavascript("javascript:document.getElementById('back-button').style.display = 'none';", null);
                } else {
                    toaview.loadUrl("javascript:document.getElementById('back-button').style.display = 'none';");
                }
            }
        });
    }

    /**
     * Posts any JSON to the iframe from the UI thread; the back-key handler and the SMS receiver's
     * worker thread both use it.
     */
    public void doCallback(final JSONObject response){
        runOnUiThread(new Runnable() {
            public void run() {
                postMessageToIFrame(response.toString());
            }
        });
    }

    /**
     * Closes any progress dialog and lists the ssid of each scanned network. Type 1 or 2 asks for
     * a password and then calls the bridge's connectToWifiNetwork; any other type goes to
     * connectAndReturn with an empty key.
     */
    public void showWifiList(final JSONArray wifiSC) {

        int i;
        int size = wifiSC.length();
        final CharSequence[] elements = new CharSequence[size];

        hideProgressDialog();

        for (i = 0; i < size; i++) {
            try {

                JSONObject network = wifiSC.getJSONObject(i);
                elements[i] = network.getString("ssid");

            } catch (JSONException e) {
                // A bad entry stops the loop, leaving its slot and every later slot null in the
                // list.
                Logg.error("Error get net list", "Optimus.showWifiList");
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Redes Wi-Fi disponibles");
        final Optimus context = this;
        builder.setItems(elements, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogList, int which) {

                try {
                    // which is the tapped row index, and rows match wifiSC one to one, so the same
                    // index reads the chosen network.
                    JSONObject network = wifiSC.getJSONObject(which);
                    final String ssID = network.getString("ssid");
                    final int type = network.getInt("type");
                    if (type == 1 || type == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Contraseña:");
                        final EditText input = new EditText(context);
                        builder.setView(input);

                        // Set up the buttons
                        builder.setPositiveButton("Conectar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                String key = input.getText().toString();
                                dialog.dismiss();
                                dialogList.dismiss();
                                Optimus.this.jsInterface.connectToWifiNetwork(ssID, key, type);
                            }
                        });
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    } else {
                        dialogList.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Optimus.this.jsInterface.connectAndReturn(ssID, "", type);
                            }
                        });
                    }
                } catch (JSONException e){
                    Logg.error("Error selecting element", "Optimus.showWifiList");
                }
            }
        });
        builder.create().show();
    }

    /**
     * Reads the airplane-mode flag with a default of 0; any non-zero value counts as on.
     */
    public boolean isAirplaneModeOn() {
        return Settings.System.getInt(this.toaView.getContext().getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when an active network exists and is connected or connecting; no active network gives
     * false.
     */
    public boolean hasConnection(){
        ConnectivityManager cm = (ConnectivityManager) this.toaView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Looks only at the Wi-Fi network type; mobile data does not count.
     */
    public boolean isConnectedToWIFI(){
        ConnectivityManager connManager = (ConnectivityManager) this.toaView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Drops the current Wi-Fi association and then switches Wi-Fi off.
     */
    public void disconnectWifi() {
        WifiManager wifiManager = (WifiManager) this.toaView.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Reads the asset in a single read into a buffer sized by available() and decodes it as UTF-8;
     * returns null if the asset cannot be opened or read.
     */
    public String loadJsonFromAsset(String fileName) {
        String json;
        try {
            InputStream is = getAssets().open(fileName);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Runs sendToModem() in the hidden native.html page on the UI thread.
     */
    public void sendToModem() {
        final WebView optview = this.optView;
        runOnUiThread(new Runnable() {
            public void run() {
                optview.loadUrl("javascript:sendToModem();");
            }
        });
    }

    /**
     * Clears the forced non-fullscreen flag, drops the title bar and sets the window to
     * fullscreen.
     */
    public void setFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Each call uses id 0, so a new notification replaces the previous one; on API 26 and up it
     * goes to the channel made by createNotificationChannel.
     */
    public void showNotification(String title, String message) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Being static, it needs no activity instance to exist; it reaches the page only through
     * Optimus.optimus.
     */
    public static class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logg.info(intent.toString(), "SmsReceiver.onReceive");
            Bundle bundle = intent.getExtras();

            // A broadcast without extras is logged and dropped.
            if (bundle == null) {
                Logg.error("No se recibieron extras", "SmsReceiver.onReceive");
                return;
            }

            // Each PDU in the pdus extra becomes one SmsMessage, and each one is checked on its
            // own below.
            Object[] pdus = (Object[]) bundle.get("pdus");
            final SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            processSMS(messages);
        }

        /**
         * Checking runs on a new thread; each message that passes goes out through doCallback,
         * which moves to the UI thread.
         */
        public void processSMS(final SmsMessage[] messages) {
            new Thread(new Runnable() {
                public void run() {
                    for (int i = 0, length = messages.length; i < length; i++) {

                        String sender = messages[i].getOriginatingAddress();
                        String smsBody = messages[i].getMessageBody().replace("\n", "");
                        String operation = "";
                        String ticketId = "";
                        JSONObject jsonObject = new JSONObject();

                        // After newlines are removed, bodies shorter than three characters or not
                        // starting with FOP in any letter case are skipped. For FOPA7 the fourth
                        // character A is the operation and the fifth, 7, the ticket id, both used
                        // only in the log; the whole body goes to the page as result.
                        if (smsBody.length() < 3 || !(smsBody.substring(0, 3).equalsIgnoreCase("FOP"))) {
                            continue;
                        }

                        if (smsBody.length() >= 4) {
                            operation = smsBody.substring(3, 4);
                        }
                        if (smsBody.length() >= 5) {
                            ticketId = smsBody.substring(4, 5);
                        }
                        Logg.info("SMS recibido. Operacion: " + operation + ". Ticket: " + ticketId, "SmsReceiver.onReceive");
                        try {
                            jsonObject.put("action", "sms");
                            jsonObject.put("result", smsBody);
                            jsonObject.put("secondAction", 1);
                        } catch (JSONException e) {
                            Logg.error("Error armando Json", "SmsReceiver.processSMS");
                        }

                        // Sin Optimus iniciado no hay pagina a la que avisar
                        if (Optimus.optimus != null) {
                            Optimus.optimus.doCallback(jsonObject);
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * The same receiver object is registered once per action; one unregisterReceiver in onDestroy
     * removes it for all four. Each broadcast starts an async check whose result comes back
     * through afterConnectionCheck.
     */
    public  static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CW.CR.onReceive", intent.getAction());
            // A broadcast before initWebView has run, or while the wrapper is still null, is
            // ignored.
            if (Optimus.optimus == null) {
                return;
            }
            if (Optimus.optimus.connectionWrapper != null) {
                Optimus.optimus.connectionWrapper.checkAsync();
            }
        }

        public void register(Context context) {
            listenToBroadCast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            listenToBroadCast(context, WifiManager.WIFI_STATE_CHANGED_ACTION);
            listenToBroadCast(context, ConnectivityManager.CONNECTIVITY_ACTION);
            listenToBroadCast(context, "android.intent.action.ANY_DATA_STATE");
        }

        private void listenToBroadCast(Context context, String intentName) {
            IntentFilter intentFilter = new IntentFilter(intentName);
            context.registerReceiver(this, intentFilter);
        }
    }

    /**
     * Uploads one zip as a multipart POST off the UI thread and reports the tracking number, or a
     * failure, in a dialog on the UI thread.
     */
    class FileAsyncTask extends AsyncTask<File, Void, JSONObject> {
        private final URI endpointURI;
        final String FILE_ASYNC_TASK_TAG = "fileAsyncTask";

        public FileAsyncTask(String endpoint) throws URISyntaxException {
            this.endpointURI = new URI(endpoint);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(File... files) {

            // Only the first file passed to execute is used.
            File optimusDumpZipFile = files[0];
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addPart(
                "dumpFile",
                new FileBody(optimusDumpZipFile)
            );
            HttpEntity dumpContentEntity = multipartEntityBuilder.build();

            JSONObject response = null;
            try {
                HttpPost httpPost = new HttpPost(this.endpointURI);
                // Carries the latest value from setOptimusToken, which is null before any call.
                httpPost.addHeader("Optimus-Token", Optimus.this.optimusToken);
                httpPost.setEntity(dumpContentEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Only status 200 is parsed; the \A delimiter makes the Scanner return the whole
                // body, and an empty body stays "" so the JSON parse fails into the catch and
                // response stays null.
                if (statusCode == 200) {
                    BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());

                    //Converting input stream into a string
                    Scanner s = new Scanner(bis).useDelimiter("\\A");
                    String res = "";
                    if(s.hasNext()) res = s.next();
                    s.close();

                    //Mapping string into a Json
                    response = new JSONObject(res);
                }
            } catch (Exception e) {
                Logg.error("Ocurrio un error al intentar obtener la respuesta del servicio." + this.endpointURI, FILE_ASYNC_TASK_TAG);
            } finally {
                // The connection manager is shut down and the zip deleted whatever the outcome, so
                // a failed upload leaves no file to send again.
                httpClient.getConnectionManager().shutdown();
                Logg.deleteFile(optimusDumpZipFile);
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response){
            // A null response, from a status other than 200 or any failure above, makes isNull
            // throw and the catch shows the error dialog. A non-null errorMessage is turned into
            // an exception for that same path; otherwise data is shown as the tracking number.
            try {
                Logg.info("Respuesta del servicio: " + response, FILE_ASYNC_TASK_TAG);
                if (
                    !response.isNull("errorMessage")
                ) {
                    Logg.error("Error en la respuesta del servicio", FILE_ASYNC_TASK_TAG);
                    throw new Exception("Error intentando subir optimusDump: " + response.getString("errorMessage"));
                }

                String responseTicket = response.getString("data");

                Logg.info("Ticket para dump recibido: " + responseTicket, FILE_ASYNC_TASK_TAG);
                Optimus.this.showOkDialog("Se subio el archivo dump correctamente. Nro de seguimiento: " + responseTicket, "Exito");
            } catch (Exception e) {
                Logg.error(String.format("No se pudo obtener nro de ticket del servicio URL: %s - %s", this.endpointURI.toString(), e.getMessage()), FILE_ASYNC_TASK_TAG);
                Optimus.this.showOkDialog("Ocurrió un error al intentar subir el archivo dump", "Error");
            }
        }
    }

    /**
     * Does nothing until an environment has set urlServer; otherwise it posts the zip to the dump
     * store path under urlServer. connectionWrapper must already exist, because the online state
     * is logged first.
     */
    public void uploadOptimusDump(@NonNull File optimusDumpZipFile) throws URISyntaxException {

            String onlineStr = "online: " + this.connectionWrapper.isOnline();
            Logg.info(onlineStr, "OPT.uploadOptimusDump");

            if (Optimus.this.urlServer != null) {
                String obdsEndpoint = Optimus.this.urlServer + "/api/v1/optimusdump/store";
                Logg.info("Subiendo OptimusDump " + optimusDumpZipFile.getName(), "OPT.uploadOptimusDump");
                new FileAsyncTask(obdsEndpoint).execute(optimusDumpZipFile);
            }
    }

    /**
     * Kept in memory only; each later upload sends the current value in its header.
     */
    public void setOptimusToken(String optimusToken) {
        this.optimusToken = optimusToken;
        Logg.info("New Optimus Token received", "OPT.setOptimusToken");
    }

    /**
     * Adds a newline after each item, so ["a","b"] gives "a\nb\n" and an empty list gives "".
     */
    private static String formatList(List<String> items) {
        StringBuilder str = new StringBuilder();
        for (String item : items) {
            str.append(item);
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Puts textView in place of whatever sits at viewIndex; the flag makes a repeat call do
     * nothing, so a second removal cannot take out textView.
     */
    private void hideOptimus() {
        Log.d("State", "hideOptimus optimusVisible: "+optimusVisible);
        if (optimusVisible) {
            this.layout.removeViewAt(this.viewIndex);
            this.layout.addView(this.textView, this.viewIndex);
            optimusVisible = false;
        }
    }

    /**
     * Puts toaView back at viewIndex in place of textView; a repeat call does nothing.
     */
    private void showOptimus() {
        Log.d("State", "showOptimus optimusVisible: "+optimusVisible);
        if (!optimusVisible) {
            this.layout.removeViewAt(this.viewIndex);
            this.layout.addView(this.toaView, this.viewIndex);
            optimusVisible = true;
        }
    }

    /**
     * Runs the wrapper's check, applies the result to the views, then returns whether it is
     * online; since handleConnectionStatus changes views, callers need the UI thread.
     */
    public boolean checkConnection(){
        connectionWrapper.check();
        handleConnectionStatus();
        return connectionWrapper.isOnline();
    }

    @Override
    public void afterConnectionCheck() {
        Optimus.this.runOnUiThread(new Runnable() {
            public void run() {
                Optimus.this.handleConnectionStatus();
            }
        });
    }

    /**
     * Shows toaView when any of three holds: the RN15 flag is stored as active, the wrapper
     * reports online, or its settings are valid. Only when all three are false does it fill
     * textView with the wrapper's actions and hide toaView.
     */
    private void handleConnectionStatus() {
        final boolean online = this.connectionWrapper.isOnline();
        final boolean settingsAreValid = this.connectionWrapper.settingsAreValid();
        final boolean isRN15Active = PreferenceWrapper.getIsRN15Active(this);


        Logg.info(
            "online: " + online +
            ", settingsAreValid: " + settingsAreValid +
            ", isRN15Active: " + isRN15Active,
            "OPT.handleConnectionStatus"
        );

        if (isRN15Active || online || settingsAreValid) {
            showOptimus();

            if (propLoaded == false && urlServer != null) {
                String propEndpoint = urlServer + "/api/v1/properties";
                Logg.info("Cargando Propiedades desde " + propEndpoint, "OPT.handleConnectionStatus");
            }
            return;
        }

        final String newActions = formatList(this.connectionWrapper.getActionsToTake());

        // textView is rewritten only when the action text differs from the last one set.
        if (!actions.equals(newActions)) {
            actions = newActions;
            this.textView.setText(newActions);
        }

        hideOptimus();
    }

    /**
     * Stores the flag that handleConnectionStatus reads on its next run; the views are not updated
     * here.
     */
    public void setIsRN15Active(boolean state){
        PreferenceWrapper.setIsRN15Active(this, state);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id also serves as its user-visible name; creating a channel whose id
            // already exists only updates its name and description.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            channel.setDescription("Optimus notification channel");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Holds the permissions startup requires, in the order camera, location, storage; that order
     * sets which reason showPermissionMessage shows first and the order of getMinPermissions.
     */
    private static final class PermissionRequestBundles {

        @SuppressLint("InlinedApi")
        private static final List<PermissionRequestBundle> minimumPermissionList = new ArrayList<>();

        /**
         * Uses the camera-only code, which has no case in onRequestPermissionsResult, so granting
         * it after its reason dialog only reruns the minimum check.
         */
        static final PermissionRequestBundle CAMERA_BUNDLE = new PermissionRequestBundle(
            RequestPermissionsResultCodes.CAMERA_REQUEST_ONLY_CODE,
            Manifest.permission.CAMERA,
            "Optimus plus usa la camara para leer QR y finalizar."
        );
        static final PermissionRequestBundle LOCATION = new PermissionRequestBundle(
            RequestPermissionsResultCodes.GEOLOCATION_REQUEST_CODE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            "Optimus plus requiere obligatoriamente permisos para acceder a los GPS del dispositivo."
        );
        static final PermissionRequestBundle STORAGE = new PermissionRequestBundle(
            RequestPermissionsResultCodes.STORAGE_REQUEST_CODE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "Optimus plus requiere obligatoriamente permisos para acceder a los archivos del dispositivo."
        );

        static {
            minimumPermissionList.add(CAMERA_BUNDLE);
            minimumPermissionList.add(LOCATION);
            minimumPermissionList.add(STORAGE);
        }

        /**
         * Copies each bundle's permission name, in list order, for the startup request.
         */
        static String[] getMinPermissions() {
            int size = minimumPermissionList.size();
            String[] permissions = new String[size];

            for(int i = 0; i < size; i++ ) {
                permissions[i] = minimumPermissionList.get(i).permissionName;
            }

            return permissions;
        }

    }

    /**
     * Pairs one permission with the code its re-request uses and the reason shown while it is
     * denied.
     */
    private static class PermissionRequestBundle {
        final int responseCode;
        final String permissionName;
        final String reasonDescription;

        private PermissionRequestBundle(
            int responseCode,
            @NonNull String permissionName,
            @NonNull String reasonDescription
        ) {
            this.responseCode = responseCode;
            this.permissionName = permissionName;
            this.reasonDescription = reasonDescription;
        }
    }

    /**
     * Permission request codes returned in onRequestPermissionsResult; each must be distinct so
     * the switch can tell features apart. They are a separate space from the activity-result
     * codes, so CAMERA_REQUEST_CODE and CAPTURE_RESULTCODE both being 2 do not clash.
     */
    private interface RequestPermissionsResultCodes {
        int STORAGE_REQUEST_CODE = 1;
        int CAMERA_REQUEST_CODE = 2;
        int GEOLOCATION_REQUEST_CODE = 3;
        int SMS_REQUEST_CODE = 4;
        int QR_REQUEST_CODE = 5;
        int SMS_RECEIVE_REQUEST_CODE = 6;
        int MIN_PERMISSION_REQUEST = 87;
        int CAMERA_REQUEST_ONLY_CODE = 88;
    }

}
