/*
 * Exposes native Android features to JavaScript running in the WebView: each @JavascriptInterface
 * method forwards to the Optimus activity, to a WifiPlugin or BtPlug created once in the
 * constructor, or does the work itself. Methods with a return value answer synchronously with
 * strings or primitives. The rest report back later through activity callbacks, most often
 * doCallback with a JSON object whose "action" names the area (WiFi or modem) and whose
 * "secondAction" code tells the page which request is being answered. Because the one BtPlug
 * instance is shared, startBluetooth, getBluetoothInfo, getTransponders and stopBluetooth all see
 * the same Bluetooth session.
 */
package com.solberix.optimus;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.controllers.bluetooth.BtPlug;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.mock.server.AndroidWebServer;
import com.solberix.optimus.net.SignalController;
import com.solberix.optimus.wifi.WifiPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface para el WebView
 */
public class JSInterface {
    /**
     * Tag prefix for Logg calls; each method appends its own name to it.
     */
    private static final String TAG = "JSI";
    /**
     * Only returnPhoto uses the WebView, handing it to Camara.
     */
    private WebView viewOptimus;
    private Optimus activity;
    /**
     * Created once per interface, so Wi-Fi and Bluetooth calls from the page reuse these helpers
     * and any state they hold across calls.
     */
    private WifiPlugin wifiPlugin;
    private BtPlug btPlug;

    private enum TOAST_TYPE {
        SUCCESS, INFO, WARNING, ERROR
    }

    /**
     * Text color of warning toasts, a green drawn on a white background.
     */
    private static final int GREENWARN_TEXT_COLOR = Color.rgb(94,158,57);

    /**
     * The activity is the context for toasts and WifiPlugin and receives every asynchronous
     * result.
     */
    public JSInterface(WebView optimus, Optimus act) {
        this.viewOptimus = optimus;
        this.activity = act;
        this.wifiPlugin = new WifiPlugin(act);
        this.btPlug = new BtPlug();
    }

    @JavascriptInterface
    public void takePicture(){
        this.activity.takePhoto();
    }

    @JavascriptInterface
    public void returnPhoto(String path){
        // A new Camara wraps the WebView on each call, reads the photo at path into JSON, and the
        // activity passes that result on through callbackPhoto.
        Camara camara = new Camara(viewOptimus);
        JSONObject objResult = camara.getPhotoData(path);
        this.activity.callbackPhoto(objResult);
    }

    @JavascriptInterface
    public void startQR(){
        this.activity.checkQR();
    }

