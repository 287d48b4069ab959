/*
 * Reports whether Android's active network is connected or connecting over Wi-Fi or mobile data,
 * recording each result in public static flags. checkConnection must run before the private
 * checks, since it stores the ConnectivityManager they read.
 */
package com.talletia.easypdfcloud.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class used to check the network connection.
 */

public class NetworkAuthenticator {

  private static ConnectivityManager connectivityManager;
  public static String sPref = null;
  public static boolean isWifi = false;
  public static boolean isDataConnection = false;

  public static boolean checkConnection(Context context) {
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The || short-circuits: when Wi-Fi is found, checkMobileNetwork does not run, so
    // isDataConnection keeps whatever an earlier call left in it.
    return checkIfWifi() || checkMobileNetwork();
  }

  private static boolean checkIfWifi(){
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

    if (isConnected) {
      // Any other network type makes both checks false, so checkConnection returns false even
      // though a connection exists.
      isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    } else {
      isWifi = false;
    }
    return isWifi;
  }

  private static boolean checkMobileNetwork() {
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
    if (isConnected) {
      isDataConnection = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    } else {
      isDataConnection = false;
    }
    return isDataConnection;
  }

  public static String noConnectionToast(){
    return "Network error. Retry later.";
  }

}
