// Stand-in for the megvii liveness screen (not served): the SDK's liveness check needs a licence,
// and none is ever granted (see licensemanager.Manager), so it refuses and returns cancelled.
package com.megvii.livenesslib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class LivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "活体检测未获授权", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
