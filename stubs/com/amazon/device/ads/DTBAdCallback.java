package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here).
 */
public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
