// Stand-in for the megvii liveness detection SDK (not served): licence state of the liveness check.
package com.megvii.livenessdetection;

import android.content.Context;

public class LivenessLicenseManager {

    public LivenessLicenseManager(Context context) {
    }

    /** Expiry of the cached licence, 0 when there is none: nothing grants one. */
    public long checkCachedLicense() {
        return 0;
    }
}
