package com.britero.ProverbiosArabes;

/** What the device can afford, judged without a Context. */
final class DeviceCapabilities {

    // Heaps below this belong to low-end devices (16 and 24 MB classes)
    private static final long LOW_END_MAX_HEAP_BYTES = 32L * 1024 * 1024;

    private DeviceCapabilities() {
    }

    /** The app's heap limit is below 32 MB. */
    static boolean isLowEndDevice() {
        return Runtime.getRuntime().maxMemory() < LOW_END_MAX_HEAP_BYTES;
    }
}
