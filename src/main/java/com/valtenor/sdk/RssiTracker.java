/*
 * Tracks one beacon's RSSI in a scan, where 0 means no reading yet. A copy starts from the earlier
 * tracker's smoothed value, which blends into the first reading. With smoothing on, each reading
 * moves the value 30% of the way: -70 then -60 gives -67.
 */
package com.valtenor.sdk;

class RssiTracker {
    private int rssi = 0;
    private int previousRssi = 0;

    public int getSmoothedRssi() {
        return smoothedRssi;
    }

    public int getRssi() {
        return rssi;
    }

    private int smoothedRssi = 0;
    private int lastRawRssi = 0;
    private int sampleCount = 0;



    public RssiTracker(RssiTracker copyTracker) {
        if (copyTracker != null) {
            previousRssi = copyTracker.getSmoothedRssi();
            rssi = previousRssi;
        }
    }

    public RssiTracker() {
    }

    public void updateRssi(String scanId, int value) {
        // Readings outside -100 to -1 are ignored. A first reading of -60 after an earlier -80
        // gives (-80 + 3*-60)/4 = -65.
        if (value < -100 || value >= 0) return;
        if(ServiceLocator.getInstance().getAppSettings().isUseRssiSmoothing()) {
            if (smoothedRssi == 0) {
                smoothedRssi = value;
                if (previousRssi < 0)
                    smoothedRssi = (previousRssi + 3 * getSmoothedRssi()) / 4;
            } else {
                smoothedRssi = Math.round((smoothedRssi + ((float) value - smoothedRssi)*0.3f));
            }
            rssi = smoothedRssi;
        }else{
            sampleCount = 1;
            lastRawRssi = value;
            smoothedRssi = value;
            rssi = value;
        }

    }

}
