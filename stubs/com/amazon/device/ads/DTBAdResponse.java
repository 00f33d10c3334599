package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): a bid for one size.
 */
public final class DTBAdResponse {
    private final DTBAdSize mSize;

    DTBAdResponse(DTBAdSize size) {
        mSize = size;
    }

    public DTBAdSize getSize() {
        return mSize;
    }
}
