/*
 * Stand-in for the fingerprint library (com.fingerprintjs.android.fingerprint), which no registry
 * that this build reaches serves. Only the members that LoadingActivity calls are here.
 */
package com.fingerprintjs.android.fingerprint;

/**
 * Chooses the version of the device-id algorithm.
 */
public class Configuration {

    final int version;

    public Configuration(int version) {
        this.version = version;
    }
}
