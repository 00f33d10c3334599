package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): why a bid failed.
 */
public final class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
