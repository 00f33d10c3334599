package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX (an ad service that can't run here): why a load failed.
 */
public final class MaxError {
    private final int mCode;
    private final String mMessage;

    public MaxError(int code, String message) {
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
