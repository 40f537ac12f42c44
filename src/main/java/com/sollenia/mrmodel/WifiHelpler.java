/*
 * Wraps the Wi-Fi system service in static methods that share one WifiManager set by initialize.
 * Each getter catches failures and returns a fallback (null, 0 or false), so until initialize runs
 * with a non-null context every getter returns its fallback. connect builds a WifiConfiguration
 * from an SSID, password and security type, removes a saved network with the same SSID, then adds
 * and enables the new one.
 */
package com.sollenia.mrmodel;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelpler {
    protected static WifiManager sWifiManager;

    public static void initialize(Context context) {
        // A null context is ignored and leaves any earlier manager in place; the application
        // context is used so the stored service does not hold on to an activity.
        if (context != null) {
            sWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    public static DhcpInfo getDhcpInfo() {
        DhcpInfo dhcpInfo = null;
        try {
            dhcpInfo = sWifiManager.getDhcpInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dhcpInfo;
    }

    public static WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = sWifiManager.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiInfo;
    }

    public static int getWifiNetworkID() {
        // 0 is returned when the info cannot be read, which cannot be told apart from a network
        // whose ID is 0.
        int netID = 0;
        try {
            netID = getWifiInfo().getNetworkId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netID;
    }

    public static boolean setEnable(boolean enable) {
        boolean retVal = false;
        try {
            // Exceptions, including a missing manager, are swallowed without logging and report
            // false.
            retVal = sWifiManager.setWifiEnabled(enable);
        } catch (Exception e) {
        }
        return retVal;
    }

    public static boolean isWifiEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = sWifiManager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    public static WifiConfiguration getWifiConfiguration(String SSID) {
        try {
            // Saved configurations hold the SSID in double quotes, so the plain name is wrapped
            // before comparing: Home matches "Home". The first match is returned; a null list or
            // any other failure yields null.
            List<WifiConfiguration> existingConfigs = sWifiManager.getConfiguredNetworks();
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean removeWifiConfiguration(String SSID) {
        boolean isRemoved = false;
        try {
            WifiConfiguration wifiConfig = getWifiConfiguration(SSID);
            // Only the first saved configuration with this SSID is removed; false means none was
            // found or removal failed.
            if (wifiConfig != null) {
                isRemoved = sWifiManager.removeNetwork(wifiConfig.networkId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRemoved;
    }


    protected static WifiConfiguration createWifiConfiguration(String SSID, String password, String type) {
        WifiConfiguration wifiConfig = null;

        // do-while(false) acts as a block that each break leaves early; reaching its end means the
        // type was not recognised, so the config is discarded.
        do {
            if (SSID == null || SSID.isEmpty()) {
                break;
            }

            // The type follows from the password: an empty password forces an open network
            // whatever type says, and a password with no type defaults to wpa. Example: (Home,
            // secret, empty) builds WPA, and (Home, empty, wep) builds an open network.
            if (password == null || password.isEmpty()) {
                type = null;
            }
            else if (type == null || type.isEmpty()) {
                type = "wpa";
            }

            wifiConfig = new WifiConfiguration();
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedGroupCiphers.clear();
            wifiConfig.allowedKeyManagement.clear();
            wifiConfig.allowedPairwiseCiphers.clear();
            wifiConfig.allowedProtocols.clear();
            // The SSID is stored quoted, the form getWifiConfiguration matches against.
            wifiConfig.SSID = "\"" + SSID + "\"";

            //nopass
            if (type == null || type.isEmpty()) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            }

            //wep
            if ("wep".compareToIgnoreCase(type) == 0) {
                wifiConfig.hiddenSSID = true;
                // The quoted WEP key is taken as an ASCII key, and key slot 0 is the one used for
                // sending.
                wifiConfig.wepKeys[0]= "\"" + password + "\"";
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            }

            //wpa
            if ("wpa".compareToIgnoreCase(type) == 0) {
                // The pre-shared key is quoted as an ASCII passphrase; TKIP and CCMP are both
                // allowed for group and pairwise ciphers.
                wifiConfig.preSharedKey = "\"" + password + "\"";
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                break;
            }

            wifiConfig = null;
        } while (false);

        return wifiConfig;
    }

    public static boolean connect(String SSID, String password, String type) {
        boolean isConnected = false;
        do {
            WifiConfiguration wifiConfig = createWifiConfiguration(SSID, password, type);
            if (wifiConfig == null) {
                break;
            }

            // Nothing is changed while Wi-Fi is off; the caller gets false.
            if (!isWifiEnabled()) {
                break;
            }

            // A saved network with the same SSID is removed first, so the add below does not leave
            // two entries for it.
            removeWifiConfiguration(SSID);

            int netID = sWifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 on failure, which enableNetwork rejects; with true it also
            // disables other networks so the device prefers this one. A true result means the
            // request was accepted, not that the link is up.
            if (sWifiManager.enableNetwork(netID, true)) {
                sWifiManager.reconnect();
                isConnected = true;
            }
        } while (false);

        return isConnected;
    }
}
