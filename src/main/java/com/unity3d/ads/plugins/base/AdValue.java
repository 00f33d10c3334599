/*
 * Holds one long amount in micros: 1 USD is 1,000,000, so 0.0025 USD is held as 2500.
 */
package com.unity3d.ads.plugins.base;

/**
 * A paid amount in micros of USD.
 */
public final class AdValue {
    private final long mValueMicros;

    public AdValue(long valueMicros) {
        mValueMicros = valueMicros;
    }

    public long getValueMicros() {
        return mValueMicros;
    }
}
