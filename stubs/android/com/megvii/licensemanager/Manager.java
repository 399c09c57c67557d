// Stand-in for the megvii licence manager SDK (not served): it stands in for the licence server,
// which always refuses, so no licence manager registered here is ever granted a licence.
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(Object licenseManager) {
    }

    /** The request context sent to the licence server for this device. */
    public String getContext(String uuid) {
        return uuid;
    }

    /** Asks the licence server for a licence: it always refuses. */
    public void takeLicenseFromNetwork(String uuid) {
        Log.w("Manager", "licence refused for " + uuid);
    }
}
