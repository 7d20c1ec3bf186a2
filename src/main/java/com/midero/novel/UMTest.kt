/*
 * Collects a device identifier and MAC address and returns them as a JSON string. getDeviceInfo is
 * the entry point: it calls getMac, which picks between two MAC sources by SDK level, and
 * checkPermission gates both the telephony id and the Wi-Fi lookup. Every path catches its own
 * exceptions and returns null or an empty string rather than throwing.
 */
package com.midero.novel

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import org.json.JSONObject
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object UMTest {

    /**
     * Builds {"mac": ..., "device_id": ...}; device_id falls back from the telephony id, which
     * needs READ_PHONE_STATE, to the MAC, then to ANDROID_ID. With no permission and an empty MAC,
     * ANDROID_ID is used. Any exception yields null.
     */
    fun getDeviceInfo(context: Context): String? {
        try {
            val json = JSONObject()
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var device_id: String? = null
            if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                device_id = tm.getDeviceId()
            }
            var mac = getMac(context)
            json.put("mac", mac)

            // TextUtils.isEmpty treats null and "" alike, so both fallbacks fire on either.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            }
            json.put("device_id", device_id)
            return json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns "" for a null context and may return null when neither source yields an address.
     */
    fun getMac(context: Context?): String? {
        if (context == null) {
            return ""
        }
        var macAddress: String? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            macAddress = getMacBySystemInterface(context)
        } else {
            // From Android 6.0 on the Wi-Fi API hides the real address, so read it from the interface first
            macAddress = getMacByJavaAPI()
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = getMacBySystemInterface(context)
            }
        }
        return macAddress
    }

    @TargetApi(9)
    private fun getMacByJavaAPI(): String? {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only wlan0 and eth0 are looked at, and the first of them found decides the
                // result.
                if ("wlan0" != nif.name && "eth0" != nif.name) {
                    continue
                }

                val macBytes = nif.hardwareAddress
                // An interface with no hardware address ends the search with null; later
                // interfaces are not tried.
                if (macBytes == null || macBytes.size == 0) {
                    return null
                }

                val hex = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, negative bytes
                    // printed unsigned: bytes 0x0A, 0xFF give "0A:FF:", then the trailing colon is
                    // dropped and the text lowercased to "0a:ff".
                    hex.append(String.format("%02X:", b))
                }

                if (hex.length > 0) {
                    hex.deleteCharAt(hex.length - 1)
                }
                return hex.toString().toLowerCase(Locale.getDefault())
            }
        } catch (e: Throwable) {

        }

        return null
    }

    private fun getMacBySystemInterface(context: Context?): String {
        if (context == null) {
            return ""
        }
        try {
            val wifiMan = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info: WifiInfo
            // Without ACCESS_WIFI_STATE, or if any call throws, the result is "".
            if (checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                info = wifiMan.connectionInfo
                return info.macAddress
            }
            return ""
        } catch (e: Throwable) {

        }

        return ""
    }

    /**
     * False for a null context. From Android 6.0, checkSelfPermission is called through reflection
     * and any failure counts as denied; below that, the PackageManager is asked about this app's
     * own package.
     */
    fun checkPermission(context: Context?, permission: String): Boolean {
        if (context == null) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Context.checkSelfPermission is called reflectively
                val clazz = Class.forName("android.content.Context")
                val method = clazz.getMethod("checkSelfPermission", String::class.java)
                val result = method.invoke(context, permission) as Int
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            } catch (t: Throwable) {
                return false
            }

        } else {
            val pm = context.getPackageManager()
            if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
