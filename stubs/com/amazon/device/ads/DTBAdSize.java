package com.amazon.device.ads;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): a size in dp and its slot,
 * of which only the slot is read here.
 */
public final class DTBAdSize {
    private final String mSlotUUID;

    /**
     * Width and height are dropped, unlike the SDK.
     */
    public DTBAdSize(int width, int height, String slotUUID) {
        mSlotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return mSlotUUID;
    }
}
