/*
 * Resolves the device's active network into a ConnectionType, whose openRtbValue is the string
 * reported for it. getConnectionType is the entry point: it first reads the NetworkInfo type and
 * subtype, and only if that throws a LinkageError does it read the active network's
 * NetworkCapabilities instead. Both paths turn a cellular network type number into a
 * 2G/3G/4G/5G/unknown bucket through cellularTypeFromNetworkType. The capabilities path reads that
 * number from TelephonyManager only when READ_PHONE_STATE is granted. The result is null when no
 * ConnectivityManager or active network is found, or when the transport is not wired, Wi-Fi or
 * cellular.
 */
package com.soltebex.sdk.perf.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/**
 * NetworkTypeResolver is responsible for getting connection type infos.
 */
internal class NetworkTypeResolver(context : Context) {

    /**
     * Used for system service lookups and the phone state permission check.
     */
    private val context : Context = context
    private val tag : String = this::class.java.simpleName

    /**
     * CELLULAR_UNKNOWN reports "UNKNOWN" rather than its own name.
     */
    enum class ConnectionType(val openRtbValue: String) {
        WIRED("WIRED"),
        WIFI("WIFI"),
        CELLULAR_UNKNOWN("UNKNOWN"),
        CELLULAR_2G("2G"),
        CELLULAR_3G("3G"),
        CELLULAR_4G("4G"),
        CELLULAR_5G("5G")
    }

    /**
     * Ethernet is tested before Wi-Fi and Wi-Fi before cellular, so a network reporting several
     * transports resolves to the first match.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getTypeFromCapabilities(connectivityManager : ConnectivityManager) : ConnectionType? {
        val networkCapabilities = connectivityManager
            .getNetworkCapabilities(connectivityManager.activeNetwork)
        if (networkCapabilities != null) {
            if (isEthernet(networkCapabilities)) {
                return ConnectionType.WIRED
            } else if (isWifi(networkCapabilities)) {
                return ConnectionType.WIFI
            } else if (isCellular(networkCapabilities)) {
                // The safe cast yields null if the service is not a TelephonyManager, which
                // getCellularType turns into CELLULAR_UNKNOWN.
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                        as? TelephonyManager
                return getCellularType(telephonyManager)
            }
        }
        // Reached when there is no active network's capabilities or none of the three transports
        // applies.
        return null
    }

    private fun getTypeFromNetworkInfo(connectivityManager : ConnectivityManager) : ConnectionType? {
        // Null when there is no active network, which makes this path return null.
        val networkInfo = connectivityManager.activeNetworkInfo
        val type = networkInfo?.type
        if (type != null) {
            // Any other type, such as a VPN, gives null.
            return when (type) {

                ConnectivityManager.TYPE_ETHERNET -> ConnectionType.WIRED

                ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI

                ConnectivityManager.TYPE_MOBILE -> {
                    // For mobile networks the subtype holds the telephony network type, for
                    // example an LTE subtype gives CELLULAR_4G.
                    cellularTypeFromNetworkType(networkInfo.subtype)
                }
                else -> null
            }
        }
        return null
    }

    private fun hasPhoneStatePermission(): Boolean {
        return ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Every input gives a value: listed types map to a generation, and NETWORK_TYPE_UNKNOWN or any
     * unlisted number gives CELLULAR_UNKNOWN.
     */
    private fun cellularTypeFromNetworkType(networkType: Int): ConnectionType {
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_IDEN
                 -> {
                ConnectionType.CELLULAR_2G
            }

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA
                -> {
                ConnectionType.CELLULAR_3G
            }

            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            /** NETWORK_TYPE_LTE_CA */
            19
                  -> ConnectionType.CELLULAR_4G

            TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.CELLULAR_5G

            TelephonyManager.NETWORK_TYPE_UNKNOWN
                -> ConnectionType.CELLULAR_UNKNOWN

            else -> ConnectionType.CELLULAR_UNKNOWN
        }
    }

    /**
     * Lint's API level warning is suppressed because the capabilities path, which requires API 23,
     * is reached only through the catch below.
     */
    @SuppressLint("NewApi")
    fun getConnectionType() : ConnectionType? {
        val connectivityManager
                = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return null
        // Only a LinkageError triggers the fallback, so any other exception from this call reaches
        // the caller.
        try {
            return getTypeFromNetworkInfo(connectivityManager)
        } catch (ignored : LinkageError) {
                Log.d(tag, "Deprecated way to get connection type is not available, fallback on new API")
            return getTypeFromCapabilities(connectivityManager)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun isEthernet(networkCapabilities: NetworkCapabilities) =
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun isWifi(networkCapabilities: NetworkCapabilities) =
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun isCellular(networkCapabilities: NetworkCapabilities) =
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

    /**
     * The permission warning is suppressed because the branch order checks READ_PHONE_STATE before
     * any network type is read.
     */
    @SuppressLint("MissingPermission")
    fun getCellularType(telephonyManager: TelephonyManager?): ConnectionType {
        return when {

            // Checking null first lets later branches use telephonyManager without a null check.
            telephonyManager == null -> ConnectionType.CELLULAR_UNKNOWN
            !hasPhoneStatePermission() -> ConnectionType.CELLULAR_UNKNOWN
            // From API 24 the data network type is read; earlier versions use the general network
            // type.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                cellularTypeFromNetworkType(
                    telephonyManager.dataNetworkType
                )
            }
            else -> cellularTypeFromNetworkType(
                telephonyManager.networkType
            )
        }
    }
}
