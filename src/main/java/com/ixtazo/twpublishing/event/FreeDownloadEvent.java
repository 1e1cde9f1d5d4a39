package com.ixtazo.twpublishing.event;

/**
 * Posted on the EventBus when a signed-out user still has free downloads or credits for a paid
 * package.
 */
public class FreeDownloadEvent {

    private final int mCount;

    public FreeDownloadEvent(int count) {
        mCount = count;
    }

    /**
     * @return the free downloads and credits left
     */
    public int getCount() {
        return mCount;
    }
}
