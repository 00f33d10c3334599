package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): a bid, handed to MAX as it
 * is.
 */
public final class DTBAdResponse {

    DTBAdResponse() {
    }
}
