package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): a bid answers on the main
 * looper, with no network. Slots are UUIDs: a size whose slot is not one gets an error, any other
 * a bid.
 */
public final class DTBAdRequest {
    public static final int REQUEST_ERROR = 3;

    private DTBAdSize mSize;

    public void setSizes(DTBAdSize size) {
        mSize = size;
    }

    /**
     * Answers without a network call, unlike APS, which asks its servers for a bid.
     */
    public void loadAd(DTBAdCallback callback) {
        final DTBAdSize size = mSize;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                UUID.fromString(size.getSlotUUID());
            } catch (IllegalArgumentException e) {
                callback.onFailure(new AdError(REQUEST_ERROR, "Slot is not a UUID: " + size.getSlotUUID()));
                return;
            }
            callback.onSuccess(new DTBAdResponse());
        });
    }
}
