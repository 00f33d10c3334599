package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): a size in dp and its slot.
 */
public final class DTBAdSize {
    private final int mWidth;
    private final int mHeight;
    private final String mSlotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        mWidth = width;
        mHeight = height;
        mSlotUUID = slotUUID;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getSlotUUID() {
        return mSlotUUID;
    }
}
