/*
 * Wraps the system connectivity and Wi-Fi services for one Context. It reports whether any
 * network, or Wi-Fi specifically, is up, reads the connected Wi-Fi name, drops the current Wi-Fi
 * link, and joins a WPA network by name and passphrase. Each method fetches the system service
 * afresh from the stored Context, so no connection state is cached between calls.
 */
package com.belvodor.phwando.util.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.belvodor.phwando.R;

import java.util.Collections;
import java.util.List;

public class ConnectionUtils {
    private static String TAG = ConnectionUtils.class.getSimpleName();
    private Context _context;

    public ConnectionUtils(Context context){
        _context = context;
    }

    /**
     * check internet connection
     * @return boolean
     */
    public boolean hasInternet(){
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no network at all, so the result is false. The
        // result is also true while a connection is still being set up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * check if already connectd to network
     * @return Boolean
     */
    public boolean isConnectedToWifi() {
        ConnectivityManager conMan = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = true;
        // Looks only at the Wi-Fi interface, so a connection over mobile data alone gives false.
        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            Log.i(TAG, "Wi-Fi is connected");
        } else {
            Log.i(TAG, "Wi-Fi is not connected");
            connected = false;
        }
        return connected;
    }

    /**
     * Get already connected network
     * @return SSID of connected network
     */
    public String getConnectedWifi() {
        ConnectivityManager conMan = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi.isConnected()) {
            // The extra info of the Wi-Fi NetworkInfo is returned as the network name, and null is
            // returned when Wi-Fi is not connected.
            String ssid = wifi.getExtraInfo();
            return ssid;
        }
        return null;
    }

    public boolean disconnectWifi() {
        WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        // Returns the WifiManager result, which is true when the disconnect request was accepted.
        return wm.disconnect();
    }

    /**
     * Connect to wifi network
     * @param ssid - name of wifi
     * @param password - pass for wifi
     * @return boolean on trying to connect
     */
    public boolean connectToWifi(String ssid, String password) {
        Boolean connected = false;
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // The platform expects the SSID and the preSharedKey wrapped in double quotes. For
        // example, "Home" with "secret" becomes "\"Home\"" and "\"secret\"", which describes a WPA
        // passphrase network.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = String.format("\"%s\"", ssid);
        config.preSharedKey = String.format("\"%s\"", password);

        wifiManager.addNetwork(config);

        // The list is null while Wi-Fi is still being switched on; nothing is connected then.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration i : list != null ? list : Collections.<WifiConfiguration>emptyList()) {
            // Matches the same quoted form. The loop stops at the first match, so when several
            // entries share the name, the earliest one in the list is used.
            if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                // Passing true disables the other configured networks so the device joins this
                // one. This call's result becomes the return value, which stays false when no
                // entry matches.
                connected = wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                // The toast appears as soon as the network is enabled, before the link is actually
                // up.
                Toast.makeText(_context, _context.getString(R.string.string_wifi_connected) + " : " + ssid, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return connected;

    }

}
