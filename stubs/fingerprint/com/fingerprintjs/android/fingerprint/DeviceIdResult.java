/*
 * Stand-in for the fingerprint library (com.fingerprintjs.android.fingerprint), which no registry
 * that this build reaches serves. Only the members that LoadingActivity calls are here.
 */
package com.fingerprintjs.android.fingerprint;

/**
 * The device id handed to the caller's callback.
 */
public class DeviceIdResult {

    private final String deviceId;

    DeviceIdResult(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
