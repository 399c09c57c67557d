// Stand-in for the megvii ID card quality SDK (not served): licence state of the ID card scan.
package com.megvii.idcardquality;

import android.content.Context;

public class IDCardQualityLicenseManager {

    public IDCardQualityLicenseManager(Context context) {
    }

    /** Expiry of the cached licence, 0 when there is none: nothing grants one. */
    public long checkCachedLicense() {
        return 0;
    }
}
