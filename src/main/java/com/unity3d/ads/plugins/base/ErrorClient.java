/*
 * An immutable pair of code and message, made only through create; BaseSingleBannerClient uses
 * code -1 when there is no activity to place a banner on.
 */
package com.unity3d.ads.plugins.base;

/**
 * An ad error as Unity receives it.
 */
public final class ErrorClient {
    private final int mCode;
    private final String mMessage;

    private ErrorClient(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public static ErrorClient create(int code, String message) {
        return new ErrorClient(code, message);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
