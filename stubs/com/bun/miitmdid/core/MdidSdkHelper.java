// Stand-in for the MSA (MIIT mobile device id) SDK, which cannot be had here: no vendor id service
// exists, so the OAID is the MD5 hex of the device's Settings.Secure.ANDROID_ID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MdidSdkHelper {

    /**
     * Calls the listener at once. Returns 0 when an id was handed over, 1 when the device has no
     * ANDROID_ID (the listener then gets isSupported false).
     */
    public static int InitSdk(Context context, boolean isDebug, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            listener.OnSupport(false, null);
            return 1;
        }
        final String oaid;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            oaid = String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (isDebug)
            Log.d("MdidSdk", "oaid=" + oaid);
        listener.OnSupport(true, () -> oaid);
        return 0;
    }
}
