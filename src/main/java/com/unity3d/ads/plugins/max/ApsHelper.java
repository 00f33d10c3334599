/*
 * Wraps one Amazon DTB bid request. A new DTBAdRequest is built on every call, so no request state
 * carries over between bids.
 */
package com.unity3d.ads.plugins.max;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;

public final class ApsHelper {

    /**
     * Asks Amazon for one bid of the size; the callback gets the bid or the error.
     */
    public static void loadApsBid(DTBAdSize size, DTBAdCallback callback) {
        DTBAdRequest request = new DTBAdRequest();
        request.setSizes(size);
        request.loadAd(callback);
    }
}
