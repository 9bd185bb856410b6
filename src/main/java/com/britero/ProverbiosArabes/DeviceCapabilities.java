package com.britero.ProverbiosArabes;

/** SKELETON (to be filled). */
final class DeviceCapabilities {

    static boolean isLowEndDevice() {
        throw new UnsupportedOperationException();
    }
}
