/*
 * A one-shot result callback; BaseSingleBannerClient receives the subclass's banner view through
 * it.
 */
package com.unity3d.ads.plugins;

public interface QueryCallback<T> {
    void onResult(T result);
}