    /**
     * Funcion para mostrar un Toast
     * @param tipo (success|info|warning|error)
     * @param mensaje
     */
    @JavascriptInterface
    public void showToast(String tipo, String mensaje){
        Toast t = null;
        // tipo is compared to the lowercase enum names, so "warning" matches but "WARNING" does
        // not. Example: "warning" gives a long toast with green text on white, "success" a short
        // plain one, and "info", "error", null or any other value a long plain one.
        if(TOAST_TYPE.WARNING.name().toLowerCase().equals(tipo)) {
            t = Toast.makeText(this.activity, mensaje, Toast.LENGTH_LONG);
            // getView returns null for text toasts on newer Android versions; then the styling is
            // skipped and the toast still shows as a long plain one.
            View v = t.getView();
            if(v != null) {
                TextView tv = v.findViewById(android.R.id.message);
                tv.setTextColor(GREENWARN_TEXT_COLOR);
                // SRC_IN tints the existing background shape white while keeping its outline.
                t.getView().getBackground().setColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_IN);
            }
        } else if(TOAST_TYPE.SUCCESS.name().toLowerCase().equals(tipo)) {
            t = Toast.makeText(this.activity, mensaje, Toast.LENGTH_SHORT);
        } else {
            t = Toast.makeText(this.activity, mensaje, Toast.LENGTH_LONG);
        }
        t.show();
    }

    @JavascriptInterface
    public void makeToast(String mensaje, int duracion) {//Aqui un 1 es Toast.LENGTH_LONG
        // Only 1 selects LENGTH_LONG; 0, 2 or any other number gives a short toast.
        int duration = Toast.LENGTH_SHORT;
        if(duracion == 1)
            duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this.activity, mensaje, duration);
        toast.show();
    }

    @JavascriptInterface
    public void showProgressDialog(String title, String msg){
        this.activity.showProgressDialog(title, msg);
    }

    @JavascriptInterface
    public void hideProgressDialog(){
        this.activity.hideProgressDialog();
    }

    @JavascriptInterface
    public void changeMsgProgressDialog(String title, String msg){
        this.activity.changeMsgProgressDialog(msg, title);
    }

    @JavascriptInterface
    public void showOkDialog(String ok,String message){
        this.activity.showOkDialog(ok,message);
    }

    @JavascriptInterface
    public void getCurrentPosition(String transitionId){
        // returnPosition takes the same transitionId and passes it to callbackPosition with the
        // coordinates.
        this.activity.getPosition(transitionId);
    }

    @JavascriptInterface
    public void returnPosition(String latitude, String longitude, String timestamp, String transitionId) {
        // Coordinates arrive as strings and are stored as strings; a failed put is only printed,
        // and the callback still receives whatever was added.
        JSONObject objResult = new JSONObject();
        try {
            objResult.put("latitude", latitude);
            objResult.put("longitude", longitude);
            objResult.put("timestamp", timestamp);
        }catch(Exception e){
            e.printStackTrace();
        }
        this.activity.callbackPosition(objResult,transitionId);
    }

    @JavascriptInterface
    public void persistLogg(String log) {
        Logg.persist(log);
    }

    @JavascriptInterface
    public void removeTOABackBtn() {
        this.activity.removeTOABtn();
    }

    @JavascriptInterface
    public void isConnected(){
        boolean isConnected = wifiPlugin.isConnected(this.activity);
        Logg.info("Esta conectado  "+isConnected, "JSInterface.isConnected");
        //Enviar Bool a JS.
        JSONObject objResult = new JSONObject();
        // secondAction "1" lets the page tell this answer apart from connectToModem ("2") and
        // connectAndReturn ("3"), which share the WiFi action.
        try {
            objResult.put("action","WiFi");
            objResult.put("result",isConnected);
            objResult.put("secondAction","1");
        } catch (JSONException e) {
            // On a JSON error the callback still runs, with whatever fields were already put.
            Logg.error("Error armando Json", "JSInterface.isConnected");
        }
        this.activity.doCallback(objResult);
    }

    @JavascriptInterface
    public void scanWiFi(){
        // The boolean only says whether the scan was started; it is logged and not returned to the
        // page.
        boolean result = wifiPlugin.initScanWifi(this.activity);
        Logg.info("Scan started "+result, "JSInterface.scanWiFi");
    }

    @JavascriptInterface
    public void connectAndReturn(String ssid, String password, int authType) {
        // Connects synchronously and reports the outcome with secondAction "3"; the code otherwise
        // matches connectToModem.
        boolean bandera = this.wifiPlugin.connectModem(this.activity, ssid, password, authType);
        JSONObject objResult = new JSONObject();
        try {
            objResult.put("action","WiFi");
            objResult.put("result",bandera);
            objResult.put("secondAction","3");
        } catch (JSONException e) {
            Logg.error("Error armando Json","JSInterface.connectAndReturn");
        }
        this.activity.doCallback(objResult);
    }

    @JavascriptInterface
    public void connectToWifiNetwork(String ssid, String password, int authType) {
        // Does not connect here: it shows a progress dialog and hands the credentials to the
        // activity through doCallback with secondAction "10", so the object carries networkData
        // instead of a result flag.
        this.activity.showProgressDialog("Conectando...", "Espere por favor.");
        JSONObject objResult = new JSONObject();
        JSONObject networkData = new JSONObject();
        try {
            networkData.put("ssID", ssid);
            networkData.put("pass", password);
            networkData.put("type", authType);
            objResult.put("action", "WiFi");
            objResult.put("networkData", networkData);
            objResult.put("secondAction", "10");
        } catch (JSONException e) {
            Logg.error("Error armando JSON", "JSInterface.connectToWifiNetwork");
        }
        this.activity.doCallback(objResult);
    }

    @JavascriptInterface
    public void connectToModem(String ssid, String password, int authType) {
        boolean bandera = this.wifiPlugin.connectModem(this.activity, ssid, password, authType);
        JSONObject objResult = new JSONObject();
        try {
            objResult.put("action","WiFi");
            objResult.put("result",bandera);
            objResult.put("secondAction","2");
        } catch (JSONException e) {
            Logg.error("Error armando Json","JSInterface.connectToModem");
        }
        this.activity.doCallback(objResult);
    }

    @JavascriptInterface
    public String getPairedDevices(){
        // The list goes back as a JSON array string because the bridge passes only strings and
        // primitives.
        JSONArray array = btPlug.getPairedDevices();
        Log.d("Array", array.toString());
        return array.toString();
    }

    @JavascriptInterface
    public String startBluetooth(String macs) {
        try {
            // macs must be a JSON array string; if it cannot be parsed the page gets "Error"
            // instead of the numeric status.
            JSONArray array = new JSONArray(macs);
            Integer status = btPlug.startBluetooth(array);
            return status.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "Error";
        }
    }

    @JavascriptInterface
    public String getBluetoothInfo(){
        // Reads from the same BtPlug that startBluetooth started, so results reflect the current
        // session.
        return btPlug.getPartialInfo().toString();
    }

    @JavascriptInterface
    public String stopBluetooth(){
       return btPlug.stopBluetooth();
    }

    @JavascriptInterface
    public String getTransponders() {
        return btPlug.getResultadoMedicion().toString();
    }

    @JavascriptInterface
    public void sendSMS(String mobile, String message) {
        activity.checkSMS(mobile, message);
    }

    @JavascriptInterface
    public void sSignalObtaining(){
        // A new SignalController is created on every call; getSignalLevel reads the class's static
        // signal field rather than this instance.
        SignalController sc = new SignalController(this.activity);
        sc.startObtaining();
    }

    @JavascriptInterface
    public String getSignalLevel(){
        return String.valueOf(SignalController.signal);
    }

    @JavascriptInterface
    public boolean isAirplaneModeOn() {
        return this.activity.isAirplaneModeOn();
    }

    @JavascriptInterface
    public boolean hasConnection() {
        return this.activity.hasConnection();
    }

    @JavascriptInterface
    public boolean isConnectedViaWIFI() {
        return this.activity.isConnectedToWIFI();
    }

    @JavascriptInterface
    public void disconnectWifi() {
        this.activity.disconnectWifi();
    }

    /**
     * Funcion para envio de peticiones desde el HHDD por medio de HTTP GET para Comunicacion con el modem
     * El resultado se devuelve asincronamente por medio de doCallback
     * @param urlPath Url hacia donde se enviara peticion
     * @param modemAction Funcion que se ejecutara desde el lado de Optimus
     * @param fixObtaining Remover el ultimo caracter de la respuesta antes de leerla como JSON
     */
    @JavascriptInterface
    public void sendToModem(String urlPath, String modemAction, boolean fixObtaining) {
        JSONObject objResult = new JSONObject();
        JSONObject fail = new JSONObject();
        // A new client is made per call and shut down in finally, so its connections are released
        // whether the request succeeds or fails. JavascriptInterface methods run on a WebView
        // background thread, so this blocking request does not stall the UI thread.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // The fail object is filled first, so any later exception can still report
            // secondAction "-1".
            fail.put("action", "modem");
            fail.put("secondAction","-1");
            HttpGet httpget = new HttpGet();
            httpget.setURI(new URI(urlPath));
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            // Only the first line of the body is read; it must hold the whole JSON object.
            String data = br.readLine();
            Logg.info("Data recibida de modem: "+data, "JSInterface.sendToModem");
            if(fixObtaining) {
                // Example: with fixObtaining true, a response of {"a":1}; becomes {"a":1} before
                // parsing.
                data = data.substring(0, data.length() - 1);//Remover ultimo char
            }
            JSONObject data_o = new JSONObject(data);
            objResult.put("action", "modem");
            objResult.put("secondAction", modemAction);
            objResult.put("modemData", data_o);
            this.activity.doCallback(objResult);
        } catch (Exception e) {
            // A bad URI, a network error or unparseable JSON all land here and send the fail
            // object, so a failed request still produces a callback.
            Logg.error(e.getMessage(), "JSInterface.sendToModem");
            this.activity.doCallback(fail);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    @JavascriptInterface
    public void resetModem(String urlPath, String action) {
        JSONObject objResult = new JSONObject();
        JSONObject fail = new JSONObject();
        HttpClient httpclient = new DefaultHttpClient();
        try {
            fail.put("action","modem");
            fail.put("secondAction","-1");
            HttpGet httpget = new HttpGet();
            httpget.setURI(new URI(urlPath));
            // The body is never read; only the status code matters.
            HttpResponse response = httpclient.execute(httpget);
            objResult.put("action","modem");
            objResult.put("secondAction",action);
            Logg.info("Status recibido en el reset: "+response.getStatusLine().getStatusCode(),
                    "JSInterface.resetModem"
            );
            // Only exactly 200 counts as success: a 204 or a redirect status gives responseOk
            // false, while a network error gives the fail object instead.
            if(response.getStatusLine().getStatusCode() == 200){
                objResult.put("responseOk",true);
            }else{
                objResult.put("responseOk",false);
            }
            this.activity.doCallback(objResult);
        } catch (Exception e) {
            Logg.error(e.getMessage(),"JSInterface.resetModem");
            this.activity.doCallback(fail);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    @JavascriptInterface
    public String getOfflineTables() {
        // Returns the bundled mt.json asset as one string.
        return activity.loadJsonFromAsset("mt.json");
    }

    @JavascriptInterface
    public boolean checkConnection() {
        return this.activity.checkConnection();
    }

    @JavascriptInterface
    public void setIsRN15Active(boolean isRN15Active) {
        Logg.info("Setting isRN15Active: " + isRN15Active, TAG + ".setIsRN15Active");
        this.activity.setIsRN15Active(isRN15Active);
    }

    @JavascriptInterface
    public int getVersion() {
        // Returns the build's VERSION_CODE, 40300 in this build, so the page can check which APK
        // it runs in.
        int version = BuildConfig.VERSION_CODE;
        Logg.info("Getting version of APK: " + version, TAG + ".getVersion");
        return version;
    }

    @JavascriptInterface
    public void startServer() throws IOException {
        // The mock servers get the application context rather than the activity.
        AndroidWebServer.startMocks(this.activity.getApplicationContext());
        Logg.info("Starting AssetServers", TAG + ".startServer");
    }

    /**
     * Funcion para subir valores de referencia al FireBase Crashlytics
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void crashlyticsSetString(String key, String value) {
        // Crashlytics attaches this key-value pair to later crash reports.
        Crashlytics.setString(key, value);
        Logg.info("setting key: "+key+", value: "+value, TAG + ".crashlyticsSetString");
    }

    /**
     * TypeToken keeps the nested generic type that erasure would drop, so Gson builds a map of
     * maps of strings.
     */
    public static final Type EVENT_TYPE = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
    @JavascriptInterface
    public void firebaseLogEvent(String jsonEvent) {
        Gson gson = new Gson();
        Map<String, Map<String, String>> valuesMap = gson.fromJson(jsonEvent, EVENT_TYPE);
        // Expects one outer key naming the event and mapping to string parameters:
        // {"login":{"method":"pin"}} logs event login with method=pin. Only the first outer key is
        // used and extra keys are ignored; an empty object has no first key, so the array access
        // throws.
        String key = (String) valuesMap.keySet().toArray()[0];
        Map<String, String> params = valuesMap.get(key);
        Bundle b = new Bundle();
        // Each parameter is copied as a string into the Bundle that Firebase Analytics takes.
        for(String k : params.keySet()){
            b.putString(k, params.get(k));
        }
       this.activity.mFirebaseAnalytics.logEvent(key,b);
        Logg.info("logging Event: " + jsonEvent, TAG + ".firebaseLogEvent");
    }

    @JavascriptInterface
    public void showNotification(String title, String body) {
        this.activity.showNotification(title, body);
    }

    @JavascriptInterface
    public void setOptimusToken(String authenticationToken) {
        // The token itself is kept out of the log.
        this.activity.setOptimusToken(authenticationToken);
        Logg.info("Setting optimus authentication token", TAG + ".startServer");
    }

    @JavascriptInterface
    public void makeZip(String report, String action) throws IOException, URISyntaxException {
        View rootView = activity.getWindow().getDecorView().getRootView();

        // Enabling the drawing cache lets getDrawingCache render the whole window. The bitmap is
        // copied before the cache is disabled, because disabling it releases the cached bitmap.
        rootView.setDrawingCacheEnabled(true);
        Logg.info("Generating OptimusDump...", TAG + ".makeZip");
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // Logg packs the screenshot and the report text into one dump file.
        File optimusDump = Logg.generateOptimusDumpFile(bitmap, report);
        Logg.info(String.format("OptimusDump file generated: %s - Action: %s", optimusDump.getName(), action), TAG + ".makeZip");

        // Any other action leaves the file generated but neither shared nor uploaded.
        if(action.equals("shareOptimusDump")){
            this.activity.showShareZip(optimusDump);
        }else if(action.equals("uploadOptimusDump")) {
            this.activity.uploadOptimusDump(optimusDump);
        }
    }
}
