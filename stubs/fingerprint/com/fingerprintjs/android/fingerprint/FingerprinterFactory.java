/*
 * Stand-in for the fingerprint library (com.fingerprintjs.android.fingerprint), which no registry
 * that this build reaches serves. Only the members that LoadingActivity calls are here.
 */
package com.fingerprintjs.android.fingerprint;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Computes a device id as the SHA-256, in hex, of the device's own identifiers: its ANDROID_ID,
 * maker, model, board and hardware, prefixed with the configuration's version.
 */
public class FingerprinterFactory {

    private final Context context;
    private final Configuration configuration;

    private FingerprinterFactory(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public static FingerprinterFactory getInstance(Context context, Configuration configuration) {
        return new FingerprinterFactory(context, configuration);
    }

    /**
     * Hands the id to the listener before returning.
     */
    public void getDeviceId(Function1<DeviceIdResult, Unit> listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String identificadores = configuration.version + "|" + androidId + "|" + Build.MANUFACTURER
                + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(identificadores.getBytes(StandardCharsets.UTF_8));
            listener.invoke(new DeviceIdResult(String.format("%064x", new BigInteger(1, hash))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
